package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stand-in for the host game's EntityRenderDispatcher, written from the mod's calls; not the real class.
 * Players go to the {@link AvatarRenderer}; other entities are not drawn.
 */
public class EntityRenderDispatcher {
    private final EntityRenderer renderer = new EntityRenderer();
    private AvatarRenderer avatarRenderer;

    public EntityRenderer getRenderer(LivingEntity entity) {
        return entity instanceof AbstractClientPlayer ? avatarRenderer() : renderer;
    }

    /** Made on first use, after the mods' entrypoints, with the layers the registration callback hands over. */
    @SuppressWarnings("unchecked")
    private AvatarRenderer avatarRenderer() {
        if (avatarRenderer == null) {
            AvatarRenderer made = new AvatarRenderer();
            LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(EntityType.PLAYER, made,
                    layer -> made.addLayer((RenderLayer<AvatarRenderState, PlayerModel>) layer),
                    new EntityRendererProvider.Context());
            avatarRenderer = made;
        }
        return avatarRenderer;
    }

    /** Submits the entity at (x, y, z), relative to the pose's origin. */
    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
            PoseStack poseStack, SubmitNodeCollector collector) {
        if (state instanceof AvatarRenderState avatar) {
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            avatarRenderer().submit(avatar, poseStack, collector, camera);
            poseStack.popPose();
        }
    }
}
