/*
 * Builds the balloon cosmetics from a fixed list of types, each pairing an id, two RGB colours,
 * flags, a rarity and a shape callback. createBalloon adds two swaying string segments to a new
 * ModelBuilder, then runs the type's callback, then creates the texture atlas and the pet
 * definition, and wraps all of them in a CosmeticEntry. Every callback adds geometry under a
 * "balloon" part parented to "string2", mostly through addBalloonBase. Each surface gets a
 * per-texel shader lambda that reads the base and accent colours from context.uvFrom and
 * context.uvTo, and for animated types the changing value context.intensity. Shared helpers and
 * constants keep lobes, lens bodies, knots and shading consistent across types.
 */
package de.lormeren;

import java.util.List;
import java.util.function.Consumer;

/**
 * Balloon cosmetics: every type hangs a shaded body from a two-segment string.
 */
final class BalloonFactory {

    /**
     * Passed as the second argument of build and used as a factor of two in the star and stripe
     * maths.
     */
    private static final float TWO = 2f;
    /**
     * Passed to the ModelBuilder constructor, and also sets the eight ribs and lobes of the
     * pumpkin.
     */
    private static final float EIGHT = 8f;
    /**
     * One full turn in radians. Shaders multiply u by it to get an angle around the revolve axis,
     * for example cos(u * TAU) for the x of a sphere point.
     */
    private static final float TAU = (float) (Math.PI * 2);
    private static final float HALF_PI = (float) (Math.PI / 2);
    /**
     * Length of each string segment. Both tubes run from y 0 to -ELEVEN, and each child part
     * starts ELEVEN below its parent, so the balloon hangs 22 units under the origin of "string".
     */
    private static final float ELEVEN = 11f;
    /**
     * WHITE and BLACK are shared by every shader as blend targets, so no code may write into them.
     */
    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BLACK = {0f, 0f, 0f};
    /**
     * Unpacked once and shared by the strings, the moon's cord and the hot-air ropes.
     */
    private static final float[] BASE_TINT = ShaderMath.unpackColor(0xDADDE4);
    /**
     * Filled once at class initialisation with 360 per-degree radii. The heart's vertex modifier
     * looks them up.
     */
    private static final float[] HEART_RADII = buildHeartRadii();

    /**
     * In BALLOON_TYPES, animated is true for exactly the types whose shaders read context.intensity,
     * and colors is 0 only for "bubble" and "rainbow", the two whose shaders never read
     * context.uvFrom or context.uvTo.
     */
    record BalloonType(String id, int color, int color2, int colors, boolean light, boolean animated,
            CosmeticRarity rarity, Consumer<ModelBuilder> shape) {}

    /**
     * The balloon catalogue in a fixed order. color and color2 are 0xRRGGBB values that reach the
     * shaders as uvFrom and uvTo. light and animated are passed to both the atlas and the entry.
     * The record's shape callback is what createBalloon runs to add the body.
     */
    static final List<BalloonType> BALLOON_TYPES = List.of(
            new BalloonType("nemoo", 0xFF7A1A, 0xFFFFFF, 2, false, false, CosmeticRarity.MYTHIC, BalloonFactory::buildNemoo),
            new BalloonType("classic", 0xE53935, 0xFFFFFF, 2, false, false, CosmeticRarity.COMMON, BalloonFactory::buildClassic),
            new BalloonType("heart", 0xFF4D7A, 0xFFFFFF, 2, false, false, CosmeticRarity.RARE, BalloonFactory::buildHeart),
            new BalloonType("star", 0xFFC93C, 0xFFFFFF, 2, false, false, CosmeticRarity.RARE, BalloonFactory::buildStar),
            new BalloonType("smiley", 0xFFD93B, 0x2A2118, 2, false, false, CosmeticRarity.EPIC, BalloonFactory::buildSmiley),
            new BalloonType("bunch", 0xE53935, 0x1E88E5, 2, false, false, CosmeticRarity.EPIC, BalloonFactory::buildBunch),
            new BalloonType("lantern", 0xFF9D3C, 0xFFE9A8, 2, true, true, CosmeticRarity.LEGENDARY, BalloonFactory::buildLantern),
            new BalloonType("eye", 0x2E7DD1, 0xC62828, 2, false, true, CosmeticRarity.EPIC, BalloonFactory::buildEye),
            new BalloonType("bubble", 0xBFE9FF, 0xFFFFFF, 0, false, true, CosmeticRarity.EPIC, BalloonFactory::buildBubble),
            new BalloonType("diamond", 0x4DD0FF, 0xFFFFFF, 2, false, false, CosmeticRarity.EPIC, BalloonFactory::buildDiamond),
            new BalloonType("ghost", 0xF4F6FA, 0x20242C, 2, false, false, CosmeticRarity.RARE, BalloonFactory::buildGhost),
            new BalloonType("moon", 0xFFE9A8, 0x8A7A4A, 2, false, false, CosmeticRarity.RARE, BalloonFactory::buildMoon),
            new BalloonType("creeper", 0x5DBB4B, 0x16241A, 2, false, false, CosmeticRarity.RARE, BalloonFactory::buildCreeper),
            new BalloonType("beachball", 0xE53935, 0x1E88E5, 2, false, false, CosmeticRarity.COMMON, BalloonFactory::buildBeachball),
            new BalloonType("football", 0xF4F6FA, 0x20242C, 2, false, false, CosmeticRarity.COMMON, BalloonFactory::buildFootball),
            new BalloonType("rainbow", 0xFF5A5A, 0x5A8CFF, 0, false, false, CosmeticRarity.RARE, BalloonFactory::buildRainbow),
            new BalloonType("pumpkin", 0xF57C1F, 0x2A1A0E, 2, false, false, CosmeticRarity.RARE, BalloonFactory::buildPumpkin),
            new BalloonType("planet", 0xE8A85C, 0xCDB9FF, 2, false, false, CosmeticRarity.EPIC, BalloonFactory::buildPlanet),
            new BalloonType("hotair", 0xE53935, 0xFFD54F, 2, false, false, CosmeticRarity.EPIC, BalloonFactory::buildHotAir),
            new BalloonType("bomb", 0x262A33, 0xFFB52E, 2, false, true, CosmeticRarity.EPIC, BalloonFactory::buildBomb),
            new BalloonType("disco", 0xC9D3DE, 0xFF5AD0, 2, false, true, CosmeticRarity.LEGENDARY, BalloonFactory::buildDisco),
            new BalloonType("sun", 0xFFC93C, 0xFF8A1E, 2, true, true, CosmeticRarity.LEGENDARY, BalloonFactory::buildSun)
    );

    /**
     * Only static members are used, so instances are blocked.
     */
    private BalloonFactory() {}

