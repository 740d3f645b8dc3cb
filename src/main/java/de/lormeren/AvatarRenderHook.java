/*
 * Static bridge for avatar rendering: passes the render state, pose stack, submit queue and camera
 * to CosmeticRenderer.submitNameTag and returns its boolean result unchanged.
 */
package de.lormeren;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** Static bridge to the cosmetic renderer for avatar rendering. */
public final class AvatarRenderHook {
    /**
     * Private so the class is only used through its static method.
     */
    private AvatarRenderHook() {
    }

    public static boolean submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector queue, CameraRenderState camera) {
        return CosmeticRenderer.submitNameTag(state, pose, queue, camera);
    }
}
