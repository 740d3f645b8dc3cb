/*
 * Defines the headband cosmetics: a fixed list of style records, each pairing two palette colours,
 * flags and a rarity with a procedural cloth shader, and a builder that turns one record into a
 * registry entry. buildBand builds a ring from the rounded-square cross-section in lathePoint,
 * adds a crest for the tiara and a knot with two hanging ends for records with tails, then bakes
 * an atlas from the record's colours and flags and wraps it all in a CosmeticEntry. Each shader
 * reads a surface point (u, v) and a context holding the two palette colours, a label, a step size
 * and an animation intensity, and writes its colour into o. Shared helpers supply a common fabric
 * base, a wrapped u centred on u = 0.75, and a font cache keyed by label.
 */
package de.lormeren;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Headband styles. Each band is listed as data with its palette, traits,
 * rarity and cloth shader, and is built into a cosmetic entry on demand.
 */
final class BandStyles {

    /* ==== BAND MATH ==== */

    private static final float TWO = 2.0F;
    /**
     * Passed to ModelBuilder, and reused by textShader so the glyph edge softness narrows as the
     * text scale grows.
     */
    private static final float MODEL_SCALE = 14.0F;
    private static final float TAU = (float)(Math.PI * 2);
    private static final float HALF_PI = (float)(Math.PI / 2);
    /**
     * Default leg values placed in the profile array by buildBand; the tiara uses 2.2 and 3.2
     * instead.
     */
    private static final float SHORT_LEG = 1.45F;
    private static final float LONG_LEG = 3.85F;
    /**
     * Outer offset of the straight sides in lathePoint; it equals halfWidth plus ARC_RADIUS (3.92
     * + 0.7), so each corner arc starts and ends flush with the straight sides.
     */
    private static final float TIP_HEIGHT = 4.62F;
    private static final float ARC_RADIUS = 0.7F;
    /**
     * Stretch applied to u by the pattern shaders; tiled shaders divide it by their tile count, so
     * one skull tile of 15 spans about 2.38 units across.
     */
    private static final float UV_SPAN = 35.75823F;
    /**
     * Shared by many shaders as blend targets; nothing may write into them, or every later shader
     * call would see the change.
     */
    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};
    private static final float[] BLACK = {0.0F, 0.0F, 0.0F};
    /**
     * Shared by every shader call, which may run on several threads, hence the concurrent map;
     * keyed by the context label.
     */
    private static final Map<String, VectorFont> FONT_CACHE = new ConcurrentHashMap<>();

    /**
     * One band style: a shader plus the palette, texture traits and rarity it
     * declares.
     */
    record BandEntry(String id, int color, int color2, int colors, boolean lettered,
            boolean light, boolean animated, boolean tails, CosmeticRarity rarity,
            ModelBuilder.Shader cloth) {
    }

    /** The band catalogue. */
    static final List<BandEntry> BANDS = List.of(
            new BandEntry("text", 0x1B1D24, 0xFFFFFF, 2, true, false, false, true,
                    CosmeticRarity.EPIC, BandStyles::textShader),
            new BandEntry("led", 0x0B0D12, 0x39FF7A, 2, true, true, true, false,
                    CosmeticRarity.LEGENDARY, BandStyles::ledShader),
            new BandEntry("classic", 0xE53935, 0xFFFFFF, 2, false, false, false, false,
                    CosmeticRarity.COMMON, BandStyles::classicShader),
            new BandEntry("ninja", 0x1F2A44, 0xC9D2DC, 2, false, false, false, true,
                    CosmeticRarity.RARE, BandStyles::ninjaShader),
            new BandEntry("hachimaki", 0xF4F1E8, 0xD7263D, 2, false, false, false, true,
                    CosmeticRarity.RARE, BandStyles::hachimakiShader),
            new BandEntry("camo", 0x556B2F, 0x2E3A1C, 2, false, false, false, true,
                    CosmeticRarity.COMMON, BandStyles::camoShader),
            new BandEntry("flames", 0x17120F, 0xFF7A1A, 2, false, false, false, true,
                    CosmeticRarity.RARE, BandStyles::flamesShader),
            new BandEntry("rainbow", 0xFF5A5A, 0x5A8CFF, 0, false, false, true, false,
                    CosmeticRarity.EPIC, BandStyles::rainbowShader),
            new BandEntry("tiara", 0xF4C542, 0x4DD0FF, 2, false, false, false, false,
                    CosmeticRarity.EPIC, BandStyles::tiaraShader),
            new BandEntry("neon", 0x12141C, 0x29E5FF, 2, false, true, true, false,
                    CosmeticRarity.LEGENDARY, BandStyles::neonShader),
            new BandEntry("stars", 0x1F2A5C, 0xF4C542, 2, false, false, false, true,
                    CosmeticRarity.RARE, BandStyles::starsShader),
            new BandEntry("skulls", 0x16171C, 0xECEFF4, 2, false, false, false, true,
                    CosmeticRarity.RARE, BandStyles::skullsShader),
            new BandEntry("checker", 0x16171C, 0xFFFFFF, 2, false, false, false, false,
                    CosmeticRarity.COMMON, BandStyles::checkerShader),
            new BandEntry("stripes", 0x1E88E5, 0xFFD54F, 2, false, false, false, true,
                    CosmeticRarity.COMMON, BandStyles::stripesShader),
            new BandEntry("plain", 0x2E7DD1, 0xFFFFFF, 2, false, false, false, false,
                    CosmeticRarity.COMMON, BandStyles::plainShader),
            new BandEntry("dots", 0xD7263D, 0xFFFFFF, 2, false, false, false, true,
                    CosmeticRarity.COMMON, BandStyles::dotsShader),
            new BandEntry("zigzag", 0x16171C, 0xFFD54F, 2, false, false, false, false,
                    CosmeticRarity.COMMON, BandStyles::zigzagShader),
            new BandEntry("hearts", 0xFFFFFF, 0xFF4D7A, 2, false, false, false, true,
                    CosmeticRarity.RARE, BandStyles::heartsShader),
            new BandEntry("tiger", 0xF28C28, 0x17120F, 2, false, false, false, true,
                    CosmeticRarity.RARE, BandStyles::tigerShader),
            new BandEntry("bolt", 0x1A2036, 0xFFE94D, 2, false, false, false, false,
                    CosmeticRarity.RARE, BandStyles::boltShader),
            new BandEntry("carbon", 0x30343C, 0xE53935, 2, false, false, false, false,
                    CosmeticRarity.RARE, BandStyles::carbonShader),
            new BandEntry("galaxy", 0x1A1040, 0xB57BFF, 2, false, false, true, true,
                    CosmeticRarity.EPIC, BandStyles::galaxyShader),
            new BandEntry("waves", 0x1E88E5, 0xFFFFFF, 2, false, false, true, false,
                    CosmeticRarity.EPIC, BandStyles::wavesShader),
            new BandEntry("equalizer", 0x0B0D12, 0x39FF7A, 2, false, true, true, false,
                    CosmeticRarity.LEGENDARY, BandStyles::equalizerShader),
            new BandEntry("lava", 0x241A18, 0xFF6A1E, 2, false, true, true, false,
                    CosmeticRarity.LEGENDARY, BandStyles::lavaShader));

    private BandStyles() {
    }

    /** Build one band style into a registry entry. */
    static CosmeticEntry buildBand(BandEntry b) {
        // One builder per call gathers the ring, optional crest and knot, then yields the atlas
        // and definition from those parts.
        ModelBuilder builder = new ModelBuilder(MODEL_SCALE);
        // The tiara is chosen by its id rather than a record flag; it gets different profile
        // values and a crest.
        boolean tiara = b.id().equals("tiara");
        builder.beginPart("band", null, 0, 0, 0, 0, 0, 0);
        float r = 5.6910987F;
        // The ring takes its cross-section from lathePoint and its surface from the record's cloth
        // shader.
        builder.addRevolvedRange(new float[]{r, tiara ? 2.2F : SHORT_LEG, r, tiara ? 3.2F : LONG_LEG},
                72, 0, 1, BandStyles::lathePoint, b.cloth());
        if (tiara) {
            addCrest(builder);
        }
        // The knot and its ends reuse the band shader, so they carry the band's own colours and
        // pattern.
        if (b.tails()) {
            addKnot(builder, b.cloth());
        }
        // Atlas options come straight from the record: animated, both palette colours and light.
        PetTexture texture = builder.createAtlasWithOptions(b.animated(), b.color(), b.color2(), b.light());
        PetDefinition definition = builder.build(b.id(), TWO, true, false, b.light(), List.of(), texture);
        // The entry repeats the light and animated flags and passes colors, lettered and rarity
        // through unchanged.
        return new CosmeticEntry(PetLoadout.ItemSlot.BAND, b.id(), b.color(), b.color2(), b.colors(),
                new CreatureModel(definition.buildModel(), definition), definition, b.light(), null, null, null, b.animated(),
                texture, null, b.lettered(), b.rarity());
    }

    // ---- Band geometry ----

    /**
     * Band cross-section: a rounded square traced by {@code v}, written to
     * {@code out[0]} and {@code out[2]}.
     */
    private static void lathePoint(float v, float[] out) {
        // halfWidth plus ARC_RADIUS equals TIP_HEIGHT, which makes the straight side and the
        // corner arc meet.
        float halfWidth = 3.9199998F;
        // Length of one side: the straight run of 2 * halfWidth (7.84) plus a quarter arc,
        // 1.0995574 being ARC_RADIUS times a quarter turn, about 8.94 in total.
        float perimeter = TWO * halfWidth + 1.0995574F;
        // Only the fractional part of v counts, so v = 1 wraps to v = 0; one unit of v covers four
        // sides, and the halfWidth offset starts v = 0 in the middle of a straight side. Example:
        // v = 0 gives arc 3.92, s 3.92 and the point (4.62, 0).
        float arc = (v - (float)Math.floor(v)) * TWO * TWO * perimeter + halfWidth;
        // Selects the side; the modulo folds the overshoot caused by the halfWidth offset back
        // onto side 0.
        int quadrant = (int)(arc / perimeter) % 4;
        // Distance along the current side, from 0 up to perimeter.
        float s = arc - (float)Math.floor(arc / perimeter) * perimeter;
        float x;
        float y;
        // The first 7.84 of a side is straight at x = TIP_HEIGHT with y from -halfWidth to
        // +halfWidth; the remainder is the rounded corner.
        if (s <= TWO * halfWidth) {
            x = TIP_HEIGHT;
            y = s - halfWidth;
        } else {
            // Arc length over radius gives the corner angle, from 0 to a quarter turn.
            float angle = (s - TWO * halfWidth) / ARC_RADIUS;
            x = halfWidth + ARC_RADIUS * (float)Math.cos(angle);
            y = halfWidth + ARC_RADIUS * (float)Math.sin(angle);
        }
        // Rotate the side segment by a quarter turn per quadrant.
        for (int i = 0; i < quadrant; ++i) {
            // Each step maps (x, y) to (-y, x). Example: v = 0.25 gives arc 12.86, quadrant 1 and
            // s 3.92, so (4.62, 0) turns into (0, 4.62).
            float t = x;
            x = -y;
            y = t;
        }
        // Only out[0] and out[2] are written; out[1] is left as the caller set it.
        out[0] = x;
        out[2] = y;
    }

    /** Knot at the back of the band with its two hanging ends. */
    private static void addKnot(ModelBuilder builder, ModelBuilder.Shader shader) {
        builder.beginPart("knot", "band", 0, 2.65F, 4.97F, 0, 0, 0);
        // The knot samples a narrow strip of the band shader around u = 0.25 (0.24 to 0.26), so it
        // shows the band colours without the full pattern spread.
        builder.addEllipsoid(0, 0, 0, 0.95F, 0.8F, 0.7F, 8, 6, (u, v, c, o) ->
                shader.shade(0.25F + (u - 0.5F) * 0.02F, 0.3F + 0.4F * v, c, o));
        // i takes only -1 and 1, one pass per hanging end.
        for (int i = -1; i <= 1; i += 2) {
            // Copied into a fresh local because the lambdas below may only capture effectively
            // final variables, which the loop counter is not.
            int side = i;
            // The end with side > 0 hangs longer, 6.4 against 5.2, so the two ends are uneven.
            float drop = side > 0 ? 6.4F : 5.2F;
            // Each end is a child of the knot, mirrored by side in its offset and tilt, with two
            // waves whose last argument also scales with side.
            builder.beginPart(side > 0 ? "end_l" : "end_r", "knot",
                            side * 0.3F, 0.2F, 0.3F, 0.5F, 0, -0.32F * side)
                    .addWave('x', 0.13F, 0.11F, side)
                    .addWave('z', 0.1F, 0.083F, side * TWO);
            // Flat quad from x -0.8 to 0.8 and from 0 to drop; its shader swaps roles so the end's
            // u feeds the band's v.
            builder.addPanel(new float[]{-0.8F, 0, 0, 0.8F, 0, 0, 0.8F, drop, 0, -0.8F, drop, 0}, (u, v, c, o) -> {
                // Samples the band near u = 0.28 on one end and 0.20 on the other, so the ends
                // differ slightly.
                shader.shade(0.25F + (side > 0 ? 0.03F : -0.05F) + v * 0.02F, u, c, o);
                // Brightness ripples along the length between 0.72 and 1.0.
                ShaderMath.scaleInPlace(o, 0.86F + 0.14F * ShaderMath.sin(v * 9.0F + side));
                // Alpha fades past a cut line running from v 0.86 to 1.0 that slants across u in
                // opposite directions per end, giving a diagonal tip softened by c.stepV.
                o[3] = ShaderMath.edgeFalloff(v - (0.86F + 0.14F * (side > 0 ? u : 1 - u)), c.stepV);
            });
        }
    }

    /**
     * Signed offset of u from 0.75, wrapped to at most half a turn either way and scaled by
     * UV_SPAN: u = 0.8 gives about 1.79, u = 0.2 gives d = -0.55, rounded to -1, so 0.45 * 35.76 ≈
     * 16.09.
     */
    private static float wrapU(float u) {
        float d = u - 0.75F;
        return (d - Math.round(d)) * UV_SPAN;
    }

    /**
     * Centres v: 0 maps to -1.2, 0.5 to 0 and 1 to 1.2.
     */
    private static float scaledV(float v) {
        return (v - 0.5F) * 2.3999999F;
    }

    /**
     * Common fabric: the given colour is scaled by fine noise and a sine ripple across v, then
     * darkened by up to 20% where v lies within 0.14 of either edge.
     */
    private static void baseShade(float u, float v, float[] base, ModelBuilder.ShaderContext c, float[] o) {
        ShaderMath.copyVec3(o, base);
        ShaderMath.scaleInPlace(o, 0.9F + 0.08F * ShaderMath.gradientNoise2(u * 420.0F, v * 30.0F)
                + 0.06F * ShaderMath.sin(v * 60.0F));
        ShaderMath.scaleInPlace(o, 1 - 0.2F * ShaderMath.smoothstep(0.14F, 0, Math.min(v, 1 - v)));
    }

    private static VectorFont cachedFont(String label) {
        // The whole cache is dropped once it holds more than 32 labels, bounding memory at the
        // cost of rebuilding fonts; a null label would make computeIfAbsent throw.
        if (FONT_CACHE.size() > 32) {
            FONT_CACHE.clear();
        }
        return FONT_CACHE.computeIfAbsent(label, VectorFont::new);
    }

    private static void textShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        // Two rules sit where |v - 0.5| is 0.4, reaching 0.035 either side; distance and softness
        // are both scaled into scaledV units.
        float ruleEdge = Math.abs(Math.abs(v - 0.5F) - 0.4F) - 0.035F;
        ShaderMath.lerpInto(o, c.uvTo, 0.85F * ShaderMath.edgeFalloff(ruleEdge * 2.3999999F, c.stepV * 2.3999999F));
        VectorFont font = cachedFont(c.label);
        // A label with no width leaves only the rules.
        if (font.getWidth() <= 0) {
            return;
        }
        // Text is drawn up to 1.42 times but shrinks to fit long labels: width 10 gives 21 / 10.3
        // ≈ 2.04, capped to 1.42, while width 20 gives about 1.03.
        float scale = Math.min(1.42F, 21.0F / (font.getWidth() + 0.3F));
        // The glyph field is sampled in label units, centred on u = 0.75, so larger scales spread
        // the text wider around the ring.
        float distance = font.distanceTo(wrapU(u) / scale, scaledV(v) / scale + 0.5F, 0.5F);
        // Strokes are thickened by 0.115 before the falloff.
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(distance - 0.115F, 1 / (MODEL_SCALE * scale)));
        o[3] = 1;
    }

    private static void ledShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        VectorFont font = cachedFont(c.label);
        float pitch = 0.29999998F;
        float maxCenter = pitch * 6.0F;
        // The scroll period is at least one full turn and longer for wide labels: width 10 gives
        // 11.6 * 1.8 ≈ 20.9, so UV_SPAN 35.76 wins, while width 30 gives about 56.9.
        float period = Math.max(UV_SPAN, (font.getWidth() + 1.6F) * maxCenter);
        // Intensity shifts the text along u, which scrolls it.
        float unitX = u * UV_SPAN + c.intensity * 0.32F;
        float column = (float)Math.floor(unitX / pitch);
        // Eight rows across the band; only rows 1 to 6 carry text, leaving the outer two dark.
        float row = (float)Math.floor(v * 8.0F);
        // Distance from the centre of this dot's cell, in cell units.
        float dist = (float)Math.hypot(unitX / pitch - column - 0.5F, v * 8.0F - row - 0.5F);
        // Each dot is lit or unlit as a whole: the font is sampled at the dot centre, wrapped by
        // the scroll period, and the dot lights when that point lies within 0.13 of a stroke.
        boolean lit = font.getWidth() > 0 && row >= 1.0F && row <= 6.0F && font.distanceTo(
                ((column + 0.5F) * pitch % period - period / 2) / maxCenter,
                (row + 0.5F - 1.0F) * pitch / maxCenter, 0.4F) < 0.13F;
        ShaderMath.copyVec3(o, c.uvFrom);
        float dot = ShaderMath.edgeFalloff(dist - 0.36F, 0.12F);
        if (lit) {
            ShaderMath.lerpInto(o, c.uvTo, dot);
            // Lit dots also get a white core of radius 0.16.
            ShaderMath.lerpInto(o, WHITE, 0.45F * ShaderMath.edgeFalloff(dist - 0.16F, 0.12F));
        } else {
            // Unlit dots show faintly, 7% of the way toward the lit colour.
            ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvFrom, c.uvTo, 0.07F), dot);
        }
        o[3] = 1;
    }

    private static void classicShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        // Fine ribbing of 90 sine cycles around the ring, dimming by up to 14%.
        ShaderMath.scaleInPlace(o, 0.93F + 0.07F * ShaderMath.sin(u * TAU * 90.0F));
        // Two stripes at |v - 0.5| = 0.2, each 0.07 half-wide.
        float ruleEdge = Math.abs(Math.abs(v - 0.5F) - 0.2F) - 0.07F;
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(ruleEdge * 2.3999999F, c.stepV * 2.3999999F));
        o[3] = 1;
    }

    private static void ninjaShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        float wu = wrapU(u);
        float wv = scaledV(v);
        // Box distance for the plate, half-size 2.9 by 0.92, negative inside.
        float face = Math.max(Math.abs(wu) - 2.9F, Math.abs(wv) - 0.92F);
        // Plate colour leans toward white near one edge and along a diagonal band, giving a sheen.
        float[] field = ShaderMath.lerpVec(c.uvTo, WHITE,
                0.25F * ShaderMath.smoothstep(0.5F, -0.9F, wv)
                        + 0.3F * ShaderMath.smoothstep(0.5F, 0, Math.abs(wu * 0.35F + wv + 0.2F)));
        // A soft dark border reaching 0.14 outside the plate is laid first, then the plate over
        // it.
        ShaderMath.lerpInto(o, BLACK, 0.5F * ShaderMath.edgeFalloff(face - 0.14F, 0.1F));
        ShaderMath.lerpInto(o, field, ShaderMath.edgeFalloff(face, 0.07F));
        // Two rings of radius 0.2 centred at wu = ±2.45.
        float ring = (float)Math.hypot(Math.abs(wu) - 2.45F, wv) - 0.2F;
        ShaderMath.lerpInto(o, BLACK, 0.55F * ShaderMath.edgeFalloff(ring, 0.07F));
        // The sum of square roots traces a four-pointed star reaching 0.78 along each axis; the
        // factor below cuts a hole of radius 0.15 at its centre.
        float star = (float)(Math.sqrt(Math.abs(wu) / 0.78F) + Math.sqrt(Math.abs(wv) / 0.78F)) - 1;
        ShaderMath.lerpInto(o, BLACK, 0.7F * ShaderMath.edgeFalloff(star * 0.4F, 0.06F)
                * (1 - ShaderMath.edgeFalloff((float)Math.hypot(wu, wv) - 0.15F, 0.05F)));
        o[3] = 1;
    }

    private static void hachimakiShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        float wu = wrapU(u);
        float wv = scaledV(v);
        // Two short bars at wu = ±2.6, 0.16 half-wide and reaching 0.7 above and below the centre.
        float stitch = Math.max(Math.abs(Math.abs(wu) - 2.6F) - 0.16F, Math.abs(wv) - 0.7F);
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(stitch, 0.07F));
        // Central disc of radius 0.86.
        float disc = (float)Math.hypot(wu, wv) - 0.86F;
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(disc, 0.07F));
        o[3] = 1;
    }

    private static void camoShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        float nx = u * UV_SPAN * 0.42F;
        float ny = v * 2.3999999F * 0.5F;
        float patches1 = ShaderMath.fbm2(nx, ny, 2);
        // The second field is offset by (31, 7) so its patches do not line up with the first.
        float patches2 = ShaderMath.fbm2(nx + 31.0F, ny + 7.0F, 2);
        baseShade(u, v, c.uvFrom, c, o);
        // The first field switches to uvTo over a narrow range, giving hard-edged blobs; the
        // second adds blobs of the base colour 30% toward white.
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.smoothstep(0.02F, 0.1F, patches1));
        ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvFrom, WHITE, 0.3F), 0.9F * ShaderMath.smoothstep(0.12F, 0.2F, patches2));
        // Applied on top of the edge darkening already done in baseShade, so these edges darken
        // further.
        ShaderMath.scaleInPlace(o, 1 - 0.2F * ShaderMath.smoothstep(0.14F, 0, Math.min(v, 1 - v)));
        o[3] = 1;
    }

    private static void flamesShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        // 22 flames around the ring; lx is the position within one.
        float tile = u * 22.0F;
        float lx = tile - (float)Math.floor(tile);
        // Each flame bends by a sine of its tile index, more strongly as v falls toward 0.
        float curve = lx + 0.35F * (1 - v) * ShaderMath.sin((float)Math.floor(tile) * TWO * 1.2F);
        // Flame length from a hash of the tile, 0.5 to 0.9 of the band height.
        float reach = 0.5F + 0.4F * ShaderMath.hashUnit((int)Math.floor(tile), 3);
        // Negative inside the flame; its half-width grows with the 0.55 power of the distance past
        // 1 - reach, so it widens quickly, then slowly.
        float flame = Math.abs(curve - 0.5F) * TWO - 1.05F * (float)Math.pow(
                ShaderMath.clamp01((v - (1 - reach)) / reach), 0.55);
        // Zero for v below 1 - reach and full after a further 0.08, so nothing shows beyond each
        // flame's length.
        float live = ShaderMath.smoothstep(1 - reach, 1 - reach + 0.08F, v);
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(flame, 0.09F) * live);
        // Core colour is uvTo moved 85% toward a fixed pale yellow, drawn 0.62 inside the flame
        // and only for v past 0.45.
        float[] inner = ShaderMath.lerpVec(c.uvTo, ShaderMath.unpackColor(0xFFE89A), 0.85F);
        ShaderMath.lerpInto(o, inner, ShaderMath.edgeFalloff(flame + 0.62F, 0.12F)
                * ShaderMath.smoothstep(0.45F, 0.9F, v));
        o[3] = 1;
    }

    private static void rainbowShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        // Neither palette colour is read; the hue runs through two cycles around the ring and
        // drifts with intensity.
        ShaderMath.copyVec3(o, ShaderMath.hsvToRgb(u * 2.0F + c.intensity * 0.006F, 0.78F, 1));
        ShaderMath.scaleInPlace(o, 0.9F + 0.08F * ShaderMath.gradientNoise2(u * 420.0F, v * 30.0F));
        ShaderMath.scaleInPlace(o, 1 - 0.22F * ShaderMath.smoothstep(0.14F, 0, Math.min(v, 1 - v)));
        o[3] = 1;
    }

    private static void tiaraShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        ShaderMath.copyVec3(o, c.uvFrom);
        // Brightens toward v = 0 and varies slightly with three cycles around u.
        ShaderMath.scaleInPlace(o, 0.7F + 0.5F * ShaderMath.smoothstep(1, 0, v) + 0.1F * ShaderMath.sin(u * TAU * 3.0F + 1.0F));
        // 46 diamond insets around the band, each darkening by up to 30%.
        float jewel = u * 46.0F;
        float pattern = 1 - 0.3F * ShaderMath.edgeFalloff(Math.abs(jewel - (float)Math.floor(jewel) - 0.5F) * TWO
                + Math.abs(v - 0.5F) * 2.2F - 0.55F, 0.12F);
        ShaderMath.scaleInPlace(o, pattern);
        // White highlight along v = 0.22.
        ShaderMath.lerpInto(o, WHITE, 0.35F * ShaderMath.smoothstep(0.12F, 0, Math.abs(v - 0.22F)));
        o[3] = 1;
    }

    /** Crest on the front of the tiara band. */
    private static void addCrest(ModelBuilder builder) {
        // One quad with its own shader; alpha carves the crest shape out of it.
        builder.addQuadXY(-TWO * 1.3F, -TWO * 0.1F, 2.6F, 3.3F, -4.68F, (u, v, c, o) -> {
            // side is 0 at the centre and 1 at both edges, which makes the shape mirror-symmetric.
            float side = Math.abs(u - 0.5F) * TWO;
            // Alpha keeps only points where v exceeds a curve rising from 0.1 at the centre to
            // 0.85 at the edges, and the scale below darkens a thin band along that cut.
            float under = v - (0.1F + 0.75F * (float)Math.pow(side, 0.8));
            // Ellipse with radii 0.16 and 0.13 centred at side 0.5, v 0.72, removed from the alpha
            // on each half.
            float silhouette = (float)Math.hypot((side - 0.5F) / 0.16F, (v - 0.72F) / 0.13F) - 1;
            ShaderMath.copyVec3(o, c.uvFrom);
            ShaderMath.scaleInPlace(o, 0.75F + 0.45F * ShaderMath.smoothstep(1, 0, v));
            ShaderMath.scaleInPlace(o, 1 - 0.35F * ShaderMath.smoothstep(0.06F, 0, under));
            // Centre gem, an ellipse 0.26 by 0.2 at v = 0.55, with a dark rim reaching 0.16
            // outside it.
            float gem = (float)Math.hypot(side / 0.26F, (v - 0.55F) / 0.2F) - 1;
            ShaderMath.lerpInto(o, BLACK, 0.5F * ShaderMath.edgeFalloff(gem - 0.16F, 0.1F));
            // Gem colour is uvTo with a white glint around (0.46, 0.49).
            float[] sheen = ShaderMath.lerpVec(c.uvTo, WHITE,
                    0.7F * ShaderMath.smoothstep(0.5F, 0,
                            (float)Math.hypot((u - 0.46F) / 0.07F, (v - 0.49F) / 0.07F)));
            ShaderMath.lerpInto(o, sheen, ShaderMath.edgeFalloff(gem, 0.08F));
            o[3] = ShaderMath.clamp01(ShaderMath.edgeFalloff(-under, 0.03F)) * (1 - ShaderMath.edgeFalloff(silhouette, 0.1F));
        });
    }

    private static void neonShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        ShaderMath.copyVec3(o, c.uvFrom);
        // Two tubes at |v - 0.5| = 0.33, each 0.05 half-wide.
        float tube = Math.abs(Math.abs(v - 0.5F) - 0.33F) - 0.05F;
        ShaderMath.lerpInto(o, c.uvTo, 0.9F * ShaderMath.edgeFalloff(tube * 2.3999999F, c.stepV * 2.3999999F));
        // Two pulses around the ring, sharpened by the sixth power so the bright spots stay short,
        // travelling with intensity.
        float chase = (float)Math.pow(0.5 + 0.5 * Math.sin((u * TWO - c.intensity * 0.012F) * TAU), 6.0);
        // Distance to a wavy centre line whose wobble is the product of 14- and 5-cycle sines,
        // 0.045 half-wide.
        float flicker = Math.abs(v - 0.5F - 0.13F * ShaderMath.sin(u * TAU * 14.0F)
                * ShaderMath.sin(u * TAU * 5.0F)) - 0.045F;
        // The wavy line stays at least 30% lit and shifts up to 60% toward white where a pulse
        // passes.
        ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.6F * chase), (0.3F + 0.7F * chase)
                * ShaderMath.edgeFalloff(flicker * 2.3999999F, c.stepV * 2.3999999F));
        o[3] = 1;
    }

    private static void starsShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        // 18 stars, one per tile, each with a hashed size of 0.55 to 0.95 and a vertical offset up
        // to ±0.45.
        float tile = u * 18.0F;
        int cell = (int)Math.floor(tile);
        float size = 0.55F + 0.4F * ShaderMath.hashUnit(cell, 3);
        float psx = (tile - cell - 0.5F) * UV_SPAN / 18.0F;
        float psy = scaledV(v) - (ShaderMath.hashUnit(cell, 8) - 0.5F) * 0.9F;
        float star = (float)(Math.sqrt(Math.abs(psx) / size) + Math.sqrt(Math.abs(psy) / size)) - 1;
        ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.3F), ShaderMath.edgeFalloff(star * 0.35F, 0.05F));
        o[3] = 1;
    }

    private static void skullsShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        float tile = u * 15.0F;
        float sx = (tile - (float)Math.floor(tile) - 0.5F) * UV_SPAN / 15.0F;
        float sy = scaledV(v);
        // Cranium is a circle of radius 0.72 joined with a 0.42 by 0.36 box at sy = 0.55.
        float cranium = (float)Math.hypot(sx, sy + 0.22F) - 0.72F;
        cranium = Math.min(cranium, Math.max(Math.abs(sx) - 0.42F, Math.abs(sy - 0.55F) - 0.36F));
        // Eye sockets at sx = ±0.3 joined with a small nose box; they and the teeth gaps are cut
        // out of the cranium fill.
        float eyes = (float)Math.hypot(Math.abs(sx) - 0.3F, sy + 0.2F) - 0.19F;
        eyes = Math.min(eyes, Math.max(Math.abs(sx) - 0.07F, Math.abs(sy - 0.2F) - 0.12F));
        // Two thin gaps at sx = ±0.14 across the jaw box.
        float jaw = Math.max(Math.abs(Math.abs(sx) - 0.14F) - 0.03F, Math.abs(sy - 0.72F) - 0.19F);
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(cranium, 0.05F)
                * (1 - ShaderMath.edgeFalloff(Math.min(eyes, jaw), 0.05F)));
        o[3] = 1;
    }

    private static void checkerShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        // 44 columns by 2 rows; the parity of the summed indices picks uvTo or uvFrom, and
        // baseShade gives both squares the same fabric texture.
        int cell = (int)Math.floor(u * 44.0F) + (int)Math.floor(v * TWO);
        baseShade(u, v, cell % TWO == 0 ? c.uvTo : c.uvFrom, c, o);
        o[3] = 1;
    }

    private static void stripesShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        // Diagonal coordinate: one stripe period per 2.6 wrapped units, slanted by v.
        float slant = u * UV_SPAN / 2.6F + v * 0.9F;
        // Negative in the middle half of each period, so stripes and gaps have equal width.
        float stripe = Math.abs(slant - (float)Math.floor(slant) - 0.5F) - 0.25F;
        // Sized like o; it receives the stripe colour after the same fabric shading as the base.
        float[] stripeColor = new float[4];
        baseShade(u, v, c.uvFrom, c, o);
        baseShade(u, v, c.uvTo, c, stripeColor);
        ShaderMath.lerpInto(o, stripeColor, ShaderMath.edgeFalloff(stripe * 2.6F, 0.07F));
        o[3] = 1;
    }

    private static void plainShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        // One centre stitch reaching 0.045 either side of v = 0.5.
        float stitch = Math.abs(v - 0.5F) - 0.045F;
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(stitch * 2.3999999F, c.stepV * 2.3999999F));
        o[3] = 1;
    }

    private static void dotsShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        float tile = u * 30.0F;
        int column = (int)Math.floor(tile);
        float sx = (tile - column - 0.5F) * UV_SPAN / 30.0F;
        // Even and odd columns sit 0.45 apart in opposite directions, giving a staggered layout of
        // dots with radius 0.36.
        float sy = scaledV(v) + ((column & 1) == 0 ? 0.45F : -0.45F);
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff((float)Math.hypot(sx, sy) - 0.36F, 0.05F));
        o[3] = 1;
    }

    private static void zigzagShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        float tile = u * 36.0F;
        float mirror = Math.abs(tile - (float)Math.floor(tile) - 0.5F);
        // mirror runs from 0.5 to 0 and back within each of 36 tiles, so the line swings between
        // 0.26 and 0.74 as a triangle wave.
        float line = 0.26F + 0.48F * (mirror * TWO);
        float distance = Math.abs(v - line) - 0.085F;
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(distance * 2.3999999F * 0.72F, 0.05F));
        o[3] = 1;
    }

    private static void heartsShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        float tile = u * 22.0F;
        // 22 hearts around the ring, in local units divided by 0.6.
        float hx = (tile - (float)Math.floor(tile) - 0.5F) * UV_SPAN / 22.0F / 0.6F;
        // v is negated, flipping the heart vertically, and offset by 0.12.
        float hy = (0.12F - scaledV(v)) / 0.6F;
        double qq = hx * hx + hy * hy - 1.0;
        // Implicit heart curve (x² + y² - 1)³ - x²y³, negative inside; qq is held in double for
        // the cube.
        float heart = (float)Math.pow(qq, 3.0) - hx * hx * hy * hy * hy;
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(heart * 0.3F, 0.06F));
        o[3] = 1;
    }

    private static void tigerShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        // 20 stripes around the ring, bent by two sine terms mixing u and v.
        float stripe = u * 20.0F + 0.28F * ShaderMath.sin(u * TAU * 3.0F + v * 4.0F)
                + 0.16F * ShaderMath.sin(v * 6.0F + u * TAU * 7.0F);
        int cell = (int)Math.floor(stripe);
        float off = Math.abs(stripe - cell - 0.5F);
        // Even stripes are full near v = 0 and thin toward v = 1; odd stripes do the reverse, so
        // they reach in from opposite edges.
        float reach = (cell & 1) == 0 ? ShaderMath.smoothstep(1, 0.3F, v) : ShaderMath.smoothstep(0, 0.7F, v);
        // Hashed base width 0.1 to 0.21, scaled by reach; the last factor in the mask hides
        // stripes whose reach is near zero.
        float width = (0.1F + 0.11F * ShaderMath.hashUnit(cell, 3)) * reach;
        float mask = ShaderMath.smoothstep(width + 0.03F, width - 0.03F, off) * ShaderMath.smoothstep(0, 0.12F, reach);
        ShaderMath.lerpInto(o, c.uvTo, mask);
        o[3] = 1;
    }

    private static void boltShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        baseShade(u, v, c.uvFrom, c, o);
        float tile = u * 16.0F;
        float sx = (tile - (float)Math.floor(tile) - 0.5F) * UV_SPAN / 16.0F;
        float sy = scaledV(v);
        // The bolt is three joined segments from (0.42, -1) through (-0.3, 0.08) and (0.3, -0.08)
        // to (-0.42, 1) in tile units; the distance is to the nearest of them.
        float bolt = Math.min(ShaderMath.segmentDistance(sx, sy, 0.42F, -1, -0.3F, 0.08F, null),
                Math.min(ShaderMath.segmentDistance(sx, sy, -0.3F, 0.08F, 0.3F, -0.08F, null),
                        ShaderMath.segmentDistance(sx, sy, 0.3F, -0.08F, -0.42F, 1, null)));
        // Thickness 0.2 at the middle, thinning to 0.1 at sy = ±1; the white core uses 40% of it.
        float halo = 0.2F - 0.1F * Math.abs(sy);
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(bolt - halo, 0.05F));
        ShaderMath.lerpInto(o, WHITE, 0.55F * ShaderMath.edgeFalloff(bolt - halo * 0.4F, 0.05F));
        o[3] = 1;
    }

    private static void carbonShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        // 132 by 9 weave cells; alternate cells take their shading ramp along u or along v, so
        // neighbouring cells look crossed.
        float ncu = u * 132.0F;
        float ncv = v * 9.0F;
        float fu = ncu - (float)Math.floor(ncu);
        float fv = ncv - (float)Math.floor(ncv);
        float mesh = ((int)Math.floor(ncu) + (int)Math.floor(ncv)) % TWO == 0 ? fu : fv;
        ShaderMath.copyVec3(o, c.uvFrom);
        // Brightness ranges from 0.5 at cell edges to 1.1 at the middle.
        ShaderMath.scaleInPlace(o, 0.5F + 0.6F * ShaderMath.sin(mesh * (float)Math.PI));
        // One accent stripe centred at v = 0.34, 0.075 half-wide.
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff((Math.abs(v - 0.34F) - 0.075F) * 2.3999999F, c.stepV * 2.3999999F));
        ShaderMath.scaleInPlace(o, 1 - 0.2F * ShaderMath.smoothstep(0.14F, 0, Math.min(v, 1 - v)));
        o[3] = 1;
    }

    private static void galaxyShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        // Noise is sampled on a circle of radius 2.4 in its first two axes, so the haze joins
        // without a seam where u wraps from 1 to 0.
        float haze = ShaderMath.fbm3(ShaderMath.cos(u * TAU) * 2.4F + 3.0F, ShaderMath.sin(u * TAU) * 2.4F, v * 1.3F, 3);
        ShaderMath.copyVec3(o, c.uvFrom);
        ShaderMath.lerpInto(o, c.uvTo, 0.75F * ShaderMath.smoothstep(-0.1F, 0.55F, haze));
        ShaderMath.lerpInto(o, WHITE, 0.25F * ShaderMath.smoothstep(0.35F, 0.8F, haze));
        float starU = u * 96.0F;
        float starV = v * 6.0F;
        int ix = (int)starU;
        int iy = (int)starV;
        // 96 by 6 star cells; only cells whose hash is below 0.5 hold a star.
        if (ShaderMath.hashUnit(ix, iy * 7 + 3) < 0.5F) {
            // The star centre jitters within the middle half of its cell.
            float spx = (starU - ix - 0.25F - 0.5F * ShaderMath.hashUnit(ix + 11, iy)) * UV_SPAN / 96.0F;
            float spy = (starV - iy - 0.25F - 0.5F * ShaderMath.hashUnit(ix, iy + 17)) * 2.3999999F / 6.0F;
            float radius = 0.05F + 0.07F * ShaderMath.hashUnit(ix + 5, iy + 9);
            float speed = 0.05F + 0.09F * ShaderMath.hashUnit(ix + 2, iy + 1);
            float flicker = 6.28F * ShaderMath.hashUnit(ix + 3, iy + 8);
            // Each star twinkles at its own hashed speed and phase as intensity advances.
            float twinkle = 0.5F + 0.5F * ShaderMath.sin(c.intensity * speed + flicker);
            float dot = ShaderMath.smoothstep(radius * 1.4F, radius * 0.5F, (float)Math.hypot(spx, spy)) + 0.3F * ShaderMath.smoothstep(radius * 4.0F, 0, (float)Math.hypot(spx, spy));
            // Added instead of blended, so stars brighten the haze beneath them.
            ShaderMath.addScaled(o, WHITE, dot * twinkle);
        }
        ShaderMath.scaleInPlace(o, 1 - 0.2F * ShaderMath.smoothstep(0.14F, 0, Math.min(v, 1 - v)));
        o[3] = 1;
    }

    private static void wavesShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        float wv = scaledV(v);
        // Signed height above a moving wave line made of 9- and 23-cycle sines drifting in
        // opposite directions, raised by 0.25.
        float height = wv - (0.3F * ShaderMath.sin(u * TAU * 9.0F + c.intensity * 0.07F)
                + 0.12F * ShaderMath.sin(u * TAU * 23.0F - c.intensity * 0.045F)) + 0.25F;
        // Above the line the base colour darkens with height and carries a faint weave; below it
        // is foam, the base colour 82% toward white.
        if (height > 0) {
            ShaderMath.copyVec3(o, c.uvFrom);
            ShaderMath.scaleInPlace(o, 1.05F - 0.3F * ShaderMath.clamp01(height / 1.4F));
            float weave = ShaderMath.sin(u * TAU * 31.0F + wv * 3.0F + c.intensity * 0.03F)
                    * ShaderMath.sin(u * TAU * 17.0F - wv * 4.0F);
            ShaderMath.lerpInto(o, c.uvTo, 0.25F * ShaderMath.smoothstep(0.25F, 0, Math.abs(weave)));
        } else {
            ShaderMath.copyVec3(o, ShaderMath.lerpVec(c.uvFrom, WHITE, 0.82F));
        }
        // A crest line in uvTo where |height| is under 0.1.
        ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(Math.abs(height) - 0.1F, 0.05F));
        ShaderMath.scaleInPlace(o, 1 - 0.16F * ShaderMath.smoothstep(0.12F, 0, Math.min(v, 1 - v)));
        o[3] = 1;
    }

    private static void equalizerShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        ShaderMath.copyVec3(o, c.uvFrom);
        // 48 bars; speed and phase come from hashes of the bar index, so bars move independently
        // as intensity advances.
        float bar = u * 48.0F;
        int bin = (int)Math.floor(bar);
        float inner = bar - bin;
        float speed = 0.1F + 0.12F * ShaderMath.hashUnit(bin, 1);
        float phase = 6.28F * ShaderMath.hashUnit(bin, 2);
        // Bar height ranges from 0.18 to 0.96 of the band, measured from v = 1.
        float height = 0.18F + 0.78F * (float)Math.pow(0.5 + 0.5 * Math.sin(c.intensity * speed + phase), 1.6);
        float fromBase = 1 - v;
        // Seven segments along each bar.
        float row = (float)Math.floor(fromBase * 7.0F);
        float rowPos = fromBase * 7.0F - row;
        // A point lights only in the middle 68% of its bar, below the bar's current height, and
        // past the first 22% of its segment, leaving gaps between blocks.
        if (inner > 0.16F && inner < 0.84F && fromBase < height && rowPos > 0.22F) {
            // Higher segments shift up to 75% toward white.
            float[] hot = ShaderMath.lerpVec(c.uvTo, WHITE, 0.75F * ShaderMath.smoothstep(0.55F, 0.95F, fromBase));
            ShaderMath.copyVec3(o, hot);
        }
        o[3] = 1;
    }

    private static void lavaShader(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        // Filled by voronoiEdge with two ints that are hashed into a per-cell brightness of 0.7 to
        // 1.05.
        int[] cell = new int[2];
        float noise = ShaderMath.voronoiEdge(u * 24.0F, v * 1.7F, 24, cell);
        ShaderMath.copyVec3(o, c.uvFrom);
        ShaderMath.scaleInPlace(o, 0.7F + 0.35F * ShaderMath.hashUnit(cell[0], cell[1]));
        // Glow within 0.16 of a cell border, pulsing with intensity and three cycles around u.
        float glow = ShaderMath.smoothstep(0.16F, 0, noise) * (0.65F + 0.35F * ShaderMath.sin(c.intensity * 0.06F + u * TAU * 3.0F));
        ShaderMath.lerpInto(o, c.uvTo, glow);
        // The squared glow adds light on top of the blend, and a white core is mixed in within
        // 0.05 of the border.
        ShaderMath.addScaled(o, c.uvTo, 0.6F * glow * glow);
        ShaderMath.lerpInto(o, WHITE, 0.45F * ShaderMath.smoothstep(0.05F, 0, noise) * glow);
        o[3] = 1;
    }
}
