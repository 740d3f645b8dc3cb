/*
 * Defines every hat cosmetic as a fixed table of styles, each pairing two packed RGB colors and
 * glow, animated and translucent flags with a method that adds geometry to a ModelBuilder.
 * build(style) makes a fresh builder and runs the style's shape method on it. It then takes a
 * texture atlas and a PetDefinition from that same builder and wraps both in a hat-slot
 * CosmeticEntry. Each shape method opens named parts with beginPart and adds revolved profiles,
 * tubes, ellipsoids, quads, panels or boxes, each with a shader lambda that writes RGB into
 * o[0..2] and alpha into o[3] for a surface coordinate (u, v). The shaders share the WHITE, BLACK
 * and DEEP_TINT colors and the pulse helper, and treat u = 0.75 as the front, as sphereCoords and
 * the front-facing tests show.
 */
package de.lormeren;

import java.util.List;
import java.util.function.Consumer;

/**
 * Builds every hat. Each style assembles its model from primitive parts and
 * paints them with per-texel shaders.
 */
final class HatModels {
    /**
     * The class has only static members; the private constructor keeps it from being instantiated.
     */
    private HatModels() {
    }

    /**
     * Each entry gives the id, the main and second packed 0xRRGGBB colors, a color count of 2,
     * then the glow, animated and translucent flags, and the shape method. List.of keeps this
     * order and makes the table unmodifiable. Only glory and fire_crown set all three flags, so
     * they are the only styles for which build passes true as the atlas's last option; pumpkin
     * glows but stays opaque.
     */
    static final List<HatStyle> HATS = List.of(
            new HatStyle("glory", 0xFFD84D, 0xFFFFFF, 2, true, true, true, HatModels::buildGlory),
            new HatStyle("royal_crown", 0xF4C542, 0xB3202A, 2, false, false, false, HatModels::buildRoyalCrown),
            new HatStyle("mage_hat", 0x5B2C8A, 0xF4C542, 2, false, false, false, HatModels::buildMageHat),
            new HatStyle("straw_hat", 0xE9C877, 0xC62828, 2, false, false, false, HatModels::buildStrawHat),
            new HatStyle("demon_horns", 0x2A1216, 0xFF5A1F, 2, false, false, false, HatModels::buildDemonHorns),
            new HatStyle("fire_crown", 0xFF6A00, 0xFFE08A, 2, true, true, true, HatModels::buildFireCrown),
            new HatStyle("snorkel", 0x1E88E5, 0xFF7A1A, 2, false, false, true, HatModels::buildSnorkel),
            new HatStyle("astronaut", 0xECEFF4, 0xF2B632, 2, false, false, true, HatModels::buildAstronaut),
            new HatStyle("pumpkin", 0xF57C1F, 0xFFD54F, 2, true, true, false, HatModels::buildPumpkin),
            new HatStyle("knight", 0xB4BDC8, 0xC62828, 2, false, false, false, HatModels::buildKnight),
            new HatStyle("cowboy", 0x8A5A32, 0x2A1A10, 2, false, false, false, HatModels::buildCowboy),
            new HatStyle("sombrero", 0xE2C078, 0xD7263D, 2, false, false, false, HatModels::buildSombrero),
            new HatStyle("cap", 0x1E88E5, 0xFFFFFF, 2, false, false, false, HatModels::buildCap),
            new HatStyle("beanie", 0x37474F, 0xFF7A1A, 2, false, false, false, HatModels::buildBeanie),
            new HatStyle("frog", 0x5DBB4B, 0xD8F5A2, 2, false, false, false, HatModels::buildFrog),
            new HatStyle("duck", 0xFFD84D, 0xFF8A1E, 2, false, false, false, HatModels::buildDuck),
            new HatStyle("cone", 0xFF6A1E, 0xFFFFFF, 2, false, false, false, HatModels::buildCone),
            new HatStyle("chef", 0xF7F7F2, 0xD7263D, 2, false, false, false, HatModels::buildChef),
            new HatStyle("pirate", 0x1B1D24, 0xE8C14A, 2, false, false, false, HatModels::buildPirate),
            new HatStyle("spartan", 0xC98A3A, 0xC62828, 2, false, false, false, HatModels::buildSpartan),
            new HatStyle("miner", 0xF4C542, 0xFFF3B0, 2, false, false, false, HatModels::buildMiner),
            new HatStyle("unicorn", 0xFFF4D6, 0xFF9BD2, 2, false, true, true, HatModels::buildUnicorn),
            new HatStyle("headset", 0x1B1D24, 0x29E5FF, 2, false, true, false, HatModels::buildHeadset));

    /**
     * Every shape method here starts with beginPart before it adds geometry, and build calls shape
     * exactly once per entry, on a builder of its own.
     */
    record HatStyle(String id, int color, int color2, int colors, boolean glow, boolean animated,
                    boolean translucent, Consumer<ModelBuilder> shape) {
    }

    /**
     * Turns a style into a hat-slot entry: one new builder, the style's geometry, then one atlas
     * and one definition, both taken from that builder in this order.
     */
    static CosmeticEntry build(HatStyle style) {
        // A fresh builder per call keeps the parts of one hat out of the next; EIGHT goes straight
        // to its constructor.
        ModelBuilder model = new ModelBuilder(EIGHT);
        // This fills the builder, and the atlas and the definition below are both requested from
        // it afterwards, so this call must come first.
        style.shape().accept(model);
        // The last option is glow AND translucent; the animated flag and both colors are passed on
        // unchanged.
        PetTexture texture = model.createAtlasWithOptions(style.animated(), style.color(), style.color2(),
                style.glow() && style.translucent());
        // Besides the id, this passes TWO, the translucent flag, a fixed false, the glow flag, an
        // empty list and the atlas just made.
        PetDefinition definition = model.build(style.id(), TWO, style.translucent(), false, style.glow(), List.of(), texture);
        // The definition feeds both the CreatureModel, through buildModel, and the entry itself;
        // the colors, count, glow and animated values come straight from the style.
        return new CosmeticEntry(PetLoadout.ItemSlot.HAT, style.id(), style.color(), style.color2(), style.colors(),
                new CreatureModel(definition.buildModel(), definition), definition, style.glow(), null, null, null,
                style.animated(), texture);
    }

    /**
     * Maps a phase to a brightness factor in 0.64..1.0, with one sine period per unit: phase 0
     * gives 0.82, 0.25 gives 1.0 and 0.75 gives 0.64. The tube and cup shaders feed it u, so the
     * shading runs once around the circumference and matches at u = 0 and u = 1.
     */
    private static float pulse(float phase) {
        return 0.82f + 0.18f * (float) Math.sin(phase * TAU);
    }

    private static final float TWO = 2.0f;

    private static final float EIGHT = 8.0f;

    /**
     * Float 2π. Times u it turns a 0..1 wrap into radians; times a radius as well, it turns a u
     * offset into arc length in model units.
     */
    private static final float TAU = 6.2831855f;

    private static final float PI = 3.1415927f;

    /**
     * A quarter turn, used only as the miner lamp's first rotation value in setTransform.
     */
    private static final float HALF_PI = 1.5707964f;

