package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Entity;

/** Stand-in for Epic Fight's per-entity combat state; it knows the entity id whose patch it is. */
public class EntityPatch<T extends Entity> {

    private final String kind;

    public EntityPatch(String kind) { this.kind = kind; }

    /** The entity id this patch was made for (e.g. "minecraft:zombie"). */
    public String kind() { return kind; }
}
