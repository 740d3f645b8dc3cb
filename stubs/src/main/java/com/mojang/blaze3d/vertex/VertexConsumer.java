package com.mojang.blaze3d.vertex;

/** Stand-in for the host game's VertexConsumer, written from the mod's calls; not the real class. */
public interface VertexConsumer {
    void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ);
}
