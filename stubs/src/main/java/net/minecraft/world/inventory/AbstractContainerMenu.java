package net.minecraft.world.inventory;

/** Stand-in for an open menu; it counts how often its contents were resent. */
public class AbstractContainerMenu {

    private int resent;

    /** sendAllDataToRemote. */
    public void m_182423_() { resent++; }

    public int resentCount() { return resent; }
}
