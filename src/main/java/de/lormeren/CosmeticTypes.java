/*
 * Defines a fixed catalogue of 22 floor-step cosmetics and turns any one of them into a renderable
 * model entry. Each CosmeticDef carries an id, two packed colors, light and animated flags, three
 * numbers, a rarity and a shape method. findById picks a definition by id, and buildModel runs its
 * shape on a fresh ModelBuilder, then makes an atlas and a PetDefinition and wraps them in a
 * CosmeticEntry for the STEPS slot. Every shape adds geometry with a per-texel shader lambda that
 * writes a color into out and an alpha into out[3]. Most of these lambdas build a signed distance
 * that is negative inside the figure, and use c.intensity as a sine phase for motion.
 */
package de.lormeren;

import java.util.List;
import java.util.function.Consumer;

/**
 * Static holder only; the private constructor keeps it from being instantiated, and every shape
 * method is reached through the method references in COSMETICS.
 */
final class CosmeticTypes {
    /**
     * List order is the order findById scans in, so the first entry with a given id wins; the 22
     * ids shown are all distinct. Two entries may share a shape: lava uses cracksShape, while the
     * entry with id cracks uses fissureShape.
     */
    static final List<CosmeticDef> COSMETICS = List.of(
            new CosmeticDef("prints", 0x4DD0FF, 0xFFFFFF, true, false, 70, 0f, 0f, CosmeticRarity.RARE, CosmeticTypes::printShape),
            new CosmeticDef("flames", 0xFF6A00, 0xFFE08A, true, true, 46, 0f, 0f, CosmeticRarity.LEGENDARY, CosmeticTypes::fireShape),
            new CosmeticDef("ice", 0x9FDCFF, 0xFFFFFF, false, false, 80, 0f, 0f, CosmeticRarity.EPIC, CosmeticTypes::frostShape),
            new CosmeticDef("flowers", 0xFF8FC0, 0xFFD54F, false, false, 80, 0f, 0f, CosmeticRarity.EPIC, CosmeticTypes::flowerShape),
            new CosmeticDef("ripples", 0x6FD3FF, 0xFFFFFF, false, false, 34, 1.5f, 0f, CosmeticRarity.RARE, CosmeticTypes::ringShape),
            new CosmeticDef("lava", 0xFF5A1F, 0xFFD54F, true, true, 70, 0f, 0f, CosmeticRarity.EPIC, CosmeticTypes::cracksShape),
            new CosmeticDef("stars", 0xFFE08A, 0xFFFFFF, true, true, 44, 0f, 9f, CosmeticRarity.LEGENDARY, CosmeticTypes::starShape),
            new CosmeticDef("portal", 0x9B59FF, 0x29E5FF, true, true, 56, 0f, 0f, CosmeticRarity.LEGENDARY, CosmeticTypes::whirlShape),
            new CosmeticDef("hearts", 0xFF4D7A, 0xFFFFFF, true, false, 50, 0.3f, 5f, CosmeticRarity.EPIC, CosmeticTypes::heartShape),
            new CosmeticDef("paws", 0xFFB74D, 0xFFFFFF, true, false, 70, 0f, 0f, CosmeticRarity.RARE, CosmeticTypes::pawShape),
            new CosmeticDef("leaves", 0xE67E22, 0xF4D03F, false, false, 90, 0f, 0f, CosmeticRarity.RARE, CosmeticTypes::leafShape),
            new CosmeticDef("slime", 0x7BD45B, 0xD8FFC4, false, false, 90, 0f, 0f, CosmeticRarity.COMMON, CosmeticTypes::slimeShape),
            new CosmeticDef("snow", 0xF4F8FF, 0xBFE0FF, false, false, 90, 0f, 0f, CosmeticRarity.COMMON, CosmeticTypes::snowShape),
            new CosmeticDef("scorch", 0x1E1B1A, 0xFF7A1A, false, false, 90, 0f, 0f, CosmeticRarity.COMMON, CosmeticTypes::scorchShape),
            new CosmeticDef("grass", 0x3F9A45, 0xA8E06A, false, false, 90, 0f, 0f, CosmeticRarity.COMMON, CosmeticTypes::grassShape),
            new CosmeticDef("puddle", 0x3D8FD9, 0xFFFFFF, false, false, 80, 0.15f, 0f, CosmeticRarity.COMMON, CosmeticTypes::puddleShape),
            new CosmeticDef("coins", 0xF4C542, 0xFFF4C2, false, false, 80, 0f, 0f, CosmeticRarity.RARE, CosmeticTypes::coinShape),
            new CosmeticDef("mushrooms", 0xD7263D, 0xF7F2E6, false, false, 90, 0f, 0f, CosmeticRarity.RARE, CosmeticTypes::mushroomShape),
            new CosmeticDef("crystals", 0x9B59FF, 0x9FE8FF, true, false, 80, 0f, 0f, CosmeticRarity.EPIC, CosmeticTypes::crystalShape),
            new CosmeticDef("cracks", 0xFF5A1F, 0xFFE08A, true, true, 60, 0f, 0f, CosmeticRarity.EPIC, CosmeticTypes::fissureShape),
            new CosmeticDef("notes", 0x7CE06A, 0xFFFFFF, true, true, 46, 0f, 8f, CosmeticRarity.LEGENDARY, CosmeticTypes::notesShape),
            new CosmeticDef("tiles", 0xFF5AD0, 0x29E5FF, true, true, 50, 0f, 0f, CosmeticRarity.LEGENDARY, CosmeticTypes::tilesShape));

    /**
     * Colors are packed as 0xRRGGBB ints. buildModel reads id, color, color2, light, animated,
     * rarity and shape; life, grow and rise are not read anywhere in this class.
     */
    record CosmeticDef(String id, int color, int color2, boolean light, boolean animated, int life,
                       float grow, float rise, CosmeticRarity rarity, Consumer<ModelBuilder> shape) {

        /**
         * The compact constructor has an empty body, so it adds no checks: null ids, null shapes
         * and any numeric values are accepted as given.
         */
        CosmeticDef {
        }
    }

    /**
     * Used to double an offset from 0.5, so a 0..1 texture coordinate becomes -1..1; it is also
     * passed as a size argument to build.
     */
    private static final float TWO = 2.0F;

    private static final float EIGHT = 8.0F;

    /**
     * Two pi as a float; multiplying u by it turns a 0..1 coordinate around a revolved solid into
     * a full turn of angle for the sine patterns.
     */
    private static final float TAU = 6.2831855F;

    /**
     * WHITE, BLACK and GREEN are shared arrays that the shaders only pass as blend sources or
     * targets and never as out, so all cosmetics can reuse them.
     */
    private static final float[] WHITE = new float[]{1.0F, 1.0F, 1.0F};

    private static final float[] BLACK = new float[]{0.0F, 0.0F, 0.0F};

    private static final float[] GREEN = ShaderMath.unpackColor(4168261);

    private CosmeticTypes() {
    }

