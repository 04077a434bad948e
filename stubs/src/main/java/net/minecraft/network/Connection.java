package net.minecraft.network;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for a network connection: it knows which channels the remote side has. */
public final class Connection {

    private final Set<ResourceLocation> remoteChannels;

    public Connection(Set<ResourceLocation> remoteChannels) { this.remoteChannels = Set.copyOf(remoteChannels); }

    public boolean hasRemoteChannel(ResourceLocation id) { return remoteChannels.contains(id); }
}
