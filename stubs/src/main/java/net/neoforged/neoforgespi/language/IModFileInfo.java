package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

/** Stand-in for the description of a mod file. */
@FunctionalInterface
public interface IModFileInfo {
    IModFile getFile();
}