    /**
     * Linear scan of the list; a null or unknown id matches nothing, because String.equals is
     * false for null, and the method returns null, which callers must handle.
     */
    static CosmeticDef findById(String id) {
        for (CosmeticDef def : COSMETICS) {
            if (def.id.equals(id))
                return def;
        }
        return null;
    }

    /**
     * Each call makes a new builder, so the parts of one cosmetic never mix with another's. The
     * shape runs before createAtlasWithOptions and build because both of those work from what the
     * shape has added.
     */
    static CosmeticEntry buildModel(CosmeticDef def) {
        ModelBuilder b = new ModelBuilder(EIGHT);
        def.shape.accept(b);
        PetTexture atlas = b.createAtlasWithOptions(def.animated, def.color, def.color2, def.light);
        // Passes an empty list and the atlas made just above, so the definition and the returned
        // entry share the same texture.
        PetDefinition inner = b.build(def.id, TWO, true, false, def.light, List.of(), atlas);
        // The rarity and the light and animated flags come straight from the definition. The
        // CreatureModel is made from the same inner definition that is also passed on its own.
        return new CosmeticEntry(PetLoadout.ItemSlot.STEPS, def.id, def.color, def.color2, 2,
                new CreatureModel(inner.buildModel(), inner), inner, def.light, null, null, null, def.animated, atlas, null, false, def.rarity);
    }

    /**
     * Draws one footprint on a flat 5.2 by 8.4 quad. The shape is the union of circles whose
     * center and radius slide along the length.
     */
    private static void printShape(ModelBuilder b) {
        b.beginPart("print", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-2.6F, -4.2F, 2.6F, 4.2F, -0.12F, (u, v, c, out) -> {
            // As u and v run from 0 to 1, px spans -2.6..2.6 and py spans -4.2..4.2, matching the
            // quad's extent, so distances are in model units.
            float px = (u - 0.5F) * 5.2F;
            float py = (v - 0.5F) * 8.4F;
            // f runs 0 at py = -1.9 to 1 at py = 2.7. Beyond that range it is clamped, so the
            // shape ends in rounded caps.
            float f = ShaderMath.clamp01((py + 1.9F) / 4.6F);
            float pcx = 0.3F * (1.0F - f);
            float pcy = -1.9F + 4.6F * f;
            // The radius moves from 1.8 at the heel end through 1.0 at f = 0.55 to 1.3 at the toe
            // end. Both branches use 1.0 at the split, so the outline has no jump.
            float pr = (f < 0.55F) ? ShaderMath.mix(1.8F, 1.0F, ShaderMath.smoothstep(0.1F, 0.55F, f))
                    : ShaderMath.mix(1.0F, 1.3F, ShaderMath.smoothstep(0.55F, 0.9F, f));
            // Distance to the moving circle minus its radius, so d is below 0 inside the print and
            // above 0 outside.
            float d = (float) Math.hypot(px - pcx, py - pcy) - pr;
            // Abs of the sine repeats every pi / 2.9, about 1.08 units of py, which gives the
            // crosswise tread bands.
            float stripe = ShaderMath.smoothstep(0.25F, 0.4F, Math.abs(ShaderMath.sin(py * 2.9F)));
            ShaderMath.copyVec3(out, c.uvFrom);
            ShaderMath.lerpInto(out, c.uvTo, ShaderMath.smoothstep(0.0F, -0.6F, d) * stripe);
            // The first term fills the print and is weakened on the low-stripe bands; the second
            // term adds a faint halo that reaches up to 0.8 units outside the outline.
            out[3] = ShaderMath.clamp01(ShaderMath.smoothstep(0.1F, -0.1F, d) * (0.7F + 0.3F * stripe) + 0.5F * ShaderMath.smoothstep(0.8F, 0.0F, d));
        });
    }

    /**
     * A flat 9 by 9 glow on the ground plus two upright flame planes that cross at right angles.
     * The panel's corners all have x = 0, so it lies in the YZ plane, while the other quad lies in
     * XY.
     */
    private static void fireShape(ModelBuilder b) {
        b.beginPart("fire", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-4.5F, -4.5F, 4.5F, 4.5F, -0.12F, (u, v, c, out) -> {
            // r is 0 at the center, 1 at the edge midpoints and about 1.41 at the corners, so the
            // glow fades out before the corners.
            float r = TWO * (float) Math.hypot(u - 0.5F, v - 0.5F);
            ShaderMath.copyVec3(out, c.uvFrom);
            ShaderMath.lerpInto(out, c.uvTo, ShaderMath.smoothstep(0.5F, 0.0F, r));
            // The last factor swings between 0.6 and 1.0 with c.intensity, making the ground glow
            // pulse.
            out[3] = 0.8F * ShaderMath.smoothstep(1.0F, 0.2F, r) * (0.8F + 0.2F * ShaderMath.sin(c.intensity * 0.3F));
        });
        b.addQuadXY(-3.6F, -10.5F, 3.6F, 0.0F, 0.0F, (u, v, c, out) -> fireLayer(u, v, 0.0F, c, out));
        // This second plane gets seed 5.7 so its wobble and noise are out of step with the first
        // and the two planes never flicker alike.
        b.addPanel(new float[]{
                0.0F, -10.5F, -3.6F, 0.0F, -10.5F, 3.6F,
                0.0F, 0.0F, 3.6F, 0.0F, 0.0F, -3.6F
        }, (u, v, c, out) -> fireLayer(u, v, 5.7F, c, out));
    }

    /**
     * Shared flame texel for both upright planes. up is 1 at v = 0 and 0 at v = 1, and the flame
     * body is widest where v is 1.
     */
    private static void fireLayer(float u, float v, float seed, ModelBuilder.ShaderContext c, float[] out) {
        float up = 1.0F - v;
        // The sideways wobble grows with up, up to 0.12 of the width, so the flame sways more at
        // the v = 0 end.
        float wobble = 0.12F * up * ShaderMath.sin(c.intensity * 0.33F + up * 6.0F + seed);
        float dist = TWO * Math.abs(u - 0.5F + wobble);
        // The half-width at v = 1 is 0.82 and shrinks as v falls: at v = 0.25 the power term is
        // about 0.47, giving about 0.38 before the ripple factor.
        float body = 0.82F * (float) Math.pow(Math.max(1.0E-3F, 1.0F - up), 0.55D)
                * (0.82F + 0.18F * ShaderMath.sin(up * 10.0F - c.intensity * 0.55F + seed));
        float flick = 0.5F + 0.5F * ShaderMath.fbm3(u * 2.4F + seed, v * 2.2F + c.intensity * 0.13F, c.intensity * 0.02F + seed, 3);
        // The distance is divided by a width floored at 0.02, so the narrow end never divides by
        // zero. Noise then subtracts more near up = 1, which tears the flame apart at that end.
        float flame = 0.9F * (1.0F - dist / Math.max(body, 0.02F)) + 0.2F * v - (1.0F - flick) * (0.12F + 1.05F * up);
        ShaderMath.copyVec3(out, c.uvFrom);
        // Above flame 0.2 the color moves toward uvTo; past 0.62 a second blend adds up to 75%
        // white, so the core is the brightest part.
        ShaderMath.lerpInto(out, c.uvTo, ShaderMath.smoothstep(0.2F, 0.62F, flame));
        ShaderMath.lerpInto(out, WHITE, 0.75F * ShaderMath.smoothstep(0.62F, 1.0F, flame));
        out[3] = ShaderMath.smoothstep(0.0F, 0.16F, flame);
    }

