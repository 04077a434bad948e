package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for the server's list of online players. */
public final class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    /**
     * Unlike the game's constructor, this one takes only the server.
     */
    public PlayerList(MinecraftServer server) { this.server = server; }

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() { return players; }

    public List<ServerPlayer> getPlayers() { return players; }

    /** getServer. */
    public MinecraftServer m_7873_() { return server; }

    public MinecraftServer getServer() { return server; }
}
