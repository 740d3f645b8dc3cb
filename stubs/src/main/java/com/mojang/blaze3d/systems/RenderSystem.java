/*
 * setProjectionMatrix here drops its arguments, whereas the game's RenderSystem keeps the
 * projection for rendering.
 */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.textures.GpuTextureView;

import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;

/** Stand-in for the host game's RenderSystem, written from the mod's calls; not the real class. Does nothing visible. */
public class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void setProjectionMatrix(Matrix4fc projection, ProjectionType type) {
    }
}
