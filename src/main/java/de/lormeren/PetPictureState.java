package de.lormeren;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Vector3f;

/**
 * One pet picture submitted to the GUI's picture-in-picture pass. It is drawn by
 * {@link PetPictureRenderer}, which reads every per-frame parameter back out of this record.
 */
public record PetPictureState(CreatureModel model, Identifier texture, float modelScale, CreatureModel.AnimState state,
        PetEmote.PetPose trickPose, float yaw, float tilt, float pixelsPerBlock, float offsetX,
        float offsetY, float brightness, int x0, int y0, int x1, int y1,
        ScreenRectangle scissorArea, ScreenRectangle bounds, Matrix3x2f poseMatrix,int sampling,CosmeticEntry hat,PetLoadout.EquippedItem hatItem) implements PipRenderer.PipState {
    /**
     * Measured bounds per model, computed once and held weakly so unloaded models can go.
     */
    private static final Map<CreatureModel, ModelBounds> boundsCache = new WeakHashMap<>();

    /**
     * Bounds are measured on first request and reused while the model stays reachable, so later
     * changes to its parts are not picked up.
     */
    public static ModelBounds boundsOf(CreatureModel model) {
        return boundsCache.computeIfAbsent(model, PetPictureState::computeBounds);
    }

    private static ModelBounds computeBounds(CreatureModel model) {
        // Measuring in a fresh default animation state keeps the result independent of whatever
        // pose the last render left on the parts.
        model.setupAnim(new CreatureModel.AnimState());

        List<Vector3f> corners = new ArrayList<>();
        model.root().visit(new PoseStack(), (pose, path, index, cube) -> {
            // Parts under the snack are left out of the measurement.
            if (path.startsWith("/snack")) {
                return;
            }

            for (ModelPart.Polygon quad : cube.polygons) {
                for (ModelPart.Vertex vertex : quad.vertices()) {
                    corners.add(pose.pose().transformPosition(
                            vertex.worldX(), vertex.worldY(), vertex.worldZ(), new Vector3f()));
                }
            }
        });
        if (corners.isEmpty()) {
            // A model with no measurable vertices gets fixed bounds centred at (0, 1, 0) with
            // radius and half height 0.5; the empty corner array makes fitTransform use fitScale.
            return new ModelBounds(0, 1, 0, 0.5F, 0.5F, new float[0]);
        }

        // Starting lo at the largest float and hi at its negation lets the first corner set both.
        Vector3f lo = new Vector3f(Float.MAX_VALUE);
        Vector3f hi = new Vector3f(-Float.MAX_VALUE);
        for (Vector3f corner : corners) {
            lo.min(corner);
            hi.max(corner);
        }

        // The radius is the largest horizontal distance of any vertex from the centre of the
        // bounding box; the isotropic fallback fit uses it.
        float cx = (lo.x + hi.x) / 2;
        float cz = (lo.z + hi.z) / 2;
        float cy = (lo.y + hi.y) / 2;
        // Both radius and half height are floored at 0.05, so fitScale never divides by zero; a
        // model whose vertices share one point still gets radius 0.05.
        float radius = 0.05F;
        // Corners are stored relative to the box centre as x, y, z triples, matching the
        // renderer's translate by minus the centre, so fitTransform rotates about the same pivot.
        float[] local = new float[corners.size() * 3];
        for (int i = 0; i < corners.size(); i++) {
            Vector3f c = corners.get(i);
            radius = Math.max(radius, (float) Math.hypot(c.x - cx, c.z - cz));
            local[i * 3] = c.x - cx;
            local[i * 3 + 1] = c.y - cy;
            local[i * 3 + 2] = c.z - cz;
        }
        // For example, lo.y 0 and hi.y 0.04 give a half height of 0.02, raised to 0.05.
        return new ModelBounds(cx, cy, cz, radius, Math.max(0.05F, (hi.y - lo.y) / 2), local);
    }

    /**
     * Submits a model picture without a hat. {@link #submitPet} and {@link #submitPetAt} resolve
     * the model and texture from a pet definition before ending up here.
     */
    public static void submitPreview(GuiGraphicsExtractor guiGraphics, CreatureModel model, Identifier texture,
            float modelScale, CreatureModel.AnimState state, PetEmote.PetPose trickPose, float yaw, float tilt,
            float pixelsPerBlock, float offsetX, float offsetY, float brightness, int left, int top, int right, int bottom) {
        submitPreviewWithHat(guiGraphics, model, texture, modelScale, state, trickPose, yaw, tilt, pixelsPerBlock,
                offsetX, offsetY, brightness, left, top, right, bottom, null, null);
    }

    private static void submitPreviewWithHat(GuiGraphicsExtractor guiGraphics, CreatureModel model, Identifier texture,
            float modelScale, CreatureModel.AnimState state, PetEmote.PetPose trickPose, float yaw, float tilt,
            float pixelsPerBlock, float offsetX, float offsetY, float brightness, int left, int top, int right, int bottom,
            CosmeticEntry hat, PetLoadout.EquippedItem hatItem) {
        if (model == null || right <= left || bottom <= top) {
            return; // nothing to draw without a model or with an empty area
        }
        // Scissor and pose are captured now because the picture is drawn later in the
        // picture-in-picture pass.
        ScreenRectangle scissorArea = guiGraphics.scissorStack.peek();
        Matrix3x2f pose = PipRenderer.copyPose(guiGraphics);
        guiGraphics.guiRenderState.addPicturesInPictureState(new PetPictureState(model, texture, modelScale, state, trickPose,
                yaw, tilt, pixelsPerBlock, offsetX, offsetY, brightness, left, top, right, bottom, scissorArea,
                PipRenderer.clipRect(left, top, right, bottom, pose, scissorArea), pose,
                PipRenderer.scaledSize(pose, Minecraft.getInstance().getWindow().getGuiScale()),
                hat, hatItem));
    }

    public static void submitPet(GuiGraphicsExtractor guiGraphics, PetDefinition definition, PetLoadout loadout, CreatureModel.AnimState state,
            PetEmote.PetPose trickPose, float yaw, float tilt, float pixelsPerBlock, float offsetX, float offsetY,
            float brightness, int left, int top, int right, int bottom) {
        // Unlike submitPetAt, the colours and the PETHAT cosmetic and item all come from the
        // loadout.
        submitPreviewWithHat(guiGraphics, PetRegistry.getModel(definition),
                CosmeticTextures.recolourPet(definition, CosmeticTextures.CARD_KEY, loadout.petColor, loadout.petColor2), definition.scale(), state, trickPose, yaw,
                tilt, pixelsPerBlock, offsetX, offsetY, brightness, left, top, right, bottom,
                CosmeticRegistry2.getEquipped(loadout,PetLoadout.ItemSlot.PETHAT),
                loadout.getItem(PetLoadout.ItemSlot.PETHAT));
    }

    /**
     * A pet picture with the given colours and no hat; {@link #submitPet} draws the pet
     * from a loadout, including its hat.
     */
    public static void submitPetAt(GuiGraphicsExtractor guiGraphics, PetDefinition definition, int color, int secondary, CreatureModel.AnimState state,
            PetEmote.PetPose trickPose, float yaw, float tilt, float pixelsPerBlock, float offsetX, float offsetY,
            float brightness, int left, int top, int right, int bottom) {
        submitPreview(guiGraphics, PetRegistry.getModel(definition),
                CosmeticTextures.recolourPet(definition, CosmeticTextures.CARD_KEY, color, secondary), definition.scale(), state, trickPose, yaw, tilt,
                pixelsPerBlock, offsetX, offsetY, brightness, left, top, right, bottom);
    }

    @Override
    public int getResolutionScale() {
        return sampling;
    }

    @Override
    public Matrix3x2f getPoseMatrix() {
        return poseMatrix;
    }

    @Override
    public float scale() {
        return 1.0F;
    }

    @Override
    public Matrix3x2fc pose() {
        return poseMatrix();
    }

    /**
     * Where a model's cuboids sit in its own root, measured in the default animation state.
     *
     * @param corners every vertex, made relative to the centre, as triples.
     */
    public record ModelBounds(float cx, float cy, float cz, float radius, float halfHeight, float[] corners) {
        /** The isotropic scale that fits the card and holds the model upright. */
        public float fitScale(float cardHalfW, float cardHalfH, float tilt) {
            // The width term uses the full horizontal diameter because any yaw is allowed; the
            // height adds the radius projected by the tilt. For radius 0.5, half height 0.5, tilt
            // 0 and card halves 40 and 30, the scale is min(40, 30) = 30.
            float s = Mth.sin(tilt * Mth.DEG_TO_RAD);
            float c = Mth.cos(tilt * Mth.DEG_TO_RAD);
            return Math.min(cardHalfW / (2 * radius),
                    cardHalfH / (2 * (halfHeight * c + radius * s)));
        }

        /**
         * Fits the card around the rotated vertices: returns the scale, the horizontal and
         * vertical shift that centre the silhouette, and half of its horizontal extent. Falls
         * back to the isotropic fit when there are no corners.
         */
        public float[] fitTransform(float cardHalfW, float cardHalfH, float yaw, float tilt) {
            float siny = Mth.sin(yaw * Mth.DEG_TO_RAD);
            float cosy = Mth.cos(yaw * Mth.DEG_TO_RAD);
            float sinr = Mth.sin(tilt * Mth.DEG_TO_RAD);
            float cosr = Mth.cos(tilt * Mth.DEG_TO_RAD);

            float loX = Float.MAX_VALUE;
            float hiX = -Float.MAX_VALUE;
            float loY = Float.MAX_VALUE;
            float hiY = -Float.MAX_VALUE;
            // Each corner is turned by yaw about Y, then by tilt about X, matching the renderer's
            // tilt-then-yaw pose order; the trick pose is not part of the fit.
            for (int i = 0; i < corners.length; i += 3) {
                float x = corners[i] * cosy + corners[i + 2] * siny;
                float y = corners[i + 1] * cosr - (-corners[i] * siny + corners[i + 2] * cosy) * sinr;
                loX = Math.min(loX, x);
                hiX = Math.max(hiX, x);
                loY = Math.min(loY, y);
                hiY = Math.max(hiY, y);
            }
            // With no corners the loop leaves the extremes untouched, so it returns before they
            // are used.
            if (corners.length == 0) {
                return new float[] { fitScale(cardHalfW, cardHalfH, tilt), 0, 0, radius };
            }

            // Extents are floored at 0.1 so a flat silhouette does not give an unbounded scale.
            // For width 2, height 1 and card halves 40 and 30, the scale is min(20, 30) = 20, and
            // a silhouette spanning x from 0 to 2 shifts by minus 20.
            float scale = Math.min(cardHalfW / Math.max(0.1F, hiX - loX), cardHalfH / Math.max(0.1F, hiY - loY));
            return new float[] { scale, -(loX + hiX) / 2 * scale, -(loY + hiY) / 2 * scale, (hiX - loX) / 2 };
        }
    }

    static final class PetPictureRenderer extends PipRenderer<PetPictureState> {
        @Override
        public Class<PetPictureState> getRenderStateClass() {
            return PetPictureState.class;
        }

        @Override
        protected String getTextureLabel() {
            return "pet";
        }

        /**
         * Applies the card placement, then the trick pose, and centres the model on its
         * measured bounds before drawing it and its hat.
         */
        @Override
        protected void renderToTexture(PetPictureState state, PoseStack pose, SubmitNodeCollector collector) {
            Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
            ModelBounds measured = boundsOf(state.model());
            float ppb = state.pixelsPerBlock();
            float modelScale = state.modelScale();
            PetEmote.PetPose trick = state.trickPose();

            // Later pose calls apply to vertices first: the model is centred, then turned by the
            // trick, moved by the trick offsets, then yawed, tilted, scaled and placed.
            pose.translate(state.offsetX(), state.offsetY(), 0);
            pose.scale(ppb, ppb, ppb);
            pose.mulPose(Axis.XP.rotationDegrees(state.tilt()));
            pose.mulPose(Axis.YP.rotationDegrees(state.yaw()));
            // Trick offsets are divided by the model scale, so modelScale must not be zero; with
            // 0.5, a hop of 0.2 moves 0.4 here.
            pose.translate(trick.side() / modelScale, -trick.hop() / modelScale, 0);
            pose.mulPose(Axis.YP.rotationDegrees(trick.yaw()));
            pose.mulPose(Axis.XP.rotationDegrees(trick.pitch()));
            pose.mulPose(Axis.ZP.rotationDegrees(trick.roll()));
            // Centring comes last so every rotation above pivots on the measured centre.
            pose.translate(-measured.cx(), -measured.cy(), -measured.cz());

            // Brightness maps to a grey tint; 0.5 gives round(127.5) = 128, and values outside 0
            // to 1 are clamped.
            int shade = Mth.clamp(Math.round(state.brightness() * 255), 0, 255);
            collector.submitModel(state.model(), state.state(), pose, state.model().renderType(state.texture()),
                    15728880, CreatureModel.hurtOverlay(state.state()),
                    ARGB.color(255, shade, shade, shade), null, 0, null);
            // The hat is drawn with the same pose and tint so it stays on the body.
            PetModelRenderer.renderModel(collector, pose, state.model(),
                    state.state(), state.hat(), state.hatItem(), CosmeticTextures.CARD_KEY,
                    15728880, ARGB.color(255, shade, shade, shade));
        }

        @Override
        protected float getTranslateY(int height, int guiScale) {
            // The vertical origin sits at half the texture height.
            return height / 2.0F;
        }

    }
}
