package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

/** Stand-in for the host game's GpuTexture, written from the mod's calls; not the real class. Holds no pixels. */
public class GpuTexture implements AutoCloseable {
    public final String label;
    public final GpuFormat format;
    private final int width;
    private final int height;
    public boolean closed;

    public GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }

    @Override
    public void close() {
        closed = true;
    }
}
