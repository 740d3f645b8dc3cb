/*
 * Draws each player's equipped cosmetics as a render layer on top of the player model. submit gets
 * the player's cosmetic state from the entity id, then handles each slot in turn. For each one it
 * pushes a pose, places the cosmetic on a body part of the parent model or at a fixed point,
 * scales it, and fills an AnimState. The AnimState takes its time and motion from state that the
 * per-tick update keeps: balloon sway, wing flight and cape physics. Most slots then pass through
 * renderCosmetic, which picks the draw order, colours and light; the cape is submitted directly
 * with its own model and texture.
 */
package de.lormeren;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Vector3f;

public class PlayerCosmeticLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * The base factor in every model-based cosmetic's scale, multiplied by the definition's scale
     * and, for most slots, the item size.
     */
    static final float HALF_SCALE = 0.5F;
    private static final float AURA_HEIGHT = 1.501F;
    /**
     * The wings move down by this much per unit of the item's height setting: height 1 gives 0.17
     * - 0.1875 = -0.0175.
     */
    private static final float WING_Y_OFFSET = 0.1875F;
    /**
     * Both cape models are built once per layer and reused every frame; the hem cut picks one of
     * them.
     */
    private final CapeModel singleSidedCapeModel = new CapeModel(false);
    private final CapeModel doubleSidedCapeModel = new CapeModel(true);

    public PlayerCosmeticLayer(RenderLayerParent<AvatarRenderState, PlayerModel> renderLayerParent, EntityRendererProvider.Context context) {
        super(renderLayerParent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int light, AvatarRenderState state, float xAngle, float yAngle) {
        // There is no cosmetic state for invisible players, spectators, or render states marked
        // with BARE_KEY, and then nothing is drawn.
        PlayerCosmeticState cosmeticState = !state.isInvisible && !state.isSpectator && state.getData(EntityPreview.BARE_KEY) == null ? CosmeticRenderer.getDataByEntityId(state.id) : null;
        if (cosmeticState == null) return;
        PetLoadout loadout = cosmeticState.loadout;
        Minecraft mc = Minecraft.getInstance();
        @SuppressWarnings("deprecation")
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // With no client player, for example in a preview render state, the elytra check is
        // skipped and the wings, back item and cape are still drawn.
        boolean notElytra = cosmeticState.clientPlayer == null || !CosmeticRegistry2.hasElytra(cosmeticState.clientPlayer);
        // Any item in the chest slot pushes the wings, back item and cape further back to clear
        // it.
        boolean wearChest = cosmeticState.clientPlayer != null && !cosmeticState.clientPlayer.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
        CosmeticEntry wings = CosmeticRegistry2.getEquipped(loadout, PetLoadout.ItemSlot.WINGS);
        if (wings != null && notElytra) {
            PetLoadout.EquippedItem wingItem = loadout.getItem(PetLoadout.ItemSlot.WINGS);
            poseStack.pushPose();
            this.getParentModel().body.translateAndRotate(poseStack);
            // For the wings, Z is 0.26 with a chest item and 0.19 without it.
            poseStack.translate(0.0F, 0.17F - wingItem.height * WING_Y_OFFSET, wearChest ? 0.26F : 0.19F);
            // Definition scale 1 at item size 2 gives 0.5 × 1 × 2 = 1.0.
            float scale = HALF_SCALE * wings.definition().scale() * wingItem.size;
            poseStack.scale(scale, scale, scale);
            CreatureModel.AnimState wingAnimState = new CreatureModel.AnimState();
            wingAnimState.time = cosmeticState.tickCount + partialTick;
            // Flight is sampled from the wing animator using the entry's wing style, at the same
            // partial tick as the time.
            wingAnimState.flight = cosmeticState.wingAnimator.sampleFlight(wings.wing(), partialTick, cosmeticState.tickCount + partialTick);
            renderCosmetic(submitNodeCollector, poseStack, wings, cosmeticState, wingItem, wingAnimState, light, state.outlineColor);
            poseStack.popPose();
        }

        CosmeticEntry back = CosmeticRegistry2.getEquipped(loadout, PetLoadout.ItemSlot.BACK);
        if (back != null && notElytra) {
            PetLoadout.EquippedItem backItem = loadout.getItem(PetLoadout.ItemSlot.BACK);
            poseStack.pushPose();
            this.getParentModel().body.translateAndRotate(poseStack);
            boolean hasCape = CosmeticRegistry2.getEquipped(loadout, PetLoadout.ItemSlot.CAPE) != null;
            // The back item starts 0.129 behind the body and moves 0.065 further for a chest item
            // and 0.07 further for a cape, up to 0.264.
            poseStack.translate(0.0F, 0.375F, 0.129F + (wearChest ? 0.065F : 0.0F) + (hasCape ? 0.07F : 0.0F));
            float backScale = HALF_SCALE * back.definition().scale() * backItem.size;
            poseStack.scale(backScale, backScale, backScale);
            CreatureModel.AnimState backAnimState = new CreatureModel.AnimState();
            backAnimState.time = cosmeticState.tickCount + partialTick;
            // The model receives the reciprocal of the item size: size 2 gives 0.5.
            backAnimState.scale = 1.0F / backItem.size;
            renderCosmetic(submitNodeCollector, poseStack, back, cosmeticState, backItem, backAnimState, light, state.outlineColor);
            poseStack.popPose();
        }

        CosmeticEntry band = CosmeticRegistry2.getEquipped(loadout, PetLoadout.ItemSlot.BAND);
        if (band != null) {
            PetLoadout.EquippedItem bandItem = loadout.getItem(PetLoadout.ItemSlot.BAND);
            poseStack.pushPose();
            this.getParentModel().head.translateAndRotate(poseStack);
            poseStack.translate(0.0F, -HALF_SCALE, 0.0F);
            float bandFactor = HALF_SCALE * band.definition().scale();
            // Only X and Z scale with the item size, so a larger band grows wider without growing
            // taller.
            poseStack.scale(bandFactor * bandItem.size, bandFactor, bandFactor * bandItem.size);
            CreatureModel.AnimState bandAnimState = new CreatureModel.AnimState();
            bandAnimState.time = cosmeticState.tickCount + partialTick;
            renderCosmetic(submitNodeCollector, poseStack, band, cosmeticState, bandItem, bandAnimState, light, state.outlineColor);
            poseStack.popPose();
        }

        CosmeticEntry balloon = CosmeticRegistry2.getEquipped(loadout, PetLoadout.ItemSlot.BALLOON);
        if (balloon != null) {
            PetLoadout.EquippedItem balloonItem = loadout.getItem(PetLoadout.ItemSlot.BALLOON);
            // Locate the left hand in model space to anchor the balloon string
            PoseStack armStack = new PoseStack();
            // armStack starts as identity, so the transformed point is in the parent model's
            // space. Only its position is applied to poseStack, and the balloon does not turn with
            // the arm.
            this.getParentModel().leftArm.translateAndRotate(armStack);
            Vector3f balloonPos = armStack.last().pose().transformPosition(new Vector3f(0.0625F, 0.6F, 0.0F));
            poseStack.pushPose();
            poseStack.translate(balloonPos.x, balloonPos.y, balloonPos.z);
            float balloonScale = HALF_SCALE * balloon.definition().scale() * balloonItem.size;
            poseStack.scale(balloonScale, balloonScale, balloonScale);
            CreatureModel.AnimState balloonAnimState = new CreatureModel.AnimState();
            balloonAnimState.time = cosmeticState.tickCount + partialTick;
            // pitch and roll come from the sway offsets that updateBalloonPhysics keeps,
            // interpolated between ticks.
            balloonAnimState.pitch = Mth.lerp(partialTick, cosmeticState.prevBalloonPitch, cosmeticState.balloonPitch);
            balloonAnimState.roll = Mth.lerp(partialTick, cosmeticState.prevBalloonRoll, cosmeticState.balloonRoll);
            renderCosmetic(submitNodeCollector, poseStack, balloon, cosmeticState, balloonItem, balloonAnimState, light, state.outlineColor);
            poseStack.popPose();
        }

        CosmeticEntry steps = CosmeticRegistry2.getEquipped(loadout, PetLoadout.ItemSlot.STEPS);
        // Footprint models are drawn only in preview render states that carry PREVIEW_KEY. In the
        // world, updatePlayerState passes the steps to FootstepRenderer.recordStep.
        if (steps != null && state.getData(EntityPreview.PREVIEW_KEY) != null) {
            PetLoadout.EquippedItem stepItem = loadout.getItem(PetLoadout.ItemSlot.STEPS);

            // One pass per foot: side -1 is the left foot, side 1 the mirrored right foot
            for (int side = -1; side <= 1; side += 2) {
                poseStack.pushPose();
                // Side -1 gives offset (-0.16, 1.489, -0.13); side 1 gives (0.16, 1.489, 0.13).
                poseStack.translate((float)side * 0.16F, 1.4890001F, (float)side * 0.13F);
                float stepScale = HALF_SCALE * steps.definition().scale() * stepItem.size;
                // A negative X scale mirrors the model for the right foot.
                poseStack.scale(side > 0 ? -stepScale : stepScale, stepScale, stepScale);
                CreatureModel.AnimState stepAnimState = new CreatureModel.AnimState();
                // Each foot's time is offset by 9 ticks in opposite directions, which puts the two
                // feet 18 ticks apart.
                stepAnimState.time = cosmeticState.tickCount + partialTick + side * 9.0F;
                renderCosmetic(submitNodeCollector, poseStack, steps, cosmeticState, stepItem, stepAnimState, light, 0);
                poseStack.popPose();
            }
        }

        CosmeticEntry hat = CosmeticRegistry2.getEquipped(loadout, PetLoadout.ItemSlot.HAT);
        if (hat != null) {
            PetLoadout.EquippedItem hatItem = loadout.getItem(PetLoadout.ItemSlot.HAT);
            poseStack.pushPose();
            this.getParentModel().head.translateAndRotate(poseStack);
            poseStack.translate(0.0F, -HALF_SCALE, 0.0F);
            float hatScale = HALF_SCALE * hat.definition().scale() * hatItem.size;
            poseStack.scale(hatScale, hatScale, hatScale);
            CreatureModel.AnimState hatAnimState = new CreatureModel.AnimState();
            // The hat's time comes from the render state's ageInTicks instead of the cosmetic tick
            // counter.
            hatAnimState.time = state.ageInTicks;
            renderCosmetic(submitNodeCollector, poseStack, hat, cosmeticState, hatItem, hatAnimState, light, state.outlineColor);
            poseStack.popPose();
        }

        CosmeticEntry aura = CosmeticRegistry2.getEquipped(loadout, PetLoadout.ItemSlot.AURA);
        // Only auras with a model are drawn here; effect-only auras spawn particles in
        // updatePlayerState.
        if (aura != null && aura.model() != null) {
            PetLoadout.EquippedItem auraItem = loadout.getItem(PetLoadout.ItemSlot.AURA);
            poseStack.pushPose();
            poseStack.translate(0.0F, AURA_HEIGHT, 0.0F);
            float auraScale = HALF_SCALE * aura.definition().scale() * auraItem.size;
            poseStack.scale(auraScale, auraScale, auraScale);
            CreatureModel.AnimState auraAnimState = new CreatureModel.AnimState();
            auraAnimState.time = cosmeticState.tickCount + partialTick;
            renderCosmetic(submitNodeCollector, poseStack, aura, cosmeticState, auraItem, auraAnimState, light, 0);
            poseStack.popPose();
        }

        CosmeticEntry cape = CosmeticRegistry2.getEquipped(loadout, PetLoadout.ItemSlot.CAPE);
        if (cape != null && notElytra) {
            PetLoadout.EquippedItem capeItem = loadout.getItem(PetLoadout.ItemSlot.CAPE);
            poseStack.pushPose();
            if (wearChest) {
                // This offset is applied before the body transform, so it moves in the parent's
                // frame, not along the body's rotation.
                poseStack.translate(0.0F, -0.053125F, 0.06875F);
            }

            this.getParentModel().body.translateAndRotate(poseStack);
            // The depth stays at 1, so the item size changes the cape's width and length but not
            // its thickness.
            poseStack.scale(capeItem.size, capeItem.size, 1.0F);
            CapeModel.CapeState capeState = new CapeModel.CapeState();
            // The first angle is 6 degrees plus half of capeLean plus capeFlap, in radians:
            // capeLean 10 and capeFlap 2 give 13 degrees, about 0.227. The second angle is half of
            // capeLean2.
            cosmeticState.capePhysics.fillCapeState(capeState, partialTick, (6.0F + state.capeLean / 2.0F + state.capeFlap) * Mth.DEG_TO_RAD, state.capeLean2 / 2.0F * Mth.DEG_TO_RAD);
            CapeModel capeModel = capeItem.cut == HemShape.STRAIGHT ? this.singleSidedCapeModel : this.doubleSidedCapeModel;
            int primaryColor = cape.primaryColor(capeItem);
            int secondaryColor = cape.secondaryColor(capeItem);
            // The texture is chosen from the pattern, both colours, the hem cut and the item's
            // label text.
            Identifier texture = CosmeticTextures.resolveCape(cape.cape(), primaryColor, secondaryColor, capeItem.cut, cape.labelText(capeItem));
            submitNodeCollector.submitModel(capeModel, capeState, poseStack, RenderTypes.entityCutoutCull(texture), light, OverlayTexture.NO_OVERLAY, state.outlineColor, null);
            poseStack.popPose();
        }

    }

    /**
     * Colours and the label come from the equipped item, so the same entry can look different for
     * each player.
     */
    private static void renderCosmetic(SubmitNodeCollector submitNodeCollector, PoseStack poseStack, CosmeticEntry entry, PlayerCosmeticState cosmeticState, PetLoadout.EquippedItem equippedItem, CreatureModel.AnimState animState, int light, int outlineColor) {
        // Only hats can count as translucent, and only when their definition says so.
        boolean translucent = entry.slot() == PetLoadout.ItemSlot.HAT && entry.definition() != null && entry.definition().translucent();
        // Translucent models go into a later order so they draw over the player
        OrderedSubmitNodeCollector collector = (!entry.hasPaintingModel() && !translucent) ? submitNodeCollector : submitNodeCollector.order(1);
        int primaryColor = entry.primaryColor(equippedItem);
        int secondaryColor = entry.secondaryColor(equippedItem);
        String label = entry.labelText(equippedItem);
        // Glowing cosmetics use full-bright light
        collector.submitModel(entry.model(), animState, poseStack, entry.model().renderType(CosmeticTextures.colourCosmeticTinted(entry, cosmeticState, primaryColor, secondaryColor, label)), entry.glow() ? 15728880 : light, OverlayTexture.NO_OVERLAY, -1, null, outlineColor, null);
    }
}
