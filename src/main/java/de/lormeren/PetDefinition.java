package de.lormeren;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The full definition of one companion type: its model, texture, tricks, effects,
 * animations and sounds.
 *
 * @param id              identifier used in the texture path and translation key.
 * @param name            fallback display name (see {@link #displayName()}).
 * @param scale           render scale.
 * @param translucent     whether the pet is drawn translucent.
 * @param flying          whether the pet flies.
 * @param glow            model renders fullbright.
 * @param textureWidth    texture width in pixels.
 * @param textureHeight   texture height in pixels.
 * @param parts           body parts; a parent must precede its children.
 * @param tricks          tricks the pet can perform.
 * @param effects         per-trick effects.
 * @param height          pet height; pose rotations pivot around its middle.
 * @param ambient         ambient particle effect.
 * @param texturePng      raw texture PNG bytes.
 * @param idle            idle animation.
 * @param trickAnimations per-trick animations.
 * @param voice           the pet's voice sound.
 * @param painting        painting definition.
 */
public record PetDefinition(
        String id, String name, float scale,
        boolean translucent, boolean flying, boolean glow,
        int textureWidth, int textureHeight,
        List<PartDef> parts,
        List<PetEmote> tricks,
        Map<PetEmote, TrickEffect> effects,
        float height,
        AmbientEffect ambient,
        byte[] texturePng,
        Animation idle,
        Map<PetEmote, Animation> trickAnimations,
        SoundEffect voice,
        PetTexture painting) {

    /**
     * A particle-and-sound effect played for a trick.
     *
     * @param sounds   sounds to play.
     * @param particle particle-type id to spawn.
     * @param mode     mode the particle spawn uses.
     */
    public record TrickEffect(List<SoundEffect> sounds, String particle, String mode) {}

    /**
     * A sound to play, optionally delayed.
     *
     * @param sound  sound-event id to play.
     * @param volume playback volume.
     * @param pitch  playback pitch.
     * @param at     delay before the sound starts.
     */
    public record SoundEffect(String sound, float volume, float pitch, float at) {}

    /**
     * A cuboid inside a part.
     *
     * @param from    minimum corner in model pixels (one entry per axis).
     * @param size    box dimensions in model pixels (one entry per axis).
     * @param u       texture offset u.
     * @param v       texture offset v.
     * @param inflate inflation applied on every axis.
     * @param mirror  mirror the UVs on this box.
     */
    public record CubeDef(float[] from, float[] size, int u, int v, float inflate, boolean mirror) {}

    /**
     * One arbitrary four-corner face with its own UV and normal.
     *
     * @param corners four corners as x,y,z triples.
     * @param uv      four texture coordinates in texture pixels as u,v pairs.
     * @param normal  face normal as an (x, y, z) triple.
     */
    public record QuadDef(float[] corners, float[] uv, float[] normal) {}

    /**
     * An ambient particle effect.
     *
     * @param particle particle-type id to spawn.
     * @param every    interval between spawns.
     * @param height   spawn height.
     */
    public record AmbientEffect(String particle, int every, float height) {}

    /**
     * Procedural motion for a part: extra rotation on one axis as a sinusoid.
     *
     * @param axis  rotation axis.
     * @param amp   oscillation amplitude.
     * @param speed oscillation speed.
     * @param phase phase offset.
     */
    public record WaveDef(char axis, float amp, float speed, float phase) {}

    /**
     * A single body part, with its pivot, optional parent, rotation, and the
     * boxes and quads on it.
     *
     * @param name     unique part name within the pet's part tree.
     * @param parent   name of the parent part, or {@code null} for a root part.
     * @param pivot    pivot point, one entry per axis.
     * @param rotation rest rotation, one entry per axis.
     * @param boxes    cuboids attached to this part.
     * @param waves    procedural motions of this part.
     * @param quads    freeform four-cornered faces attached to this part.
     */
    public record PartDef(String name, String parent, float[] pivot, float[] rotation,
                          List<CubeDef> boxes, List<WaveDef> waves, List<QuadDef> quads) {

        /**
         * For parts without quads; quads become an empty list.
         */
        public PartDef(String name, String parent, float[] pivot, float[] rotation,
                       List<CubeDef> boxes, List<WaveDef> waves) {
            this(name, parent, pivot, rotation, boxes, waves, List.of());
        }
    }

    /** Resolves this definition's entity-skin texture in the cosmetics namespace. */
    public Identifier textureLocation() {
        // For example, id "fox" resolves to lormeren:textures/entity/pet/fox.png.
        return Identifier.fromNamespaceAndPath("lormeren",
                "textures/entity/pet/" + id + ".png");
    }

    /** The translatable display name, falling back to the literal {@link #name}. */
    public Component displayName() {
        return Component.translatableWithFallback(
                "lormeren.pet." + id, name);
    }

    /**
     * Builds the model: one part per {@link PartDef} with its boxes and quads,
     * nested under its parent part.
     */
    public ModelPart buildModel() {
        // Each part's child map is registered under its name so later parts can
        // attach to it. The returned root has no cubes of its own.
        Map<String, Map<String, ModelPart>> children = new HashMap<>();
        Map<String, ModelPart> rootChildren = new HashMap<>();

        // Order matters: a part whose parent has not appeared yet makes children.get return null
        // below.
        for (PartDef partDef : parts) {
            List<ModelPart.Cube> cubes = new ArrayList<>();
            for (CubeDef box : partDef.boxes()) {
                // All three axes get the same inflation, and all six faces are visible.
                cubes.add(new ModelPart.Cube(
                        box.u(), box.v(),
                        box.from()[0], box.from()[1], box.from()[2],
                        box.size()[0], box.size()[1], box.size()[2],
                        box.inflate(), box.inflate(), box.inflate(), box.mirror(),
                        textureWidth, textureHeight, EnumSet.allOf(Direction.class)));
            }
            // Quads are packed into extra cubes after the part's boxes.
            addCubes(partDef.quads(), cubes);
            // Later parts are added to this map after the ModelPart is built, through the children
            // registry.
            HashMap<String, ModelPart> sub = new HashMap<>();
            children.put(partDef.name(), sub);
            ModelPart part = new ModelPart(cubes, sub);
            PartPose pose = PartPose.offsetAndRotation(partDef.pivot()[0], partDef.pivot()[1], partDef.pivot()[2],
                            partDef.rotation()[0], partDef.rotation()[1], partDef.rotation()[2]);
            // The initial pose is stored as the rest pose and also applied now.
            part.setInitialPose(pose);
            part.loadPose(pose);
            if (partDef.parent() == null) {
                rootChildren.put(partDef.name(), part);
            } else {
                children.get(partDef.parent()).put(partDef.name(), part);
            }
        }
        // The root part has no cubes; it only holds the parent-less parts.
        return new ModelPart(List.of(), rootChildren);
    }

    /** Packs the free quads into {@link QuadCube}s, groups of up to six, one per direction. */
    private void addCubes(List<QuadDef> quads, List<ModelPart.Cube> cubes) {
        // At most six quads per cube, one per Direction slot. For example, 14 quads give cubes
        // holding 6, 6 and 2.
        Direction[] faces = Direction.values();
        for (int base = 0; base < quads.size(); base += faces.length) {
            int count = Math.min(faces.length, quads.size() - base);
            // Marks as many directions as there are quads, so the polygon array has a slot for
            // each quad.
            EnumSet<Direction> used = EnumSet.noneOf(Direction.class);
            for (int n = 0; n < count; n++) {
                used.add(faces[n]);
            }
            ModelPart.Cube cube = new QuadCube(textureWidth, textureHeight, used);
            for (int n = 0; n < count; n++) {
                QuadDef quad = quads.get(base + n);
                ModelPart.Vertex[] corners = new ModelPart.Vertex[4];
                for (int v = 0; v < 4; v++) {
                    // UVs are converted from texture pixels to the 0–1 range. For example, u 16 on
                    // a 64-wide texture becomes 0.25.
                    corners[v] = new ModelPart.Vertex(
                            quad.corners()[v * 3], quad.corners()[v * 3 + 1], quad.corners()[v * 3 + 2],
                            quad.uv()[v * 2] / textureWidth, quad.uv()[v * 2 + 1] / textureHeight);
                }
                // The normal comes from the definition and is not computed from the corners.
                cube.polygons[n] = new ModelPart.Polygon(corners,
                        new Vector3f(quad.normal()[0], quad.normal()[1], quad.normal()[2]));
            }
            cubes.add(cube);
        }
    }

    /** A cube whose faces are explicit polygons, not a box's six faces. */
    private static final class QuadCube extends ModelPart.Cube {

        QuadCube(int texWidth, int texHeight, Set<Direction> visible) {
            // A zero-size box at the origin; its faces are replaced by the quads written into
            // polygons.
            super(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false, texWidth, texHeight, visible);
        }

        @Override
        public void compile(PoseStack.Pose pose,
                            VertexConsumer vertexConsumer,
                            int lightCoords, int overlayCoords, int color) {
            Matrix4f transform = pose.pose();
            // One scratch vector serves the normal and then each position, so the normal is copied
            // into nx, ny, nz before positions overwrite it.
            Vector3f normalScratch = new Vector3f();
            for (ModelPart.Polygon polygon : this.polygons) {
                Vector3f normal = pose.transformNormal(polygon.normal(), normalScratch);
                float nx = normal.x();
                float ny = normal.y();
                float nz = normal.z();
                for (ModelPart.Vertex vertex : polygon.vertices()) {
                    Vector3f world = transform.transformPosition(
                            vertex.worldX(), vertex.worldY(), vertex.worldZ(), normalScratch);
                    vertexConsumer.addVertex(world.x(), world.y(), world.z(), color,
                            vertex.u(), vertex.v(), overlayCoords, lightCoords, nx, ny, nz);
                }
            }
        }
    }
}
