package net.minecraftforge.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/** Stand-in for Forge's client hooks. */
public final class ForgeHooksClient {

    private ForgeHooksClient() {}

    /** The armor texture path; no item in the example overrides its default. */
    public static String getArmorTexture(Entity entity, ItemStack armor, String defaultTexture, EquipmentSlot slot,
                                         String type) {
        return defaultTexture;
    }
}
