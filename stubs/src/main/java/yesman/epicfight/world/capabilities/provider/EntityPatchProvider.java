package yesman.epicfight.world.capabilities.provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

/** Stand-in for Epic Fight's (Forge) entity patch table: patches by entity id, and custom ones by type. */
public final class EntityPatchProvider {

    private static final Map<ResourceLocation, Function<Entity, Supplier<EntityPatch<?>>>> PATCHES = new HashMap<>();
    private static final Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> CUSTOM = new LinkedHashMap<>();

    private EntityPatchProvider() {}

    /** Epic Fight registers the patch of an entity id. */
    public static void register(String entityId, Function<Entity, Supplier<EntityPatch<?>>> patch) {
        PATCHES.put(new ResourceLocation(entityId), patch);
    }

    /** The patch of an entity id, or null; a malformed id throws. */
    public static Function<Entity, Supplier<EntityPatch<?>>> get(String entityId) {
        return PATCHES.get(new ResourceLocation(entityId));
    }

    public static void putCustomEntityPatch(EntityType<?> type, Function<Entity, Supplier<EntityPatch<?>>> patch) {
        CUSTOM.put(type, patch);
    }

    public static Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> customPatches() {
        return Collections.unmodifiableMap(CUSTOM);
    }
}
