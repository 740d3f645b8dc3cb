package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Stand-in for the host game's SubmitNodeStorage, written from the mod's calls; not the real class.
 * Records every submission, in submit order, in {@link #nodes}.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    /**
     * One submission. Models fill model, state and renderType; name tags fill text (a Component)
     * and attachment; texts fill text (a FormattedCharSequence). pose is a copy taken at submit.
     */
    public record Node(int order, Model<?> model, Object state, RenderType renderType, Matrix4f pose, int light,
            int overlay, int tint, int outlineColor, Object text, Vec3 attachment) {}

    public final List<Node> nodes;
    private final int order;

    public SubmitNodeStorage() {
        this(new ArrayList<>(), 0);
    }

    private SubmitNodeStorage(List<Node> nodes, int order) {
        this.nodes = nodes;
        this.order = order;
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return new SubmitNodeStorage(nodes, order);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, int tintColor, Object sprite, int outlineColor, Object crumbling) {
        nodes.add(new Node(order, model, state, renderType, new Matrix4f(poseStack.last().pose()), lightCoords,
                overlayCoords, tintColor, outlineColor, null, null));
    }

    @Override
    public void submitNameTag(PoseStack poseStack, Vec3 attachment, int yOffset, Component text, boolean seeThrough,
            int lightCoords, CameraRenderState camera) {
        nodes.add(new Node(order, null, null, null, new Matrix4f(poseStack.last().pose()), lightCoords, 0, -1, 0,
                text, attachment));
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
            Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        nodes.add(new Node(order, null, null, null, new Matrix4f(poseStack.last().pose()).translate(x, y, 0F),
                lightCoords, 0, color, outlineColor, text, null));
    }
}
