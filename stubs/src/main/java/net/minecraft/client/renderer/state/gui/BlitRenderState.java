package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2f;

/** Stand-in for the host game's BlitRenderState, written from the mod's calls; not the real class. */
public record BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, int x0, int y0,
        int x1, int y1, float u0, float u1, float v0, float v1, int color, ScreenRectangle scissorArea) {
}
