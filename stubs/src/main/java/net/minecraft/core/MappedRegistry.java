package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Stand-in for a Minecraft registry: keeps what is registered under its id. It serves both the
 * plain names (NeoForge) and Forge's IForgeRegistry view, so both loaders see one store.
 * An unknown id gives null.
 */
public final class MappedRegistry<T> implements IForgeRegistry<T> {

    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public void register(ResourceLocation id, T value) { entries.put(id, value); }

    public boolean containsKey(ResourceLocation id) { return entries.containsKey(id); }

    public T get(ResourceLocation id) { return entries.get(id); }

    public T getValue(ResourceLocation id) { return entries.get(id); }

    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(entries.keySet()); }

    public Set<ResourceLocation> getKeys() { return keySet(); }

    public ResourceLocation getKey(T value) {
        return entries.entrySet().stream().filter(e -> e.getValue() == value)
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
