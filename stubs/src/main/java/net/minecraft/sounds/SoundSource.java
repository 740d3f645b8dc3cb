package net.minecraft.sounds;

/** Stand-in for the host game's SoundSource, written from the mod's calls; not the real class. */
public enum SoundSource {
    NEUTRAL
}
