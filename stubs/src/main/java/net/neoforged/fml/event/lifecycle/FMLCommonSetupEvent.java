package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's common setup event (mod bus); enqueued work runs after it, in order. */
public class FMLCommonSetupEvent extends Event {

    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            runnable.run();
            done.complete(null);
        });
        return done;
    }

    /** Runs the enqueued work; the loader calls this once the event has been dispatched. */
    public void runEnqueuedWork() { work.forEach(Runnable::run); }
}
