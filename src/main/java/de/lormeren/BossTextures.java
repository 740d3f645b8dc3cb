/*
 * Builds animated per-pixel shaders for nine themes. fromName maps a theme string to a new
 * ShaderMath.PixelShader subclass instance, or to null when the string is not listed. A static
 * initializer fills three shared 16×16 tables once: a front texture, a rim texture and a 0–4
 * material index map. Every shader reads these tables through texel coordinates from clampCell.
 * Each shader follows the same contract: onSetup turns the inherited amount, theme colors and
 * endColor into per-frame fields, then sample(x, y, out) runs per pixel and writes an RGB triple
 * into out; Halo, blobShade and glowAt are helpers several shaders share.
 */
package de.lormeren;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Procedural boss-themed textures, created by theme name.
 */
final class BossTextures {
    /**
     * WHITE and BLACK are blend targets for lerpInto, addScaled and copyVec3, and the code below
     * only ever reads them. They are shared by every shader instance, so they must never be passed
     * as the destination of an in-place helper.
     */
    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BLACK = {0f, 0f, 0f};
    /**
     * 2π as a float, used to turn hashed unit values into angles covering a full turn.
     */
    private static final float TAU = 6.2831855f;

    private BossTextures() {}

    /**
     * Each call returns a fresh instance, so no per-frame state leaks between themes or callers.
     * Strings are matched exactly and case-sensitively. An unlisted theme returns null, which the
     * caller must handle. A null theme makes the String switch throw NullPointerException.
     */
    static ShaderMath.PixelShader fromName(String theme) {
        return switch (theme) {
            case "breach" -> new BreachBoss();
            case "raidalert" -> new RaidAlertBoss();
            case "countdown" -> new CountdownBoss();
            case "tntrain" -> new TntTrain();
            case "charged" -> new ChargedCreeper();
            case "redstone" -> new RedstoneMaze();
            case "cry" -> new CryBoss();
            case "loot" -> new LootBoss();
            case "nuke" -> new NukeBlast();
            default -> null;
        };
    }

    // Overshooting ease-out curve.
    private static float easeOutCubic(float value) {
        // With flipped = value − 1 the curve passes through 0 at value 0 and through 1 at value 1,
        // but it overshoots in between. For example, value 0.8 gives 1 − 0.0216 + 0.068 = 1.0464,
        // and value 0.2 gives 0.7056. BreachBoss relies on this overshoot: a regrowing cell fills
        // its whole square before open reaches 1.
        float flipped = value - 1.0f;
        return 1.0f + 2.7f * flipped * flipped * flipped + 1.7f * flipped * flipped;
    }

    private static float square(float value) {
        // Plain square. NukeBlast and CountdownBoss use it for quadratic flash decays, e.g. (1 −
        // 0.5)² = 0.25 halfway through a flash.
        return value * value;
    }

    /**
     * Position of value within a repeating period, normally in [0, 1); e.g. fract(100, 86) = 14/86
     * ≈ 0.163. Math.floor is used rather than an int cast, so negative values still land in [0, 1)
     * instead of going negative.
     */
    private static float fract(float value, float period) {
        float scaled = value / period;
        return scaled - (float) Math.floor(scaled);
    }

    /**
     * Companion of fract that says which repetition value falls in, e.g. floor(100 / 86) = 1.
     * Shaders feed this index into hashes so that every cycle gets fresh random choices while
     * staying stable within the cycle.
     */
    private static int floorIndex(float value, float period) {
        return (int) Math.floor(value / period);
    }

    /**
     * Maps a 0..1 coordinate onto a texel column or row 0..15 of the shared tables. For example,
     * 0.5 maps to 8, and 1.0 gives 16, which is clamped to 15. The cast truncates toward zero, so
     * −0.05 already yields 0 before the clamp.
     */
    private static int clampCell(float unit) {
        int cell = (int) (unit * 16.0f);
        if (cell < 0) {
            return 0;
        }
        return cell > 15 ? 15 : cell;
    }

    // 16x16 RGB tile textures and a 16x16 material index map shared by the shaders.
    private static final float[] tileColors = new float[16 * 16 * 3];
    /**
     * Same layout as tileColors, with one RGB triple per texel at (y·16 + x)·3. It is read for the
     * top face in blobShade and for the raised button in RedstoneMaze.drawWall.
     */
    private static final float[] tileEdges = new float[16 * 16 * 3];
    /**
     * One material level 0–4 per texel, stored at index y·16 + x. Shaders use the level to pick
     * one of five precomputed colors, so every array indexed by it must hold at least five
     * entries.
     */
    private static final int[] tileHeights = new int[16 * 16];

