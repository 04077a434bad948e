package com.mojang.authlib;

import java.util.UUID;

/** Stand-in for Mojang's player profile. */
public final class GameProfile {

    private final String name;

    /** The id is not kept: nothing here looks a player up by it. */
    public GameProfile(UUID id, String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
