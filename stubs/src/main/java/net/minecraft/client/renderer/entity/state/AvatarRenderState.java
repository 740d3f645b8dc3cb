package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.phys.Vec3;

/** Stand-in for the host game's AvatarRenderState, written from the mod's calls; not the real class. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public float ageInTicks;
    public boolean isInvisible;
    public boolean isSpectator;
    public boolean isDiscrete;
    public boolean showCape = true;
    public boolean showExtraEars;
    public float capeFlap;
    public float capeLean;
    public float capeLean2;
    public Vec3 nameTagAttachment;
}
