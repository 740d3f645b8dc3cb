package net.minecraft.core.particles;

/** Stand-in for the host game's ParticleOptions, written from the mod's calls; not the real class. */
public interface ParticleOptions {
}
