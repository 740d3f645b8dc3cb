package net.minecraft.world.item;

/** Stand-in for the host game's ItemStack, written from the mod's calls; not the real class. */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public boolean isEmpty() {
        return item == null;
    }

    public boolean is(Item item) {
        return this.item == item;
    }
}
