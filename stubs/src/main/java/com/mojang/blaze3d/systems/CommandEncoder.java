package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;

/** Stand-in for the host game's CommandEncoder, written from the mod's calls; not the real class. Does nothing. */
public class CommandEncoder {
    public void writeToTexture(GpuTexture texture, NativeImage image) {
    }

    public void writeToTexture(GpuTexture texture, NativeImage image, int mipLevel, int layer, int x, int y) {
    }

    public void clearColorAndDepthTextures(GpuTexture color, int clearColor, GpuTexture depth, double clearDepth) {
    }
}
