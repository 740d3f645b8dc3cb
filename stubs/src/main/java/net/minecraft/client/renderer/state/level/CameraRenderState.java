package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Stand-in for the host game's CameraRenderState, written from the mod's calls; not the real class. */
public class CameraRenderState {
    public Vec3 pos = new Vec3(0.0, 0.0, 0.0);
    public Quaternionf orientation = new Quaternionf();
}
