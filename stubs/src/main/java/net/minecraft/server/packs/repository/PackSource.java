package net.minecraft.server.packs.repository;

/** Stand-in for where a pack comes from. */
public final class PackSource {
    public static final PackSource BUILT_IN = new PackSource();
    /** BUILT_IN. */
    public static final PackSource f_10528_ = BUILT_IN;

    private PackSource() {}
}
