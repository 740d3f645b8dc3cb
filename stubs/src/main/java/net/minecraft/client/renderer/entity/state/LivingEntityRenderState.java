package net.minecraft.client.renderer.entity.state;

/** Stand-in for the host game's LivingEntityRenderState, written from the mod's calls; not the real class. */
public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
}
