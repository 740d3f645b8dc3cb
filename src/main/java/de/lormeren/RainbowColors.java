/*
 * Maps wall-clock time to one of 72 precomputed hues, repeating every 6 seconds, and decodes the
 * sentinel color values.
 */
package de.lormeren;

import net.minecraft.util.Util;

/** Time-based rainbow colors from a precomputed hue table. */
final class RainbowColors {
    private static final long CYCLE_MILLIS = 6000L;
    private static final int HUE_STEPS = 72;
    private static final int[] HUE_TABLE = new int[HUE_STEPS];

    static {
        for (int step = 0; step < HUE_TABLE.length; step++) {
            HUE_TABLE[step] = CosmeticTextures.hsvToRgbInt((float) step / HUE_STEPS, 0.82f, 1f);
        }
    }

    private RainbowColors() {
    }

    static int rainbowColor(final float offset) {
        // At 3000 ms into the cycle the slot is 36; an offset of one third adds 24, giving hue 60
        // of 72.
        final long slot = (Util.getMillis() % CYCLE_MILLIS) * HUE_STEPS / CYCLE_MILLIS
            + Math.round(offset * HUE_STEPS);
        return HUE_TABLE[(int) (slot % HUE_STEPS)];
    }

    // Color sentinels: -1 = the fallback color, -2 = animated rainbow.
    static int resolveColor(final int encoded, final int defaultColor, final boolean twistedThird) {
        if (encoded == -2) {
            // twistedThird shifts the hue by a third of the cycle.
            return rainbowColor(twistedThird ? 0.33333334f : 0f);
        }
        return encoded == -1 ? defaultColor : encoded;
    }
}
