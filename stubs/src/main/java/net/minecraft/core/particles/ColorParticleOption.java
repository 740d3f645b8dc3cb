package net.minecraft.core.particles;

/** Stand-in for the host game's ColorParticleOption, written from the mod's calls; not the real class. */
public record ColorParticleOption(ParticleType<ColorParticleOption> type, int color) implements ParticleOptions {
    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int color) {
        return new ColorParticleOption(type, color);
    }
}
