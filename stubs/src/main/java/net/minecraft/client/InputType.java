package net.minecraft.client;

/** Stand-in for the host game's InputType, written from the mod's calls; not the real class. */
public enum InputType {
    MOUSE, KEYBOARD_TAB
}
