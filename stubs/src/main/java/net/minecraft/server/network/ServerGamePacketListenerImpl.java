package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for a player's server-side connection handler. */
public final class ServerGamePacketListenerImpl {
    /** connection. */
    public final Connection f_9742_;

    public ServerGamePacketListenerImpl(Connection connection) { this.f_9742_ = connection; }

    /** Whether the remote side registered this payload's channel. */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return f_9742_.hasRemoteChannel(type.id()); }
}
