package net.minecraft.client.input;

/** Stand-in for the host game's MouseButtonInfo, written from the mod's calls; not the real class. */
public record MouseButtonInfo(int button, int modifiers) {
}
