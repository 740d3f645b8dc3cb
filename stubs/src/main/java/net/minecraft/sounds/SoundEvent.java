package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** Stand-in for the host game's SoundEvent, written from the mod's calls; not the real class. */
public record SoundEvent(Identifier location) {
}
