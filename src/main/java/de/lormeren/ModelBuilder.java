/*
 * Builds a textured pet model in code and packs each surface's texture into one shared atlas.
 * Callers open a part with beginPart, position geometry with setTransform or translate2, and add
 * shapes such as addRevolved, addTube, addEllipsoid, addBox or addPanel. Each shape reserves an
 * atlas region through region() and emits quads through quad(); quad applies the current matrix
 * and records the vertical extent.
 * build() then turns the parts into a PetDefinition. createAtlas() snapshots the regions and
 * returns a PetTexture whose load callback runs every region's shader to fill the image.
 */
package de.lormeren;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class ModelBuilder {
    // Face indices passed to FaceShader by addBox(...).
    static final int FACE_MIN_Z = 0;
    static final int FACE_MAX_Z = 1;
    static final int FACE_MAX_X = 2;
    static final int FACE_MIN_X = 3;
    static final int FACE_MIN_Y = 4;
    static final int FACE_MAX_Y = 5;

    /**
     * Implementations write the color into rgba in place; the loader sets alpha to 1 before each
     * call, so a shader that leaves rgba[3] alone yields an opaque pixel.
     */
    interface Shader {
        // u/v are in 0..1 region coordinates.
        void shade(float u, float v, ShaderContext ctx, float[] rgba);
    }

    /**
     * Receives the angular fraction of the current revolve step and may move the vertex in place
     * before it is turned into quads.
     */
    interface VertexModifier {
        void modifyPoint(float t, float[] vertex);
    }

    /**
     * One instance is shared by every region during a load, so stepU and stepV are overwritten per
     * region. uvFrom and uvTo receive the two unpacked load colors, and label receives any load
     * error text.
     */
    static final class ShaderContext {
        final float[] uvFrom = new float[3];
        final float[] uvTo = new float[3];
        float intensity;
        float stepU;
        float stepV;
        String label = "";
    }

    interface FaceShader {
        void shadeFace(int face, float u, float v, ShaderContext ctx, float[] rgba);
    }

    /**
     * A pixel rectangle in the atlas plus the shader that paints it; each shape, or each face of a
     * box, gets its own region.
     */
    private record Region(int pixelX, int pixelY, int pixelWidth, int pixelHeight, Shader shader) {
    }

    /**
     * Collects the quads and waves emitted while this part is current; origin and rotation are
     * stored as given.
     */
    private static final class ModelPart {
        final String name;
        final String parent;
        final float[] origin;
        final float[] rotation;
        final List<PetDefinition.QuadDef> quads = new ArrayList<>();
        final List<PetDefinition.WaveDef> waves = new ArrayList<>();

        ModelPart(String name, String parent, float[] origin, float[] rotation) {
            this.name = name;
            this.parent = parent;
            this.origin = origin;
            this.rotation = rotation;
        }
    }

    /**
     * Bounds both the atlas row width and any single region's size in pixels; TEXTURE_PADDING is
     * the gap left between regions.
     */
    private static final int TEXTURE_SIZE = 512;
    private static final int TEXTURE_PADDING = 2;

    private final float unitToPixel;
    private final List<ModelPart> parts = new ArrayList<>();
    private final List<Region> regions = new ArrayList<>();
    /**
     * Local transform applied to every shape point of the current part. beginPart resets it, and
     * setTransform() replaces it rather than composing with it.
     */
    private final Matrix4f matrix = new Matrix4f();

    /**
     * Must be set by beginPart before any shape is added, because quad() and addWave dereference
     * it.
     */
    private ModelPart currentPart;
    private int cursorX;
    private int cursorY;
    private int rowHeight;
    private int usedTextureWidth;
    /**
     * Start at opposite extremes so the first transformed vertex sets both; if no quad is ever
     * added they stay crossed, and build() falls back on that.
     */
    private float minY = Float.MAX_VALUE;
    private float maxY = -Float.MAX_VALUE;

    ModelBuilder(float unitToPixel) {
        this.unitToPixel = unitToPixel;
    }

    /**
     * Starts a new part and makes it the target of all later geometry and waves. The matrix is
     * reset, so placement from the previous part does not carry over.
     */
    ModelBuilder beginPart(String name, String parent, float originX, float originY, float originZ, float rotationX, float rotationY, float rotationZ) {
        currentPart = new ModelPart(name, parent, new float[]{originX, originY, originZ}, new float[]{rotationX, rotationY, rotationZ});
        parts.add(currentPart);
        matrix.identity();
        return this;
    }

    ModelBuilder addWave(char axis, float amp, float speed, float phase) {
        currentPart.waves.add(new PetDefinition.WaveDef(axis, amp, speed, phase));
        return this;
    }

    /**
     * JOML post-multiplies, so the result is T·Rz·Ry·Rx·S: a point is scaled first, then rotated
     * about X, then Y, then Z, and finally translated.
     */
    ModelBuilder setTransform(float translateX, float translateY, float translateZ, float rotateX, float rotateY, float rotateZ, float scaleX, float scaleY, float scaleZ) {
        matrix.identity()
                .translate(translateX, translateY, translateZ)
                .rotateZ(rotateZ)
                .rotateY(rotateY)
                .rotateX(rotateX)
                .scale(scaleX, scaleY, scaleZ);
        return this;
    }

    ModelBuilder translate2(float translateX, float translateY, float translateZ) {
        return setTransform(translateX, translateY, translateZ, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Shelf-packs regions left to right in rows. For example, with unitToPixel 16 a 2.5-unit width
     * becomes 40 px, clamped to 4..512. If cursorX is 480, then 480+40 exceeds 512, so the region
     * wraps to x 0 on a new row placed rowHeight+2 pixels lower.
     */
    private Region region(float uvWidth, float uvHeight, Shader shader) {
        int pixelWidth = Math.max(4, Math.min(TEXTURE_SIZE, Math.round(uvWidth * unitToPixel)));
        int pixelHeight = Math.max(4, Math.min(TEXTURE_SIZE, Math.round(uvHeight * unitToPixel)));
        if (cursorX + pixelWidth > TEXTURE_SIZE) {
            cursorX = 0;
            cursorY += rowHeight + TEXTURE_PADDING;
            rowHeight = 0;
        }
        Region region = new Region(cursorX, cursorY, pixelWidth, pixelHeight, shader);
        regions.add(region);
        cursorX += pixelWidth + TEXTURE_PADDING;
        rowHeight = Math.max(rowHeight, pixelHeight);
        // Subtracting the padding keeps the trailing gap after the rightmost region out of the
        // reported atlas width.
        usedTextureWidth = Math.max(usedTextureWidth, cursorX - TEXTURE_PADDING);
        return region;
    }

    /**
     * raw holds four corners as xyz triples in order. minY and maxY are updated in part space,
     * which adds the part origin, before the degenerate check. The region therefore stays reserved
     * even when no quad is kept.
     */
    private void quad(Region region, float[] raw, float u0, float v0, float u1, float v1, float[] insideHint) {
        float[] corners = new float[12];
        Vector3f scratch = new Vector3f();
        for (int index = 0; index < 4; index++) {
            matrix.transformPosition(raw[index * 3], raw[index * 3 + 1], raw[index * 3 + 2], scratch);
            corners[index * 3] = scratch.x;
            corners[index * 3 + 1] = scratch.y;
            corners[index * 3 + 2] = scratch.z;
            minY = Math.min(minY, scratch.y + currentPart.origin[1]);
            maxY = Math.max(maxY, scratch.y + currentPart.origin[1]);
        }

        // The normal is the cross product of the two diagonals
        // (corner2−corner0)×(corner3−corner1), which also works for slightly non-planar quads.
        Vector3f normal = new Vector3f(corners[6] - corners[0], corners[7] - corners[1], corners[8] - corners[2])
                .cross(corners[9] - corners[3], corners[10] - corners[4], corners[11] - corners[5]);
        if (normal.lengthSquared() < 1.0E-12F) {
            return;
        }
        normal.normalize();

        // Texture coordinates sit on pixel centers. For a region at pixelX 10 with width 40, u0 0
        // maps to 10.5 and u1 1 maps to 10.5+39 = 49.5, so sampling never crosses into the
        // padding.
        float xLeft = region.pixelX + 0.5F + u0 * (region.pixelWidth - 1);
        float xRight = region.pixelX + 0.5F + u1 * (region.pixelWidth - 1);
        float yTop = region.pixelY + 0.5F + v0 * (region.pixelHeight - 1);
        float yBottom = region.pixelY + 0.5F + v1 * (region.pixelHeight - 1);
        float[] textureData = new float[]{xLeft, yTop, xRight, yTop, xRight, yBottom, xLeft, yBottom};

        // The hint is a point inside the solid, moved by the same matrix as the corners. If the
        // normal points toward it, the quad is flipped: the normal is negated, the corner order
        // reversed, and the v edges swapped so the texture keeps its orientation.
        if (insideHint != null) {
            matrix.transformPosition(insideHint[0], insideHint[1], insideHint[2], scratch);
            float faceX = (corners[0] + corners[3] + corners[6] + corners[9]) / 4.0F;
            float faceY = (corners[1] + corners[4] + corners[7] + corners[10]) / 4.0F;
            float faceZ = (corners[2] + corners[5] + corners[8] + corners[11]) / 4.0F;
            if (normal.dot(faceX - scratch.x, faceY - scratch.y, faceZ - scratch.z) < 0.0F) {
                normal.negate();
                corners = new float[]{corners[9], corners[10], corners[11], corners[6], corners[7], corners[8], corners[3], corners[4], corners[5], corners[0], corners[1], corners[2]};
                textureData = new float[]{xLeft, yBottom, xRight, yBottom, xRight, yTop, xLeft, yTop};
            }
        }

        currentPart.quads.add(new PetDefinition.QuadDef(corners, textureData, new float[]{normal.x, normal.y, normal.z}));
    }

    /**
     * Full-turn revolve with no modifier.
     */
    void addRevolved(float[] profile, int angleSteps, Shader shader) {
        addRevolvedRange(profile, angleSteps, 0.0F, 1.0F, null, shader);
    }

    /**
     * profile is (radius, y) pairs. The region is sized by the arc covered at the largest radius
     * and by the profile's length. For example, {0,0, 1,0, 1,2} over a full turn gives 2π·1 ≈ 6.28
     * units wide and 1+2 = 3 units high.
     */
    void addRevolvedRange(float[] profile, int angleSteps, float startFraction, float endFraction, VertexModifier modifier, Shader shader) {
        float maxRadius = 0.0F;
        float length = 0.0F;
        for (int index = 0; index < profile.length; index += 2) {
            maxRadius = Math.max(maxRadius, profile[index]);
            if (index > 0) {
                length += (float) Math.hypot(profile[index] - profile[index - 2], profile[index + 1] - profile[index - 1]);
            }
        }
        revolveProfile(profile, angleSteps, startFraction, endFraction, modifier,
                region(6.2831855F * maxRadius * (endFraction - startFraction), length, shader));
    }

    private void revolveProfile(float[] profile, int angleSteps, float startFraction, float endFraction, VertexModifier modifier, Region region) {
        // distance[i] is the cumulative path length to profile point i. Dividing by the total maps
        // v evenly along the profile rather than per point.
        int points = profile.length / 2;
        float[] distance = new float[points];
        for (int index = 1; index < points; index++) {
            distance[index] = distance[index - 1] + (float) Math.hypot(profile[index * 2] - profile[index * 2 - 2], profile[index * 2 + 1] - profile[index * 2 - 1]);
        }
        float totalDistance = distance[points - 1];
        // Vertices are stored as step*points+index. There are angleSteps+1 columns, so the last
        // column repeats the start angle with its own u of 1 instead of wrapping back to 0.
        float[][] vertices = new float[(angleSteps + 1) * points][3];
        for (int step = 0; step <= angleSteps; step++) {
            // For example, start 0, end 0.5 and 4 steps give fractions 0, 0.125, … 0.5, which is a
            // half turn.
            float fraction = startFraction + (endFraction - startFraction) * step / angleSteps;
            float cosine = (float) Math.cos(fraction * 2.0 * Math.PI);
            float sine = (float) Math.sin(fraction * 2.0 * Math.PI);
            for (int index = 0; index < points; index++) {
                float[] vertex = vertices[step * points + index];
                vertex[0] = profile[index * 2] * cosine;
                vertex[1] = profile[index * 2 + 1];
                vertex[2] = profile[index * 2] * sine;
                if (modifier != null) {
                    modifier.modifyPoint(fraction, vertex);
                }
            }
        }

        float[] raw = new float[12];
        for (int step = 0; step < angleSteps; step++) {
            for (int index = 0; index < points - 1; index++) {
                setVertex(raw, 0, vertices[step * points + index]);
                setVertex(raw, 1, vertices[(step + 1) * points + index]);
                setVertex(raw, 2, vertices[(step + 1) * points + index + 1]);
                setVertex(raw, 3, vertices[step * points + index + 1]);
                // The hint lies on the Y axis at the segment's mid-height, so every normal is
                // turned to face away from the axis of revolution.
                float insideY = (profile[index * 2 + 1] + profile[index * 2 + 3]) / 2.0F;
                quad(region, raw,
                        (float) step / angleSteps, distance[index] / totalDistance,
                        (float) (step + 1) / angleSteps, distance[index + 1] / totalDistance,
                        new float[]{0.0F, insideY, 0.0F});
            }
        }
    }

    /**
     * samples is (x, y, z, radius) per centerline point. The atlas region is 2π·maxRadius wide and
     * as long as the centerline path.
     */
    void addTube(float[] samples, int sides, Shader shader) {
        int points = samples.length / 4;
        float[] distance = new float[points];
        float maxRadius = 0.0F;
        for (int index = 0; index < points; index++) {
            maxRadius = Math.max(maxRadius, samples[index * 4 + 3]);
            if (index > 0) {
                distance[index] = distance[index - 1] + new Vector3f(samples[index * 4] - samples[index * 4 - 4], samples[index * 4 + 1] - samples[index * 4 - 3], samples[index * 4 + 2] - samples[index * 4 - 2]).length();
            }
        }
        float totalDistance = distance[points - 1];
        Region region = region(6.2831855F * maxRadius, totalDistance, shader);
        float[][] vertices = new float[(sides + 1) * points][3];
        // right persists across samples. Each step removes its component along the new tangent, so
        // the cross-section frame turns only as much as the curve does and the tube does not
        // twist.
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F);
        Vector3f tangent = new Vector3f();
        Vector3f up = new Vector3f();

        for (int index = 0; index < points; index++) {
            // Interior tangents use central differences, while the two end samples use one-sided
            // differences.
            int previous = Math.max(0, index - 1);
            int next = Math.min(points - 1, index + 1);
            tangent.set(samples[next * 4] - samples[previous * 4], samples[next * 4 + 1] - samples[previous * 4 + 1], samples[next * 4 + 2] - samples[previous * 4 + 2]).normalize();
            right.sub(new Vector3f(tangent).mul(right.dot(tangent)));
            // When right is nearly parallel to the tangent, its projection collapses; the Z axis
            // with the tangent component removed is used instead.
            if (right.lengthSquared() < 1.0E-6F) {
                right.set(0.0F, 0.0F, 1.0F).sub(new Vector3f(tangent).mul(tangent.z));
            }
            right.normalize();
            // JOML writes tangent×right into up, giving a right-handed frame for the ring.
            tangent.cross(right, up);

            for (int side = 0; side <= sides; side++) {
                double angle = Math.PI * 2.0 * side / sides;
                float x = (float) Math.cos(angle) * samples[index * 4 + 3];
                float y = (float) Math.sin(angle) * samples[index * 4 + 3];
                // The layout here is side*points+index, unlike revolveProfile's step-major order.
                // Row sides repeats angle 0 so that u can reach 1.
                float[] vertex = vertices[side * points + index];
                vertex[0] = samples[index * 4] + right.x * x + up.x * y;
                vertex[1] = samples[index * 4 + 1] + right.y * x + up.y * y;
                vertex[2] = samples[index * 4 + 2] + right.z * x + up.z * y;
            }
        }

        float[] raw = new float[12];
        for (int side = 0; side < sides; side++) {
            for (int index = 0; index < points - 1; index++) {
                setVertex(raw, 0, vertices[side * points + index]);
                setVertex(raw, 1, vertices[(side + 1) * points + index]);
                setVertex(raw, 2, vertices[(side + 1) * points + index + 1]);
                setVertex(raw, 3, vertices[side * points + index + 1]);
                // The midpoint of the centerline segment lies inside the tube, so every quad's
                // normal ends up pointing outward.
                float[] insideHint = new float[]{
                        (samples[index * 4] + samples[index * 4 + 4]) / 2.0F,
                        (samples[index * 4 + 1] + samples[index * 4 + 5]) / 2.0F,
                        (samples[index * 4 + 2] + samples[index * 4 + 6]) / 2.0F
                };
                quad(region, raw,
                        (float) side / sides, distance[index] / totalDistance,
                        (float) (side + 1) / sides, distance[index + 1] / totalDistance,
                        insideHint);
            }
        }
    }

    void addEllipsoid(float centerX, float centerY, float centerZ, float radiusX, float radiusY, float radiusZ, int sides, int arcSteps, Shader shader) {
        // Builds a unit half-circle from (0,−1) through (1,0) to (0,1); the matrix scales it into
        // an ellipsoid.
        float[] profile = new float[(arcSteps + 1) * 2];
        for (int arc = 0; arc <= arcSteps; arc++) {
            double angle = Math.PI * arc / arcSteps;
            profile[arc * 2] = (float) Math.sin(angle);
            profile[arc * 2 + 1] = (float) -Math.cos(angle);
        }
        // The height uses the mean of radiusY and the larger horizontal radius times π/2. For a
        // unit sphere this gives a region 2π wide and π high.
        Region region = region(6.2831855F * Math.max(radiusX, radiusZ), 3.1415927F * (radiusY + Math.max(radiusX, radiusZ)) / 2.0F, shader);
        // The matrix is saved and restored so that the center and radii apply only to this sphere
        // and not to shapes added later.
        Matrix4f previous = new Matrix4f(matrix);
        matrix.translate(centerX, centerY, centerZ).scale(radiusX, radiusY, radiusZ);
        revolveProfile(profile, sides, 0.0F, 1.0F, null, region);
        matrix.set(previous);
    }

    /**
     * Corners follow quad order. Region width is edge 0→1 and height is edge 0→3. With no inside
     * hint, the facing follows the winding as given.
     */
    void addPanel(float[] corners, Shader shader) {
        Region region = region(
                new Vector3f(corners[3] - corners[0], corners[4] - corners[1], corners[5] - corners[2]).length(),
                new Vector3f(corners[9] - corners[0], corners[10] - corners[1], corners[11] - corners[2]).length(),
                shader);
        quad(region, corners, 0.0F, 0.0F, 1.0F, 1.0F, null);
    }

    /**
     * Each face gets its own region sized by its extents. The box center is the inside hint, so
     * every face normal points outward regardless of the listed winding.
     */
    void addBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, FaceShader shader) {
        float[] center = new float[]{(minX + maxX) / 2.0F, (minY + maxY) / 2.0F, (minZ + maxZ) / 2.0F};
        float[][] quads = new float[][]{
                {minX, minY, minZ, maxX, minY, minZ, maxX, maxY, minZ, minX, maxY, minZ},
                {maxX, minY, maxZ, minX, minY, maxZ, minX, maxY, maxZ, maxX, maxY, maxZ},
                {maxX, minY, maxZ, maxX, minY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ},
                {minX, minY, minZ, minX, minY, maxZ, minX, maxY, maxZ, minX, maxY, minZ},
                {minX, minY, minZ, maxX, minY, minZ, maxX, minY, maxZ, minX, minY, maxZ},
                {minX, maxY, minZ, maxX, maxY, minZ, maxX, maxY, maxZ, minX, maxY, maxZ}
        };
        float[] widths = {maxX - minX, maxX - minX, maxZ - minZ, maxZ - minZ, maxX - minX, maxX - minX};
        float[] heights = {maxY - minY, maxY - minY, maxY - minY, maxY - minY, maxZ - minZ, maxZ - minZ};

        for (int face = 0; face < 6; face++) {
            // The lambda needs an effectively final copy of the loop variable.
            int faceIndex = face;
            Region region = region(widths[face], heights[face], (u, v, ctx, rgba) -> shader.shadeFace(faceIndex, u, v, ctx, rgba));
            quad(region, quads[face], 0.0F, 0.0F, 1.0F, 1.0F, center);
        }
    }

    /**
     * Axis-aligned rectangle in the plane at the given z; addQuadXZ does the same at the given y.
     */
    void addQuadXY(float minX, float minY, float maxX, float maxY, float z, Shader shader) {
        addPanel(new float[]{minX, minY, z, maxX, minY, z, maxX, maxY, z, minX, maxY, z}, shader);
    }

    void addQuadXZ(float minX, float minZ, float maxX, float maxZ, float y, Shader shader) {
        addPanel(new float[]{minX, y, minZ, maxX, y, minZ, maxX, y, maxZ, minX, y, maxZ}, shader);
    }

    private static void setVertex(float[] raw, int index, float[] vertex) {
        raw[index * 3] = vertex[0];
        raw[index * 3 + 1] = vertex[1];
        raw[index * 3 + 2] = vertex[2];
    }

    PetDefinition build(String identifier, float scale, boolean translucent, boolean flying, boolean glow, List<PetEmote> emotes, PetTexture texture) {
        List<PetDefinition.PartDef> parts = new ArrayList<>();
        for (ModelPart part : this.parts) {
            parts.add(new PetDefinition.PartDef(part.name, part.parent, part.origin, part.rotation, List.of(), List.copyOf(part.waves), List.copyOf(part.quads)));
        }
        // Scales the model's height in part space by scale/16. For example, a span from 0 to 8
        // with scale 1 gives 0.5. With no geometry, or with a flat model, maxY is not above minY
        // and the result is the fixed 0.5.
        float height = maxY > minY ? (maxY - minY) / 16.0F * scale : 0.5F;
        return new PetDefinition(identifier, identifier, scale, translucent, flying, glow,
                texture.getTextureWidth(), texture.getTextureHeight(), parts, emotes, Map.of(), height, null, null, null, Map.of(), null, texture);
    }

    PetTexture createAtlas(boolean animated, int color, int color2) {
        return createAtlasWithOptions(animated, color, color2, false);
    }

    PetTexture createAtlasWithOptions(boolean animated, int color, int color2, boolean tintOverlay) {
        // Snapshots the regions and the atlas size now, so shapes added afterward are not painted
        // by this texture. Height is the current row's top plus its tallest region, with a minimum
        // of 4.
        List<Region> regions = List.copyOf(this.regions);
        int width = Math.max(4, usedTextureWidth);
        int height = Math.max(4, cursorY + rowHeight);
        return new PetTexture() {
            @Override public int getTextureWidth() { return width; }
            @Override public int getTextureHeight() { return height; }
            @Override public boolean isAnimated() { return animated; }
            @Override public int color() { return color; }
            @Override public int color2() { return color2; }
            @Override public boolean hasOverlay() { return tintOverlay; }

            @Override
            public LoadCallback getLoadCallback() {
                // A new context, color scratch and per-region pixel cache is made for each
                // callback. Repeated onLoaded calls reuse the pixel arrays, and setLabel only
                // stores the label in context.label.
                ShaderContext context = new ShaderContext();
                float[] rgba = new float[4];
                int[][] regionPixels = new int[regions.size()][];

                return new LoadCallback() {
                    @Override
                    public void setLabel(String label) {
                        context.label = label;
                    }

                    @Override
                    public void onLoaded(int color1, int color2, float time, boolean coarse, NativeImage image) {
                        ShaderMath.unpackRgb(context.uvFrom, color1);
                        ShaderMath.unpackRgb(context.uvTo, color2);
                        context.intensity = time;

                        // A coarse paint shades once per 4×4 block at the block's center and fills the
                        // block. For a width of 10, samples fall at x 0, 4 and 8, and the last
                        // block is clipped to columns 8–9. Edge bleeding is also skipped.
                        int resolutionStep = coarse ? 4 : 1;
                        for (int index = 0; index < regions.size(); index++) {
                            Region region = regions.get(index);
                            context.stepU = (float) resolutionStep / region.pixelWidth();
                            context.stepV = (float) resolutionStep / region.pixelHeight();

                            if (regionPixels[index] == null) {
                                regionPixels[index] = new int[region.pixelWidth() * region.pixelHeight()];
                            }
                            int[] pixels = regionPixels[index];

                            for (int y = 0; y < region.pixelHeight(); y += resolutionStep) {
                                for (int x = 0; x < region.pixelWidth(); x += resolutionStep) {
                                    rgba[3] = 1.0F;
                                    region.shader().shade(
                                            (x + resolutionStep * 0.5F) / region.pixelWidth(),
                                            (y + resolutionStep * 0.5F) / region.pixelHeight(),
                                            context,
                                            rgba
                                    );
                                    int pixel = ShaderMath.packPixel(rgba, rgba[3], x, y);
                                    // Any pixel whose top alpha byte is zero is zeroed entirely,
                                    // so fully transparent pixels carry no color.
                                    if (pixel >>> 24 == 0) {
                                        pixel = 0;
                                    }
                                    for (int py = y; py < Math.min(region.pixelHeight(), y + resolutionStep); py++) {
                                        for (int px = x; px < Math.min(region.pixelWidth(), x + resolutionStep); px++) {
                                            pixels[py * region.pixelWidth() + px] = pixel;
                                        }
                                    }
                                }
                            }

                            if (!coarse) {
                                ShaderMath.bleedEdges(pixels, region.pixelWidth(), region.pixelHeight());
                            }

                            for (int y = 0; y < region.pixelHeight(); y++) {
                                for (int x = 0; x < region.pixelWidth(); x++) {
                                    // The finished region is copied to its atlas offset; padding
                                    // pixels between regions are never written here.
                                    image.setPixel(region.pixelX() + x, region.pixelY() + y, pixels[y * region.pixelWidth() + x]);
                                }
                            }
                        }
                    }
                };
            }
        };
    }
}
