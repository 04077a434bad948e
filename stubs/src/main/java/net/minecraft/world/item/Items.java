package net.minecraft.world.item;

/** Stand-in for Minecraft's item constants. */
public final class Items {
    /** AIR, the item of an empty stack. */
    public static final Item f_41852_ = new Item();

    private Items() {}
}
