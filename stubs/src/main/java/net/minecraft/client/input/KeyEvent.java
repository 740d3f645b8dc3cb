package net.minecraft.client.input;

/** Stand-in for the host game's KeyEvent, written from the mod's calls; not the real class. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
