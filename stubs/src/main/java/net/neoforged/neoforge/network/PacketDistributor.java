package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Stand-in for NeoForge's payload sender. A payload is really written with its registered codec
 * into a byte buffer, read back on the receiving side and handed to the registered handler. The
 * example runs both sides in one process, so the receiving client is here.
 */
public final class PacketDistributor {

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        deliver(payload);
        for (CustomPacketPayload p : more) deliver(p);
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(CustomPacketPayload payload) {
        PayloadRegistrar.Registration<T> registration =
                (PayloadRegistrar.Registration<T>) PayloadRegistrar.clientbound(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buf, (T) payload);
        registration.handler().handle(registration.codec().decode(buf), work -> {
            work.run();
            return CompletableFuture.completedFuture(null);
        });
    }
}