    /**
     * An ice flake decal plus three tilted spikes. Each spike row holds x, z, height, a width
     * value and the two values passed as lean and azim.
     */
    private static void frostShape(ModelBuilder b) {
        b.beginPart("frost", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-5.5F, -5.5F, 5.5F, 5.5F, -0.12F, (u, v, c, out) -> {
            float qx = TWO * (u - 0.5F);
            float qy = TWO * (v - 0.5F);
            float r = (float) Math.hypot(qx, qy);
            float a = (float) Math.atan2(qy, qx);
            // Abs of cos(3a) peaks at 1 every 60 degrees, and the power of 7 sharpens those peaks
            // into six narrow arms.
            float pet = (float) Math.pow(Math.abs(Math.cos(a * 3.0F)), 7.0D);
            // The outline radius is 0.95 along each arm and 0.4 between them, and the alpha below
            // cuts at r equal to branch.
            float branch = 0.4F + 0.55F * pet;
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(c.uvFrom, c.uvTo, 0.35F + 0.5F * pet + 0.25F * ShaderMath.gradientNoise2(u * 26.0F, v * 26.0F)));
            // Abs of sin(3a) times r is near zero along the same six directions, so this draws a
            // thin white vein down each arm, faded out past r = 0.9.
            float vein = ShaderMath.smoothstep(0.06F, 0.0F, Math.abs((float) Math.sin(a * 3.0F)) * r) * ShaderMath.smoothstep(0.9F, 0.2F, r);
            ShaderMath.lerpInto(out, WHITE, 0.8F * vein);
            out[3] = ShaderMath.clamp01(0.72F * ShaderMath.edgeFalloff(r - branch, 0.07F) + 0.5F * vein);
        });
        // setTransform is called again for each spike before its addRevolved, so each spike gets
        // its own position and tilt.
        for (float[] s : new float[][]{{-1.6F, 1.2F, 4.6F, 1.05F, 0.22F, -0.2F}, {1.9F, -0.8F, 3.4F, 0.85F, -0.25F, 0.26F}, {0.4F, 2.4F, 2.5F, 0.7F, 0.3F, 0.12F}}) {
            float cx = s[0];
            float cz = s[1];
            float h = s[2];
            float lean = s[4];
            float azim = s[5];
            b.setTransform(cx, 0.0F, cz, lean, 0.0F, azim, 1.0F, 1.0F, 1.0F);
            b.addRevolved(new float[]{
                    0.0F, -h, s[3],
                    -h * 0.25F, s[3] * 0.8F, 0.0F
            }, 5, (u, v, c, out) -> {
                // The revolved solid has 5 segments, so floor(u * 5) numbers the sides 0..4. Even
                // sides get 0.25 and odd sides 0.75 before the v term, giving alternating facets.
                float slot = (float) Math.floor(u * 5.0F);
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(c.uvFrom, c.uvTo, 0.25F + 0.5F * (slot % 2.0F) + 0.25F * (1.0F - v)));
                out[3] = 0.86F;
            });
        }
    }

    /**
     * Three flowers, each a curved stem tube and a flat head, plus three loose leaves. Flower rows
     * hold x, z, height, lean and azim.
     */
    private static void flowerShape(ModelBuilder b) {
        b.beginPart("flowers", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        for (float[] s : new float[][]{{-1.9F, 0.9F, 4.4F, 0.2F, 0.18F}, {1.7F, -1.2F, 5.6F, -0.16F, -0.2F}, {0.5F, 2.6F, 3.2F, 0.24F, -0.12F}}) {
            float cx = s[0];
            float cz = s[1];
            float h = s[2];
            float lean = s[3];
            float azim = s[4];
            // The stem points already include cx and cz, while the head is placed by setTransform;
            // translate2 with zeros comes first in each pass, after the previous head's
            // setTransform.
            b.translate2(0.0F, 0.0F, 0.0F);
            // Three points of four values each; the fourth value narrows from 0.2 to 0.16. The
            // middle point is pushed by twice azim in x and twice lean in z, which bends the stem.
            b.addTube(new float[]{
                    cx, 0.0F, cz, 0.2F,
                    cx + azim * TWO, -h * 0.55F, cz + lean * TWO, 0.18F,
                    cx, -h, cz, 0.16F
            }, 4, (u, v, c, out) -> {
                ShaderMath.copyVec3(out, GREEN);
                ShaderMath.scaleInPlace(out, 0.75F + 0.35F * v);
                out[3] = 1.0F;
            });
            b.setTransform(cx, -h, cz, lean, 0.0F, azim, 1.0F, 1.0F, 1.0F);
            b.addQuadXZ(-1.9F, -1.9F, 1.9F, 1.9F, 0.0F, (u, v, c, out) -> {
                float px = TWO * (u - 0.5F);
                float py = TWO * (v - 0.5F);
                float r = (float) Math.hypot(px, py);
                // Abs of cos(2.5 theta) repeats every 72 degrees, giving five petals whose edge
                // sits at radius 0.96 at the tips and 0.52 between them.
                float petal = 0.52F + 0.44F * (float) Math.pow(Math.abs(Math.cos(Math.atan2(py, px) * 2.5D)), 0.6D);
                ShaderMath.copyVec3(out, c.uvFrom);
                ShaderMath.lerpInto(out, WHITE, 0.4F * ShaderMath.smoothstep(0.3F, 0.95F, r));
                ShaderMath.scaleInPlace(out, 0.72F + 0.28F * ShaderMath.smoothstep(0.5F, 0.8F, petal));
                // The two steps after the petal shading color the disc within r 0.3 with uvTo and
                // darken a smaller disc within r 0.12 by up to 25%.
                ShaderMath.lerpInto(out, c.uvTo, ShaderMath.edgeFalloff(r - 0.3F, 0.07F));
                ShaderMath.lerpInto(out, BLACK, 0.25F * ShaderMath.edgeFalloff(r - 0.12F, 0.06F));
                out[3] = ShaderMath.edgeFalloff(r - petal, 0.07F);
            });
        }
        b.translate2(0.0F, 0.0F, 0.0F);
        // Each leaf row holds x, z and height. The quad is 1.2 wide, centered at x and standing at
        // z.
        for (float[] m : new float[][]{{-0.4F, -2.2F, 2.6F}, {2.6F, 1.5F, 2.0F}, {-2.8F, -1.0F, 1.7F}}) {
            b.addQuadXY(m[0] - 0.6F, -m[2], m[0] + 0.6F, 0.0F, m[1], (u, v, c, out) -> {
                ShaderMath.copyVec3(out, GREEN);
                ShaderMath.scaleInPlace(out, 0.7F + 0.5F * (1.0F - v));
                // Width is 0 at v = 0 and 0.3 at v = 1, and the center drifts up to 0.25 sideways
                // toward v = 0, giving a pointed, curved blade.
                float width = 0.3F * (float) Math.sqrt(v);
                float center = 0.5F + 0.25F * (1.0F - v) * (1.0F - v);
                out[3] = ShaderMath.edgeFalloff(Math.abs(u - center) - width, 0.08F);
            });
        }
    }

    /**
     * Two concentric rings: a strong one at r = 0.84 and one at r = 0.5 at most 0.55 strong, over
     * a faint 0.12 fill inside.
     */
    private static void ringShape(ModelBuilder b) {
        b.beginPart("ring", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-5.0F, -5.0F, 5.0F, 5.0F, -0.12F, (u, v, c, out) -> {
            float r = TWO * (float) Math.hypot(u - 0.5F, v - 0.5F);
            float outer = ShaderMath.smoothstep(0.12F, 0.0F, Math.abs(r - 0.84F));
            float inner = 0.55F * ShaderMath.smoothstep(0.09F, 0.0F, Math.abs(r - 0.5F));
            ShaderMath.copyVec3(out, c.uvFrom);
            // The color band is narrower than the alpha band (0.05 and 0.04 against 0.12 and
            // 0.09), so each ring has a bright uvTo core and a softer fringe in uvFrom.
            ShaderMath.lerpInto(out, c.uvTo, ShaderMath.clamp01(ShaderMath.smoothstep(0.05F, 0.0F, Math.abs(r - 0.84F)) + ShaderMath.smoothstep(0.04F, 0.0F, Math.abs(r - 0.5F))));
            out[3] = ShaderMath.clamp01(outer + inner + 0.12F * ShaderMath.smoothstep(0.84F, 0.3F, r));
        });
    }

    /**
     * Glowing cracks (used by the lava entry) drawn where the noise value crosses zero and faded
     * toward the decal's edge.
     */
    private static void cracksShape(ModelBuilder b) {
        b.beginPart("cracks", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-5.2F, -5.2F, 5.2F, 5.2F, -0.12F, (u, v, c, out) -> {
            float r = TWO * (float) Math.hypot(u - 0.5F, v - 0.5F);
            // The crack value is 1 where abs of the noise is under 0.02 and 0 past 0.16, so only
            // thin lines along the noise's zero crossing light up.
            float crack = ShaderMath.smoothstep(0.16F, 0.02F, Math.abs(ShaderMath.fbm2(u * 3.1F + 4.0F, v * 3.1F, 2)));
            // A second noise field offsets the sine phase, so the brightness pulses between 0.2
            // and 1.0 at different times in different places.
            float flow = 0.6F + 0.4F * ShaderMath.sin(c.intensity * 0.14F + 4.0F * ShaderMath.fbm2(u * 2.0F, v * 2.0F, 2));
            ShaderMath.copyVec3(out, c.uvFrom);
            ShaderMath.lerpInto(out, c.uvTo, crack * flow);
            ShaderMath.lerpInto(out, WHITE, 0.5F * crack * crack * flow);
            float fade = ShaderMath.smoothstep(1.0F, 0.35F, r);
            out[3] = ShaderMath.clamp01(crack * fade * 1.4F + 0.28F * fade * ShaderMath.smoothstep(0.9F, 0.0F, r));
        });
    }

    /**
     * Three separate floating stars, each its own part with its own origin. Rows hold x, y, z and
     * half-size.
     */
    private static void starShape(ModelBuilder b) {
        float[][] floaters = {{-1.6F, -2.6F, 0.6F, 2.7F}, {1.9F, -5.2F, -1.2F, 2.0F}, {0.2F, -7.6F, 1.6F, 1.6F}};
        for (int i = 0; i < floaters.length; i++) {
            float[] f = floaters[i];
            float shine = i * 2.1F;
            float s = f[3];
            // shine = i * 2.1 serves as the wave phase and as the glow phase, so the three stars
            // bob and pulse out of step.
            b.beginPart("star" + i, null, f[0], f[1], f[2], 0.0F, 0.0F, 0.0F)
                    .addWave('y', 0.6F, 0.16F, shine);
            // The lambda captures this iteration's shine, so each star's quad and panel share one
            // pulse phase.
            ModelBuilder.Shader shaderFor = (u, v, c, out) -> {
                float aqx = Math.abs(u - 0.5F) * 2.0F;
                float aqy = Math.abs(v - 0.5F) * 2.0F;
                // sqrt of |x| plus sqrt of |y|, minus 1, is negative inside a pinched four-pointed
                // star. At (0.25, 0) it is -0.5, and at (0.25, 0.25) it is exactly 0, so the sides
                // curve inward.
                float diamond = (float) (Math.sqrt(aqx) + Math.sqrt(aqy)) - 1.0F;
                float glow = 0.62F + 0.38F * ShaderMath.sin(c.intensity * 0.45F + shine);
                ShaderMath.copyVec3(out, c.uvFrom);
                ShaderMath.lerpInto(out, c.uvTo, ShaderMath.smoothstep(0.0F, -0.5F, diamond));
                float d2 = (float) Math.hypot(aqx, aqy);
                out[3] = glow * ShaderMath.clamp01(ShaderMath.edgeFalloff(diamond, 0.07F) + 0.6F * ShaderMath.smoothstep(0.85F, 0.0F, d2));
            };
            b.addQuadXY(-s, -s, s, s, 0.0F, shaderFor);
            // A panel at x = 0 in the YZ plane, the same size as the XY quad, crossing it so the
            // star reads from any side.
            b.addPanel(new float[]{
                    0.0F, -s, -s, 0.0F, -s, s,
                    0.0F, s, s, 0.0F, s, -s
            }, shaderFor);
        }
    }

    /**
     * A spinning vortex decal with a bright center.
     */
    private static void whirlShape(ModelBuilder b) {
        b.beginPart("whirl", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-4.8F, -4.8F, 4.8F, 4.8F, -0.12F, (u, v, c, out) -> {
            float qx = TWO * (u - 0.5F);
            float qy = TWO * (v - 0.5F);
            float r = (float) Math.hypot(qx, qy);
            // Three arms come from 3 times the angle, and 9 * r twists them into spirals.
            // Subtracting c.intensity * 0.22 turns the pattern as intensity grows.
            float spin = 0.5F + 0.5F * ShaderMath.sin(3.0F * (float) Math.atan2(qy, qx) + 9.0F * r - c.intensity * 0.22F);
            // The clamp gives full uvTo for r below about 0.15 and full uvFrom for r above about
            // 0.92.
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(c.uvFrom, c.uvTo, ShaderMath.clamp01(1.2F - 1.3F * r)));
            ShaderMath.lerpInto(out, WHITE, 0.6F * ShaderMath.smoothstep(0.25F, 0.0F, r));
            out[3] = ShaderMath.clamp01((0.25F + 0.75F * spin * spin) * ShaderMath.smoothstep(1.0F, 0.55F, r) + 0.6F * ShaderMath.smoothstep(0.3F, 0.0F, r));
        });
    }

    /**
     * One heart shader used on both a flat quad and an upright quad.
     */
    private static void heartShape(ModelBuilder b) {
        b.beginPart("heart", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ModelBuilder.Shader part = (u, v, c, out) -> {
            float hx = 2.5F * (u - 0.5F);
            float hy = 0.42F - v;
            hy *= 2.5F;
            // The classic implicit heart curve (x^2 + y^2 - 1)^3 - x^2 y^3. It is negative inside;
            // hx spans -1.25..1.25, and hy is 0 at v = 0.42.
            float k = (float) Math.pow(hx * hx + hy * hy - 1.0D, 3.0D) - hx * hx * hy * hy * hy;
            ShaderMath.copyVec3(out, c.uvFrom);
            ShaderMath.lerpInto(out, c.uvTo, 0.7F * ShaderMath.smoothstep(-0.1F, -0.9F, k));
            float ring = ShaderMath.edgeFalloff(k * 0.4F, 0.05F);
            float glow = 0.35F * ShaderMath.smoothstep(1.3F, 0.0F, (float) Math.hypot(hx, hy - 0.2F)) * ShaderMath.smoothstep(1.6F, 0.9F, (float) Math.hypot(hx, hy));
            out[3] = ShaderMath.clamp01(ring + glow);
        };
        // Same shader on a 5.4 by 5.4 ground quad and on a 4 by 4 upright quad raised from y -0.6
        // to -4.6.
        b.addQuadXZ(-2.7F, -2.7F, 2.7F, 2.7F, -0.12F, part);
        b.addQuadXY(-2.0F, -4.6F, 2.0F, -0.6F, 0.0F, part);
    }

    /**
     * A paw print built as the union of a palm ellipse and four toe ellipses.
     */
    private static void pawShape(ModelBuilder b) {
        b.beginPart("paw", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-2.8F, -3.0F, 2.8F, 3.0F, -0.12F, (u, v, c, out) -> {
            float px = 5.6F * (u - 0.5F);
            float py = 6.0F * (v - 0.5F);
            // Each term divides offsets by the ellipse radii and takes one away, so a value of 0
            // lies on the ellipse. The palm is centered at py = 1.1 with radii 1.5 and 1.15.
            float pad = (float) Math.hypot(px / 1.5F, (py - 1.1F) / 1.15F) - 1.0F;
            // Using abs(px) mirrors each toe, so t1 gives the two inner toes at px ±0.75 and t2
            // the two outer toes at px ±1.95.
            float t1 = (float) Math.hypot((Math.abs(px) - 0.75F) / 0.58F, (py + 1.5F) / 0.78F) - 1.0F;
            float t2 = (float) Math.hypot((Math.abs(px) - 1.95F) / 0.52F, (py + 0.35F) / 0.72F) - 1.0F;
            // Taking the minimum unions the shapes: a point is inside the paw if it is inside any
            // of them.
            float paw = Math.min(pad, Math.min(t1, t2));
            ShaderMath.copyVec3(out, c.uvFrom);
            ShaderMath.lerpInto(out, c.uvTo, 0.75F * ShaderMath.smoothstep(0.0F, -0.8F, paw));
            out[3] = ShaderMath.clamp01(ShaderMath.edgeFalloff(paw * 0.5F, 0.05F) + 0.3F * ShaderMath.smoothstep(1.2F, 0.0F, paw));
        });
    }

    /**
     * Four rotated leaves on one quad. Rows hold x, y, angle, length and the uvFrom-to-uvTo blend
     * used for that leaf's color.
     */
    private static void leafShape(ModelBuilder b) {
        b.beginPart("leaves", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        float[][] leaves = {{-1.9F, -1.4F, 0.6F, 2.5F, 0.0F}, {1.7F, 1.2F, 2.4F, 2.2F, 1.0F}, {1.5F, -2.3F, -1.1F, 1.9F, 0.5F}, {-1.6F, 2.2F, 3.9F, 1.7F, 0.25F}};
        b.addQuadXZ(-4.6F, -4.6F, 4.6F, 4.6F, -0.12F, (u, v, c, out) -> {
            float px = 9.2F * (u - 0.5F);
            float py = 9.2F * (v - 0.5F);
            // Alpha is reset first because the loop below keeps only the leaf with the highest
            // alpha. Without the reset, a value already in out[3] could hide every leaf.
            out[3] = 0.0F;
            for (float[] w : leaves) {
                float ca = ShaderMath.cos(w[2]);
                float sa = ShaderMath.sin(w[2]);
                // Rotates the point into the leaf's frame by angle w[2] about its center (w[0],
                // w[1]).
                float x = (px - w[0]) * ca + (py - w[1]) * sa;
                float y = -(px - w[0]) * sa + (py - w[1]) * ca;
                // x2 runs 0..1 along a leaf of length w[3] centered on its origin, and y2 is the
                // sideways offset in units of that length.
                float x2 = x / w[3] + 0.5F;
                float y2 = y / w[3];
                float width = 0.34F * (float) Math.pow(Math.max(0.0F, ShaderMath.sin(ShaderMath.clamp01(x2) * 3.1415927F)), 0.7D);
                // The largest of the side and end distances, scaled back to model units, is
                // negative only inside the leaf; the width is 0 at both tips and at most 0.34.
                float d = Math.max(Math.abs(y2) - width, Math.max(-x2, x2 - 1.0F)) * w[3];
                float a = ShaderMath.edgeFalloff(d, 0.06F);
                // Where leaves overlap, the more opaque one wins, and its color replaces the
                // other's rather than blending.
                if (a > out[3]) {
                    ShaderMath.copyVec3(out, ShaderMath.lerpVec(c.uvFrom, c.uvTo, w[4]));
                    ShaderMath.scaleInPlace(out, 0.78F + 0.3F * x2);
                    ShaderMath.scaleInPlace(out, 1.0F - 0.3F * ShaderMath.smoothstep(0.03F, 0.0F, Math.abs(y2)) - 0.14F * ShaderMath.smoothstep(0.3F, 0.0F, Math.abs(ShaderMath.sin(x2 * 9.0F - 14.0F * Math.abs(y2)))));
                    out[3] = a;
                }
            }
        });
    }

    /**
     * A wobbly slime puddle decal plus a glossy ellipsoid blob.
     */
    private static void slimeShape(ModelBuilder b) {
        b.beginPart("slime", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-4.2F, -4.2F, 4.2F, 4.2F, -0.12F, (u, v, c, out) -> {
            float qx = TWO * (u - 0.5F);
            float qy = TWO * (v - 0.5F);
            float a = (float) Math.atan2(qy, qx);
            // The edge radius varies with angle around 0.62 by up to 0.28, giving about 0.34 to
            // 0.9, so the outline has irregular lobes.
            float bound = 0.62F + 0.2F * ShaderMath.sin(a * 5.0F + 0.7F) + 0.08F * ShaderMath.sin(a * 9.0F);
            float d = (float) Math.hypot(qx, qy) - bound;
            ShaderMath.copyVec3(out, c.uvFrom);
            ShaderMath.scaleInPlace(out, 0.72F + 0.3F * ShaderMath.smoothstep(0.0F, -0.5F, d));
            ShaderMath.lerpInto(out, c.uvTo, 0.8F * ShaderMath.edgeFalloff((float) Math.hypot(qx + 0.25F, qy + 0.3F) - 0.09F, 0.03F));
            out[3] = 0.86F * ShaderMath.edgeFalloff(d, 0.03F);
        });
        // 12 by 6 segments centered at (0.3, -0.5, 0.2) with radii 1.9, 1.0 and 1.9. The uvTo spot
        // near u 0.62, v 0.25 forms a highlight.
        b.addEllipsoid(0.3F, -0.5F, 0.2F, 1.9F, 1.0F, 1.9F, 12, 6, (u, v, c, out) -> {
            ShaderMath.copyVec3(out, c.uvFrom);
            ShaderMath.scaleInPlace(out, 0.85F + 0.3F * ShaderMath.smoothstep(0.8F, 0.0F, v));
            ShaderMath.lerpInto(out, c.uvTo, 0.85F * ShaderMath.smoothstep(0.5F, 0.15F, (float) Math.hypot((u - 0.62F) * 3.0F, (v - 0.25F) * 4.0F)));
            // Alpha is kept only where v is below about 0.52, so just that part of the ellipsoid
            // shows.
            out[3] = 0.8F * ShaderMath.edgeFalloff(v - 0.52F, 0.02F);
        });
    }

    /**
     * A snow patch with a noisy edge, sparkles and two low mounds.
     */
    private static void snowShape(ModelBuilder b) {
        b.beginPart("snow", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-4.4F, -4.4F, 4.4F, 4.4F, -0.12F, (u, v, c, out) -> {
            float qx = TWO * (u - 0.5F);
            float qy = TWO * (v - 0.5F);
            float d = (float) Math.hypot(qx, qy) - (0.68F + 0.2F * ShaderMath.gradientNoise2(qx * 2.2F + 5.0F, qy * 2.2F));
            ShaderMath.copyVec3(out, c.uvFrom);
            ShaderMath.lerpInto(out, c.uvTo, 0.5F * ShaderMath.smoothstep(-0.25F, 0.0F, d));
            // u and v are cut into a 60 by 60 grid, and each cell whose hash exceeds 0.93 turns
            // fully white, so sparkles are fixed per cell.
            ShaderMath.lerpInto(out, WHITE, (ShaderMath.hashUnit((int) (u * 60.0F), (int) (v * 60.0F)) > 0.93F) ? 1.0F : 0.0F);
            out[3] = 0.94F * ShaderMath.edgeFalloff(d, 0.04F);
        });
        for (float[] s : new float[][]{{-1.3F, 0.6F, 1.5F}, {1.4F, -1.0F, 1.1F}}) {
            // Height is 0.55 of the width radius, which flattens each mound; rows hold x, z and
            // radius.
            b.addEllipsoid(s[0], 0.0F, s[1], s[2], s[2] * 0.55F, s[2], 10, 6, (u, v, c, out) -> {
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(c.uvTo, c.uvFrom, ShaderMath.smoothstep(0.6F, 0.1F, v)));
                out[3] = ShaderMath.edgeFalloff(v - 0.5F, 0.02F);
            });
        }
    }

    /**
     * A burnt patch with a noisy edge and sparse ember specks.
     */
    private static void scorchShape(ModelBuilder b) {
        b.beginPart("scorch", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-4.2F, -4.2F, 4.2F, 4.2F, -0.12F, (u, v, c, out) -> {
            float qx = TWO * (u - 0.5F);
            float qy = TWO * (v - 0.5F);
            // qy is scaled by 0.8, so the patch reaches 25% farther along qy than along qx before
            // the same r.
            float r = (float) Math.hypot(qx, qy * 0.8F);
            float border = 0.62F + 0.24F * ShaderMath.gradientNoise2(qx * 2.6F + 3.0F, qy * 2.6F);
            float ember = ShaderMath.gradientNoise2(qx * 7.0F, qy * 7.0F + 9.0F);
            ShaderMath.copyVec3(out, c.uvFrom);
            ShaderMath.scaleInPlace(out, 0.6F + 0.5F * ember);
            // Embers use a 44 by 44 hashed grid; a cell above 0.9 blends toward uvTo only inside r
            // 0.7, strongest below r 0.2.
            ShaderMath.lerpInto(out, c.uvTo, (ShaderMath.hashUnit((int) (u * 44.0F), (int) (v * 44.0F)) > 0.9F) ? ShaderMath.smoothstep(0.7F, 0.2F, r) : 0.0F);
            out[3] = 0.88F * ShaderMath.smoothstep(border, border - 0.3F, r);
        });
    }

    /**
     * Seven grass blades; rows hold x, z, height and the value passed in setTransform's middle
     * rotation slot, so blades face different ways.
     */
    private static void grassShape(ModelBuilder b) {
        b.beginPart("grass", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        for (float[] blade : new float[][]{{-1.6F, -1.0F, 3.4F, 0.5F}, {0.2F, 0.4F, 4.2F, -0.3F}, {1.7F, -0.4F, 3.0F, 0.9F}, {-0.5F, 1.6F, 2.6F, 1.4F}, {1.0F, 1.8F, 3.6F, -0.8F}, {-2.2F, 0.9F, 2.4F, 0.2F}, {0.6F, -1.8F, 2.8F, 2.0F}}) {
            float h = blade[2];
            b.setTransform(blade[0], 0.0F, blade[1], 0.0F, blade[3], 0.0F, 1.0F, 1.0F, 1.0F);
            b.addQuadXY(-0.7F, -h, 0.7F, 0.0F, 0.0F, (u, v, c, out) -> {
                float lean = 0.28F * (1.0F - v) * (1.0F - v);
                // Same blade profile as the flower leaves, but the color blends from uvTo at v = 0
                // to uvFrom from v = 0.7 on.
                float width = 0.3F * (float) Math.sqrt(v);
                float d = Math.abs(u - (0.5F + lean)) - width;
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(c.uvTo, c.uvFrom, ShaderMath.smoothstep(0.0F, 0.7F, v)));
                ShaderMath.scaleInPlace(out, 0.75F + 0.4F * (1.0F - v));
                out[3] = ShaderMath.edgeFalloff(d, 0.08F);
            });
        }
        // Called after the last blade's setTransform, as the other multi-transform shapes also do
        // at their end.
        b.translate2(0.0F, 0.0F, 0.0F);
    }

    /**
     * A water puddle with a noisy rim and a diagonal reflection streak, sitting at y -0.10 rather
     * than -0.12.
     */
    private static void puddleShape(ModelBuilder b) {
        b.beginPart("puddle", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-4.4F, -4.4F, 4.4F, 4.4F, -0.10F, (u, v, c, out) -> {
            float qx = TWO * (u - 0.5F);
            float qy = TWO * (v - 0.5F);
            float d = (float) Math.hypot(qx, qy) - 0.66F - 0.2F * ShaderMath.gradientNoise2(qx * 1.9F + 5.0F, qy * 1.9F);
            ShaderMath.copyVec3(out, c.uvFrom);
            ShaderMath.scaleInPlace(out, 0.75F + 0.3F * ShaderMath.smoothstep(-0.5F, 0.0F, d));
            // The streak lies along the line qx * 0.6 + qy + 0.12 = 0, is 0.1 wide, and is kept
            // only where d is below 0.
            ShaderMath.lerpInto(out, c.uvTo, 0.55F * ShaderMath.smoothstep(0.1F, 0.0F, Math.abs(qx * 0.6F + qy + 0.12F)) * ShaderMath.smoothstep(0.0F, -0.25F, d));
            ShaderMath.lerpInto(out, c.uvTo, 0.35F * ShaderMath.smoothstep(-0.1F, 0.0F, d));
            out[3] = 0.8F * ShaderMath.edgeFalloff(d, 0.04F);
        });
    }

    /**
     * Three coins of 18 segments. Two lie at y -0.02 with no tilt; the third sits at -0.5 with
     * tilt values 0.5 and 0.22.
     */
    private static void coinShape(ModelBuilder b) {
        b.beginPart("coins", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        for (float[] coin : new float[][]{{-1.5F, -0.02F, 0.8F, 1.9F, 0.0F, 0.0F}, {1.6F, -0.02F, -1.1F, 1.6F, 0.0F, 0.0F}, {0.5F, -0.5F, 1.9F, 1.35F, 0.5F, 0.22F}}) {
            float r = coin[3];
            b.setTransform(coin[0], coin[1], coin[2], coin[4], 0.0F, coin[5], 1.0F, 1.0F, 1.0F);
            b.addRevolved(new float[]{
                    0.0F, -0.45F, r,
                    -0.45F, r, 0.0F
            }, 18, (u, v, c, out) -> {
                // v is scaled by r + 0.45, so the first r units get the face pattern and the last
                // 0.45 the rim. For r = 1.9 the split falls at v of about 0.81.
                float span = v * (r + 0.45F);
                ShaderMath.copyVec3(out, c.uvFrom);
                if (span < r) {
                    float fr = span / r;
                    ShaderMath.scaleInPlace(out, 0.82F + 0.26F * ShaderMath.sin(u * TAU + 0.8F));
                    // fr is the face radius fraction; a groove at 0.8 darkens by up to 32%, and
                    // later steps tint the middle and add a line at 0.5.
                    ShaderMath.scaleInPlace(out, 1.0F - 0.32F * ShaderMath.smoothstep(0.07F, 0.0F, Math.abs(fr - 0.8F)));
                    ShaderMath.lerpInto(out, c.uvTo, 0.6F * ShaderMath.smoothstep(0.55F, 0.4F, fr));
                    ShaderMath.scaleInPlace(out, 1.0F - 0.25F * ShaderMath.smoothstep(0.05F, 0.0F, Math.abs(fr - 0.5F)));
                } else {
                    // 22 ridges around the rim; squaring the 0..1 sine sharpens them, scaling
                    // brightness between 0.55 and 0.85.
                    float teeth = (float) Math.pow(0.5D + 0.5D * Math.sin(u * TAU * 22.0F), 2.0D);
                    ShaderMath.scaleInPlace(out, 0.55F + 0.3F * teeth);
                }
                out[3] = 1.0F;
            });
        }
        b.translate2(0.0F, 0.0F, 0.0F);
    }

    /**
     * Three mushrooms, each a stem and a cap; rows hold x, z, a uniform scale and the value passed
     * as the last rotation.
     */
    private static void mushroomShape(ModelBuilder b) {
        b.beginPart("mushrooms", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        for (float[] m : new float[][]{{-1.4F, 0.6F, 1.0F, 0.1F}, {1.5F, -0.8F, 0.72F, -0.16F}, {0.4F, 2.1F, 0.52F, 0.2F}}) {
            float s = m[2];
            // The scale s goes into all three scale slots, so the stem and cap profiles below are
            // shared and only resized.
            b.setTransform(m[0], 0.0F, m[1], 0.0F, 0.0F, m[3], s, s, s);
            b.addRevolved(new float[]{
                    0.5F, -2.7F, 0.62F,
                    -1.2F, 0.85F, 0.0F
            }, 8, (u, v, c, out) -> {
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(c.uvTo, BLACK, 0.08F));
                // The sine term is multiplied by 0.25 and then 0.5, giving an amplitude of 0.125
                // around the stem.
                ShaderMath.scaleInPlace(out, 0.78F + 0.25F * ShaderMath.sin((u + 0.1F) * TAU) * 0.5F + 0.12F * (1.0F - v));
                out[3] = 1.0F;
            });
            // The cap has 14 segments; the v test below splits its profile into an underside band
            // and a spotted top.
            b.addRevolved(new float[]{
                    0.0F, -4.4F, 1.2F, -4.1F,
                    2.0F, -3.3F, 2.25F, -2.6F,
                    1.9F, -2.35F, 0.5F, -2.55F
            }, 14, (u, v, c, out) -> {
                // For v above 0.72 the cap shows 20 stripes around in uvTo tones.
                if (v > 0.72F) {
                    ShaderMath.copyVec3(out, c.uvTo);
                    ShaderMath.scaleInPlace(out, 0.62F + 0.2F * ShaderMath.sin(u * TAU * 20.0F));
                } else {
                    ShaderMath.copyVec3(out, c.uvFrom);
                    ShaderMath.scaleInPlace(out, 0.75F + 0.35F * ShaderMath.smoothstep(0.7F, 0.0F, v));
                    // u * 5 tiled by its fractional part places five spots around the cap, each
                    // centered at v = 0.42.
                    float t = u * 5.0F;
                    float fu = t - (float) Math.floor(t);
                    float d = (float) Math.hypot((fu - 0.5F) * 2.2F, (v - 0.42F) * 5.5F) - 0.45F;
                    float spots = ShaderMath.edgeFalloff(d, 0.1F);
                    // A thin band near v = 0.09 also takes uvTo; the max keeps whichever of spot
                    // or band is stronger.
                    float gill = ShaderMath.edgeFalloff(v - 0.09F, 0.01F);
                    ShaderMath.lerpInto(out, c.uvTo, Math.max(spots, gill));
                }
                out[3] = 1.0F;
            });
        }
        b.translate2(0.0F, 0.0F, 0.0F);
    }

    /**
     * Four tilted crystal spires. Rows hold x, z, height, width and the two rotation values.
     */
    private static void crystalShape(ModelBuilder b) {
        b.beginPart("crystals", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        // The loop variable is named c, so the shader's context parameter must be c2, since Java
        // forbids a lambda parameter from shadowing a local.
        for (float[] c : new float[][]{{-0.9F, 0.2F, 4.8F, 0.95F, 0.12F, -0.2F}, {1.3F, -0.9F, 3.3F, 0.72F, -0.25F, 0.3F}, {0.3F, 1.7F, 2.5F, 0.6F, 0.3F, 0.35F}, {-2.0F, -1.2F, 1.9F, 0.5F, -0.2F, -0.4F}}) {
            float h = c[2];
            float s = c[3];
            b.setTransform(c[0], 0.0F, c[1], c[4], 0.0F, c[5], 1.0F, 1.0F, 1.0F);
            b.addRevolved(new float[]{
                    0.0F, -h, s,
                    -h * 0.72F, s * 0.85F, 0.0F
            }, 6, (u, v, c2, out) -> {
                // Six segments give six facets. facet is 0..5, and seam is the 0..1 position
                // across a facet.
                int facet = (int) Math.floor(u * 6.0F);
                float seam = u * 6.0F - facet;
                // Hashing the facet index with a fixed 5 gives each facet a constant tone from
                // 0.35 to 1.0.
                float tone = 0.35F + 0.65F * ShaderMath.hashUnit(facet, 5);
                ShaderMath.copyVec3(out, ShaderMath.lerpVec(c2.uvFrom, c2.uvTo, 0.6F * tone));
                ShaderMath.scaleInPlace(out, 0.7F + 0.5F * tone);
                // Brightens the 0.08-wide strips on both sides of each facet seam up to 60% white,
                // outlining the edges.
                float edge = ShaderMath.smoothstep(0.08F, 0.0F, Math.min(seam, 1.0F - seam));
                ShaderMath.lerpInto(out, WHITE, 0.6F * edge);
                out[3] = 0.86F;
            });
        }
        b.translate2(0.0F, 0.0F, 0.0F);
    }

    /**
     * Glowing fissures drawn along the cell borders of a Voronoi pattern, strongest in a middle
     * ring.
     */
    private static void fissureShape(ModelBuilder b) {
        b.beginPart("cracks", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-5.0F, -5.0F, 5.0F, 5.0F, -0.10F, (u, v, c, out) -> {
            float px = 10.0F * (u - 0.5F);
            float py = 10.0F * (v - 0.5F);
            float r = (float) Math.hypot(px, py);
            // Offsets of 4 and 2 shift which part of the pattern is sampled; a seam value near 0
            // marks a border.
            float seam = ShaderMath.voronoi(px * 0.55F + 4.0F, py * 0.55F + 2.0F, null);
            // The glow is limited to r between about 1.2 and 4.8. Its sine phase falls with r, so
            // bright bands move outward as c.intensity grows.
            float glow = ShaderMath.smoothstep(0.1F, 0.0F, seam) * ShaderMath.smoothstep(4.8F, 1.2F, r) * (0.7F + 0.3F * ShaderMath.sin(c.intensity * 0.12F - 0.8F * r));
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(c.uvFrom, c.uvTo, ShaderMath.smoothstep(0.04F, 0.0F, seam)));
            out[3] = ShaderMath.clamp01(glow + 0.22F * ShaderMath.smoothstep(0.3F, 0.0F, seam) * ShaderMath.smoothstep(3.5F, 0.0F, r));
        });
    }

    /**
     * A floating music note on crossed upright quad and panel, built as a union of head, stem and
     * flag.
     */
    private static void notesShape(ModelBuilder b) {
        b.beginPart("note", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        ModelBuilder.Shader shader = (u, v, c, out) -> {
            float px = 4.0F * (u - 0.5F);
            float py = 5.0F * (v - 0.5F);
            float lx = px + 0.45F;
            float ly = py - 1.55F;
            // The head is an ellipse centered at (-0.45, 1.55), tilted by the mixed coefficients
            // and with radii 0.95 and 0.68.
            float d = (float) Math.hypot((lx * 0.9F + ly * 0.35F) / 0.95F, (ly * 0.9F - lx * 0.35F) / 0.68F) - 1.0F;
            // The stem is a box 0.28 wide around px 0.42, spanning py -2.2 to 1.5; this is the
            // usual max of distances for a box.
            float stem = Math.max(Math.abs(px - 0.42F) - 0.14F, Math.max(-2.2F - py, py - 1.5F));
            // The flag is the curve from (0.5, -2.2) through (1.5, -1.8) to (1.35, -0.6) with 8 as
            // a step count; subtracting 0.2 makes a stroke of that half-width.
            float flag = ShaderMath.quadraticBezierDistance(px, py, 0.5F, -2.2F, 1.5F, -1.8F, 1.35F, -0.6F, 8, null) - 0.2F;
            // Multiplying the head distance by 0.7 before taking the union softens its edge
            // relative to the stem and flag.
            float d2 = Math.min(Math.min(d * 0.7F, stem), flag);
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(c.uvFrom, c.uvTo, 0.5F + 0.5F * ShaderMath.sin(c.intensity * 0.2F + py)));
            out[3] = ShaderMath.clamp01(ShaderMath.edgeFalloff(d2, 0.07F) + 0.3F * ShaderMath.smoothstep(0.9F, 0.0F, d2));
        };
        b.addQuadXY(-2.8F, -7.6F, 2.8F, -0.6F, 0.0F, shader);
        b.addPanel(new float[]{
                0.0F, -7.6F, -2.8F, 0.0F, -7.6F, 2.8F,
                0.0F, -0.6F, 2.8F, 0.0F, -0.6F, -2.8F
        }, shader);
    }

    /**
     * A single rounded tile with a bright rim and a color wave that runs diagonally.
     */
    private static void tilesShape(ModelBuilder b) {
        b.beginPart("tile", null, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        b.addQuadXZ(-3.6F, -3.6F, 3.6F, 3.6F, -0.10F, (u, v, c, out) -> {
            float px = TWO * (u - 0.5F);
            float py = TWO * (v - 0.5F);
            // A box distance centered at the origin with 0.82, 0.82 and 0.22 as its remaining
            // arguments; negative inside.
            float d = ShaderMath.boxSdf(px, py, 0.0F, 0.0F, 0.82F, 0.82F, 0.22F);
            // Using px + py makes the color bands run diagonally, and c.intensity moves them
            // across the tile.
            ShaderMath.copyVec3(out, ShaderMath.lerpVec(c.uvFrom, c.uvTo, 0.5F + 0.5F * ShaderMath.sin(c.intensity * 0.16F + (px + py) * 1.6F)));
            ShaderMath.lerpInto(out, WHITE, 0.55F * ShaderMath.smoothstep(-0.09F, 0.0F, d));
            out[3] = ShaderMath.clamp01(0.72F * ShaderMath.edgeFalloff(d, 0.04F) + 0.3F * ShaderMath.smoothstep(0.3F, 0.0F, d));
        });
    }
}
