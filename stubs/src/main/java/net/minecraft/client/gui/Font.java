package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Stand-in for the host game's Font, written from the mod's calls; not the real class. Every character is 6 pixels wide. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH
    }
}
