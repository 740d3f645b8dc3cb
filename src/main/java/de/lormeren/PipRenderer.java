/*
 * Draws a subclass's 3D content into offscreen color and depth textures and then places the result
 * in the GUI as a textured blit. prepare sizes the textures from the state's screen rectangle
 * times its resolution scale and keeps them between frames until that size changes. Rendering is
 * redirected to those textures only while the subclass submits into nodeStorage and the dispatcher
 * draws it, and the redirect is cleared before the blit is queued. close frees the textures and
 * the projection buffer.
 */
package de.lormeren;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Matrix4fStack;

abstract class PipRenderer<T extends PipRenderer.PipState> extends PictureInPictureRenderer<T> {

    /**
     * pose() is routed to getPoseMatrix(), so the same matrix positions the region for both the
     * picture-in-picture base and the final blit.
     */
    interface PipState extends PictureInPictureRenderState {
        int getResolutionScale();

        Matrix3x2f getPoseMatrix();

        @Override
        default Matrix3x2fc pose() {
            return getPoseMatrix();
        }
    }

    private final Projection projection = new Projection();
    private final ProjectionMatrixBuffer projectionBuffer = new ProjectionMatrixBuffer(
            "LormeRen PIP - " + getClass().getSimpleName());
    private final SubmitNodeStorage nodeStorage = new SubmitNodeStorage();

    private GpuTexture colorTexture;
    private GpuTextureView colorView;
    private GpuTexture depthTexture;
    private GpuTextureView depthView;

    /**
     * Copies the pose so that later changes to the graphics pose stack do not alter state built
     * from it.
     */
    static Matrix3x2f copyPose(GuiGraphicsExtractor graphics) {
        return new Matrix3x2f(graphics.pose());
    }

    /**
     * Uses the pose's X scale. For example, m00 1.5 with size 32 gives round(1.5·32·2) = 96, never
     * less than 1.
     */
    static int scaledSize(Matrix3x2f pose, int size) {
        return Math.max(1, Math.round(pose.m00() * size * 2.0F));
    }

    /**
     * The rectangle is mapped through the pose to screen space and intersected with any active
     * scissor; a null current means there is no scissor yet.
     */
    static ScreenRectangle clipRect(int x0, int y0, int x1, int y1, Matrix3x2f pose, ScreenRectangle current) {
        ScreenRectangle rectangle = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0)
                .transformAxisAligned(pose);
        return current != null ? current.intersection(rectangle) : rectangle;
    }

    @Override
    public void prepare(T state, GuiRenderState guiState, FeatureRenderDispatcher dispatcher, int guiScale) {
        int scale = state.getResolutionScale();
        // For example, a 64-pixel-wide area at scale 4 needs a 256-pixel texture. An empty or
        // inverted area returns before any GPU work.
        int textureWidth = (state.x1() - state.x0()) * scale;
        int textureHeight = (state.y1() - state.y0()) * scale;
        if (textureWidth <= 0 || textureHeight <= 0) {
            return;
        }

        GpuDevice device = RenderSystem.getDevice();
        // Textures are reused while the size holds and are replaced only when the computed size
        // differs.
        if (colorTexture != null && (colorTexture.getWidth(0) != textureWidth || colorTexture.getHeight(0) != textureHeight)) {
            releaseTextures();
        }

        if (colorTexture == null) {
            colorTexture = device.createTexture(
                    () -> "LormeRen " + getTextureLabel() + " texture",
                    13,
                    GpuFormat.RGBA8_UNORM,
                    textureWidth,
                    textureHeight,
                    1,
                    1);
            colorView = device.createTextureView(colorTexture);
            depthTexture = device.createTexture(
                    () -> "LormeRen " + getTextureLabel() + " depth texture",
                    9,
                    GpuFormat.D32_FLOAT,
                    textureWidth,
                    textureHeight,
                    1,
                    1);
            depthView = device.createTextureView(depthTexture);
        }

        // Both targets are cleared every frame so that content from the previous frame does not
        // show through.
        device.createCommandEncoder().clearColorAndDepthTextures(
                colorTexture, GuiRenderer.CLEAR_COLOR, depthTexture, 0.0);

        projection.setupOrtho(-1000.0F, 1000.0F, textureWidth, textureHeight, true);
        RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(projection), ProjectionType.ORTHOGRAPHIC);
        // These overrides send all following draws to the offscreen targets. They are reset
        // afterward so ordinary GUI rendering goes back to the screen.
        RenderSystem.outputColorTextureOverride = colorView;
        RenderSystem.outputDepthTextureOverride = depthView;

        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();

        PoseStack pose = new PoseStack();
        pose.translate(textureWidth / 2.0F, getTranslateY(textureHeight, scale), 0.0F);
        float scaleComponent = scale * state.scale();
        // Uniform scaling by the resolution scale times the state's own scale. The negated Z
        // mirrors depth to match the orthographic setup.
        pose.scale(scaleComponent, scaleComponent, -scaleComponent);

        renderToTexture(state, pose, nodeStorage);
        dispatcher.renderAllFeatures(nodeStorage);

        modelView.popMatrix();
        RenderSystem.outputColorTextureOverride = null;
        RenderSystem.outputDepthTextureOverride = null;

        // The color texture is drawn with v running from 1 to 0, which flips it vertically. The -1
        // color is an opaque white tint, and it is clipped to the state's scissor.
        guiState.addBlitToCurrentLayer(new BlitRenderState(
                RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                TextureSetup.singleTexture(colorView, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR)),
                state.getPoseMatrix(),
                state.x0(), state.y0(),
                state.x1(), state.y1(),
                0.0F, 1.0F, 1.0F, 0.0F,
                -1,
                state.scissorArea()));
    }

    /**
     * All four handles are created and cleared together, so checking colorTexture alone covers
     * them all.
     */
    private void releaseTextures() {
        if (colorTexture != null) {
            colorTexture.close();
            colorView.close();
            depthTexture.close();
            depthView.close();
            colorTexture = null;
            colorView = null;
            depthTexture = null;
            depthView = null;
        }
    }

    @Override
    public void close() {
        releaseTextures();
        projectionBuffer.close();
        super.close();
    }
}
