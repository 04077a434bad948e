package com.belronex.forge.net;

import com.belronex.BelroNex;
import com.belronex.core.model.ArmorMapping;
import com.belronex.core.model.WeaponMapping;
import com.belronex.forge.load.BelroNexSettings;
import com.belronex.forge.load.MappingPipeline;
import com.belronex.forge.load.StackRefresh;
import com.belronex.forge.load.TrailSkinPack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handling of a sync packet sequence: apply each chunk's mappings, and after the
 * last one refresh stale stacks, regenerate the generated resources, and reload resources if
 * they actually changed. Kept off the common (server-safe) classloading path - touches
 * client-only Minecraft APIs.
 */
final class ClientMappingSync {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    // Accumulates the chunks of an in-progress sync; flushed when the last one arrives.
    private static final List<WeaponMapping> pendingWeapons = new ArrayList<>();
    private static final List<ArmorMapping> pendingArmors = new ArrayList<>();
    // Every item any chunk re-mapped, unioned across the whole sequence, so the single stack
    // refresh after the final chunk covers items re-mapped by earlier chunks too.
    private static final Set<Item> pendingItems = new HashSet<>();
    // Pack signature captured at the start of each sync, so a later sync doesn't compare
    // against a stale snapshot.
    private static String packSignatureAtStart = "";

    private ClientMappingSync() {}

    /**
     * Called from the work SyncMappingsPacket.handle enqueues. Chunks are taken in arrival order:
     * the first one resets the accumulators, and the last one triggers a single refresh,
     * regeneration and reload for the whole sequence.
     */
    static void apply(SyncMappingsPacket packet) {
        try {
            if (packet.isFirst()) {
                pendingWeapons.clear();
                pendingArmors.clear();
                pendingItems.clear();
                packSignatureAtStart = TrailSkinPack.signature();
            }

            // Each chunk's mappings are applied as soon as it arrives; only the inventory and disk
            // work waits for the last chunk.
            pendingItems.addAll(MappingPipeline.applyFromServer(BelroNex.backendRegistry(), packet.mappings()));
            pendingWeapons.addAll(packet.mappings().allWeapons());
            pendingArmors.addAll(packet.mappings().armors());

            if (!packet.isLast()) return; // still waiting for the rest of this sync's chunks

            // Stacks the player already holds may carry data from before this sync re-mapped
            // their items - refresh them now.
            LocalPlayer player = Minecraft.m_91087_().f_91074_;
            // With no local player yet, the stack refresh is skipped, but resources are still
            // regenerated.
            if (player != null && StackRefresh.refreshInventory(player.m_150109_(), pendingItems)) {
                LOGGER.debug("BelroNex refreshed local inventory stacks for {} re-mapped item(s)", pendingItems.size());
            }

            MappingPipeline.regenerateFromServer(pendingWeapons, pendingArmors);

            // A reload happens only when the pack files really differ from their state before this
            // sync, so an unchanged resync costs no reload.
            if (!packSignatureAtStart.equals(TrailSkinPack.signature())) {
                if (BelroNexSettings.autoResourceReload()) {
                    LOGGER.info("BelroNex generated new trail/armor resources for this server — reloading client resources once so they take effect now");
                    Minecraft.m_91087_().m_91391_();
                } else {
                    LOGGER.info("BelroNex generated new trail/armor resources for this server. Press F3+T (or restart) to see them (auto_resource_reload is off).");
                }
            }
        } catch (Throwable t) {
            // Deliberately broad and not rethrown: a failure here is logged instead of
            // escaping the handler.
            LOGGER.warn("BelroNex could not apply the server's mappings", t);
        }
    }
}
