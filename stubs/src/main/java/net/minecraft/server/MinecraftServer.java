package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.players.PlayerList;

/** Stand-in for the game server: its players and, on an integrated server, its owner. */
public class MinecraftServer {

    private final GameProfile owner;
    private final PlayerList playerList = new PlayerList(this);

    /** {@code owner} is the single-player owner, or null on a dedicated server. */
    public MinecraftServer(GameProfile owner) { this.owner = owner; }

    /** getPlayerList. */
    public PlayerList m_6846_() { return playerList; }

    public PlayerList getPlayerList() { return playerList; }

    /** isSingleplayerOwner. */
    public boolean m_7779_(GameProfile profile) { return isSingleplayerOwner(profile); }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return owner != null && owner.getName().equals(profile.getName());
    }
}
