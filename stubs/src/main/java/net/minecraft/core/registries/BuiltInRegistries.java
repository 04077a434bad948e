package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/** Stand-in for Minecraft's built-in registries; the example host fills them from world.json. */
public final class BuiltInRegistries {
    public static final MappedRegistry<Item> ITEM = new MappedRegistry<>();
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();

    private BuiltInRegistries() {}
}
