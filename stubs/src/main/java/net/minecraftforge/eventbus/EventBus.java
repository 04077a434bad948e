package net.minecraftforge.eventbus;

import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.neoforged.bus.api.BusBuilder;

/** Stand-in for Forge's event bus, handing on to the real NeoForge bus. */
public final class EventBus implements IEventBus {

    private final net.neoforged.bus.api.IEventBus bus = BusBuilder.builder().build();

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) { bus.addListener(listener); }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        bus.addListener(net.neoforged.bus.api.EventPriority.valueOf(priority.name()), listener);
    }

    /**
     * Returns the event, unlike Forge's post, which returns whether it was cancelled.
     */
    @Override
    public <T extends Event> T post(T event) { return bus.post(event); }
}
