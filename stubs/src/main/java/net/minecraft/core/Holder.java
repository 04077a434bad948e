package net.minecraft.core;

/** Stand-in for Minecraft's registry holder: a direct holder of one value. */
public record Holder<T>(T value) {
}