    static {
        // Rows 6–9 of the front texture take their dark texels from these four masks, one string
        // per row, where '#' marks a dark texel. Each string must be exactly 16 characters long,
        // or charAt throws for the higher columns.
        String[] ears = {"..###.#..#.###..", "...#..##.#..#...", "...#..#.##..#...", "...#..#..#..#..."};
        // Packed colors for the outer band of the front texture, picked by x % 4. Entry 0 also
        // marks hashed speckles and the first and last rows.
        int[] outline = {0x8E1B12, 0xE8473A, 0xD3301F, 0xB0261B};
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                int center3;
                // Priority order: mask texels win first. Next comes the light band covering rows
                // 5–10, whose rows 5 and 10 form a darker border and whose interior has a hashed
                // one-in-five variant. Every remaining texel takes an outer-band color.
                if (y >= 6 && y <= 9 && ears[y - 6].charAt(x) == '#') {
                    center3 = 0x202020;
                } else if (y >= 5 && y <= 10) {
                    center3 = (y == 5 || y == 10)
                        ? 0xCFCFCF
                        : (ShaderMath.hash2(x, y) % 5 == 0) ? 0xE2E2E2 : 0xF2F2F2;
                } else {
                    center3 = outline[x % 4];
                    if (ShaderMath.hash2(x + 40, y) % 6 == 0 || y == 0 || y == 15) {
                        center3 = outline[0];
                    }
                }
                setTileColor(tileColors, x, y, center3);
                // Chebyshev distance from the tile center 7.5 gives concentric square rings for
                // the rim texture. Texel (3, 12) gives max(4.5, 4.5) = 4.5 and lands in the hashed
                // middle zone. The four center texels (distance 0.5) and the next ring (1.5) get
                // fixed values, and only the outermost ring (7.5) exceeds 7.0.
                float shoulder = Math.max(Math.abs(x - 7.5f), Math.abs(y - 7.5f));
                int rim3;
                if (shoulder < 1.0f) {
                    rim3 = 0x6A6A6A;
                } else if (shoulder < 2.0f) {
                    rim3 = 0x3A3A3A;
                } else if (shoulder > 7.0f) {
                    rim3 = 0x8E1B12;
                } else {
                    rim3 = (ShaderMath.hash2(x + 9, y + 3) % 4 == 0)
                        ? 0x8F8F8F
                        : 0xA8A8A8;
                }
                setTileColor(tileEdges, x, y, rim3);
                // Layered noise plus a finer gradient-noise term, each sampled with its own
                // offsets so the pattern is independent of the color hashes. The thresholds below
                // quantize the sum into levels 0–4; for example, wear 0.25 lands in level 3 and
                // wear −0.3 in level 0.
                float wear = ShaderMath.fbm2(x * 0.33f + 3.0f, y * 0.33f + 11.0f, 3)
                    + 0.3f * ShaderMath.gradientNoise2(x * 0.9f + 5.0f, y * 0.9f);
                int height;
                if (wear > 0.36f) {
                    height = 4;
                } else if (wear > 0.2f) {
                    height = 3;
                } else if (wear > 0.03f) {
                    height = 2;
                } else if (wear > -0.2f) {
                    height = 1;
                } else {
                    height = 0;
                }
                // About one texel in 23 (chosen by hash) is forced to the top level whatever the
                // noise says. This scatters single bright specks across every shader that uses the
                // map.
                if (height < 4 && ShaderMath.hash2(x + 77, y + 31) % 23 == 0) {
                    height = 4;
                }
                tileHeights[y * 16 + x] = height;
            }
        }
    }

    private static void setTileColor(float[] table, int tx, int ty, int c24) {
        // Unpacks the 24-bit packed color and copies its three components into the texel's slot.
        // For example, texel (2, 1) starts at float index (1·16 + 2)·3 = 54.
        float[] c = ShaderMath.unpackColor(c24);
        System.arraycopy(c, 0, table, (ty * 16 + tx) * 3, 3);
    }

    /**
     * Mutates color in place: it first scales by multiplier·accent, then moves toward WHITE by
     * pop. blobShade calls it with a different multiplier for each face (0.85 front, 1.15 top,
     * 0.45 side), so the three faces of one block always differ in brightness.
     */
    private static void tintColor(float[] color, float multiplier, float pop, float brightness) {
        ShaderMath.scaleInPlace(color, multiplier * brightness);
        ShaderMath.lerpInto(color, WHITE, pop);
    }

    /**
     * armed is 1 when pop is 0 and 0 once pop reaches 1, so the oscillation rate slides from 1.25
     * down to 0.35; e.g. pop 0.5 gives rate 0.8. The smoothstep keeps only the upper part of each
     * swing, so the factor sits at 0 for much of the cycle and then rises sharply. The result is
     * 0.42 times that smoothstep.
     */
    static float glowAt(float time, float pop) {
        float armed = ShaderMath.clamp01(1.0f - pop);
        float base = 0.5f + 0.5f * ShaderMath.sinLookup(time * (0.35f + 0.9f * armed));
        base = ShaderMath.smoothstep(0.45f, 0.90f, base);
        return 0.42f * base;
    }

    // Draws a pseudo-3D block (front face, top and right side) and returns its coverage.
    static float blobShade(float x, float y, float cx, float cy, float cubeHalf, float pop,
                           float brightness, float aa, float[] out, float[] scratch) {
        // The top and side faces are slabs of this depth, with the side narrowed further to 70%.
        // For example, cubeHalf 0.1 gives a 0.055-deep top and a 0.0385-wide side.
        float thickness = cubeHalf * 0.55f;
        // These two bounding-box rejects cover the front square, the top slab above it and the
        // side slab to its right, each widened by aa. Most pixels therefore return 0 before any
        // table lookup.
        if (x < cx - cubeHalf - aa || x > cx + cubeHalf + thickness * 0.7f + aa) {
            return 0.0f;
        }
        if (y < cy - cubeHalf - thickness - aa || y > cy + cubeHalf + aa) {
            return 0.0f;
        }
        float coverage = 0.0f;
        // Square distance field of the front face, turned into antialiased coverage over width aa.
        // The texel is chosen by mapping the face's 2·cubeHalf span onto 0..1 and then onto 0..15.
        float face = ShaderMath.edgeFalloff(Math.max(Math.abs(x - cx) - cubeHalf, Math.abs(y - cy) - cubeHalf), aa);
        if (face > 0.0f) {
            int idx = (clampCell((y - cy + cubeHalf) / (2.0f * cubeHalf)) * 16
                + clampCell((x - cx + cubeHalf) / (2.0f * cubeHalf))) * 3;
            // scratch is only scratch space here. out is the color actually blended into, so
            // callers pass their output array as out and a spare array as scratch.
            scratch[0] = tileColors[idx];
            scratch[1] = tileColors[idx + 1];
            scratch[2] = tileColors[idx + 2];
            tintColor(scratch, 0.85f, pop, brightness);
            ShaderMath.lerpInto(out, scratch, face);
            coverage = face;
        }
        float top = cy - cubeHalf - y;
        if (top > -aa && top < thickness + aa) {
            // shear moves the top slab sideways in proportion to its height above the front face,
            // reaching 0.7 of the slab depth at the far edge. This gives the oblique look.
            float shear = (top / thickness) * thickness * 0.7f;
            float roof = ShaderMath.edgeFalloff(Math.max(Math.max(Math.abs(x - shear - cx) - cubeHalf, -top), top - thickness), aa);
            // Masking by (1 − face) stops the top slab from blending again where the front face
            // already covered the pixel. This keeps the summed coverage near 1.
            roof *= (1.0f - face);
            if (roof > 0.0f) {
                // The top face reads its texel rows in reverse: the edge touching the front face
                // samples row 15 and the far edge samples row 0. Columns follow the sheared x.
                int idx = (clampCell(1.0f - ShaderMath.clamp01(top / thickness)) * 16
                    + clampCell((x - shear - cx + cubeHalf) / (2.0f * cubeHalf))) * 3;
                scratch[0] = tileEdges[idx];
                scratch[1] = tileEdges[idx + 1];
                scratch[2] = tileEdges[idx + 2];
                tintColor(scratch, 1.15f, pop, brightness);
                ShaderMath.lerpInto(out, scratch, roof);
                coverage += roof;
            }
        }
        float gap = x - (cx + cubeHalf);
        if (gap > -aa && gap < thickness * 0.7f + aa) {
            // Dividing gap by 0.7 shifts each column of the side slab toward smaller y as it moves
            // right. This matches the top slab's slant, so the two slabs meet along the corner.
            float twist = gap / 0.7f;
            float flank = ShaderMath.edgeFalloff(
                Math.max(Math.max(-gap, gap - thickness * 0.7f), Math.abs(y + twist - cy) - cubeHalf), aa);
            // Scaled by the remaining (1 − coverage), so the side face never adds on top of the
            // front or top faces.
            flank *= (1.0f - coverage);
            if (flank > 0.0f) {
                int idx = (clampCell((y + twist - cy + cubeHalf) / (2.0f * cubeHalf)) * 16
                    + clampCell(gap / (thickness * 0.7f))) * 3;
                scratch[0] = tileColors[idx];
                scratch[1] = tileColors[idx + 1];
                scratch[2] = tileColors[idx + 2];
                tintColor(scratch, 0.45f, pop, brightness);
                ShaderMath.lerpInto(out, scratch, flank);
                coverage += flank;
            }
        }
        // Returns the summed face weights. TntTrain.drawCar tests this value to decide whether to
        // draw marks beside the block.
        return coverage;
    }

    /**
     * A time-driven burst around a point. configure precomputes every value a frame needs from a
     * progress t in [0, 1], and addGlow and drawRays then shade pixels from those fields only. Any
     * t outside [0, 1] switches the halo off. progress starts at −1, so a halo that was never
     * configured draws nothing.
     */
    static final class Halo {
        private static final int RAY_COUNT = 7;
        private float centerX;
        private float centerY;
        private float progress = -1.0f;
        private float radius;
        private float glow;
        private float ringWidth;
        private float spread;
        private float reach;
        private float shimmer;
        private float tint;
        private float strength;
        /**
         * Seven packed triples of (x, y, blob radius), rewritten on every active configure call.
         */
        private final float[] rays = new float[RAY_COUNT * 3];

        void configure(float x, float y, float t, float radius) {
            this.centerX = x;
            this.centerY = y;
            this.progress = t;
            this.radius = radius;
            // This early return leaves the derived fields from the last active frame untouched.
            // Every drawing method checks isActive, which reads only progress, so those stale
            // values are never used.
            if (t < 0.0f || t > 1.0f) {
                return;
            }
            // Every term fades as t runs from 0 to 1. For example, t 0.5 gives gone 0.5, glow
            // 0.125·0.8 = 0.1 and ringWidth 0.5·0.707·0.75 ≈ 0.265.
            float gone = 1.0f - t;
            glow = gone * gone * gone * 0.80f;
            ringWidth = gone * (float) Math.sqrt(gone) * 0.75f;
            spread = 1.0f - ShaderMath.smoothstep(0.0f, 0.35f, t);
            reach = radius * (0.45f + 0.75f * (float) Math.sqrt(t));
            // shimmer is a flash for the first tenth only: 1.4 at t 0, falling linearly to 0 at t
            // 0.1. spread ends at t 0.35 and strength at t 0.45, so the streak cloud and the hot
            // cores are early effects.
            shimmer = t < 0.10f ? 1.4f * (1.0f - t / 0.10f) : 0.0f;
            tint = 0.85f * ShaderMath.smoothstep(0.0f, 0.60f, t);
            strength = 1.2f * (1.0f - ShaderMath.smoothstep(0.0f, 0.45f, t));
            for (int i = 0; i < RAY_COUNT; i++) {
                // The angle splits the turn into seven equal sectors and adds a hashed offset of
                // up to 0.13 turn. The rays look irregular, but they are identical every frame for
                // a given index.
                float aim = TAU * ((i / (float) RAY_COUNT) + 0.13f * ShaderMath.hashUnit(i, 5));
                float distance = radius * (0.25f + 0.75f * (float) Math.sqrt(t))
                    * (0.7f + 0.5f * ShaderMath.hashUnit(i, 6));
                rays[i * 3] = x + ShaderMath.cos(aim) * distance;
                // Blob centers lie on an ellipse flattened to 0.8 vertically. The whole set drifts
                // by radius·0.7·t toward smaller y as the burst ages, while the blobs grow from
                // 0.28 to 0.70 radius (times a hashed 0.8–1.2).
                rays[i * 3 + 1] = y + ShaderMath.sin(aim) * distance * 0.8f - radius * 0.7f * t;
                rays[i * 3 + 2] = radius * (0.28f + 0.42f * t)
                    * (0.8f + 0.4f * ShaderMath.hashUnit(i, 7));
            }
        }

        /**
         * Inclusive on both ends, matching the guard in configure, so t exactly 0 or 1 still
         * draws.
         */
        boolean isActive() {
            return progress >= 0.0f && progress <= 1.0f;
        }

        void addGlow(float x, float y, float[] light, float[] out) {
            if (!isActive()) {
                return;
            }
            float dx = (x - centerX) / radius;
            float dy = (y - centerY) / radius;
            // Falloff measured in units of radius: the full glow is added at the center and glow /
            // 5 at one radius.
            ShaderMath.addScaled(out, light, glow / (1.0f + (dx * dx + dy * dy) * 4.0f));
        }

        void drawRays(float x, float y, float[] light, float[] hot, float[] scratch, float[] out) {
            if (!isActive()) {
                return;
            }
            float dx = x - centerX;
            float dy = y - centerY;
            // Pixels more than 2.6 radii away on either axis return before any noise is evaluated.
            if (Math.abs(dx) > radius * 2.6f || Math.abs(dy) > radius * 2.6f) {
                return;
            }
            float base = ShaderMath.length2(dx, dy);
            if (shimmer > 0.0f) {
                // exp(−3·d/radius), so at one radius the shimmer is about 5% of its central value.
                ShaderMath.addScaled(out, WHITE, shimmer * ShaderMath.exp(-base / radius * 3.0f));
            }
            for (int i = 0; i < RAY_COUNT; i++) {
                float blobRadius = rays[i * 3 + 2];
                float rx = x - rays[i * 3];
                float ry = y - rays[i * 3 + 1];
                // Per-blob box reject at 1.3 blob radii. This is slightly wider than the mask,
                // which ends where edge reaches 1.
                if (Math.abs(rx) > blobRadius * 1.3f || Math.abs(ry) > blobRadius * 1.3f) {
                    continue;
                }
                // edge is distance in blob radii, roughened by gradient noise that scrolls with
                // progress. The blob is solid below edge 0.7 and gone at 1.0, and the whole mask
                // is scaled by ringWidth, so the blobs thin out as t grows.
                float edge = ShaderMath.length2(rx, ry) / blobRadius
                    + 0.22f * ShaderMath.gradientNoise2(dx / radius * 4.0f + i * 3.1f, dy / radius * 4.0f - progress * 3.0f);
                float mask = ShaderMath.smoothstep(1.0f, 0.70f, edge) * ringWidth;
                if (mask > 0.0f) {
                    // Blob color: WHITE moved toward hot by tint (stronger as t grows), plus light
                    // toward the core, then brightened near the center. scratch is rewritten for
                    // every blob, so callers must not expect its contents to survive this call.
                    ShaderMath.copyVec3(scratch, WHITE);
                    ShaderMath.lerpInto(scratch, hot, tint);
                    ShaderMath.addScaled(scratch, light, strength * ShaderMath.smoothstep(1.0f, 0.0f, edge));
                    ShaderMath.scaleInPlace(scratch, 0.75f + 0.35f * ShaderMath.smoothstep(1.0f, 0.20f, edge));
                    ShaderMath.lerpInto(out, scratch, mask);
                }
            }
            // The streak cloud appears only while spread > 0 (t below 0.35) and within 1.35·reach
            // of the center. fbm noise stretches its outline, and its color runs from light at the
            // rim toward WHITE in the middle.
            if (spread > 0.0f && base < reach * 1.35f) {
                float streak = base / reach
                    + 0.30f * ShaderMath.fbm2(dx / radius * 3.0f + 7.0f, dy / radius * 3.0f + progress * 4.0f, 3);
                float coverage = ShaderMath.smoothstep(1.0f, 0.75f, streak) * spread;
                if (coverage > 0.0f) {
                    ShaderMath.copyVec3(scratch, light);
                    ShaderMath.lerpInto(scratch, WHITE, ShaderMath.smoothstep(0.7f, 0.1f, streak) * (0.5f + 0.5f * spread));
                    ShaderMath.addScaled(scratch, light, 0.6f * spread);
                    ShaderMath.lerpInto(out, scratch, coverage);
                }
            }
        }
    }

    /**
     * A repeating impact on a 0.20 grid of wall cells. Each 86-unit cycle of amount picks a gap
     * cell and drops a block into it during the first 13% (window). It then blows out the
     * surrounding cells, scatters twelve shards and plays a halo, and solidity brings the cells
     * back later in the cycle. sample only reads fields apart from its scratch arrays and the
     * halo's scratch use.
     */
    static final class BreachBoss extends ShaderMath.PixelShader {
        private static final float cell = 0.20f;
        private static final float period = 86.0f;
        private static final float window = 0.13f;
        /**
         * Number of shards, each occupying five floats in shards.
         */
        private static final int rips = 12;

        /**
         * Five color levels indexed by the 0–4 material map, filled in onSetup.
         */
        private final float[][] tiles = new float[5][];
        private float[] wallColor;
        private float[] ridgeColor;
        private float[] groundColor;
        private float[] trimColor;
        private float progress;
        private int cycle;
        private int gapX;
        private int gapY;
        private float centerX;
        private float centerY;
        private float lift;
        private float fade;
        private float jitterX;
        private float jitterY;
        private float blockX;
        private float blockHalf;
        private float blockY;
        /**
         * Per shard: x, y, half-size, rotation, opacity. Opacity 0 marks a shard that drawShard
         * skips.
         */
        private final float[] shards = new float[rips * 5];
        private final float[] scratch = new float[3];
        private final float[] scratch2 = new float[3];
        private final Halo halo = new Halo();

        @Override
        protected void onSetup(int start, int end) {
            // Brightness levels for materials 0–4; tiles[4] is the brightest and is also added to
            // bevel edges in drawTile.
            float[] levels = {0.24f, 0.40f, 0.64f, 1.0f, 1.6f};
            for (int i = 0; i < 5; i++) {
                tiles[i] = ShaderMath.adjustHsv(start, 0.0f, 0.85f + 0.05f * i, levels[i] * 0.62f);
            }
            // Derived colors depend on start and endColor, so they are rebuilt on every setup
            // rather than cached.
            wallColor = ShaderMath.lerpVec(endColor, WHITE, 0.08f);
            ridgeColor = ShaderMath.lerpVec(
                ShaderMath.adjustHsv(start, 0.0f, 0.25f, 0.9f), ShaderMath.scaleVec(WHITE, 0.25f), 0.6f);
            groundColor = ShaderMath.lerpVec(ShaderMath.scaleVec(tiles[0], 0.35f), ShaderMath.scaleVec(endColor, 0.03f), 0.4f);
            trimColor = ShaderMath.unpackColor(0x3E4752);

            // progress is the position within the current cycle and cycle counts cycles. For
            // example, amount 100 gives progress ≈ 0.163 and cycle 1. cycle keys every hash below,
            // so each cycle gets its own gap, outline and debris.
            progress = fract(amount, period);
            cycle = floorIndex(amount, period);
            // Gap cell column 1–3 and row 2–5 for a non-negative hash, with centerX and centerY at
            // that cell's middle; e.g. gapX 2 gives centerX (2 + 0.5)·0.2 = 0.5.
            gapX = 1 + ShaderMath.hash2(cycle, 11) % 3;
            gapY = 2 + ShaderMath.hash2(cycle, 12) % 4;
            centerX = (gapX + 0.5f) * cell;
            centerY = (gapY + 0.5f) * cell;

            // lift is the time since impact and is negative before it. fade decays as
            // exp(−5·lift). kick is a screen shake of up to 0.014 that dies out 0.12 after impact.
            lift = progress - window;
            fade = lift < 0.0f ? 0.0f : ShaderMath.exp(-5.0f * lift);
            float kick = lift < 0.0f ? 0.0f : 0.014f * ShaderMath.smoothstep(0.12f, 0.0f, lift);
            jitterX = kick * ShaderMath.sin(amount * 5.3f);
            jitterY = kick * ShaderMath.cos(amount * 7.7f);

            // Approach of the falling block: arcT runs from 0 to 1 over the window, swell averages
            // linear and smoothstep easing, and bloom goes from 0.32 to 1. mix = (1/bloom −
            // 1)/2.125 is exactly 1 at bloom 0.32 (since 1/0.32 = 3.125) and 0 at bloom 1. The
            // block therefore slides from (0.5, 1.95) onto the gap center while its half-size blockHalf
            // shrinks from 0.3125 to 0.1.
            float arcT = ShaderMath.clamp01(progress / window);
            float swell = 0.5f * arcT + 0.5f * (arcT * arcT * (3.0f - 2.0f * arcT));
            float bloom = ShaderMath.mix(0.32f, 1.0f, swell);
            float mix = (1.0f / bloom - 1.0f) / 2.125f;
            blockHalf = 0.1f / bloom;
            blockX = centerX + (0.5f - centerX) * mix;
            blockY = centerY + (1.95f - centerY) * mix;

            // The halo reaches t = 1 at lift 0.42. Before impact its t is negative, so it stays
            // off.
            halo.configure(centerX, centerY, lift / 0.42f, 0.27f);

            for (int i = 0; i < rips; i++) {
                // Each shard lives for 0.5–0.7 of the cycle after impact. An age outside 0..1
                // zeroes the opacity slot, which is how drawShard knows to skip it.
                float age = lift / (0.5f + 0.2f * ShaderMath.hashUnit(i, cycle));
                int offset = i * 5;
                if (age < 0.0f || age > 1.0f) {
                    shards[offset + 4] = 0.0f;
                    continue;
                }
                float aim = TAU * ShaderMath.hashUnit(i + 3, cycle + 7);
                float arc = 0.3f + 0.45f * ShaderMath.hashUnit(i + 5, cycle + 2);
                shards[offset] = centerX + ShaderMath.cos(aim) * arc * age;
                // The vertical path adds −0.25·age + 0.9·age², so a shard first heads toward
                // smaller y and then curves back past its start. For example, age 0.5 gives −0.125
                // + 0.225 = +0.1 on top of the angular offset.
                shards[offset + 1] = centerY + ShaderMath.sin(aim) * arc * age * 0.8f
                    - 0.25f * age + 0.9f * age * age;
                // Size grows up to 3.4× by the end of life. Opacity follows 1 − age⁴, so it stays
                // near full until late: age 0.5 gives 0.9375.
                shards[offset + 2] = cell * (0.10f + 0.10f * ShaderMath.hashUnit(i, cycle + 3))
                    * (1.0f + 2.4f * age * age);
                shards[offset + 3] = TAU * ShaderMath.hashUnit(i, cycle + 9)
                    + age * (4.0f + 6.0f * ShaderMath.hashUnit(i + 1, cycle));
                shards[offset + 4] = 1.0f - ShaderMath.pow(age, 4.0f);
            }
        }

        /**
         * A cell joins the blast when its stretched distance from the gap cell is under a hashed
         * radius between 1.1 and 1.85. The hash includes cycle, so the outline changes every
         * cycle.
         */
        private boolean inGap(int cx, int cy) {
            return ShaderMath.length2(cx - gapX, (cy - gapY) * 1.1f)
                < 1.1f + 0.75f * ShaderMath.hashUnit(cx * 31 + cycle, cy * 17 + cycle * 7);
        }

        /**
         * Per-cell progress, between 0.62 and 0.92, at which a blasted cell starts to return.
         */
        private float gapSize(int cx, int cy) {
            return 0.62f + 0.30f * ShaderMath.hashUnit(cx + cycle * 13, cy + 91);
        }

        // 1 for an intact wall cell, 0..1 while the cell breaks away.
        private float solidity(int cx, int cy) {
            // Before impact, outside columns 0–4, or outside the blast, a cell is always fully
            // solid.
            if (lift < 0.0f || cx < 0 || cx > 4 || !inGap(cx, cy)) {
                return 1.0f;
            }
            // From impact until progress reaches gapSize the cell is absent (0). After that it
            // ramps to 1 over 0.03 of progress; e.g. gapSize 0.7 and progress 0.715 give 0.5.
            float started = progress - gapSize(cx, cy);
            return started < 0.0f ? 0.0f : ShaderMath.clamp01(started / 0.03f);
        }

        /**
         * Gives per-cell variety from one texture: three hashed bits mirror u, mirror v and swap
         * the axes of the material map. That yields eight orientations of the same 16×16 pattern.
         */
        private void drawTile(int cx, int cy, float lx, float ly, float[] color) {
            int tx = clampCell(lx);
            int ty = clampCell(ly);
            int role = ShaderMath.hash2(cx + 3, cy + 5) & 7;
            int u = (role & 1) == 0 ? tx : 15 - tx;
            int v = (role & 2) == 0 ? ty : 15 - ty;
            int material = (role & 4) == 0 ? tileHeights[v * 16 + u] : tileHeights[u * 16 + v];
            ShaderMath.copyVec3(color, this.tiles[material]);
            // Bevel: texel row or column 0 is brightened 1.9× plus a share of tiles[4], row or
            // column 15 is darkened to 0.35, and the second row or column is brightened 1.2×.
            // Interior texels keep the plain material color.
            if (tx != 0 && ty != 0) {
                if (tx != 15 && ty != 15) {
                    if (tx == 1 || ty == 1) {
                        ShaderMath.scaleInPlace(color, 1.2f);
                    }
                } else {
                    ShaderMath.scaleInPlace(color, 0.35f);
                }
            } else {
                ShaderMath.scaleInPlace(color, 1.9f);
                ShaderMath.addScaled(color, this.tiles[4], 0.25f);
            }
        }

        /**
         * The floor seen through the hole: ground color with a darker grid of 0.14 pitch, a scorch
         * glow around the gap center, the crack overlay, and then wall sides cast by the four
         * neighbors.
         */
        private void drawEdge(float x, float y, int cx, int cy, float lx, float ly, float[] accent) {
            ShaderMath.copyVec3(accent, this.groundColor);
            float gridU = (x - centerX) / 0.14f + 0.5f;
            float gridV = (y - centerY) / 0.14f + 0.5f;
            // weave is the distance to the nearest grid line in grid units. Pixels within 0.06 of
            // a line are darkened toward 0.75.
            float weave = Math.min(Math.abs(gridU - Math.round(gridU)), Math.abs(gridV - Math.round(gridV)));
            ShaderMath.scaleInPlace(accent, 0.75f + 0.25f * ShaderMath.smoothstep(0.0f, 0.06f, weave));

            float radial = ShaderMath.length2(x - centerX, y - centerY);
            float scorch = 0.8f + 0.2f * ShaderMath.sinLookup(amount * 0.9f);
            ShaderMath.addScaled(accent, this.endColor, 0.35f * ShaderMath.exp(-9.0f * radial) * scorch);
            drawCrack(x, y, accent);

            // Each neighbor receives how far the pixel lies from the side it shares: lx from the
            // left, 1 − lx from the right, and likewise ly and 1 − ly vertically.
            drawNeighbor(x, y, cx - 1, cy, lx, accent);
            drawNeighbor(x, y, cx + 1, cy, 1.0f - lx, accent);
            drawNeighbor(x, y, cx, cy - 1, ly, accent);
            drawNeighbor(x, y, cx, cy + 1, 1.0f - ly, accent);
        }

        private void drawNeighbor(float x, float y, int cx, int cy, float depth, float[] color) {
            // Only fully solid neighbors cast a side. A neighbor that is missing or still
            // regrowing adds nothing.
            if (solidity(cx, cy) < 1.0f) {
                return;
            }
            // Full influence within 0.22 of the shared side, fading out by 0.26, so each side
            // shows as a band about a quarter of a cell deep.
            float influence = ShaderMath.smoothstep(0.26f, 0.22f, depth);
            if (influence <= 0.0f) {
                return;
            }
            // The side texture uses depth·3 across and (x + y)/0.2 mod 1 along, which repeats
            // diagonally. This call overwrites scratch.
            drawTile(cx, cy, depth * 3.0f, (x + y) / 0.2f % 1.0f, scratch);
            // Darkens linearly with depth, from 0.9 at the edge to 0.3 at depth 0.24. dust then
            // adds a noisy wallColor highlight near the edge, which fades with fade after impact.
            float shade = 0.9f - 0.6f * depth / 0.24f;
            ShaderMath.scaleInPlace(scratch, shade);
            float rimGlow = ShaderMath.smoothstep(0.06f, 0.0f, depth);
            float dust = 1.1f * rimGlow
                * (0.6f + 0.4f * ShaderMath.gradientNoise2(x * 60.0f, y * 60.0f));
            ShaderMath.addScaled(scratch, wallColor, fade * (0.12f + dust));
            ShaderMath.lerpInto(color, scratch, influence);
        }

        private void drawCrack(float x, float y, float[] accent) {
            // The overlay covers a square of half-size 0.092 around the gap center. lx and ly are
            // measured in that half-size, so inside the square |lx| and |ly| are at most 1.
            float half = 0.092f;
            float lx = (x - centerX) / half;
            float ly = (y - centerY) / half;
            if (Math.abs(lx) > 1.0f || Math.abs(ly) > 1.0f) {
                return;
            }
            float drift = amount * 0.25f;
            // Two glow spots orbit with drift, π apart. Each spot's distance is stretched 1.4×
            // horizontally and skewed for negative ly before being turned into endColor and WHITE
            // contributions.
            for (int i = 0; i < 2; i++) {
                float ox = 0.35f * ShaderMath.cos(drift + i * 3.1416f);
                float oy = 0.1f + 0.1f * ShaderMath.sin(drift * 1.3f + i);
                float d = ShaderMath.length2((lx - ox) * 1.4f,
                    (ly - oy + 0.25f) * 0.8f + 0.3f * Math.max(0.0f, -(ly - oy)));
                ShaderMath.addScaled(accent, endColor, 1.3f * ShaderMath.smoothstep(0.55f, 0.0f, d)
                    * (0.75f + 0.25f * ShaderMath.gradientNoise2(lx * 4.0f, ly * 4.0f - amount * 0.4f)));
                ShaderMath.addScaled(accent, WHITE, 0.5f * ShaderMath.smoothstep(0.25f, 0.0f, d));
            }
            // Seams every half unit of the local square, plus its outer rim. seam is the nearer of
            // those distances; trim is full below 0.07 and gone above 0.13.
            float seamX = Math.abs(lx * 2.0f - Math.round(lx * 2.0f));
            float seamY = Math.abs(ly * 2.0f - Math.round(ly * 2.0f));
            float rimDist = 1.0f - Math.max(Math.abs(lx), Math.abs(ly));
            float seam = Math.min(Math.min(seamX, seamY) * 1.6f, rimDist);
            float trim = ShaderMath.smoothstep(0.13f, 0.07f, seam);
            if (trim > 0.0f) {
                ShaderMath.copyVec3(scratch, this.trimColor);
                ShaderMath.scaleInPlace(scratch, 0.8f + 1.4f * ShaderMath.smoothstep(0.07f, 0.0f, seam));
                ShaderMath.addScaled(scratch, endColor,
                    0.35f * ShaderMath.smoothstep(1.2f, 0.0f, ShaderMath.length2(lx, ly)));
                ShaderMath.lerpInto(accent, scratch, trim);
            }
        }

        /**
         * Each shard is first tested against a 1.5·size box around its packed center. Only then is
         * the pixel rotated into local (u, v) and drawn as a square of half-size size, textured
         * through drawTile with key (i, cycle).
         */
        private void drawShard(float x, float y, int i, float[] accent) {
            int offset = i * 5;
            float opacity = shards[offset + 4];
            if (opacity <= 0.0f) {
                return;
            }
            float size = shards[offset + 2];
            float x0 = x - shards[offset];
            float y0 = y - shards[offset + 1];
            if (Math.abs(x0) > size * 1.5f || Math.abs(y0) > size * 1.5f) {
                return;
            }
            float cs = ShaderMath.cos(shards[offset + 3]);
            float sn = ShaderMath.sin(shards[offset + 3]);
            float u = x0 * cs + y0 * sn;
            float v = -x0 * sn + y0 * cs;
            float grain = Math.max(Math.abs(u), Math.abs(v)) - size;
            float blade = ShaderMath.edgeFalloff(grain, invWidth) * opacity;
            if (blade > 0.0f) {
                drawTile(i, cycle, ShaderMath.clamp01(0.5f + u / size * 0.5f),
                    ShaderMath.clamp01(0.5f + v / size * 0.5f), scratch);
                // Brightens the shard toward smaller v. Near the outline it adds a wallColor glow
                // that dies away with fade.
                ShaderMath.scaleInPlace(scratch, 1.1f + 0.6f * ShaderMath.clamp01(0.5f - v / size * 0.5f));
                ShaderMath.addScaled(scratch, wallColor, fade * 0.8f * ShaderMath.smoothstep(-size * 0.3f, 0.0f, grain));
                ShaderMath.lerpInto(accent, scratch, blade);
            }
        }

        @Override
        void sample(float u, float v, float[] out) {
            // Shake is applied before anything else so the whole scene moves together. The final
            // impact flash uses the unshaken u and v instead.
            float x = u + jitterX;
            float y = v + jitterY;
            int cx = (int) Math.floor(x / cell);
            int cy = (int) Math.floor(y / cell);
            float lx = x / cell - cx;
            float ly = y / cell - cy;

            // A cell with 0 < open < 1 is drawn as a centered square of half-size
            // 0.5·easeOutCubic(open). open 0.2 gives about 0.353. open 0.5 already gives 0.544,
            // wider than the cell, so the cell looks complete well before open reaches 1.
            float open = solidity(cx, cy);
            boolean solid = cx >= 0 && (open >= 1.0f
                || (open > 0.0f && Math.max(Math.abs(lx - 0.5f),
                Math.abs(ly - 0.5f)) < 0.5f * easeOutCubic(open)));
            float radius = ShaderMath.length2(x - centerX, y - centerY);
            if (solid) {
                drawTile(cx, cy, lx, ly, out);
                // Vertical shading, from 1.2 at y 0 down to 0.65 at y 1.6.
                ShaderMath.scaleInPlace(out, 0.65f + 0.55f * (1.0f - y / 1.6f));
                float dust = 0.55f * fade * ShaderMath.exp(-7.0f * radius)
                    * (0.6f + 0.4f * ShaderMath.gradientNoise2(x * 30.0f, y * 30.0f));
                ShaderMath.addScaled(out, wallColor, dust);
                // Regrowing cells get a faint wash and a bright rim over their outer 20%, both
                // scaled by 1 − open.
                if (open < 1.0f) {
                    float collapse = Math.max(Math.abs(lx - 0.5f), Math.abs(ly - 0.5f)) * 2.0f;
                    ShaderMath.addScaled(out, WHITE, (1.0f - open)
                        * (0.04f + 0.7f * ShaderMath.smoothstep(0.8f, 1.0f, collapse)));
                }
            } else if (cx >= 0) {
                // Non-solid cells at cx ≥ 0 show the floor behind the wall.
                drawEdge(x, y, cx, cy, lx, ly, out);
            }

            // The overlays below run in a fixed order: shards, post-impact smoke and halo, the
            // incoming block and its trail, the impact flash, and finally the vignette. Each layer
            // blends over the ones before it.
            for (int i = 0; i < rips; i++) {
                drawShard(x, y, i, out);
            }

            if (lift > 0.0f) {
                // The smoke cloud drifts with lift and grows from a radius of 0.32. It fades out
                // by lift 0.6, and fbm wisps decide where ridgeColor shows through.
                float age = lift * 0.5f;
                float dx = x - centerX - lift * 0.12f;
                float dy = y - centerY + age;
                float cloud = ShaderMath.smoothstep(0.6f, 0.05f, lift);
                float mask = ShaderMath.smoothstep(0.32f + 0.6f * age, 0.0f,
                    ShaderMath.length2(dx, dy * 0.7f)) * cloud;
                if (mask > 0.0f) {
                    float wisp = ShaderMath.fbm2(x * 9.0f - lift * 0.5f, y * 9.0f + lift * 6.0f, 3);
                    ShaderMath.lerpInto(out, ridgeColor, 0.5f * mask * ShaderMath.smoothstep(-0.3f, 0.4f, wisp));
                }
                halo.addGlow(x, y, wallColor, out);
                halo.drawRays(x, y, wallColor, ridgeColor, scratch, out);
            }
            // Before impact the block is drawn at (blockX, blockY) with half-size blockHalf. glowAt receives
            // progress/window as pop, so the block's pulse slows as it approaches. The trail is a
            // segment from the block edge at blockY + blockHalf back to (0.5, 2.1).
            if (progress < window) {
                float warm = glowAt(amount, progress / window);
                blobShade(x, y, blockX, blockY, blockHalf, warm, 1.0f, invWidth, out, scratch);
                float along = ShaderMath.segmentDistance(x, y, blockX, blockY + blockHalf, 0.5f, 2.1f, scratch2);
                // scratch2[0] is read after segmentDistance fills it. The two smoothsteps on that
                // value fade the trail near both ends of the segment.
                ShaderMath.lerpInto(out, ridgeColor, 0.35f * ShaderMath.smoothstep(blockHalf * 0.8f, 0.0f, along)
                    * (1.0f - scratch2[0]) * ShaderMath.smoothstep(0.0f, 0.3f, scratch2[0]));
            }
            if (lift >= 0.0f && lift < 0.045f) {
                // Impact flash over the first 0.045 after impact: (1 − lift/0.045)², e.g. lift
                // 0.0225 gives 0.25. It is much stronger near the gap center.
                ShaderMath.addScaled(out, WHITE, square(1.0f - lift / 0.045f)
                    * (0.03f + 0.9f * ShaderMath.exp(-6.0f * ShaderMath.length2(u - centerX, v - centerY))));
            }
            CosmeticShaders.applyVignette(u, v, out, 0.35f);
        }

    }

    /**
     * Eleven blocks of three sizes each fall to their own resting height and then burst. Each
     * block runs its own 52–86 unit cycle with a hashed phase, so the bursts are staggered.
     * onSetup fills carData, carMass, the per-block halos and the fuse total; sample reads them
     * while drawing the background, the wavy band, the track and the blocks.
     */
    static final class TntTrain extends ShaderMath.PixelShader {
        private static final int carCount = 11;
        /**
         * Kind per block index, which selects a half-size from carSizes. Kinds 0 and 1 are drawn
         * behind the track and kind 2 in front of it.
         */
        private static final int[] carKinds = {0, 1, 2, 0, 1, 2, 0, 1, 0, 2, 1};
        private static final float[] carSizes = {0.032f, 0.050f, 0.085f};
        private static final float trackLevel = 1.22f;
        private static final float plateInset = 0.10f;
        private static final float centerX = 0.24f;
        private static final float centerY = 0.22f;

        private float[] bodyColor;
        private float[] rimColor;
        private float[] glowColor;
        private float[] trimColor;
        private float[] blastColor;
        private final float[][] windowColors = new float[5][];
        /**
         * Per block: x, current y, resting y and elapsed. elapsed runs from −1 to 0 while falling
         * and from 0 to 1 after landing.
         */
        private final float[] carData = new float[carCount * 4];
        private float fuse;
        private final float[] carMass = new float[carCount];
        private float[] glint;
        private final Halo[] carHalos = new Halo[carCount];
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            // The colors depend on start and endColor, so they are rebuilt every setup along with
            // the motion state.
            bodyColor = ShaderMath.adjustHsv(start, 0.0f, 1.0f, 0.75f);
            rimColor = ShaderMath.lerpVec(ShaderMath.adjustHsv(start, 0.02f, 0.8f, 1.6f), endColor, 0.3f);
            glowColor = ShaderMath.lerpVec(endColor, WHITE, 0.05f);
            trimColor = ShaderMath.lerpVec(
                ShaderMath.adjustHsv(start, 0.0f, 0.2f, 0.8f), ShaderMath.scaleVec(WHITE, 0.2f), 0.6f);
            blastColor = ShaderMath.unpackColor(0xF4F1DC);
            float[] levels = {0.20f, 0.32f, 0.50f, 0.78f, 1.20f};
            for (int i = 0; i < 5; i++) {
                windowColors[i] = ShaderMath.adjustHsv(start, 0.03f, 0.6f + 0.05f * i, levels[i] * 0.5f);
            }

            fuse = 0.0f;
            for (int i = 0; i < carCount; i++) {
                // Each block gets its period and phase offset from hashes. round changes every
                // time the block's loop restarts, and it re-hashes x, so the block lands somewhere
                // new between 0.08 and 0.92 each time.
                float span = 52.0f + 34.0f * ShaderMath.hashUnit(i, 1);
                float u = amount + span * ShaderMath.hashUnit(i, 2);
                float loop = fract(u, span);
                int round = floorIndex(u, span);
                int kind = carKinds[i];
                int offset = i * 4;
                carData[offset] = 0.08f + 0.84f * ShaderMath.hashUnit(i * 7 + round, 3);
                // Resting heights: small blocks near 1.03–1.06, medium ones at 1.12, and large
                // ones at 1.22 − 0.051 ≈ 1.169, centered just above the track.
                float restY = kind == 0 ? 1.03f + 0.03f * ShaderMath.hashUnit(i, round)
                    : kind == 1 ? 1.12f : trackLevel - carSizes[2] * 0.6f;
                float fallFrac = 0.55f;
                // The first 55% of each loop is the fall: y goes from −0.12 to restY with t². For
                // example, loop 0.275 gives t 0.5 and y = −0.12 + (restY + 0.12)·0.25.
                if (loop < fallFrac) {
                    float t = loop / fallFrac;
                    carData[offset + 1] = -0.12f + (restY + 0.12f) * t * t;
                    carData[offset + 3] = -1.0f + t;
                } else {
                    carData[offset + 1] = restY;
                    carData[offset + 3] = (loop - fallFrac) / (1.0f - fallFrac);
                    // fuse sums (kind + 1)·(1 − elapsed)³ over every landed block, so a large
                    // block that has just landed adds 3. sample uses it to brighten the lower sky.
                    fuse += (kind + 1) * ShaderMath.pow(1.0f - carData[offset + 3], 3.0f);
                }
                // Halos are created on the first setup and reused afterwards, so later setups
                // allocate nothing.
                if (carHalos[i] == null) {
                    carHalos[i] = new Halo();
                }
                // Halo centered on the resting spot, with radius 2.4× the block half-size. A
                // negative elapsed keeps it inactive during the fall.
                carHalos[i].configure(carData[offset], restY, carData[offset + 3], carSizes[kind] * 2.4f);
                // carMass drives the glow on the track under medium and large blocks after
                // landing. Small blocks and falling blocks contribute 0.
                carMass[i] = carData[offset + 3] < 0.0f || kind == 0
                    ? 0.0f
                    : ShaderMath.pow(1.0f - carData[offset + 3], 2.5f) * (kind == 2 ? 1.6f : 0.7f);
                carData[offset + 2] = restY;
            }
        }

        /**
         * Height of the wavy band at x: 1.06 plus two octaves of gradient noise.
         */
        private static float sway(float x) {
            return 1.06f + 0.035f * ShaderMath.gradientNoise2(x * 3.0f, 4.0f)
                + 0.015f * ShaderMath.gradientNoise2(x * 9.0f, 1.0f);
        }

        private static float trackHeight(float x) {
            // Track top at x. In the middle, plates 0.10 wide alternate between 1.16 and 1.22; x
            // 0.35 (plate 3) gives 1.22 and x 0.45 (plate 4) gives 1.16. Beyond 0.22 and 0.78 the
            // ends use a 0.07-wide pattern of 0.93 and 0.98, measured from the nearer edge.
            float plate = trackLevel + ((int) Math.floor(x / 0.10f) % 2 == 0 ? -0.060000002f : 0.0f);
            if (x < 0.22f || x > 0.78f) {
                float rail = x < 0.22f ? x : 1.0f - x;
                plate = 0.98f + ((int) Math.floor(rail / 0.07f) % 2 == 0 ? -0.05f : 0.0f);
            }
            return plate;
        }

        @Override
        void sample(float x, float y, float[] out) {
            // Vertical gradient from 0.35× bodyColor to full bodyColor, then rimColor and a
            // fuse-scaled glow toward larger y.
            ShaderMath.copyVec3(out, ShaderMath.scaleVec(bodyColor, 0.35f));
            ShaderMath.lerpInto(out, bodyColor, ShaderMath.smoothstep(0.0f, 1.1f, y));

            ShaderMath.addScaled(out, rimColor, 0.25f * ShaderMath.smoothstep(0.5f, 1.1f, y));
            ShaderMath.addScaled(out, glowColor, 0.08f * fuse * ShaderMath.smoothstep(0.2f, 1.2f, y));
            CosmeticShaders.drawBump(x, y, 42.0f, 0.3f, out);

            // A fixed square of half-size 0.055 at (0.24, 0.22) with a soft glow. Its texel hash
            // uses about eight cells across plus fixed offsets, so the speckle pattern is the same
            // every frame.
            float dx = x - centerX;
            float dy = y - centerY;
            float ring = Math.max(Math.abs(dx), Math.abs(dy));
            if (ring < 0.6f) {
                float core = ShaderMath.exp(-7.0f * ShaderMath.length2(dx, dy));
                ShaderMath.addScaled(out, blastColor, 0.18f * core);
            }
            float hit = ShaderMath.edgeFalloff(ring - 0.055f, invWidth);
            if (hit > 0.0f) {
                ShaderMath.copyVec3(scratch, blastColor);
                int cx = (int) ((dx + 0.055f) / 0.11f * 8.0f) + 13;
                int cy = (int) ((dy + 0.055f) / 0.11f * 8.0f) + 7;
                if (ShaderMath.hash2(cx, cy) % 5 == 0) {
                    ShaderMath.scaleInPlace(scratch, 0.72f);
                }
                ShaderMath.lerpInto(out, scratch, hit);
            }

            // glint caches the band height for each pixel column and is rebuilt only when width
            // changes. The cache is an instance field shared by all sample calls on this instance.
            // px is the column index for x, clamped at the right edge.
            int px = Math.min(width - 1, (int) (x / invWidth));
            if (glint == null || glint.length != width) {
                glint = new float[width];
                for (int b = 0; b < width; b++) {
                    glint[b] = sway((b + 0.5f) * invWidth);
                }
            }
            float top = glint[px];
            // Blends toward 0.55× bodyColor across the band edge and adds a rim line where y is
            // within 0.05 of it.
            ShaderMath.lerpInto(out, ShaderMath.scaleVec(bodyColor, 0.55f),
                ShaderMath.edgeFalloff(top - y, invWidth * 1.5f));
            ShaderMath.addScaled(out, rimColor, 0.15f * ShaderMath.smoothstep(0.05f, 0.0f, Math.abs(y - top)));

            for (int i = 0; i < carCount; i++) {
                if (carKinds[i] < 2) {
                    drawCar(x, y, i, out);
                }
            }

            float ground = trackHeight(x);
            // The track is drawn between the two block passes, so large blocks overlap it and the
            // smaller ones sit behind it.
            float track = ShaderMath.edgeFalloff(ground - y, invWidth);
            if (track > 0.0f) {
                drawTrackTile(x, y, ground, scratch);
                ShaderMath.lerpInto(out, scratch, track);
            }
            for (int i = 0; i < carCount; i++) {
                if (carKinds[i] == 2) {
                    drawCar(x, y, i, out);
                }
            }
            CosmeticShaders.applyVignette(x, y, out, 0.3f);
        }

        private void drawTrackTile(float x, float y, float ground, float[] out) {
            // Track texels use 0.10 cells offset by 100 cells vertically, which keeps the cell
            // index positive for y above trackLevel. (ty + cx·5) and (tx + cy·3) wrap at 16, so
            // each cell shows a different part of the material map.
            int cx = (int) Math.floor(x / 0.10f);
            int cy = (int) Math.floor((y - trackLevel) / 0.10f + 100.0f);
            float lx = x / 0.10f - cx;
            float ly = (y - trackLevel) / 0.10f + 100.0f - cy;
            int tx = clampCell(lx);
            int ty = clampCell(ly);
            ShaderMath.copyVec3(out, windowColors[tileHeights[((ty + cx * 5) & 15) * 16 + ((tx + cy * 3) & 15)]]);
            if (tx == 0 || ty == 0) {
                ShaderMath.scaleInPlace(out, 1.7f);
            } else if (tx == 15 || ty == 15) {
                ShaderMath.scaleInPlace(out, 0.4f);
            }
            // Darker further below the track top: 0.85× at the top and 0.55× from 0.3 below it.
            ShaderMath.scaleInPlace(out, 0.55f + 0.30f * ShaderMath.smoothstep(ground + 0.3f, ground, y));

            // End sections get two glowing vertical strips each, at x 0.11 or 0.89, centered at y
            // 1.12 and y 1.32, with a slow per-strip wave.
            if (x < 0.22f || x > 0.78f) {
                float rail = x < 0.22f ? 0.11f : 0.89f;
                for (int i = 0; i < 2; i++) {
                    float strip = Math.max(Math.abs(x - rail) - 0.012f,
                        Math.abs(y - (1.12f + 0.20f * i)) - 0.04f);
                    float wave = 0.8f + 0.2f * ShaderMath.sinLookup(amount * 0.3f + i * 2.0f + rail * 9.0f);
                    ShaderMath.lerpInto(out, ShaderMath.scaleVec(glowColor, wave),
                        ShaderMath.edgeFalloff(strip, invWidth));
                }
            }
            // Each landed medium or large block lights the track around its resting point. The
            // falloff is squashed 1.4× vertically and scaled by carMass.
            for (int i = 0; i < carCount; i++) {
                if (carMass[i] > 0.01f) {
                    int offset = i * 4;
                    float dx = x - carData[offset];
                    float dy = (y - carData[offset + 2]) * 1.4f;
                    ShaderMath.addScaled(out, glowColor,
                        carMass[i] / (1.0f + (dx * dx + dy * dy) * 300.0f));
                }
            }
        }

        private void drawCar(float x, float y, int i, float[] out) {
            int offset = i * 4;
            int kind = carKinds[i];
            float half = carSizes[kind];
            float scale = kind == 0 ? 0.45f : (kind == 1 ? 0.7f : 1.0f);
            float elapsed = carData[offset + 3];

            // While falling the block is drawn by blobShade with a size-dependent scale. Where it
            // does not cover the pixel, a spot and a noisy stripe are added in its column, up to
            // six half-sizes from its top edge. Once landed, only the halo is drawn.
            if (elapsed < 0.0f) {
                // The i·3 time offset desynchronizes the pulses. pop = elapsed + 1 goes from 0 to
                // 1 during the fall, so each block's pulse slows as it nears the ground.
                float warm = glowAt(amount + i * 3.0f, elapsed + 1.0f);
                float cover = blobShade(x, y, carData[offset], carData[offset + 1], half,
                    warm * scale, scale, invWidth, out, scratch);
                float belowTop = carData[offset + 1] - half - y;
                if (cover <= 0.0f && Math.abs(x - carData[offset]) < half * 1.2f
                    && belowTop > -half * 1.5f && belowTop < half * 6.0f) {
                    float spot = ShaderMath.length2(
                        x - carData[offset], y - carData[offset + 1] + half * 1.6f);
                    ShaderMath.addScaled(out, glowColor, scale * 0.9f
                        * ShaderMath.smoothstep(half * 0.5f, 0.0f, spot));
                    float stripe = belowTop > 0.0f
                        ? Math.abs(x - carData[offset] - 0.004f * ShaderMath.gradientNoise2(y * 30.0f, i))
                        : 1.0f;
                    ShaderMath.lerpInto(out, trimColor, 0.3f * scale
                        * ShaderMath.smoothstep(half * 0.35f, 0.0f, stripe)
                        * ShaderMath.smoothstep(half * 6.0f, 0.0f, belowTop));
                }
            } else {
                carHalos[i].addGlow(x, y, glowColor, out);
                carHalos[i].drawRays(x, y, glowColor, trimColor, scratch, out);
            }
        }
    }

    /**
     * A 200-unit cycle: a flash at the ground point, then a cloud whose top rises and widens, an
     * expanding ground ring, and a fade-out over the last fifth. onSetup turns phase into a set of
     * envelope values, and sample and its two helpers only combine them per pixel.
     */
    static final class NukeBlast extends ShaderMath.PixelShader {
        private static final float period = 200.0f;
        private static final float ground = 1.16f;
        private static final float ceiling = 1.40f;
        private static final float spacing = 0.10f;
        private static final float center = 0.5f;

        private float[] skyColor;
        private float[] glowColor;
        private float[] cloudColor;
        private float[] hazeColor;
        private float[] edgeColor;
        private float[] groundColor;
        private final float[][] stripes = new float[5][];
        private float phase;
        private float flash;
        private float heat;
        private float dust;
        private float mushroomTop;
        private float stemWidth;
        private float stemHeight;
        private float capWidth;
        private float ringWidth;
        private float sparkAmount;
        private float hazeAmount;
        private float fadeOut;
        private float drift;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            skyColor = ShaderMath.adjustHsv(start, 0.0f, 1.0f, 0.8f);
            glowColor = ShaderMath.lerpVec(endColor, WHITE, 0.05f);
            cloudColor = ShaderMath.lerpVec(endColor, WHITE, 0.7f);
            hazeColor = ShaderMath.lerpVec(
                ShaderMath.adjustHsv(start, 0.05f, 0.3f, 1.2f), ShaderMath.unpackColor(0x3E3532), 0.65f);
            edgeColor = ShaderMath.lerpVec(hazeColor, endColor, 0.12f);
            groundColor = ShaderMath.adjustHsv(start, 0.0f, 0.7f, 0.35f);
            float[] levels = {0.20f, 0.32f, 0.50f, 0.78f, 1.20f};
            for (int i = 0; i < 5; i++) {
                stripes[i] = ShaderMath.adjustHsv(start, 0.03f, 0.6f + 0.05f * i, levels[i] * 0.3f);
            }

            // phase runs 0..1. flash = (1 − phase/0.045)² during the first 0.045; e.g. phase 0.02
            // gives 0.556² ≈ 0.309. heat and dust decay at different rates and weight the glow
            // terms.
            phase = fract(amount, period);
            flash = phase < 0.045f ? square(1.0f - phase / 0.045f) : 0.0f;
            heat = ShaderMath.exp(-4.0f * phase);
            dust = ShaderMath.exp(-2.2f * phase);
            // The cloud top falls from y 1.08 at phase 0 to 0.36 at phase 0.5 and then stays
            // there. The 0.7 power makes the early motion fastest.
            mushroomTop = 1.0799999f - 0.72f
                * (float) Math.pow(ShaderMath.smoothstep(0.0f, 0.50f, phase), 0.7);
            stemWidth = 0.10f + 0.28f * ShaderMath.smoothstep(0.0f, 0.45f, phase);
            stemHeight = stemWidth * (0.95f - 0.30f * ShaderMath.smoothstep(0.03f, 0.40f, phase));
            capWidth = 0.035f + 0.050f * ShaderMath.smoothstep(0.05f, 0.55f, phase);
            ringWidth = 0.08f + 0.55f * ShaderMath.smoothstep(0.0f, 0.45f, phase);
            // sparkAmount is −1 after phase 0.22. That value is the off marker the ground ring in
            // sample checks.
            sparkAmount = phase < 0.22f ? phase / 0.22f : -1.0f;
            hazeAmount = ShaderMath.smoothstep(0.07f, 0.12f, phase) * ShaderMath.smoothstep(0.30f, 0.18f, phase);
            // fadeOut drops from 1 to 0 over the last 20% of the cycle and multiplies every cloud
            // and glow term. drift pushes the top sideways by up to 0.14 after phase 0.4.
            fadeOut = ShaderMath.smoothstep(1.0f, 0.8f, phase);
            drift = 0.14f * ShaderMath.smoothstep(0.4f, 1.0f, phase);
        }

        @Override
        void sample(float x, float y, float[] out) {
            // dx shifts by drift weighted 0 at the ground and 1 at the cloud top, so the column
            // leans rather than sliding as a whole.
            float dx = x - center - drift * ShaderMath.smoothstep(ground, mushroomTop, y);
            ShaderMath.copyVec3(out, ShaderMath.scaleVec(skyColor, 0.3f));
            ShaderMath.lerpInto(out, skyColor, ShaderMath.smoothstep(0.0f, ground, y));
            CosmeticShaders.drawBump(x, y, 44.0f, 0.3f, out);
            float orb = ShaderMath.exp(-6.5f * ShaderMath.length2(dx, (y - mushroomTop) * 0.8f));
            ShaderMath.addScaled(out, glowColor, (0.03f + 0.55f * heat + 0.10f * dust) * fadeOut * orb);
            // Below the ground line the sky is replaced by ground color and a central glow. While
            // sparkAmount ≥ 0 a flat ring also expands, its radius growing from 0.05 to 1.05 with
            // a vertical squash of 0.18.
            if (y > ground) {
                ShaderMath.copyVec3(out, groundColor);
                ShaderMath.scaleInPlace(out, 0.35f + 0.4f * ShaderMath.smoothstep(1.41f, ground, y));
                ShaderMath.addScaled(out, glowColor, (0.15f + 1.1f * heat + 0.2f * dust) * fadeOut
                    * ShaderMath.exp(-4.0f * Math.abs(x - center)) * ShaderMath.smoothstep(1.41f, ground, y));
                if (sparkAmount >= 0.0f) {
                    float span = 0.05f + 1.0f * sparkAmount;
                    float ring = Math.abs(ShaderMath.length2(
                        (x - center) / span, (y - ground) / (span * 0.18f)) - 1.0f);
                    ShaderMath.addScaled(out, cloudColor, 0.9f * (1.0f - sparkAmount)
                        * ShaderMath.smoothstep(0.22f, 0.0f, ring + 0.1f * ShaderMath.gradientNoise2(x * 30.0f, y * 30.0f)));
                }
            }
            // Layer order matters: the cloud goes over sky and ground, the floor plates over the
            // cloud, and the flash last so it brightens everything.
            drawCloud(x, y, dx, out);
            drawFloor(x, y, out);
            if (flash > 0.0f) {
                float blast = flash * (0.5f + 3.0f * ShaderMath.exp(-4.0f * ShaderMath.length2(x - center, y - ground)));
                ShaderMath.addScaled(out, cloudColor, blast);
            }
            CosmeticShaders.applyVignette(x, y, out, 0.3f);
        }

        private void drawFloor(float x, float y, float[] out) {
            // Plates 0.10 wide alternate top heights 1.35 and 1.40. Texels reuse the material-map
            // scramble, with a +10 cell offset that keeps cy positive.
            int cx = (int) Math.floor(x / spacing);
            float lift = (cx % 2 == 0) ? 0.05f : 0.0f;
            float top = ceiling - lift;
            float inside = ShaderMath.edgeFalloff(top - y, invWidth);
            if (inside <= 0.0f) {
                return;
            }
            int cy = (int) Math.floor((y - ceiling) / spacing + 10.0f);
            int lx = clampCell(x / spacing - cx);
            int ly = clampCell((y - ceiling) / spacing + 10.0f - cy);
            ShaderMath.copyVec3(scratch, this.stripes[tileHeights[((ly + cx * 5) & 15) * 16 + ((lx + cy * 3) & 15)]]);
            if (lx == 0 || ly == 0) {
                ShaderMath.scaleInPlace(scratch, 1.7f);
            } else if (lx == 15 || ly == 15) {
                ShaderMath.scaleInPlace(scratch, 0.4f);
            }
            // rim strongly lights the first 0.012 below each plate top and weakly lights 0.12,
            // driven by heat, dust and flash.
            float rim = ShaderMath.smoothstep(0.012f, 0.004f, y - top)
                + 0.07f * ShaderMath.smoothstep(0.12f, 0.0f, y - top);
            ShaderMath.addScaled(scratch, glowColor, rim * (0.15f + 1.6f * heat + 0.3f * dust) * fadeOut);
            ShaderMath.addScaled(scratch, cloudColor, rim * 2.0f * flash);
            ShaderMath.lerpInto(out, scratch, inside);
        }

        private void drawCloud(float x, float y, float dx, float[] out) {
            // Early out when the pixel lies beyond the cloud's vertical reach or outside the wider
            // of the stem and ring widths.
            if (fadeOut <= 0.0f || y < mushroomTop - stemHeight * 1.6f) {
                return;
            }
            float wide = Math.max(stemWidth * 1.6f, ringWidth * 1.2f);
            if (Math.abs(dx) > wide) {
                return;
            }
            float wobble = amount * 0.02f;

            // Ground skirt: an ellipse around the ground point that widens with ringWidth and
            // grows taller over the first 40%, with an fbm-roughened edge.
            if (y > 1.01f) {
                float radial = ShaderMath.length2(
                    dx / ringWidth, (y - ground + 0.015f) / (0.04f + 0.06f * ShaderMath.smoothstep(0.0f, 0.40f, phase)));
                float seep = ShaderMath.smoothstep(1.1f, 0.6f, radial
                    + 0.35f * ShaderMath.fbm2(x * 10.0f - wobble, y * 18.0f, 3));
                if (seep > 0.0f) {
                    ShaderMath.copyVec3(scratch, edgeColor);
                    ShaderMath.addScaled(scratch, glowColor, (2.0f * heat + 0.3f * dust)
                        * ShaderMath.smoothstep(1.0f, 0.0f, radial));
                    ShaderMath.lerpInto(out, scratch, 0.9f * seep * fadeOut);
                }
            }
            if (y > mushroomTop && y < 1.17f) {
                // tall is 0 at the ground and 1 at the cloud top. The anvil width flares near the
                // ground through the (1 − tall)³ term and slightly near the top; e.g. tall 0.5
                // gives capWidth·(1 + 0.15 + 0.15) = 1.3·capWidth.
                float tall = (ground - y) / (ground - mushroomTop);
                float anvil = capWidth * (1.0f + 1.2f * square(1.0f - tall) * (1.0f - tall) + 0.6f * square(tall));
                float curl = ShaderMath.fbm2(dx * 14.0f, y * 9.0f + amount * 0.05f, 4);
                float veil = Math.abs(dx) / anvil + 0.35f * curl;
                float mask = ShaderMath.smoothstep(1.05f, 0.55f, veil);
                if (mask > 0.0f) {
                    ShaderMath.copyVec3(scratch, hazeColor);
                    ShaderMath.scaleInPlace(scratch, 0.6f + 0.7f * ShaderMath.smoothstep(-0.6f, 0.6f, curl));
                    float inner = (0.25f * dust + 2.6f * heat) * (0.6f + 0.4f * curl);
                    ShaderMath.addScaled(scratch, glowColor, inner * ShaderMath.smoothstep(1.05f, 0.0f, veil));
                    ShaderMath.addScaled(scratch, cloudColor, 1.5f * heat * heat * ShaderMath.smoothstep(0.6f, 0.0f, veil));
                    ShaderMath.lerpInto(out, scratch, mask * fadeOut);
                }
            }
            float low = y - mushroomTop;
            if (Math.abs(dx) < stemWidth * 1.45f && low > -stemHeight * 1.45f && low < stemHeight * 1.2f) {
                // The head shape joins the ellipse stem with the offset ellipse pair base through
                // a polynomial smooth minimum of radius candle. k = clamp01(0.5 + 0.5·(base −
                // stem)/0.25) picks the nearer shape, and the k(1 − k) term rounds the join.
                float stem = ShaderMath.length2(dx / (stemWidth * 0.72f), (low + stemHeight * 0.12f) / (stemHeight * 0.8f));
                float base = ShaderMath.length2(
                    (Math.abs(dx) - stemWidth * 0.6f) / (stemWidth * 0.42f), (low - stemHeight * 0.12f) / (stemHeight * 0.5f));
                float candle = 0.25f;
                float k = ShaderMath.clamp01(0.5f + 0.5f * (base - stem) / candle);
                float blend = ShaderMath.mix(base, stem, k) - candle * k * (1.0f - k);
                float wisp = ShaderMath.fbm2(dx / stemWidth * 3.0f, low / stemHeight * 2.2f + wobble * 2.0f, 4);
                float veil = blend + 0.32f * wisp - 0.05f;
                // The shape edge fades over veil 0.86–1.0. The inner glow leans toward the upper
                // part through lift, and heat² adds a white-hot core early in the cycle.
                float mask = ShaderMath.smoothstep(1.0f, 0.86f, veil);
                if (mask > 0.0f) {
                    ShaderMath.copyVec3(scratch, hazeColor);
                    float lift = ShaderMath.smoothstep(-stemHeight * 0.5f, stemHeight * 0.6f, low);
                    float hot = ShaderMath.smoothstep(1.0f, 0.3f, base) * (1.0f - lift * 0.5f);
                    ShaderMath.scaleInPlace(scratch, 0.35f + 0.95f * ShaderMath.smoothstep(-0.5f, 0.5f, wisp) + 0.35f * hot);
                    float inner = (heat * (0.5f + 0.5f * lift) + dust * 0.6f * lift) * ShaderMath.smoothstep(1.05f, 0.2f, veil);
                    ShaderMath.addScaled(scratch, glowColor, 2.6f * inner * (0.5f + 0.5f * wisp));
                    ShaderMath.addScaled(scratch, cloudColor, 2.6f * heat * heat * ShaderMath.smoothstep(0.85f, 0.0f, veil));
                    ShaderMath.lerpInto(out, scratch, mask * fadeOut);
                }
            }
            // Between phases 0.07 and 0.30 a noise-roughened white ring appears around the cloud
            // top.
            if (hazeAmount > 0.0f) {
                float belly = ShaderMath.smoothstep(0.4f, 0.0f, Math.abs(ShaderMath.length2(
                        dx / (stemWidth * 1.5f), (y - mushroomTop - stemHeight * 0.25f) / (stemHeight * 0.32f)) - 1.0f)
                    + 0.25f * ShaderMath.gradientNoise2(x * 18.0f, y * 18.0f));
                ShaderMath.lerpInto(out, WHITE, 0.3f * belly * hazeAmount);
            }
        }

    }

    /**
     * A 170-unit cycle: a textured face swells and sparkles as the fuse builds between pulse 0.58
     * and 0.80. A halo then bursts from its center, and a lightning polyline flashes during the
     * first 6% of the next cycle. onSetup computes scale, sparkle, flash, shock, the lightning
     * points and the halo; sample draws the background, ground, face, lightning and burst in that
     * order.
     */
    static final class ChargedCreeper extends ShaderMath.PixelShader {
        private static final float period = 170.0f;
        private static final float horizon = 0.80f;
        private static final float tileWidth = 0.052f;
        private static final float left = 0.292f;
        private static final float right = 0.708f;
        private static final float top = 0.2f;
        private static final float mid = 0.616f;
        private static final float low = 1.24f;
        private static final float bottom = 1.552f;
        private static final float coreY = 0.87600005f;
        /**
         * 8×8 mask for the top band of the face, where '#' texels are darkened to 7% of
         * stripeColors[0]. Each row needs exactly eight characters, because drawFace indexes
         * columns 0–7.
         */
        private static final String[] faceRows = {
            "........", "........", ".##..##.", ".##..##.", "...##...", "..####..", "..####..", "..#..#.."
        };

        private final float[][] stripeColors = new float[4][];
        private float[] bgColor;
        private float[] shadowColor;
        private float[] greenColor;
        private float[] glowColor;
        private float[] faceColor;
        private float[] darkColor;
        private float pulse;
        private int phaseIndex;
        private float scale;
        private float sparkle;
        private float flash;
        private float shock;
        /**
         * Nine (x, y) points forming the lightning polyline, rebuilt every setup.
         */
        private final float[] ring = new float[9 * 2];
        private final Halo halo = new Halo();
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            for (int i = 0; i < 4; i++) {
                stripeColors[i] = ShaderMath.adjustHsv(start, 0.01f * (i - 1), 1.0f - 0.08f * i, 0.45f + 0.25f * i);
            }
            // The background color is derived from end rather than start.
            bgColor = ShaderMath.adjustHsv(end, 0.05f, 0.6f, 0.2f);
            shadowColor = ShaderMath.lerpVec(endColor, WHITE, 0.15f);
            greenColor = ShaderMath.unpackColor(0x6B6B70);
            glowColor = ShaderMath.unpackColor(0xFFC060);
            faceColor = ShaderMath.unpackColor(0x3E7A2A);
            darkColor = ShaderMath.unpackColor(0x5A3D27);

            pulse = fract(amount, period);
            phaseIndex = floorIndex(amount, period);
            // fuse goes from 0 to 1 between pulse 0.58 and 0.80. scale adds 0.16·fuse², so the
            // face ends about 16% larger, plus two small wobbles.
            float fuse = ShaderMath.smoothstep(0.58f, 0.80f, pulse);
            scale = 1.0f
                + 0.008f * ShaderMath.sinLookup(amount * 0.15f)
                + 0.16f * fuse * fuse
                + 0.012f * fuse * ShaderMath.sinLookup(amount * 2.3f);
            // Sparkle whitens the face only while the fuse builds. It is gated by a sine whose
            // rate rises from 0.4 to 2.0 with fuse.
            sparkle = pulse < 0.80f
                ? 0.8f * fuse * ShaderMath.smoothstep(0.3f, 0.7f,
                0.5f + 0.5f * ShaderMath.sinLookup(amount * (0.4f + 1.6f * fuse)))
                : 0.0f;
            // flash falls from 1 to 0 over the first 0.06 of each cycle, right after the previous
            // cycle's burst.
            flash = pulse < 0.06f ? 1.0f - pulse / 0.06f : 0.0f;
            shock = flash * (0.6f + 0.4f * ShaderMath.sinLookup(amount * 3.0f));

            // The bolt starts at a hashed x between 0.25 and 0.75 at y −0.05 and ends at (0.5,
            // 0.20). Inner points get up to ±0.04 of jitter and the endpoints none. phaseIndex
            // changes the shape every cycle.
            float ray = 0.25f + 0.5f * ShaderMath.hashUnit(phaseIndex, 21);
            for (int i = 0; i < 9; i++) {
                float f = i / 8.0f;
                ring[i * 2] = ShaderMath.mix(ray, 0.5f, f)
                    + (i == 0 || i == 8 ? 0.0f
                    : 0.08f * (ShaderMath.hashUnit(phaseIndex * 9 + i, 22) - 0.5f));
                ring[i * 2 + 1] = -0.05f + 0.25f * f;
            }

            // Halo t = (pulse − 0.8)/0.2·1.1, so it is negative and off before 0.80 and passes 1
            // at pulse ≈ 0.982, ending the burst just before the cycle does.
            halo.configure(0.5f, coreY, (pulse - 0.80f) / 0.19999999f * 1.1f, 0.4f);
        }

        /**
         * Maps a hashed value 0–9 to a stripe index: 0–1 → 0, 2–4 → 1, 5–7 → 2, 8–9 → 3. section
         * keeps the three bands independent.
         */
        private static int tileKind(int cx, int row, int section) {
            int pick = ShaderMath.hash2(cx * 7 + section * 131, row * 13 + section * 71) % 10;
            return pick < 2 ? 0 : (pick < 5 ? 1 : (pick < 8 ? 2 : 3));
        }

        @Override
        void sample(float x, float y, float[] out) {
            ShaderMath.copyVec3(out, bgColor);
            // Background cloudiness from fbm, brighter toward small y, plus a shock-driven flash.
            float wisp = ShaderMath.fbm2(x * 2.5f + amount * 0.004f, y * 4.0f, 4);
            ShaderMath.scaleInPlace(out, 0.55f + 0.5f * ShaderMath.smoothstep(-0.5f, 0.6f, wisp)
                * ShaderMath.smoothstep(1.2f, 0.0f, y));
            ShaderMath.addScaled(out, shadowColor, shock * 0.6f * ShaderMath.smoothstep(1.3f, 0.0f, y));
            float streakX = x * 70.0f + y * 14.0f;
            int line = (int) Math.floor(streakX);
            float streak = fract(y * 2.2f + amount * 0.09f + 7.0f * ShaderMath.hashUnit(line, 3), 1.0f);
            if (ShaderMath.hash2(line, 9) % 3 == 0) {
                float stroke = Math.abs(streakX - line - 0.5f) < 0.18f ? 1.0f - streak : 0.0f;
                ShaderMath.addScaled(out, WHITE, 0.07f * ShaderMath.smoothstep(0.25f, 0.5f, stroke));
            }

            // Ground below bottom uses 0.832-wide tiles with 16 texel columns. The first three or
            // four texel rows (hashed per column) use faceColor and the rest darkColor, with row 0
            // brightened and everything scaled up by shock.
            if (y > bottom) {
                float gridX = x / 0.832f;
                int cx = (int) Math.floor(gridX);
                int qx = clampCell(gridX - cx);
                int ly = clampCell((y - bottom) / 0.832f);
                boolean skirt = ly < 3 + ShaderMath.hash2(qx + cx * 16, 4) % 2;
                ShaderMath.copyVec3(out, skirt ? faceColor : darkColor);
                float cell = 0.55f + 0.15f * (ShaderMath.hash2(qx + cx * 16, ly) % 3);
                if (ly == 0) {
                    cell *= 1.4f;
                }
                ShaderMath.scaleInPlace(out, cell * (0.6f + 1.2f * shock));
            }
            // The face is hidden from pulse 0.81 until the cycle wraps, so only the halo shows
            // during the burst.
            if (pulse < 0.81f) {
                drawFace(x, y, out);
            }

            if (flash > 0.0f) {
                float band = 9.0f;
                // Minimum distance to the eight segments, giving a wide soft glow of 0.5/(1 +
                // 2500·d²) and a bright core within 0.006.
                for (int i = 0; i < 8; i++) {
                    band = Math.min(band, ShaderMath.segmentDistance(
                        x, y, ring[i * 2], ring[i * 2 + 1], ring[i * 2 + 2], ring[i * 2 + 3], null));
                }
                ShaderMath.addScaled(out, shadowColor, flash * (0.5f / (1.0f + band * band * 2500.0f)));
                ShaderMath.addScaled(out, WHITE, flash * 1.5f * ShaderMath.smoothstep(0.006f, 0.0f, band));
            }

            halo.addGlow(x, y, glowColor, out);
            halo.drawRays(x, y, glowColor, greenColor, scratch, out);
            // A white flash lasting 0.04 as the halo starts; e.g. pulse 0.82 gives (1 − 0.5)² =
            // 0.25.
            if (pulse >= 0.80f && pulse < 0.84000003f) {
                float blink = square(1.0f - (pulse - 0.80f) / 0.04f);
                ShaderMath.addScaled(out, WHITE,
                    blink * (0.1f + 1.5f * ShaderMath.exp(-3.0f * ShaderMath.length2(x - 0.5f, y - coreY))));
            }
            CosmeticShaders.applyVignette(x, y, out, 0.35f);
        }

        private void drawFace(float x, float y, float[] out) {
            // The sampling point is scaled back toward (0.5, coreY), so the whole face grows by
            // scale. edge is the box distance in the unscaled frame and is multiplied by scale for
            // antialiasing in screen units.
            float px = 0.5f + (x - 0.5f) / scale;
            float py = coreY + (y - coreY) / scale;
            float box = 0.03f;
            float edge = Math.max(Math.max(left - px, px - right), Math.max(top - py, py - bottom));
            ShaderMath.addScaled(out, shadowColor, (0.12f + 0.35f * flash)
                * ShaderMath.exp(-30.0f * Math.max(edge, 0.0f)));
            float inside = ShaderMath.edgeFalloff(edge * scale, invWidth);
            if (inside > 0.0f) {
                int band;
                // Three bands start at top, mid and low. cx is clamped to 0–7, and cy counts
                // tileWidth rows from the start of the pixel's band.
                if (py < mid) {
                    band = 0;
                } else if (py < low) {
                    band = 1;
                } else {
                    band = 2;
                }
                float bandY = band == 0 ? top : (band == 1 ? mid : low);
                int cx = Math.min(7, Math.max(0, (int) ((px - left) / tileWidth)));
                int cy = Math.max(0, (int) ((py - bandY) / tileWidth));
                ShaderMath.copyVec3(scratch, stripeColors[tileKind(cx, cy, band)]);
                if (band == 0 && cy < 8 && faceRows[cy].charAt(cx) == '#') {
                    ShaderMath.scaleInto(scratch, stripeColors[0], 0.07f);
                }
                // The middle band darkens toward mid. The bottom band darkens its center columns
                // 3–4 and every row from 5 on.
                if (band == 1) {
                    ShaderMath.scaleInPlace(scratch, 0.6f + 0.3f * ShaderMath.smoothstep(mid, 0.866f, py));
                } else if (band == 2) {
                    ShaderMath.scaleInPlace(scratch, cx == 3 || cx == 4 ? 0.55f : 0.75f);
                    if (cy >= 5) {
                        ShaderMath.scaleInPlace(scratch, 0.6f);
                    }
                }
                // Final brightness adds shock, then sparkle moves the color toward WHITE.
                ShaderMath.scaleInPlace(scratch, 0.85f + 0.2f * ShaderMath.smoothstep(1.0f, 0.2f, py) + shock);
                ShaderMath.lerpInto(scratch, WHITE, sparkle);
                ShaderMath.lerpInto(out, scratch, inside);
            }
            // Near the outline, within box = 0.03 outside it, two scrolling stripe patterns form a
            // crackle that flash amplifies.
            if (edge < box) {
                float dotsA = ShaderMath.smoothstep(0.44f, 0.5f, Math.abs(
                    fract((px + py * 0.6f) * 5.5f + amount * 0.05f + 0.4f * ShaderMath.gradientNoise2(px * 9.0f, py * 9.0f + amount * 0.02f), 1.0f) - 0.5f));
                float dotsB = 0.6f * ShaderMath.smoothstep(0.45f, 0.5f, Math.abs(
                    fract((px * 0.8f - py * 0.5f) * 4.0f - amount * 0.035f + 0.4f * ShaderMath.gradientNoise2(px * 7.0f + 9.0f, py * 7.0f), 1.0f) - 0.5f));
                float speckle = Math.max(dotsA, dotsB)
                    * (0.7f + 0.3f * ShaderMath.sinLookup(amount * 0.25f) + 2.0f * flash);
                ShaderMath.addScaled(out, shadowColor, speckle * ShaderMath.smoothstep(box, box * 0.5f, edge));
            }
        }

    }

    /**
     * A 7-column, 11-row map of tiles on a 1/7 grid: walls, blocks, wires and one-way arrow tiles.
     * A signal loops through the map. The static initializer precomputes when the signal reaches
     * each cell, onSetup turns amount into per-cell energy and per-column timers, and sample picks
     * a drawing routine from the tile character under the pixel.
     */
    static final class RedstoneMaze extends ShaderMath.PixelShader {
        /**
         * Every row must have exactly cols characters. '-', '|' and '+' are wires; '^', 'v', '<'
         * and '>' are one-way arrows; 'D' and 'W' are handled separately by sample; '.' is empty
         * floor.
         */
        private static final String[] mapRows = {
            "WWWWWWW", "WWWWWWW", "DDDDDDD",
            "^^^^^^^", "-------", "...^...",
            ".--+--.", ".|...|.", ".^...v.",
            ".|...|.", ".-----."
        };
        private static final int cols = 7;
        private static final int rows = mapRows.length;
        /**
         * 1/7, so the seven columns span x 0..1. topY = 1.6 − 11/7 ≈ 0.0286 puts the map's bottom
         * edge at y 1.6.
         */
        private static final float cell = 0.14285715f;
        private static final float topY = 1.6f - rows * cell;

        private static boolean isWire(char tile) {
            return tile == '-' || tile == '|' || tile == '+';
        }

        private static boolean isDirectional(char tile) {
            return tile == '^' || tile == 'v' || tile == '<' || tile == '>';
        }

        private static int verticalStep(char tile) {
            return tile == '^' ? -1 : (tile == 'v' ? 1 : 0);
        }

        private static int horizontalStep(char tile) {
            return tile == '<' ? -1 : (tile == '>' ? 1 : 0);
        }

        private static char cellAt(int row, int col) {
            // Out-of-range cells read as '.', so neighbors across the map border never connect.
            return row < 0 || row >= rows || col < 0 || col >= cols ? '.' : mapRows[row].charAt(col);
        }

        private static boolean connects(int row, int col, int dr, int dc) {
            // A wire arm is drawn toward a neighbor that is a wire or 'D', or an arrow lying on
            // the same axis as the step (a vertical arrow for a vertical step).
            char other = cellAt(row + dr, col + dc);
            if (isWire(other) || other == 'D') {
                return true;
            }
            return isDirectional(other) && (verticalStep(other) != 0) == (dr != 0);
        }

        /**
         * Signal time spent leaving a wire cell (1.5) or an arrow cell (10). lampMid and lampFull
         * are time marks since arrival, used by onSetup and drawWall.
         */
        private static final float wireGlow = 1.5f;
        private static final float lampOn = 10.0f;
        private static final float lampMid = 13.0f;
        private static final float lampFull = 26.0f;

        // Signal travel time from the source cell to every cell; -1 for unreachable cells.
        private static final float[] distances;
        /**
         * Time of one full loop back to the start cell; every timer in onSetup wraps with this
         * period.
         */
        private static final float pathLength;

        static {
            // Label-correcting search: a cell is queued again whenever a cheaper time to it is
            // found, so each distance ends as the minimum travel time. map is just an alias of
            // distances.
            distances = new float[rows * cols];
            float[] map = distances;
            Arrays.fill(map, -1.0f);
            // Index (rows − 2)·cols + (cols − 2) = 9·7 + 5 = 68, the '|' in row 9.
            int start = (rows - 2) * cols + (cols - 2);
            map[start] = 0.0f;
            float longest = 0.0f;
            ArrayDeque<Integer> frontier = new ArrayDeque<>();
            frontier.add(start);
            while (!frontier.isEmpty()) {
                int current = frontier.poll();
                int cy = current / cols;
                int cx = current % cols;
                char tile = mapRows[cy].charAt(cx);
                for (int dir = 0; dir < 4; dir++) {
                    int dy = dir == 0 ? -1 : (dir == 1 ? 1 : 0);
                    int dx = dir == 2 ? -1 : (dir == 3 ? 1 : 0);
                    // The signal may leave an arrow only in its own direction, and only wires and
                    // arrows pass it on. 'D' cells can therefore be entered but never left.
                    if (isDirectional(tile) && (dy != verticalStep(tile) || dx != horizontalStep(tile))) {
                        continue;
                    }
                    if (!isWire(tile) && !isDirectional(tile)) {
                        continue;
                    }
                    int ny = cy + dy;
                    int nx = cx + dx;
                    if (ny < 0 || ny >= rows || nx < 0 || nx >= cols) {
                        continue;
                    }
                    char neighbor = mapRows[ny].charAt(nx);
                    // An arrow can be entered only while moving in its direction. From the start,
                    // moving up into the 'v' at row 8 fails (dy −1 against step +1), so the only
                    // open move is down to the '-' in row 10, at cost 1.5.
                    if (isDirectional(neighbor) && (verticalStep(neighbor) != dy || horizontalStep(neighbor) != dx)) {
                        continue;
                    }
                    if (neighbor == '.' || neighbor == 'W') {
                        continue;
                    }
                    float cost = map[current] + (isDirectional(tile) ? lampOn : wireGlow);
                    int target = ny * cols + nx;
                    // Reaching the start again records a loop length instead of updating its
                    // distance, so the start keeps distance 0.
                    if (target == start) {
                        longest = Math.max(longest, cost);
                    } else if (map[target] < 0.0f || cost < map[target]) {
                        map[target] = cost;
                        frontier.add(target);
                    }
                }
            }
            pathLength = longest;
        }

        private float[] floorColor;
        private float[] dimColor;
        private float[] lineColor;
        private float[] shadowColor;
        private float[] torchColor;
        private float[] redColor;
        /**
         * energy holds 0..1 per cell. cellAlert holds, per column, the time since the signal
         * reached that column's 'D' cell in row 2 (index 14 + i).
         */
        private final float[] energy = new float[rows * cols];
        private final float[] cellAlert = new float[cols];
        private final Halo[] halos = new Halo[cols];
        private float totalGlow;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            floorColor = ShaderMath.adjustHsv(start, 0.0f, 0.35f, 1.0f);
            dimColor = ShaderMath.lerpVec(ShaderMath.unpackColor(0x2B4FD6), floorColor, 0.15f);
            lineColor = ShaderMath.lerpVec(endColor, WHITE, 0.06f);
            shadowColor = ShaderMath.scaleVec(endColor, 0.12f);
            torchColor = ShaderMath.unpackColor(0xFFB060);
            redColor = ShaderMath.unpackColor(0x9A9A9A);

            totalGlow = 0.0f;
            for (int i = 0; i < energy.length; i++) {
                if (distances[i] < 0.0f) {
                    energy[i] = 0.0f;
                } else {
                    // Time since the signal last reached the cell, wrapped by pathLength. energy
                    // rises over the first unit, stays full until 11, and is gone by 13.
                    float t = fract(amount - distances[i], pathLength) * pathLength;
                    energy[i] = ShaderMath.smoothstep(0.0f, 1.0f, t)
                        * ShaderMath.smoothstep(lampMid, 11.0f, t);
                }
            }

            for (int i = 0; i < cols; i++) {
                float t = fract(amount - distances[14 + i], pathLength) * pathLength;
                cellAlert[i] = t;
                if (halos[i] == null) {
                    halos[i] = new Halo();
                }
                // Each halo runs from 26 to 37 units after the column's 'D' cell is reached. For
                // example, t 31.5 gives progress 0.5, which adds 0.5/7 to totalGlow.
                float progress = (t - lampFull) / 11.0f;
                // Halo centered in the column at the boundary between rows 0 and 1, with radius
                // 0.95·cell.
                halos[i].configure((i + 0.5f) * cell, topY + cell, progress, 0.13571429f);
                if (progress >= 0.0f && progress < 1.0f) {
                    totalGlow += (1.0f - progress) / cols;
                }
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            if (y < topY) {
                // The strip above the map reuses the floor pattern, darkened to 60%.
                drawFloorCell(x, y, -1, 0, out);
                ShaderMath.scaleInPlace(out, 0.6f);
            } else {
                // Indices are clamped to the last row and column, so y 1.6 and x 1 stay inside the
                // map.
                int cy = Math.min(rows - 1, (int) ((y - topY) / cell));
                int cx = Math.min(cols - 1, (int) (x / cell));
                float lx = x / cell - cx;
                float ly = (y - topY) / cell - cy;
                char tile = mapRows[cy].charAt(cx);
                if (tile == 'W') {
                    // Walls receive ly + cy, so the two wall rows form one continuous 0–2
                    // coordinate for drawWall.
                    drawWall(x, y, cx, lx, ly + cy, out);
                } else {
                    drawFloorCell(x, y, cy, cx, out);
                    if (isWire(tile)) {
                        drawWire(cy, cx, lx, ly, out);
                    } else if (isDirectional(tile)) {
                        drawArrow(cy, cx, tile, lx, ly, out);
                    } else if (tile == 'D') {
                        drawBlock(cx, lx, ly, out);
                    }
                }
            }

            // Halos draw over every tile. A warm tint proportional to the share of active halos is
            // then added, strongest at small y.
            for (int i = 0; i < cols; i++) {
                halos[i].addGlow(x, y, torchColor, out);
                halos[i].drawRays(x, y, torchColor, redColor, scratch, out);
            }
            ShaderMath.addScaled(out, torchColor, 0.25f * totalGlow * ShaderMath.smoothstep(0.9f, 0.0f, y));
            CosmeticShaders.applyVignette(x, y, out, 0.3f);
        }

        private void drawFloorCell(float x, float y, int cy, int cx, float[] out) {
            float gx = x / cell;
            float gy = (y - topY) / cell;
            int cellX = (int) Math.floor(gx);
            int cellY = (int) Math.floor(gy);
            int tx = clampCell(gx - cellX);
            int ty = clampCell(gy - cellY);

            ShaderMath.copyVec3(out, floorColor);
            // The floor is very dark (0.20–0.26× floorColor) with bevel rows. The 3×3 loop adds
            // glow from energized non-wall cells around the pixel, falling off as 1/(1 + 9·d²) in
            // cell units.
            ShaderMath.scaleInPlace(out, 0.20f + 0.03f * (ShaderMath.hash2(tx + cellX * 16, ty + cellY * 16) % 3));
            if (tx == 0 || ty == 0) {
                ShaderMath.scaleInPlace(out, 1.35f);
            } else if (tx == 15 || ty == 15) {
                ShaderMath.scaleInPlace(out, 0.60f);
            }
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int ry = cellY + dy;
                    int rx = cellX + dx;
                    if (ry < 0 || ry >= rows || rx < 0 || rx >= cols) {
                        continue;
                    }
                    float strength = energy[ry * cols + rx];
                    if (strength <= 0.0f || mapRows[ry].charAt(rx) == 'W') {
                        continue;
                    }
                    float vx = gx - rx - 0.5f;
                    float vy = gy - ry - 0.5f;
                    ShaderMath.addScaled(out, lineColor, 0.22f * strength / (1.0f + (vx * vx + vy * vy) * 9.0f));
                }
            }
        }

        private void drawWire(int cy, int cx, float lx, float ly, float[] out) {
            float dx = lx - 0.5f;
            float dy = ly - 0.5f;
            // Signed distance: a disk of radius 0.13 joined with 0.07-wide arms toward each
            // connecting neighbor. Each arm covers only its own half of the cell, so unconnected
            // sides stay empty.
            float core = ShaderMath.length2(dx, dy) - 0.13f;
            if (connects(cy, cx, -1, 0) && dy < 0.0f) {
                core = Math.min(core, Math.abs(dx) - 0.07f);
            }
            if (connects(cy, cx, 1, 0) && dy > 0.0f) {
                core = Math.min(core, Math.abs(dx) - 0.07f);
            }
            if (connects(cy, cx, 0, -1) && dx < 0.0f) {
                core = Math.min(core, Math.abs(dy) - 0.07f);
            }
            if (connects(cy, cx, 0, 1) && dx > 0.0f) {
                core = Math.min(core, Math.abs(dy) - 0.07f);
            }

            float charge = energy[cy * cols + cx];
            float noise = ShaderMath.hashUnit(clampCell(lx) + cx * 16, clampCell(ly) + cy * 16);
            // Noise jitters the edge by up to ±0.025 per texel. The color runs from shadowColor
            // when idle to lineColor when charged, with a white core.
            float face = ShaderMath.smoothstep(0.02f, -0.02f, core + 0.05f * (noise - 0.5f));
            if (face > 0.0f) {
                ShaderMath.copyVec3(scratch, shadowColor);
                ShaderMath.lerpInto(scratch, lineColor, charge);
                ShaderMath.scaleInPlace(scratch, 0.75f + 0.5f * noise);
                ShaderMath.addScaled(scratch, WHITE, 0.6f * charge
                    * ShaderMath.smoothstep(0.0f, -0.06f, core));
                ShaderMath.lerpInto(out, scratch, face);
            }
            // Outer glow beyond the wire shape, exp(−30·distance).
            ShaderMath.addScaled(out, lineColor, 0.6f * charge * ShaderMath.exp(-30.0f * Math.max(core, 0.0f)));

            drawSpark(cy, cx, lx, ly, charge, out);
        }

        private void drawSpark(int cy, int cx, float lx, float ly, float charge, float[] out) {
            if (charge <= 0.0f) {
                return;
            }
            for (int i = 0; i < 2; i++) {
                // Each of the two sparks has a start phase and a position that is re-hashed
                // whenever amount·0.05 plus the hash passes a whole number. A spark moves 0.2 cell
                // toward smaller ly and fades over its life.
                float start = fract(amount * 0.05f + ShaderMath.hashUnit(cy * cols + i, cx), 1.0f);
                float cellX = 0.25f + 0.5f * ShaderMath.hashUnit(cy + i * 3, cx + (int) (amount * 0.05f + ShaderMath.hashUnit(cy * cols + i, cx)));
                float cellY = 0.25f + 0.5f * ShaderMath.hashUnit(cx + i * 5, cy + (int) (amount * 0.05f + ShaderMath.hashUnit(cy * cols + i, cx))) - 0.20f * start;
                float wide = Math.max(Math.abs(lx - cellX), Math.abs(ly - cellY));
                float spark = charge * (1.0f - start) * 1.5f * ShaderMath.smoothstep(0.035f, 0.02f, wide);
                ShaderMath.addScaled(out, lineColor, spark);
            }
        }

        private void drawArrow(int cy, int cx, char tile, float lx, float ly, float[] out) {
            // The slab is a square of half-size 0.44 cell. Its upper half gets a bright bevel and
            // its lower half a darker one.
            float octagon = Math.max(Math.abs(lx - 0.5f), Math.abs(ly - 0.5f)) - 0.44f;
            float slab = ShaderMath.edgeFalloff(octagon * cell, invWidth);
            float charge = energy[cy * cols + cx];
            if (slab > 0.0f) {
                ShaderMath.copyVec3(scratch, floorColor);
                ShaderMath.scaleInPlace(scratch, 0.62f + 0.04f * (ShaderMath.hash2(clampCell(lx) + 5, clampCell(ly) + 9) % 3));
                ShaderMath.scaleInPlace(scratch, 1.0f + 0.4f * ShaderMath.smoothstep(-0.03f, -0.01f, octagon) * (ly < 0.5f ? 1.0f : -0.6f));
                ShaderMath.lerpInto(out, scratch, slab);
            }

            // along is measured on the arrow's axis and is flipped for 'v' and '>', so along 0 is
            // always the side the arrow points toward. The two beads sit at along 0.24 and 0.66.
            float along = verticalStep(tile) != 0 ? ly : lx;
            float cross = verticalStep(tile) != 0 ? lx : ly;
            if (verticalStep(tile) > 0 || horizontalStep(tile) > 0) {
                along = 1.0f - along;
            }
            float shaft = Math.max(Math.abs(cross - 0.5f) - 0.045f, Math.abs(along - 0.5f) - 0.30f);
            ShaderMath.copyVec3(scratch, shadowColor);
            ShaderMath.lerpInto(scratch, lineColor, charge);
            ShaderMath.lerpInto(out, scratch, ShaderMath.smoothstep(0.015f, -0.015f, shaft));
            for (int i = 0; i < 2; i++) {
                float tip = ShaderMath.length2(cross - 0.5f, along - (i == 0 ? 0.24f : 0.66f)) - 0.075f;
                ShaderMath.copyVec3(scratch, shadowColor);
                ShaderMath.scaleInPlace(scratch, 1.4f);
                ShaderMath.lerpInto(scratch, lineColor, charge);
                ShaderMath.addScaled(scratch, WHITE, 0.5f * charge);
                ShaderMath.lerpInto(out, scratch, ShaderMath.smoothstep(0.015f, -0.015f, tip));
                ShaderMath.addScaled(out, lineColor, 0.5f * charge * ShaderMath.exp(-22.0f * Math.max(tip, 0.0f)));
            }
        }

        private void drawBlock(int cx, float lx, float ly, float[] out) {
            float octagon = Math.max(Math.abs(lx - 0.5f), Math.abs(ly - 0.5f)) - 0.47f;
            ShaderMath.copyVec3(scratch, floorColor);
            ShaderMath.scaleInPlace(scratch, 0.85f + 0.06f * (ShaderMath.hash2(clampCell(lx) + cx * 16, clampCell(ly)) % 3));
            if (clampCell(lx) == 0 || clampCell(ly) == 0) {
                ShaderMath.scaleInPlace(scratch, 1.30f);
            } else if (clampCell(lx) == 15 || clampCell(ly) == 15) {
                ShaderMath.scaleInPlace(scratch, 0.55f);
            }

            // A dark slot in the upper part of the block that glows torchColor for 4 units after
            // the signal reaches this column.
            float core = Math.max(Math.abs(lx - 0.5f) - 0.17f, Math.abs(ly - 0.20f) - 0.13f);
            ShaderMath.lerpInto(scratch, BLACK, 0.85f * ShaderMath.smoothstep(0.02f, -0.02f, core));
            float alert = cellAlert[cx];
            float glow = 1.6f * ShaderMath.smoothstep(4.0f, 0.0f, alert)
                * ShaderMath.smoothstep(0.08f, -0.02f, core);
            ShaderMath.addScaled(scratch, torchColor, glow);
            ShaderMath.lerpInto(out, scratch, ShaderMath.edgeFalloff(octagon * cell, invWidth));
        }

        private void drawWall(float x, float y, int cx, float lx, float ly, float[] out) {
            ShaderMath.copyVec3(out, dimColor);
            // Two scrolling noise layers shade the wall, and the edges of the 0–2 band are
            // darkened.
            float wave = ShaderMath.gradientNoise2(x * 18.0f - amount * 0.08f, y * 26.0f)
                + 0.5f * ShaderMath.gradientNoise2(x * 36.0f - amount * 0.12f, y * 50.0f + 3.0f);
            ShaderMath.scaleInPlace(out, 0.55f + 0.25f * ShaderMath.smoothstep(-0.6f, 0.8f, wave));
            ShaderMath.addScaled(out, WHITE, 0.08f * ShaderMath.smoothstep(0.5f, 0.9f, wave));
            ShaderMath.scaleInPlace(out, 0.7f + 0.3f * ShaderMath.smoothstep(0.0f, 0.12f, ly) * ShaderMath.smoothstep(2.0f, 1.88f, ly));

            float alert = cellAlert[cx];
            // The button is visible while alert < 26. It rises from ly 2 to 1 over the first 5
            // units and bobs slightly. glowAt gets pop 1 − alert/26, so its pulse speeds up as
            // alert approaches lampFull.
            if (alert < lampFull) {
                float show = ShaderMath.smoothstep(0.0f, 5.0f, alert);
                float face = 0.5f + 0.03f * ShaderMath.sinLookup(amount * 0.2f + cx);
                float faceY = ShaderMath.mix(2.0f, 1.0f, show) + 0.03f * ShaderMath.sinLookup(amount * 0.17f + cx * 2.0f);
                float span = 0.36f;
                float button = (Math.max(Math.abs(lx - face), Math.abs(ly - faceY)) - span) * cell;
                button = ShaderMath.edgeFalloff(button, invWidth);
                if (button > 0.0f) {
                    // Button texels come from tileEdges, mapped over its 2·span square.
                    int tx = clampCell((lx - face + span) / (2.0f * span));
                    int ty = clampCell((ly - faceY + span) / (2.0f * span));
                    int idx = (ty * 16 + tx) * 3;
                    scratch[0] = tileEdges[idx];
                    scratch[1] = tileEdges[idx + 1];
                    scratch[2] = tileEdges[idx + 2];
                    ShaderMath.scaleInPlace(scratch, 0.9f);
                    ShaderMath.lerpInto(scratch, WHITE, glowAt(amount + cx * 4.0f, 1.0f - alert / lampFull));
                    ShaderMath.lerpInto(out, scratch, button);
                }
                // A faint ripple ring between 1.3 and 1.6 spans from the button, hidden where the
                // button covers it.
                float ripple = Math.abs(ShaderMath.length2(lx - face, ly - faceY)
                    - span * (1.3f + 0.3f * fract(amount * 0.05f + cx * 0.3f, 1.0f)));
                ShaderMath.addScaled(out, WHITE, 0.1f * ShaderMath.smoothstep(0.03f, 0.0f, ripple) * (1.0f - button));
            }
        }

    }

    /**
     * A tiled backdrop with a sweeping light, striped top and bottom borders, a central emblem and
     * a two-line text field. Only cosPhase, sinPhase and pulse change over time. The text field is
     * reconfigured in every onSetup with the current width, height and invWidth.
     */
    static final class RaidAlertBoss extends ShaderMath.PixelShader {
        private static final float cell = 0.20f;
        private static final float center = 0.5f;
        private static final float horizon = 0.36f;
        private static final float lip = 0.11f;

        private final SignPainter.TextField label2 = new SignPainter.TextField();
        private final float[][] stripes = new float[5][];
        private float[] glowColor;
        private float[] bannerColor;
        private float[] paleColor;
        private float cosPhase;
        private float sinPhase;
        private float pulse;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            // configure must run before label2.sample is used. Setting it up here keeps the text
            // in step with resolution changes.
            label2.configure("RAID ALERT", new String[]{"RAID", "ALERT"},
                center, 0.98f, 0.84f, 0.60f, 0.125f, 0.0f, width, height, invWidth);

            float[] levels = {0.20f, 0.32f, 0.50f, 0.78f, 1.20f};
            for (int i = 0; i < 5; i++) {
                stripes[i] = ShaderMath.adjustHsv(start, 0.0f, 0.5f + 0.05f * i, levels[i] * 0.45f);
            }
            glowColor = ShaderMath.lerpVec(endColor, WHITE, 0.10f);
            bannerColor = ShaderMath.scaleVec(endColor, 0.45f);
            paleColor = ShaderMath.unpackColor(0xFFC21A);

            float swing = amount * 0.22f;
            cosPhase = ShaderMath.cos(swing);
            sinPhase = ShaderMath.sin(swing);
            // pulse = 0.15 + 0.85·max(0, sin)³, so it rests at 0.15 for half of each swing and
            // peaks at 1.
            pulse = 0.15f + 0.85f * ShaderMath.pow(Math.max(0.0f, sinPhase), 3.0f);
        }

        @Override
        void sample(float x, float y, float[] out) {
            int cx = (int) Math.floor(x / cell);
            int cy = (int) Math.floor(y / cell);
            int lx = clampCell(x / cell - cx);
            int ly = clampCell(y / cell - cy);
            // Texel lookup shared with the other tiled shaders. & binds more loosely than +, so
            // the row is (ly + cx·5) & 15 and each 0.20 cell shows a different part of the
            // material map.
            int material = tileHeights[(ly + cx * 5 & 15) * 16 + (lx + cy * 3 & 15)];
            ShaderMath.copyVec3(out, stripes[material]);
            if (lx == 0 || ly == 0) {
                ShaderMath.scaleInPlace(out, 1.6f);
            } else if (lx == 15 || ly == 15) {
                ShaderMath.scaleInPlace(out, 0.45f);
            }

            float ux = x - center;
            float uy = y - horizon;
            // Wide glow around (0.5, 0.36), scaled by pulse.
            ShaderMath.addScaled(out, glowColor, 0.25f * pulse / (1.0f + (ux * ux + uy * uy) * 6.0f));

            // Sweeping beam: bulb widens as |cos| shrinks (clamped at 0.08), and back makes the
            // side the swing faces 2.5× brighter. squash thickens the beam with distance from the
            // center.
            float absCos = Math.abs(cosPhase);
            float back = ux * cosPhase > 0.0f ? 1.0f : 0.0f;
            float bulb = Math.abs(ux) / Math.max(absCos, 0.08f);
            float squash = 0.03f + 0.45f * Math.abs(ux);
            float wisp = ShaderMath.smoothstep(squash, squash * 0.2f, Math.abs(uy - 0.02f))
                * ShaderMath.exp(-1.2f * bulb) * (0.4f + 0.6f * back) * ShaderMath.pow(absCos, 0.6f);
            ShaderMath.addScaled(out, glowColor, 0.9f * wisp);

            // rim is the distance to the nearer of y 0 and y 1.6. Inside lip 0.11 a diagonal
            // stripe pattern scrolls, and a dark line outlines the border.
            float rim = Math.min(y, 1.6f - y);
            if (rim < lip + invWidth) {
                boolean bar = fract((x + y * 0.8f) * 6.0f - amount * 0.02f, 1.0f) < 0.5f;
                ShaderMath.copyVec3(scratch, bar ? ShaderMath.scaleVec(stripes[0], 0.6f) : paleColor);
                ShaderMath.scaleInPlace(scratch, 0.55f + 0.45f * pulse);
                ShaderMath.lerpInto(out, scratch, ShaderMath.edgeFalloff(rim - lip, invWidth));
                ShaderMath.lerpInto(out, BLACK, 0.8f * ShaderMath.edgeFalloff(Math.abs(rim - lip) - 0.006f, invWidth));
            }

            drawBanner(x, y, ux, uy, out);

            // oa is read once and reused three times: a pulsing glow outside the glyphs, a dark
            // outline within 0.6·inset, and the ink fill.
            float oa = label2.sample(x, y);
            float dim = ShaderMath.exp(-26.0f * Math.max(0.0f, oa - label2.inset))
                * ShaderMath.smoothstep(0.70f * label2.scale, 0.45f * label2.scale, oa);
            ShaderMath.addScaled(out, glowColor, 0.45f * pulse * dim);
            ShaderMath.lerpInto(out, BLACK, 0.85f * label2.coverage(oa, 0.60f * label2.inset));
            float ink = label2.coverage(oa, 0.0f);
            if (ink > 0.0f) {
                ShaderMath.copyVec3(scratch, WHITE);
                ShaderMath.scaleInPlace(scratch, 0.82f);
                ShaderMath.lerpInto(scratch, glowColor, 0.25f + 0.55f * pulse);
                ShaderMath.addScaled(scratch, WHITE, 0.30f * pulse * ShaderMath.smoothstep(0.0f, -label2.inset, oa - 0.20f * label2.inset));
                ShaderMath.lerpInto(out, scratch, ink);
            }
            CosmeticShaders.applyVignette(x, y, out, 0.3f);
        }

        private void drawBanner(float x, float y, float ux, float uy, float[] out) {
            // Every emblem piece lies within 0.30 of (0.5, horizon), so pixels outside that box
            // skip the work.
            if (Math.abs(ux) > 0.30f || Math.abs(uy) > 0.30f) {
                return;
            }
            float base = Math.max(Math.abs(ux) - 0.11f, Math.abs(uy - 0.075f) - 0.028f);
            ShaderMath.lerpInto(out, ShaderMath.scaleVec(stripes[1], 0.6f), ShaderMath.edgeFalloff(base, invWidth));

            float band = Math.max(Math.abs(ux) - 0.11f, Math.abs(uy - 0.05f) - 0.004f);
            ShaderMath.lerpInto(out, stripes[3], ShaderMath.edgeFalloff(band, invWidth));

            // Elliptical (0.085 × 0.095) where uy ≤ 0 and straight-sided where uy > 0, clipped to
            // uy between −0.10 and 0.047.
            float heart = Math.max(ShaderMath.length2(ux / 0.085f, Math.min(uy, 0.0f) / 0.095f) - 1.0f,
                Math.max(uy - 0.047f, -uy - 0.10f));
            float bell = ShaderMath.edgeFalloff(heart * 0.085f, invWidth);
            if (bell > 0.0f) {
                ShaderMath.copyVec3(scratch, bannerColor);
                // Lighting follows the swing: ux across the shape, times cosPhase, plus sinPhase
                // decides which side is lit.
                float sway = ShaderMath.clamp01(0.5f + 0.5f * ((ux / 0.085f) * cosPhase + sinPhase * 0.8f));
                ShaderMath.addScaled(scratch, glowColor, 1.4f * sway * sway + 0.4f * pulse);
                ShaderMath.addScaled(scratch, WHITE, 0.7f * ShaderMath.smoothstep(0.025f, 0.0f, ShaderMath.length2(ux + 0.035f, uy + 0.045f)));
                ShaderMath.lerpInto(out, scratch, bell);
            }

            float dy = uy + 0.02f;
            float halo = ShaderMath.length2(ux, dy);
            ShaderMath.addScaled(out, glowColor, pulse * (0.5f / (1.0f + halo * halo * 600.0f)));
            // A sharp sparkle only near sine peaks: max(0, sin)^12 is 1 at the peak and about 0.28
            // at sin 0.9.
            ShaderMath.addScaled(out, WHITE, ShaderMath.pow(Math.max(0.0f, sinPhase), 12.0f) * 1.5f / (1.0f + halo * halo * 3000.0f));
        }

    }

    /**
     * A 100-unit cycle. For the first 60% (arming) a block with a sparking fuse hovers while the
     * labels count 3, 2, 1, each popping in larger. At 0.60 a flash, a starburst, a halo and the
     * closing label take over. onSetup picks the active digit and envelope values; sample draws
     * the background, burst, block and labels, all offset by a small shake.
     */
    static final class CountdownBoss extends ShaderMath.PixelShader {
        private static final float period = 100.0f;
        private static final float arming = 0.60f;
        private static final float center = 0.5f;
        private static final float lift = 1.32f;
        private static final float rise = 0.12f;
        private static final float base = 0.84f;
        private static final int dotCount = 10;

        private final SignPainter.TextField titleLabel = new SignPainter.TextField();
        private final SignPainter.TextField[] digitLabels = {
            new SignPainter.TextField(), new SignPainter.TextField(), new SignPainter.TextField()};
        private final SignPainter.TextField goLabel = new SignPainter.TextField();
        private float[] floorColor;
        private float[] ledColor;
        private float[] coreColor;
        private float[] dotColor;
        private float phase;
        private int activeDigit;
        private float digitScale;
        private float reveal;
        private float bounce;
        private float pulse;
        private final float[] dots = new float[dotCount * 3];
        private final Halo halo = new Halo();
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            titleLabel.configure("RAID IN", new String[]{"RAID IN"},
                center, 0.20f, 0.80f, 0.16f, 0.12f, 0.0f, width, height, invWidth);
            for (int i = 0; i < 3; i++) {
                digitLabels[i].configure(String.valueOf(3 - i), new String[]{String.valueOf(3 - i)},
                    center, 0.74f, 0.60f, 0.44f, 0.13f, 0.0f, width, height, invWidth);
            }
            goLabel.configure("GET REKT!", new String[]{"GET", "REKT!"},
                center, 0.84f, 0.78f, 0.42f, 0.13f, -0.14f, width, height, invWidth);

            floorColor = ShaderMath.adjustHsv(start, 0.0f, 1.0f, 1.0f);
            ledColor = ShaderMath.lerpVec(endColor, WHITE, 0.55f);
            coreColor = ShaderMath.unpackColor(0xFFB24A);
            dotColor = ShaderMath.unpackColor(0x77767A);

            phase = fract(amount, period);
            // Splits arming into three equal parts. For example, phase 0.25 gives 0.25/0.6·3 =
            // 1.25, so index 1, which shows "2" (3 − i). The index is −1 once armed.
            activeDigit = phase < arming ? Math.min(digitLabels.length - 1, (int) (phase / arming * digitLabels.length)) : -1;
            float since = phase < arming ? phase / arming * digitLabels.length - activeDigit : 0.0f;
            // since is the fraction into the current digit (0.25 above), so digitScale = 1 +
            // 0.45·e^−2.25 ≈ 1.047. Each digit starts at 1.45× and settles back to 1.
            digitScale = 1.0f + 0.45f * ShaderMath.exp(-9.0f * since);
            // reveal ramps in over phase 0.60–0.635 and back out over 0.90–1.0.
            reveal = phase < arming ? 0.0f : ShaderMath.smoothstep(0.60f, 0.63500005f, phase) * ShaderMath.smoothstep(1.0f, 0.9f, phase);
            // Shake amplitude is 0.02 at phase 0.60 and fades to 0 by 0.75. It is zero during the
            // countdown.
            float fuse = phase < arming ? 0.0f : 0.02f * ShaderMath.smoothstep(0.75f, arming, phase);
            bounce = fuse * ShaderMath.sin(amount * 5.1f);
            pulse = fuse * ShaderMath.cos(amount * 6.7f);

            // Halo t = (phase − 0.6)/0.32, so it is active until phase 0.92.
            halo.configure(center, lift, (phase - arming) / 0.32f, 0.30f);

            for (int i = 0; i < dotCount; i++) {
                // Each spark loops at its own speed. It flies out from the fuse at up to ±1.3 rad,
                // drifts with clock², and is visible only during arming, fading with 1 − clock.
                float clock = fract(amount * (0.05f + 0.03f * ShaderMath.hashUnit(i, 1)) + ShaderMath.hashUnit(i, 2), 1.0f);
                float angle = (ShaderMath.hashUnit(i, 3) - 0.5f) * 2.60f;
                dots[i * 3] = center + ShaderMath.sin(angle) * clock * 0.16f;
                dots[i * 3 + 1] = 1.1340001f - ShaderMath.cos(angle) * clock * 0.16f + clock * clock * 0.12f;
                dots[i * 3 + 2] = phase < arming ? 1.0f - clock : 0.0f;
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            float ux = x + bounce;
            float uy = y + pulse;

            ShaderMath.scaleInto(out, floorColor, 0.22f + 0.10f * ShaderMath.smoothstep(0.90f, 0.0f, ShaderMath.length2(ux - center, (uy - 0.80f) * 0.6f)));
            ShaderMath.scaleInPlace(out, 0.90f + 0.15f * ShaderMath.fbm2(ux * 3.0f, uy * 3.0f, 3));
            if (activeDigit >= 0) {
                ShaderMath.addScaled(out, endColor, 0.12f * (digitScale - 1.0f)
                    * ShaderMath.smoothstep(0.6f, 0.0f, ShaderMath.length2(ux - center, uy - 0.74f)));
            }

            if (reveal > 0.0f) {
                float dx = ux - 0.5f;
                float dy = (uy - 0.84f) * 0.85f;
                // Starburst with 13 facets: facet is a 0..1 triangle wave per facet, and the
                // radius runs 0.33–0.50 times a hashed per-facet jitter and reveal. Layers: a dark
                // outline 0.012 beyond, an endColor body, a ledColor core at 0.66, and a dot
                // screen 40 per unit between core and body.
                float bearing = (float) Math.atan2(dy, dx);
                float facet = 2.0f * Math.abs(fract(bearing / TAU * 13.0f, 1.0f) - 0.5f);
                float facetR = 0.33f + 0.17f * facet * facet;
                float jitter = 0.85f + 0.15f * ShaderMath.hashUnit((int) (13.0f * fract(bearing / TAU, 1.0f)), 4);
                float starR = facetR * jitter * reveal;
                float rr = ShaderMath.length2(dx, dy);
                ShaderMath.lerpInto(out, BLACK, ShaderMath.edgeFalloff(rr - starR - 0.012f, invWidth));
                ShaderMath.lerpInto(out, endColor, ShaderMath.edgeFalloff(rr - starR, invWidth));
                ShaderMath.lerpInto(out, ledColor, ShaderMath.edgeFalloff(rr - starR * 0.66f, invWidth));
                float dotDx = fract(ux * 40.0f, 1.0f) - 0.5f;
                float dotDy = fract(uy * 40.0f, 1.0f) - 0.5f;
                float dotR = ShaderMath.length2(dotDx, dotDy) - 0.25f * ShaderMath.smoothstep(starR, starR * 0.6f, rr);
                ShaderMath.lerpInto(out, ShaderMath.scaleVec(endColor, 0.7f), 0.5f * ShaderMath.edgeFalloff(dotR, 0.03f)
                    * ShaderMath.edgeFalloff(rr - starR, invWidth) * (1.0f - ShaderMath.edgeFalloff(rr - starR * 0.66f, invWidth)));
            }

            if (phase < arming) {
                // drop goes from 1 to 0 over arming, so glowAt's pop falls and its rate rises,
                // while the time input also speeds up by up to 3×.
                float drop = 1.0f - phase / arming;
                blobShade(ux, uy, center, lift, rise, glowAt(amount * (1.0f + 2.0f * (1.0f - drop)), drop),
                    1.0f, invWidth, out, scratch);
                // Fuse line and a glowing bead at its tip, both at fixed offsets from the block.
                float gutter = ShaderMath.segmentDistance(ux, uy, 0.5456f, 1.1340001f, 0.5456f, 1.182f, null);
                ShaderMath.lerpInto(out, BLACK, ShaderMath.edgeFalloff(gutter - 0.006f, invWidth));
                float bead = ShaderMath.length2(ux - center - 0.045599997f, uy - lift + 0.192f);
                ShaderMath.addScaled(out, coreColor, 0.9f * ShaderMath.exp(-45.0f * bead) + 1.5f * ShaderMath.smoothstep(0.015f, 0.0f, bead));
                for (int i = 0; i < dotCount; i++) {
                    float drift = ShaderMath.length2(ux - dots[i * 3], uy - dots[i * 3 + 1]);
                    if (drift < 0.03f) {
                        ShaderMath.addScaled(out, ledColor, dots[i * 3 + 2] * 1.6f * ShaderMath.smoothstep(0.01f, 0.002f, drift));
                    }
                }
            }
            halo.addGlow(ux, uy, coreColor, out);
            halo.drawRays(ux, uy, coreColor, dotColor, scratch, out);
            // The title always draws. Below it comes either the current digit or, once revealed,
            // the closing label, whose scale starts near 0.6 + 0.15 = 0.75 and grows with reveal.
            drawLabel(titleLabel, ux, uy, 1.0f, 0.5f, 0.2f, WHITE, out);
            if (activeDigit >= 0) {
                drawLabel(digitLabels[activeDigit], ux, uy, digitScale, 0.5f, 0.74f, ledColor, out);
            } else if (reveal > 0.0f) {
                float popScale = 0.6f + 0.4f * reveal + 0.15f * ShaderMath.exp(-40.0f * (phase - arming));
                drawLabel(goLabel, ux, uy, popScale, center, 0.84f, WHITE, out);
            }
            // White flash over phase 0.60–0.63, from 0.9 at the start to 0 at the end.
            if (phase >= arming && phase < 0.63f) {
                ShaderMath.addScaled(out, WHITE, 0.9f * (1.0f - (phase - arming) / 0.03f));
            }
            CosmeticShaders.applyVignette(x, y, out, 0.3f);
        }

        // Draws a label scaled around (cx, cy).
        private void drawLabel(SignPainter.TextField label, float x, float y, float scale, float cx, float cy,
                               float[] color, float[] out) {
            // The label is sampled at the point mapped back around (cx, cy), and the distance is
            // multiplied by scale, so outline and glow widths stay in screen units as the label
            // grows.
            float oa = label.sample(cx + (x - cx) / scale, cy + (y - cy) / scale) * scale;
            float edge = label.inset * scale;
            ShaderMath.addScaled(out, endColor, 0.35f * ShaderMath.exp(-Math.max(0.0f, oa - edge) * 30.0f)
                * ShaderMath.smoothstep(label.scale * scale * 0.7f, label.scale * scale * 0.45f, oa));
            ShaderMath.lerpInto(out, BLACK, ShaderMath.edgeFalloff(oa - edge * 1.75f, invWidth * 1.2f));
            float ink = ShaderMath.edgeFalloff(oa - edge, invWidth * 1.2f);
            if (ink > 0.0f) {
                ShaderMath.copyVec3(scratch, color);
                ShaderMath.addScaled(scratch, WHITE, 0.25f * ShaderMath.smoothstep(0.0f, -edge, oa - edge * 0.3f));
                ShaderMath.lerpInto(out, scratch, ink);
            }
        }

    }

    /**
     * A tiled backdrop with pulsing bright tiles, two labels and sixteen drops. The first seven
     * drops start under the glyphs of the upper label where one is found, and the rest at hashed
     * positions. onSetup finds the start points and computes each drop's position, size and age;
     * sample draws the drops before the labels so the text sits on top.
     */
    static final class CryBoss extends ShaderMath.PixelShader {
        private static final float cell = 0.20f;
        private static final int grid = 16;
        private static final int rows = 7;

        private final SignPainter.TextField cryLabel = new SignPainter.TextField();
        private final SignPainter.TextField aboutLabel = new SignPainter.TextField();
        private final float[][] layers = new float[5][];
        private float[] shadowColor;
        private float[] glowColor;
        /**
         * Per drop: x, y, radius, age. age runs from −1 to 0 while the drop grows in place and
         * from 0 to 1 while it falls.
         */
        private final float[] teardrops = new float[grid * 4];
        /**
         * Per column: x and the found y, or −1 when no glyph was hit.
         */
        private final float[] drips = new float[rows * 2];
        private float pulse;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            cryLabel.configure("CRY", new String[]{"CRY"},
                0.5f, 0.58f, 0.80f, 0.32f, 0.13f, 0.0f, width, height, invWidth);
            aboutLabel.configure("ABOUT IT", new String[]{"ABOUT IT"},
                0.5f, 0.93f, 0.84f, 0.15f, 0.13f, 0.0f, width, height, invWidth);

            float[] levels = {0.20f, 0.32f, 0.50f, 0.78f, 1.20f};
            for (int i = 0; i < 5; i++) {
                layers[i] = ShaderMath.adjustHsv(start, 0.0f, 0.7f + 0.05f * i, levels[i] * 0.3f);
            }
            shadowColor = ShaderMath.lerpVec(endColor, WHITE, 0.10f);
            glowColor = ShaderMath.lerpVec(endColor, WHITE, 0.60f);
            pulse = 0.75f + 0.25f * ShaderMath.sinLookup(amount * 0.08f);

            // Find where tears start below the letters of the upper label.
            for (int i = 0; i < rows; i++) {
                // Seven sample columns spread evenly across x 0.18–0.82.
                float gridX = 0.18f + 0.64f * (i + 0.5f) / rows;
                float floor = -1.0f;
                // Scans from y 0.78 toward 0.38, one pixel (invWidth) at a time, and stops at the
                // first point where the field value drops below 0.6·inset. The number of samples
                // grows with resolution.
                for (float y2 = 0.78f; y2 > 0.38f; y2 -= invWidth) {
                    if (cryLabel.sample(gridX, y2) < cryLabel.inset * 0.6f) {
                        floor = y2;
                        break;
                    }
                }
                drips[i * 2] = gridX;
                drips[i * 2 + 1] = floor;
            }

            for (int i = 0; i < grid; i++) {
                float span = 50.0f + 40.0f * ShaderMath.hashUnit(i, 1);
                float time = amount + span * ShaderMath.hashUnit(i, 2);
                float phase = fract(time, span);
                int round = floorIndex(time, span);
                int offset = i * 4;

                float originX;
                float originY;
                // Columns with a hit start just below that point. Other drops use a hashed x and
                // one of seven rows spaced 0.2 apart.
                if (i < rows && drips[i * 2 + 1] > 0.0f) {
                    originX = drips[i * 2];
                    originY = drips[i * 2 + 1] + cryLabel.inset * 0.6f;
                } else {
                    originX = 0.05f + 0.9f * ShaderMath.hashUnit(i * 5 + round, 3);
                    originY = 0.2f * (1 + ShaderMath.hash2(i, round) % 7) - 0.004f;
                }

                float lifetime = 0.30f;
                teardrops[offset] = originX;
                teardrops[offset + 2] = 0.015f + 0.007f * ShaderMath.hashUnit(i, 6);
                if (phase < lifetime) {
                    // Growing: during the first 30% of the loop the drop moves down one radius and
                    // grows from 40% to 100%. For example, phase 0.15 gives half a radius down
                    // and 0.7× size.
                    teardrops[offset + 1] = originY + teardrops[offset + 2] * phase / lifetime;
                    teardrops[offset + 2] *= 0.4f + 0.6f * phase / lifetime;
                    teardrops[offset + 3] = phase / lifetime - 1.0f;
                } else {
                    float age = (phase - lifetime) / (1.0f - lifetime);
                    // Falling: y = origin + radius + 2.4·age², so a drop at age 0.5 is already 0.6
                    // below where it started falling.
                    teardrops[offset + 1] = originY + teardrops[offset + 2] + 2.40f * age * age;
                    teardrops[offset + 3] = age;
                }
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            int cellX = (int) Math.floor(x / cell);
            int cellY = (int) Math.floor(y / cell);
            int tx = clampCell(x / cell - cellX);
            int ty = clampCell(y / cell - cellY);
            int material = tileHeights[(ty + cellX * 5 & 15) * 16 + (tx + cellY * 3 & 15)];
            ShaderMath.copyVec3(out, layers[material]);
            if (tx == 0 || ty == 0) {
                ShaderMath.scaleInPlace(out, 1.6f);
            } else if (tx == 15 || ty == 15) {
                ShaderMath.scaleInPlace(out, 0.45f);
            }
            // Only material 4 glows, with endColor and a sine phase that differs per cell.
            if (material == 4) {
                ShaderMath.addScaled(out, endColor,
                    0.65f * pulse * (0.6f + 0.4f * ShaderMath.sinLookup(amount * 0.13f + cellX * 1.7f + cellY * 2.3f)));
            }

            for (int i = 0; i < grid; i++) {
                drawDrip(x, y, i, out);
            }
            drawLabel(cryLabel, x, y, out);
            drawLabel(aboutLabel, x, y, out);
            CosmeticShaders.applyVignette(x, y, out, 0.3f);
        }

        private void drawLabel(SignPainter.TextField label, float x, float y, float[] out) {
            float oa = label.sample(x, y);
            float edge = label.inset;
            ShaderMath.addScaled(out, endColor, 0.4f * ShaderMath.exp(-28.0f * Math.max(0.0f, oa - edge))
                * ShaderMath.smoothstep(0.70f * label.scale, 0.45f * label.scale, oa));
            ShaderMath.lerpInto(out, BLACK, 0.9f * ShaderMath.edgeFalloff(oa - edge * 1.7f, invWidth * 1.2f));
            float ink = ShaderMath.edgeFalloff(oa - edge, invWidth * 1.2f);
            if (ink > 0.0f) {
                ShaderMath.copyVec3(scratch, WHITE);
                ShaderMath.scaleInPlace(scratch, 0.88f);
                ShaderMath.lerpInto(scratch, glowColor, 0.25f * ShaderMath.smoothstep(-edge, 0.0f, oa - edge * 0.2f));
                ShaderMath.lerpInto(out, scratch, ink);
            }
        }

        private void drawDrip(float x, float y, int i, float[] out) {
            int offset = i * 4;
            float offX = teardrops[offset];
            float offY = teardrops[offset + 1];
            float rx = teardrops[offset + 2];
            float age = teardrops[offset + 3];
            // Box reject around the drop; pixels more than three radii beyond it on x or below it
            // skip everything.
            if (Math.abs(x - offX) > rx * 3.0f || y > offY + rx * 3.0f) {
                return;
            }
            // While falling, a fading streak of up to 0.35 trails above the drop.
            if (age > 0.0f && y < offY) {
                ShaderMath.addScaled(out, shadowColor, 0.45f * ShaderMath.smoothstep(rx * 0.5f, 0.0f, Math.abs(x - offX))
                    * ShaderMath.smoothstep(0.35f, 0.0f, offY - y));
            }

            float relX = x - offX;
            float relY = y - offY;
            // Teardrop distance: below the center, a circle of radius rx; above it, a cone whose
            // half-width shrinks linearly to 0 at 2.2·rx, capped at the tip.
            float d = relY < 0.0f
                ? Math.abs(relX) - rx * (1.0f + relY / (rx * 2.2f))
                : ShaderMath.length2(relX, relY) - rx;
            if (relY < -rx * 2.2f) {
                d = Math.max(d, -relY - rx * 2.2f);
            }
            float droplet = ShaderMath.edgeFalloff(d, invWidth);
            ShaderMath.addScaled(out, shadowColor, 0.7f * ShaderMath.exp(-70.0f * Math.max(0.0f, d)));
            if (droplet > 0.0f) {
                ShaderMath.copyVec3(scratch, shadowColor);
                ShaderMath.addScaled(scratch, WHITE, 0.8f * ShaderMath.smoothstep(0.5f * rx, 0.0f,
                    ShaderMath.length2(relX + 0.35f * rx, relY + 0.2f * rx)));
                ShaderMath.lerpInto(out, scratch, droplet);
            }
        }

    }

    /**
     * A 120-unit cycle: a chest shakes briefly, then its lid opens and glows between openness 0.20
     * and 0.80 while twelve item icons fly out on staggered arcs. Two labels sit above it with a
     * highlight line sweeping across them. onSetup computes openness, glow, shake values and
     * packed per-item state; sample draws sky, rays, chest, items and labels in that order.
     */
    static final class LootBoss extends ShaderMath.PixelShader {
        private static final float period = 120.0f;
        private static final float center = 0.5f;
        private static final float ground = 1.160f;
        private static final float top = 1.460f;
        private static final float halfWidth = 0.28f;
        private static final float lip = 0.11f;
        private static final int slots = 12;

        /**
         * Three 8×8 icons, each row exactly eight characters. '.' is transparent. drawSlot maps
         * '#', 'l' or 'y', 'w', 'd' and every other letter to palette entries 0, 1, 2, 4 and 3.
         */
        private static final String[][] iconPixels = {
            {"..####..", ".#llll#.", "#lwllmm#", "#mmmmmd#", ".#mmmd#.", "..#md#..", "...##...", "........"},
            {"........", "...####.", "..#yyyy#", ".#ywyyo#", "#oooood#", "#ddddd#.", "######..", "........"},
            {"...##...", "..#gg#..", ".#gwgg#.", "#gggggd#", ".#gggd#.", "..#gd#..", "...##...", "........"}
        };
        private static final int[][] iconPalette = {
            {0x0E5E5A, 0x8FF8EE, 0xFFFFFF, 0x2FD0C8, 0x1B9C94},
            {0x6B4A0A, 0xFFE27A, 0xFFFFFF, 0xE8A920, 0xA87410},
            {0x0B4D22, 0x5CF08A, 0xFFFFFF, 0x1FBF55, 0x14873C}
        };
        /**
         * Palettes converted once into float triples, indexed icons[variety][entry].
         */
        private static final float[][][] icons = new float[iconPalette.length][5][];
        static {
            for (int v = 0; v < iconPalette.length; v++) {
                for (int c = 0; c < 5; c++) {
                    icons[v][c] = ShaderMath.unpackColor(iconPalette[v][c]);
                }
            }
        }

        private final SignPainter.TextField thxLabel = new SignPainter.TextField();
        private final SignPainter.TextField lootLabel = new SignPainter.TextField();
        private float[] skyColor;
        private float[] lightColor;
        private float[] labelColor;
        private float[] bgColor;
        private final float[] goldColor = ShaderMath.unpackColor(0xA26E32);
        private final float[] darkGold = ShaderMath.unpackColor(0x6E4520);
        private final float[] shadeGold = ShaderMath.unpackColor(0x3E2610);
        private final float[] bronze = ShaderMath.unpackColor(0xB9BDC4);
        private float openness;
        private float glow;
        private float jitter;
        private float drift;
        private float sweepLine;
        private final float[] slotData = new float[slots * 5];
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            thxLabel.configure("THX 4 THE", new String[]{"THX 4 THE"},
                center, 0.17f, 0.80f, 0.12f, 0.13f, 0.0f, width, height, invWidth);
            lootLabel.configure("LOOT", new String[]{"LOOT"},
                center, 0.42f, 0.86f, 0.27f, 0.13f, 0.0f, width, height, invWidth);

            skyColor = ShaderMath.adjustHsv(start, 0.0f, 1.0f, 1.0f);
            lightColor = ShaderMath.lerpVec(endColor, WHITE, 0.25f);
            // The label color comes from end rather than start.
            labelColor = ShaderMath.adjustHsv(end, -0.04f, 1.1f, 0.55f);
            bgColor = ShaderMath.lerpVec(endColor, WHITE, 0.4f);

            openness = fract(amount, period);
            int round = floorIndex(amount, period);
            // glow fades in over 0.20–0.26 and out over 0.72–0.80. creak makes the chest shake
            // only between openness 0 and 0.20.
            glow = ShaderMath.smoothstep(0.20f, 0.26f, openness) * ShaderMath.smoothstep(0.8f, 0.72f, openness);
            float creak = ShaderMath.smoothstep(0.0f, 0.08f, openness) * ShaderMath.smoothstep(0.20f, 0.12f, openness);
            jitter = creak * 0.012f * Math.abs(ShaderMath.sinLookup(amount * 2.2f));
            drift = creak * 0.006f * ShaderMath.sinLookup(amount * 3.1f);
            // The highlight line x + 0.5·y sweeps from −0.4 to 1.4 every 70 units, independent of
            // the chest cycle.
            sweepLine = fract(amount, 70.0f) * 1.8f - 0.4f;

            for (int i = 0; i < slots; i++) {
                int offset = i * 5;
                // Items leave at staggered times from 0.24 to about 0.61, and each flies for 0.42
                // of the cycle.
                float exitAt = 0.24f + 0.40f * i / slots;
                float mix = (openness - exitAt) / 0.42f;
                if (mix < 0.0f || mix > 1.0f) {
                    slotData[offset + 4] = 0.0f;
                    continue;
                }
                float side = (ShaderMath.hashUnit(i, round) - 0.5f) * 0.95f;
                float low = 1.15f + 0.45f * ShaderMath.hashUnit(i + 7, round);
                slotData[offset] = center + side * mix;
                // y = 1.14 − low·mix + 1.7·mix². With low 1.3 the item peaks at mix ≈ 0.38, about
                // 0.25 smaller in y, then falls back past its start.
                slotData[offset + 1] = 1.14f - low * mix + 1.70f * mix * mix;
                // Spin value in [−1, 1]: its magnitude squashes the icon horizontally and its sign
                // mirrors it.
                slotData[offset + 2] = ShaderMath.cos(amount * (0.25f + 0.10f * ShaderMath.hashUnit(i, 3)) + i);
                // Icon variety 0–2, stored as a float and cast back in drawSlot.
                slotData[offset + 3] = ShaderMath.hash2(i, round) % iconPalette.length;
                slotData[offset + 4] = ShaderMath.smoothstep(0.0f, 0.05f, mix) * ShaderMath.smoothstep(1.0f, 0.85f, mix);
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            ShaderMath.scaleInto(out, skyColor, 0.2f + 0.05f * ShaderMath.fbm2(x * 3.0f, y * 3.0f, 3));
            float dome = ShaderMath.length2(x - center, (y - ground) * 0.7f);
            ShaderMath.addScaled(out, bgColor, (0.03f + 0.30f * glow) * ShaderMath.exp(-3.5f * dome));
            // A burst of 14 rays above the chest, limited to ±1.1 rad from vertical.
            if (glow > 0.0f && y < ground) {
                float bearing = (float) Math.atan2(x - center, ground - y);
                float burst = 0.5f + 0.5f * ShaderMath.sinLookup(bearing * 14.0f + amount * 0.04f);
                ShaderMath.addScaled(out, bgColor, 0.22f * glow * burst * burst
                    * ShaderMath.smoothstep(1.1f, 0.0f, Math.abs(bearing)) * ShaderMath.exp(-2.2f * dome));
            }

            drawChest(x, y, out);
            for (int i = 0; i < slots; i++) {
                drawSlot(x, y, i, out);
            }
            drawLabel(thxLabel, x, y, out);
            drawLabel(lootLabel, x, y, out);
            CosmeticShaders.applyVignette(x, y, out, 0.3f);
        }

        private void drawLabel(SignPainter.TextField label, float x, float y, float[] out) {
            float oa = label.sample(x, y);
            float edge = label.inset;
            ShaderMath.addScaled(out, endColor, 0.25f * ShaderMath.exp(-30.0f * Math.max(0.0f, oa - edge))
                * ShaderMath.smoothstep(0.70f * label.scale, 0.45f * label.scale, oa));
            ShaderMath.lerpInto(out, BLACK, 0.9f * ShaderMath.edgeFalloff(oa - edge * 1.75f, invWidth * 1.2f));
            float ink = ShaderMath.edgeFalloff(oa - edge, invWidth * 1.2f);
            if (ink > 0.0f) {
                ShaderMath.copyVec3(scratch, labelColor);
                ShaderMath.lerpInto(scratch, lightColor, ShaderMath.smoothstep(-edge, edge * 0.6f, -(oa - edge) - (y - 0.3f) * 0.15f));
                // Highlight band within 0.06 of the moving diagonal line x + 0.5y = sweepLine.
                float arrow = Math.abs(x + y * 0.5f - sweepLine);
                ShaderMath.addScaled(scratch, WHITE, 0.9f * ShaderMath.smoothstep(0.06f, 0.0f, arrow));
                ShaderMath.lerpInto(out, scratch, ink);
            }
        }

        private void drawChest(float x, float y, float[] out) {
            float dx = x - (center + drift);
            if (Math.abs(dx) > halfWidth + invWidth * 2.0f) {
                return;
            }
            // The lid bottom rises by 0.12·glow from the jittered ground line.
            float lidY = ground - jitter;
            float lidBottom = lidY - 0.120f * glow;

            // Light fills the gap between lid and body while the chest is open.
            if (glow > 0.0f && y > lidBottom && y < 1.18f && Math.abs(dx) < 0.26f) {
                ShaderMath.copyVec3(scratch, bgColor);
                ShaderMath.scaleInPlace(scratch, 0.8f + 0.6f * ShaderMath.smoothstep(lidBottom, ground, y));
                ShaderMath.addScaled(scratch, WHITE, 0.6f * ShaderMath.smoothstep(1.12f, ground, y)
                    * ShaderMath.smoothstep(0.252f, 0.0f, Math.abs(dx)));
                ShaderMath.lerpInto(out, scratch, glow);
            }

            // Body box from ground to top, both shifted by jitter. Panel height is measured from
            // its upper edge.
            float body = Math.max(Math.abs(dx) - halfWidth, Math.max(ground - jitter - y, y - top - jitter));
            if (body < invWidth) {
                drawPanel(dx, y + jitter - ground, 0.30000007f, scratch);
                ShaderMath.lerpInto(out, scratch, ShaderMath.edgeFalloff(body, invWidth));
            }

            float anchor = 0.55f;
            // The lid thins to 45% of lip when fully open and widens by 0.008.
            float lidHeight = lip * (1.0f - anchor * glow);
            float lidTop = lidBottom - lidHeight;
            float lidShape = Math.max(Math.abs(dx) - halfWidth - 0.008f * glow, Math.max(lidTop - y, y - lidBottom));
            if (lidShape < invWidth) {
                float span = (y - lidTop) / lidHeight;
                drawPanel(dx, span * lip, lip, scratch);
                ShaderMath.scaleInPlace(scratch, 1.0f + 0.25f * glow);
                ShaderMath.lerpInto(out, scratch, ShaderMath.edgeFalloff(lidShape, invWidth));
            }

            // Lock plate 0.06 wide, centered just below the lid bottom, with a thin dark outline.
            float lock = Math.max(Math.abs(dx) - 0.030f, Math.abs(y - lidBottom - 0.010f) - 0.035f);
            ShaderMath.copyVec3(scratch, bronze);
            ShaderMath.scaleInPlace(scratch, 0.7f + 0.5f * ShaderMath.smoothstep(lidBottom + 0.04f, lidBottom - 0.02f, y));
            ShaderMath.lerpInto(out, scratch, ShaderMath.edgeFalloff(lock, invWidth));
            ShaderMath.lerpInto(out, BLACK, 0.6f * ShaderMath.edgeFalloff(Math.abs(lock) - 0.003f, invWidth)
                * ShaderMath.edgeFalloff(lock - 0.003f, invWidth));
        }

        private void drawPanel(float dx, float height, float total, float[] out) {
            // Panel texture: noise grain, then 0.05-high bands that are darker over the first 15%
            // of each band, then a shadeGold rim within about 0.02 of the edges. Brightness falls
            // from 1.1 at height 0 to 0.75 at total.
            float grain = ShaderMath.gradientNoise2(dx * 6.0f, height * 60.0f) * 0.5f + 0.5f;
            ShaderMath.copyVec3(out, goldColor);
            ShaderMath.lerpInto(out, darkGold, 0.5f * grain);
            ShaderMath.scaleInPlace(out, 0.85f + 0.15f * ShaderMath.smoothstep(0.0f, 0.15f, fract(height / 0.05f, 1.0f)));
            float rim = Math.min(halfWidth - Math.abs(dx), Math.min(height, total - height));
            ShaderMath.lerpInto(out, shadeGold, ShaderMath.smoothstep(0.024f, 0.018f, rim));
            ShaderMath.scaleInPlace(out, 0.75f + 0.35f * ShaderMath.smoothstep(total, 0.0f, height));
        }

        private void drawSlot(float x, float y, int i, float[] out) {
            int offset = i * 5;
            float opacity = slotData[offset + 4];
            if (opacity <= 0.0f) {
                return;
            }
            float size = 0.062f;
            float dx = x - slotData[offset];
            float dy = y - slotData[offset + 1];
            if (Math.abs(dx) > size * 1.6f || Math.abs(dy) > size * 1.6f) {
                return;
            }

            ShaderMath.addScaled(out, bgColor, 0.35f * opacity
                * ShaderMath.exp(-40.0f * ShaderMath.length2(dx, dy)));
            // squash has a floor of 0.15, so an icon seen edge-on keeps some width. u and v map
            // the icon's box onto 0..1, and nothing is drawn outside that range.
            float squash = Math.max(0.15f, Math.abs(slotData[offset + 2]));
            float u = 0.5f + (dx / (size * squash)) * 0.5f;
            float v = 0.5f + (dy / size) * 0.5f;
            if (u < 0.0f || u >= 1.0f || v < 0.0f || v >= 1.0f) {
                return;
            }
            int variety = (int) slotData[offset + 3];
            int px = (int) (u * 8.0f);
            int py = (int) (v * 8.0f);
            // A negative spin mirrors the columns.
            if (slotData[offset + 2] < 0.0f) {
                px = 7 - px;
            }
            char pixel = iconPixels[variety][py].charAt(px);
            if (pixel == '.') {
                return;
            }
            int component = pixel == '#' ? 0
                : (pixel == 'l' || pixel == 'y' ? 1
                : (pixel == 'w' ? 2 : (pixel == 'd' ? 4 : 3)));
            ShaderMath.copyVec3(scratch, icons[variety][component]);
            // A brief twinkle when the sine peaks, staggered per item by i·1.7.
            ShaderMath.addScaled(scratch, WHITE, 0.6f * ShaderMath.pow(Math.max(0.0f,
                ShaderMath.sinLookup(amount * 0.3f + i * 1.7f)), 12.0f));
            ShaderMath.lerpInto(out, scratch, opacity);
        }

    }
}
