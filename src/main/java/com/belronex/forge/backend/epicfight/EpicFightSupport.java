/*
 * Reports whether the mod with id epicfight is loaded, using Forge's mod list, and creates a new
 * EpicFightBackend on each createBackend call.
 */
package com.belronex.forge.backend.epicfight;

import net.minecraftforge.fml.ModList;

/**
 * Detects Epic Fight and constructs the backend.
 */
public final class EpicFightSupport {
    public static final String EPICFIGHT_MODID = "epicfight";

    private EpicFightSupport() {}

    public static boolean isEpicFightLoaded() {
        return ModList.get().isLoaded(EPICFIGHT_MODID);
    }

    public static EpicFightBackend createBackend() {
        return new EpicFightBackend();
    }
}