    /**
     * Builds one cosmetic in a fixed order: strings, then shape, then atlas, then definition. The
     * shape must come after the strings, because the "balloon" part names "string2" as its parent.
     * The same texture object goes into both build and the CosmeticEntry.
     */
    static CosmeticEntry createBalloon(BalloonType balloonType) {
        // A fresh builder per call, so parts from one balloon type never leak into another.
        ModelBuilder modelBuilder = new ModelBuilder(EIGHT);

        // Both string segments use the same plain tint
        ModelBuilder.Shader staticColor = (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
            // copyVec3 only writes the three colour channels, so alpha in slot 3 is set on its own
            // to fully opaque.
            ShaderMath.copyVec3(colorOut, BASE_TINT);
            colorOut[3] = 1f;
        };

        // The root part has no parent and sits at the origin. Its two waves on x and z use
        // different parameters and phases, so the sway is not a straight line.
        modelBuilder.beginPart("string", null, 0, 0, 0, 0, 0, 0)
                .addWave('x', 0.035f, 0.06f, 0f).addWave('z', 0.03f, 0.047f, 1.3f);
        // Tube points come in groups of four values. Here two points run straight down from y 0 to
        // -ELEVEN, both with 0.15 as the fourth value.
        modelBuilder.addTube(new float[] {0, 0, 0, 0.15f, 0, -ELEVEN, 0, 0.15f}, 4, staticColor);
        // Parented to "string" at its lower end, so its own waves add on top of the first
        // segment's motion.
        modelBuilder.beginPart("string2", "string", 0, -ELEVEN, 0, 0, 0, 0)
                .addWave('x', 0.03f, 0.052f, 2f);
        modelBuilder.addTube(new float[] {0, 0, 0, 0.15f, 0, -ELEVEN, 0, 0.15f}, 4, staticColor);

        // The type's shape callback adds all body geometry. Every callback except nemoo starts
        // with addBalloonBase.
        balloonType.shape.accept(modelBuilder);

        // Built only after every part exists. The type's animated and light flags and both colours
        // decide the atlas options.
        PetTexture texture = modelBuilder.createAtlasWithOptions(balloonType.animated, balloonType.color,
                balloonType.color2, balloonType.light);
        // The empty list and the two boolean literals are fixed for all balloons. Only id, light
        // and the texture differ per type.
        PetDefinition petDefinition = modelBuilder.build(balloonType.id, TWO, true, false,
                balloonType.light, List.of(), texture);

        // colors is copied through unchanged. It is 0 for the two types whose shaders ignore
        // uvFrom and uvTo.
        return new CosmeticEntry(PetLoadout.ItemSlot.BALLOON, balloonType.id,
                balloonType.color, balloonType.color2, balloonType.colors,
                new CreatureModel(petDefinition.buildModel(), petDefinition), petDefinition,
                balloonType.light, null, null, null, balloonType.animated, texture, null,
                false, balloonType.rarity);
    }

    /** Starts the "balloon" part, hanging from the end of the second string segment. */
    private static void addBalloonBase(ModelBuilder modelBuilder) {
        // Hangs at the lower end of "string2". One wave tilts on z and a larger one on y, so the
        // body bobs as well as sways.
        modelBuilder.beginPart("balloon", "string2", 0, -ELEVEN, 0, 0, 0, 0)
                .addWave('z', 0.05f, 0.05f, 0.6f).addWave('y', 0.25f, 0.021f, 0f);
    }

    /**
     * A single full-size lobe in the base colour.
     */
    private static void buildClassic(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        addLobe(modelBuilder, 0, 0, 0, 0, 0, 1, 0);
    }

    /**
     * One egg-shaped balloon lobe with a top-down shade and a highlight. {@code lobeColor} 0 uses the
     * base colour, 1 the accent colour, anything else a whitened mix of both.
     *
     * @param scale uniform scale on all three axes
     */
    private static void addLobe(ModelBuilder modelBuilder, float xOffset, float yOffset, float zOffset, float rotationX, float rotationZ,
            float scale, int lobeColor) {
        // Replaces the current transform, with rotation about X and Z only. The scale is the same
        // on all three axes, so the egg keeps its proportions.
        modelBuilder.setTransform(xOffset, yOffset, zOffset, rotationX, 0, rotationZ, scale, scale, scale);
        // Pairs of radius and y, from the bottom tip at (0, -10.6), widest at 4.3 near y -7,
        // pinching to a 0.3 neck at y -0.3 and flaring to 0.75 at y 0.3. The shape is revolved in
        // 16 segments.
        modelBuilder.addRevolved(new float[] {0, -10.6f, 1.7f, -10.35f, 3, -9.7f, 3.9f, -8.5f, 4.3f, -7,
                4.2f, -5.5f, 3.7f, -4, 2.8f, -2.6f, 1.7f, -1.4f, 0.75f, -0.65f, 0.3f, -0.3f, 0.75f, 0.3f},
                16, (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // For lobeColor 2, each channel is first averaged between base and accent,
                    // then moved 35% toward white. A channel that averages to 0 becomes 0.35, and
                    // one that averages to 1 stays 1.
                    float[] tint = lobeColor == 0 ? context.uvFrom
                            : lobeColor == 1
                            ? context.uvTo
                            : ShaderMath.lerpVec(ShaderMath.lerpVec(context.uvFrom, context.uvTo, 0.5f), WHITE, 0.35f);
                    ShaderMath.copyVec3(colorOut, tint);
                    // The brightness factor combines a ramp along v with a sine around u. With
                    // both at their peaks it reaches 0.72 + 0.4 + 0.08 = 1.2, so channels can go
                    // above 1.
                    ShaderMath.scaleInPlace(colorOut,
                            0.72f + 0.4f * ShaderMath.smoothstep(0.95f, 0.1f, v)
                                    + 0.08f * ShaderMath.sin((u + 0.1f) * TAU));
                    // An ellipse in uv space centred at (0.62, 0.27), squeezed harder along v (×5)
                    // than along u (×3.2). At the centre the distance is 0, which gives the full
                    // 0.75 blend toward white.
                    float highlight = (float) Math.hypot((u - 0.62f) * 3.2f, (v - 0.27f) * 5);
                    ShaderMath.lerpInto(colorOut, WHITE, 0.75f * ShaderMath.smoothstep(0.55f, 0.1f, highlight));
                    // Darkens the end of the outline by up to 30% once v passes 0.9. This is the
                    // neck where the knot would sit.
                    ShaderMath.scaleInPlace(colorOut, 1 - 0.3f * ShaderMath.smoothstep(0.9f, 0.94f, v));
                    // Slightly translucent, unlike the opaque lens bodies.
                    colorOut[3] = 0.95f;
                });
    }

    /**
     * Three 0.9-scale lobes sharing one origin at the knot. Different X and Z tilts fan them out:
     * the first tilts back in the mixed colour, and the other two lean forward and to either side
     * by ±0.52 in base and accent.
     */
    private static void buildBunch(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        addLobe(modelBuilder, 0, 0, 0, 0.2f, 0, 0.9f, 2);
        addLobe(modelBuilder, 0, 0, 0, -0.22f, 0.52f, 0.9f, 0);
        addLobe(modelBuilder, 0, 0, 0, -0.22f, -0.52f, 0.9f, 1);
    }

    /**
     * Adds a flat lens-shaped body: a rounded outline revolved around an axis turned a quarter turn
     * about X, so the body faces sideways.
     *
     * @param y            the body center's Y position
     * @param radius       how far out the outline reaches from the axis
     * @param halfHeight   half of the body's thickness
     * @param scaleUV      reshapes each vertex by its position around the axis (heart, star, ...)
     * @param shader       colours the surface
     */
    private static void addRibbon(ModelBuilder modelBuilder, float y, float radius, float halfHeight,
            ModelBuilder.VertexModifier scaleUV, ModelBuilder.Shader shader) {
        // A quarter turn about X stands the revolved lens up so its flat faces point sideways.
        // Because the transform is replaced, earlier setTransform calls have no effect here.
        modelBuilder.setTransform(0, y, 0, HALF_PI, 0, 0, 1, 1, 1);
        // The seven-point outline runs from the axis at -halfHeight, through the rim at full
        // radius and y 0, to the axis at +halfHeight. This makes a lens cross-section. It is
        // revolved in 60 segments over the range 0 to 1, and scaleUV reshapes each vertex.
        modelBuilder.addRevolvedRange(new float[] {
                0, -halfHeight, radius * 0.5f, -halfHeight * 0.9f, radius * 0.86f, -halfHeight * 0.55f,
                radius, 0, radius * 0.86f, halfHeight * 0.55f, radius * 0.5f, halfHeight * 0.9f,
                0, halfHeight}, 60, 0, 1, scaleUV, shader);
    }

