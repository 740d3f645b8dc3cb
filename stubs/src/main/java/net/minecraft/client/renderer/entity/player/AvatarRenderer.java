package net.minecraft.client.renderer.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.LivingEntity;

/**
 * Stand-in for the host game's AvatarRenderer, not the real class: fills a player's render state and
 * submits its render layers, then the plain name tag; it draws no body of its own. The model's parts
 * carry no cubes, only their pivots (in model pixels, y down).
 */
public class AvatarRenderer extends EntityRenderer implements RenderLayerParent<AvatarRenderState, PlayerModel> {
    private final PlayerModel model = new PlayerModel(new ModelPart(List.of(), Map.of(
            "head", part(0F, 0F), "body", part(0F, 0F), "right_arm", part(-5F, 2F), "left_arm", part(5F, 2F),
            "right_leg", part(-2F, 12F), "left_leg", part(2F, 12F))));
    private final List<RenderLayer<AvatarRenderState, PlayerModel>> layers = new ArrayList<>();

    private static ModelPart part(float x, float y) {
        ModelPart part = new ModelPart(List.of(), Map.of());
        part.setInitialPose(PartPose.offset(x, y, 0F));
        return part;
    }

    @Override
    public PlayerModel getModel() {
        return model;
    }

    public void addLayer(RenderLayer<AvatarRenderState, PlayerModel> layer) {
        layers.add(layer);
    }

    @Override
    public EntityRenderState createRenderState(LivingEntity entity, float partialTick) {
        AvatarRenderState state = new AvatarRenderState();
        extractRenderState((AbstractClientPlayer) entity, state, partialTick);
        return state;
    }

    /** The name tag is left out for the camera's own player. */
    public void extractRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTick) {
        state.id = player.getId();
        state.ageInTicks = player.tickCount + partialTick;
        state.bodyRot = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        state.yRot = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot) - state.bodyRot;
        state.isCrouching = player.isCrouching();
        state.isDiscrete = player.isDiscrete();
        state.isInvisible = player.isInvisible();
        state.isSpectator = player.isSpectator();
        // The flat world is open to the sky everywhere a player stands.
        state.lightCoords = LightCoordsUtil.pack(0, 15);
        if (player != Minecraft.getInstance().getCameraEntity()) {
            state.nameTag = player.getDisplayName();
            state.nameTagAttachment = player.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, player.getYRot(partialTick));
            state.scoreText = player.belowNameDisplay();
        }
    }

    /** The layers in model space (y down, facing the body's yaw, 1.501 above the feet), then the name tag at the feet's frame. */
    public void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        model.setupAnim(state);
        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.bodyRot));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        for (RenderLayer<AvatarRenderState, PlayerModel> layer : layers) {
            layer.submit(poseStack, collector, state.lightCoords, state, state.yRot, state.xRot);
        }
        poseStack.popPose();
        if (state.nameTag != null && state.nameTagAttachment != null) {
            submitNameTag(state, poseStack, collector, camera);
        }
    }

    protected void submitNameTag(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submitNameTag(poseStack, state.nameTagAttachment, 0, state.nameTag, !state.isDiscrete, state.lightCoords, camera);
    }
}
