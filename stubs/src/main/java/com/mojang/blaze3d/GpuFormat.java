package com.mojang.blaze3d;

/** Stand-in for the host game's GpuFormat, written from the mod's calls; not the real class. */
public enum GpuFormat { RGBA8_UNORM, D32_FLOAT }