    /** Shading for the lens bodies: bright rim, faint radial stripes on the faces and one highlight. */
    private static void shadeStripe(float u, float v, float[] base, float[] colorOut) {
        // On the lens outline, v 0.5 is the rim and v 0 and 1 are the face centres. So v0 is 1 at
        // the rim and 0 at the centres, for example v 0.25 gives v0 0.5.
        ShaderMath.copyVec3(colorOut, base);
        float v0 = 1 - Math.abs(v - 0.5f) * TWO;
        // At v0 = 1 only the constant remains, giving 0.72. At v0 = 0 the other two terms are 1,
        // so the factor is 0.72 + 0.5 + 0.3 = 1.52.
        ShaderMath.scaleInPlace(colorOut, 0.72f + 0.5f * ShaderMath.smoothstep(1, 0.6f, v0) * ShaderMath.smoothstep(0, 0.5f, 1 - v0)
                + 0.3f * ShaderMath.smoothstep(0.25f, 0, v0));
        // Fourteen thin stripes around u, sharpened by the sixth power. They darken by up to 22%
        // and only appear where v0 rises past 0.5, toward the rim.
        ShaderMath.scaleInPlace(colorOut, 1 - 0.22f * (float) Math.pow(0.5 + 0.5 * Math.sin(u * TAU * 14), 6)
                * ShaderMath.smoothstep(0.5f, 0.95f, v0));
        // One highlight band within 0.09 of u = 0.36, limited to the middle of v0 between about
        // 0.25 and 0.95.
        ShaderMath.lerpInto(colorOut, WHITE, 0.55f * ShaderMath.smoothstep(0.09f, 0, Math.abs(u - 0.36f))
                * ShaderMath.smoothstep(0.25f, 0.5f, v0) * ShaderMath.smoothstep(0.95f, 0.6f, v0));
    }

    /** Radius of the heart outline for each degree, sampled from the parametric heart curve; bins the
     *  sweep misses take their neighbour's value. */
    private static float[] buildHeartRadii() {
        // Samples the curve ten times per degree, 3600 points, so that most of the 360 bins get
        // hit.
        int count = 360;
        float[] radii = new float[count];
        for (int s = 0; s < count * 10; s++) {
            double angle = Math.PI * 2 * s / (count * 10);
            double x = 16 * Math.pow(Math.sin(angle), 3);
            // The +2.5 shifts the curve up so the origin lies inside it, and atan2 can then give
            // every point a unique direction. At angle 0, x = 0 and y = 13 - 5 - 2 - 1 + 2.5 =
            // 7.5. That point falls in bin 90 with radius 7.5 / 17 ≈ 0.44.
            double y = 13 * Math.cos(angle) - 5 * Math.cos(2 * angle) - 2 * Math.cos(3 * angle)
                    - Math.cos(4 * angle) + 2.5;
            // floorMod folds negative atan2 angles into 0..359, and an angle that rounds up to 360
            // into bin 0.
            int bin = Math.floorMod((int) Math.round(Math.atan2(y, x) / (Math.PI * 2) * count), count);
            // Keeps the farthest curve point per bin. Dividing by 17 keeps the radii near 1 or
            // below, so the outline is scaled rather than replaced.
            radii[bin] = Math.max(radii[bin], (float) (Math.hypot(x, y) / 17));
        }
        // Runs twice around the ring, so empty bins at the start can copy a value carried over
        // from bins near 359 on the second pass.
        for (int s = 0; s < count * 2; s++) {
            if (radii[s % count] == 0) {
                radii[s % count] = radii[(s + count - 1) % count];
            }
        }
        return radii;
    }

    private static void buildHeart(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        addRibbon(modelBuilder, -5.6f, 5.4f, 1.5f, (float v, float[] vertexOut) -> {
            // Turns the sweep fraction v into a degree bin. v = 1 rounds to 360 and wraps to bin
            // 0, the same as v = 0.
            float scale = HEART_RADII[Math.floorMod(Math.round(v * HEART_RADII.length), HEART_RADII.length)];
            // Only the two radial coordinates are scaled, so the lens keeps its thickness.
            vertexOut[0] *= scale;
            vertexOut[2] *= scale;
        }, (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
            // The heart uses only the base colour and is fully opaque.
            shadeStripe(u, v, context.uvFrom, colorOut);
            colorOut[3] = 1;
        });
        addKnot(modelBuilder);
    }

    private static void buildStar(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        addRibbon(modelBuilder, -6, 5.8f, 1.4f, (float v, float[] vertexOut) -> {
            // 2π / 2.5 = 72°, giving five spikes per turn.
            double spikeCycle = Math.PI / 2.5;
            // The -π/2 offset moves the spike positions. The next line adds one cycle and takes
            // the modulo again, because Java's % keeps the sign of a negative angle.
            double v0 = (v * Math.PI * TWO - Math.PI / 2) % spikeCycle;
            v0 = (v0 + spikeCycle) % spikeCycle;
            double distToSpike = Math.min(v0, spikeCycle - v0);
            float rIn = 0.47f;
            // This is the polar form of a straight edge from the tip at radius 1 to the inner
            // corner at rIn. At distToSpike 0 it gives rIn·sin(36°) / (rIn·sin(36°)) = 1. At the
            // midpoint, 36°, it gives rIn·sin(36°) / sin(36°) = 0.47.
            float scale = (float) (rIn * Math.sin(spikeCycle / TWO)
                    / (Math.sin(distToSpike) + rIn * Math.sin(spikeCycle / TWO - distToSpike)));
            vertexOut[0] *= scale;
            vertexOut[2] *= scale;
        }, (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
            shadeStripe(u, v, context.uvFrom, colorOut);
            colorOut[3] = 1;
        });
        addKnot(modelBuilder);
    }

