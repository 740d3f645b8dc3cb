package net.minecraft.util;

/** Stand-in for the host game's LightCoordsUtil, written from the mod's calls; not the real class. */
public class LightCoordsUtil {
    /** Packs block and sky light (0..15 each): block in bits 4-7, sky in bits 20-23. */
    public static int pack(int block, int sky) {
        return block << 4 | sky << 20;
    }

    private static int block(int packed) {
        return packed >> 4 & 0xF;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xF;
    }

    /** The light with its block part raised to at least {@code emission}. */
    public static int lightCoordsWithEmission(int packed, int emission) {
        return pack(Math.max(block(packed), emission), sky(packed));
    }
}
