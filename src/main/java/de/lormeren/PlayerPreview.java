/*
 * Holds an entity render state and its placement for a picture-in-picture preview: translation,
 * rotation, corner points, scale, clipping and bounds rectangles, a 2D pose matrix and a
 * resolution scale. The nested renderer reads this state and draws the entity into an offscreen
 * texture, applying lighting first, then translation, then rotation, before submitting the entity.
 */
package de.lormeren;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A picture-in-picture entity preview drawn between two points in UI space. */
record PlayerPreview(
        EntityRenderState renderState,
        Vector3f translation,
        Quaternionf rotation,
        int x0,
        int y0,
        int x1,
        int y1,
        float scale,
        ScreenRectangle scissorArea,
        ScreenRectangle bounds,
        Matrix3x2f poseMatrix,
        int resolutionScale
) implements PipRenderer.PipState {

    public Vector3f translation() {
        return this.translation;
    }

    @Override
    public Matrix3x2f getPoseMatrix() {
        return this.poseMatrix;
    }

    /**
     * The PiP renderer receives resolutionScale as its resolution scale.
     */
    @Override
    public int getResolutionScale() {
        return this.resolutionScale;
    }

    @Override
    public Matrix3x2fc pose() {
        // Delegates to getPoseMatrix, so both accessors return the same matrix.
        return this.getPoseMatrix();
    }

    /** Submits the entity into the offscreen PiP texture through the entity render dispatcher. */
    static final class PlayerPreviewRenderer extends PipRenderer<PlayerPreview> {
        @Override
        public Class<PlayerPreview> getRenderStateClass() {
            return PlayerPreview.class;
        }

        @Override
        protected void renderToTexture(PlayerPreview state, PoseStack poseStack, SubmitNodeCollector nodeCollector) {
            Minecraft minecraft = Minecraft.getInstance();
            // Lighting is set before submitting so the entity is lit with the UI entity setup.
            minecraft.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
            Vector3f position = state.translation();
            // Translating before rotating makes the entity turn about its own origin at the
            // shifted position, not about the texture origin.
            poseStack.translate(position.x, position.y, position.z);
            poseStack.mulPose(state.rotation());
            CameraRenderState cameraRenderState = new CameraRenderState();
            // 3.1415927 radians is a half turn, so the camera looks back along Y-rotated space
            // toward the entity.
            cameraRenderState.orientation = new Quaternionf().rotateY(3.1415927F);
            // Zero offsets are passed because the position is already in the pose stack.
            minecraft.getEntityRenderDispatcher().submit(state.renderState(), cameraRenderState, 0.0, 0.0, 0.0, poseStack, nodeCollector);
        }

        @Override
        protected float getTranslateY(int height, int guiScale) {
            // Vertical offset is half the texture height, e.g. height 100 gives 50.0; guiScale is
            // ignored.
            return (float) height / 2.0F;
        }

        @Override
        protected String getTextureLabel() {
            return "player";
        }
    }
}
