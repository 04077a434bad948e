package net.minecraft.server.packs;

import java.nio.file.Path;

/** Stand-in for a pack served from a folder on disk. */
public final class PathPackResources implements PackResources {

    private final Path root;

    /** The 1.20 form (Forge): pack id, folder, built-in flag. */
    public PathPackResources(String id, Path root, boolean builtin) {
        this.root = root;
    }

    /** The 1.21 form (NeoForge). */
    public PathPackResources(PackLocationInfo location, Path root) { this(location.id(), root, true); }

    @Override
    public Path root() { return root; }
}
