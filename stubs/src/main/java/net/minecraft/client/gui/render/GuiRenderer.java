package net.minecraft.client.gui.render;

/** Stand-in for the host game's GuiRenderer, written from the mod's calls; not the real class. */
public final class GuiRenderer {
    /** Transparent black, as ARGB. */
    public static final int CLEAR_COLOR = 0;

    private GuiRenderer() {
    }
}
