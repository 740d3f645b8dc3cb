package net.minecraft.world.item;

/** Stand-in for the host game's Item, written from the mod's calls; not the real class. */
public class Item {
}
