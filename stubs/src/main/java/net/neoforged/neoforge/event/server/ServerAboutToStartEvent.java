package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's event fired before the server loads its world. */
public class ServerAboutToStartEvent extends Event {
}
