package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.Player;

/** Stand-in for the client's own player. */
public class LocalPlayer extends Player {
    public LocalPlayer(GameProfile profile) { super(profile); }
}
