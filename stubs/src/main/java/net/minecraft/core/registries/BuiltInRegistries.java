package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Stand-in for the host game's BuiltInRegistries, written from the mod's calls; not the real class. */
public class BuiltInRegistries {
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>();
    /**
     * The stand-in does not ship the game's sound list: every well-formed id names a sound event,
     * which the level then records when played.
     */
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>() {
        @Override
        public SoundEvent getValue(Identifier id) {
            return id == null ? null : new SoundEvent(id);
        }
    };

    static {
        // The particle types register themselves when their class loads; a plain read, since that
        // class may be the one loading this (its fields are still null then).
        ParticleType<?> loaded = ParticleTypes.SMOKE;
    }
}
