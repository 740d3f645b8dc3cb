package com.mojang.blaze3d;

/** Stand-in for the host game's ProjectionType, written from the mod's calls; not the real class. */
public enum ProjectionType { ORTHOGRAPHIC }
