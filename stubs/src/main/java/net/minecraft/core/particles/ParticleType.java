package net.minecraft.core.particles;

/** Stand-in for the host game's ParticleType, written from the mod's calls; not the real class. */
public class ParticleType<T extends ParticleOptions> {
}
