package net.minecraft.world.entity;

/** Stand-in for the host game's Pose, written from the mod's calls; not the real class. */
public enum Pose {
    STANDING, CROUCHING
}
