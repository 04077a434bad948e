package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

/** Stand-in for Minecraft's wearable-item interface. */
public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    /** The stack's item as an Equipable, or null when it can't be worn. */
    static Equipable get(ItemStack stack) {
        return stack.getItem() instanceof Equipable e ? e : null;
    }
}
