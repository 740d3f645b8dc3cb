package net.minecraft.util;

/** Stand-in for the host game's ARGB, written from the mod's calls; not the real class. */
public class ARGB {
    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /** Opaque colour. */
    public static int color(int red, int green, int blue) {
        return color(255, red, green, blue);
    }

    /** The RGB of {@code rgb} with this alpha. */
    public static int color(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    public static int white(float alpha) {
        return color(Math.round(Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F), 0xFFFFFF);
    }

    /** Scales the RGB channels, keeps alpha. */
    public static int scaleRGB(int color, float scale) {
        return color(alpha(color), scaleChannel(red(color), scale), scaleChannel(green(color), scale),
                scaleChannel(blue(color), scale));
    }

    private static int scaleChannel(int channel, float scale) {
        return Mth.clamp((int) (channel * scale), 0, 255);
    }

    /** Lerps two colours with the RGB channels mixed in linear light (sRGB decoded), alpha linearly. */
    public static int srgbLerp(float delta, int from, int to) {
        return color(Math.round(Mth.lerp(delta, alpha(from), alpha(to))),
                mixSrgb(delta, red(from), red(to)), mixSrgb(delta, green(from), green(to)),
                mixSrgb(delta, blue(from), blue(to)));
    }

    private static int mixSrgb(float delta, int from, int to) {
        double linear = Mth.lerp(delta, toLinear(from), toLinear(to));
        double encoded = linear <= 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1.0 / 2.4) - 0.055;
        return Mth.clamp((int) Math.round(encoded * 255.0), 0, 255);
    }

    private static double toLinear(int channel) {
        double c = channel / 255.0;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }
}
