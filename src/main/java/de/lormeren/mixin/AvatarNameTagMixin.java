/*
 * Hooks the start of AvatarRenderer.submitNameTag and passes its render state, pose stack,
 * collector and camera to AvatarRenderHook.submit; a true result cancels the vanilla tag, a false
 * one lets the game draw it as usual.
 */
package de.lormeren.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import de.lormeren.AvatarRenderHook;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the styled name and tag line in place of the vanilla name tag when the player wears them. */
@Mixin(AvatarRenderer.class)
public abstract class AvatarNameTagMixin {
    @Inject(method = "submitNameTag", at = @At("HEAD"), cancellable = true)
    private void lormeren$submitNameTag(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
            CameraRenderState camera, CallbackInfo ci) {
        // Running at the head means nothing vanilla has been submitted yet when the tag is
        // cancelled.
        if (AvatarRenderHook.submit(state, poseStack, collector, camera)) ci.cancel();
    }
}
