package com.belronex.forge.net;

import com.belronex.forge.load.AppliedMappings;
import com.belronex.forge.load.MappingPipeline;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server→client sync channel: a SimpleChannel carrying the server's applied-mapping
 * snapshot (see {@link SyncMappingsPacket}).
 *
 * <p>The class itself stays safe on a dedicated server (only the packet handler touches
 * client code).
 */
public final class BelroNexNetwork {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    /**
     * Both directions accept a peer with the same version or one lacking this channel entirely, so
     * a side without BelroNex can still connect.
     */
    private static final String PROTOCOL = "1";

    // Bounds on a single packet; a larger snapshot is split into several packets.
    private static final int MAX_ENTRIES_PER_PACKET = 1_000;
    private static final int MAX_BYTES_PER_PACKET = 256 * 1024;

    private static final ResourceLocation CHANNEL_ID = new ResourceLocation("belronex", "sync");

    private static SimpleChannel channel;

    private BelroNexNetwork() {}

    /** Sets up the channel. Idempotent. */
    public static void register() {
        if (channel != null) return;
        channel = NetworkRegistry.newSimpleChannel(
                CHANNEL_ID,
                () -> PROTOCOL,
                NetworkRegistry.acceptMissingOr(PROTOCOL),
                NetworkRegistry.acceptMissingOr(PROTOCOL));
        // Discriminator 0. The encode and decode methods registered here must stay exact mirror
        // images.
        channel.registerMessage(0, SyncMappingsPacket.class,
                SyncMappingsPacket::encode, SyncMappingsPacket::decode, SyncMappingsPacket::handle);
    }

    /**
     * Sends the current applied-mapping snapshot to a player, split into batches. Skipped when
     * the snapshot is empty, the player is the owner of an integrated server, or the client has
     * no channel for us (not BelroNex-capable).
     */
    public static void sendTo(ServerPlayer player) {
        if (channel == null || player == null) return;
        AppliedMappings mappings = MappingPipeline.lastApplied();
        if (mappings.isEmpty()) return;
        // The single-player owner shares this process and already holds the mappings.
        MinecraftServer server = player.m_20194_();
        if (server != null && server.m_7779_(player.m_36316_())) return;
        try {
            if (!channel.isRemotePresent(player.f_8906_.f_9742_)) return;

            // Batches go out in index order, each carrying the batch count. The client starts
            // fresh on index 0 and finalizes on index count-1.
            List<AppliedMappings> batches =
                    mappings.split(MAX_ENTRIES_PER_PACKET, MAX_BYTES_PER_PACKET);
            for (int i = 0; i < batches.size(); i++) {
                channel.send(PacketDistributor.PLAYER.with(() -> player),
                        new SyncMappingsPacket(batches.get(i), i, batches.size()));
            }
        } catch (Throwable t) {
            // Deliberately broad: sync is best-effort, a failure is logged and not rethrown.
            LOGGER.warn("BelroNex could not sync mappings to {}: {}",
                    player.m_36316_().getName(), t.toString());
        }
    }

    /** Syncs every player currently on {@code server}. */
    public static void sendToAll(MinecraftServer server) {
        if (server == null) return;
        // Each player goes through sendTo, so its skips apply per player, and one player's failure
        // does not stop the rest.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sendTo(player);
        }
    }
}
