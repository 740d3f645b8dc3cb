package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stand-in for the host game's ModelPart, written from the mod's calls; not the real class.
 * Real geometry: positions in model pixels (16 to a block), y growing downward.
 */
public final class ModelPart {
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float xScale = 1F, yScale = 1F, zScale = 1F;
    public boolean visible = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.offset(0F, 0F, 0F);

    /** The children map is kept, not copied: parts put into it later still belong to this part. */
    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("No child part " + name);
        return child;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = yScale = zScale = 1F;
    }

    /** Loads the initial pose into this part and every part below it. */
    public void resetPose() {
        loadPose(initialPose);
        children.values().forEach(ModelPart::resetPose);
    }

    /** Applies {@code rotation} after the part's own rotation and stores the result as angles. */
    public void rotateBy(Quaternionf rotation) {
        Vector3f angles = new Quaternionf().rotationZYX(zRot, yRot, xRot).mul(rotation)
                .getEulerAnglesZYX(new Vector3f());
        xRot = angles.x;
        yRot = angles.y;
        zRot = angles.z;
    }

    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16F, y / 16F, z / 16F);
        poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        poseStack.scale(xScale, yScale, zScale);
    }

    /** Walks this part and all parts below it (visible or not), handing each cube its posed matrix and path. */
    public void visit(PoseStack poseStack, Visitor visitor) {
        visit(poseStack, visitor, "");
    }

    private void visit(PoseStack poseStack, Visitor visitor, String path) {
        poseStack.pushPose();
        translateAndRotate(poseStack);
        for (int i = 0; i < cubes.size(); i++) {
            visitor.visit(poseStack.last(), path, i, cubes.get(i));
        }
        children.forEach((name, child) -> child.visit(poseStack, visitor, path + "/" + name));
        poseStack.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A corner in model pixels with its texture coordinates in the 0–1 range. */
    public record Vertex(float x, float y, float z, float u, float v) {
        public float worldX() {
            return x / 16F;
        }

        public float worldY() {
            return y / 16F;
        }

        public float worldZ() {
            return z / 16F;
        }
    }

    public record Polygon(Vertex[] vertices, Vector3f normal) {
    }

    /**
     * A box with one polygon per visible face, in {@link Direction} order. Texture layout is the
     * usual box unwrap from (u, v): top row the y-min and y-max faces, below them the west, north,
     * east and south faces.
     */
    public static class Cube {
        public final Polygon[] polygons;

        public Cube(int u, int v, float minX, float minY, float minZ, float sizeX, float sizeY, float sizeZ,
                float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight,
                Set<Direction> visibleFaces) {
            float x0 = minX - growX, x1 = minX + sizeX + growX;
            float y0 = minY - growY, y1 = minY + sizeY + growY;
            float z0 = minZ - growZ, z1 = minZ + sizeZ + growZ;
            if (mirror) {
                float swap = x0;
                x0 = x1;
                x1 = swap;
            }
            float flip = mirror ? -1F : 1F;
            float uA = u, uB = u + sizeZ, uC = uB + sizeX, uD = uC + sizeZ, uE = uD + sizeX, uF = uC + sizeX;
            float vA = v, vB = v + sizeZ, vC = vB + sizeY;
            polygons = new Polygon[visibleFaces.size()];
            int n = 0;
            for (Direction face : Direction.values()) {
                if (!visibleFaces.contains(face)) continue;
                float[] c = switch (face) {
                    // Each row: four corners as x, y, z, u, v.
                    case DOWN -> new float[] {x0, y0, z1, uB, vA, x1, y0, z1, uC, vA, x1, y0, z0, uC, vB, x0, y0, z0, uB, vB};
                    case UP -> new float[] {x0, y1, z0, uC, vA, x1, y1, z0, uF, vA, x1, y1, z1, uF, vB, x0, y1, z1, uC, vB};
                    case WEST -> new float[] {x0, y0, z1, uA, vB, x0, y0, z0, uB, vB, x0, y1, z0, uB, vC, x0, y1, z1, uA, vC};
                    case NORTH -> new float[] {x0, y0, z0, uB, vB, x1, y0, z0, uC, vB, x1, y1, z0, uC, vC, x0, y1, z0, uB, vC};
                    case EAST -> new float[] {x1, y0, z0, uC, vB, x1, y0, z1, uD, vB, x1, y1, z1, uD, vC, x1, y1, z0, uC, vC};
                    case SOUTH -> new float[] {x1, y0, z1, uD, vB, x0, y0, z1, uE, vB, x0, y1, z1, uE, vC, x1, y1, z1, uD, vC};
                };
                Vector3f normal = switch (face) {
                    case DOWN -> new Vector3f(0F, -1F, 0F);
                    case UP -> new Vector3f(0F, 1F, 0F);
                    case WEST -> new Vector3f(-flip, 0F, 0F);
                    case NORTH -> new Vector3f(0F, 0F, -1F);
                    case EAST -> new Vector3f(flip, 0F, 0F);
                    case SOUTH -> new Vector3f(0F, 0F, 1F);
                };
                Vertex[] corners = new Vertex[4];
                for (int k = 0; k < 4; k++) {
                    corners[k] = new Vertex(c[k * 5], c[k * 5 + 1], c[k * 5 + 2], c[k * 5 + 3] / texWidth, c[k * 5 + 4] / texHeight);
                }
                polygons[n++] = new Polygon(corners, normal);
            }
        }

        public void compile(PoseStack.Pose pose, VertexConsumer vertexConsumer, int lightCoords, int overlayCoords, int color) {
            Matrix4f matrix = pose.pose();
            for (Polygon polygon : polygons) {
                Vector3f normal = pose.transformNormal(polygon.normal(), new Vector3f());
                for (Vertex vertex : polygon.vertices()) {
                    Vector3f at = matrix.transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), new Vector3f());
                    vertexConsumer.addVertex(at.x, at.y, at.z, color, vertex.u(), vertex.v(), overlayCoords, lightCoords,
                            normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
