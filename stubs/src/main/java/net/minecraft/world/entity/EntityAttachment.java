package net.minecraft.world.entity;

/** Stand-in for the host game's EntityAttachment, written from the mod's calls; not the real class. */
public enum EntityAttachment {
    NAME_TAG
}
