package net.minecraft.client.input;

/** Stand-in for the host game's CharacterEvent, written from the mod's calls; not the real class. */
public record CharacterEvent(int codepoint) {
}
