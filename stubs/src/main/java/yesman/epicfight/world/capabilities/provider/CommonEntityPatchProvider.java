package yesman.epicfight.world.capabilities.provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

/** Stand-in for Epic Fight's (NeoForge) entity patch table: patches by entity id, and custom ones by type. */
public final class CommonEntityPatchProvider {

    public static final CommonEntityPatchProvider INSTANCE = new CommonEntityPatchProvider();

    private final Map<ResourceLocation, Function<Entity, EntityPatch<?>>> patches = new HashMap<>();
    private final Map<EntityType<?>, Function<Entity, EntityPatch<?>>> custom = new LinkedHashMap<>();

    private CommonEntityPatchProvider() {}

    /** Epic Fight registers the patch of an entity id. */
    public void register(String entityId, Function<Entity, EntityPatch<?>> patch) {
        patches.put(new ResourceLocation(entityId), patch);
    }

    /** The patch of an entity id, or null; a malformed id throws. */
    public Function<Entity, EntityPatch<?>> get(String entityId) {
        return patches.get(new ResourceLocation(entityId));
    }

    public void putCustomEntityPatch(EntityType<?> type, Function<Entity, EntityPatch<?>> patch) {
        custom.put(type, patch);
    }

    public Map<EntityType<?>, Function<Entity, EntityPatch<?>>> customPatches() {
        return Collections.unmodifiableMap(custom);
    }
}
