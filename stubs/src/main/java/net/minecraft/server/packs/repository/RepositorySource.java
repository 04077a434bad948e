package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Stand-in for a source of packs, asked to hand its packs to the consumer. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> consumer);
}
