package net.minecraft.core.particles;

/** Stand-in for the host game's SimpleParticleType: a particle type that needs no options; not the real class. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