    /**
     * Shared by all shaders; in the shown code they appear only as the color to copy or blend
     * toward, never as the output array o.
     */
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};

    private static final float[] BLACK = {0.0f, 0.0f, 0.0f};

    /**
     * Halo: a torus with a travelling glint, plus a flat quad whose alpha forms a soft glowing
     * ring under the torus.
     */
    private static void buildGlory(ModelBuilder model) {
        float ringRadius = 3.9f;
        float tube = 0.55f;
        // There are 13 samples, i = 0..12, around a circle of radius tube centred at (ringRadius,
        // 0), so the last sample repeats the first and closes the cross-section. Revolved, this
        // gives a torus with a major radius of 3.9 and a tube radius of 0.55.
        float[] ring = new float[(12 + 1) * 2];
        for (int i = 0; i <= 12; i++) {
            double theta = 2 * Math.PI * i / 12.0;
            ring[i * 2] = ringRadius + tube * (float) Math.cos(theta);
            ring[i * 2 + 1] = tube * (float) Math.sin(theta);
        }
        // The halo is its own part, raised and tilted by the beginPart values and given a wave
        // about x.
        model.beginPart("halo", null, 0, -3.6f, 0.6f, -0.16f, 0, 0).addWave('x', 0.03f, 0.05f, 0);
        // ring lit by a sharp glint that travels around it over time
        model.addRevolved(ring, 32, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvFrom);
            // Two glint peaks run around the ring (u * 2) and drift as c.intensity grows. The 10th
            // power sharpens them: glint is 1 at the peak and 0.5^10 ≈ 0.001 where the sine term
            // is 0.5.
            float glint = (float) Math.pow(0.5 + 0.5 * Math.sin((u * 2 - c.intensity * 0.012f) * TAU), 10);
            // The blend toward c.uvTo varies across the tube with v and adds the glint, so the
            // factor spans 0.05 to 1.25.
            ShaderMath.lerpInto(o, c.uvTo, 0.25f + 0.20f * (float) Math.sin((v + 0.25f) * TAU) + 0.8f * glint);
            o[3] = 1;
        });
        // soft glowing disc around the halo ring
        model.addQuadXZ(-7.2f, -7.2f, 7.2f, 7.2f, 0, (u, v, c, o) -> {
            // The distance from the quad centre in uv units; 0.5 is the middle of an edge.
            float dist = (float) Math.hypot(u - 0.5f, v - 0.5f);
            // Multiplying by 14.4, the quad's side length, converts to model units; subtracting
            // the torus radius makes radialPhase 0 right under the ring.
            float radialPhase = dist * 14.4f - ringRadius;
            ShaderMath.copyVec3(o, ShaderMath.lerpVec(c.uvFrom, c.uvTo, 0.4f));
            // Gaussian falloff around the ring. Under the ring, alpha is 0.55 times a 0.7..1.0
            // flicker. At the centre, radialPhase = -3.9 gives exp(-5.85) ≈ 0.003, so the disc is
            // almost clear inside the ring.
            o[3] = 0.55f * (float) Math.exp(-radialPhase * radialPhase / 2.6f) * (0.85f + 0.15f * (float) Math.sin(c.intensity * 0.07f));
        });
    }

    /**
     * Open-top crown: a flared band cut into six points by alpha, an inner cap in c.uvTo, and six
     * beads above the band.
     */
    private static void buildRoyalCrown(ModelBuilder model) {
        model.beginPart("crown", null, 0, 0, 0, 0, 0, 0);
        float rimRadius = 4.5f;
        float height = 4.1f;
        // gold band with wave-cut points, each carrying a gem
        model.addRevolved(new float[]{rimRadius, -height, 3.85f, 0.05f}, 30, (u, v, c, o) -> {
            // The band profile is a straight line from radius 4.5 at y = -4.1 to radius 3.85 at y
            // = 0.05. Here u * 6 splits the circumference into six equal cells, each holding one
            // point and one gem.
            float scaled = u * 6f;
            // tri is a triangle wave per cell. At u = 1/12, scaled = 0.5 and tri = 1 (cell
            // centre); at u = 0, scaled = 0 and tri = 0 (cell edge).
            float tri = 1 - Math.abs(scaled - (float) Math.floor(scaled) - 0.5f) * 2;
            // peak is the v up to which the band is cut away: 0 at a cell centre, so it keeps full
            // height, and 0.6 at a cell edge, where only v > 0.6 remains.
            float peak = 0.6f * (1 - ShaderMath.smoothstep(0, 1, tri));
            // Alpha keeps the band where v is past peak, with the edge softened over 1.3 × c.stepV
            // of v; both sides are scaled by height.
            o[3] = ShaderMath.edgeFalloff((peak - v) * height, c.stepV * height * 1.3f);
            ShaderMath.copyVec3(o, c.uvFrom);
            // Brighter toward v = 0, plus three faint lighter streaks around the circumference.
            ShaderMath.scaleInPlace(o, 0.72f + 0.42f * ShaderMath.smoothstep(1, 0, v) + 0.12f * (float) Math.sin(u * TAU * 3 + 1.0f));
            // Darkens within 0.16 model units of engraved lines at v = 0.64 and v = 0.96, and of
            // the cut edge; putting (v - peak) in the min gives the point outlines the same
            // groove.
            ShaderMath.scaleInPlace(o, 1 - 0.4f * ShaderMath.smoothstep(0.16f, 0.04f, Math.min(Math.min(Math.abs(v - 0.64f), Math.abs(v - 0.96f)) * height, (v - peak) * height)));
            // A thin white line centred at v = 0.7.
            ShaderMath.lerpInto(o, WHITE, 0.35f * ShaderMath.smoothstep(0.09f, 0, Math.abs(v - 0.7f)));
            // The offset from the cell centre, turned into arc length at radius 3.7 (cell fraction
            // / 6 × 2π × 3.7), so the gems stay round in model units; gem is then the distance to
            // a gem centred at v = 0.8.
            float gp = (scaled - (float) Math.floor(scaled) - 0.5f) / 6 * TAU * 3.7f;
            float gem = (float) Math.hypot(gp, (v - 0.8f) * height);
            // A dark ring out to radius 0.5, then the inner 0.4 disc is filled with c.uvTo,
            // whitened toward a spot offset by (-0.12, -0.14).
            ShaderMath.lerpInto(o, BLACK, 0.55f * ShaderMath.edgeFalloff(gem - 0.5f, 0.08f));
            ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.55f * ShaderMath.smoothstep(0.3f, 0, (float) Math.hypot(gp + 0.12f, (v - 0.8f) * height + 0.14f))), ShaderMath.edgeFalloff(gem - 0.4f, 0.08f));
            // small highlight at the gems
            float ix = (float) Math.hypot((1 - tri) / 6 * TAU * 3.7f * 0.5f, (v - 0.8f) * height);
            // ix works out to the same distance as gem, because (1 - tri) × 0.5 equals |frac -
            // 0.5|; this adds a white dot of radius 0.17 at each gem centre.
            ShaderMath.lerpInto(o, WHITE, 0.8f * ShaderMath.edgeFalloff(ix - 0.17f, 0.08f));
        });
        // inner cap
        model.addEllipsoid(0, -0.5f, 0, 3.75f, 3.2f, 3.75f, 20, 8, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvTo);
            // Noise at 60 × 24 over a shade that is brightest at v = 0 and settles to the base
            // value from v = 0.6 on.
            ShaderMath.scaleInPlace(o, 0.62f + 0.28f * ShaderMath.smoothstep(0.6f, 0, v) + 0.1f * ShaderMath.gradientNoise2(u * 60, v * 24));
            o[3] = 1;
        });
        // six jewel beads on top of the band
        for (int i = 0; i < 6; i++) {
            // (i + 0.5)/6 places the beads at the same fractions of a turn as the cell centres of
            // u * 6; for example, i = 0 sits at 1/12 of a turn.
            double angle = 2 * Math.PI * (i + 0.5) / 6.0;
            // The beads sit on the 4.5 rim circle at y = -4.35, a quarter unit past the band's end
            // at y = -4.1.
            model.addEllipsoid(rimRadius * (float) Math.cos(angle), -height - 0.25f, rimRadius * (float) Math.sin(angle), 0.48f, 0.48f, 0.48f, 8, 6, (u, v, c, o) -> {
                ShaderMath.copyVec3(o, ShaderMath.lerpVec(c.uvFrom, WHITE, 0.72f));
                ShaderMath.scaleInPlace(o, 0.8f + 0.25f * ShaderMath.smoothstep(0.7f, 0.1f, v));
                o[3] = 1;
            });
        }
    }

    /**
     * Wizard hat: one revolved brim-and-crown profile, an ellipsoid sealing the crown top, and a
     * tilted, waving child part that holds a cone and a bobble.
     */
    private static void buildMageHat(ModelBuilder model) {
        model.beginPart("hat", null, 0, 0, 0, 0, 0, 0);
        // brim and crown in one profile, with a band and a square buckle
        model.addRevolved(new float[]{6.5f, 0.45f, 6.3f, 0.1f, 3.6f, -0.45f, 3.4f, -1.4f, 2.7f, -4.2f, 1.75f, -6.6f}, 24, (u, v, c, o) -> {
            // Scaling v by 9.6 puts addGlint's star threshold of 4.2 at v ≈ 0.44, just past the
            // band, so the brim and band get no stars.
            addGlint(u, v * 9.6f, c, o);
            // band line
            float rd = Math.abs(v - 0.385f) - 0.05f;
            // The band covers v 0.335..0.435 in c.uvTo, whitened up to 30% toward its centre line.
            ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.3f * ShaderMath.smoothstep(0.02f, -0.03f, rd)), ShaderMath.edgeFalloff(rd, c.stepV * 1.5f));
            // buckle outline at the front of the band
            float buckle = Math.max(Math.abs(u - 0.75f) * TAU * 3.5f - 0.75f, Math.abs(v - 0.385f) * 9.6f - 0.75f);
            // Chebyshev (max) distance gives a square of half-size 0.75 at the front (u = 0.75),
            // with u measured as arc length at radius 3.5 and v on the 9.6 scale. Using |buckle| -
            // 0.16 keeps only a 0.32-wide outline.
            ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.45f), ShaderMath.edgeFalloff(Math.abs(buckle) - 0.16f, 0.1f));
            // The product of two smoothsteps makes a dip over about v 0.25..0.36, shading the brim
            // side of the band.
            ShaderMath.scaleInPlace(o, 1 - 0.25f * ShaderMath.smoothstep(0.25f, 0.34f, v) * ShaderMath.smoothstep(0.36f, 0.33f, v));
            o[3] = 1;
        });
        // cap closing the crown top
        model.addEllipsoid(0, -6.6f, 0, 1.78f, 0.9f, 1.78f, 12, 6, (u, v, c, o) -> {
            // A fixed v of 6.6 gives cellV = 4.95, above the 4.2 threshold, so stars can appear on
            // the cap, all in grid row 4.
            addGlint(u, 6.6f, c, o);
            o[3] = 1;
        });
        // The tip is a child of "hat", pivoted at the crown top (y = -6.6) with its own tilt and a
        // wave about z.
        model.beginPart("tip", "hat", 0, -6.6f, 0, 0.25f, 0, 0.75f).addWave('z', 0.06f, 0.07f, 0);
        // cone
        model.addRevolved(new float[]{0, -3.6f, 0.4f, -3.0f, 1.05f, -1.6f, 1.75f, 0}, 14, (u, v, c, o) -> {
            // This continues the glint's v scale from 9.6 at v = 1 to 13.4 at v = 0, so the stars
            // carry on from the crown instead of starting over. The cone's base radius of 1.75
            // matches the crown top.
            addGlint(u, 9.6f + (1 - v) * 3.8f, c, o);
            o[3] = 1;
        });
        // bobble
        model.addEllipsoid(0, -3.9f, 0, 0.62f, 0.62f, 0.62f, 8, 6, (u, v, c, o) -> {
            // The bobble is whitened 25% at v = 1, rising to 65% toward v = 0.
            ShaderMath.copyVec3(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.25f + 0.4f * ShaderMath.smoothstep(0.6f, 0, v)));
            o[3] = 1;
        });
    }

    /**
     * Used by the mage hat's crown, cap and cone: a base color with noise and a five-band sheen,
     * plus sparse stars on a grid in (u, v), where v is the caller's stretched coordinate.
     */
    private static void addGlint(float u, float v, ModelBuilder.ShaderContext c, float[] o) {
        ShaderMath.copyVec3(o, c.uvFrom);
        // The scale is 0.82 plus noise and a sine ripple; it can go a little above or below
        // c.uvFrom.
        ShaderMath.scaleInPlace(o, 0.82f + 0.16f * ShaderMath.gradientNoise2(u * 14, v * 0.7f) + 0.1f * (float) Math.sin(u * TAU * 5 + v * 0.9f));
        float cellU = u * 14;
        float cellV = v * 0.75f;
        // Cell indices for a grid of 14 columns around and one row per 1/0.75 ≈ 1.33 units of v;
        // the hashes below key off them, so each cell decides its own star.
        int ci = (int) Math.floor(cellU);
        int cj = (int) Math.floor(cellV);
        // sparse four-pointed stars above the brim
        if (v > 4.2f && ShaderMath.hashUnit(ci + 3, cj * 5 + 1) < 0.34f) {
            // Each star centre is jittered to 0.3..0.7 within its cell on each axis by two more
            // hashes; dx is also scaled by 1.6.
            float dx = Math.abs(cellU - ci - 0.3f - 0.4f * ShaderMath.hashUnit(ci, cj + 9)) * 1.6f;
            float dy = Math.abs(cellV - cj - 0.3f - 0.4f * ShaderMath.hashUnit(ci + 7, cj));
            // The sum of a long thin horizontal bar, a long thin vertical bar and a small round
            // core. At the exact centre all three are 1, so star = 3 and the clamp below caps the
            // blend at 1.
            float star = ShaderMath.clamp01(1 - dx * 3) * ShaderMath.clamp01(1 - dy * 16) + ShaderMath.clamp01(1 - dy * 3) * ShaderMath.clamp01(1 - dx * 16) + ShaderMath.clamp01(1 - (float) Math.hypot(dx, dy) * 7);
            // Stars are drawn in c.uvTo lightened 30% toward white.
            ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.3f), ShaderMath.clamp01(star * 1.6f));
        }
    }

    /**
     * Straw boater: one revolved profile with woven rows, a ribbon band in c.uvTo and a shadow
     * under it.
     */
    private static void buildStrawHat(ModelBuilder model) {
        model.beginPart("hat", null, 0, 0, 0, 0, 0, 0);
        // Seven points run from the 6.9-radius brim lip in to a closed top at radius 0, with 28
        // segments around.
        model.addRevolved(new float[]{6.9f, 0.55f, 6.7f, 0.2f, 3.8f, -0.25f, 3.7f, -2, 3.2f, -2.9f, 1.8f, -3.3f, 0, -3.4f}, 28, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvFrom);
            // About 24 weave rows across v (150 / 2π).
            float fine = (float) Math.sin(v * 150);
            // Rows where fine is not positive shift the stitch phase by 1.6 radians, so
            // neighbouring rows do not line up.
            float weave = fine > 0 ? 0 : 1.6f;
            ShaderMath.scaleInPlace(o, 0.86f + 0.09f * fine + 0.07f * (float) Math.sin(u * TAU * 46 + weave) + 0.06f * ShaderMath.gradientNoise2(u * 30, v * 12));
            // ribbon band
            float band = Math.abs(v - 0.435f) - 0.05f;
            // The ribbon covers v 0.385..0.485, whitened up to 25% near v = 0.425.
            ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.25f * ShaderMath.smoothstep(0.03f, 0, Math.abs(v - 0.425f))), ShaderMath.edgeFalloff(band, c.stepV * 1.5f));
            // Darkens v ≈ 0.22..0.36 beside the ribbon and the first 0.04 of v at the brim edge.
            ShaderMath.scaleInPlace(o, 1 - 0.22f * ShaderMath.smoothstep(0.22f, 0.34f, v) * ShaderMath.smoothstep(0.36f, 0.33f, v) - 0.2f * ShaderMath.smoothstep(0.04f, 0, v));
            o[3] = 1;
        });
    }

    /**
     * Two mirrored, tapered horns, each in its own part. They share one shader that adds ridges
     * and heats the tips toward c.uvTo.
     */
    private static void buildDemonHorns(ModelBuilder model) {
        for (int side = -1; side <= 1; side += 2) {
            float m = side;
            // side runs -1, then 1; horn_l is the horn on +x.
            model.beginPart(side > 0 ? "horn_l" : "horn_r", null, 0, 0, 0, 0, 0, 0);
            // The tube takes (x, y, z, radius) quadruples: six samples, with x scaled by m to
            // mirror and the radius tapering from 1.1 to 0.05 as y falls to -7.2.
            model.addTube(new float[]{2.5f * m, 0.3f, 0.4f, 1.1f, 3.7f * m, -1.5f, 0.3f, 1, 4.7f * m, -3.2f, -0.1f, 0.8f, 5 * m, -4.9f, -0.9f, 0.56f, 4.5f * m, -6.3f, -1.8f, 0.3f, 3.6f * m, -7.2f, -2.5f, 0.05f}, 10, (u, v, c, o) -> {
                ShaderMath.copyVec3(o, ShaderMath.lerpVec(c.uvFrom, WHITE, 0.08f));
                // v^0.8 makes the ridge spacing uneven: roughly 62/(2π) ≈ 10 ridges in all, packed
                // more tightly near v = 0.
                float wave = (float) Math.sin(Math.pow(v, 0.8) * 62);
                // The brightness factor spans about 0.72 to 1.35; values above 1 brighten past
                // c.uvFrom.
                ShaderMath.scaleInPlace(o, 0.75f + 0.25f * wave + 0.35f * pulse(u));
                // From v = 0.45 to the tip, the color blends toward c.uvTo along the ridges, then
                // c.uvTo is added on top, reaching half strength at v = 1 because tipHeat is
                // squared.
                float tipHeat = ShaderMath.smoothstep(0.45f, 1, v);
                ShaderMath.lerpInto(o, c.uvTo, tipHeat * (0.75f + 0.25f * wave));
                ShaderMath.addScaled(o, c.uvTo, 0.5f * tipHeat * tipHeat);
                o[3] = 1;
            });
        }
    }

    /**
     * Two nested flame rings in one part: the outer has radius 4.2 and height 6.6, the inner
     * radius 3.3 and height 4.8. Alpha comes entirely from noise.
     */
    private static void buildFireCrown(ModelBuilder model) {
        model.beginPart("fire", null, 0, 0, 0, 0, 0, 0);
        for (int ring = 0; ring < 2; ring++) {
            final float radius = ring == 0 ? 4.2f : 3.3f;
            final float height = ring == 0 ? 6.6f : 4.8f;
            // seed shifts only the noise x input, so the inner ring's flames differ from the outer
            // ring's.
            final float seed = ring * 7.3f;
            // flame ring shaped by 3D fbm noise; each flame brightens toward its tip
            model.addRevolved(new float[]{radius * 0.9f, -height, radius, 0.4f}, 24, (u, v, c, o) -> {
                float base = v * 1.15f;
                // Noise is sampled on a circle of radius 2.6 (the cos and sin of u × TAU), so u =
                // 0 and u = 1 match with no seam. The third input climbs with v and scrolls with
                // c.intensity, which moves the flames.
                float crackle = ShaderMath.fbm3(((float) Math.cos(u * TAU) * 2.6f + seed) * 1.4f, (float) Math.sin(u * TAU) * 2.6f * 1.4f, v * 2.4f + c.intensity * 0.11f, 3);
                // flame grows with v and is pulled down by low noise, more strongly at small v.
                // With crackle = 0: v = 1 gives 1.15 - 0.5 × 0.55 = 0.875, and v = 0 gives -0.65.
                float flame = base - (1 - (0.5f + 0.5f * crackle)) * (0.55f + 0.75f * (1 - v));
                ShaderMath.copyVec3(o, c.uvFrom);
                ShaderMath.lerpInto(o, c.uvTo, ShaderMath.smoothstep(0.15f, 0.6f, flame));
                ShaderMath.lerpInto(o, WHITE, 0.7f * ShaderMath.smoothstep(0.55f, 0.95f, flame));
                // Alpha is 0 for flame ≤ 0 and 1 from 0.16 up. In the example above, v = 0 is
                // clear and v = 1 is opaque, with the white mix there at 0.7 × 0.91 ≈ 0.64.
                o[3] = ShaderMath.smoothstep(0, 0.16f, flame);
            });
        }
    }

    /**
     * Dive mask: a rounded-rectangle frame, a see-through glass quad, a strap around the head and
     * a two-toned snorkel tube, all in one part.
     */
    private static void buildSnorkel(ModelBuilder model) {
        model.beginPart("mask", null, 0, 0, 0, 0, 0, 0);
        float cy = 4.3f;
        // The mask's centre height and plane depth; the frame, glass and strap all reuse them so
        // they stay aligned.
        float z = -4.45f;
        // mask frame
        int rim = 22;
        // rim + 1 samples of four floats each; i = rim repeats angle 0 and closes the loop.
        float[] ring = new float[(rim + 1) * 4];
        for (int i = 0; i <= rim; i++) {
            double theta = 2 * Math.PI * i / rim;
            float cosT = (float) Math.cos(theta);
            float sinT = (float) Math.sin(theta);
            // Raising |cos| and |sin| to 0.6 while keeping their signs squares the ellipse off
            // into a rounded rectangle with half-sizes 3.5 and 1.75. At 45°, |cos|^0.6 ≈ 0.81
            // instead of 0.71.
            ring[i * 4] = 3.5f * Math.signum(cosT) * (float) Math.pow(Math.abs(cosT), 0.6);
            ring[i * 4 + 1] = cy + 1.75f * Math.signum(sinT) * (float) Math.pow(Math.abs(sinT), 0.6);
            ring[i * 4 + 2] = z;
            ring[i * 4 + 3] = 0.46f;
        }
        model.addTube(ring, 8, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvFrom);
            ShaderMath.scaleInPlace(o, 0.7f + 0.45f * pulse(u));
            o[3] = 1;
        });
        // glass with twin diagonal glare streaks and a rounded-square outline
        model.addQuadXY(-3.5f, cy - 1.75f, 3.5f, cy + 1.75f, z, (u, v, c, o) -> {
            // blob < 1 inside. The exponent 3.3 is about 2/0.6, the superellipse that the frame's
            // 0.6 power traces, so the glass edge follows the frame.
            float blob = (float) (Math.pow(Math.abs(u - 0.5f) * 2, 3.3) + Math.pow(Math.abs(v - 0.5f) * 2, 3.3));
            ShaderMath.copyVec3(o, ShaderMath.lerpVec(c.uvFrom, WHITE, 0.75f));
            // Two diagonal streaks, along u = 0.55v + 0.2 (wide) and u = 0.55v + 0.36 (thin, at
            // 60%).
            float streaks = ShaderMath.smoothstep(0.09f, 0, Math.abs(u - v * 0.55f - 0.2f)) + 0.6f * ShaderMath.smoothstep(0.04f, 0, Math.abs(u - v * 0.55f - 0.36f));
            ShaderMath.lerpInto(o, WHITE, ShaderMath.clamp01(streaks));
            // The glass is 0.42 opaque with no streak and up to 0.87 on a streak; it is clear
            // outside the outline.
            o[3] = ShaderMath.edgeFalloff(blob - 1, 0.06f) * (0.42f + 0.45f * ShaderMath.clamp01(streaks));
        });
        // strap running around the head
        float bw = 4.3f;
        // Six points at the frame's height: from beside the frame, back around the head at x =
        // ±4.3, then in to the other side of the frame. The shader keeps it at 0.34..0.56 of
        // c.uvFrom.
        model.addTube(new float[]{3.4f, cy, z + 0.1f, 0.34f, bw, cy, -3.5f, 0.34f, bw, cy, 4.3f, 0.34f, -bw, cy, 4.3f, 0.34f, -bw, cy, -3.5f, 0.34f, -3.4f, cy, z + 0.1f, 0.34f}, 6, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvFrom);
            ShaderMath.scaleInPlace(o, 0.34f + 0.22f * pulse(u));
            o[3] = 1;
        });
        // snorkel tube, two-toned along its length
        model.addTube(new float[]{3.2f, 7.2f, -4.4f, 0.50f, 4.6f, 6.6f, -3.6f, 0.52f, 4.95f, 4.4f, -2.6f, 0.52f, 4.95f, 0.6f, -1.7f, 0.52f, 4.9f, -2.4f, -1.3f, 0.52f, 4.8f, -4.6f, -1.2f, 0.55f}, 8, (u, v, c, o) -> {
            // crease is about 1 past v = 0.8, so the last fifth of the tube takes c.uvTo and the
            // rest c.uvFrom, softened over 1.5 × c.stepV.
            float crease = ShaderMath.edgeFalloff(0.8f - v, c.stepV * 1.5f);
            o[0] = ShaderMath.mix(c.uvFrom[0], c.uvTo[0], crease);
            o[1] = ShaderMath.mix(c.uvFrom[1], c.uvTo[1], crease);
            o[2] = ShaderMath.mix(c.uvFrom[2], c.uvTo[2], crease);
            ShaderMath.scaleInPlace(o, 0.7f + 0.45f * pulse(u));
            // A dark ring at the v = 0.8 color change and a darker end below v ≈ 0.1.
            ShaderMath.scaleInPlace(o, 1 - 0.5f * ShaderMath.smoothstep(0.012f, 0, Math.abs(v - 0.8f)) - 0.6f * ShaderMath.smoothstep(0.1f, 0.04f, v));
            o[3] = 1;
        });
    }

    /**
     * Space helmet: one sphere of radius 7.1 whose shader picks, texel by texel, between a
     * translucent visor, an opaque shell, a collar and an open bottom.
     */
    private static void buildAstronaut(ModelBuilder model) {
        model.beginPart("helmet", null, 0, 0, 0, 0, 0, 0);
        model.addEllipsoid(0, 4, 0, 7.1f, 7.1f, 7.1f, 28, 16, (u, v, c, o) -> {
            // (nx, ny) are the unit normal's x and y for this (u, v); ny runs from -1 at v = 0 to
            // 1 at v = 1.
            float nx = ShaderMath.sin(v * PI) * ShaderMath.cos(u * TAU);
            float ny = -ShaderMath.cos(v * PI);
            // front is the half with u between 0.5 and 1.
            boolean front = ShaderMath.sin(u * TAU) < 0;
            // superellipse outline of the visor on the front
            float visorEdge = (float) Math.pow(Math.pow(Math.abs(nx) / 0.76f, 3.0) + Math.pow(Math.abs(ny - 0.02f) / 0.54f, 3.0), 1 / 3.0) - 1;
            // The visor outline is a superellipse of exponent 3 with half-widths 0.76 and 0.54 in
            // normal space. At its centre (nx = 0, ny = 0.02), visorEdge = -1; on the outline it
            // is 0.
            if (front && visorEdge < 0) {
                // dark visor with glare streaks
                ShaderMath.copyVec3(o, c.uvTo);
                // Glare lines where nx × 0.7 + ny equals -0.28 (wide) or -0.06 (thin, at half
                // strength).
                float glare = ShaderMath.smoothstep(0.10f, 0, Math.abs(nx * 0.7f + ny + 0.28f)) + 0.5f * ShaderMath.smoothstep(0.045f, 0, Math.abs(nx * 0.7f + ny + 0.06f));
                ShaderMath.lerpInto(o, WHITE, ShaderMath.clamp01(glare));
                o[3] = 0.42f + 0.45f * ShaderMath.clamp01(glare);
                // Returning here skips the shell shading and the bottom cut for visor texels.
                return;
            }
            ShaderMath.copyVec3(o, c.uvFrom);
            // The shell scale runs from 0.70 at ny ≥ 0.9 up to 1.06 at ny ≤ -0.8.
            ShaderMath.scaleInPlace(o, 0.70f + 0.36f * ShaderMath.smoothstep(0.9f, -0.8f, ny));
            if (front) {
                // A dark rim just outside the visor, fading over 0.14 of visorEdge.
                ShaderMath.scaleInPlace(o, 1 - 0.5f * ShaderMath.smoothstep(0.14f, 0, visorEdge));
            }
            // Collar: from about v = 0.70 on, the shell turns 80% toward c.uvTo.
            ShaderMath.lerpInto(o, c.uvTo, 0.8f * ShaderMath.smoothstep(0.69f, 0.71f, v));
            // Cuts the sphere open past v = 0.735.
            o[3] = ShaderMath.edgeFalloff(v - 0.735f, c.stepV);
        });
    }

    /**
     * Jack-o'-lantern worn over the head: a ribbed body with a carved, glowing face, and a
     * fixed-green stem.
     */
    private static void buildPumpkin(ModelBuilder model) {
        model.beginPart("pumpkin", null, 0, 0, 0, 0, 0, 0);
        // 13 (radius, y) pairs, filled by the loop below.
        float[] profile = new float[26];
        for (int i = 0; i <= 12; i++) {
            double theta = Math.PI * i / 12.0;
            profile[i * 2] = 7.4f * (float) Math.sin(theta);
            // Half an ellipse 7.4 wide and 6.9 tall on each side of y = 4, from (0, -2.9) at i = 0
            // round to (0, 10.9) at i = 12.
            profile[i * 2 + 1] = 4.0f - 6.9f * (float) Math.cos(theta);
        }
        // ribbed body
        model.addRevolvedRange(profile, 40, 0, 1,
                (uu, o) -> {
                    // Geometry ribs: the radius grows by up to 5.5%, ten times around. At uu =
                    // 0.05 the factor is the full 1.055; at uu = 0 it is 1.
                    float r = 1 + 0.055f * (float) Math.abs(Math.sin(uu * Math.PI * 10.0));
                    o[0] *= r;
                    o[2] *= r;
                },
                (u, v, c, o) -> {
                    // The same |sin| as the deform, so bulges are shaded lighter and grooves
                    // darker at matching angles.
                    float ribs = (float) Math.abs(Math.sin(u * Math.PI * 10.0));
                    ShaderMath.copyVec3(o, c.uvFrom);
                    ShaderMath.scaleInPlace(o, 0.6f + 0.36f * ribs + 0.14f * ShaderMath.smoothstep(0.9f, 0.1f, v));
                    // carved triangle eyes, nose and toothy grin across the front
                    float gx = (u - 0.75f) * TAU * 7.4f * ShaderMath.sin(v * PI) / 1.2f;
                    // gx and gy are face coordinates in model units divided by 1.2: gx is arc
                    // length from the front at radius 7.4 × sin(vπ), and gy is meridian arc length
                    // at 6.9 from v = 0.5.
                    float gy = (v - 0.5f) * PI * 6.9f / 1.2f;
                    // The face is computed only within 0.2 of a turn of the front.
                    if (Math.abs(u - 0.75f) < 0.2f) {
                        // Using |gx| mirrors one triangle into both eyes.
                        float eyes = ShaderMath.triangleSdf(Math.abs(gx), gy, 0.9f, -0.5f, 3.1f, -0.5f, 2, -2.5f);
                        float nose = ShaderMath.triangleSdf(gx, gy, -0.65f, 1, 0.65f, 1, 0, -0.1f);
                        // A triangle wave of gx with period 1/0.9 ≈ 1.11 and range 0..0.5, which
                        // gives the teeth their zigzag.
                        float teeth = Math.abs(gx * 0.9f - (float) Math.floor(gx * 0.9f) - 0.5f);
                        // The mouth is where all three hold: |gx| < 3.5, gy past the zigzag edge
                        // 1.7 + 0.75 × teeth, and gy short of the parabola 3.3 - 0.11 gx². The max
                        // is negative only there.
                        float mouth = Math.max(Math.abs(gx) - 3.5f, Math.max(1.7f + 0.75f * teeth - gy, gy - (3.3f - 0.11f * gx * gx)));
                        // min forms the union, so features < 0 inside any eye, the nose or the
                        // mouth.
                        float features = Math.min(Math.min(eyes, nose), mouth);
                        // flickering candlelight breathes the glow
                        float flame = 0.85f + 0.15f * ShaderMath.sin(c.intensity * 0.41f) * ShaderMath.sin(c.intensity * 0.27f + 2);
                        // Darkens a 0.35-wide band around each carving. flame, the product of two
                        // sines at different rates, stays in 0.7..1.0.
                        ShaderMath.scaleInPlace(o, 1 - 0.45f * ShaderMath.smoothstep(0.35f, 0, features));
                        // The glow whitens up to 55% as features goes 0.5 deep inside, and is then
                        // dimmed by flame before being blended in.
                        float[] glow = ShaderMath.lerpVec(c.uvTo, WHITE, 0.55f * ShaderMath.smoothstep(0, -0.5f, features));
                        ShaderMath.scaleInPlace(glow, flame);
                        ShaderMath.lerpInto(o, glow, ShaderMath.edgeFalloff(features, 0.08f));
                    }
                    o[3] = 1;
                });
        // little green stem
        model.addTube(new float[]{0, -2.7f, 0, 0.95f, 0.2f, -3.9f, 0.1f, 0.65f, 1, -4.9f, 0.3f, 0.55f}, 6, (u, v, c, o) -> {
            // The stem color is fixed at 0x4E7A2A, not taken from the style.
            ShaderMath.copyVec3(o, ShaderMath.unpackColor(0x4E7A2A));
            ShaderMath.scaleInPlace(o, 0.7f + 0.4f * pulse(u));
            o[3] = 1;
        });
    }

    /**
     * Bucket helm: a revolved shell reshaped into a rounded square, painted with a ridge, rivets,
     * an eye slit and breathing holes, plus a plume panel in c.uvTo.
     */
    private static void buildKnight(ModelBuilder model) {
        model.beginPart("helmet", null, 0, 0, 0, 0, 0, 0);
        // bucket helm with a squared-off cross-section
        model.addRevolvedRange(new float[]{0, -2.4f, 2.6f, -2.1f, 4.4f, -1.2f, 4.9f, -0.1f, 4.9f, 8.5f}, 28, 0, 1,
                (uu, o) -> {
                    // Keeps the radius rr and rebuilds x and z from the angle using sqrt(|cos|)
                    // and sqrt(|sin|), which pushes the diagonals out: at 45° both become 0.84 ×
                    // rr instead of 0.71 × rr, squaring the cross-section.
                    float rr = (float) Math.hypot(o[0], o[2]);
                    float cx = (float) Math.cos(uu * Math.PI * 2.0);
                    float sy = (float) Math.sin(uu * Math.PI * 2.0);
                    o[0] = rr * Math.signum(cx) * (float) Math.sqrt(Math.abs(cx));
                    o[2] = rr * Math.signum(sy) * (float) Math.sqrt(Math.abs(sy));
                },
                (u, v, c, o) -> {
                    // aw is the distance, in turns, from the front at u = 0.75.
                    float aw = Math.abs(u - 0.75f);
                    ShaderMath.copyVec3(o, c.uvFrom);
                    // Brighter for v below 0.2, with two bright vertical bands at aw ≈ 0.11. The
                    // next step raises a 0.012-turn ridge at the front and grooves it on each
                    // side.
                    ShaderMath.scaleInPlace(o, 0.66f + 0.30f * ShaderMath.smoothstep(1, 0.2f, v) + 0.22f * ShaderMath.smoothstep(0.06f, 0, Math.abs(aw - 0.11f)));
                    // ridge down the front
                    ShaderMath.scaleInPlace(o, 1 + 0.2f * ShaderMath.smoothstep(0.012f, 0, aw) - 0.25f * ShaderMath.smoothstep(0.03f, 0.012f, aw) * ShaderMath.smoothstep(0.012f, 0.03f, aw));
                    // rivets ringing the rim
                    float rivet = (float) Math.hypot((u * 20 - (float) Math.floor(u * 20) - 0.5f) * 1.5f, (v - 0.955f) * 26) - 0.3f;
                    // Twenty rivets at v = 0.955: circles of radius 0.3 after scaling u by 1.5 per
                    // cell and v by 26.
                    ShaderMath.lerpInto(o, BLACK, 0.5f * ShaderMath.edgeFalloff(rivet, 0.08f));
                    // eye slit
                    float slit = Math.max(Math.abs(v - 0.71f) - 0.02f, aw - 0.16f);
                    // The slit covers v 0.69..0.73 and aw < 0.16; scaling by 12 sharpens its edge.
                    ShaderMath.lerpInto(o, BLACK, 0.92f * ShaderMath.edgeFalloff(slit * 12, 0.1f));
                    // breathing holes on both sides of the ridge
                    float holes = Math.max(Math.max(Math.abs(u * 46 - (float) Math.floor(u * 46) - 0.5f) - 0.2f, Math.abs(v - 0.84f) - 0.045f), Math.max(aw - 0.12f, 0.022f - aw));
                    // 46 slot columns, each 0.4 of a column wide, at v 0.795..0.885, limited to
                    // 0.022 < aw < 0.12 so that no hole sits on the ridge.
                    ShaderMath.lerpInto(o, BLACK, 0.85f * ShaderMath.edgeFalloff(holes * 8, 0.1f));
                    o[3] = 1;
                });
        // plume
        model.addPanel(new float[]{0, -6.3f, -2.8f, 0, -6.3f, 5.4f, 0, -1.7f, 5.4f, 0, -1.7f, -2.8f}, (u, v, c, o) -> {
            // The plume shows where width < 0, that is, where v is above 1 minus a sine envelope.
            // At u = 0.46 the envelope is 1 × (0.92 - 0.115) = 0.805, so v > 0.195 shows; at u = 0
            // the envelope is 0 and nothing shows.
            float width = 1 - v - (float) Math.pow(Math.sin(Math.PI * Math.min(1, u * 1.08f)), 0.6) * (0.92f - 0.25f * u);
            ShaderMath.copyVec3(o, c.uvTo);
            // Fine diagonal striping plus extra brightness toward v = 0.
            ShaderMath.scaleInPlace(o, 0.75f + 0.3f * ShaderMath.sin(u * 60 + v * 14) * 0.5f + 0.2f * (1 - v));
            o[3] = ShaderMath.edgeFalloff(width, 0.05f);
        });
    }

    /**
     * Cowboy hat: one revolved brim and crown, with the brim bent by a vertex deform and the
     * shader adding a band with studs.
     */
    private static void buildCowboy(ModelBuilder model) {
        model.beginPart("hat", null, 0, 0, 0, 0, 0, 0);
        // wide brim curled on two opposite sides, slightly stretched front to back
        model.addRevolvedRange(new float[]{7.3f, 0.1f, 7, -0.1f, 4.2f, 0.3f, 3.95f, -0.4f, 3.75f, -3.5f, 3.2f, -4.3f, 1.6f, -4.1f, 0, -3.5f}, 28, 0, 1,
                (uu, o) -> {
                    float r = (float) Math.hypot(o[0], o[2]);
                    // backness is cos² of the angle: 1 at uu = 0 and 0.5, and 0 at 0.25 and 0.75,
                    // so two opposite sides of the brim curl.
                    float backness = (float) Math.pow(Math.cos(uu * Math.PI * 2.0), 2.0);
                    if (r > 4.2f) {
                        // Only brim vertices past radius 4.2 bend. Where backness = 1, y falls by
                        // up to 2 × (7.3 - 4.2)/3 ≈ 2.07 at the lip, and x narrows by about 10%.
                        o[1] -= 2f * backness * (r - 4.2f) / 3f;
                        o[0] *= 1 - 0.1f * backness * (r - 4.2f) / 3f;
                    }
                    // Every vertex, the crown included, is stretched 12% along z.
                    o[2] *= 1.12f;
                },
                (u, v, c, o) -> {
                    ShaderMath.copyVec3(o, c.uvFrom);
                    // Noise over a base that brightens from v = 0.32 to 1.
                    ShaderMath.scaleInPlace(o, 0.78f + 0.14f * ShaderMath.gradientNoise2(u * 30, v * 14) + 0.24f * ShaderMath.smoothstep(0.32f, 1, v));
                    // band
                    float band = Math.abs(v - 0.39f) - 0.032f;
                    // The band covers v 0.358..0.422 in c.uvTo.
                    ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(band, c.stepV * 1.5f));
                    // studs along the band
                    float stud = (float) Math.hypot((u * 16 - (float) Math.floor(u * 16) - 0.5f) * 1.7f, (v - 0.39f) * 30) - 0.3f;
                    // Sixteen studs centred on the band: circles of radius 0.3 after scaling u by
                    // 1.7 per cell and v by 30, tinted 75% toward white.
                    ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.75f), ShaderMath.edgeFalloff(stud, 0.08f));
                    // A dark line at v ≈ 0.05 and a shadow between v ≈ 0.24 and 0.35.
                    ShaderMath.scaleInPlace(o, 1 - 0.25f * ShaderMath.smoothstep(0.012f, 0, Math.abs(v - 0.05f))
                            - 0.2f * ShaderMath.smoothstep(0.24f, 0.33f, v) * ShaderMath.smoothstep(0.35f, 0.33f, v));
                    o[3] = 1;
                });
    }

    /**
     * Sombrero: a very wide revolved brim turned up at the edge, with straw grain, two zigzag
     * trims and a crown band.
     */
    private static void buildSombrero(ModelBuilder model) {
        model.beginPart("hat", null, 0, 0, 0, 0, 0, 0);
        // very wide brim turned up at the edge, tall rounded crown
        model.addRevolved(new float[]{8.8f, -1.6f, 8.6f, -0.3f, 4.3f, 0.5f, 3.7f, -0.5f, 2.7f, -4.4f, 1.5f, -5.5f, 0, -5.8f}, 32, (u, v, c, o) -> {
            // Straw grain comes next: fine rows along v (170), fibres around u (60 per turn), and
            // brightening toward v = 1.
            ShaderMath.copyVec3(o, c.uvFrom);
            // straw grain
            ShaderMath.scaleInPlace(o, 0.86f + 0.09f * ShaderMath.sin(v * 170) + 0.06f * ShaderMath.sin(u * TAU * 60) + 0.12f * ShaderMath.smoothstep(0.4f, 1, v));
            // two zigzag trims on the brim
            float weave = Math.abs(u * 28 - (float) Math.floor(u * 28) - 0.5f) * 2;
            // weave is a 0..1 triangle wave with 28 teeth around, so this trim line wanders
            // between v = 0.13 and 0.165 and is about 0.024 wide.
            ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(Math.abs(v - (0.13f + 0.035f * weave)) - 0.012f, c.stepV * 1.2f));
            // The second trim uses 1 - weave, so it zigzags out of phase with the first, between v
            // = 0.2 and 0.235; it is tinted 55% toward white.
            ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.55f), ShaderMath.edgeFalloff(Math.abs(v - (0.2f + 0.035f * (1 - weave))) - 0.012f, c.stepV * 1.2f));
            // crown band
            ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(Math.abs(v - 0.52f) - 0.03f, c.stepV * 1.5f));
            // Shadow just past the crown band (v ≈ 0.37..0.48) and at the brim edge below v =
            // 0.03.
            ShaderMath.scaleInPlace(o, 1 - 0.22f * ShaderMath.smoothstep(0.37f, 0.45f, v) * ShaderMath.smoothstep(0.48f, 0.45f, v) - 0.2f * ShaderMath.smoothstep(0.03f, 0, v));
            o[3] = 1;
        });
    }

    /**
     * Baseball cap: a six-panel dome with seams and a front emblem, a top button, and a bill made
     * from the 0.6..0.9 slice of a revolution, pulled in at the sides.
     */
    private static void buildCap(ModelBuilder model) {
        model.beginPart("cap", null, 0, 0, 0, 0, 0, 0);
        // 6-panel dome: seams between panels and an emblem on the front
        model.addRevolved(new float[]{4.5f, 0.7f, 4.5f, -0.7f, 4.05f, -2.3f, 2.7f, -3.5f, 0, -4}, 24, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvFrom);
            // panel is the position within one of six equal slices around; the next step darkens
            // seams within 0.035 of either slice edge.
            float panel = u * 6 - (float) Math.floor(u * 6);
            ShaderMath.scaleInPlace(o, 0.76f + 0.30f * ShaderMath.smoothstep(0, 1, v) + 0.06f * ShaderMath.gradientNoise2(u * 60, v * 30));
            ShaderMath.scaleInPlace(o, 1 - 0.3f * ShaderMath.smoothstep(0.035f, 0, Math.min(panel, 1 - panel)));
            // star-shaped front emblem
            float emblem = (float) (Math.sqrt(Math.abs((u - 0.75f) * TAU * 4.3f) / 1.25f) + Math.sqrt(Math.abs((v - 0.3f) * 7.6f) / 1.25f)) - 1;
            // The sum of the square roots of scaled |x| and |y|, minus 1, is negative inside a
            // concave four-pointed star. x is arc length at radius 4.3 from the front, and y is (v
            // - 0.3) × 7.6. It is -1 at the centre, and the tips on the x axis reach |x| = 1.25.
            ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(emblem * 0.5f, 0.07f));
            o[3] = 1;
        });
        // top button
        model.addEllipsoid(0, -4, 0, 0.65f, 0.4f, 0.65f, 8, 4, (u, v, c, o) -> {
            // The button at the crown top (y = -4) in c.uvTo.
            ShaderMath.copyVec3(o, c.uvTo);
            o[3] = 1;
        });
        // visor: a partial ring, pulled in toward its sides
        model.addRevolvedRange(new float[]{4.3f, 0.4f, 5.9f, 0.75f, 7.5f, 1.15f}, 14, 0.6f, 0.9f, (uu, o) -> {
            // visor is 0 at the front (uu = 0.75) and 1 at the slice ends, 0.6 and 0.9.
            float visor = Math.abs(uu - 0.75f) / 0.15f;
            float canopy = (float) Math.hypot(o[0], o[2]);
            if (canopy > 4.5f) {
                // Past radius 4.5 the bill is pulled in by an amount that grows with visor², so
                // the front stays put. At a slice end on the 7.5 lip, squash = 1 - 0.42 = 0.58; at
                // the front it is 1.
                float squash = 1 - (canopy - 4.3f) / 3.2f * 0.42f * visor * visor;
                o[0] *= squash;
                o[2] *= squash;
            }
        }, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvTo);
            // Lighter toward v = 0; the next step darkens the last tenth of v at the bill edge.
            ShaderMath.scaleInPlace(o, 0.82f + 0.22f * (1 - v));
            ShaderMath.scaleInPlace(o, 1 - 0.3f * ShaderMath.smoothstep(0.9f, 1, v));
            o[3] = 1;
        });
    }

    /**
     * Beanie: one revolved profile split at v = 0.2 into a fold band in c.uvTo and a body in
     * c.uvFrom, both rib-knit, plus a pom pom.
     */
    private static void buildBeanie(ModelBuilder model) {
        model.beginPart("beanie", null, 0, 0, 0, 0, 0, 0);
        // fold band with vertical rib knit, a stripe and a pom pom
        model.addRevolved(new float[]{4.7f, 1, 4.85f, -0.6f, 4.5f, -0.8f, 4.4f, -2.4f, 3.5f, -4.2f, 1.9f, -5.3f, 0, -5.6f}, 24, (u, v, c, o) -> {
            // 30 ribs around; the 0.6 power widens the bright part of each rib.
            float rib = (float) Math.pow(0.5 + 0.5 * Math.sin(u * TAU * 30), 0.6);
            boolean fold = v < 0.2f;
            ShaderMath.copyVec3(o, fold ? c.uvTo : c.uvFrom);
            ShaderMath.scaleInPlace(o, 0.7f + 0.3f * rib + 0.12f * ShaderMath.smoothstep(0, 1, v));
            if (!fold) {
                // A stripe on the body at v 0.425..0.495 in c.uvTo, following the rib shading.
                ShaderMath.lerpInto(o, c.uvTo, 0.9f * ShaderMath.edgeFalloff(Math.abs(v - 0.46f) - 0.035f, c.stepV * 1.5f) * (0.75f + 0.25f * rib));
            }
            // A crease line at the fold edge, v = 0.2.
            ShaderMath.scaleInPlace(o, 1 - 0.3f * ShaderMath.smoothstep(0.02f, 0, Math.abs(v - 0.2f)));
            o[3] = 1;
        });
        // The pom pom is centred at y = -6.3 with radius 1.5, so it overlaps the top at y = -5.6.
        model.addEllipsoid(0, -6.3f, 0, 1.5f, 1.5f, 1.5f, 10, 8, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvTo);
            ShaderMath.scaleInPlace(o, 0.68f + 0.42f * ShaderMath.gradientNoise2(u * 40, v * 20) + 0.12f * ShaderMath.smoothstep(1, 0, v));
            o[3] = 1;
        });
    }

    // Near-black used for pupils, nostrils and markings.
    private static final float[] DEEP_TINT = {0.012f, 0.012f, 0.016f};

    /**
     * Surface-space coordinates of an ellipsoid point relative to its front, plus
     * how far the point faces forward.
     */
    private static float[] sphereCoords(float u, float v, float rx, float ry) {
        // sv shrinks the horizontal arc toward the poles.
        float sv = ShaderMath.sin(v * PI);
        // Returns {x, y, facing}: x is arc length from the front meridian, y is arc length from v
        // = 0.5, and facing is 1 at u = 0.75, v = 0.5, 0 at the sides and negative behind. With rx
        // = 1.5 at u = 0.8, v = 0.5: x = 0.05 × 2π × 1.5 ≈ 0.47, y = 0, facing ≈ 0.95.
        return new float[]{(u - 0.75f) * TAU * rx * sv, (v - 0.5f) * PI * ry, -ShaderMath.sin(u * TAU) * sv};
    }

    /**
     * Frog hood: a revolved cap with a painted face and two bulging eyes on top.
     */
    private static void buildFrog(ModelBuilder model) {
        model.beginPart("frog", null, 0, 0, 0, 0, 0, 0);
        // head cap with a mouth line, nostrils and blush cheeks
        model.addRevolved(new float[]{0, -3.5f, 2.4f, -3.2f, 4, -2.2f, 4.8f, -0.7f, 4.85f, 0.9f}, 26, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvFrom);
            ShaderMath.scaleInPlace(o, 0.78f + 0.30f * ShaderMath.smoothstep(1, 0, v) + 0.06f * ShaderMath.gradientNoise2(u * 30, v * 14));
            // th is arc length from the front at radius 4.8.
            float th = (u - 0.75f) * TAU * 4.8f;
            // dy is 0 on a mouth curve that shifts by 0.012 × th². At th = 5 it lies at v = 0.78 -
            // 0.3 = 0.48.
            float dy = v - 0.78f + 0.012f * th * th;
            // Past the mouth (dy > 0) the cap turns to c.uvTo, fading out between |th| = 6 and
            // 7.5.
            ShaderMath.lerpInto(o, c.uvTo, ShaderMath.smoothstep(0, 0.03f, dy) * ShaderMath.smoothstep(7.5f, 6.0f, Math.abs(th)));
            // The mouth line is dark where |dy| < 0.012, fully to |th| = 5.6 and gone by 6.6.
            ShaderMath.lerpInto(o, DEEP_TINT, 0.8f * ShaderMath.edgeFalloff((Math.abs(dy) - 0.012f) * 9, 0.07f) * ShaderMath.smoothstep(6.6f, 5.6f, Math.abs(th)));
            // Nostrils at |th| = 0.55, v = 0.6, radius 0.16, with v scaled by 9.
            ShaderMath.lerpInto(o, DEEP_TINT, 0.7f * ShaderMath.edgeFalloff((float) Math.hypot(Math.abs(th) - 0.55f, (v - 0.6f) * 9) - 0.16f, 0.07f));
            // Cheeks are ellipses at |th| = 3.6, v = 0.7, with half-widths 1.2 along th and 0.1
            // along v, blended 50% toward a fixed pink.
            ShaderMath.lerpInto(o, ShaderMath.unpackColor(0xFF8FA8), 0.5f * ShaderMath.smoothstep(1, 0.3f, (float) Math.hypot((Math.abs(th) - 3.6f) / 1.2f, (v - 0.7f) * 9 / 0.9f)));
            o[3] = 1;
        });
        // bulging eyes with a pupil and a catch-light
        for (int sign = -1; sign <= 1; sign += 2) {
            // Eyes at x = ±2.35, y = -3.5, radius 1.5.
            model.addEllipsoid(2.35f * sign, -3.5f, -1.5f, 1.5f, 1.5f, 1.5f, 16, 12, (u, v, c, o) -> {
                float[] p = sphereCoords(u, v, 1.5f, 1.5f);
                // The v < 0.36 part and the side facing away form a lid in the body color; the
                // rest is eyeball.
                if (v < 0.36f || p[2] < -0.1f) {
                    ShaderMath.copyVec3(o, c.uvFrom);
                    ShaderMath.scaleInPlace(o, 0.85f + 0.25f * ShaderMath.smoothstep(0.6f, 0, v));
                } else {
                    ShaderMath.copyVec3(o, WHITE);
                    ShaderMath.scaleInPlace(o, 0.9f + 0.1f * p[2]);
                    // A pupil of radius 0.72 centred at y = 0.15 in sphereCoords space.
                    float r = (float) Math.hypot(p[0], p[1] - 0.15f);
                    ShaderMath.lerpInto(o, DEEP_TINT, ShaderMath.edgeFalloff(r - 0.72f, 0.07f));
                    // A catch-light of radius 0.2 at (-0.25, -0.2).
                    ShaderMath.lerpInto(o, WHITE, ShaderMath.edgeFalloff((float) Math.hypot(p[0] + 0.25f, p[1] - 0.1f + 0.3f) - 0.2f, 0.06f));
                }
                o[3] = 1;
            });
        }
    }

    /**
     * Rubber duck: body, tilted tail, wings, a head with eyes, and a beak, all in one waving part.
     */
    private static void buildDuck(ModelBuilder model) {
        // body, tail, wings, head and beak
        model.beginPart("duck", null, 0, 0, 0.2f, 0, 0, 0).addWave('z', 0.05f, 0.06f, 0);
        // One shader serves the body, tail and head so their shading matches.
        ModelBuilder.Shader bodyShader = (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvFrom);
            ShaderMath.scaleInPlace(o, 0.80f + 0.28f * ShaderMath.smoothstep(0.9f, 0.1f, v));
            // A 40% white patch centred at u = 0.62, v = 0.27, made elliptical by the different u
            // and v scales.
            ShaderMath.lerpInto(o, WHITE, 0.4f * ShaderMath.smoothstep(0.5f, 0.1f, (float) Math.hypot((u - 0.62f) * 3.4f, (v - 0.27f) * 5)));
            o[3] = 1;
        };
        model.addEllipsoid(0, -1.9f, 0.5f, 2.8f, 2.1f, 3.3f, 20, 12, bodyShader);
        // tail: tilted by a temporary transform
        model.setTransform(0, -2.6f, 3.4f, -0.7f, 0, 0, 1, 1, 1);
        // The tail is added at the origin, so only the setTransform above places and tilts it.
        model.addEllipsoid(0, 0, 0, 1, 0.75f, 1.5f, 10, 8, bodyShader);
        // Called with zeros right after the tail; the miner lamp uses the same setTransform …
        // translate2(0, 0, 0) bracket around its one shape.
        model.translate2(0, 0, 0);
        // wings
        for (int side = -1; side <= 1; side += 2) {
            // Wings at x = ±2.5 beside the body, shaded with c.uvFrom only.
            model.addEllipsoid(2.5f * side, -2.1f, 0.9f, 0.7f, 1.15f, 1.8f, 10, 8, (u, v, c, o) -> {
                ShaderMath.copyVec3(o, c.uvFrom);
                ShaderMath.scaleInPlace(o, 0.7f + 0.2f * ShaderMath.smoothstep(0.9f, 0.1f, v));
                o[3] = 1;
            });
        }
        // head: body shading plus two eyes with a catch-light
        model.addEllipsoid(0, -5, -1.3f, 1.95f, 1.9f, 1.95f, 18, 12, (u, v, c, o) -> {
            // Starts from the body shader, which also sets o[3] = 1; this lambda sets no alpha of
            // its own.
            bodyShader.shade(u, v, c, o);
            float[] p = sphereCoords(u, v, 1.95f, 1.9f);
            // Eyes are drawn only on the front-facing half.
            if (p[2] > 0) {
                for (int side = -1; side <= 1; side += 2) {
                    // Eyes at x = ±0.95, y = -0.35 in sphereCoords space with radius 0.34; the
                    // catch-light has radius 0.11, offset by (-0.1, -0.12).
                    float r = (float) Math.hypot(p[0] - side * 0.95f, p[1] + 0.35f);
                    ShaderMath.lerpInto(o, DEEP_TINT, ShaderMath.edgeFalloff(r - 0.34f, 0.06f));
                    ShaderMath.lerpInto(o, WHITE, ShaderMath.edgeFalloff((float) Math.hypot(p[0] - side * 0.95f + 0.1f, p[1] + 0.47f) - 0.11f, 0.05f));
                }
            }
        });
        // beak on the head front
        model.addEllipsoid(0, -4.55f, -3.2f, 1, 0.45f, 0.95f, 12, 8, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvTo);
            ShaderMath.scaleInPlace(o, 0.85f + 0.25f * ShaderMath.smoothstep(0.7f, 0.1f, v));
            // A dark line at v = 0.55, applied only on the half where sin(u × TAU) < 0.
            ShaderMath.scaleInPlace(o, 1 - 0.4f * ShaderMath.smoothstep(0.05f, 0, Math.abs(v - 0.55f)) * (ShaderMath.sin(u * TAU) < 0 ? 1 : 0));
            o[3] = 1;
        });
    }

    /**
     * Traffic cone: a tall revolved cone with two bands in c.uvTo, on a square base box.
     */
    private static void buildCone(ModelBuilder model) {
        // traffic cone with two reflective bands
        model.beginPart("cone", null, 0, 0, 0, -0.07f, 0, 0.09f);
        // Four points: a small top at y = -10.2, a rounded shoulder, then a straight flank down to
        // radius 3.35 at y = -0.6, the top of the box.
        model.addRevolved(new float[]{0, -10.2f, 0.7f, -10.1f, 0.85f, -9.7f, 3.35f, -0.6f}, 20, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvFrom);
            // 0.72 + 0.18 × sin + 0.22 spans 0.76..1.12 around u.
            ShaderMath.scaleInPlace(o, 0.72f + 0.36f * ShaderMath.sin((u + 0.12f) * TAU) * 0.5f + 0.22f);
            // two bands in the second color
            float seam = Math.min(Math.abs(v - 0.38f), Math.abs(v - 0.66f)) - 0.07f;
            // seam < 0 within 0.07 of v = 0.38 or 0.66, giving two bands 0.14 wide; crease adds 40
            // faint dark stripes inside them, up to 12% toward black.
            float crease = 0.12f * (float) Math.pow(0.5 + 0.5 * Math.sin(u * TAU * 40), 2.0);
            ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, BLACK, crease), ShaderMath.edgeFalloff(seam, c.stepV * 1.5f));
            // A darker tip below v ≈ 0.05.
            ShaderMath.scaleInPlace(o, 1 - 0.35f * ShaderMath.smoothstep(0.07f, 0.03f, v));
            o[3] = 1;
        });
        // square base
        model.addBox(-4.4f, -0.6f, -4.4f, 4.4f, 0.25f, 4.4f, (face, u, v, c, o) -> {
            ShaderMath.copyVec3(o, ShaderMath.lerpVec(c.uvFrom, BLACK, 0.2f));
            // The base is the main color darkened 20%. Face index 4 keeps full brightness; every
            // other face is scaled to 0.75.
            ShaderMath.scaleInPlace(o, face == 4 ? 1f : 0.75f);
            if (face == 4) {
                // On face 4, darkens by 30% within uv distance 0.36 of the centre, fading to none
                // at 0.48.
                ShaderMath.scaleInPlace(o, 1 - 0.3f * ShaderMath.smoothstep(0.48f, 0.36f, (float) Math.hypot(u - 0.5f, v - 0.5f)));
            }
            o[3] = 1;
        });
    }

    /**
     * Chef toque: a straight revolved band with a fluted puff above it.
     */
    private static void buildChef(ModelBuilder model) {
        model.beginPart("hat", null, 0, 0, 0, 0, 0, 0);
        // A two-point profile: a cylinder of radius 4.35 from y = 0.8 to -3.2.
        model.addRevolved(new float[]{4.35f, 0.8f, 4.35f, -3.2f}, 28, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvFrom);
            // Soft side lighting plus 36 fine pleats. The next step paints c.uvTo between v = 0.05
            // and 0.2, as the product of two edge falloffs.
            ShaderMath.scaleInPlace(o, 0.86f + 0.10f * ShaderMath.sin((u + 0.1f) * TAU) + 0.05f * (float) Math.pow(0.5 + 0.5 * Math.sin(u * TAU * 36), 3.0));
            // band near the brim
            ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(0.05f - v, c.stepV * 1.5f) * ShaderMath.edgeFalloff(v - 0.2f, c.stepV * 1.5f));
            o[3] = 1;
        });
        // pleated puff with cosine flute dents around the rim
        model.addRevolvedRange(new float[]{0, -9, 2.6f, -8.8f, 4.7f, -7.8f, 5.8f, -6, 5.5f, -4.2f, 4.3f, -3.1f}, 32, 0, 1,
                (uu, o) -> {
                    // Nine flutes around, with the radius scaled by 1 ± 0.07: 1.07 at uu = 0 and
                    // 0.93 at uu = 1/18.
                    float flute = 1 + 0.07f * (float) Math.cos(uu * Math.PI * 2.0 * 9.0);
                    o[0] *= flute;
                    o[2] *= flute;
                },
                (u, v, c, o) -> {
                    // The same cosine as the deform, so flute crests are painted bright where the
                    // geometry bulges.
                    float flute = 0.5f + 0.5f * ShaderMath.cos(u * TAU * 9);
                    ShaderMath.copyVec3(o, c.uvFrom);
                    // Flute shading grows in over v 0..0.5, and the top near v = 0 is brightened.
                    ShaderMath.scaleInPlace(o, 0.72f + 0.28f * flute * ShaderMath.smoothstep(0, 0.5f, v) + 0.14f * ShaderMath.smoothstep(0.8f, 0, v));
                    o[3] = 1;
                });
    }

    /**
     * Pirate tricorn: a revolved brim folded into three raised peaks, a trim and band, and two
     * skull-and-crossbones emblems.
     */
    private static void buildPirate(ModelBuilder model) {
        model.beginPart("hat", null, 0, 0, 0, -0.04f, 0, 0);
        // tricorn: wide brim folded up into three peaks, with a skull and
        // crossbones on both sides of the front
        model.addRevolvedRange(new float[]{7.8f, 0.3f, 7.5f, 0.1f, 4.3f, 0.3f, 4.15f, -0.6f, 4, -3, 3.1f, -4, 0, -4.4f}, 36, 0, 1,
                (uu, o) -> {
                    float r = (float) Math.hypot(o[0], o[2]);
                    // Only brim vertices past radius 4.3 are folded; the crown keeps its shape.
                    if (r > 4.3f) {
                        // wave is 1 at uu = 0.25, 0.583 and 0.917, and 0 halfway between,
                        // including uu = 0.75.
                        float wave = 0.5f + 0.5f * (float) Math.cos((uu - 0.25f) * Math.PI * 2.0 * 3.0);
                        // blend runs from 0 at radius 4.3 to 1 at the 7.8 lip.
                        float blend = (r - 4.3f) / 3.5f;
                        // Raises the peaks by up to 3 units at the lip.
                        o[1] -= 3f * wave * blend;
                        // At a peak on the lip, fold = 1 - 0.42 = 0.58, pulling the brim in;
                        // midway between peaks, fold = 1.12, flaring it out.
                        float fold = 1 - 0.42f * wave * blend + 0.12f * (1 - wave) * blend;
                        o[0] *= fold;
                        o[2] *= fold;
                    }
                },
                (u, v, c, o) -> {
                    ShaderMath.copyVec3(o, c.uvFrom);
                    // Noise, plus a rise in brightness from v = 0.4.
                    ShaderMath.scaleInPlace(o, 0.8f + 0.14f * ShaderMath.gradientNoise2(u * 30, v * 14) + 0.4f * ShaderMath.smoothstep(0.4f, 1, v));
                    // trim along the brim edge + faint band
                    ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(v - 0.045f, c.stepV * 1.5f));
                    // A band near v = 0.41 in c.uvTo darkened 20%; the step before paints the edge
                    // below v ≈ 0.045 as trim.
                    ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, BLACK, 0.2f), ShaderMath.edgeFalloff(Math.abs(v - 0.41f) - 0.02f, c.stepV * 1.5f));
                    for (int side = -1; side <= 1; side += 2) {
                        // Emblems are centred at u = 0.75 ± 1/6, that is 0.583 and 0.917, the same
                        // angles as two of the brim peaks; pu is arc length at radius 5.2.
                        float pu = (u - 0.75f - side / 6.0f) * TAU * 5.2f;
                        float pv = (v - 0.17f) * 11.6f;
                        // The skull is a circle of radius 0.7 at pv = -0.2 joined to a jaw box 0.8
                        // wide and 0.68 tall centred at pv = 0.5.
                        float skull = Math.min((float) Math.hypot(pu, pv + 0.2f) - 0.7f, Math.max(Math.abs(pu) - 0.4f, Math.abs(pv - 0.5f) - 0.34f));
                        // Eye sockets of radius 0.18 at pu = ±0.28, plus a small nose slot.
                        float eyes = Math.min((float) Math.hypot(Math.abs(pu) - 0.28f, pv + 0.2f) - 0.18f, Math.max(Math.abs(pu) - 0.06f, Math.abs(pv - 0.2f) - 0.11f));
                        // Two segments, from (-1.2, -0.7) to (1.2, 1.1) and from (1.2, -0.7) to
                        // (-1.2, 1.1), each thickened to 0.13.
                        float bone = Math.min(ShaderMath.segmentDistance(pu, pv, -1.2f, -0.7f, 1.2f, 1.1f, null), ShaderMath.segmentDistance(pu, pv, 1.2f, -0.7f, -1.2f, 1.1f, null)) - 0.13f;
                        ShaderMath.lerpInto(o, WHITE, 0.9f * ShaderMath.edgeFalloff(bone, 0.06f));
                        ShaderMath.lerpInto(o, WHITE, ShaderMath.edgeFalloff(skull, 0.06f));
                        // The order matters: bones, then skull, are painted white, and then the
                        // eyes are set back to c.uvFrom only where they fall inside the skull.
                        ShaderMath.lerpInto(o, c.uvFrom, ShaderMath.edgeFalloff(eyes, 0.06f) * ShaderMath.edgeFalloff(skull, 0.06f));
                    }
                    o[3] = 1;
                });
    }

    /**
     * Corinthian helm: the knight's rounded-square revolved shell with carved eye openings and a
     * nose guard, plus an arched crest panel.
     */
    private static void buildSpartan(ModelBuilder model) {
        model.beginPart("helmet", null, 0, 0, 0, 0, 0, 0);
        // corinthian helm with a squared-off cross-section, eye openings and a nose guard
        model.addRevolvedRange(new float[]{0, -2.3f, 2.6f, -2, 4.4f, -1.1f, 4.95f, 0.2f, 4.95f, 8.3f}, 28, 0, 1,
                (uu, o) -> {
                    // The same squaring deform as the knight.
                    float rr = (float) Math.hypot(o[0], o[2]);
                    float cx = (float) Math.cos(uu * Math.PI * 2.0);
                    float sy = (float) Math.sin(uu * Math.PI * 2.0);
                    o[0] = rr * Math.signum(cx) * (float) Math.sqrt(Math.abs(cx));
                    o[2] = rr * Math.signum(sy) * (float) Math.sqrt(Math.abs(sy));
                },
                (u, v, c, o) -> {
                    // visor is the distance from the front, in turns, times 32; fv is v times
                    // 14.1.
                    float visor = Math.abs(u - 0.75f) * 32;
                    float fv = v * 14.1f;
                    ShaderMath.copyVec3(o, c.uvFrom);
                    ShaderMath.scaleInPlace(o, 0.62f + 0.34f * ShaderMath.smoothstep(1, 0.15f, v) + 0.20f * ShaderMath.smoothstep(1, 0, Math.abs(visor - 3.2f)) + 0.06f * ShaderMath.gradientNoise2(u * 60, v * 40));
                    // eye openings and the gap below the nose guard
                    float eye = Math.min(Math.max(Math.abs(fv - 10.3f + 0.12f * visor) - 0.8f, Math.max(visor - 3.3f, 0.55f - visor)), Math.max(visor - 0.8f - 0.55f * ShaderMath.smoothstep(11.6f, 14.1f, fv), 11.0f - fv));
                    // eye joins two openings. The first is a slanted band around fv = 10.3 - 0.12
                    // visor, with visor between 0.55 and 3.3; the gap below 0.55 is the nose
                    // guard. The second is a lower slot with visor < 0.8, widening by up to 0.55
                    // toward fv = 14.1, for fv ≥ 11. At the front, visor = 0, so the first term is
                    // 0.55 and the guard stays solid.
                    ShaderMath.lerpInto(o, BLACK, 0.93f * ShaderMath.edgeFalloff(eye, 0.12f));
                    // A bright rim just outside each opening and a darker edge past v = 0.98.
                    ShaderMath.scaleInPlace(o, 1 + 0.25f * ShaderMath.smoothstep(0.5f, 0.15f, eye) * (1 - ShaderMath.edgeFalloff(eye, 0.12f)) - 0.3f * ShaderMath.smoothstep(0.98f, 1, v));
                    o[3] = 1;
                });
        // crest: arch-shaped panel with radial bristles
        model.addPanel(new float[]{0, -8.6f, -5.6f, 0, -8.6f, 6.6f, 0, -1.2f, 6.6f, 0, -1.2f, -5.6f}, (u, v, c, o) -> {
            // x spans the panel's 12.2-unit width around u = 0.5; cv spans its 7.4-unit height and
            // is 0 at v = 1.
            float x = (u - 0.5f) * 12.2f;
            float cv = (1 - v) * 7.4f;
            // An elliptical distance from a centre 3.2 units past the v = 1 edge.
            float arch = (float) Math.hypot(x * 0.82f, cv + 3.2f);
            // The crest is the ring between arch = 4.3 and arch = 7.3, where envelope < 0.
            float envelope = Math.max(arch - 7.3f, 4.3f - arch);
            ShaderMath.copyVec3(o, c.uvTo);
            // Radial bristles at 70 cycles per radian of the angle around that centre; the outer
            // part brightens from arch 4.6 to 7.3.
            ShaderMath.scaleInPlace(o, 0.70f + 0.35f * (float) Math.pow(0.5 + 0.5 * Math.sin(Math.atan2(cv + 3.2f, x) * 70.0), 2.0) + 0.20f * ShaderMath.smoothstep(4.6f, 7.3f, arch));
            // inner edge in the base color
            ShaderMath.lerpInto(o, c.uvFrom, ShaderMath.edgeFalloff(arch - 4.8f, 0.08f));
            o[3] = ShaderMath.edgeFalloff(envelope, 0.08f) * (cv > -0.05f ? 1 : 0);
        });
    }

    /**
     * Miner's helmet: a ribbed dome with a brim stretched on one side, and a head lamp added
     * between setTransform and translate2(0, 0, 0).
     */
    private static void buildMiner(ModelBuilder model) {
        model.beginPart("helmet", null, 0, 0, 0, 0, 0, 0);
        // dome with raised ribs, a brim line and a brim stretched at the back
        model.addRevolvedRange(new float[]{0, -3.7f, 2.4f, -3.4f, 4, -2.4f, 4.85f, -0.9f, 4.95f, 0.3f, 5.9f, 0.75f, 5.9f, 1}, 28, 0, 1,
                (uu, o) -> {
                    // Only brim beyond radius 5 with z > 0 is affected. |sin|³ puts the stretch,
                    // up to 20%, where |sin| is near 1.
                    if ((float) Math.hypot(o[0], o[2]) > 5f && o[2] > 0) {
                        o[2] *= 1 + 0.2f * (float) Math.pow(Math.abs(Math.sin(uu * Math.PI * 2.0)), 3.0);
                    }
                },
                (u, v, c, o) -> {
                    ShaderMath.copyVec3(o, c.uvFrom);
                    // Brightest toward v = 0, with side lighting around u.
                    ShaderMath.scaleInPlace(o, 0.76f + 0.30f * ShaderMath.smoothstep(1, 0, v) + 0.10f * ShaderMath.sin((u + 0.1f) * TAU));
                    // raised ribs
                    float su = Math.abs(ShaderMath.cos(u * TAU)) * ShaderMath.smoothstep(0, 0.5f, v) * 4.8f;
                    // su is |cos| of the angle scaled to 4.8 and faded in over v 0..0.5; stripes
                    // fall where su is near 0 or 1.5.
                    float stripe = Math.min(Math.abs(su), Math.abs(su - 1.5f));
                    // A raised highlight within 0.3 of a stripe and a groove 0.38 from it, both
                    // fading out by v = 0.72.
                    ShaderMath.scaleInPlace(o, 1 + 0.16f * ShaderMath.smoothstep(0.30f, 0.10f, stripe) * ShaderMath.smoothstep(0.72f, 0.6f, v)
                            - 0.14f * ShaderMath.smoothstep(0.10f, 0, Math.abs(stripe - 0.38f)) * ShaderMath.smoothstep(0.72f, 0.6f, v));
                    // The brim line at v = 0.76.
                    ShaderMath.scaleInPlace(o, 1 - 0.25f * ShaderMath.smoothstep(0.02f, 0, Math.abs(v - 0.76f)));
                    o[3] = 1;
                });
        // head lamp, turned to face forward
        model.setTransform(0, -1.9f, -4.5f, HALF_PI, 0, 0, 1, 1, 1);
        // Lamp profile: a lens face of radius 1.15 at y = -1.25, a short rim, then the housing
        // narrowing back.
        model.addRevolved(new float[]{0, -1.25f, 1.15f, -1.25f, 1.3f, -0.9f, 1.15f, 0.3f}, 16, (u, v, c, o) -> {
            // The lens (v < 0.4) runs from white at v = 0 to c.uvTo; the housing is a fixed dark
            // grey with round shading.
            if (v < 0.4f) {
                ShaderMath.copyVec3(o, ShaderMath.lerpVec(WHITE, c.uvTo, ShaderMath.smoothstep(0, 0.4f, v)));
            } else {
                ShaderMath.copyVec3(o, ShaderMath.unpackColor(0x2B2E35));
                ShaderMath.scaleInPlace(o, 0.7f + 0.6f * pulse(u));
            }
            o[3] = 1;
        });
        // Zeroes the transform after the lamp, as in the duck.
        model.translate2(0, 0, 0);
    }

    /**
     * Unicorn headband: a rainbow spiral horn, two waving ears and a rainbow mane, each in its own
     * part.
     */
    private static void buildUnicorn(ModelBuilder model) {
        model.beginPart("horn", null, 0, -0.3f, -2.3f, 0.4f, 0, 0);
        // spiral-striped horn tinted with a shifting rainbow
        model.addRevolved(new float[]{0, -7.2f, 0.22f, -6.6f, 1.0f, 0.2f}, 14, (u, v, c, o) -> {
            // 5.5 spiral stripes along the horn, twisting once around as u goes from 0 to 1;
            // squaring narrows the bright part.
            float spiral = (float) Math.pow(0.5 + 0.5 * Math.sin((v * 5.5f - u) * TAU), 2.0);
            // The hue cycles with v and drifts with c.intensity, mixed 60% over c.uvFrom.
            ShaderMath.copyVec3(o, ShaderMath.lerpVec(c.uvFrom, ShaderMath.hsvToRgb(v * 0.9f - c.intensity * 0.012f, 0.55f, 1f), 0.6f));
            ShaderMath.scaleInPlace(o, 0.74f + 0.30f * spiral + 0.10f * ShaderMath.sin((u + 0.1f) * TAU));
            // A white tip below v = 0.25.
            ShaderMath.lerpInto(o, WHITE, 0.5f * ShaderMath.smoothstep(0.25f, 0, v));
            o[3] = 1;
        });
        // ears: flat pointed sheets with a colored lining
        for (int side = -1; side <= 1; side += 2) {
            // The ears are mirrored by side in position and in two rotation values. The wave
            // amplitude flips with side, and the right ear's wave is offset by 1.4, so the ears
            // move out of step.
            model.beginPart(side > 0 ? "ear_l" : "ear_r", null, 2.9f * side, 0.2f, 0.6f, 0, -0.5f * side, 0.35f * side)
                    .addWave('z', 0.05f * side, 0.07f, side > 0 ? 0 : 1.4f);
            model.addQuadXY(-1.25f, -3.4f, 1.25f, 0, 0, (u, v, c, o) -> {
                // edge is 0 on the centre line and 1 at the quad's sides.
                float edge = Math.abs(u - 0.5f) * 2;
                // The ear's half-width as a fraction of the quad: about 0.25 at v = 0, near 1 at v
                // = 0.73, and 0.90 at v = 1.
                float curl = (float) Math.pow(Math.sin(Math.PI * Math.min(1f, v * 0.62f + 0.05f)), 0.75);
                ShaderMath.copyVec3(o, c.uvFrom);
                // The lining is inset to 55% of that width and fades in from v = 0.18 to 0.3.
                ShaderMath.lerpInto(o, c.uvTo, ShaderMath.edgeFalloff(edge - curl * 0.55f, 0.08f) * ShaderMath.smoothstep(0.18f, 0.3f, v));
                ShaderMath.scaleInPlace(o, 0.86f + 0.14f * v);
                o[3] = ShaderMath.edgeFalloff(edge - curl, 0.08f);
            });
        }
        // flowing rainbow mane trailing back
        model.beginPart("mane", null, 0, 0, 1, 0, 0, 0).addWave('x', 0.04f, 0.06f, 0.5f);
        // A panel in the x = 0 plane behind the head, using the same silhouette rule as the
        // knight's plume.
        model.addPanel(new float[]{0, -3, -1.2f, 0, -3, 4.6f, 0, 0.2f, 4.6f, 0, 0.2f, -1.2f}, (u, v, c, o) -> {
            // Shows where wide < 0. At u = 0.48 the envelope is about 0.9 - 0.144 = 0.756, so v >
            // 0.244 shows.
            float wide = 1 - v - (float) Math.pow(Math.sin(Math.PI * Math.min(1f, u * 1.05f)), 0.6) * (0.9f - 0.3f * u);
            // The hue runs across u and drifts with c.intensity, like the horn.
            ShaderMath.copyVec3(o, ShaderMath.hsvToRgb(u * 0.7f - c.intensity * 0.012f, 0.5f, 1f));
            ShaderMath.scaleInPlace(o, 0.8f + 0.25f * ShaderMath.sin(u * 50 + v * 12) * 0.5f);
            o[3] = ShaderMath.edgeFalloff(wide, 0.06f);
        });
    }

    /**
     * Gaming headset: a padded headband arc, two ear cups with animated lights on their outer
     * faces, and a boom mic.
     */
    private static void buildHeadset(ModelBuilder model) {
        model.beginPart("headset", null, 0, 0, 0, 0, 0, 0);
        // padded headband arc
        int arc = 14;
        // 15 samples, i = 0..14, of x, y, z and radius over half a turn: from (-4.85, 3.6) over
        // the top at y = -1.15 to (4.85, 3.6).
        float[] band = new float[(arc + 1) * 4];
        for (int i = 0; i <= arc; i++) {
            double theta = Math.PI * i / arc;
            band[i * 4] = -4.85f * (float) Math.cos(theta);
            band[i * 4 + 1] = 3.6f - 4.75f * (float) Math.sin(theta);
            band[i * 4 + 2] = 0.2f;
            band[i * 4 + 3] = 0.42f;
        }
        model.addTube(band, 8, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, c.uvFrom);
            ShaderMath.scaleInPlace(o, 0.55f + 0.6f * pulse(u));
            // A stitched seam down the middle of the tube: v 0.3..0.7, at full strength over
            // 0.36..0.64.
            float seam = ShaderMath.smoothstep(0.3f, 0.36f, v) * ShaderMath.smoothstep(0.7f, 0.64f, v);
            // 30 stitches along v, lightening the seam 16% toward white.
            ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvFrom, WHITE, 0.16f), seam * (0.7f + 0.3f * (float) Math.pow(0.5 + 0.5 * Math.sin(v * TAU * 30), 2.0)));
            o[3] = 1;
        });
        // an ear cup on each side with a pulsing light ring and center dot
        for (int side = -1; side <= 1; side += 2) {
            // A copy for the lambda: side changes every iteration, so it is not effectively final
            // and cannot be captured.
            final float earSide = side;
            // Cups centred at x = ±5.0, y = 4.3, thin along x (0.95) and tall (2.25).
            model.addEllipsoid(5.0f * side, 4.3f, 0.2f, 0.95f, 2.25f, 2.05f, 14, 12, (u, v, c, o) -> {
                ShaderMath.copyVec3(o, c.uvFrom);
                ShaderMath.scaleInPlace(o, 0.90f + 0.50f * ShaderMath.smoothstep(0.9f, 0.1f, v));
                float sv = ShaderMath.sin(v * PI);
                // Built like the astronaut's nx, times earSide, so the lit face flips with the
                // side.
                float px = ShaderMath.cos(u * TAU) * earSide * sv;
                float py = ShaderMath.sin(u * TAU) * sv * 2.05f;
                float pz = -ShaderMath.cos(v * PI) * 2.25f;
                // A light ring of radius 1.2 and half-width 0.17 in the cup face's (py, pz) plane.
                float ring = Math.abs((float) Math.hypot(py, pz) - 1.2f) - 0.17f;
                // This local pulse hides the pulse method in this lambda; it swings between 0.2
                // and 1.0 with c.intensity.
                float pulse = 0.6f + 0.4f * ShaderMath.sin(c.intensity * 0.09f);
                // only the cup face pointing along earSide gets the lights
                if (px > 0.2f) {
                    // The ring brightens and whitens with pulse; the centre dot of radius 0.3
                    // stays at 80% c.uvTo.
                    ShaderMath.lerpInto(o, ShaderMath.lerpVec(c.uvTo, WHITE, 0.3f * pulse), pulse * ShaderMath.edgeFalloff(ring, 0.07f));
                    ShaderMath.lerpInto(o, c.uvTo, 0.8f * ShaderMath.edgeFalloff((float) Math.hypot(py, pz) - 0.3f, 0.07f));
                }
                o[3] = 1;
            });
        }
        // boom arm + mic nub
        model.addTube(new float[]{5.3f, 5.2f, -0.6f, 0.16f, 5.4f, 6.6f, -2.6f, 0.16f, 4.0f, 7.0f, -4.6f, 0.16f, 2.2f, 7.0f, -5.3f, 0.16f}, 5, (u, v, c, o) -> {
            // The arm runs from beside the right cup forward to z = -5.3 through four points of
            // radius 0.16.
            ShaderMath.copyVec3(o, ShaderMath.lerpVec(c.uvFrom, WHITE, 0.1f));
            o[3] = 1;
        });
        // The mic nub is centred just past the arm's last point (2.2, 7.0, -5.3), with noisy
        // grille shading.
        model.addEllipsoid(1.9f, 7.0f, -5.35f, 0.62f, 0.5f, 0.5f, 8, 6, (u, v, c, o) -> {
            ShaderMath.copyVec3(o, ShaderMath.lerpVec(c.uvFrom, WHITE, 0.2f));
            ShaderMath.scaleInPlace(o, 0.7f + 0.5f * ShaderMath.gradientNoise2(u * 30, v * 20));
            o[3] = 1;
        });
    }
}
