package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

/** Stand-in for how a pack is selected (1.21). */
public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
