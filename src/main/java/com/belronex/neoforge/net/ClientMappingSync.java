package com.belronex.neoforge.net;

import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.WeaponMapping;
import com.belronex.neoforge.BelroNexNeoForge;
import com.belronex.neoforge.load.BelroNexSettings;
import com.belronex.neoforge.load.MappingPipeline;
import com.belronex.neoforge.load.TrailSkinPack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side reception of the server's resolved mappings. Applies every chunk through
 * {@link MappingPipeline#applyFromServer} and, on the last chunk, regenerates the armor + trail
 * resources for the server's mapped items. If that produced a different pack than the
 * client already had, a single resource reload makes them take effect in the same session.
 * On a matching pack this is skipped.
 */
final class ClientMappingSync {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    /**
     * Static, so these survive between packets and gather every chunk of one sync until the last.
     */
    private static final List<WeaponMapping> pendingWeapons = new ArrayList<>();
    private static final List<ArmorMapping> pendingArmors = new ArrayList<>();
    private static String packSignatureAtStart = "";

    private ClientMappingSync() {
    }

    /**
     * Runs through enqueueWork, so it is on the client main thread and chunks are handled one at a
     * time.
     */
    static void apply(SyncMappingsPayload packet) {
        try {
            if (packet.isFirst()) {
                // First chunk of a new sync — reset and snapshot the already-loaded pack.
                pendingWeapons.clear();
                pendingArmors.clear();
                // Snapshotted before any chunk is applied or any file regenerated, so the later
                // comparison sees exactly this sync's effect.
                packSignatureAtStart = TrailSkinPack.signature();
            }

            // Apply this chunk and accumulate it for the final regeneration.
            MappingPipeline.applyFromServer(BelroNexNeoForge.backendRegistry(), packet.mappings());
            // Each chunk takes effect at once. File regeneration waits for the full set.
            pendingWeapons.addAll(packet.mappings().allWeapons());
            pendingArmors.addAll(packet.mappings().armors());

            if (!packet.isLast()) {
                return;
            }

            // ── last chunk: regenerate the resources for the full set ─────────────
            MappingPipeline.regenerateFromServer(pendingWeapons, pendingArmors);
            // Only reload if the pack actually changed.
            if (!packSignatureAtStart.equals(TrailSkinPack.signature())) {
                if (BelroNexSettings.autoResourceReload()) {
                    LOGGER.info("BelroNex generated new trail/armor resources for this server — reloading client resources once so they take effect now");
                    Minecraft.getInstance().reloadResourcePacks();
                } else {
                    LOGGER.info("BelroNex generated new trail/armor resources for this server. "
                            + "Press F3+T (or restart) to see them (auto_resource_reload is off).");
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("BelroNex could not apply the server's mappings", t);
        }
    }
}
