package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the host game's EntityRenderer, written from the mod's calls; not the real class. */
public class EntityRenderer {
    /** A fresh state; players get theirs from the {@code AvatarRenderer}. */
    public EntityRenderState createRenderState(LivingEntity entity, float partialTick) {
        return new LivingEntityRenderState();
    }
}
