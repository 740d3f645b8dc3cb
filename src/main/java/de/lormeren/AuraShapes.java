/*
 * Builds aura cosmetics from a fixed preset table, where each preset pairs two colours and some
 * flags with a shape routine. buildAura runs that routine on a fresh ModelBuilder, and the routine
 * opens named parts and adds surfaces with per-texel shader lambdas. Each shader turns (u, v) into
 * local coordinates, computes a coverage value, writes colour into out[0..2] from p.uvFrom, p.uvTo
 * and WHITE, and writes alpha into out[3]. Only the presets flagged animated have shaders that
 * read p.intensity. The atlas is then created and handed to build, and the texture and definition
 * are packed into one aura entry.
 */
package de.lormeren;

import java.util.List;
import java.util.function.Consumer;

/**
 * Procedurally shaded aura cosmetics and the presets that build them.
 */
final class AuraShapes {
    /**
     * Holds only static members and is never instantiated.
     */
    private AuraShapes() {
    }

    /**
     * One aura recipe. The shape routine is invoked once per buildAura call on a fresh builder.
     * `near` is only read back through isNearPreset. `colors` is forwarded to CosmeticEntry
     * unchanged, and every preset in PRESETS sets it to 2.
     */
    record AuraPreset(String id, int color, int color2, int colors,
                      boolean animated, boolean near, Consumer<ModelBuilder> shape) {
    }

    /**
     * Scale passed to ModelBuilder.build, whereas DEFAULT_SIZE is passed to the builder
     * constructor.
     */
    private static final float DEFINITION_SCALE = 2f;
    private static final float DEFAULT_SIZE = 8f;
    /**
     * A full turn in radians. Dividing an atan2 result by TAU turns it into a fraction of a turn
     * in [-0.5, 0.5].
     */
    private static final float TAU = (float) (Math.PI * 2);
    /**
     * Shared highlight colour used as a blend target by several shaders.
     */
    private static final float[] WHITE = {1f, 1f, 1f};

    /**
     * isNearPreset scans this list in order, so if an id were repeated the first entry would win.
     * As listed, every id is distinct.
     */
    static final List<AuraPreset> PRESETS = List.of(
            new AuraPreset("runes", 0x9B6BFF, 0x4DE1FF, 2, false, true, AuraShapes::drawRunes),
            new AuraPreset("shield", 0x4DD0FF, 0xFFFFFF, 2, true, false, AuraShapes::drawShield),
            new AuraPreset("firering", 0xFF6A00, 0xFFE08A, 2, true, true, AuraShapes::drawFire),
            new AuraPreset("atom", 0x59F0C2, 0xFFFFFF, 2, false, false, AuraShapes::drawAtom),
            new AuraPreset("galaxy", 0x8E6BFF, 0xFFD6F5, 2, false, true, AuraShapes::drawGalaxy),
            new AuraPreset("blades", 0xBFE9FF, 0xFFD54F, 2, false, true, AuraShapes::drawBlades),
            new AuraPreset("lightning", 0x4DB8FF, 0xFFFFFF, 2, true, true, AuraShapes::drawLightning),
            new AuraPreset("tornado", 0xDDE6F2, 0x8FB4FF, 2, true, false, AuraShapes::drawTornado),
            new AuraPreset("orbs", 0xFFB02E, 0xFFFFFF, 2, false, false, AuraShapes::drawOrbs),
            new AuraPreset("dna", 0x29E5FF, 0xFF4DD0, 2, false, false, AuraShapes::drawDna),
            new AuraPreset("starcrown", 0xFFD54F, 0xFFFFFF, 2, false, false, AuraShapes::drawStarcrown),
            new AuraPreset("love", 0xFF4D7A, 0xFFFFFF, 2, false, false, AuraShapes::drawLove),
            new AuraPreset("scanner", 0x39FF7A, 0xFFFFFF, 2, true, false, AuraShapes::drawScanner),
            new AuraPreset("vortex", 0x7C4DFF, 0x29E5FF, 2, true, true, AuraShapes::drawVortex)
    );

    /**
     * Creates a new, independent model and texture on each call; nothing is cached between calls.
     */
    static CosmeticEntry buildAura(AuraPreset preset) {
        ModelBuilder builder = new ModelBuilder(DEFAULT_SIZE);
        // The shape runs first, so the atlas and the definition are made only after all its parts
        // and shaders have been added to the builder.
        preset.shape.accept(builder);
        PetTexture texture = builder.createAtlasWithOptions(
                preset.animated, preset.color, preset.color2, true);
        PetDefinition def = builder.build(preset.id, DEFINITION_SCALE,
                true, false, true, List.of(), texture);
        // The same texture instance goes both into the definition, via build, and into the entry.
        // The model is built from that same definition.
        return new CosmeticEntry(PetLoadout.ItemSlot.AURA, preset.id, preset.color,
                preset.color2, preset.colors, new CreatureModel(def.buildModel(), def),
                def, true, null, null, null, preset.animated, texture);
    }

    /**
     * Does a linear search by id. An unknown id returns false, and so does null, because
     * String.equals(null) is false.
     */
    static boolean isNearPreset(String id) {
        for (AuraPreset preset : PRESETS) {
            if (preset.id.equals(id)) {
                return preset.near;
            }
        }
        return false;
    }

    // Anti-aliased band edge plus an exponential glow that fades outside the band.
    private static float bandFalloff(float distFromBand, float halfWidth, float lineAA) {
        // distFromBand - halfWidth is the signed distance to the band edge, negative inside the
        // band.
        float line = ShaderMath.edgeFalloff(distFromBand - halfWidth, lineAA);
        // The glow stays at 0.4 inside the band and decays by a factor of e every 3·halfWidth
        // beyond it. For example, with halfWidth 0.16 and an excess of 0.48, the glow is 0.4·e^-1
        // ≈ 0.15.
        float glow = 0.4f * (float) Math.exp(-Math.max(0f, distFromBand - halfWidth)
                / (halfWidth * 3f));
        return ShaderMath.clamp01(line + glow);
    }

