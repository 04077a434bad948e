package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Stand-in for Forge's launch environment; the host sets it before constructing the mod. */
public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = true;

    private FMLEnvironment() {}
}
