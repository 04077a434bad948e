package net.minecraft.world.item;

/** Stand-in for Minecraft's item: a plain item with no behaviour of its own. */
public class Item {
}
