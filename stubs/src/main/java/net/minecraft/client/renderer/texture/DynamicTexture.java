package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

/** Stand-in for the host game's DynamicTexture, written from the mod's calls; not the real class. Owns its image. */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        GpuDevice device = RenderSystem.getDevice();
        this.texture = device.createTexture(label, 5, GpuFormat.RGBA8_UNORM, pixels.getWidth(), pixels.getHeight(), 1, 1);
        this.textureView = device.createTextureView(texture);
        upload();
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /**
     * Writes with no check for a missing image or texture, unlike the game's, which logs a warning
     * and skips the write.
     */
    public void upload() {
        RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, pixels);
    }

    @Override
    public void close() {
        pixels.close();
        super.close();
    }
}
