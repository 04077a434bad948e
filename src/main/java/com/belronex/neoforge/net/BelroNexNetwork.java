package com.belronex.neoforge.net;

import com.belronex.neoforge.load.AppliedMappings;
import com.belronex.neoforge.load.MappingPipeline;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Networking for the optional server-side mapping-sync feature. Registers the {@link
 * SyncMappingsPayload} packet and provides the server-side send helpers.
 *
 * <p>The payload is registered {@code optional()}, and the server only sends it to clients that
 * registered the channel, so a client that can't handle the packet never breaks the connection.
 */
public final class BelroNexNetwork {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");
    /** Network protocol version. Bump when the payload layout changes. */
    private static final String PROTOCOL = "1";

    /**
     * Upper bounds for ONE packet: the mappings are split into several packets so no single
     * packet grows too large.
     */
    private static final int MAX_ENTRIES_PER_PACKET = 1000;
    private static final int MAX_BYTES_PER_PACKET = 256 * 1024;

    private BelroNexNetwork() {
    }

    // ── registration ─────────────────────────────────────────────────────

    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // optional() lets clients without this channel still connect.
        PayloadRegistrar registrar = event.registrar(PROTOCOL).optional();
        registrar.playToClient(
                SyncMappingsPayload.TYPE,
                SyncMappingsPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // Client classes are only touched on the client side.
                    if (FMLEnvironment.dist.isClient()) {
                        // The dist check keeps client-only classes from loading on a dedicated
                        // server.
                        ClientMappingSync.apply(payload);
                    }
                }));
    }

    // ── server-side send ─────────────────────────────────────────────────

    /**
     * Sends the server's last-applied mappings to {@code player} as one or more chunked packets. No-op when the
     * server has applied nothing.
     */
    public static void sendTo(ServerPlayer player) {
        if (player == null) {
            return;
        }
        AppliedMappings mappings = MappingPipeline.lastApplied();
        if (mappings.isEmpty()) {
            return;
        }
        // The local owner shares the server instance, so there is nothing to sync.
        MinecraftServer server = player.getServer();
        // The singleplayer owner already runs the server-side mappings, so sending would only
        // duplicate work.
        if (server != null && server.isSingleplayerOwner(player.getGameProfile())) {
            return;
        }
        try {
            // Only send if the client actually registered this optional packet.
            if (!player.connection.hasChannel(SyncMappingsPayload.TYPE)) {
                return;
            }
            // Each batch is capped at 1000 entries and 256 * 1024 = 262144 bytes. A small table
            // yields a single batch.
            List<AppliedMappings> batches = mappings.split(MAX_ENTRIES_PER_PACKET, MAX_BYTES_PER_PACKET);
            for (int i = 0; i < batches.size(); i++) {
                // Indexes go out as 0..size-1 in order. The client resets on index 0 and
                // regenerates on size-1.
                PacketDistributor.sendToPlayer(player,
                        new SyncMappingsPayload(batches.get(i), i, batches.size()));
            }
        } catch (Throwable t) {
            // Never let a sync hiccup affect gameplay/login.
            LOGGER.warn("BelroNex could not sync mappings to {}: {}", player.getGameProfile().getName(), t.toString());
        }
    }

    /** Sends the snapshot to every currently-connected player. */
    public static void sendToAll(MinecraftServer server) {
        if (server == null) {
            return;
        }
        // Each player goes through sendTo, so the same owner and channel checks apply.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendTo(player);
        }
    }
}
