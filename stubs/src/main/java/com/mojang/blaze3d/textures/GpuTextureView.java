package com.mojang.blaze3d.textures;

/** Stand-in for the host game's GpuTextureView, written from the mod's calls; not the real class. */
public class GpuTextureView implements AutoCloseable {
    @Override
    public void close() {
    }
}
