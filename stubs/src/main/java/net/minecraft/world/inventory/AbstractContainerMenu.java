package net.minecraft.world.inventory;

/** Stand-in for an open menu. */
public class AbstractContainerMenu {

    /** sendAllDataToRemote: no remote screen shows the menu here, so there is nothing to send. */
    public void m_182423_() {
    }
}
