package com.mojang.blaze3d.pipeline;

/** Stand-in for the host game's RenderPipeline, written from the mod's calls; not the real class. */
public class RenderPipeline {
}
