package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

/** Stand-in for the host game's AbstractTexture, written from the mod's calls; not the real class. */
public abstract class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuSampler sampler;
    protected GpuTextureView textureView;

    public GpuTexture getTexture() {
        return texture;
    }

    @Override
    public void close() {
        if (texture != null) texture.close();
        if (textureView != null) textureView.close();
    }
}
