/*
 * Lays down footprints under a player and draws them as small fading models. recordStep appends a
 * print to state.footsteps once the player, on the ground, has moved a stride from the last print.
 * Prints alternate feet using state.nextStepLeft and get their heading from movement since
 * state.lastX/lastZ. renderSteps runs each frame: it removes prints whose life is over or whose
 * cosmetic is no longer equipped, then submits the rest relative to the camera.
 */
package de.lormeren;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Iterator;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class FootstepRenderer {
    /**
     * Base spacing between prints. It is multiplied by the steps slot size clamped to 0.80–1.30,
     * so the real stride runs from 0.656 to 1.066.
     */
    private static final float STRIDE = 0.82F;
    private static final float SIDE_OFFSET = 0.150F;
    /**
     * recordStep drops the oldest prints once the list grows past this count.
     */
    private static final int MAX_STEPS = 48;

    private FootstepRenderer() {}

    /**
     * born is state.tickCount at creation. renderSteps drops the print when step's id no longer
     * matches the equipped cosmetic.
     */
    record Footstep(double x, double y, double z, float yaw, int born, boolean left,
                    CosmeticTypes.CosmeticDef step) {
    }

    /**
     * state.clientPlayer is dereferenced at once, so callers must pass a state that has a player.
     */
    static void recordStep(PlayerCosmeticState state, CosmeticEntry entry, float horizontalSpeed) {
        AbstractClientPlayer player = state.clientPlayer;
        CosmeticTypes.CosmeticDef definition = entry == null ? null
                : CosmeticTypes.findById(entry.id());
        if (definition == null || !player.onGround() || horizontalSpeed < 0.030F
                || player.isInvisible() || player.isSpectator()) return;

        Footstep previous = state.footsteps.isEmpty() ? null
                : state.footsteps.get(state.footsteps.size() - 1);
        float baseStride = STRIDE * Mth.clamp(
                state.loadout.getItem(PetLoadout.ItemSlot.STEPS).size, 0.80F, 1.30F
        );
        // 0.0225 equals SIDE_OFFSET squared. With a stride of 0.82 the squared limit is 0.6724 +
        // 0.0225 = 0.6949, so a new print needs about 0.834 blocks of distance from the last one.
        if (previous != null && player.distanceToSqr(
                previous.x(), previous.y(), previous.z()
        ) < baseStride * baseStride + 0.0225F) return;

        // Heading comes from movement since lastX/lastZ: atan2 in radians, converted to degrees,
        // minus 90. Moving along +Z gives atan2 = 90°, so yaw = 0.
        float yaw = (float) (Mth.atan2(
                player.getZ() - state.lastZ, player.getX() - state.lastX
        ) * 57.2957763671875D) - 90.0F;
        // nextStepLeft flips after every print, so feet alternate; left prints go to side -1.
        boolean left = state.nextStepLeft;
        float side = left ? -1.0F : 1.0F;
        // The offset is perpendicular to the heading. At yaw 0, sideYaw is 90°, sin is 1 and cos
        // is 0, so a left print (side -1) lands at x + 0.15.
        double sideYaw = (yaw + 90.0F) * 0.017453292F;
        double footX = player.getX() - Math.sin(sideYaw) * SIDE_OFFSET * side;
        double footY = player.getY();
        double footZ = player.getZ() + Math.cos(sideYaw) * SIDE_OFFSET * side;
        state.footsteps.add(
                new Footstep(footX, footY, footZ, yaw, state.tickCount, left, definition)
        );
        // The flip comes after the add, so the next call uses the other foot.
        state.nextStepLeft = !state.nextStepLeft;
        while (state.footsteps.size() > MAX_STEPS) state.footsteps.remove(0);
    }

    static void renderSteps(LevelRenderContext context, Minecraft mc, PlayerCosmeticState state, float partialTick) {
        if (state.footsteps.isEmpty() || mc.level == null) return;
        CosmeticEntry equipped = CosmeticRegistry2.getEquipped(
                state.loadout, PetLoadout.ItemSlot.STEPS
        );
        PetLoadout.EquippedItem slot = state.loadout.getItem(PetLoadout.ItemSlot.STEPS);
        Vec3 camera = context.levelState().cameraRenderState.pos;
        PoseStack pose = context.poseStack();

        float now = state.tickCount + partialTick;
        int rendered = 0;
        Iterator<Footstep> it = state.footsteps.iterator();
        while (it.hasNext()) {
            Footstep effect = it.next();
            float age = now - effect.born;
            // Unequipping, or switching to another steps cosmetic, removes every print on the next
            // frame, not only the expired ones.
            if (age >= effect.step.life() || equipped == null
                    || !equipped.id().equals(effect.step.id())) {
                it.remove();
                rendered++;
                continue;
            }
            float life = age / effect.step.life();
            // Fades in over 3 ticks and out over the last 14. With life 60 and age 50, alpha is 1
            // × 10/14 ≈ 0.71.
            float alpha = Mth.clamp(age / 3.0F, 0.0F, 1.0F)
                    * Mth.clamp((effect.step.life() - age) / 14.0F, 0.0F, 1.0F);
            float printTime = Mth.clamp(age / 5.0F, 0.0F, 1.0F);
            // Eases from 0.55 at birth to 1.0 at age 5. At half-way (t = 0.5) it is 0.55 + 0.45 ×
            // 0.5 × 1.6 = 0.91.
            float printSoftness = 0.55F + 0.45F * printTime * (2.2F - 1.2F * printTime);
            // Grows linearly by a factor of (1 + grow) over the print's life.
            float scale = 0.5F * equipped.definition().scale() * slot.size
                    * printSoftness * (1.0F + effect.step.grow() * life);
            // Small height offset cycling with the step index so overlapping decals don't z-fight.
            double bornVertical = 0.012 + rendered % 8 * 0.0012;

            pose.pushPose();
            // The position is relative to the camera. rise/16 lifts the print gradually as life
            // goes from 0 to 1.
            pose.translate(effect.x - camera.x(),
                    effect.y - camera.y() + bornVertical + (effect.step.rise() / 16.0F) * life,
                    effect.z - camera.z());
            pose.mulPose(Axis.YP.rotationDegrees(180.0F - effect.yaw));
            // The sign of x mirrors right-foot prints relative to left ones.
            pose.scale(effect.left ? scale : -scale, -scale, scale);
            CreatureModel.AnimState animation = new CreatureModel.AnimState();
            // Offsetting by born % 40 keeps prints made at different ticks out of phase.
            animation.time = age + (effect.born % 40);
            int light = equipped.glow() ? 0xF000F0 : CompanionController.getLightCoords(
                    mc.level, state.clientPlayer != null ? state.clientPlayer : mc.player,
                    effect.x, effect.y + 0.1D, effect.z, 0.30F
            );
            OrderedSubmitNodeCollector stepOrder = context.submitNodeCollector();
            // Painting-model cosmetics go to order 1 of the collector instead of the default.
            if (equipped.hasPaintingModel()) stepOrder = context.submitNodeCollector().order(1);
            stepOrder.submitModel(
                    equipped.model(), animation, pose,
                    equipped.model().renderType(CosmeticTextures.colourCosmetic(
                            equipped, state,
                            equipped.primaryColor(slot), equipped.secondaryColor(slot)
                    )),
                    light, OverlayTexture.NO_OVERLAY, ARGB.white(alpha),
                    null, 0, null
            );
            pose.popPose();
            rendered++;
        }
    }
}
