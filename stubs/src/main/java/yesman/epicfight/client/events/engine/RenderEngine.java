package yesman.epicfight.client.events.engine;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;

/**
 * Stand-in for Epic Fight's client render engine: which entity ids it has a patched renderer for,
 * and which entity types were given another entity's renderer. It draws nothing.
 */
public final class RenderEngine {

    private static final RenderEngine INSTANCE = new RenderEngine();

    private final Set<String> renderers = new HashSet<>();
    private final Map<EntityType<?>, String> custom = new LinkedHashMap<>();

    public static RenderEngine getInstance() { return INSTANCE; }

    /** Epic Fight registers its renderer for a patched entity id. */
    public void registerRenderer(String entityId) { renderers.add(entityId); }

    /** Draws {@code type} with the renderer of {@code rendererEntityId}, which must exist. */
    public void registerCustomEntityRenderer(EntityType<?> type, String rendererEntityId, CompoundTag settings) {
        if (!renderers.contains(rendererEntityId)) {
            throw new IllegalArgumentException("no Epic Fight renderer for " + rendererEntityId);
        }
        custom.put(type, rendererEntityId);
    }

    public Map<EntityType<?>, String> customRenderers() { return Collections.unmodifiableMap(custom); }
}
