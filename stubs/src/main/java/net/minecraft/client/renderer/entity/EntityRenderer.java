package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Stand-in for an entity renderer that draws every entity of its type with one texture. */
public class EntityRenderer<T extends Entity> {

    private final ResourceLocation texture;

    public EntityRenderer(ResourceLocation texture) { this.texture = texture; }

    /** getTextureLocation. */
    public ResourceLocation m_5478_(T entity) { return getTextureLocation(entity); }

    public ResourceLocation getTextureLocation(T entity) { return texture; }
}
