package net.minecraft.client.renderer.state.level;

/** Stand-in for the host game's LevelRenderState (what a level frame draws from), written from the mod's calls; not the real class. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
