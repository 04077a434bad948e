package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.world.entity.EntityType;

/** Stand-in for the client's entity renderer table. */
public final class EntityRenderDispatcher {

    private final Map<EntityType<?>, EntityRenderer<?>> renderers;

    /**
     * This takes a fixed renderer table, unlike the game, which builds its renderers on each
     * resource reload.
     */
    public EntityRenderDispatcher(Map<EntityType<?>, EntityRenderer<?>> renderers) { this.renderers = Map.copyOf(renderers); }
}
