package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

/** Stand-in for the description of a mod file. */
@FunctionalInterface
public interface IModFileInfo {
    IModFile getFile();
}
