package net.minecraft.world.entity;

/** Stand-in for Minecraft's entity type: its mob category is all BelroNex reads. */
public final class EntityType<T extends Entity> {

    private final MobCategory category;

    public EntityType(MobCategory category) { this.category = category; }

    /** getCategory. */
    public MobCategory m_20674_() { return category; }

    public MobCategory getCategory() { return category; }
}
