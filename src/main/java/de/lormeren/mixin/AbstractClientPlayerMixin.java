package de.lormeren.mixin;

import de.lormeren.CapeApi;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands the player's skin through the cape override, which drops the vanilla cape under a mod cape. */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {
    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void lormeren$overrideSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        cir.setReturnValue(CapeApi.overrideSkin((AbstractClientPlayer) (Object) this, cir.getReturnValue()));
    }
}
