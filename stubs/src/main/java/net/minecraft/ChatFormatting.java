package net.minecraft;

/** Stand-in for the host game's ChatFormatting, written from the mod's calls; not the real class. */
public enum ChatFormatting {
    GREEN(0x55FF55), RED(0xFF5555), GOLD(0xFFAA00), GRAY(0xAAAAAA), WHITE(0xFFFFFF);

    /** The colour as 0xRRGGBB. */
    public final int color;

    ChatFormatting(int color) {
        this.color = color;
    }
}
