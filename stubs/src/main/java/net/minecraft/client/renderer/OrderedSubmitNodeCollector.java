package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the host game's OrderedSubmitNodeCollector, written from the mod's calls; not the real class. */
public interface OrderedSubmitNodeCollector {
    /** {@code sprite} and {@code crumbling} are always null at the mod's calls. */
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int lightCoords,
            int overlayCoords, int tintColor, Object sprite, int outlineColor, Object crumbling);

    /** The same with a white (-1) tint. */
    default <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int outlineColor, Object crumbling) {
        submitModel(model, state, poseStack, renderType, lightCoords, overlayCoords, -1, null, outlineColor, crumbling);
    }

    void submitNameTag(PoseStack poseStack, Vec3 attachment, int yOffset, Component text, boolean seeThrough,
            int lightCoords, CameraRenderState camera);

    void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor);
}
