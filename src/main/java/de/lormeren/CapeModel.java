package de.lormeren;

import java.util.EnumSet;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;

import org.joml.Quaternionf;

/**
 * Cape built from a chain of strips: each strip hangs under its parent, so bending
 * accumulates down the cloth. Only the root carries the 180° half-turn.
 */
final class CapeModel extends Model<CapeModel.CapeState> {
    /**
     * Shared with CapePhysics.fillCapeState, which writes one bend and one twist per strip; at one px
     * per strip the cape is 16 px long.
     */
    static final int STRIP_COUNT = 16;

    /** Length of one strip in model px. */
    private static final float STRIP_SPACING = 1f;

    static final class CapeState {
        final float[] bendAngles = new float[STRIP_COUNT];
        final float[] twistAngles = new float[STRIP_COUNT];
        float rootYaw;
    }

    private final ModelPart[] strips = new ModelPart[STRIP_COUNT];

    /**
     * @param doubleSided whether each strip gets separate zero-depth front and back faces
     *        instead of a single box with a bottom cap on the last strip.
     */
    CapeModel(final boolean doubleSided) {
        super(createLayerDefinition(doubleSided).bakeRoot(), RenderTypes::entityCutoutCull);
        ModelPart current = root;
        for (int i = 0; i < STRIP_COUNT; i++) {
            // Parts are nested, so each strip is found under the previous one, and the names must
            // match those built in createLayerDefinition.
            current = current.getChild("strip" + i);
            strips[i] = current;
        }
    }

    private static LayerDefinition createLayerDefinition(final boolean doubleSided) {
        final MeshDefinition mesh = new MeshDefinition();
        PartDefinition parent = mesh.getRoot();
        for (int i = 0; i < STRIP_COUNT; i++) {
            final float inset = i == 0 ? -1f : 0f;
            // Each strip samples its own texture row.
            final int rows = Math.round(i * STRIP_SPACING);
            final CubeListBuilder cube = CubeListBuilder.create();
            if (doubleSided) {
                // Zero-depth front and back faces from neighbouring texture columns.
                cube.texOffs(1, 1 + rows)
                    .addBox(-5f, -0.02f, inset, 10f, 1.04f, 0f, EnumSet.of(Direction.NORTH));
                cube.texOffs(2, 1 + rows)
                    .addBox(-5f, -0.02f, inset, 10f, 1.04f, 0f, EnumSet.of(Direction.SOUTH));
            } else {
                // Slightly inflated vertically so adjacent strips overlap without gaps.
                cube.texOffs(0, rows)
                    .addBox(
                        -5f, 0f, inset, 10f, 1f, 1f, new CubeDeformation(0f, 0.03f, 0f)
                    );
                if (i == STRIP_COUNT - 1) {
                    // The bottom hem cap on the last strip.
                    cube.texOffs(0, 0)
                        .addBox(-5f, 1.04f, inset, 10f, 0f, 1f, EnumSet.of(Direction.UP));
                }
            }
            // The root is offset from the body and turned half around; every other strip
            // hangs one strip length below its parent.
            final PartPose rest = i == 0
                ? PartPose.offsetAndRotation(0f, 0f, doubleSided ? 1.4f : 2f, 0f, (float) Math.PI, 0f)
                : PartPose.offset(0f, STRIP_SPACING, i == 1 ? -1f : 0f);
            parent = parent.addOrReplaceChild("strip" + i, cube, rest);
        }
        // The texture is 64 × 32, and the texOffs values above are in this pixel space.
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(final CapeState state) {
        // Resets the parts to their rest poses first, so rotateBy and the angle writes below do
        // not accumulate across frames.
        super.setupAnim(state);
        // Undo the root's half-turn, apply bend and root yaw, then turn back with the twist.
        strips[0].rotateBy(
            new Quaternionf()
                .rotateY(-(float) Math.PI)
                .rotateX(state.bendAngles[0])
                .rotateZ(state.rootYaw)
                .rotateY((float) Math.PI - state.rootYaw + state.twistAngles[0])
        );
        for (int i = 1; i < STRIP_COUNT; i++) {
            final ModelPart strip = strips[i];
            // Children inherit their parent's rotation, so each one takes only the difference:
            // bends of 0.2 then 0.5 give 0.3 here. The sign flips because the strips sit inside
            // the root's half-turn, which reverses the X axis.
            strip.xRot = -(state.bendAngles[i] - state.bendAngles[i - 1]);
            // Child strips take only the change relative to their parent.
            strip.yRot = state.twistAngles[i] - state.twistAngles[i - 1];
        }
    }
}
