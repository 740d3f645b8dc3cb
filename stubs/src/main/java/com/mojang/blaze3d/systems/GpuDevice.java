package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for the host game's GpuDevice, written from the mod's calls; not the real class. No GPU behind it. */
public class GpuDevice {
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depth, int mipLevels) {
        return new GpuTexture(width, height);
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depth, int mipLevels) {
        return createTexture(label.get(), usage, format, width, height, depth, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView();
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
