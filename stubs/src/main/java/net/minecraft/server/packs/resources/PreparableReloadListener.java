package net.minecraft.server.packs.resources;

/** Stand-in for a listener run on every resource (or datapack) reload. */
public interface PreparableReloadListener {
    void onReload(ResourceManager resourceManager);
}
