package yesman.epicfight.gameasset;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import yesman.epicfight.api.asset.AssetAccessor;
import yesman.epicfight.api.model.Armature;

/** Stand-in for Epic Fight's armature table: which entity type animates with which armature. */
public final class Armatures {

    private static final Map<EntityType<?>, AssetAccessor<? extends Armature>> ENTITY_TYPE_ARMATURE_MAPPER = new HashMap<>();

    private Armatures() {}

    public static void registerEntityTypeArmature(EntityType<?> type, AssetAccessor<? extends Armature> armature) {
        ENTITY_TYPE_ARMATURE_MAPPER.put(type, armature);
    }
}
