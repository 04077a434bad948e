package net.minecraft.nbt;

/** Stand-in for Minecraft's NBT tag type. */
public interface Tag {
}
