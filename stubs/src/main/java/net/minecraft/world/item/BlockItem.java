package net.minecraft.world.item;

/** Stand-in for Minecraft's block item (an item that places a block). */
public class BlockItem extends Item {
}
