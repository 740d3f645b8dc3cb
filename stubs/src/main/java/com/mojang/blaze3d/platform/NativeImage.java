/*
 * Keeps pixels in a plain int array; the constructor ignores its clear flag and always starts
 * zeroed, whereas the game's class leaves memory uncleared when that flag is false.
 */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Stand-in for the host game's NativeImage, written from the mod's calls; not the real class. Keeps ARGB ints. */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage png = ImageIO.read(in);
        if (png == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(png.getWidth(), png.getHeight(), false);
        png.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
        return image;
    }

    public static NativeImage read(byte[] png) throws IOException {
        return read(new ByteArrayInputStream(png));
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixel(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixel(int x, int y, int argb) {
        pixels[index(x, y)] = argb;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        }
        return y * width + x;
    }

    public void copyFrom(NativeImage other) {
        System.arraycopy(other.pixels, 0, pixels, 0, Math.min(pixels.length, other.pixels.length));
    }

    public void writeToFile(Path path) throws IOException {
        BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        png.setRGB(0, 0, width, height, pixels, 0, width);
        ImageIO.write(png, "png", path.toFile());
    }

    @Override
    public void close() {
        pixels = null;
    }
}
