package com.belronex.forge.load;

import java.util.List;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes new BelroNex mappings take effect on the current server session without a re-login.
 *
 * <p>Every stack of an affected item is replaced in its slot by a fresh {@code copy()} of itself,
 * so its capabilities are rebuilt from the current mappings. Slot positions and stack contents are
 * preserved.
 */
public final class StackRefresh {

    private static final Logger LOGGER = LoggerFactory.getLogger("BelroNex");

    private StackRefresh() {}

    /**
     * Refresh {@code affectedItems} in every online player's inventory (held hands included) and
     * resend the player's open menus.
     */
    public static void refreshOnlinePlayers(MinecraftServer server, Set<Item> affectedItems) {
        // A null server or an empty item set does nothing, and no players are visited.
        if (server == null || affectedItems.isEmpty()) return;
        int touchedPlayers = 0;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            try {
                // Menus are resent only for players whose inventory actually had a stack replaced.
                if (refreshInventory(player.m_150109_(), affectedItems)) {
                    touchedPlayers++;
                    // Resend the open menu, and the inventory menu when it is a different one.
                    player.f_36096_.m_182423_();
                    // When the open menu is the inventory menu, it is sent only once.
                    if (player.f_36096_ != player.f_36095_) {
                        player.f_36095_.m_182423_();
                    }
                }
            } catch (Throwable t) {
                // Never let one player break the others; logged, not fatal.
                LOGGER.warn("BelroNex could not refresh {}'s inventory: {}",
                        player.m_36316_().getName(), t.toString());
            }
        }
        if (touchedPlayers > 0) {
            LOGGER.info("BelroNex refreshed held items of {} player(s) so re-mapped weapons take effect without re-logging",
                    touchedPlayers);
        }
    }

    /** Replace every stack of {@code affectedItems} in one inventory with a copy. True if any changed. */
    public static boolean refreshInventory(Inventory inventory, Set<Item> affectedItems) {
        if (inventory == null || affectedItems.isEmpty()) return false;
        boolean changed = false;
        // All three compartments are scanned, and changed ORs their results, so a change in any of
        // them counts.
        for (NonNullList<ItemStack> compartment : List.of(inventory.f_35974_, inventory.f_35975_, inventory.f_35976_)) {
            changed |= refreshList(compartment, affectedItems);
        }
        return changed;
    }

    private static boolean refreshList(NonNullList<ItemStack> list, Set<Item> affectedItems) {
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = list.get(i);
            if (!stack.m_41619_() && affectedItems.contains(stack.m_41720_())) {
                // The replacement goes back to the same index, so each stack keeps its slot.
                list.set(i, stack.m_41777_());
                changed = true;
            }
        }
        return changed;
    }
}
