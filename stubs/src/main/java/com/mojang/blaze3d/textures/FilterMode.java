package com.mojang.blaze3d.textures;

/** Stand-in for the host game's FilterMode, written from the mod's calls; not the real class. */
public enum FilterMode { LINEAR }
