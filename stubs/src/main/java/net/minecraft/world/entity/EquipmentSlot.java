package net.minecraft.world.entity;

/** Stand-in for the host game's EquipmentSlot, written from the mod's calls; not the real class. */
public enum EquipmentSlot {
    CHEST
}
