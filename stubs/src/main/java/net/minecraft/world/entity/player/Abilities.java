package net.minecraft.world.entity.player;

/** Stand-in for the host game's Abilities, written from the mod's calls; not the real class. */
public class Abilities {
    public boolean flying;
    public boolean invulnerable;
}
