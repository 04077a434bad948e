package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

/** Stand-in for a mod's file: finds a resource inside it. */
@FunctionalInterface
public interface IModFile {
    Path findResource(String... path);
}
