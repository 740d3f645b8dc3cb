package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** Stand-in for the host game's Projection, written from the mod's calls; not the real class. */
public class Projection {
    final Matrix4f matrix = new Matrix4f();

    /** An orthographic box over width × height, with y flipped when {@code invertY} is set. */
    public void setupOrtho(float near, float far, float width, float height, boolean invertY) {
        matrix.setOrtho(0F, width, invertY ? height : 0F, invertY ? 0F : height, near, far);
    }
}
