package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the host game's EntityRenderer, written from the mod's calls; not the real class. */
public class EntityRenderer {
    /** A fresh state: an avatar state carrying the id for players, a plain living state otherwise. */
    public EntityRenderState createRenderState(LivingEntity entity, float partialTick) {
        if (entity instanceof AbstractClientPlayer player) {
            AvatarRenderState state = new AvatarRenderState();
            state.id = player.getId();
            return state;
        }
        return new LivingEntityRenderState();
    }
}
