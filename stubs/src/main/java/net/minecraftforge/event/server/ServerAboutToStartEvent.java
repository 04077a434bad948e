package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's event fired before the server loads its world. */
public class ServerAboutToStartEvent extends Event {
}
