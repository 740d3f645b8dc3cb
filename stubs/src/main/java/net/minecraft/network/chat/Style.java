package net.minecraft.network.chat;

/**
 * Stand-in for the host game's Style, written from the mod's calls; not the real class.
 * A null field is unset and inherits from the enclosing style.
 */
public record Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean obfuscated) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    /** {@code rgb} as 0xRRGGBB (any alpha byte is dropped). */
    public Style withColor(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold, italic, underlined, obfuscated);
    }

    public Style withBold(boolean value) {
        return new Style(color, value, italic, underlined, obfuscated);
    }

    public Style withItalic(boolean value) {
        return new Style(color, bold, value, underlined, obfuscated);
    }

    public Style withUnderlined(boolean value) {
        return new Style(color, bold, italic, value, obfuscated);
    }

    public Style withObfuscated(boolean value) {
        return new Style(color, bold, italic, underlined, value);
    }

    /** This style with its unset fields taken from {@code parent}. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                obfuscated != null ? obfuscated : parent.obfuscated);
    }
}
