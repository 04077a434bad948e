package net.minecraft.client;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for the game client: its resource manager, entity renderers and local player. There
 * is no renderer here, so a resource reload is only counted.
 */
public final class Minecraft {

    private static Minecraft instance;

    private final ResourceManager resourceManager;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private int reloads;
    /** player: the local player, null until one joins. */
    public LocalPlayer f_91074_;

    public Minecraft(ResourceManager resourceManager, EntityRenderDispatcher entityRenderDispatcher) {
        this.resourceManager = resourceManager;
        this.entityRenderDispatcher = entityRenderDispatcher;
        instance = this;
    }

    /** getInstance. */
    public static Minecraft m_91087_() { return instance; }

    public static Minecraft getInstance() { return instance; }

    /** getResourceManager. */
    public ResourceManager m_91098_() { return resourceManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    /** getEntityRenderDispatcher. */
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    /** reloadResourcePacks. */
    public CompletableFuture<Void> m_91391_() { return reloadResourcePacks(); }

    public CompletableFuture<Void> reloadResourcePacks() {
        reloads++;
        return CompletableFuture.completedFuture(null);
    }

    public int resourceReloads() { return reloads; }
}
