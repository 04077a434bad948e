package net.minecraftforge.eventbus.api;

/** Stand-in for Forge's event base; events travel on the real NeoForge bus underneath. */
public abstract class Event extends net.neoforged.bus.api.Event {
}
