package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** Stand-in for Minecraft's player: profile, inventory and menus. */
public class Player extends Entity {

    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    /** inventoryMenu. */
    public final AbstractContainerMenu f_36095_ = new AbstractContainerMenu();
    /** containerMenu: the inventory menu while nothing else is open. */
    public AbstractContainerMenu f_36096_ = f_36095_;

    public Player(GameProfile profile) { this.profile = profile; }

    /** getGameProfile. */
    public GameProfile m_36316_() { return profile; }

    public GameProfile getGameProfile() { return profile; }

    /** getInventory. */
    public Inventory m_150109_() { return inventory; }
}
