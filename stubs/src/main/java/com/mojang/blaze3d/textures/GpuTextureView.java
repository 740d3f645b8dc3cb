package com.mojang.blaze3d.textures;

/** Stand-in for the host game's GpuTextureView, written from the mod's calls; not the real class. */
public class GpuTextureView implements AutoCloseable {
    public final GpuTexture texture;
    public boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    @Override
    public void close() {
        closed = true;
    }
}
