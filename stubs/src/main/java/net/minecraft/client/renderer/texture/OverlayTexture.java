package net.minecraft.client.renderer.texture;

/** Stand-in for the host game's OverlayTexture, written from the mod's calls; not the real class. Packs a u, v pair. */
public class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    public static int pack(int u, int v) {
        return u | v << 16;
    }

    /** The overlay column for an amount from 0 to 1. */
    public static int u(float amount) {
        return (int) (amount * 15.0F);
    }
}