    private static void addKnot(ModelBuilder modelBuilder) {
        // Called before each knot, just as the body builders call it before adding their own
        // geometry.
        modelBuilder.translate2(0, 0, 0);
        // A short cone from radius 0.25 at y -1.6 to 0.45 at y 0.2, in six segments. Its colour is
        // the base moved 20% toward white and then scaled by 0.8, so a 0 channel ends at 0.16.
        modelBuilder.addRevolved(new float[] {0.25f, -1.6f, 0.45f, 0.2f}, 6,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    ShaderMath.copyVec3(colorOut, ShaderMath.lerpVec(context.uvFrom, WHITE, 0.2f));
                    ShaderMath.scaleInPlace(colorOut, 0.8f);
                    colorOut[3] = 1;
                });
    }

    private static void buildSmiley(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        modelBuilder.addEllipsoid(0, -5.4f, 0, 4.7f, 4.7f, 4.7f, 24, 14,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // Rebuilds the unit-sphere point from u and v: v 0 gives y = -1 and v 1 gives
                    // y = 1, and u runs around the sphere.
                    float sinV = ShaderMath.sin(v * (float) Math.PI);
                    float x = sinV * ShaderMath.cos(u * TAU);
                    float y = -ShaderMath.cos(v * (float) Math.PI);
                    // Taking the absolute value of z puts the face on both z sides of the sphere.
                    float z = Math.abs(sinV * ShaderMath.sin(u * TAU));
                    ShaderMath.copyVec3(colorOut, context.uvFrom);
                    ShaderMath.scaleInPlace(colorOut, 0.74f + 0.36f * ShaderMath.smoothstep(0.9f, -0.8f, y));
                    ShaderMath.lerpInto(colorOut, WHITE,
                            0.6f * ShaderMath.smoothstep(0.5f, 0.1f, (float) Math.hypot((u - 0.62f) * 3, (v - 0.27f) * 5)));
                    // Eyes and smile, skipped near the sides
                    if (z > 0.25f) {
                        // The signed distance is the minimum of two parts. The eyes are ellipses
                        // at |x| 0.33 and y -0.22, scaled by 0.12, so their centres read -0.12.
                        // The smile is a ring of radius 0.52 and half-width 0.055 around (0,
                        // -0.08). Taking the max with 0.24 - y keeps the smile only where y is at
                        // least 0.24.
                        float face = Math.min(
                                ((float) Math.hypot((Math.abs(x) - 0.33f) / 0.12f, (y + 0.22f) / 0.2f) - 1) * 0.12f,
                                Math.max(Math.abs((float) Math.hypot(x, y + 0.08f) - 0.52f) - 0.055f, 0.24f - y));
                        // Blends fully to the accent colour inside the features and fades over a
                        // width of 0.03 at their edges.
                        ShaderMath.lerpInto(colorOut, context.uvTo, ShaderMath.edgeFalloff(face, 0.03f));
                    }
                    colorOut[3] = 0.97f;
                });
        addKnot(modelBuilder);
    }

    private static void buildNemoo(ModelBuilder modelBuilder) {
        // Nemoo builds a different body through SwimTailModel, under the same "balloon" part and
        // "string2" parent, placed 14.2 down. It skips addBalloonBase and the knot.
        SwimTailModel.buildBody(modelBuilder, "balloon", "string2", 0, -14.2f, 0, 5.6f);
    }

    private static void buildLantern(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        // The outline starts on the axis at y -11 and ends at radius 2.5 near y -1.5, so the top
        // stays open around the glow core.
        modelBuilder.addRevolved(new float[] {0, -ELEVEN, 2.3f, -10.7f, 3.4f, -9.6f, 3.8f, -7.2f, 3.6f, -4.4f, 2.9f, -2.2f, 2.5f, -1.5f},
                16, (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // Two sines with unrelated rates, 0.37 and 0.23, multiply into an irregular
                    // flicker that stays between 0.8 and 1.0.
                    float glowStrength = 0.9f
                            + 0.1f * ShaderMath.sin(context.intensity * 0.37f) * ShaderMath.sin(context.intensity * 0.23f + 1);
                    // mix grows along v, so the glow colour and the white boost (which uses mix
                    // squared) are strongest toward the end of the outline.
                    float mix = ShaderMath.smoothstep(0.1f, 0.85f, v) * glowStrength;
                    ShaderMath.copyVec3(colorOut, ShaderMath.lerpVec(context.uvFrom, context.uvTo, mix));
                    ShaderMath.lerpInto(colorOut, WHITE, 0.45f * mix * mix);
                    // A cosine raised to the 30th power leaves eight thin ribs around the shade.
                    float stripe = (float) Math.pow(0.5 + 0.5 * Math.cos(u * TAU * 8), 30);
                    // The ribs darken by up to 35%, and the last few percent of v by up to 60%.
                    // Together they can darken by as much as 95%.
                    ShaderMath.lerpInto(colorOut, BLACK, 0.35f * stripe + 0.6f * ShaderMath.smoothstep(0.955f, 0.975f, v));
                    colorOut[3] = 0.94f;
                });
        // A small glowing core inside the top of the shade.
        modelBuilder.addEllipsoid(0, -1.1f, 0, 0.9f, 1.3f, 0.9f, 8, 6,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    ShaderMath.copyVec3(colorOut, ShaderMath.lerpVec(context.uvTo, WHITE, 0.6f));
                    // Fully opaque up to v 0.25, then fading linearly: v 0.75 gives alpha 0.5 and
                    // v 1 gives 0.25.
                    colorOut[3] = ShaderMath.clamp01(1.25f - v);
                });
    }

    private static void buildEye(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        modelBuilder.addEllipsoid(0, -5.4f, 0, 4.6f, 4.6f, 4.6f, 24, 14,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    float sinV = ShaderMath.sin(v * (float) Math.PI);
                    float x = sinV * ShaderMath.cos(u * TAU);
                    float y = -ShaderMath.cos(v * (float) Math.PI);
                    // z keeps its sign here, unlike the smiley, so the eye is drawn on one side
                    // only.
                    float z = sinV * ShaderMath.sin(u * TAU);
                    // Gaze direction, wobbling slowly over time
                    float irisX = 0.3f * ShaderMath.sin(context.intensity * 0.05f);
                    // irisX swings by ±0.3 and irisY by ±0.18 at different rates, so the gaze
                    // point wanders rather than circling.
                    float irisY = 0.18f * ShaderMath.sin(context.intensity * 0.071f + 1);
                    // This is the angle between the surface direction and the gaze direction
                    // (irisX, irisY, -1), found from their normalised dot product. Clamping to
                    // 0..1 sets the whole far half to π/2, and the gaze point itself gives 0.
                    float angle = (float) Math.acos(
                            ShaderMath.clamp01((x * irisX + y * irisY - z)
                                    / (float) Math.sqrt(1 + irisX * irisX + irisY * irisY)));

                    // The eyeball starts white, brighter toward low y.
                    ShaderMath.copyVec3(colorOut, WHITE);
                    ShaderMath.scaleInPlace(colorOut, 0.78f + 0.26f * ShaderMath.smoothstep(0.9f, -0.8f, y));
                    // Vein lines follow the zero crossings of the noise. They start only past
                    // angle 0.9, so they never reach the iris.
                    float veins = ShaderMath.smoothstep(0.05f, 0, Math.abs(ShaderMath.fbm2(u * 7, v * 6, 2)))
                            * ShaderMath.smoothstep(0.9f, 1.6f, angle);
                    ShaderMath.lerpInto(colorOut, context.uvTo, 0.55f * veins);
                    // Iris and pupil
                    float[] pupil = ShaderMath.lerpVec(context.uvFrom, WHITE, 0.3f
                            * (float) Math.pow(0.5 + 0.5 * Math.sin(Math.atan2(y - irisY, x - irisX) * 14), 2));
                    // Three layers are drawn from outside in, each blend covering the one before:
                    // a dark ring to angle 0.5, the iris to 0.45, and a black pupil to 0.2.
                    ShaderMath.lerpInto(colorOut, BLACK, 0.6f * ShaderMath.edgeFalloff(angle - 0.5f, 0.03f));
                    ShaderMath.lerpInto(colorOut, pupil, ShaderMath.edgeFalloff(angle - 0.45f, 0.03f));
                    ShaderMath.lerpInto(colorOut, BLACK, ShaderMath.edgeFalloff(angle - 0.2f, 0.03f));
                    // Reflection
                    ShaderMath.lerpInto(colorOut, WHITE,
                            0.9f * ShaderMath.edgeFalloff(
                                    (float) Math.hypot(x - irisX * 0.8f + 0.13f, y - irisY * 0.8f + 0.13f) - 0.07f, 0.02f)
                                    * (z < 0 ? 1 : 0));
                    colorOut[3] = 1;
                });
        addKnot(modelBuilder);
    }

    private static void buildBubble(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        modelBuilder.addEllipsoid(0, -5.6f, 0, 4.8f, 4.8f, 4.8f, 24, 14,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // The noise coordinates drift with intensity, so the swirl slowly moves across
                    // the surface.
                    float swirl = 0.5f + 0.5f
                            * ShaderMath.fbm2(u * 3 + context.intensity * 0.01f, v * 3 - context.intensity * 0.007f, 2);
                    // Hue shifts along u and v, over time and with the swirl, at fixed saturation
                    // 0.55 and full value. The colour comes only from hsvToRgb, never from uvFrom
                    // or uvTo.
                    ShaderMath.copyVec3(colorOut,
                            ShaderMath.hsvToRgb(u + v * 0.6f + context.intensity * 0.004f + swirl * 0.3f, 0.55f, 1));
                    // Two elliptical highlights, a large one near (0.62, 0.27) and a smaller one
                    // near (0.92, 0.7). The min keeps whichever is closer.
                    float hotspots = Math.min(
                            (float) Math.hypot((u - 0.62f) * 3, (v - 0.27f) * 5) - 0.3f,
                            (float) Math.hypot((u - 0.92f) * 3, (v - 0.7f) * 5) - 0.16f);
                    ShaderMath.lerpInto(colorOut, WHITE, ShaderMath.edgeFalloff(hotspots, 0.12f));
                    // The film stays mostly see-through: the base alpha lies between 0.16 and 0.36
                    // if the swirl stays in 0..1. The highlights push it toward opaque, and
                    // clamping caps it at 1.
                    colorOut[3] = ShaderMath.clamp01(0.16f + 0.2f * swirl + 0.75f * ShaderMath.edgeFalloff(hotspots, 0.12f));
                });
    }

    private static void buildDiamond(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        // A flat table at the bottom from radius 0 to 2.8 at y -10.6, widening to the girdle of
        // 4.6 at -8.7, then narrowing to the point at y -2.2. Eight segments make eight facets.
        modelBuilder.addRevolved(new float[] {0, -10.6f, 2.8f, -10.6f, 4.6f, -8.7f, 0, -2.2f}, 8,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    int facet = (int) Math.floor(u * 8);
                    // Bands are split by v at 0.19 and 0.37: band 0 is the table, band 1 the
                    // crown, band 2 the pavilion down to the point.
                    int band = v < 0.19f ? 0 : v < 0.37f ? 1 : 2;
                    float fu = u * 8 - facet;
                    // Random shade per facet and band
                    float shade = 0.25f + 0.75f * ShaderMath.hashUnit(facet + band * 5, band * 3 + 1);
                    if (band == 2) {
                        // Splits each pavilion facet into two halves. With shade 0.5, the first
                        // half keeps 0.5 and the second gets 1 - 0.35 = 0.65.
                        shade = fu < 0.5f ? shade : 1 - shade * 0.7f;
                    }
                    ShaderMath.copyVec3(colorOut,
                            ShaderMath.lerpVec(context.uvFrom, context.uvTo, band == 0 ? 0.55f : 0.75f * shade));
                    ShaderMath.scaleInPlace(colorOut, 0.75f + 0.35f * shade);
                    // Bright lines where fu is within 0.07 of a facet edge.
                    ShaderMath.lerpInto(colorOut, WHITE, 0.6f * ShaderMath.smoothstep(0.07f, 0,
                            Math.min(fu, 1 - fu)));
                    colorOut[3] = 0.93f;
                });
        addKnot(modelBuilder);
    }

    private static void buildGhost(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        // The outline runs from the closed top at y -10.8 down to an open hem of radius 4.3 at y
        // -1.5.
        modelBuilder.addRevolvedRange(new float[] {
                0, -10.8f, 2, -10.5f, 3.5f, -9.3f, 4.1f, -7.4f, 4.2f, -4.2f, 4.3f, -1.5f}, 24, 0, 1,
                (float v, float[] vertexOut) -> {
                    // Of the outline's y values, only the hem's -1.5 is above -2.5, so only the
                    // bottom ring gets six scallops. These scale it by ±13% and shift it up or
                    // down by up to 0.6.
                    if (vertexOut[1] > -2.5f) { // Only the hem ripples
                        float wave = (float) Math.sin(v * Math.PI * TWO * 6);
                        vertexOut[0] *= 1 + 0.13f * wave;
                        vertexOut[2] *= 1 + 0.13f * wave;
                        vertexOut[1] += 0.6f * wave;
                    }
                }, (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // Face coordinates centred on u = 0.75
                    float scaledV = v * 11.75f;
                    // theta measures the angle from u 0.75, stretched by 4.15. yLevel works out to
                    // v·11.75 - 13.33, so v 0.5 gives about -7.46.
                    float theta = (u - 0.75f) * TAU * 4.15f;
                    float yLevel = -7.4f + (scaledV - 5.93f);
                    ShaderMath.copyVec3(colorOut, context.uvFrom);
                    // Brightness falls from 1.04 at v 0 to 0.8 at v 1, with a slight six-fold
                    // ripple around u.
                    ShaderMath.scaleInPlace(colorOut, 0.8f + 0.24f * ShaderMath.smoothstep(1, 0, v)
                            + 0.05f * ShaderMath.sin(u * TAU * 6));
                    // The face covers only u within 0.2 of 0.75.
                    if (Math.abs(u - 0.75f) < 0.2f) {
                        // The eyes are ellipses at |theta| 1.35 and yLevel -6.9, about v 0.55. The
                        // mouth is an ellipse at theta 0 and yLevel -4.9, about v 0.72. The min
                        // joins them into one shape.
                        float face = Math.min(
                                (float) Math.hypot((Math.abs(theta) - 1.35f) / 0.62f, (yLevel + 6.9f) / 0.95f) - 1,
                                (float) Math.hypot(theta / 0.7f, (yLevel + 4.9f) / 0.9f) - 1);
                        ShaderMath.lerpInto(colorOut, context.uvTo, ShaderMath.edgeFalloff(face * 0.6f, 0.05f));
                        // Each eye gets a small white dot at |theta| 1.5 and yLevel -7.25.
                        float highlight = (float) Math.hypot(Math.abs(theta) - 1.5f, yLevel + 7.25f) - 0.2f;
                        ShaderMath.lerpInto(colorOut, WHITE, ShaderMath.edgeFalloff(highlight, 0.05f));
                    }
                    colorOut[3] = 0.9f;
                });
    }

    /** A crescent moon: a lens body whose alpha cuts out the crescent, with craters in the accent
     *  colour, plus a short cord. */
    private static void buildMoon(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        // The modifier does nothing, so this is a plain round lens.
        addRibbon(modelBuilder, -6, 5.4f, 1.3f, (float v, float[] vertexOut) -> {
        }, (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
            // clip is 0 on the axis (v 0 and 1) and 1 on the rim (v 0.5). ax and ay map both faces
            // onto the same unit disc.
            float clip = 1 - Math.abs(1 - 2 * v);
            float ax = clip * ShaderMath.cos(u * TAU);
            float ay = clip * ShaderMath.sin(u * TAU);
            shadeStripe(u, v, context.uvFrom, colorOut);
            // The three crater circles all lie at negative ax, where the crescent stays visible.
            float crater = Math.min(Math.min(
                    (float) Math.hypot(ax + 0.62f, ay - 0.3f) - 0.13f,
                    (float) Math.hypot(ax + 0.5f, ay + 0.45f) - 0.1f),
                    (float) Math.hypot(ax + 0.82f, ay + 0.05f) - 0.07f);
            ShaderMath.lerpInto(colorOut, context.uvTo, 0.45f * ShaderMath.edgeFalloff(crater, 0.03f));
            // Alpha uses the same sign rule as the other masks (negative inside) on 0.84 minus the
            // distance from (0.42, 0.1). The disc centre is about 0.43 from that point, giving
            // +0.41, so it is cut away. The point (-0.8, 0) is about 1.22 away, giving -0.38, so
            // it stays.
            colorOut[3] = ShaderMath.edgeFalloff(0.84f - (float) Math.hypot(ax - 0.42f, ay - 0.1f), 0.03f);
        });
        modelBuilder.translate2(0, 0, 0);
        // A short cord angled from the knot point down and sideways to (-2.2, -2.6, 0). The moon
        // has no knot.
        modelBuilder.addTube(new float[] {0, 0, 0, 0.15f, -2.2f, -2.6f, 0, 0.15f}, 4,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    ShaderMath.copyVec3(colorOut, BASE_TINT);
                    colorOut[3] = 1;
                });
    }

    /** A creeper head: a shaded box with the face pixels from {@code rows} on faces 0 and 1. */
    private static void buildCreeper(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        // Eight rows of eight characters; '#' marks a face pixel in the accent colour.
        String[] rows = {"........", "........", ".##..##.", ".##..##.",
                "...##...", "..####..", "..####..", "..#..#.."};
        // A box from -3.7 to 3.7 on x and z, and from y -9.4 to -2. Its shader also receives the
        // face index.
        modelBuilder.addBox(-3.7f, -9.4f, -3.7f, 3.7f, -2, 3.7f,
                (int segmentIndex, float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // The min keeps u and v of exactly 1 inside the last column and row.
                    int col = Math.min(7, (int) (u * 8));
                    int row = Math.min(7, (int) (v * 8));
                    ShaderMath.copyVec3(colorOut, context.uvFrom);
                    // Random shade per pixel, face 4 a little lighter
                    ShaderMath.scaleInPlace(colorOut,
                            0.72f + 0.4f * ShaderMath.hashUnit(col + segmentIndex * 11, row + segmentIndex * 5)
                                    + (segmentIndex == 4 ? 0.2f : 0));
                    // Diagonal sheen
                    ShaderMath.lerpInto(colorOut, WHITE,
                            0.22f * ShaderMath.smoothstep(0.12f, 0, Math.abs(u - v * 0.5f - 0.2f)));
                    // Faces 0 and 1 get the pattern. It replaces the shaded colour outright
                    // instead of blending.
                    if ((segmentIndex == 0 || segmentIndex == 1) && rows[row].charAt(col) == '#') {
                        ShaderMath.copyVec3(colorOut, context.uvTo);
                    }
                    colorOut[3] = 1;
                });
        addKnot(modelBuilder);
    }

    /** Egg outline of the rainbow balloon. */
    private static final float[] OUTLINE_POINTS = {
            0, -10.6f, 1.7f, -10.35f, 3, -9.7f, 3.9f, -8.5f, 4.3f, -7,
            4.2f, -5.5f, 3.7f, -4, 2.8f, -2.6f, 1.7f, -1.4f, 0.75f, -0.65f, 0.3f, -0.3f, 0.75f, 0.3f};

    /** Top-down shade and highlight for the ball-shaped balloons. */
    private static void shadeBody(float u, float v, float[] colorOut) {
        // The same top-down ramp and highlight as the lobes, with narrower constants. The colour
        // must already be in colorOut, because this only scales and blends it.
        ShaderMath.scaleInPlace(colorOut, 0.74f + 0.36f * ShaderMath.smoothstep(0.95f, 0.1f, v));
        ShaderMath.lerpInto(colorOut, WHITE,
                0.7f * ShaderMath.smoothstep(0.5f, 0.1f, (float) Math.hypot((u - 0.62f) * 3.4f, (v - 0.27f) * 5)));
    }

    private static void buildBeachball(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        modelBuilder.addEllipsoid(0, -5.6f, 0, 4.7f, 4.7f, 4.7f, 24, 14,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // floor(u·6) gives six panels, and %3 cycles them through base, white and
                    // accent twice around the ball.
                    int panel = (int) Math.floor(u * 6) % 3;
                    ShaderMath.copyVec3(colorOut, panel == 0 ? context.uvFrom : panel == 1 ? WHITE : context.uvTo);
                    // Dark seams between panels
                    ShaderMath.scaleInPlace(colorOut,
                            1 - 0.2f * ShaderMath.smoothstep(0.44f, 0.5f, Math.abs(u * 6 - (float) Math.floor(u * 6) - 0.5f)));
                    // White pole caps
                    ShaderMath.lerpInto(colorOut, WHITE, ShaderMath.edgeFalloff(Math.min(v, 1 - v) - 0.09f, 0.01f));
                    // Shading comes last, so it applies to panels, seams and caps alike.
                    shadeBody(u, v, colorOut);
                    colorOut[3] = 0.97f;
                });
        addKnot(modelBuilder);
    }

    private static void buildFootball(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        modelBuilder.addEllipsoid(0, -5.6f, 0, 4.6f, 4.6f, 4.6f, 24, 14,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // Voronoi cells as patches, cell borders as seams
                    int[] cell = new int[2];
                    // Fills cell with the Voronoi cell index and returns a seam distance. The cell
                    // array is allocated on each shader call.
                    float seam = ShaderMath.voronoiEdge(u * 12, v * 6, 12, cell);
                    ShaderMath.copyVec3(colorOut,
                            ShaderMath.hashUnit(cell[0] * 3 + 1, cell[1] * 7 + 2) < 0.3f ? context.uvTo : context.uvFrom);
                    // Darkens by up to 40% within 0.09 of a seam.
                    ShaderMath.scaleInPlace(colorOut, 1 - 0.4f * ShaderMath.smoothstep(0.09f, 0, seam));
                    shadeBody(u, v, colorOut);
                    colorOut[3] = 1;
                });
        addKnot(modelBuilder);
    }

    private static void buildRainbow(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        modelBuilder.addRevolved(OUTLINE_POINTS, 16,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // Each band is 1/8.4 ≈ 0.119 of v wide. The cap at 6 merges everything from v
                    // ≈ 0.714 up into the last band, giving seven bands.
                    float band = Math.min(6, (float) Math.floor(v * 8.4f));
                    // The hue steps by 0.83/7: band 0 gives 0 and band 6 gives about 0.71. No
                    // colour comes from uvFrom or uvTo.
                    ShaderMath.copyVec3(colorOut, ShaderMath.hsvToRgb(band / 7 * 0.83f, 0.78f, 1));
                    // The rest repeats the lobe shader from addLobe exactly, on the same egg
                    // outline. The rainbow has no knot.
                    ShaderMath.scaleInPlace(colorOut,
                            0.72f + 0.4f * ShaderMath.smoothstep(0.95f, 0.1f, v)
                                    + 0.08f * ShaderMath.sin((u + 0.1f) * TAU));
                    float highlight = (float) Math.hypot((u - 0.62f) * 3.2f, (v - 0.27f) * 5);
                    ShaderMath.lerpInto(colorOut, WHITE, 0.75f * ShaderMath.smoothstep(0.55f, 0.1f, highlight));
                    ShaderMath.scaleInPlace(colorOut, 1 - 0.3f * ShaderMath.smoothstep(0.9f, 0.94f, v));
                    colorOut[3] = 0.95f;
                });
    }

    private static void buildPumpkin(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        // Half-ellipse outline, revolved into the ribbed body
        float[] outline = new float[26];
        // Thirteen points on a half-ellipse. s 0 is at y -9.5 on the axis, s 6 at radius 4.9 and y
        // -5.3, and s 12 back on the axis at y -1.1.
        for (int s = 0; s <= 12; s++) {
            double angle = Math.PI * s / 12;
            outline[s * 2] = 4.9f * (float) Math.sin(angle);
            outline[s * 2 + 1] = -5.3f - 4.2f * (float) Math.cos(angle);
        }
        modelBuilder.addRevolvedRange(outline, 32, 0, 1, (float v, float[] vertexOut) -> {
            // |sin(v·8π)| repeats every 1/8 of a turn, giving eight bulges up to 6% wider. The
            // shader's ribs use the same frequency around u, so the shading lines up with them.
            float scale = 1 + 0.06f * (float) Math.abs(Math.sin(v * Math.PI * EIGHT));
            vertexOut[0] *= scale;
            vertexOut[2] *= scale;
        }, (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
            float ribs = (float) Math.abs(Math.sin(u * Math.PI * EIGHT));
            ShaderMath.copyVec3(colorOut, context.uvFrom);
            ShaderMath.scaleInPlace(colorOut, 0.62f + 0.34f * ribs + 0.14f * ShaderMath.smoothstep(0.9f, 0.1f, v));
            // Face features appear only within 0.2 of u 0.75.
            if (Math.abs(u - 0.75f) < 0.2f) {
                // px and py roughly convert uv to distance along the surface, using the
                // circumference 2π·4.9·sin(vπ) and the height scale 4.2.
                float px = (u - 0.75f) * TAU * 4.9f * ShaderMath.sin(v * (float) Math.PI);
                float py = (v - 0.5f) * (float) Math.PI * 4.2f;
                // Using |px| mirrors one triangle into two eyes.
                float triangle = ShaderMath.triangleSdf(Math.abs(px), py, 0.7f, -0.3f, 2.3f, -0.3f, 1.5f, -1.8f);
                // A sawtooth across px that notches the top edge of the mouth into teeth.
                float edge = Math.abs(px * 1.1f - (float) Math.floor(px * 1.1f) - 0.5f);
                float mouth = Math.max(Math.abs(px) - 2.5f,
                        Math.max(1 + 0.5f * edge - py, py - (2.2f - 0.12f * px * px)));
                ShaderMath.lerpInto(colorOut, context.uvTo, ShaderMath.edgeFalloff(Math.min(triangle, mouth), 0.08f));
            }
            colorOut[3] = 1;
        });
        // Stem
        modelBuilder.addTube(new float[] {0, -9.3f, 0, 0.6f, 0.15f, -10.2f, 0.1f, 0.45f,
                0.7f, -10.9f, 0.2f, 0.35f}, 6,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // Three tube points rise from y -9.3 to -10.9 and thin from 0.6 to 0.35. The
                    // green is unpacked again on every shader call.
                    ShaderMath.copyVec3(colorOut, ShaderMath.unpackColor(0x4E7A2A));
                    ShaderMath.scaleInPlace(colorOut, 0.7f + 0.3f * ShaderMath.sin((u + 0.1f) * TAU));
                    colorOut[3] = 1;
                });
        addKnot(modelBuilder);
    }

    /** A planet: a noise-banded sphere plus a tilted ring quad. */
    private static void buildPlanet(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        // Slightly flattened: 3.9 on y against 4.1 on x and z.
        modelBuilder.addEllipsoid(0, -5.6f, 0, 4.1f, 3.9f, 4.1f, 24, 14,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    float sinV = ShaderMath.sin(v * (float) Math.PI);
                    float x = sinV * ShaderMath.cos(u * TAU);
                    float y = -ShaderMath.cos(v * (float) Math.PI);
                    float z = sinV * ShaderMath.sin(u * TAU);
                    // Horizontal bands from a sine over y, warped by 3D noise so the stripe edges
                    // wander.
                    float band = 0.5f + 0.5f * ShaderMath.sin(
                            (y * 5.2f + ShaderMath.fbm3(x * 2.1f + 7, y * 2.1f, z * 2.1f, 3) * 0.6f) * 2.5f);
                    ShaderMath.copyVec3(colorOut, context.uvFrom);
                    ShaderMath.scaleInPlace(colorOut, 0.74f + 0.38f * band);
                    ShaderMath.lerpInto(colorOut, WHITE, 0.25f * ShaderMath.smoothstep(0.65f, 1, band));
                    ShaderMath.lerpInto(colorOut, context.uvTo, 0.25f * ShaderMath.smoothstep(0.35f, 0, band));
                    // Darkens the high-y half by up to 22%.
                    ShaderMath.scaleInPlace(colorOut, 1 - 0.22f * ShaderMath.smoothstep(0.1f, 1, y));
                    colorOut[3] = 1;
                });
        // Tilted ring
        modelBuilder.setTransform(0, -5.6f, 0, 0.34f, 0, 0.2f, 1, 1, 1);
        // A flat 14.4 by 14.4 quad placed by the setTransform before it. That call tilts it 0.34
        // about X and 0.2 about Z around the sphere centre at y -5.6.
        modelBuilder.addQuadXZ(-7.2f, -7.2f, 7.2f, 7.2f, 0,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // uv 0.5 is the quad centre and one uv unit spans 14.4 model units, so dist is
                    // the model distance from the centre.
                    float dist = (float) Math.hypot(u - 0.5f, v - 0.5f) * 14.4f;
                    // Visible between 5.1 and 7, with a gap cut out around 6.3 ± 0.12. For
                    // example, dist 6 gives max(-0.9, -1) = -0.9, which is inside. The inner edge
                    // at 5.1 leaves space around the 4.1 sphere.
                    float ring = ShaderMath.edgeFalloff(Math.max(5.1f - dist, dist - 7), 0.12f)
                            * (1 - ShaderMath.edgeFalloff(Math.abs(dist - 6.3f) - 0.12f, 0.12f));
                    ShaderMath.copyVec3(colorOut, context.uvTo);
                    ShaderMath.scaleInPlace(colorOut, 0.82f + 0.16f * ShaderMath.sin(dist * 11));
                    ShaderMath.lerpInto(colorOut, WHITE, 0.3f * ShaderMath.smoothstep(6.4f, 7, dist));
                    // Everything outside the ring gets alpha near 0, so only the ring shows.
                    colorOut[3] = ring * 0.92f;
                });
        addKnot(modelBuilder);
    }

    private static void buildHotAir(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        // The envelope runs from the closed top at y -13.4 down to a radius 1.3 opening at y -3.1,
        // above the basket.
        modelBuilder.addRevolved(new float[] {
                0, -13.4f, 2.6f, -13.0f, 4.4f, -11.8f, 5.3f, -10.0f, 5.4f, -8.2f, 4.6f, -6.2f,
                3.0f, -4.4f, 1.5f, -3.4f, 1.3f, -3.1f}, 24,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // Twelve vertical gores alternating base and accent.
                    int stripe = (int) Math.floor(u * 12);
                    ShaderMath.copyVec3(colorOut, stripe % 2 == 0 ? context.uvFrom : context.uvTo);
                    // Both edges of each stripe darker, the middle at full color
                    ShaderMath.scaleInPlace(colorOut, 0.72f + 0.32f * ShaderMath.sin((u * 12 - stripe) * (float) Math.PI));
                    ShaderMath.scaleInPlace(colorOut, 0.78f + 0.3f * ShaderMath.smoothstep(1, 0.1f, v));
                    // A thin white band where v is within about 0.03 of 0.42.
                    ShaderMath.lerpInto(colorOut, WHITE, 0.85f * ShaderMath.edgeFalloff(Math.abs(v - 0.42f) - 0.03f, 0.008f));
                    colorOut[3] = 1;
                });
        // Basket
        modelBuilder.addBox(-1.25f, -2.1f, -1.25f, 1.25f, -0.3f, 1.25f,
                (int segmentIndex, float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // The basket box spans y -2.1 to -0.3 below the opening. Its wicker texture
                    // comes from two crossed sines, and face 4 is darkened by a further 0.3.
                    ShaderMath.copyVec3(colorOut, ShaderMath.unpackColor(0x9A6B3A));
                    ShaderMath.scaleInPlace(colorOut, 0.75f + 0.25f * ShaderMath.sin(u * 34) * ShaderMath.sin(v * 26)
                            + (segmentIndex == 4 ? -0.3f : 0));
                    ShaderMath.scaleInPlace(colorOut, 1 - 0.3f * ShaderMath.smoothstep(0.12f, 0, v));
                    colorOut[3] = 1;
                });
        // Four ropes from the basket corners
        for (int s = 0; s < 4; s++) {
            // s 0 to 3 gives the corners (1.15, 1.15), (-1.15, 1.15), (1.15, -1.15) and (-1.15,
            // -1.15). Each rope flares out 12% as it rises to y -3.3.
            float xs = s % 2 == 0 ? 1.15f : -1.15f;
            float zs = s < 2 ? 1.15f : -1.15f;
            modelBuilder.addTube(new float[] {xs, -2.1f, zs, 0.07f, xs * 1.12f, -3.3f, zs * 1.12f, 0.07f}, 4,
                    (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                        ShaderMath.copyVec3(colorOut, BASE_TINT);
                        colorOut[3] = 1;
                    });
        }
    }

    private static void buildBomb(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        modelBuilder.addEllipsoid(0, -5.4f, 0, 4.4f, 4.4f, 4.4f, 24, 14,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    float sinV = ShaderMath.sin(v * (float) Math.PI);
                    ShaderMath.copyVec3(colorOut, context.uvFrom);
                    // Bright 1.15 up to v 0.3, falling to 0.65 at v 1.
                    ShaderMath.scaleInPlace(colorOut, 1.15f - 0.5f * ShaderMath.smoothstep(0.3f, 1, v));
                    // The highlight ellipse uses rough surface lengths, so it keeps its shape away
                    // from the equator.
                    ShaderMath.lerpInto(colorOut, WHITE,
                            0.5f * ShaderMath.smoothstep(1, 0.25f,
                                    (float) Math.hypot((u - 0.63f) * TAU * 4.4f * sinV / 1.9f,
                                            (v - 0.27f) * 13.8f / 1.3f)));
                    // Adds up to 30% accent below v 0.2.
                    ShaderMath.lerpInto(colorOut, context.uvTo, 0.3f * ShaderMath.smoothstep(0.2f, 0, v));
                    colorOut[3] = 1;
                });
        // Neck ring and fuse
        modelBuilder.addRevolved(new float[] {0, -10.5f, 0.95f, -10.5f, 0.95f, -9.5f}, 10,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // The neck collar: a flat disc of radius 0.95 at y -10.5 and a short cylinder
                    // up to -9.5.
                    ShaderMath.copyVec3(colorOut, ShaderMath.lerpVec(context.uvFrom, WHITE, 0.35f));
                    ShaderMath.scaleInPlace(colorOut, 0.7f + 0.3f * ShaderMath.sin((u + 0.1f) * TAU));
                    colorOut[3] = 1;
                });
        // The fuse curves from the collar to a tip at (1.4, -12.0, 0.3), thinning from 0.22 to
        // 0.18.
        modelBuilder.addTube(new float[] {0, -10.4f, 0, 0.22f, 0.5f, -11.4f, 0.2f, 0.2f,
                1.4f, -12.0f, 0.3f, 0.18f}, 5,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    ShaderMath.copyVec3(colorOut, ShaderMath.unpackColor(0xC9B08A));
                    // The squared sine over v·7 + u runs diagonally and reads as twisted cord.
                    ShaderMath.scaleInPlace(colorOut, 0.7f + 0.3f * (float) Math.pow(0.5 + 0.5 * Math.sin((v * 7 + u) * TAU), 2));
                    // The last 20% of v fades into the accent colour as the burning end.
                    ShaderMath.lerpInto(colorOut, context.uvTo, ShaderMath.smoothstep(0.8f, 1, v));
                    colorOut[3] = 1;
                });
        // Spark at the fuse tip: two crossed quads sharing one flickering star shader
        ModelBuilder.Shader fuse = (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
            // Maps the quad to -1..1 around its centre.
            float x = (u - 0.5f) * 2;
            float y = (v - 0.5f) * 2;
            float radial = (float) Math.hypot(x, y);
            // |cos(4θ)|³ gives eight petals. Adding intensity rotates them.
            float petal = (float) Math.pow(Math.abs(Math.cos(Math.atan2(y, x) * 4 + context.intensity * 0.5f)), 3);
            float flicker = 0.7f + 0.3f * ShaderMath.sin(context.intensity * 0.9f);
            ShaderMath.copyVec3(colorOut, ShaderMath.lerpVec(context.uvTo, WHITE, ShaderMath.smoothstep(0.5f, 0, radial)));
            // The visible radius is (0.35 + 0.6·petal)·flicker. A petal peak at full flicker
            // reaches 0.95, and the trough at the lowest flicker (0.4) reaches 0.14.
            colorOut[3] = ShaderMath.clamp01(ShaderMath.smoothstep((0.35f + 0.6f * petal) * flicker, 0, radial));
        };
        // Both quads centre on (1.4, -12.0, 0.3), the fuse tip: this one lies in the XY plane and
        // the panel in the plane x = 1.4, crossing it.
        modelBuilder.addQuadXY(0.2f, -13.2f, 2.6f, -10.8f, 0.3f, fuse);
        modelBuilder.addPanel(new float[] {1.4f, -13.2f, -0.9f, 1.4f, -13.2f, 1.5f, 1.4f, -10.8f, 1.5f, 1.4f, -10.8f, -0.9f},
                fuse);
        addKnot(modelBuilder);
    }

    private static void buildDisco(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        modelBuilder.translate2(0, 0, 0);
        // 14 latitude rows; tiles per row follow the circumference so tiles stay roughly square.
        // Each tile gets a random colour and its own flash timing
        modelBuilder.addEllipsoid(0, -5.6f, 0, 4.5f, 4.5f, 4.5f, 24, 14,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    // Splits v into 14 latitude rows.
                    float row = (float) Math.floor(v * 14);                           // 0..13
                    // Tiles per row follow sin(latitude), with at least 4. Row 0 gives
                    // floor(28·sin(0.112)) = 3, raised to 4. Rows 6 and 7 give 27.
                    float max = Math.max(4f, (float) Math.floor(28 * ShaderMath.sin((row + 0.5f) / 14
                            * (float) Math.PI)));
                    float tile = (float) Math.floor(u * max);
                    float fu = u * max - tile;
                    float fv = v * 14 - row;
                    // A sharp eighth-power flash. Its phase comes from a per-tile hash plus u·TAU,
                    // so tiles flash at different times as intensity advances.
                    float pulse = (float) Math.pow(0.5 + 0.5 * Math.sin(context.intensity * 0.11f
                            + 6.28f * ShaderMath.hashUnit((int) tile, (int) row) + u * TAU), 8);
                    // Separate hashes with different offsets choose each tile's mix and
                    // brightness, so the two are not linked.
                    ShaderMath.copyVec3(colorOut, ShaderMath.lerpVec(context.uvFrom, context.uvTo,
                            ShaderMath.hashUnit((int) tile + 7, (int) row + 3)));
                    ShaderMath.scaleInPlace(colorOut, 0.45f + 0.5f * ShaderMath.hashUnit((int) tile + 2, (int) row + 9)
                            + 0.3f * ShaderMath.smoothstep(0.9f, 0.1f, v));
                    ShaderMath.lerpInto(colorOut, WHITE, pulse);
                    // Darkens by up to 55% within 0.1 of any tile edge, as grout lines.
                    ShaderMath.scaleInPlace(colorOut, 1 - 0.55f * ShaderMath.smoothstep(0.1f, 0,
                            Math.min(Math.min(fu, 1 - fu), Math.min(fv, 1 - fv))));
                    colorOut[3] = 1;
                });
        addKnot(modelBuilder);
    }

    private static void buildSun(ModelBuilder modelBuilder) {
        addBalloonBase(modelBuilder);
        // Rays: a lens body with a 12-fold scalloped outline, colours cycling over time
        addRibbon(modelBuilder, -5.8f, 7.4f, 0.25f, (float v, float[] vertexOut) -> {
            // |cos(v·12π)|^0.8 has twelve peaks per turn, giving twelve rays. Their radius runs
            // from 0.72 to 1.0 of the 7.4 outline.
            float scale = 0.72f + 0.28f * (float) Math.pow(Math.abs(Math.cos(v * Math.PI * 12)), 0.8);
            vertexOut[0] *= scale;
            vertexOut[2] *= scale;
        }, (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
            // The ray colours swing between accent and base in twelve waves around u, shifting as
            // intensity advances.
            ShaderMath.copyVec3(colorOut, ShaderMath.lerpVec(context.uvTo, context.uvFrom,
                    0.5f + 0.5f * ShaderMath.sin(context.intensity * 0.1f + u * TAU * 12)));
            colorOut[3] = 0.85f;
        });
        modelBuilder.translate2(0, 0, 0);
        // The face sphere of radius 4.1 shares the rays' centre at y -5.8, inside the thin 0.25
        // ray lens.
        modelBuilder.addEllipsoid(0, -5.8f, 0, 4.1f, 4.1f, 4.1f, 22, 12,
                (float u, float v, ModelBuilder.ShaderContext context, float[] colorOut) -> {
                    float sinV = ShaderMath.sin(v * (float) Math.PI);
                    ShaderMath.copyVec3(colorOut, context.uvFrom);
                    // Drifting turbulence
                    ShaderMath.lerpInto(colorOut, context.uvTo, 0.45f
                            * ShaderMath.smoothstep(-0.2f, 0.6f,
                            ShaderMath.fbm3(2 * sinV * ShaderMath.cos(u * TAU), 2 * sinV * ShaderMath.sin(u * TAU),
                                    v * 3 + context.intensity * 0.01f, 2)));
                    ShaderMath.lerpInto(colorOut, WHITE, 0.3f * ShaderMath.smoothstep(0.6f, 0, v));
                    // Face: two eyes and a smile
                    float px = (u - 0.75f) * TAU * 4.1f * sinV;
                    // px and py are rough surface distances from the face centre at u 0.75 and v
                    // 0.47. px shrinks with sin(vπ) toward the poles.
                    float py = (v - 0.47f) * (float) Math.PI * 4.1f;
                    float[] faceColor = ShaderMath.unpackColor(0x5A2A0A);
                    // s -1 and +1 place the two eyes at px ∓1.15, each an ellipse stretched by 0.8
                    // across px.
                    for (int s = -1; s <= 1; s += 2) {
                        ShaderMath.lerpInto(colorOut, faceColor, ShaderMath.edgeFalloff(
                                (float) Math.hypot((px - s * 1.15f) / 0.8f, py) - 0.55f, 0.07f));
                    }
                    // The smile is a ring of radius 0.95 around (0, 0.35), width 0.13. It is kept
                    // only where py > 0.5 and |px| < 0.95.
                    if (py > 0.5f) { // smile
                        ShaderMath.lerpInto(colorOut, faceColor, ShaderMath.edgeFalloff(
                                Math.abs((float) Math.hypot(px, py - 0.35f) - 0.95f) - 0.13f, 0.07f)
                                * (Math.abs(px) < 0.95f ? 1 : 0));
                    }
                    colorOut[3] = 1;
                });
    }

}
