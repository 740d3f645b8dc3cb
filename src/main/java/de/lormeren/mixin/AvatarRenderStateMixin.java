package de.lormeren.mixin;

import de.lormeren.CapeApi;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds the mod's cape and name-tag data once the game has filled the avatar's render state. */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRenderStateMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void lormeren$updateRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTick, CallbackInfo ci) {
        CapeApi.updateRenderState(state);
    }
}
