package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

/** Stand-in for a player on the server, with its server and connection. */
public class ServerPlayer extends Player {

    private final MinecraftServer server;
    /** connection (Forge's SRG name). */
    public final ServerGamePacketListenerImpl f_8906_;
    public final ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, GameProfile profile, ServerGamePacketListenerImpl connection) {
        super(profile);
        this.server = server;
        this.f_8906_ = connection;
        this.connection = connection;
    }

    /** getServer. */
    public MinecraftServer m_20194_() { return server; }

    public MinecraftServer getServer() { return server; }
}
