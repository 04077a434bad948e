package net.minecraft.world.item;

/** Stand-in for Minecraft's item stack: an item and a count. */
public final class ItemStack {

    public static final ItemStack EMPTY = new ItemStack(Items.f_41852_, 0);

    private final Item item;
    /**
     * Count stays fixed and no NBT is kept, unlike the game's.
     */
    private final int count;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty. */
    public boolean m_41619_() { return item == Items.f_41852_ || count <= 0; }

    /** getItem. */
    public Item m_41720_() { return item; }

    public Item getItem() { return item; }

    /** copy. */
    public ItemStack m_41777_() { return m_41619_() ? EMPTY : new ItemStack(item, count); }
}
