package de.lormeren;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Entry points for other code: {@link #overrideSkin} and {@link #updateRenderState}
 * delegate to {@link CosmeticRenderer}.
 */
public final class CapeApi {
    /**
     * Holds static entry points only and is never instantiated.
     */
    private CapeApi() {
    }

    /**
     * Takes the skin from Minecraft's own lookup and returns the skin to use for the player.
     */
    public static PlayerSkin overrideSkin(final AbstractClientPlayer player, final PlayerSkin original) {
        // All logic lives in CosmeticRenderer; this method adds no checks of its own.
        return CosmeticRenderer.overrideCapeSkin(player, original);
    }

    /**
     * Applies this mod's cape data to an avatar render state.
     */
    public static void updateRenderState(final AvatarRenderState state) {
        CosmeticRenderer.updateRenderState(state);
    }
}
