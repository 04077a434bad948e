package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** Stand-in for a player's inventory: main slots, armor slots and the off hand. */
public final class Inventory {
    /** items. */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.withSize(36, ItemStack.EMPTY);
    /** armor. */
    public final NonNullList<ItemStack> f_35975_ = NonNullList.withSize(4, ItemStack.EMPTY);
    /** offhand. */
    public final NonNullList<ItemStack> f_35976_ = NonNullList.withSize(1, ItemStack.EMPTY);
}
