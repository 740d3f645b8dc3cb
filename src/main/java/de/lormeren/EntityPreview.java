package de.lormeren;

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws living entities into GUI space as picture-in-picture previews.
 */
public final class EntityPreview {
    /**
     * Set on every preview's render state, carrying the caller's preview flag.
     */
    public static final RenderStateDataKey<Boolean> PREVIEW_KEY = RenderStateDataKey.create(() -> "lormeren:preview");
    /**
     * The emote a preview should play; set only when one is given.
     */
    public static final RenderStateDataKey<EmoteAnimator.EmoteState> EMOTE_KEY = RenderStateDataKey.create(() -> "lormeren:emote");
    /**
     * Set to true together with {@link #EMOTE_KEY}.
     */
    public static final RenderStateDataKey<Boolean> BARE_KEY = RenderStateDataKey.create(() -> "lormeren:bare");

    private EntityPreview() {
    }

    /**
     * Draws the entity with no pitch.
     */
    public static void drawEntity(
            GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1, float scale, float yOffset,
            float mouseYaw, float yaw, LivingEntity entity, boolean hatPreview
    ) {
        drawEntityWithPitch(guiGraphics, x0, y0, x1, y1, scale, yOffset, mouseYaw, yaw, 0, entity, hatPreview);
    }

    public static void drawEntityWithPitch(
            GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1, float scale, float yOffset,
            float mouseYaw, float yaw, float pitch, LivingEntity entity, boolean hatPreview
    ) {
        drawEntityState(guiGraphics, x0, y0, x1, y1, scale, yOffset, mouseYaw, yaw, pitch, entity, hatPreview, null);
    }

    /**
     * Submits the preview. With an emote the humanoid's crouching, flying, riding, swimming,
     * walking and attacking are cleared so the emote plays on a neutral body.
     */
    static void drawEntityState(
            GuiGraphicsExtractor guiGraphics, int x0, int y0, int x1, int y1, float scale, float yOffset,
            float mouseYaw, float yaw, float pitch, LivingEntity entity, boolean hatPreview, EmoteAnimator.EmoteState emote
    ) {
        EntityRenderDispatcher entityRenderDispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        // A fresh render state is built per call, so the overrides below never touch the entity
        // itself.
        EntityRenderState entityRenderState = entityRenderDispatcher.getRenderer(entity).createRenderState(entity, 1.0f);
        // Shadows, outline, name tag and score are dropped so only the model appears in the
        // preview.
        entityRenderState.shadowPieces.clear();
        entityRenderState.outlineColor = 0;
        entityRenderState.nameTag = null;
        entityRenderState.scoreText = null;
        entityRenderState.setData(PREVIEW_KEY, hatPreview);
        if (entityRenderState instanceof LivingEntityRenderState livingState) {
            // Body yaw follows the mouse offset by 180 degrees, head yaw is set apart, and the
            // entity's own pitch is zeroed; preview pitch goes through the quaternion instead.
            livingState.bodyRot = 180f + mouseYaw;
            livingState.yRot = yaw;
            livingState.xRot = 0;
        }
        // Without an emote, neither EMOTE_KEY nor BARE_KEY is set.
        if (emote != null) {
            entityRenderState.setData(EMOTE_KEY, emote);
            entityRenderState.setData(BARE_KEY, true);
            if (entityRenderState instanceof HumanoidRenderState humanoid) {
                humanoid.isCrouching = false;
                humanoid.isFallFlying = false;
                humanoid.isPassenger = false;
                humanoid.swimAmount = 0;
                humanoid.walkAnimationSpeed = 0;
                humanoid.attackTime = 0;
            }
        }

        // The half turn about Z flips the model upright for GUI space; pitch is given in degrees
        // and applied negated about X.
        Quaternionf pose = new Quaternionf().rotateZ(Mth.PI).rotateX(-pitch * Mth.DEG_TO_RAD);
        Vector3f translation = new Vector3f(0, yOffset, 0);
        // A constant light value keeps the preview independent of the entity's surroundings.
        entityRenderState.lightCoords = 15728880;
        // The current scissor and pose are captured so the preview is clipped and placed
        // like the surrounding GUI.
        ScreenRectangle scissorArea = guiGraphics.scissorStack.peek();
        Matrix3x2f scratch = PipRenderer.copyPose(guiGraphics);
        guiGraphics.guiRenderState.addPicturesInPictureState(new PlayerPreview(entityRenderState, translation, pose, x0, y0, x1, y1, scale, scissorArea, PipRenderer.clipRect(x0, y0, x1, y1, scratch, scissorArea),
                scratch, PipRenderer.scaledSize(scratch, Minecraft.getInstance().getWindow().getGuiScale())
        ));
    }
}
