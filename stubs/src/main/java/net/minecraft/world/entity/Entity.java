package net.minecraft.world.entity;

/** Stand-in for Minecraft's entity base class; no entity ever lives in the example world. */
public class Entity {
}
