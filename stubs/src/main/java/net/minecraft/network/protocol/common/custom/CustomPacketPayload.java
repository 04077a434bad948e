package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for Minecraft's custom payload: a packet that names its channel type. */
public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /** A payload channel, named by its id. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
