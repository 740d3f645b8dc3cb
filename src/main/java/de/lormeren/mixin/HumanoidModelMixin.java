package de.lormeren.mixin;

import de.lormeren.EmoteAnimator;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Blends a running emote into the humanoid pose once the game has posed the model. */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin {
    @Inject(method = "setupAnim", at = @At("TAIL"))
    private void lormeren$applyEmote(HumanoidRenderState state, CallbackInfo ci) {
        EmoteAnimator.applyToModel((HumanoidModel<?>) (Object) this, state);
    }
}
