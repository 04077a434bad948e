package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's listener priorities. */
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
