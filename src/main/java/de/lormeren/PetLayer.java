package de.lormeren;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;

/**
 * Renders the owner's pet beside the player model, together with the hat it wears.
 *
 * <p>Pose rotations pivot around the middle of the pet's height, so they don't
 * shift the pet's resting position.
 */
public class PetLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    public PetLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderer) {
        super(renderer);
    }

    /**
     * Translates, rotates and scales the pet to its current pose,
     * and then submits the pet model and its hat.
     */
    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector nodeCollector,
                       int lightCoords, AvatarRenderState state, float limbSwing, float limbSwingAmount) {
        // No pet for invisible players, spectators, or renders marked with the bare key.
        if (state.isInvisible || state.isSpectator || state.getData(EntityPreview.BARE_KEY) != null) {
            return;
        }
        PlayerCosmeticState cosmeticState =
                CosmeticRenderer.getDataByEntityId(state.id);
        PetDefinition petDef = cosmeticState == null ? null
                : PetRegistry.getPet(cosmeticState.loadout.petType);
        CreatureModel model = petDef == null ? null : PetRegistry.getModel(petDef);
        // A null model also covers a missing cosmetic state, so cosmeticState is non-null from
        // here on.
        if (model == null) return;
        CompanionController animator = cosmeticState.animator;

        Boolean preview = state.getData(EntityPreview.PREVIEW_KEY);
        // In a preview the preview flag decides visibility instead of the animator.
        if (preview != null ? !preview : animator.isHidden(petDef)) {
            return;
        }

        float time = state.ageInTicks;
        // Left side is +1 and right side is -1 on the x axis.
        float side = cosmeticState.loadout.leftSide ? 1f : -1f;
        // Gentle idle bob.
        float bob = Mth.sin(time * 0.08f) * 0.05f;
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // Current trick pose offsets and rotations.
        PetEmote.PetPose pose = animator.getMovePose(partial, time, false);

        float unitScale = petDef.scale() * cosmeticState.loadout.petSize;
        // Half the scaled height is the pivot height for the pose rotations.
        float heightUnits = petDef.height() * cosmeticState.loadout.petSize * 0.5f;
        poseStack.pushPose();
        // Sideways offset to the owner's chosen side, growing with the pet's size;
        // the vertical offset changes while crouching.
        float lateral = 0.62f + (cosmeticState.loadout.petSize - 1f) * 0.3f;
        // For example, pet size 2 gives a lateral offset of 0.62 + 0.3 = 0.92 before the trick's
        // side offset.
        poseStack.translate(side * (lateral + pose.side()),
                (state.isCrouching ? 0.2f : 0.0f) - 0.22f + bob - pose.hop(), 0.0f);
        // Subtle wandering yaw.
        poseStack.mulPose(Axis.YP.rotationDegrees(
                Mth.sin(time * 0.03f) * 10.0f));
        // Rotate around the middle of the pet's height, then move back.
        poseStack.translate(0.0f, -heightUnits, 0.0f);
        // Applied in the order yaw, pitch, roll.
        poseStack.mulPose(Axis.YP.rotationDegrees(pose.yaw()));
        poseStack.mulPose(Axis.XP.rotationDegrees(pose.pitch()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(pose.roll()));
        poseStack.translate(0.0f, heightUnits, 0.0f);
        // Scaling happens after the pivot moves, so heightUnits is not scaled a second time.
        poseStack.scale(unitScale, unitScale, unitScale);
        // Shift into the model's coordinate origin.
        poseStack.translate(0.0f, -1.5f, 0.0f);
        CreatureModel.AnimState anim = CreatureModel.AnimState.create(animator, time, partial);
        // 15728880 is full brightness.
        nodeCollector.submitModel(model, anim, poseStack,
                model.renderType(CosmeticTextures.recolourPet(petDef, cosmeticState,
                        cosmeticState.loadout.petColor, cosmeticState.loadout.petColor2)),
                petDef.glow() ? 15728880 : lightCoords,
                CreatureModel.hurtOverlay(anim),
                animator.getTintColor(partial),
                null,
                state.outlineColor, null);
        // Still inside the pet's pose, so the hat follows the pet's translation, rotation and
        // scale.
        PetModelRenderer.renderHat(nodeCollector, poseStack, model, anim, cosmeticState.loadout,
                cosmeticState, lightCoords, animator.getTintColor(partial));

        poseStack.popPose();
    }
}
