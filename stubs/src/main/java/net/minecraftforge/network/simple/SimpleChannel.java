package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * Stand-in for Forge's simple channel. A sent message is really written (discriminator, then the
 * message's encoder) into a byte buffer, read back on the receiving side and handed to the
 * registered handler. The example runs both sides in one process, so the receiving client is here.
 */
public final class SimpleChannel {

    private final ResourceLocation name;
    private final List<Message<?>> messages = new ArrayList<>();

    public SimpleChannel(ResourceLocation name) { this.name = name; }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        messages.add(new Message<>(index, type, encoder, decoder, handler));
    }

    /** Whether the other end of the connection has this channel. */
    public boolean isRemotePresent(Connection connection) { return connection.hasRemoteChannel(name); }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Message<?> sent = messages.stream().filter(m -> m.type.isInstance(message)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unregistered message " + message.getClass()));
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(sent.index);
        sent.write(message, buf);
        int index = buf.readVarInt();
        messages.stream().filter(m -> m.index == index).findFirst().orElseThrow().receive(buf);
    }

    private record Message<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                              Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        void write(Object message, FriendlyByteBuf buf) { encoder.accept(type.cast(message), buf); }

        void receive(FriendlyByteBuf buf) {
            NetworkEvent.Context context = new NetworkEvent.Context();
            handler.accept(decoder.apply(buf), () -> context);
        }
    }
}
