package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Stand-in for Forge's game paths, set from the game folder by the host. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) { this.relative = relative; }

    public static void setGameDir(Path gameDir) {
        for (FMLPaths p : values()) p.path = gameDir.toAbsolutePath().resolve(p.relative);
    }

    public Path get() { return path; }
}
