package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;

/** Stand-in for Minecraft's armor item: a material worn in one slot. */
public class ArmorItem extends Item implements Equipable {

    private final ArmorMaterial material;
    private final EquipmentSlot slot;

    public ArmorItem(ArmorMaterial material, EquipmentSlot slot) {
        this.material = material;
        this.slot = slot;
    }

    /** getEquipmentSlot. */
    public EquipmentSlot m_40402_() { return slot; }

    /** getMaterial (1.20). */
    public ArmorMaterial m_40401_() { return material; }

    @Override
    public EquipmentSlot getEquipmentSlot() { return slot; }

    public Holder<ArmorMaterial> getMaterial() { return new Holder<>(material); }

    /** The item's own texture override; a plain armor item has none. */
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
                                            ArmorMaterial.Layer layer, boolean inner) {
        return null;
    }
}
