package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

/** Stand-in for the context a payload handler gets; enqueued work runs on the receiving side's thread. */
public interface IPayloadContext {
    CompletableFuture<Void> enqueueWork(Runnable work);
}
