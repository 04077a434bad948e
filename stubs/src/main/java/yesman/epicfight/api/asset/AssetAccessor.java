package yesman.epicfight.api.asset;

/** Stand-in for Epic Fight's handle to a loaded asset. */
@FunctionalInterface
public interface AssetAccessor<O> {
    O get();
}
