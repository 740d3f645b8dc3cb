package net.minecraft.world.level;

/** Stand-in for the host game's LightLayer, written from the mod's calls; not the real class. */
public enum LightLayer {
    SKY, BLOCK
}
