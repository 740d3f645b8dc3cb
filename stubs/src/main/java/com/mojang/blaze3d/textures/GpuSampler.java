package com.mojang.blaze3d.textures;

/** Stand-in for the host game's GpuSampler, written from the mod's calls; not the real class. */
public class GpuSampler {
}
