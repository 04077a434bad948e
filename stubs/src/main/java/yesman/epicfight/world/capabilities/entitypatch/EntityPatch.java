package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Entity;

/** Stand-in for Epic Fight's per-entity combat state. */
public class EntityPatch<T extends Entity> {
}
