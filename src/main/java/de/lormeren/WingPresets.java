/*
 * Defines the shipped wing cosmetics and turns each one into a two-sided model and a painted
 * texture. buildModel reads a Preset's layout to place a root part on each side, an optional tip
 * part under it and, for dragon presets, a bone cube on each part. The cubes' texture offsets
 * point into the column bands that paintTexture fills. The load callback renders the preset's
 * background pattern into a width-by-height buffer, then paintTexture spreads it across the wider
 * texture and, for dragon wings, paints the bone strips below it. Both buildModel and paintTexture
 * take strip positions from dragonColumn and dragonBase, so the model and the painting always
 * agree on where each strip sits.
 */
package de.lormeren;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static definitions for the shipped wing models. Each entry is a {@link Preset} carrying its
 * texture layout and style. Entries flagged {@code dragon=true} share one layout and get extra
 * strips below the wing texture for their bone cubes; the others bring their own size and style.
 */
final class WingPresets {

    private WingPresets() {}

    /** A shipped wing preset: the full layout and bend profile used to build geometry and fill UVs. */
    record Preset(
            String id, int color, int color2, int colors,
            boolean glow, boolean animated, boolean translucent,
            int width, int height,
            int rootRow, int split, int wristRow,
            float lift, float sweep, float lean,
            WingStyle style, boolean dragon
    ) implements PetTexture {
        /** Body segment width — columns drawn directly and mirrored. The tip begins here. */
        int bodyWidth() { return split > 0 ? split : width; }
        /** Width of the tip segment. Zero for unsegmented wings. */
        int tipWidth() { return width - bodyWidth(); }

        /**
         * Three copies of each segment sit side by side, so body and tip each take three times
         * their own width; a 160-wide dragon wing needs 480 columns.
         */
        @Override public int getTextureWidth() { return 3 * width; }
        /**
         * Dragon textures add two bone strips under the wing area, each with a two-row gap above
         * it: 32 rows for the root bone and 16 for the tip bone, so a height of 80 becomes 132.
         */
        @Override public int getTextureHeight() {
            return dragon ? height + 2 + 32 + 2 + 16 : height;
        }
        @Override public boolean isAnimated() { return animated; }

        @Override
        public LoadCallback getLoadCallback() {
            // The pattern is looked up once per callback, and the source buffer is allocated once
            // and overwritten on every call, so each render fully replaces the previous frame.
            ShaderMath.PixelShader pattern = BackgroundPatterns.byName(id);
            int[] source = new int[width * height];
            return (primary, secondary, time, coarsePaint, dest) -> {
                // Renders at a quarter of the size and scales it up.
                if (coarsePaint) {
                    // Nearest-neighbour upscale: each coarse pixel covers a 4 by 4 block of
                    // source.
                    int coarseWidth = width / 4;
                    int coarseHeight = height / 4;
                    int[] coarse = new int[coarseWidth * coarseHeight];
                    ShaderMath.renderArgb(pattern, primary, secondary, time, coarseWidth, coarseHeight, coarse);
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // The clamps keep indices in range when a side is not a multiple of
                            // four; a width of 150 gives 37 coarse columns, and x = 149 gives 37,
                            // which is clamped to 36.
                            int coarseRow = Math.min(coarseHeight - 1, y / 4);
                            int coarseColumn = Math.min(coarseWidth - 1, x / 4);
                            source[y * width + x] = coarse[coarseRow * coarseWidth + coarseColumn];
                        }
                    }
                } else {
                    ShaderMath.renderArgb(pattern, primary, secondary, time, width, height, source);
                }
                // Both branches leave a full width-by-height image in source before it is laid out
                // into dest.
                paintTexture(this, pattern, source, dest);
            };
        }
    }

    /**
     * Model depth passed to PetDefinition: dragon wings use thickDepth, all others thinDepth.
     */
    private static final float thinDepth = 0.25f;
    private static final float thickDepth = 0.26666668f;
    /**
     * tipSize sets the bone thickness (twice it for the root bone, once for the tip bone);
     * baseSize is a dragon wing's height, its body and tip width, and each bone's length.
     */
    private static final int tipSize = 8;
    private static final int baseSize = 80;

    /**
     * Shipped wings, in list order: the dragon wings first, then the wings with a layout of
     * their own.
     */
    static final List<Preset> presets = List.of(
            // name        color     color2    colors glow   anim   xlucent
            preset("dragon",   1908002,  12170151, 2, false, false, false),
            preset("nemoo",    1869760,  16277786, 2, false, true,  false),
            preset("chroma",   16777215, 16777215, 0, false, true,  false),
            preset("ember",    2757648,  16742938, 2, true,  true,  false),
            preset("galaxy",   1708096,  11893759, 2, false, true,  false),
            preset("toxic",    1317394,  8191802,  2, true,  false, false),
            preset("candy",    14231342, 16250871, 2, false, false, false),
            preset("frost",    10476799, 16777215, 2, false, false, true),
            preset("royal",    5971850,  16041282, 2, false, false, false),
            preset("bone",     15328210, 16777215, 1, false, false, false),
            preset("glass",    12720219, 2001125,  2, false, true,  true),
            preset("tiger",    15895592, 1511951,  2, false, false, false),
            preset("bolt",     1712182,  11069183, 2, true,  true,  false),
            preset("gold",     14725178, 16774338, 2, false, true,  false),
            preset("matrix",   267274,   3800954,  2, true,  true,  false),
            preset("lava",     2365976,  16738846, 2, true,  true,  false),
            preset("circuit",  727572,   3801008,  2, true,  true,  false),
            preset("ocean",    937098,   8381439,  2, false, true,  false),
            preset("sunset",   16756782, 9315498,  2, false, false, false),
            preset("sakura",   16027569, 16766287, 2, false, false, false),
            preset("camo",     7044922,  4082210,  2, false, false, false),
            preset("void",     722708,   11619839, 2, true,  true,  false),
            preset("aurora",   725040,   5111733,  2, true,  true,  false),
            preset("honey",    14721838, 16769162, 2, false, true,  false),
            preset("holo",     2745855,  16777215, 2, true,  true,  true),
            preset("leopard",  14263361, 2759182,  2, false, false, false),
            preset("zebra",    16053488, 1513242,  2, false, false, false),
            preset("love",     16748472, 15017547, 2, false, false, false),
            preset("mecha",    9081502,  16041282, 2, false, false, false),
            preset("web",      1776932,  15265010, 2, false, false, false),
            preset("checker",  1513242,  16053488, 2, false, false, false),
            new Preset("peacock", 2006634, 2377686, 2, false, false, false,
                    136, 184, 56, 52, 16,
                    0.1f, 0.42f, 0.08f, styleOf(0.20f, 0.34f, 0.24f, 0.16f, 0.10f, 0.26f, 0.40f,
                    1.00f, 0.50f, 1.00f, 0.20f, 0.50f, 0.45f, 0.00f), false),
            new Preset("archangel", 16777215, 16243823, 2, false, false, false,
                    136, 184, 56, 52, 16,
                    0.1f, 0.42f, 0.08f, styleOf(0.20f, 0.34f, 0.24f, 0.16f, 0.10f, 0.26f, 0.40f,
                    1.00f, 0.50f, 1.00f, 0.20f, 0.50f, 0.45f, 0.00f), false),
            new Preset("fiend", 9313051, 2763310, 2, false, false, false,
                    152, 160, 56, 64, 16,
                    0.14f, 0.36f, 0.10f, styleOf(0.26f, 0.46f, 0.14f, 0.32f, 0.12f, 0.20f, 0.56f,
                    1.10f, 0.50f, 1.00f, 0.20f, 0.50f, 0.45f, 0.00f), false),
            new Preset("monarch", 16747039, 16777215, 2, false, false, false,
                    128, 176, 88, 0, 0,
                    0.0f, 0.40f, 0.06f, styleOf(0.00f, 0.00f, 0.04f, 0.45f, 0.10f, 0.00f, 0.00f,
                    0.90f, 0.50f, 1.10f, 0.45f, 0.35f, 0.40f, 0.00f), false),
            new Preset("firebird", 16726815, 16766287, 2, true, true, false,
                    144, 196, 72, 52, 24,
                    0.14f, 0.42f, 0.08f, styleOf(0.20f, 0.34f, 0.26f, 0.18f, 0.10f, 0.28f, 0.42f,
                    1.00f, 0.50f, 1.00f, 0.20f, 0.50f, 0.45f, 0.012f), false),
            new Preset("glacier", 8379391, 2781147, 2, false, false, true,
                    136, 184, 104, 0, 0,
                    0.0f, 0.50f, 0.00f, styleOf(0.00f, 0.00f, 0.06f, 0.10f, 0.05f, 0.00f, 0.00f,
                    0.90f, 0.50f, 0.60f, 0.35f, 0.30f, 0.12f, 0.00f), false),
            new Preset("cyber", 9479342, 2745855, 2, false, true, false,
                    144, 160, 60, 56, 16,
                    0.12f, 0.50f, 0.00f, styleOf(0.10f, 0.20f, 0.05f, 0.06f, 0.00f, 0.08f, 0.12f,
                    1.00f, 0.70f, 0.70f, 0.30f, 0.25f, 0.12f, 0.00f), false),
            new Preset("plasma", 8146431, 2745855, 2, true, true, true,
                    144, 184, 88, 0, 0,
                    0.0f, 0.40f, 0.00f, styleOf(0.00f, 0.00f, 0.08f, 0.18f, 0.10f, 0.00f, 0.00f,
                    0.90f, 0.50f, 1.00f, 0.50f, 0.40f, 0.35f, 0.03f), false),
            new Preset("pixie", 16751570, 10479871, 2, false, true, true,
                    120, 176, 80, 0, 0,
                    0.0f, 0.42f, 0.05f, styleOf(0.00f, 0.00f, 0.04f, 0.34f, 0.10f, 0.00f, 0.00f,
                    0.90f, 0.50f, 1.20f, 0.45f, 0.30f, 0.35f, 0.00f), false));

    /**
     * Builds the style for the non-dragon presets, always with the last WingStyle flag false; the
     * dragon style is created directly in preset with that flag true.
     */
    private static WingStyle styleOf(
            float inner, float outer, float innerTaper, float outerTaper,
            float trailingEdge, float innerRipple, float outerRipple,
            float skin, float shade, float spread, float warpOffset,
            float warpFrequency, float warpScale, float feathering) {
        return new WingStyle(
                inner, outer, innerTaper, outerTaper, trailingEdge,
                innerRipple, outerRipple, skin, shade, spread,
                warpOffset, warpFrequency, warpScale, feathering, false);
    }

    /** A dragon preset: the shared split layout, bend and style with the given colours and flags. */
    private static Preset preset(
            String id, int color, int color2, int colors,
            boolean glow, boolean animated, boolean translucent
    ) {
        // All dragon presets share a 20 degree lift and sweep and a 10 degree lean, stored in
        // radians.
        float lift = (float) Math.toRadians(20);
        float sweep = lift;
        float lean = (float) Math.toRadians(10);
        // With baseSize 80 this gives a width of 160 split at 80 into equal body and tip, a height
        // of 80, and root and wrist rows both at -4, so the tip sits level with the root.
        return new Preset(
                id, color, color2, colors, glow, animated, translucent,
                baseSize * 2, baseSize, -baseSize / 20, baseSize,
                -baseSize / 20, lift, sweep, lean,
                new WingStyle(0, 0.375f, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0.3f, 0, 0, true), true);
    }

    /** Builds the model for a preset: a root part on each side and, for split wings, a tip part
     *  attached to it. Dragon wings get an extra bone cube on each part. */
    static CosmeticEntry buildModel(Preset wing) {
        WingStyle profile = wing.style();
        int bodyWidth = wing.bodyWidth();
        int tipWidth = wing.tipWidth();
        // Dragon roots sit 16 units from the centre and 2.8 units along z; other wings sit 6 units
        // out with no drop.
        float gap = wing.dragon() ? 16.0f : 6.0f;
        float drop = wing.dragon() ? 2.8f : 0.0f;
        List<PetDefinition.PartDef> parts = new ArrayList<>();

        // Runs once with side 1 (the _l parts) and once with side -1 (the _r parts); side mirrors
        // every x offset and the y and z rotations.
        for (int side = 1; side >= -1; side -= 2) {
            String suffix = side > 0 ? "_l" : "_r";
            List<PetDefinition.CubeDef> rootCubes = new ArrayList<>();
            // The left root samples the texture from column 0 and the right root from bodyWidth,
            // so they start on the direct copy and the mirrored copy painted by paintTexture.
            rootCubes.add(wingBox(side, bodyWidth, wing.height(), wing.rootRow(),
                    side > 0 ? 0 : bodyWidth));
            if (wing.dragon()) {
                // The root bone is 16 units thick and uses the first strip below the wing area.
                int u = dragonColumn(side, 0);
                int v = dragonBase(wing, 0);
                rootCubes.add(dragonBox(side, tipSize * 2, u, v));
            }

            // Root parts have no parent; each is offset sideways by gap and rotated by lean, sweep
            // and lift, with the last two signs flipped per side.
            parts.add(new PetDefinition.PartDef(
                    "wing" + suffix, null,
                    new float[] { side * gap, 0, drop },
                    new float[] { wing.lean(), -wing.sweep() * side, -wing.lift() * side },
                    rootCubes, List.of()));

            // Unsplit wings (split 0) get no tip part; monarch, for example, has a bodyWidth equal
            // to its full 128.
            if (tipWidth > 0) {
                List<PetDefinition.CubeDef> tipCubes = new ArrayList<>();
                // Tip columns start after the three body copies; for peacock, a bodyWidth of 52
                // and a tipWidth of 84 put the left tip at column 156 and the right tip at column
                // 240.
                tipCubes.add(wingBox(side, tipWidth, wing.height(), wing.wristRow(),
                        3 * bodyWidth + (side > 0 ? 0 : tipWidth)));
                if (wing.dragon()) {
                    int u = dragonColumn(side, 1);
                    int v = dragonBase(wing, 1);
                    tipCubes.add(dragonBox(side, tipSize, u, v));
                }
                // The tip hangs from its root part at the body's outer edge, offset by wristRow
                // minus rootRow (peacock: 16 - 56 = -40; dragons: 0); the style's kink and bend
                // set its angles.
                parts.add(new PetDefinition.PartDef(
                        "tip" + suffix, "wing" + suffix,
                        new float[] { side * bodyWidth, wing.wristRow() - wing.rootRow(), wing.dragon() ? 0 : 0.6f },
                        new float[] { 0, profile.kink() * side, profile.bend() * side },
                        tipCubes, List.of()));
            }
        }

        // The texture size comes from the preset, so the model's UVs match what the load callback
        // paints.
        PetDefinition def = new PetDefinition(
                wing.id(), wing.id(),
                wing.dragon() ? thickDepth : thinDepth,
                wing.translucent(), false, wing.glow(),
                wing.getTextureWidth(), wing.getTextureHeight(),
                parts, List.of(), Map.of(), 1f, null, null, null,
                Map.of(), null, wing);
        return new CosmeticEntry(
                PetLoadout.ItemSlot.WINGS, wing.id(),
                wing.color(), wing.color2(), wing.colors(),
                new CreatureModel(def.buildModel(), def), def, wing.glow(), null, null, profile,
                wing.animated(), wing);
    }

    /**
     * A flat cube of zero depth, width by height, starting at x 0 for the left side and reaching
     * into negative x for the right side; its y origin is the row negated, so a root row of 56
     * puts it at -56.
     */
    private static PetDefinition.CubeDef wingBox(int direction, int width, int height, int v, int u) {
        float x = direction > 0 ? 0 : -width;
        return new PetDefinition.CubeDef(
                new float[] { x, -v, 0 },
                new float[] { width, height, 0 }, u, 0, 0, false);
    }

    /**
     * A bone of baseSize length along x, square in cross-section and centred on the part's pivot
     * in y and z; u and v point at its strip below the wing area.
     */
    private static PetDefinition.CubeDef dragonBox(int direction, int length, int u, int v) {
        float x = direction > 0 ? 0 : -baseSize;
        return new PetDefinition.CubeDef(
                new float[] { x, -length / 2f, -length / 2f },
                new float[] { baseSize, length, length }, u, v, 0, false);
    }

    /**
     * The left strip starts at column 0 and the right strip two columns past the left one's span:
     * a root strip spans 2 * 96 = 192 columns, so the right one starts at 194 (for the tip, 2 * 88
     * + 2 = 178). The two spare columns hold paintGlow's one-pixel borders.
     */
    private static int dragonColumn(int direction, int index) {
        int strip = baseSize + (index == 0 ? 2 : 1) * tipSize;
        return direction > 0 ? 0 : 2 * strip + 2;
    }

    /**
     * Root strips start two rows below the wing area (row 82 for a height of 80); tip strips start
     * 34 rows further down, at 116, past the 32-row root strip and another two-row gap.
     */
    private static int dragonBase(Preset wing, int index) {
        return wing.height() + 2 + (index == 0 ? 0 : 16 * 2 + 2);
    }

    /**
     * Each row copies the body columns three times (direct, mirrored, direct again), then does the
     * same for the tip starting at 3 * bodyWidth; for a 160-wide dragon wing the body fills
     * columns 0 to 239 and the tip fills 240 to 479.
     */
    static void paintTexture(Preset wing, ShaderMath.PixelShader pattern, int[] source, NativeImage dest) {
        int texWidth = wing.width();
        int bodyWidth = wing.bodyWidth();
        int tipWidth = wing.tipWidth();

        for (int y = 0; y < wing.height(); y++) {
            int sourceRow = y * texWidth;
            for (int x = 0; x < bodyWidth; x++) {
                int c = source[sourceRow + x];
                dest.setPixel(x, y, c);
                dest.setPixel(2 * bodyWidth - 1 - x, y, c);
                dest.setPixel(2 * bodyWidth + x, y, c);
            }
            for (int x = 0; x < tipWidth; x++) {
                int c = source[sourceRow + bodyWidth + x];
                dest.setPixel(3 * bodyWidth + x, y, c);
                dest.setPixel(3 * bodyWidth + 2 * tipWidth - 1 - x, y, c);
                dest.setPixel(3 * bodyWidth + 2 * tipWidth + x, y, c);
            }
        }

        // Bone strips are painted only when the pattern offers strand shading; otherwise this
        // method leaves those rows untouched.
        if (wing.dragon() && pattern instanceof BackgroundPatterns.VariantPattern dp) {
            for (int side = 1; side >= -1; side -= 2) {
                paintGlow(dest, dp, 0, side, dragonColumn(side, 0), dragonBase(wing, 0), tipSize * 2);
                paintGlow(dest, dp, 1, side, dragonColumn(side, 1), dragonBase(wing, 1), tipSize);
            }
        }
    }

    /**
     * Fills one bone strip, 2 * (baseSize + tipLength) wide and 2 * tipLength tall, plus a
     * one-pixel border. horizontal gives each column's 0 to 1 position along the bone, and
     * segmentV gives each row's position within its half of the strip.
     */
    private static void paintGlow(NativeImage dest, BackgroundPatterns.VariantPattern pattern,
                                  int variant, int side, int stripX, int baseY, int tipLength) {
        float[] rgb = new float[3];
        int reach = baseSize + tipLength;
        int spanU = 2 * reach;

        for (int y = -1; y <= tipLength * 2; y++) {
            int v = Math.max(0, Math.min(tipLength * 2 - 1, y));
            for (int x = -1; x <= spanU; x++) {
                // Border pixels that fall outside the image are skipped; for example, the tip
                // strip's bottom border lands on row 132 of a 132-row dragon texture and is
                // dropped.
                if (stripX + x < 0 || stripX + x >= dest.getWidth() || baseY + y >= dest.getHeight()) {
                    continue;
                }
                // Clamping u and v makes each border pixel reuse the values of its nearest edge
                // pixel.
                int u = Math.max(0, Math.min(spanU - 1, x));
                float horizontal;
                // The first tipLength columns get 0; the next baseSize columns rise from near 0 to
                // near 1 (in the root strip, u = 16 gives 0.5 / 80 and u = 95 gives 79.5 / 80).
                if (u < tipLength) {
                    horizontal = 0;
                } else if (u < tipLength + baseSize) {
                    horizontal = (u - tipLength + 0.5f) / baseSize;
                } else if (v < tipLength) {
                    // In the top half the next baseSize columns rise again, and any columns past
                    // them stay at 1.
                    horizontal = u < tipLength + 2 * baseSize
                            ? (u - tipLength - baseSize + 0.5f) / baseSize
                            : 1;
                } else if (u < 2 * tipLength + baseSize) {
                    // In the bottom half, tipLength columns stay at 1 right after the first rising
                    // run.
                    horizontal = 1;
                } else {
                    // The last baseSize columns fall back towards 0: in the root strip, u = 112
                    // gives 1 - 0.5 / 80 and u = 191 gives 1 - 79.5 / 80.
                    horizontal = 1 - (u - 2 * tipLength - baseSize + 0.5f) / baseSize;
                }
                // segmentV restarts in each half; in the root strip, v = 0 and v = 16 both give
                // 0.5 / 16.
                float segmentV = (v % tipLength + 0.5f) / tipLength;
                // The right side flips horizontal, so its bone shading runs the other way.
                pattern.shadeStrand(variant, side > 0 ? horizontal : 1 - horizontal, segmentV, rgb);
                dest.setPixel(stripX + x, baseY + y, ShaderMath.packPixel(rgb, 1f, u, v));
            }
        }
    }
}
