package net.minecraft.world.item;

/** Stand-in for the host game's Items, written from the mod's calls; not the real class. */
public class Items {
    public static final Item ELYTRA = new Item();
}
