package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** Stand-in for the host game's RenderPipelines, written from the mod's calls; not the real class. */
public class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = new RenderPipeline();
}
