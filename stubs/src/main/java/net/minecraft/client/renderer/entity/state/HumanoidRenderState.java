package net.minecraft.client.renderer.entity.state;

/** Stand-in for the host game's HumanoidRenderState, written from the mod's calls; not the real class. */
public class HumanoidRenderState extends LivingEntityRenderState {
    public boolean isCrouching;
    public boolean isFallFlying;
    public boolean isPassenger;
    public float swimAmount;
    public float walkAnimationSpeed;
    public float attackTime;
}