    // === Ring groups ================================================

    private static void drawRunes(ModelBuilder builder) {
        // The quad spans 30 units, so x = (u - 0.5)·30 maps u in [0, 1] to world units in [-15,
        // 15].
        builder.beginPart("outer", null, 0, -0.3f, 0, 0, 0, 0).addWave('S', 0, 0.012f, 0);
        builder.addQuadXZ(-15, -15, 15, 15, 0, (u, v, p, out) -> {
            float x = (u - 0.5f) * 30f;
            float z = (v - 0.5f) * 30f;
            float r = (float) Math.hypot(x, z);
            // Converts one texel step in u into world units, so the antialiasing width follows the
            // texture resolution.
            float lineAA = p.stepU * 30f;
            // Two concentric rings at radius 14.2 and 11.2, each with half-width 0.16.
            float shape = Math.max(bandFalloff(Math.abs(r - 14.2f), 0.16f, lineAA),
                    bandFalloff(Math.abs(r - 11.2f), 0.16f, lineAA));
            // atan2/TAU lies in [-0.5, 0.5]. Multiplied by 16 and offset by 16, it gives turn in
            // [8, 24], which is always positive, so the int cast acts as floor and %16 yields a
            // sector 0..15. For example, the angle π/2 gives turn 20 and idx 4.
            float turn = (float) Math.atan2(z, x) / TAU * 16f + 16f;
            int idx = (int) turn % 16;
            // Position inside the sector, centred, in [-0.5, 0.5).
            float local = turn - (float) Math.floor(turn) - 0.5f;
            // Converts the angular offset to arc length at radius r, so the glyph strokes keep
            // world-unit proportions instead of widening outward.
            float sweep = local * r * TAU / 16f;
            // Radial offset from 12.7, which is midway between the two rings, so the glyphs sit in
            // the gap between them.
            float ring = r - 12.7f;
            // Three strokes per sector. Each endpoint coordinate is hash2(idx, key)%3 - 1 times a
            // fixed scale, so strokes snap to a coarse grid. The keys s*4+1 to s*4+4 differ for
            // each stroke and each endpoint, and idx makes every sector's glyph different.
            for (int s = 0; s < 3; s++) {
                float d = ShaderMath.segmentDistance(sweep, ring,
                        (ShaderMath.hash2(idx, s * 4 + 1) % 3 - 1) * 0.72f,
                        (ShaderMath.hash2(idx, s * 4 + 2) % 3 - 1) * 0.8f,
                        (ShaderMath.hash2(idx, s * 4 + 3) % 3 - 1) * 0.72f,
                        (ShaderMath.hash2(idx, s * 4 + 4) % 3 - 1) * 0.8f, null);
                shape = Math.max(shape, bandFalloff(d, 0.1f, lineAA));
            }
            // tick marks just outside the outer ring
            float node = (Math.abs(turn - (float) Math.floor(turn)) < 0.06f
                    && r > 14.2f && r < 14.9f ? 1f : 0f);
            shape = Math.max(shape, node);
            // Shifts the colour up to 55% toward white as the shape coverage nears 1, so stroke
            // cores read brighter than their glow.
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, WHITE, 0.55f
                    * ShaderMath.smoothstep(0.6f, 1f, shape)));
            // Fades alpha between radius 14.6 and 15, so nothing reaches the quad's 15-unit
            // half-width and the corners stay empty.
            out[3] = ShaderMath.clamp01(shape) * ShaderMath.smoothstep(15f, 14.6f, r);
        });
        // A second, smaller disc 0.15 lower than the outer one, with a wave value of the opposite
        // sign.
        builder.beginPart("inner", null, 0, -0.45f, 0, 0, 0, 0).addWave('S', 0, -0.02f, 0);
        builder.addQuadXZ(-10.5f, -10.5f, 10.5f, 10.5f, 0, (u, v, p, out) -> {
            // A 21-unit quad, so the mapping factor is 21 here, not 30.
            float x = (u - 0.5f) * 21f;
            float z = (v - 0.5f) * 21f;
            float r = (float) Math.hypot(x, z);
            float lineAA = p.stepU * 21f;
            float shape = Math.max(bandFalloff(Math.abs(r - 10f), 0.13f, lineAA),
                    bandFalloff(Math.abs(r - 4.2f), 0.1f, lineAA));
            // Joins hexagon vertex i to vertex i+2 on the radius-10 circle. Six such chords form
            // two overlapping triangles. For example, i=0 runs from (10, 0) to about (-5, 8.66).
            for (int i = 0; i < 6; i++) {
                double a1 = Math.PI * 2 * i / 6.0;
                double a2 = Math.PI * 2 * (i + 2) / 6.0;
                float x1 = 10f * (float) Math.cos(a1);
                float z1 = 10f * (float) Math.sin(a1);
                float x2 = 10f * (float) Math.cos(a2);
                float z2 = 10f * (float) Math.sin(a2);
                float edge = bandFalloff(ShaderMath.segmentDistance(x, z, x1, z1, x2, z2,
                        null), 0.11f, lineAA);
                // A small ring of radius 0.9 centred at 78% of each vertex's radius, which is 7.8
                // units from the centre.
                float crux = bandFalloff(Math.abs((float) Math.hypot(x - x1 * 0.78f,
                        z - z1 * 0.78f) - 0.9f), 0.09f, lineAA);
                shape = Math.max(shape, Math.max(edge, crux));
            }
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvTo, WHITE, 0.55f
                    * ShaderMath.smoothstep(0.6f, 1f, shape)));
            // Adds a faint 0.1 fill that fades toward r = 10, then clips everything past
            // 10.2–10.5, inside the quad's 10.5 half-width.
            out[3] = Math.max(ShaderMath.clamp01(shape),
                    0.1f * ShaderMath.smoothstep(10f, 0f, r))
                    * ShaderMath.smoothstep(10.5f, 10.2f, r);
        });
    }

    /**
     * Returns how far (x, y) lies inside its cell of a hexagonal lattice: 0.5 at a cell centre and
     * 0 on an edge. Two rectangular grids of 1 × √3 cells, the second offset by (0.5, √3/2),
     * supply candidate centres, and the nearer one is used. For example, (0, 0) picks the offset
     * grid's centre and returns 0.5, while at (0.5, 0) both squared distances favour the offset
     * grid at (-0.5, 0), and the result is 0.5 - 0.5 = 0.
     */
    private static float hexDistance(float x, float y) {
        // √3, the row spacing of the lattice.
        float q = 1.7320508f;
        float gx = x - (float) Math.floor(x) - 0.5f;
        float gy = y - q * (float) Math.floor(y / q) - q / 2f;
        float hx = x - 0.5f - (float) Math.floor(x - 0.5f) - 0.5f;
        float hy = y - q / 2f - q * (float) Math.floor((y - q / 2f) / q) - q / 2f;
        // Compares squared distances to pick the nearer of the two candidate centres; the same
        // test chooses both components.
        float ux = (gx * gx + gy * gy < hx * hx + hy * hy ? gx : hx);
        float uy = (gx * gx + gy * gy < hx * hx + hy * hy ? gy : hy);
        // The hexagon norm max(|x|, |x|/2 + |y|·√3/2) equals 0.5 on the cell boundary.
        return 0.5f - Math.max(Math.abs(ux), Math.abs(ux) * 0.5f
                + Math.abs(uy) * 0.8660254f);
    }

    private static void drawShield(ModelBuilder builder) {
        builder.beginPart("shield", null, 0, -16.5f, 0, 0, 0, 0).addWave('S', 0, 0.004f, 0);
        builder.addEllipsoid(0, 0, 0, 12.5f, 19f, 12.5f, 28, 16, (u, v, p, out) -> {
            // sin(vπ) is 0 at v = 0 and v = 1 and 1 at v = 0.5. Multiplying it into alpha fades
            // the dome out at both ends.
            float side = (float) Math.sin(v * Math.PI);
            // Stretches the lattice to 22 by 13 cells across the uv range.
            float hex = hexDistance(u * 22f, v * 13f);
            // Highest where hex is small, so it lights the cell borders rather than their
            // interiors.
            float hexMask = ShaderMath.smoothstep(0.07f, 0.02f, hex);
            // Scrolls v by intensity. For non-negative v and intensity, flow stays in [0, 1).
            // Java's % keeps the dividend's sign, so a negative sum would stay negative.
            float flow = (v + p.intensity * 0.012f) % 1f;
            // A pulse that is non-zero only for flow between 0 and 0.32, rising over 0–0.1 and
            // falling over 0.1–0.32.
            float band = ShaderMath.smoothstep(0f, 0.1f, flow)
                    * ShaderMath.smoothstep(0.32f, 0.1f, flow);
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo,
                    0.25f + 0.75f * band));
            // A faint base of 0.05 plus the band, with the hex borders boosted most inside the
            // moving band.
            out[3] = side * (0.05f + 0.1f * band + hexMask * (0.42f + 0.5f * band))
                    * ShaderMath.smoothstep(0f, 0.2f, side);
        });
    }

    private static void drawFire(ModelBuilder builder) {
        builder.beginPart("fire", null, 0, 0, 0, 0, 0, 0);
        // Two nested flame tiers. The inner one is narrower and shorter, and its noise is shifted
        // by 7.3 so the two tiers don't flicker in step.
        for (int tier = 0; tier < 2; tier++) {
            float radius = tier == 0 ? 11.5f : 9.6f;
            float height = tier == 0 ? 10.5f : 6.5f;
            float offset = tier * 7.3f;
            // The profile is two (radius, y) points: radius 0.94·R at y = -height and radius R at
            // y = 0.
            builder.addRevolved(new float[]{radius * 0.94f, -height, radius, 0},
                    28, (u, v, p, out) -> {
                        // Noise is sampled on a circle of radius 5.5 through cos/sin of u·TAU, so
                        // u = 0 and u = 1 hit the same point and the revolve seam matches.
                        // intensity scrolls the third coordinate along v.
                        float density = 0.5f + 0.5f * ShaderMath.fbm3(
                                ((float) Math.cos(u * TAU) * 5.5f + offset) * 1.2f,
                                (float) Math.sin(u * TAU) * 5.5f * 1.2f,
                                v * 2.6f + p.intensity * 0.1f, 3);
                        // Heat grows with v and drops where density is low, more strongly at small
                        // v. For example, v = 1 with density 1 gives 1.15, and v = 0 with density
                        // 0.5 gives -0.7.
                        float heat = v * 1.15f - (1f - density)
                                * (0.55f + 0.85f * (1f - v));
                        // Colour ramps from uvFrom to uvTo, then up to 70% toward white as heat
                        // rises.
                        ShaderMath.copyVec3(out, p.uvFrom);
                        ShaderMath.lerpInto(out, p.uvTo, ShaderMath.smoothstep(0.15f, 0.6f, heat));
                        ShaderMath.lerpInto(out, WHITE, 0.7f
                                * ShaderMath.smoothstep(0.55f, 0.95f, heat));
                        // Areas with heat ≤ 0 are fully transparent, which cuts the ragged tongues
                        // out of the cone.
                        out[3] = ShaderMath.smoothstep(0f, 0.16f, heat);
                    });
        }
        builder.addQuadXZ(-15, -15, 15, 15, -0.2f, (u, v, p, out) -> {
            // The distance from the quad centre in world units (×30) minus 10.8, so 0 on a ring
            // just inside the lower tier's 11.5 radius.
            float ring = (float) Math.hypot(u - 0.5f, v - 0.5f) * 30f - 10.8f;
            ShaderMath.copyVec3(out, p.uvFrom);
            // A Gaussian glow with a 0.5 peak. At ring = ±2.24 it drops to about 0.18. A slow sine
            // of intensity flickers it between 85% and 100%.
            out[3] = 0.5f * (float) Math.exp(-ring * ring / 5f)
                    * (0.85f + 0.15f * (float) Math.sin(p.intensity * 0.6f));
        });
    }

    // === Orbital groups ============================================

    // Each orbit and its electron sit in a spinning part under its own tilted frame.
    private static void drawAtom(ModelBuilder builder) {
        // ra is the orbit radius and tube the ring thickness.
        float ra = 12.5f;
        float tube = 0.26f;
        // Holds nine (radius, y) points. k = 8 repeats k = 0 to close the loop, giving the same
        // values circleOutline(12.5f, 0.26f) returns.
        float[] tubeRing = new float[18];
        for (int k = 0; k <= 8; k++) {
            double a = Math.PI * 2 * k / 8.0;
            tubeRing[k * 2] = ra + tube * (float) Math.cos(a);
            tubeRing[k * 2 + 1] = tube * (float) Math.sin(a);
        }
        for (int i = 0; i < 3; i++) {
            // Each orbit gets its own parent part rotated by a third of a turn. The child below
            // names it as its parent by the string "tilt" + i, so the parent must be begun first.
            builder.beginPart("tilt" + i, null, 0, -17f, 0, 1.15f, TAU * i / 3f, 0);
            builder.beginPart("ring" + i, "tilt" + i, 0, 0, 0, 0, 0, 0)
                    .addWave('S', 0, 0.085f + 0.02f * i, i * 2.1f);
            builder.addRevolved(tubeRing, 36, (u, v, p, out) -> {
                // (1 - u)^2.2 is 1 at u = 0, about 0.22 at u = 0.5 and 0 at u = 1, fading the ring
                // around its length.
                float dim = (float) Math.pow(1f - u, 2.2);
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo, 0.6f * dim));
                out[3] = 0.3f + 0.7f * dim;
            });
            // The electron is added to the ring part at (ra, 0, 0), so it rides with that ring's
            // motion.
            builder.addEllipsoid(ra, 0, 0, 1f, 1f, 1f, 10, 8,
                    (u, v, p, out) -> {
                        ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo, 0.8f));
                        out[3] = 1f;
                    });
        }
        builder.beginPart("core", null, 0, -17f, 0, 0, 0, 0);
        builder.addEllipsoid(0, 0, 0, 2.2f, 2.2f, 2.2f, 12, 8, (u, v, p, out) -> {
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo, 0.5f));
            out[3] = 0.35f;
        });
    }

    private static void drawGalaxy(ModelBuilder builder) {
        // A slightly tilted parent. The spinning wheel below it is its child, so the tilt applies
        // on top of the wave.
        builder.beginPart("tilt", null, 0, -13f, 0, 0.2f, 0, 0.12f);
        builder.beginPart("wheel", "tilt", 0, 0, 0, 0, 0, 0).addWave('S', 0, 0.014f, 0);
        builder.addQuadXZ(-18, -18, 18, 18, 0, (u, v, p, out) -> {
            // Normalises the quad to [-1, 1] on both axes, so r = 1 at the edge midpoints.
            float x = (u - 0.5f) * 2f;
            float z = (v - 0.5f) * 2f;
            float r = (float) Math.hypot(x, z);
            float theta = (float) Math.atan2(z, x) / TAU;
            // Two arms, because theta is doubled, twisted by r·2.3 into a spiral. At r = 0, theta
            // = 0 gives 1 and theta = 0.25 gives 0, and the 1.6 power narrows the arms.
            float arms = (float) Math.pow(0.5 + 0.5 * Math.cos((theta * 2f + r * 2.3f)
                    * TAU), 1.6);
            float nebula = 0.5f + 0.5f * ShaderMath.fbm3(x * 6f + 3f, z * 6f, 0, 3);
            // The disk is an annulus that fades in over r 0.08–0.26 and out over 0.72–1, leaving
            // room for the bulge.
            float disk = (0.2f + arms * (0.45f + 0.75f * nebula))
                    * (ShaderMath.smoothstep(1f, 0.72f, r) * ShaderMath.smoothstep(0.08f, 0.26f, r));
            // A Gaussian core. At r = 0.22 it is about 0.38.
            float bulge = (float) Math.exp(-r * r / 0.05f);
            // Stars use a 40 × 40 grid over the quad, with at most one star per cell.
            float gx = u * 40f;
            float gz = v * 40f;
            int cellX = (int) gx;
            int cellZ = (int) gz;
            // A cell gets a star only when its hash falls below the threshold. The threshold runs
            // from 0.22 to 0.77 with arm strength, so stars cluster in the arms.
            float threshold = 0.22f + 0.55f * arms;
            float starChance = ShaderMath.hashUnit(cellX, cellZ * 3 + 1);
            float starMask = 0f;
            if (starChance < threshold) {
                // Separate hash offsets for the star's x, z and size keep them from matching the
                // spawn chance.
                float ox = ShaderMath.hashUnit(cellX + 5, cellZ);
                float oz = ShaderMath.hashUnit(cellX, cellZ + 7);
                // The star centre is jittered to between 0.3 and 0.7 of the cell on each axis.
                float d = (float) Math.hypot(gx - cellX - 0.3f - 0.4f * ox,
                        gz - cellZ - 0.3f - 0.4f * oz);
                float size = 0.26f + 0.16f * ShaderMath.hashUnit(cellX + 1, cellZ + 2);
                starMask = ShaderMath.smoothstep(size, 0.05f, d)
                        * ShaderMath.smoothstep(1f, 0.85f, r);
            }
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo,
                    ShaderMath.clamp01(bulge + 0.85f * arms * nebula)));
            ShaderMath.lerpInto(out, WHITE, ShaderMath.clamp01(starMask + bulge));
            out[3] = ShaderMath.clamp01(0.95f * disk + bulge + starMask);
        });
    }

    private static void drawBlades(ModelBuilder builder) {
        builder.beginPart("orbit", null, 0, -15f, 0, 0, 0, 0).addWave('S', 0, 0.07f, 0);
        ModelBuilder.Shader bladeShader = (u, v, p, out) -> {
            // Maps the panel to 3.6 × 11.4 units, which is the panel size built below (2·1.8 by
            // 2·5.7), so distances are in world units.
            float bx = (u - 0.5f) * 3.6f;
            float by = (v - 0.5f) * 11.4f;
            // A blade distance, negative inside. The half-width is 0.62 and narrows to 0 between
            // by = 3.8 and 5.4 to form the tip, and the blade spans by from -2.5 to 5.4.
            float blade = Math.max(Math.abs(bx) - 0.62f * ShaderMath.clamp01((5.4f - by) / 1.6f),
                    Math.max(-2.5f - by, by - 5.4f));
            // guard, grip and pommel
            float hilt = Math.min(Math.min(Math.max(Math.abs(bx) - 1.5f, Math.abs(by + 2.85f) - 0.32f),
                    Math.max(Math.abs(bx) - 0.3f, Math.max(-5f - by, by + 2.6f))),
                    (float) Math.hypot(bx, by + 5.1f) - 0.5f);
            // min joins blade and hilt into one shape.
            float dist = Math.min(blade, hilt);
            float shine = ShaderMath.smoothstep(0.3f, 0f, Math.abs(bx));
            // The part with the smaller distance decides the colour: the hilt takes uvTo, and the
            // blade takes uvFrom with a white streak within 0.3 of its centreline.
            ShaderMath.copyVec3(out, hilt < blade ? p.uvTo
                    : ShaderMath.lerpVec(p.uvFrom, WHITE, 0.65f * shine));
            out[3] = ShaderMath.clamp01(ShaderMath.edgeFalloff(dist, 0.08f) + 0.3f
                    * ShaderMath.smoothstep(1f, 0f, dist));
        };
        // Three swords at 120° steps on radius 12.5.
        for (int i = 0; i < 3; i++) {
            double a = Math.PI * 2 * i / 3.0;
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            float cx = 12.5f * cos;
            float cz = 12.5f * sin;
            // The first panel runs along the tangent (sin, -cos). For i = 0 it spans z from -1.8
            // to 1.8 at x = 12.5.
            float p0x = cx + sin * 1.8f;
            float p0z = cz - cos * 1.8f;
            float p1x = cx - sin * 1.8f;
            float p1z = cz + cos * 1.8f;
            // Corners are given as bottom, bottom, top, top, as (x, y, z) triples.
            builder.addPanel(new float[]{p0x, -5.7f, p0z, p1x, -5.7f, p1z, p1x, 5.7f, p1z,
                            p0x, 5.7f, p0z}, bladeShader);
            // The second panel runs along the radial direction (cos, sin), crossing the first so
            // the sword shows from any side.
            float q0x = cx - cos * 1.8f;
            float q0z = cz - sin * 1.8f;
            float q1x = cx + cos * 1.8f;
            float q1z = cz + sin * 1.8f;
            builder.addPanel(new float[]{q0x, -5.7f, q0z, q1x, -5.7f, q1z, q1x, 5.7f, q1z,
                            q0x, 5.7f, q0z}, bladeShader);
        }
    }

    // === Storm particles ===========================================

    private static void drawLightning(ModelBuilder builder) {
        builder.beginPart("ring", null, 0, -0.3f, 0, 0, 0, 0);
        builder.addQuadXZ(-14, -14, 14, 14, 0, (u, v, p, out) -> {
            // World units on a 28-unit quad.
            float x = (u - 0.5f) * 28f;
            float z = (v - 0.5f) * 28f;
            float r = (float) Math.hypot(x, z);
            float theta = (float) Math.atan2(z, x) / TAU;
            // The seed only changes when intensity crosses a multiple of 2, so the bolt shape
            // jumps rather than drifting. For example, intensity 5 gives seed 2.
            float seed = (float) Math.floor(p.intensity / 2f);
            // Two noise layers along the angle displace the ring radially, with amplitudes 1.2 and
            // 0.5.
            float jitter = 1.2f * ShaderMath.gradientNoise2(theta * 44f, seed * 7.3f)
                    + 0.5f * ShaderMath.gradientNoise2(theta * 120f, seed * 3.1f);
            // The jittered ring is at radius 11.2. Its antialiasing width is the texel step
            // converted to world units with the quad's 28-unit size.
            float zap = bandFalloff(Math.abs(r - 11.2f - jitter), 0.2f, p.stepU * 28f);
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo, zap));
            // The soft glow follows the undisplaced radius 11.2, within 2.6 units, not the
            // jittered line.
            out[3] = ShaderMath.clamp01(zap + 0.3f * ShaderMath.smoothstep(2.6f, 0f, Math.abs(r - 11.2f)));
        });
        // A cylinder of radius 11.2 from y = -12 to 0, standing on the ring.
        builder.addRevolved(new float[]{11.2f, -12f, 11.2f, 0}, 28, (u, v, p, out) -> {
            // Divides by 3 instead of 2, so the vertical bolts reshuffle at a different pace from
            // the ring.
            float seed = (float) Math.floor(p.intensity / 3f);
            // Seven vertical lanes around the cylinder.
            int band = (int) Math.floor(u * 7f);
            // A lane draws a bolt only when its hash exceeds 0.62, and the choice changes whenever
            // seed does.
            boolean alive = ShaderMath.hashUnit(band, (int) seed) > 0.62f;
            float wobble = 0.22f * ShaderMath.gradientNoise2(v * 9f + band * 3f, seed * 5f)
                    + 0.08f * ShaderMath.gradientNoise2(v * 30f, seed + band);
            // The offset of u from the lane centre, after wobble, is scaled by one lane's arc
            // length (TAU·11.2/7 ≈ 10.05 units), so the 0.18 half-width is in world units.
            float d = Math.abs(u * 7f - band - 0.5f - wobble) * TAU * 11.2f / 7f;
            float bolt = bandFalloff(d, 0.18f, p.stepU * TAU * 11.2f) * (alive ? 1f : 0f);
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo, 0.7f * bolt));
            // The bolt fades in over v from 0 to 0.3, and the halo of live lanes grows with v.
            out[3] = ShaderMath.clamp01(bolt * ShaderMath.smoothstep(0f, 0.3f, v)
                    + 0.22f * (alive ? 1f : 0f) * ShaderMath.smoothstep(1.4f, 0f, d) * v);
        });
    }

    private static void drawTornado(ModelBuilder builder) {
        // Lane 1 is a copy scaled to 70% whose wave value has the opposite sign.
        for (int lane = 0; lane < 2; lane++) {
            float scale = lane == 0 ? 1f : 0.7f;
            builder.beginPart("wind" + lane, null, 0, 0, 0, 0, 0, 0)
                    .addWave('S', 0, lane == 0 ? 0.16f : -0.11f, 0);
            // Five (radius, y) points narrowing from 13.5 at y = -32 to 3.6 at y = 0, scaled per
            // lane.
            builder.addRevolved(new float[]{13.5f * scale, -32f, 10.2f * scale, -22f,
                            7.2f * scale, -12f, 4.8f * scale, -4f, 3.6f * scale, 0},
                    24, (u, v, p, out) -> {
                        // Four diagonal stripes around the funnel, slanted by v·2.2. The cube
                        // narrows each stripe.
                        float streak = (float) Math.pow(0.5 + 0.5 * Math.sin((u * 4f
                                + v * 2.2f) * TAU), 3.0);
                        // The noise is scrolled along v by intensity, so the body texture moves
                        // while the stripes stay put.
                        float body = 0.6f + 0.4f * ShaderMath.fbm2(u * 6f,
                                v * 4f - p.intensity * 0.06f, 2);
                        ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo, streak));
                        // Fades out over the first and last 12% of v, so neither funnel end shows
                        // a hard rim.
                        out[3] = (0.05f + 0.5f * streak * body)
                                * ShaderMath.smoothstep(0f, 0.12f, v)
                                * ShaderMath.smoothstep(1f, 0.88f, v);
                    });
        }
    }

    // Cross-section of a thin ring: a circle of the given tube radius around (radius, 0).
    private static float[] circleOutline(float radius, float tube) {
        // Nine (radius, y) points. The last (a = 2π) repeats the first so the loop closes. A new
        // array is returned on every call.
        float[] out = new float[18];
        for (int i = 0; i <= 8; i++) {
            double a = Math.PI * 2 * i / 8.0;
            out[i * 2] = radius + tube * (float) Math.cos(a);
            out[i * 2 + 1] = tube * (float) Math.sin(a);
        }
        return out;
    }

    // Two crossed vertical panels centred at (x, z): one tangential, one radial.
    private static void addCapsule(ModelBuilder builder, float x, float z, float halfWidth,
                                   float y0, float y1, ModelBuilder.Shader shader) {
        // The centre must lie off the vertical axis, because r is a divisor. (ax, az) is the unit
        // radial direction.
        float r = (float) Math.hypot(x, z);
        float ax = x / r;
        float az = z / r;
        // This panel runs along the tangent (az, -ax), 2·halfWidth wide and from y0 to y1.
        float[] left = new float[]{x + az * halfWidth, y0, z - ax * halfWidth, x - az * halfWidth, y0,
                z + ax * halfWidth, x - az * halfWidth, y1, z + ax * halfWidth, x + az * halfWidth, y1,
                z - ax * halfWidth};
        builder.addPanel(left, shader);
        // This panel runs along the radial direction (ax, az), at a right angle to the first.
        float[] right = new float[]{x - ax * halfWidth, y0, z - az * halfWidth, x + ax * halfWidth, y0,
                z + az * halfWidth, x + ax * halfWidth, y1, z + az * halfWidth, x - ax * halfWidth, y1,
                z - az * halfWidth};
        builder.addPanel(right, shader);
    }

    private static void drawOrbs(ModelBuilder builder) {
        for (int i = 0; i < 3; i++) {
            // Radii 11.5, 10.6 and 9.7, heights -8, -17 and -26, and tilts -0.14, 0 and 0.14, so
            // the three orbits are stacked and spread apart.
            float r = 11.5f - 0.9f * i;
            boolean up = i % 2 == 0;
            builder.beginPart("tilt" + i, null, 0, -8 - 9 * i, 0, 0.14f * (i - 1),
                    TAU * i / 3f, 0);
            builder.beginPart("orbit" + i, "tilt" + i, 0, 0, 0, 0, 0, 0)
                    .addWave('S', 0, up ? 0.07f : -0.085f, i * 2.1f);
            builder.addRevolved(circleOutline(r, 0.22f), 40, (u, v, p, out) -> {
                // The trail is u^6 mirrored by `up`, so it pairs with the opposite-sign wave. It
                // is 1 at one end and about 0.016 halfway around.
                float fade = (float) Math.pow(1f - (up ? u : 1f - u), 6.0);
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo, 0.5f * fade));
                out[3] = 0.8f * fade;
            });
            // A faint halo sphere of radius 2.5 around a solid core of radius 1.4, both centred on
            // the orbit at (r, 0, 0).
            builder.addEllipsoid(r, 0, 0, 2.5f, 2.5f, 2.5f, 12, 8, (u, v, p, out) -> {
                ShaderMath.copyVec3(out, p.uvFrom);
                out[3] = 0.28f;
            });
            builder.addEllipsoid(r, 0, 0, 1.4f, 1.4f, 1.4f, 12, 8, (u, v, p, out) -> {
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo, 0.7f));
                out[3] = 1f;
            });
        }
    }

    private static void drawDna(ModelBuilder builder) {
        builder.beginPart("helix", null, 0, 0, 0, 0, 0, 0).addWave('S', 0, 0.03f, 0);
        int segments = 44;
        for (int strand = 0; strand < 2; strand++) {
            boolean a = strand == 0;
            // Four floats per sample: x, y, z and a fourth value fixed at 0.42.
            float[] path = new float[(segments + 1) * 4];
            for (int s = 0; s <= segments; s++) {
                // Two full turns over the 44 segments. The second strand adds half a turn, so it
                // sits opposite the first.
                double turn = Math.PI * 2 * ((double) s / segments * 2.0 + (a ? 0.0 : 0.5));
                path[s * 4] = 9.6f * (float) Math.cos(turn);
                // Descends from y = -1 to y = -32.5.
                path[s * 4 + 1] = -1f - 31.5f * s / segments;
                path[s * 4 + 2] = 9.6f * (float) Math.sin(turn);
                path[s * 4 + 3] = 0.42f;
            }
            builder.addTube(path, 6, (u, v, p, out) -> {
                // Sixteen bright beads along each strand. The sixth power keeps them narrow.
                float bead = (float) Math.pow(0.5 + 0.5 * Math.sin(v * TAU * 16f), 6.0);
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(a ? p.uvFrom : p.uvTo, WHITE, 0.7f * bead));
                // Alpha fades over the first and last 8% of v.
                out[3] = (0.55f + 0.45f * bead) * ShaderMath.smoothstep(0f, 0.08f, v)
                        * ShaderMath.smoothstep(1f, 0.92f, v);
            });
        }
    }

    private static void drawStarcrown(ModelBuilder builder) {
        builder.beginPart("crown", null, 0, -37.5f, 0, 0, 0, 0).addWave('S', 0, 0.05f, 0);
        ModelBuilder.Shader blob = (u, v, p, out) -> {
            float gx = (u - 0.5f) * 2f;
            float gz = (v - 0.5f) * 2f;
            // 2π/5, one star point's angular sector.
            double sector = 1.2566370614359172;
            // The argument order (gx, -gz) puts angle zero along -gz, which fixes where one point
            // faces.
            double a = Math.atan2(gx, -gz);
            // Folds any angle, including negative ones, into [0, sector).
            a = (a % sector + sector) % sector;
            // Angular distance to the nearest point direction, in [0, sector/2].
            double span = Math.min(a, sector - a);
            // The polar equation of the straight edge between a tip at radius 1 and an inner
            // vertex at radius 0.45. span = 0 gives s1 = 1, and span = sector/2 gives 0.45.
            float s1 = (float) (0.45 * Math.sin(sector / 2) / (Math.sin(span)
                    + 0.45 * Math.sin(sector / 2 - span)));
            float rr = (float) Math.hypot(gx, gz);
            // Scaled by 0.9, so tips reach 0.9 and notches 0.405. dist is negative inside the
            // star.
            float dist = rr - 0.9f * s1;
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo,
                    0.75f * ShaderMath.smoothstep(0.45f, 0f, rr)));
            out[3] = ShaderMath.clamp01(ShaderMath.edgeFalloff(dist, 0.05f) + 0.3f * ShaderMath.smoothstep(0.3f, 0f, dist));
        };
        // Five stars at radius 7.2, 72° apart, each on a 3.8 × 3.8 capsule.
        for (int i = 0; i < 5; i++) {
            double a = Math.PI * 2 * i / 5.0;
            float ray = 7.2f;
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            addCapsule(builder, ray * cos, ray * sin, 1.9f, -1.9f, 1.9f, blob);
        }
        // A thin ring through the star centres ties them together.
        builder.addRevolved(circleOutline(7.2f, 0.12f), 36, (u, v, p, out) -> {
            ShaderMath.copyVec3(out, p.uvTo);
            out[3] = 0.45f;
        });
    }

    private static void drawLove(ModelBuilder builder) {
        builder.beginPart("orbit", null, 0, -20f, 0, 0, 0, 0).addWave('S', 0, 0.045f, 0);
        ModelBuilder.Shader blob = (u, v, p, out) -> {
            // Maps the panel to [-1.25, 1.25]. y runs opposite to v and is shifted by 0.42·2.5 to
            // centre the heart.
            float x = (u - 0.5f) * 2.5f;
            float y = (0.42f - v) * 2.5f;
            // implicit heart curve: negative inside
            float f = (float) Math.pow(x * x + y * y - 1.0, 3.0) - x * x * y * y * y;
            ShaderMath.copyVec3(out, p.uvFrom);
            // The colour shifts toward uvTo deeper inside, as f goes from -0.1 to -0.9.
            ShaderMath.lerpInto(out, p.uvTo, 0.7f * ShaderMath.smoothstep(-0.1f, -0.9f, f));
            // f is scaled by 0.4 before the edge falloff, and the glow is trimmed to within about
            // 1.6 of the centre.
            out[3] = ShaderMath.clamp01(ShaderMath.edgeFalloff(f * 0.4f, 0.05f)
                    + 0.3f * ShaderMath.smoothstep(1.3f, 0f, (float) Math.hypot(x, y - 0.2f))
                    * ShaderMath.smoothstep(1.6f, 0.9f, (float) Math.hypot(x, y)));
        };
        // Three hearts 120° apart on radius 12.5, each on a 5.6 × 5.6 capsule.
        for (int i = 0; i < 3; i++) {
            double angle = Math.PI * 2 * i / 3.0;
            float r = 12.5f;
            addCapsule(builder, r * (float) Math.cos(angle), r * (float) Math.sin(angle),
                    2.8f, -2.8f, 2.8f, blob);
        }
    }

    private static void drawScanner(ModelBuilder builder) {
        builder.beginPart("scan", null, 0, 0, 0, 0, 0, 0);
        // A cylinder of radius 10.5 from y = -34 to 0.
        builder.addRevolved(new float[]{10.5f, -34f, 10.5f, 0}, 32, (u, v, p, out) -> {
            // The beam centre moves along v between 0.04 and 0.96. Multiplying by 34 puts dist in
            // world units.
            float dist = Math.abs(v - (0.5f + 0.46f * ShaderMath.sin(p.intensity * 0.045f))) * 34f;
            float beam = bandFalloff(dist, 0.35f, p.stepV * 34f);
            // The hex grid is shown only near the beam, fading out by 7 units away.
            float gridMask = ShaderMath.smoothstep(0.07f, 0.02f, hexDistance(u * 26f, v * 14f))
                    * ShaderMath.smoothstep(7f, 0f, dist);
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo, beam));
            out[3] = ShaderMath.clamp01(beam + 0.5f * gridMask
                    + 0.1f * ShaderMath.smoothstep(9f, 0f, dist));
        });
        // A floor glow on a 25-unit quad. Its band sits at radius 10.5, under the cylinder wall.
        builder.addQuadXZ(-12.5f, -12.5f, 12.5f, 12.5f, -0.2f, (u, v, p, out) -> {
            float r = (float) Math.hypot(u - 0.5f, v - 0.5f) * 25f;
            ShaderMath.copyVec3(out, p.uvFrom);
            out[3] = 0.5f * bandFalloff(Math.abs(r - 10.5f), 0.2f, p.stepU * 25f);
        });
    }

    private static void drawVortex(ModelBuilder builder) {
        builder.beginPart("swirl", null, 0, -0.3f, 0, 0, 0, 0).addWave('S', 0, -0.035f, 0);
        builder.addQuadXZ(-16, -16, 16, 16, 0, (u, v, p, out) -> {
            // Normalised to [-1, 1].
            float x = (u - 0.5f) * 2f;
            float z = (v - 0.5f) * 2f;
            float r = (float) Math.hypot(x, z);
            // Three spiral arms, with the angle multiplied by 3, twisted by r·2.6. The 2.2 power
            // narrows them.
            float arm = (float) Math.pow(0.5 + 0.5 * Math.cos(((float) Math.atan2(z, x) / TAU * 3f
                    + r * 2.6f) * TAU), 2.2);
            // Ranges over 0.44–1.0. Its phase falls with r, so the pulse rings vary with radius
            // and move as intensity changes.
            float breathe = 0.72f + 0.28f * ShaderMath.sin(p.intensity * 0.08f - r * 6f);
            // Reversed compared with most presets: uvTo at the centre and uvFrom at the rim.
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvTo, p.uvFrom,
                    ShaderMath.smoothstep(0.15f, 0.75f, r)));
            ShaderMath.lerpInto(out, WHITE, 0.5f * ShaderMath.exp(-r * r / 0.03f));
            // The bright core term is added after the outer fade, so the centre stays opaque.
            out[3] = ShaderMath.clamp01((0.1f + 0.85f * arm * breathe)
                    * ShaderMath.smoothstep(1f, 0.8f, r) + ShaderMath.exp(-r * r / 0.02f));
        });
        builder.beginPart("rise", null, 0, 0, 0, 0, 0, 0).addWave('S', 0, 0.02f, 0);
        // A cone from radius 9 at y = -15 to 11.5 at y = 0.
        builder.addRevolved(new float[]{9f, -15f, 11.5f, 0}, 24, (u, v, p, out) -> {
            // Eighteen streak columns around the cone.
            int col = (int) Math.floor(u * 18f);
            // Each column gets its own rate, 0.012–0.024 per intensity unit when hashUnit lies in
            // [0, 1], and its own start offset.
            float speed = 0.012f + 0.012f * ShaderMath.hashUnit(col, 1);
            float offset = ShaderMath.hashUnit(col, 2);
            float yy = p.intensity * speed + offset;
            // Keeps the fractional part, so each streak wraps and repeats.
            yy = yy - (float) Math.floor(yy);
            // The streak head sits at v = 1 - yy, so it moves from v = 1 toward 0 as yy grows.
            float d = Math.abs(v - (1f - yy));
            float streak = ShaderMath.smoothstep(0.07f, 0f, d)
                    * ShaderMath.smoothstep(0.5f, 0.15f, Math.abs(u * 18f - col - 0.5f));
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(p.uvFrom, p.uvTo, 0.6f));
            out[3] = streak * ShaderMath.smoothstep(0f, 0.4f, v);
        });
    }
}
