package net.minecraft.server.packs;

import java.nio.file.Path;

/** Stand-in for an opened pack: the folder whose files it serves. */
public interface PackResources {
    Path root();
}
