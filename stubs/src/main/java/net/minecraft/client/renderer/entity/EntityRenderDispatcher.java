package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the host game's EntityRenderDispatcher, written from the mod's calls; not the real class. Draws nothing. */
public class EntityRenderDispatcher {
    private final EntityRenderer renderer = new EntityRenderer();

    public EntityRenderer getRenderer(LivingEntity entity) {
        return renderer;
    }

    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
            PoseStack poseStack, SubmitNodeCollector collector) {
    }
}
