/*
 * Holds the Epic Fight mod id, answers whether that mod is loaded, and creates a new backend on
 * each createBackend call.
 */
package com.belronex.neoforge.backend.epicfight;

import net.neoforged.fml.ModList;

public final class EpicFightSupport {

    public static final String EPICFIGHT_MODID = "epicfight";

    private EpicFightSupport() {
    }

    public static boolean isEpicFightLoaded() {
        return ModList.get().isLoaded(EPICFIGHT_MODID);
    }

    public static EpicFightBackend createBackend() {
        return new EpicFightBackend();
    }
}
