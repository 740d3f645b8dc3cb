package de.lormeren;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Draws the hat cosmetic worn by a pet on the pet's model. */
final class PetModelRenderer {
    /**
     * Static helpers only; no instances.
     */
    private PetModelRenderer() {}

    /** Renders the {@code PETHAT} item of {@code config} on the creature model. */
    static void renderHat(SubmitNodeCollector collector, PoseStack poseStack, CreatureModel creature,
                          CreatureModel.AnimState anim, PetLoadout config, Object bakedData,
                          int packedLight, int tintColor) {
        renderModel(collector, poseStack, creature, anim,
                CosmeticRegistry2.getEquipped(config, PetLoadout.ItemSlot.PETHAT),
                config.getItem(PetLoadout.ItemSlot.PETHAT), bakedData,
                packedLight, tintColor);
    }

    /**
     * Renders the modelled cosmetic scaled to the creature's head; does nothing when the
     * cosmetic, its model or the equipped item is missing.
     */
    static void renderModel(SubmitNodeCollector collector, PoseStack poseStack, CreatureModel creature,
                            CreatureModel.AnimState anim, CosmeticEntry cosmetic,
                            PetLoadout.EquippedItem equipped, Object bakedData,
                            int packedLight, int tintColor) {
        if (cosmetic == null || cosmetic.model() == null || equipped == null) {
            return;
        }
        // The creature pose is set before applyCrownTransform reads the head's placement from it.
        creature.setupAnim(anim);
        poseStack.pushPose();
        float headWidth = creature.applyCrownTransform(poseStack);
        // A head width of zero or less draws nothing. The push and pop stay balanced.
        if (headWidth > 0) {
            // Half the head's size (in 8-pixel units), times the cosmetic's and the item's scale.
            float scale = headWidth / 8.0f
                    * 0.5f * cosmetic.definition().scale() * equipped.size;
            // For example, head width 8 with definition scale 1 and item size 1 gives 0.5.
            poseStack.scale(scale, scale, scale);
            // A fresh state carries only the time over, so the hat does not inherit the creature's
            // other animation state.
            CreatureModel.AnimState worn = new CreatureModel.AnimState();
            worn.time = anim.time;
            // Cosmetics with a painting model go to order group 1; the rest use the collector
            // directly.
            OrderedSubmitNodeCollector order = cosmetic.hasPaintingModel()
                    ? collector.order(1)
                    : collector;
            // 15728880 is full brightness.
            order.submitModel(cosmetic.model(), worn, poseStack,
                    cosmetic.model().renderType(CosmeticTextures.colourCosmetic(cosmetic, bakedData,
                            cosmetic.primaryColor(equipped), cosmetic.secondaryColor(equipped))),
                    cosmetic.glow() ? 15728880 : packedLight,
                    OverlayTexture.NO_OVERLAY, tintColor, null, 0, null);
        }
        // Always popped, matching the push above whether or not anything was drawn.
        poseStack.popPose();
    }

}
