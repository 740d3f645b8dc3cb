package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** Stand-in for the host game's ProjectionMatrixBuffer, written from the mod's calls; not the real class. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    public ProjectionMatrixBuffer(String label) {
    }

    public Matrix4f getBuffer(Projection projection) {
        return new Matrix4f(projection.matrix);
    }

    @Override
    public void close() {
    }
}
