package net.minecraft.core.particles;

/** Stand-in for the host game's DustParticleOptions, written from the mod's calls; not the real class. */
public record DustParticleOptions(int color, float scale) implements ParticleOptions {
}
