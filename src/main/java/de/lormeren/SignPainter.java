/*
 * Builds the animated pixel shaders for a fixed set of sign styles, chosen by key through
 * styleFor, which returns a new instance on each call. In each shader, onSetup runs first: it
 * bakes the text distance grids through TextField.configure and derives its palette from
 * startColor and endColor. After that, sample writes one RGB triple into out for a point. It
 * layers background, shapes, text and a shared vignette by successive lerps. RaidSign and FtopSign
 * also pre-render their static layers into per-pixel buffers in onSetup, so their sample only
 * blends those buffers and adds sparks driven by amount. Points use pixel-sized units of invWidth
 * on both axes, so x spans 0 to 1 across the width and the styles centre on y = 0.80.
 */
package de.lormeren;

/**
 * Procedural sign styles. Every style is a per pixel shader over sign
 * coordinates.
 *
 * All text is built on {@link VectorFont}: the label is fitted to a bounding
 * box and its distance field is baked into a grid once per layout, which the
 * shaders then sample for their text shading.
 */
final class SignPainter {
    /**
     * Holds only static members and nested shader classes, so it is never instantiated.
     */
    private SignPainter() {
    }

    /**
     * Unit RGB triples used as fixed lerp targets and as additive highlight colours by every
     * style.
     */
    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BLACK = {0f, 0f, 0f};

    /** The label fitted to a bounding box, baked once per layout. */
    static final class TextField {
        /**
         * Column count of the last bake, kept separately from columns so it can act as part of the
         * cache key.
         */
        private int cachedColumns;
        private int columns;
        private int rows;
        private float cellSize;
        /**
         * Sign units per font unit from the last fit; RaidSign uses it to convert sign offsets
         * back into font units for its scanlines.
         */
        float scale;
        /**
         * Padding in sign units, which coverage subtracts from each sampled distance so that the
         * drawn edge sits that far out from the raw glyph distance.
         */
        float inset;
        /**
         * Baked distances in sign units, stored row by row with row * columns + column indexing,
         * one entry per cell.
         */
        private float[] values;
        private String cachedKey;
        private float cachedLayout;

        /** Fits the label (or the given lines) into a (boxWidth x boxHeight) box at
         * (cx, cy) with `padding`, rotated by `angle`, and bakes its
         * distance field into a (columns x rows) grid of `cellSize` cells.
         * Nothing is rebaked while the label, layout and column count stay the
         * same. */
        void configure(String label, String[] lines, float cx, float cy,
                       float boxWidth, float boxHeight, float padding,
                       float angle, int columnCount, int rows, float cellSize) {
            // Combines the six placement values into one float with distinct weights, and the
            // result is compared exactly. For RaidSign's timer: 0.5*3.1 + 0.4*5.3 + 0.86*7.7 +
            // 0.56*11.9 + 0.10*13.1 + 0 ≈ 18.27.
            float layout = cx * 3.1f + cy * 5.3f + boxWidth * 7.7f + boxHeight * 11.9f + padding * 13.1f + angle * 17.3f;
            // The bake is reused only when the label, that sum and the column count (kept in
            // cachedColumns) all match. The lines, rows and cellSize are not part of the key.
            if (values != null && label.equals(cachedKey) && layout == cachedLayout && columnCount == this.cachedColumns) {
                return;
            }
            cachedKey = label;
            cachedLayout = layout;
            this.cachedColumns = columnCount;
            this.cellSize = cellSize;

            // Given lines are used as they are, and the label then only keys the cache. Otherwise
            // the font fits the label to the box aspect boxHeight / boxWidth.
            VectorFont font = lines != null ? new VectorFont(lines) : VectorFont.fitText(label, boxHeight / boxWidth);
            // Largest scale at which the padded text fits both ways. For example, a font 4 wide
            // and 1 tall with padding 0.1 in a 0.86 by 0.56 box gives min(0.86/4.2, 0.56/1.2) ≈
            // 0.205, and inset ≈ 0.020.
            float size = Math.min(boxWidth / (font.getWidth() + 2f * padding), boxHeight / (font.getHeight() + 2f * padding));
            // Subtracting offsetY in ly adds half the font height, so the box centre (cx, cy)
            // lands on the vertical middle of the text. No horizontal shift is applied, so cx maps
            // to font x = 0.
            float offsetY = -font.getHeight() / 2f;
            float ca = (float) Math.cos(angle);
            float sa = (float) Math.sin(angle);
            columns = columnCount;
            this.rows = rows;
            // A fresh array is allocated on every rebake, sized from the new column and row
            // counts.
            values = new float[columns * rows];
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    // Cell centre in sign units, taken relative to the box centre and divided by
                    // the fitted scale to reach font units.
                    float x = ((column + 0.5f) * cellSize - cx) / size;
                    float y = ((row + 0.5f) * cellSize - cy) / size;
                    // Rotates the point by -angle before the lookup, which makes the text appear
                    // rotated by +angle on the sign.
                    float lx = x * ca + y * sa;
                    float ly = -x * sa + y * ca - offsetY;
                    // Multiplying by size turns the font-unit distance back into sign units, so
                    // coverage can compare it with inset and the callers' sign-unit offsets.
                    values[row * columns + column] = font.distanceTo(lx, ly, 0.8f) * size;
                }
            }
            this.scale = size;
            // The fit reserved padding on every side in font units, so strokes grown by inset (the
            // same padding in sign units) still fit the box.
            this.inset = padding * size;
        }

        /** Baked distance of the grid cell holding (x, y). */
        float sample(float x, float y) {
            // Truncation followed by the clamp maps any point outside the grid, including negative
            // coordinates, to the nearest border cell. With cellSize 1/64, x = 0.3 lands in column
            // 19.
            int column = Math.min(columns - 1, Math.max(0, (int) (x / cellSize)));
            int row = Math.min(rows - 1, Math.max(0, (int) (y / cellSize)));
            return values[row * columns + column];
        }

        /** Text coverage for a sampled distance, with the strokes grown by `extra`. */
        float coverage(float d, float extra) {
            // Raising extra moves the edge outward, which is how callers draw outlines and shadows
            // (for example extra 0.02) beneath a face drawn with extra 0. The falloff spans 1.2
            // cells for antialiasing.
            return ShaderMath.edgeFalloff(d - inset - extra, cellSize * 1.2f);
        }
    }

    /** The shader for a style key, or null when the style is unknown. */
    static ShaderMath.PixelShader styleFor(String style) {
        // Each key builds a new shader, so bakes and caches are never shared between calls. A null
        // style makes the string switch throw NullPointerException.
        return switch (style) {
        case "raid" -> new RaidSign();
        case "boom" -> new BoomSign();
        case "walls" -> new WallsSign();
        case "ggez" -> new GgezSign();
        case "patch" -> new PatchSign();
        case "ftop" -> new FtopSign();
        case "banner" -> new BannerSign();
        case "breached" -> new WordSign("BREACHED");
        case "raidordie" -> new WordSign("RAID", "OR DIE");
        case "ezclap" -> new PairSign("EZ", "CLAP");
        case "cannon" -> new PairSign("CANNON", "GANG");
        default -> null;
        };
    }

    private static float square(float value) {
        return value * value;
    }

    /** RAID: glowing timer and TNT with a sparkling fuse. */
    static final class RaidSign extends ShaderMath.PixelShader {
        /**
         * Horizontal centre of the timer, TNT block and fuse start.
         */
        private static final float CX = 0.5f;
        /**
         * Vertical centre of the TNT block; TNT_R is its half size, giving a square block from y
         * 0.87 to 1.41.
         */
        private static final float TNT = 1.14f;
        private static final float TNT_R = 0.27f;
        /**
         * Fuse tip, centre of the hot glow, and launch point of the sparks.
         */
        private static final float GLOW_X = 0.72f;
        private static final float GLOW_Y = 0.74f;
        private static final float[] TNT_LIGHT = ShaderMath.unpackColor(0xD23A2A);
        private static final float[] TNT_DARK = ShaderMath.unpackColor(0x7A1A14);
        /**
         * Each spark takes three entries in sparks: x, y and brightness.
         */
        private static final int SPARKS = 16;

        private final TextField timerText = new TextField();
        private final TextField tntText = new TextField();

        private float[] tint;
        private float[] glow;
        private float glowStrength;
        /**
         * Per-pixel RGB layers of width * height * 3 floats, shaded with glowScale 0.5 and 1.
         * sample blends between them.
         */
        private float[] cachePixelColor;
        private float[] cachePixelGlow;
        private long cacheKey;
        private final float[] sparks = new float[SPARKS * 3];
        private final float[] scratch = new float[2];
        private final float[] scratchVec3 = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            // Passing width, height and invWidth as columns, rows and cellSize makes each text
            // cell match one output pixel.
            timerText.configure("RAID TIME", new String[]{"RAID", "TIME"}, CX, 0.4f, 0.86f, 0.56f, 0.10f, 0.0f, this.width, this.height, invWidth);
            tntText.configure("TNT", new String[]{"TNT"}, CX, TNT, 0.40500003f, 0.1134f, 0.11f, 0.0f, this.width, this.height, invWidth);
            tint = ShaderMath.scaleVec(startColor, 0.35f);
            glow = ShaderMath.lerpVec(endColor, WHITE, 0.6f);
            // Packs the width above bit 48 with start shifted by 24 and end below it, so when both
            // colours fit in 24 bits the three parts occupy separate bit ranges.
            long key = ((long) this.width << 48) ^ ((long) start << 24) ^ end;
            // Both layers are rebuilt only when the buffer length or the key packed from the width
            // and both colours changes; otherwise the previous bake is kept.
            if (cachePixelColor == null || cachePixelColor.length != this.width * this.height * 3 || key != cacheKey) {
                cacheKey = key;
                cachePixelColor = new float[this.width * this.height * 3];
                cachePixelGlow = new float[this.width * this.height * 3];
                float[] pixel = new float[3];
                for (int row = 0; row < this.height; row++) {
                    for (int column = 0; column < this.width; column++) {
                        // y is also scaled by invWidth so that both axes share pixel-sized units,
                        // matching the lookup in sample.
                        float x = (column + 0.5f) * invWidth;
                        float y = (row + 0.5f) * invWidth;
                        // Every glowScale term in shadePixel enters linearly, so blending these
                        // two bakes by t reproduces shading at glowScale = 0.5 + 0.5t.
                        shadePixel(x, y, 0.5f, pixel);
                        int target = (row * this.width + column) * 3;
                        System.arraycopy(pixel, 0, cachePixelColor, target, 3);
                        shadePixel(x, y, 1f, pixel);
                        System.arraycopy(pixel, 0, cachePixelGlow, target, 3);
                    }
                }
            }
            // Pulsing glow level derived from amount as the product of two sine lookups at
            // unrelated rates, so the pulse does not repeat on a short cycle.
            glowStrength = 0.75f + 0.25f * ShaderMath.sinLookup(amount * 0.9f) * ShaderMath.sinLookup(amount * 0.37f + 1f);
            for (int spark = 0; spark < SPARKS; spark++) {
                // Each spark starts at a hashed phase and advances with its own speed. The
                // +100-free sum stays non-negative for non-negative amount, so % 1 wraps age into
                // [0, 1) and the spark loops.
                float age = (ShaderMath.hashUnit(spark, 1) + amount * (0.03f + 0.03f * ShaderMath.hashUnit(spark, 2))) % 1f;
                // Centring the hash on zero spreads the launch directions to both sides of
                // vertical, up to 1.2 radians when hashUnit stays in [0, 1).
                float angle = (ShaderMath.hashUnit(spark, 3) - 0.5f) * 2.4f;
                sparks[spark * 3] = GLOW_X + ShaderMath.sin(angle) * age * 0.3f;
                // The cosine term carries the spark toward smaller y while the age² term pulls it
                // back, tracing an arc that bends over as it ages.
                sparks[spark * 3 + 1] = GLOW_Y - ShaderMath.cos(angle) * age * 0.28f + age * age * 0.2f;
                // Brightness fades linearly to zero as age approaches 1, scaled by a per-spark
                // factor between 0.6 and 1.
                sparks[spark * 3 + 2] = (1f - age) * (0.6f + 0.4f * ShaderMath.hashUnit(spark, 4));
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            // Maps the point to the baked pixel with the same invWidth cell size used in onSetup,
            // clamped at the far edges.
            int pixel = (Math.min(height - 1, (int) (y / invWidth)) * width
                    + Math.min(width - 1, (int) (x / invWidth))) * 3;
            // Turns glowStrength into the blend weight between the two bakes. By the linearity
            // noted in onSetup, this equals shading at glowScale = glowStrength; for example, 0.75
            // gives a pulse of 0.5.
            float pulse = glowStrength * 2f - 1f;
            out[0] = ShaderMath.mix(cachePixelColor[pixel], cachePixelGlow[pixel], pulse);
            out[1] = ShaderMath.mix(cachePixelColor[pixel + 1], cachePixelGlow[pixel + 1], pulse);
            out[2] = ShaderMath.mix(cachePixelColor[pixel + 2], cachePixelGlow[pixel + 2], pulse);

            for (int spark = 0; spark < SPARKS; spark++) {
                float dx = x - sparks[spark * 3];
                float dy = y - sparks[spark * 3 + 1];
                // Cheap square rejection: the core below fades out by 0.014, well inside this 0.03
                // box.
                if (Math.abs(dx) >= 0.03f || Math.abs(dy) >= 0.03f) {
                    continue;
                }
                float size = 0.014f;
                // With the edges reversed, the core is full within 0.003 of the spark and reaches
                // zero at 0.014.
                float core = ShaderMath.smoothstep(size, 0.003f, ShaderMath.length2(dx, dy));
                ShaderMath.addScaled(out, glow, core * sparks[spark * 3 + 2] * 1.6f);
            }
        }

        /**
         * Static layers of the RAID sign: gradient, mottling, glow, TNT block, fuse, timer text
         * and vignette. glowScale multiplies every glow contribution.
         */
        private void shadePixel(float x, float y, float glowScale, float[] out) {
            // Fraction down the sign, reaching 1 at y = 1.6.
            float g = y / 1.6f;
            out[0] = ShaderMath.mix(startColor[0], tint[0], g);
            out[1] = ShaderMath.mix(startColor[1], tint[1], g);
            out[2] = ShaderMath.mix(startColor[2], tint[2], g);
            ShaderMath.scaleInPlace(out, 0.9f + 0.1f * ShaderMath.fbm2(x * 2.2f, y * 2.2f, 3));
            float distance = ShaderMath.length2(x - GLOW_X, y - GLOW_Y);
            ShaderMath.addScaled(out, endColor, 0.42f * glowScale * ShaderMath.exp(-distance * 4.2f));

            // Point in TNT half-size units, so ±1 lies on the block edges.
            float rx = (x - CX) / TNT_R;
            float ry = (y - TNT) / TNT_R;
            float tntDist = ShaderMath.boxSdf(x, y, CX, TNT, TNT_R, TNT_R, 0.02f);
            float tntCover = ShaderMath.edgeFalloff(tntDist, invWidth * 1.2f);
            if (tntCover > 0f) {
                // Adding 100 keeps the operand positive, because Java's % keeps the dividend's
                // sign; the result is then a fraction in [0, 1). For example, rx = -0.3 gives
                // 99.25 and a fraction of 0.25. This yields 2.5 stripes per half width.
                float stripe = 0.35f + 0.65f * ShaderMath.smoothstep(1f, 0.2f, Math.abs(((rx * 2.5f + 100f) % 1f) - 0.5f) * 2f);
                scratchVec3[0] = ShaderMath.mix(TNT_DARK[0], TNT_LIGHT[0], stripe);
                scratchVec3[1] = ShaderMath.mix(TNT_DARK[1], TNT_LIGHT[1], stripe);
                scratchVec3[2] = ShaderMath.mix(TNT_DARK[2], TNT_LIGHT[2], stripe);
                // Scales the colour from 1.12 at the top edge (ry = -1) down to 0.82 at the
                // bottom.
                ShaderMath.scaleInPlace(scratchVec3, 0.82f + 0.3f * ShaderMath.smoothstep(1f, -1f, ry));
                // Middle label band where |ry| < 0.36. The TNT text is only drawn inside it.
                float band = ShaderMath.edgeFalloff(Math.abs(ry) - 0.36f, invWidth * 1.2f / TNT_R);
                if (band > 0f) {
                    scratchVec3[0] = ShaderMath.mix(scratchVec3[0], 0.86f, band);
                    scratchVec3[1] = ShaderMath.mix(scratchVec3[1], 0.84f, band);
                    scratchVec3[2] = ShaderMath.mix(scratchVec3[2], 0.78f, band);
                    ShaderMath.scaleInPlace(scratchVec3, 1f - 0.25f * band * ShaderMath.smoothstep(0.2f, 0.36f, Math.abs(ry)));
                    ShaderMath.lerpInto(scratchVec3, BLACK, tntText.coverage(tntText.sample(x, y), 0f) * 0.92f);
                }
                // Adds a warm glow on the upper right of the block, the corner facing the fuse
                // tip.
                ShaderMath.addScaled(scratchVec3, endColor, 0.3f * glowScale * ShaderMath.smoothstep(-0.2f, -1f, ry) * ShaderMath.smoothstep(-0.6f, 1f, rx));
                // -tntDist is the depth inside the block, so this darkens a rim about three pixels
                // wide just inside the edge.
                ShaderMath.scaleInPlace(scratchVec3, 1f - 0.5f * ShaderMath.smoothstep(invWidth * 3f, 0f, -tntDist));
                ShaderMath.lerpInto(out, scratchVec3, tntCover);
            } else {
                // Outside the block, adds a soft shadow within 0.12 of it, limited to y from 1.14
                // down past the block's bottom at 1.41.
                ShaderMath.scaleInPlace(out, 1f - 0.45f * ShaderMath.smoothstep(0.12f, 0f, tntDist) * ShaderMath.smoothstep(1.14f, 1.41f, y));
            }

            float fuseX = 0.56f, fuseY = 0.87f;
            float kx = 0.60f, ky = 0.74f;
            float tipX = GLOW_X, tipY = GLOW_Y;
            // Quadratic Bezier from the block top through a control point to the glowing tip,
            // evaluated with 10 steps into scratch. Subtracting 0.011 gives the cord its half
            // width.
            float fuseDist = ShaderMath.quadraticBezierDistance(x, y, fuseX, fuseY, kx, ky, tipX, tipY, 10, scratch) - 0.011f;
            ShaderMath.lerpInto(out, BLACK, ShaderMath.edgeFalloff(fuseDist, invWidth * 1.2f) * 0.9f);

            // Two exponential falloffs around the tip: a tight hot core and a wider halo.
            ShaderMath.addScaled(out, glow, glowScale * (ShaderMath.exp(-distance * 34f) * 2.2f + ShaderMath.exp(-distance * 11f) * 0.7f));
            float timerDistance = timerText.sample(x, y);
            // Outside the strokes, the halo decays with distance past the inset. Inside, max
            // clamps the distance to 0, giving full strength.
            ShaderMath.addScaled(out, endColor, 0.26f * glowScale * ShaderMath.exp(-Math.max(0f, timerDistance - timerText.inset) / 0.045f));
            // Dark outline reaching 0.014 beyond the face, drawn before the face so that only a
            // rim remains.
            ShaderMath.lerpInto(out, BLACK, timerText.coverage(timerDistance, 0.014f) * 0.85f);
            float timerCover = timerText.coverage(timerDistance, 0f);
            if (timerCover > 0f) {
                // Vertical offset from the timer centre in font units, so the scanlines scale with
                // the text.
                float scanline = (y - 0.4f) / timerText.scale;
                // The argument equals fract(scanline + 0.75) - 0.5, which lies in [-0.5, 0.5).
                // Reversed edges make dim rise toward the low end, repeating once per font unit;
                // at scanline 0 the argument is 0.25 and dim is 0.
                float dim = ShaderMath.smoothstep(0.25f, -0.65f, scanline - (float) Math.floor(scanline + 0.75f) + 0.25f);
                scratchVec3[0] = ShaderMath.mix(endColor[0], glow[0], 0.25f + 0.5f * dim);
                scratchVec3[1] = ShaderMath.mix(endColor[1], glow[1], 0.25f + 0.5f * dim);
                scratchVec3[2] = ShaderMath.mix(endColor[2], glow[2], 0.25f + 0.5f * dim);
                ShaderMath.lerpInto(out, scratchVec3, timerCover);
            }
            vignette(x, y, out, 0.4f);
        }
    }

    /** BOOM!: shadowed label over a spiked burst. */
    static final class BoomSign extends ShaderMath.PixelShader {
        /**
         * Centre of the burst and label; ANGLE tilts the label.
         */
        private static final float CX = 0.5f;
        private static final float CY = 0.80f;
        private static final float ANGLE = -0.16f;
        private static final float TW = 0.74f;
        private static final float TH = 0.30f;
        /**
         * Number of spikes in the burst.
         */
        private static final int WAVES = 13;
        private static final float[] INK = ShaderMath.unpackColor(0x14121C);

        private final TextField labelText = new TextField();
        private float[] flameLo;
        private float[] flameHi;
        private float[] sparkColor;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            float padding = 0.125f;
            labelText.configure("BOOM!", new String[]{"BOOM!"}, CX, CY, TW, TH, padding, ANGLE, this.width, this.height, invWidth);
            flameLo = ShaderMath.lerpVec(startColor, WHITE, 0.22f);
            flameHi = ShaderMath.scaleVec(startColor, 0.60f);
            // Takes the raw packed end colour, shifted in hue and scaled in saturation and value.
            sparkColor = ShaderMath.adjustHsv(end, -0.08f, 1.2f, 0.85f);
            flameC = ShaderMath.lerpVec(endColor, WHITE, 0.55f);
        }

        private float[] flameC;

        /** Signed distance to a burst with WAVES spikes around the centre, of radius `r`. */
        private static float starSdf(float x, float y, float r) {
            // Polar angle around the centre in turns, in [-0.5, 0.5], with y squashed by 0.8 to
            // flatten the burst.
            float aa = (float) Math.atan2((y - CY) * 0.8f, x - CX) / (2f * 3.1415927f);
            // Adding 100 keeps arc positive, so floor gives a stable spike index and fi its
            // position within the spike.
            float arc = (aa * WAVES) + 100f;
            float fi = arc - (float) Math.floor(arc);
            // 0 at a spike's middle and 1 at the valley between two spikes.
            float ff = Math.abs(fi - 0.5f) * 2f;
            // Varies each spike's length by up to ±0.1 r, keyed on its index.
            float wiggle = 0.1f * ShaderMath.sin((float) Math.floor(arc) * 2.4f);
            // The radius runs from 0.62 r in the valleys to (1 + wiggle) r at the tips. With r =
            // 0.47 and no wiggle, that is 0.29 to 0.47.
            float rr = r * (0.62f + (0.38f + wiggle) * (1f - ff));
            // The radial gap is scaled by 0.75 to make it a signed distance; it is negative
            // inside.
            return (ShaderMath.length2(x - CX, (y - CY) * 0.8f) - rr) * 0.75f;
        }

        @Override
        void sample(float x, float y, float[] out) {
            float lx = x - CX, ly = y - CY;
            float len = ShaderMath.length2(lx, ly);

            // Eleven alternating light and dark rays around the centre, with soft transitions.
            float swirl = ShaderMath.smoothstep(-0.12f, 0.12f, ShaderMath.sin((float) Math.atan2(ly, lx) * 11f + 0.6f));
            out[0] = ShaderMath.mix(startColor[0], flameLo[0], swirl);
            out[1] = ShaderMath.mix(startColor[1], flameLo[1], swirl);
            out[2] = ShaderMath.mix(startColor[2], flameLo[2], swirl);

            // Grid rotated 45° at 15 cells per unit. cx and cy hold the offset from the cell
            // centre.
            float sx = (x + y) * 15f, sy = (x - y) * 15f;
            float cx = sx - (float) Math.floor(sx) - 0.5f;
            float cy = sy - (float) Math.floor(sy) - 0.5f;
            // Halftone dots with radius growing from 0 at len 0.25 to 0.43 cells by 0.95; dividing
            // by 15 returns the distance to sign units.
            float tbd = (ShaderMath.length2(cx, cy) - 0.43f * ShaderMath.smoothstep(0.25f, 0.95f, len)) / 15f;
            ShaderMath.lerpInto(out, flameHi, ShaderMath.edgeFalloff(tbd, invWidth * 1.2f) * 0.55f);

            // Sampling at a shifted point moves the burst by +0.03, +0.035, which forms a
            // half-strength drop shadow.
            float dd = starSdf(x - 0.03f, y - 0.035f, 0.47f);
            ShaderMath.lerpInto(out, INK, ShaderMath.edgeFalloff(dd, invWidth * 1.2f) * 0.5f);

            float p1d = starSdf(x, y, 0.47f);
            ShaderMath.lerpInto(out, INK, ShaderMath.edgeFalloff(p1d, invWidth * 1.2f));

            float pw = 0.016f;
            // Shrinks the board 0.016 inside the ink silhouette, leaving an ink outline around it.
            float p2d = p1d + pw;
            float boardCover = ShaderMath.edgeFalloff(p2d, invWidth * 1.2f);
            if (boardCover > 0f) {
                // shade is 1 near the centre and 0 beyond 0.42. The board then runs from
                // sparkColor at the rim through endColor to flameC in the middle.
                float shade = ShaderMath.smoothstep(0.42f, 0.05f, len);
                float u = ShaderMath.smoothstep(0.0f, 0.5f, shade);
                scratch[0] = ShaderMath.mix(sparkColor[0], endColor[0], u);
                scratch[1] = ShaderMath.mix(sparkColor[1], endColor[1], u);
                scratch[2] = ShaderMath.mix(sparkColor[2], endColor[2], u);
                ShaderMath.lerpInto(scratch, flameC, ShaderMath.smoothstep(0.45f, 1.0f, shade));
                ShaderMath.lerpInto(out, scratch, boardCover);

                // Thin ink ring along a smaller burst of radius 0.33 inside the board.
                float p3d = Math.abs(starSdf(x, y, 0.33f));
                ShaderMath.lerpInto(out, INK, ShaderMath.edgeFalloff(p3d - 0.004f, invWidth * 1.2f) * 0.5f * boardCover);
            }

            float off = 0.022f;
            // Sampling at (x - off, y - 0.026) shifts the label's shadow by +off, +0.026.
            float textShadow = labelText.sample(x - off, y - 0.026f);
            ShaderMath.lerpInto(out, INK, labelText.coverage(textShadow, 0.02f));

            float textFill = labelText.sample(x, y);
            // Ink outline grown by 0.02, then the white face on top.
            ShaderMath.lerpInto(out, INK, labelText.coverage(textFill, 0.02f));
            ShaderMath.lerpInto(out, WHITE, labelText.coverage(textFill, 0.0f));

            // Tints the half of the face lying on the larger side of ly + 0.16 lx = 0, a line that
            // follows the label's tilt.
            ShaderMath.lerpInto(out, sparkColor, labelText.coverage(textFill, 0.0f) * 0.5f * ShaderMath.smoothstep(-0.02f, 0.09f, ly + lx * 0.16f));
        }
    }

    /** NICE WALLS: brick wall with a cracked round blast in the middle, light letters. */
    static final class WallsSign extends ShaderMath.PixelShader {
        private static final float CX = 0.5f;
        private static final float CY = 0.82f;

        private final TextField textText = new TextField();

        private float[] brickMain;
        private float[] brickDark;
        private float[] mortar;

        @Override
        protected void onSetup(int start, int end) {
            // The three empty lines push NICE and WALLS to the top and bottom of the tall box,
            // leaving room for the blast between them.
            textText.configure("NICE WALLS", new String[]{"NICE", "", "", "", "WALLS"}, CX, 0.8f, 0.84f, 1.36f, 0.10f, -0.04f, this.width, this.height, invWidth);
            // brickMain is darkened and used for the mortar lines and the blast's inner lip.
            // brickDark is lightened and used inside the blast. mortar is the cream colour of the
            // letters.
            brickMain = ShaderMath.scaleVec(startColor, 0.35f);
            brickDark = ShaderMath.lerpVec(endColor, WHITE, 0.6f);
            mortar = ShaderMath.unpackColor(0xF4F1E6);
        }

        /**
         * Signed distance to a blast hole around (CX, CY). Its radius is 0.20, disturbed by two
         * sine lobes and noise, and y is squashed by 0.92.
         */
        private static float ballSdf(float x, float y) {
            float lx = x - CX;
            float ly = (y - CY) * 0.92f;
            float angle = (float) Math.atan2(ly, lx);
            float radius = 0.20f
                    + 0.035f * ShaderMath.sin(angle * 5f + 1f)
                    + 0.025f * ShaderMath.sin(angle * 9f + 4f)
                    + 0.03f * ShaderMath.gradientNoise2(x * 14f, y * 14f);
            return ShaderMath.length2(lx, ly) - radius;
        }

        private final int[] voro = new int[2];
        private final float[] shade = new float[3];

        @Override
        void sample(float x, float y, float[] out) {
            float ball = ballSdf(x, y);
            // Fills the blast interior plus a 0.004 band, with a vertical gradient and noisy light
            // streaks that strengthen lower down.
            if (ball < 0.004f) {
                // inside the blast
                float g = ShaderMath.clamp01((y - CY + 0.22f) / 0.44f);
                shade[0] = ShaderMath.mix(endColor[0], brickDark[0], g);
                shade[1] = ShaderMath.mix(endColor[1], brickDark[1], g);
                shade[2] = ShaderMath.mix(endColor[2], brickDark[2], g);
                ShaderMath.lerpInto(shade, WHITE, 0.85f * ShaderMath.smoothstep(0.10f, 0.45f, ShaderMath.fbm2(x * 5f + 7f, y * 9f, 3)) * ShaderMath.smoothstep(0.2f, 0.7f, g));

                // The shape is shifted by +0.012, +0.030. The part of the hole not covered by the
                // shifted copy gets the dark lip along its upper left edge.
                float rim = ballSdf(x - 0.012f, y - 0.030f);
                ShaderMath.lerpInto(shade, brickMain, ShaderMath.edgeFalloff(-rim, invWidth * 1.5f));
                ShaderMath.copyVec3(out, shade);

                // Deep inside the hole nothing else is drawn. Within ±0.004 of the edge, the brick
                // is shaded as well and blended in at the end to antialias the rim.
                if (ball < -0.004f) {
                    return;
                }
            }

            // Brick grid of 9 rows per unit and 4 bricks per row, with odd rows shifted half a
            // brick. cy and ux are the positions inside the brick.
            int rows = 9;
            int bricksPerRow = 4;
            float by = y * rows;
            int row = (int) Math.floor(by);
            float bx = x * bricksPerRow + ((row % 2 == 0) ? 0f : 0.5f);
            int column = (int) Math.floor(bx);
            float cy = by - row;
            float ux = bx - column;
            // Distance to the nearest brick edge in sign units. For example, x = 0.3, y = 0.5
            // gives row 4 and column 1 with cy 0.5 and ux 0.2, so min(0.5/9, 0.2/4) = 0.05.
            float mortarWidth = Math.min(Math.min(cy, 1f - cy) / rows, Math.min(ux, 1f - ux) / bricksPerRow);

            // Per-brick brightness from a hash of the offset column and row, so neighbouring
            // bricks differ.
            float tint = 0.78f + 0.36f * ShaderMath.hashUnit(column + 31, row + 17);
            shade[0] = startColor[0] * tint;
            shade[1] = startColor[1] * tint;
            shade[2] = startColor[2] * tint;
            ShaderMath.scaleInPlace(shade, 0.88f + 0.14f * ShaderMath.gradientNoise2(x * 30f, y * 30f)
                    + 0.10f * ShaderMath.smoothstep(0.5f, 0f, cy));
            // Darkens mortar lines, fully within 0.004 of a brick edge and fading out by 0.011.
            ShaderMath.lerpInto(shade, brickMain, ShaderMath.smoothstep(0.011f, 0.004f, mortarWidth));

            // Voronoi cell edges form the cracks. voro receives cell data that is not used here.
            float cx = ShaderMath.voronoi(x * 6f + 3f, y * 6f, voro);
            // Cracks are drawn within 0.012 of a cell edge and fade out between 0.04 and 0.34 from
            // the blast.
            ShaderMath.lerpInto(shade, BLACK, 0.8f * ShaderMath.smoothstep(0.012f, 0f, cx) * ShaderMath.smoothstep(0.34f, 0.04f, ball));

            // Scorch that darkens the wall within 0.20 of the blast, modulated by noise.
            ShaderMath.lerpInto(shade, BLACK, 0.62f * ShaderMath.smoothstep(0.20f, 0f, ball) * (0.7f + 0.3f * ShaderMath.gradientNoise2(x * 9f, y * 9f)));

            if (ball < 0.004f) {
                ShaderMath.lerpInto(out, shade, ShaderMath.edgeFalloff(-ball, invWidth * 1.2f));
            } else {
                ShaderMath.copyVec3(out, shade);
            }

            float textField = textText.sample(x, y);
            float dust = 0.7f + 0.3f * ShaderMath.gradientNoise2(x * 42f, y * 42f);
            float dark = textText.coverage(textField, 0f) * dust;
            // Keeps letters off the hole and its rim: about 1 once more than 0.010 outside the
            // blast.
            float backWall = ShaderMath.edgeFalloff(-ball + 0.010f, invWidth * 2f);
            // Letters are suppressed on the mortar lines, so the wall's joints cut through them.
            ShaderMath.lerpInto(out, mortar, dark * backWall * ShaderMath.smoothstep(0.004f, 0.012f, mortarWidth + 0.006f));
            // Faint halo around the letters, fading with distance past the inset. clamp01(ball *
            // 20) removes it inside the blast and brings it to full strength 0.05 outside.
            ShaderMath.addScaled(out, mortar, 0.10f * ShaderMath.exp(-Math.max(0f, textField - textText.inset) / 0.020f) * ShaderMath.clamp01(ball * 20f));
            vignette(x, y, out, 0.45f);
        }
    }

    /** GG EZ: two glowing labels over a brick wall, the lower one flickering. */
    static final class GgezSign extends ShaderMath.PixelShader {
        private final TextField ggText = new TextField();
        private final TextField ezText = new TextField();

        private float[] color;
        private float[] white;
        private float[] mint;
        private float flash;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            float padding = 0.05f;
            ggText.configure("GG", new String[]{"GG"}, 0.5f, 0.56f, 0.80f, 0.46f, padding, 0f, this.width, this.height, invWidth);
            ezText.configure("EZ", new String[]{"EZ"}, 0.5f, 1.12f, 0.56f, 0.34f, 0.055f, 0f, this.width, this.height, invWidth);
            // Text colour for EZ: the packed end colour with its hue shifted by 0.42.
            color = ShaderMath.adjustHsv(end, 0.42f, 1.0f, 1.0f);
            mint = ShaderMath.lerpVec(endColor, WHITE, 0.82f);
            white = ShaderMath.lerpVec(color, WHITE, 0.82f);
            // The cycle repeats every 90 units of amount. EZ drops to 0.25 for 4 < cycle < 6 and 8
            // < cycle < 9, giving two short flickers per cycle.
            float cycle = amount % 90f;
            flash = (cycle > 4f && cycle < 6f) || (cycle > 8f && cycle < 9f) ? 0.25f : 1.0f;
        }

        /**
         * Neon letter: a two-scale glow outside the strokes, the stroke face in hot, and a thinner
         * core in cold where the distance is under 0.45 of the inset. mult dims all three; at 0.25
         * the face weight is 0.4375.
         */
        private void shadeLetter(float[] out, TextField text, float field, float[] hot, float[] cold, float mult) {
            float outer = Math.max(0f, field - text.inset);
            ShaderMath.addScaled(out, hot, mult * (0.5f * ShaderMath.exp(-outer / 0.03f) + 0.26f * ShaderMath.exp(-outer / 0.11f)));
            ShaderMath.lerpInto(out, hot, text.coverage(field, 0.004f) * (0.25f + 0.75f * mult));
            ShaderMath.lerpInto(out, cold, ShaderMath.edgeFalloff(field - text.inset * 0.45f, invWidth * 1.2f) * mult);
        }

        @Override
        void sample(float x, float y, float[] out) {
            // Same brick layout as the walls style, but denser: 13 rows and 5 bricks per row.
            int rows = 13;
            int bricksPerRow = 5;
            float by = y * rows;
            int row = (int) Math.floor(by);
            float bx = x * bricksPerRow + ((row % 2 == 0) ? 0f : 0.5f);
            int column = (int) Math.floor(bx);
            float cy = by - row;
            float ux = bx - column;
            float mortarWidth = Math.min(Math.min(cy, 1f - cy) / rows, Math.min(ux, 1f - ux) / bricksPerRow);

            float tint = 0.55f + 0.30f * ShaderMath.hashUnit(column + 9, row + 5) + 0.10f * ShaderMath.gradientNoise2(x * 40f, y * 40f);
            ShaderMath.scaleInto(out, startColor, tint);
            // Mortar lines are darkened by up to half, fully within 0.002 of a brick edge.
            ShaderMath.scaleInPlace(out, 1f - 0.5f * ShaderMath.smoothstep(0.008f, 0.002f, mortarWidth));

            // Absolute distance to a rounded rectangle around both labels, used as a neon frame
            // line with a 0.05 glow and a 0.006 half-width core.
            float tv = Math.abs(ShaderMath.boxSdf(x, y, 0.5f, 0.80f, 0.43f, 0.62f, 0.08f));
            ShaderMath.addScaled(out, endColor, 0.22f * ShaderMath.exp(-tv / 0.05f));
            ShaderMath.lerpInto(out, mint, ShaderMath.edgeFalloff(tv - 0.006f, invWidth * 1.2f) * 0.9f);

            shadeLetter(out, ggText, ggText.sample(x, y), endColor, mint, 1f);
            shadeLetter(out, ezText, ezText.sample(x, y), color, white, flash);
            vignette(x, y, out, 0.5f);
        }
    }

    /** PATCH FASTER: striped caution panel. */
    static final class PatchSign extends ShaderMath.PixelShader {
        private final TextField patchText = new TextField();
        private final TextField bangText = new TextField();
        private float[] snow;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            float padding = 0.105f;
            patchText.configure("PATCH FASTER", new String[]{"PATCH", "FASTER"}, 0.5f, 1.02f, 0.84f, 0.50f, padding, 0.0f, this.width, this.height, invWidth);
            bangText.configure("!", new String[]{"!"}, 0.5f, 0.535f, 0.20f, 0.17f, 0.14f, 0.0f, this.width, this.height, invWidth);
            snow = ShaderMath.lerpVec(endColor, WHITE, 0.35f);
        }

        @Override
        void sample(float x, float y, float[] out) {
            // Base plate in endColor, with fbm mottling.
            ShaderMath.scaleInto(out, endColor, 0.94f + 0.10f * ShaderMath.fbm2(x * 3f, y * 3f, 3));

            // Distance to the nearer of the top (y = 0) and bottom (y = 1.6) edges. stripeFrame
            // covers the outer 0.2 at each end.
            float stripeCenter = Math.min(y, 1.6f - y);
            float border = 0.2f;
            float stripeFrame = ShaderMath.edgeFalloff(stripeCenter - border, invWidth * 1.2f);
            float stripeAngle = (x + y * 0.9f) * 4.2f;
            // Triangle wave with period 1/4.2 along the diagonal. It changes by 2 per period, so
            // dividing (phase - 0.5) by 8.4 converts it to sign units, and half of each period is
            // striped.
            float stripePhase = Math.abs(stripeAngle - (float) Math.floor(stripeAngle) - 0.5f) * 2f;
            ShaderMath.lerpInto(out, startColor, stripeFrame * ShaderMath.edgeFalloff((stripePhase - 0.5f) / 8.4f, invWidth * 1.2f));
            ShaderMath.lerpInto(out, startColor, ShaderMath.edgeFalloff(Math.abs(stripeCenter - 0.215f) - 0.008f, invWidth * 1.2f));

            // Warning triangle with vertices (0.5, 0.34), (0.72, 0.68), (0.28, 0.68), grown by
            // 0.02. The second lerp refills it 0.015 inside its true edge, leaving a 0.035
            // outline.
            float triangle = ShaderMath.triangleSdf(x, y, 0.5f, 0.34f, 0.72f, 0.68f, 0.28f, 0.68f) - 0.02f;
            ShaderMath.lerpInto(out, startColor, ShaderMath.edgeFalloff(triangle, invWidth * 1.2f));
            ShaderMath.lerpInto(out, endColor, ShaderMath.edgeFalloff(triangle + 0.035f, invWidth * 1.2f));

            float bangCover = bangText.coverage(bangText.sample(x, y), 0.0f);
            ShaderMath.lerpInto(out, startColor, bangCover);

            float labelCover = patchText.coverage(patchText.sample(x, y), 0.0f);
            ShaderMath.lerpInto(out, startColor, labelCover);

            // The product of two noises stretched on opposite axes forms short streaks, which
            // appear as pale wear where they exceed about 0.25.
            float grain = ShaderMath.gradientNoise2(x * 5f + 3f, y * 70f) * ShaderMath.gradientNoise2(x * 60f, y * 4f + 9f);
            ShaderMath.lerpInto(out, snow, 0.5f * ShaderMath.smoothstep(0.25f, 0.6f, grain));

            ShaderMath.scaleInPlace(out, 0.9f + 0.1f * ShaderMath.smoothstep(-0.4f, 0.3f, ShaderMath.fbm2(x * 6f + 20f, y * 6f, 2)));
            vignette(x, y, out, 0.35f);
        }
    }

    /** F TOP #1: title over a numeral inside a ring of leaves, with twinkling stars and a sweeping light band. */
    static final class FtopSign extends ShaderMath.PixelShader {
        /**
         * TOP is the vertical centre of the numeral; the ring of leaves is centred 0.06 below it.
         */
        private static final float CX = 0.5f;
        private static final float TOP = 0.92f;
        private static final int PINS = 11;
        private static final int SPARKS = 7;

        private final TextField textText = new TextField();
        private final TextField numberText = new TextField();
        private float[] floor;
        private float[] rim;
        private float[] color;
        private float timer;
        private float[] cacheFloorBase;   // shaded without highlight
        private float[] cacheFloorGlow;
        private long cacheKey;
        private final float[] scratch = new float[3];
        /**
         * The leaves are laid out only on the right side; pinMask mirrors them to the left.
         */
        private final float[] pin = new float[PINS * 4]; // x, y, angle, half size
        private final float[] sparks = new float[SPARKS * 3];

        @Override
        protected void onSetup(int start, int end) {
            float padding = 0.085f;
            textText.configure("F TOP", new String[]{"F TOP"}, 0.5f, 0.30f, 0.60f, 0.20f, padding, 0f, this.width, this.height, invWidth);
            numberText.configure("#1", new String[]{"#1"}, CX, TOP, 0.44f, 0.36f, 0.115f, 0f, this.width, this.height, invWidth);
            floor = ShaderMath.scaleVec(startColor, 0.3f);
            rim = ShaderMath.lerpVec(endColor, WHITE, 0.6f);
            color = ShaderMath.adjustHsv(end, -0.04f, 1.1f, 0.5f);

            // leaves along the ring, in pairs that get smaller toward its end
            for (int i = 0; i < PINS; i++) {
                // Integer division gives each consecutive pair the same st. Leaves 0 and 1 get
                // 0.083, and leaf 10 gets 0.917.
                float st = (i / 2 + 0.5f) / 6f;
                // The angle runs from 1.3 down to about -0.76 radians, so every leaf centre lies
                // right of CX on an ellipse with radii 0.36 and 0.42 around (CX, 0.98).
                float ang = 1.3f - st * 2.25f;
                float ux = CX + ShaderMath.cos(ang) * 0.36f;
                float uy = 0.98f + ShaderMath.sin(ang) * 0.42f;
                pin[i * 4] = ux;
                pin[i * 4 + 1] = uy;
                // Along the ring's tangent, turned 0.55 radians to one side or the other by index
                // parity, so each pair splays apart.
                pin[i * 4 + 2] = ang - 1.57f + ((i % 2 == 0) ? 0.55f : -0.55f);
                // Leaves shrink from about 0.107 to 0.083 half size toward the end of the ring.
                pin[i * 4 + 3] = 0.110f - 0.03f * st;
            }

            // Same key and rebuild rule as RaidSign.
            long key = ((long) this.width << 48) ^ ((long) start << 24) ^ end;
            if (cacheFloorBase == null || cacheFloorBase.length != this.width * this.height * 3 || key != cacheKey) {
                cacheKey = key;
                cacheFloorBase = new float[this.width * this.height * 3];
                cacheFloorGlow = new float[this.width * this.height * 3];
                float[] pixel = new float[3];
                for (int row = 0; row < this.height; row++) {
                    for (int column = 0; column < this.width; column++) {
                        float x = (column + 0.5f) * invWidth;
                        float y = (row + 0.5f) * invWidth;
                        // lit enters every lerp linearly, so blending the lit 0 and 1 bakes by t
                        // equals shading with lit = t.
                        shadePixel(x, y, 0f, pixel);
                        int target = (row * this.width + column) * 3;
                        System.arraycopy(pixel, 0, cacheFloorBase, target, 3);
                        shadePixel(x, y, 1f, pixel);
                        System.arraycopy(pixel, 0, cacheFloorGlow, target, 3);
                    }
                }
            }
            // position of the light band sweeping over the sign
            timer = (amount % 140f) / 28f;
            for (int i = 0; i < SPARKS; i++) {
                // Star positions are fixed per index. Only the brightness animates, with its own
                // rate and a phase of i * 2.
                sparks[i * 3] = 0.10f + 0.80f * ShaderMath.hashUnit(i, 21);
                sparks[i * 3 + 1] = 0.08f + 1.4f * ShaderMath.hashUnit(i, 22);
                sparks[i * 3 + 2] = 0.5f + 0.5f * ShaderMath.sinLookup(amount * (0.05f + 0.04f * ShaderMath.hashUnit(i, 23)) + i * 2f);
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            int pixel = (Math.min(height - 1, (int) (y / invWidth)) * width
                    + Math.min(width - 1, (int) (x / invWidth))) * 3;
            // A diagonal line where x + 0.55y equals 0.9 × timer - 0.1 moves with timer and lights
            // the baked glow within 0.07 of it. For example, timer 1 lights x + 0.55y ≈ 0.8.
            float ribbon = ShaderMath.smoothstep(0.07f, 0.0f, Math.abs(x + y * 0.55f - timer * 0.9f + 0.1f));
            out[0] = ShaderMath.mix(cacheFloorBase[pixel], cacheFloorGlow[pixel], ribbon);
            out[1] = ShaderMath.mix(cacheFloorBase[pixel + 1], cacheFloorGlow[pixel + 1], ribbon);
            out[2] = ShaderMath.mix(cacheFloorBase[pixel + 2], cacheFloorGlow[pixel + 2], ribbon);

            for (int i = 0; i < SPARKS; i++) {
                float dx = Math.abs(x - sparks[i * 3]);
                float dy = Math.abs(y - sparks[i * 3 + 1]);
                if (dx >= 0.050f || dy >= 0.050f) {
                    continue;
                }
                // Two thin cross arms (26 along each axis, 190 across) plus a round core of radius
                // 1/60, summed and then clamped.
                float twinkle = ShaderMath.clamp01(1f - dx * 26f) * ShaderMath.clamp01(1f - dy * 190f)
                        + ShaderMath.clamp01(1f - dy * 26f) * ShaderMath.clamp01(1f - dx * 190f)
                        + ShaderMath.clamp01(1f - ShaderMath.length2(dx, dy) * 60f);
                ShaderMath.addScaled(out, rim, ShaderMath.clamp01(twinkle) * sparks[i * 3 + 2] * 0.8f);
            }
        }

        /** Coverage of the ring and its leaves (the strongest of them), mirrored about the centre. */
        private float pinMask(float x, float y) {
            float px = Math.abs(x - CX) + CX; // mirror the left half
            float star = 0f;
            float rim = 0.006f;
            // ring the leaves sit on
            float curlX = (px - CX) / 0.36f;
            float curlY = (y - TOP - 0.06f) / 0.42f;
            float ring = Math.abs(ShaderMath.length2(curlX, curlY) - 1f) * 0.36f - rim;
            // Only the arc with px > 0.56 and y > 0.6 is drawn, so the ring stays open at the top.
            if (px > 0.56f && y > 0.6f) {
                star = ShaderMath.edgeFalloff(ring, invWidth * 1.2f);
            }
            for (int i = 0; i < PINS; i++) {
                float dx = px - pin[i * 4];
                float dy = y - pin[i * 4 + 1];
                float half = pin[i * 4 + 3];
                // Skips leaves whose square of side 2 × half does not contain the point.
                if (Math.abs(dx) > half || Math.abs(dy) > half) {
                    continue;
                }
                float cosA = ShaderMath.cos(pin[i * 4 + 2]);
                float sinA = ShaderMath.sin(pin[i * 4 + 2]);
                // Point in the leaf's own frame, in half-size units: u runs along the leaf from
                // its base and v across it.
                float u = (dx * cosA + dy * sinA) / half;
                float v = (-dx * sinA + dy * cosA) / half;
                if (u <= 0f || u >= 1f) {
                    continue;
                }
                // leaf outline, widest a third of the way along
                float w = (0.3f * (float) Math.sqrt(u) * (1f - u)) * 1.9f;
                // Multiplying by half returns the leaf distance to sign units for the antialiasing
                // width.
                float d = (Math.abs(v) - w) * half;
                star = Math.max(star, ShaderMath.edgeFalloff(d, invWidth * 1.2f));
            }
            return star;
        }

        /**
         * Blends from color to endColor by p, adds the rim highlight above p = 0.55, and whitens
         * by lit, at most 85%.
         */
        private void mixPalette(float p, float lit, float[] out) {
            out[0] = ShaderMath.mix(color[0], endColor[0], p);
            out[1] = ShaderMath.mix(color[1], endColor[1], p);
            out[2] = ShaderMath.mix(color[2], endColor[2], p);
            ShaderMath.lerpInto(out, rim, ShaderMath.smoothstep(0.55f, 1.0f, p) * 0.7f);
            ShaderMath.lerpInto(out, WHITE, 0.85f * lit);

        }

        private void shadePixel(float x, float y, float lit, float[] out) {
            // vertical gradient with faint rays
            float g = y / 1.6f;
            out[0] = ShaderMath.mix(startColor[0], floor[0], g);
            out[1] = ShaderMath.mix(startColor[1], floor[1], g);
            out[2] = ShaderMath.mix(startColor[2], floor[2], g);
            // Horizontal offset divided by a width that grows with y, so the rays fan out down the
            // sign.
            float side = (x - CX) / (0.25f + y * 0.55f);
            float wave = 0.5f + 0.5f * ShaderMath.sin(side * 9f + 0.5f * ShaderMath.gradientNoise2(side * 3f, 1f));
            ShaderMath.addScaled(out, endColor, 0.10f * wave * ShaderMath.smoothstep(1.3f, 0.0f, y) * ShaderMath.smoothstep(1.0f, 0.3f, Math.abs(side)));

            // glow around the numeral
            ShaderMath.addScaled(out, endColor, 0.20f * ShaderMath.exp(-ShaderMath.length2(x - CX, (y - TOP) * 0.8f) * 3.8f));

            // ring of leaves
            float corner = pinMask(x, y);
            if (corner > 0f) {
                // Leaves shade from endColor toward color with height, capped at 0.8 by the
                // scaling.
                mixPalette(ShaderMath.smoothstep(1.37f, 0.52f, y) * 0.8f, lit, scratch);
                ShaderMath.lerpInto(out, scratch, corner);

            }

            // number: drop shadow, dark outline, then the fill with a highlight
            float nf = numberText.sample(x, y);
            float shX = -0.012f, shY = -0.016f;
            // Shadow of the numeral shifted by +0.012, +0.016 and grown by 0.012.
            float shadow = numberText.coverage(numberText.sample(x + shX, y + shY), 0.012f);
            ShaderMath.lerpInto(out, BLACK, shadow * 0.55f);

            float nFill = numberText.coverage(nf, 0.012f);
            float nBack = numberText.coverage(nf, 0.0f);
            // Draws an outline in floor colour reaching 0.012 beyond the face.
            ShaderMath.lerpInto(out, floor, nFill);
            if (nBack > 0f) {
                mixPalette(ShaderMath.smoothstep(1.12f, 0.72f, y), lit, scratch);
                // Positive where stepping by (+0.008, +0.010) moves out of the glyph, which marks
                // the face edge on that side for the rim highlight.
                float highlight = numberText.sample(x + 0.008f, y + 0.010f) - nf;
                ShaderMath.lerpInto(scratch, rim, 0.55f * ShaderMath.smoothstep(0.0f, 0.012f, highlight));
                ShaderMath.lerpInto(out, scratch, nBack);

            }

            // F TOP: drop shadow, then the fill
            float textField = textText.sample(x, y);
            // The title's shadow is shifted by +0.006, +0.008 at half strength.
            ShaderMath.lerpInto(out, BLACK, 0.5f * textText.coverage(textText.sample(x - 0.006f, y - 0.008f), 0.006f));
            float back = textText.coverage(textField, 0f);
            if (back > 0f) {
                mixPalette(ShaderMath.smoothstep(0.42f, 0.20f, y), lit, scratch);
                ShaderMath.lerpInto(out, scratch, back);

            }
            vignette(x, y, out, 0.45f);
        }
    }

    /** BANNER: plate with a double frame, corner studs and the custom label. */
    static final class BannerSign extends ShaderMath.PixelShader {
        private final TextField textText = new TextField();
        private float[] plateDark;
        private float[] plateLight;
        private float[] border;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            // An empty label falls back to TEXT. Passing null lines makes configure fit the label
            // itself to the box.
            String labelText = label.isEmpty() ? "TEXT" : label;
            textText.configure(labelText, null, 0.5f, 0.80f, 0.74f, 1.12f, 0.10f, 0.0f, this.width, this.height, invWidth);
            plateDark = ShaderMath.scaleVec(startColor, 0.42f);
            plateLight = ShaderMath.lerpVec(startColor, WHITE, 0.14f);
            border = ShaderMath.lerpVec(endColor, WHITE, 0.45f);
        }

        @Override
        void sample(float x, float y, float[] out) {
            float flatten = 1.6f;
            // Ellipse distance from the plate centre, with y divided by 1.6. It lights the plate
            // from plateDark at the rim to plateLight in the middle.
            float radial = ShaderMath.length2((x - 0.5f) * 1.3f, (y - 0.80f) / flatten);
            float centerGlow = ShaderMath.smoothstep(0.75f, 0.0f, radial);
            out[0] = ShaderMath.mix(plateDark[0], plateLight[0], centerGlow);
            out[1] = ShaderMath.mix(plateDark[1], plateLight[1], centerGlow);
            out[2] = ShaderMath.mix(plateDark[2], plateLight[2], centerGlow);

            float sheen = (x - y * 0.6f) * 5f;
            // Faint diagonal sheen bands, 0.2 apart along x - 0.6y.
            ShaderMath.scaleInPlace(out, 0.95f + 0.05f * ShaderMath.smoothstep(0.30f, 0.50f, Math.abs(sheen - (float) Math.floor(sheen) - 0.5f)));
            // Very fine crosshatch texture, varying brightness by ±3%.
            ShaderMath.scaleInPlace(out, 0.97f + 0.03f * ShaderMath.sin(x * 400f) * ShaderMath.sin(y * 400f));

            float cornerRadius = 0.03f;
            float halfW = 0.435f, halfH = 0.735f;
            float dist = ShaderMath.boxSdf(x, y, 0.5f, 0.80f, halfW, halfH, cornerRadius);
            // Outer frame line of half width 0.008 on the plate edge. A second, fainter line sits
            // 0.030 inside it.
            float rim = Math.abs(dist) - 0.008f;
            ShaderMath.lerpInto(out, endColor, ShaderMath.edgeFalloff(rim, invWidth * 1.2f));
            ShaderMath.lerpInto(out, endColor, ShaderMath.edgeFalloff(Math.abs(dist + 0.030f) - 0.0025f, invWidth * 1.2f) * 0.8f);

            // abs mirrors the point into one quadrant, so a single diamond of radius 0.022 at
            // offset (0.375, 0.675) draws all four corner studs.
            float dx = Math.abs(x - 0.5f) - 0.375f;
            float dy = Math.abs(y - 0.80f) - 0.675f;
            float stud = Math.abs(dx) + Math.abs(dy) - 0.022f;
            ShaderMath.lerpInto(out, endColor, ShaderMath.edgeFalloff(stud, invWidth * 1.2f));

            // Label shadow shifted by +0.008, +0.012, then a dark outline 0.01 wide, then the
            // face.
            ShaderMath.lerpInto(out, BLACK, 0.45f * textText.coverage(textText.sample(x - 0.008f, y - 0.012f), 0.006f));
            float field = textText.sample(x, y);
            ShaderMath.lerpInto(out, plateDark, 0.9f * textText.coverage(field, 0.01f));
            float faceCover = textText.coverage(field, 0f);
            if (faceCover > 0f) {
                // Positive where stepping by (+0.004, +0.008) leaves the glyph. The face lightens
                // toward border along that edge.
                float highlight = textText.sample(x + 0.004f, y + 0.008f) - field;
                ShaderMath.copyVec3(scratch, endColor);
                ShaderMath.lerpInto(scratch, border, 0.6f * ShaderMath.smoothstep(-0.002f, 0.008f, highlight));
                ShaderMath.lerpInto(out, scratch, faceCover);

            }
            vignette(x, y, out, 0.30f);
        }

    }

    /**
     * BREACHED / RAID OR DIE: tilted label inside a tilted double frame, both
     * worn away by noise.
     */
    static final class WordSign extends ShaderMath.PixelShader {
        private static final float TILT = -0.20f;

        private final TextField textText = new TextField();
        private final String[] lines;

        /**
         * The lines are joined with spaces to form the cache key and are passed as given for
         * layout.
         */
        WordSign(String... lines) {
            this.lines = lines;
        }

        @Override
        protected void onSetup(int start, int end) {
            float padding = 0.11f;
            // The text uses the same TILT as the frame, so both lean together.
            textText.configure(String.join(" ", lines), lines, 0.5f, 0.80f, 0.68f, 0.44f, padding, TILT, this.width, this.height, invWidth);
        }

        @Override
        void sample(float x, float y, float[] out) {
            ShaderMath.scaleInto(out, startColor, 0.9f + 0.12f * ShaderMath.fbm2(x * 4f, y * 4f, 3));
            // tilted double frame around the label
            float rotation = TILT;
            float cos = (float) Math.cos(rotation), sin = (float) Math.sin(rotation);
            // The same rotation formulas as TextField.configure, so the frame's local axes match
            // the text's.
            float rdx = (x - 0.5f) * cos + (y - 0.80f) * sin;
            float rdy = -(x - 0.5f) * sin + (y - 0.80f) * cos;
            // Rounded plate of half size 0.41 by 0.30, radius 0.05, in the tilted frame.
            float plate = ShaderMath.boxSdf(rdx, rdy, 0f, 0f, 0.41f, 0.30f, 0.05f);
            // Union of two outline rings: half width 0.014 on the plate edge and 0.005 at 0.035
            // inside it.
            float gap = Math.min(Math.abs(plate) - 0.014f, Math.abs(plate + 0.035f) - 0.005f);

            float field = textText.sample(x, y);
            float letters = Math.max(textText.coverage(field, 0f), ShaderMath.edgeFalloff(gap, invWidth * 1.2f));
            // Large fbm patches plus fine speckles. The ink factor 1 - 0.8 × rubble reaches zero
            // once rubble is 1.25 or more.
            float rubble = ShaderMath.smoothstep(0.08f, 0.42f, ShaderMath.fbm2(x * 9f + 11f, y * 9f, 3)) + 0.5f * ShaderMath.smoothstep(0.50f, 0.85f, ShaderMath.gradientNoise2(x * 70f, y * 70f));
            ShaderMath.lerpInto(out, endColor, letters * ShaderMath.clamp01(1f - 0.8f * rubble));
            vignette(x, y, out, 0.40f);
        }
    }

    /**
     * EZ CLAP / CANNON GANG: rays behind a spiked badge with the outlined
     * label.
     */
    static final class PairSign extends ShaderMath.PixelShader {
        private final TextField textText = new TextField();
        private final String[] lines;
        private float[] color;
        private float[] scratch;

        PairSign(String... lines) {
            this.lines = lines;
        }

        @Override
        protected void onSetup(int start, int end) {
            float padding = 0.125f;
            textText.configure(String.join(" ", lines), lines, 0.5f, 0.80f, 0.60f, 0.40f, padding, -0.09f, this.width, this.height, invWidth);
            // color is a lightened start colour for the rays. The field named scratch holds a
            // fixed dark shade for the dots and outlines.
            color = ShaderMath.lerpVec(startColor, WHITE, 0.30f);
            scratch = ShaderMath.scaleVec(startColor, 0.14f);
        }

        @Override
        void sample(float x, float y, float[] out) {
            float angle = (float) Math.atan2(y - 0.80f, x - 0.5f);
            // Elliptical distance from the badge centre, with y scaled by 0.82.
            float checker = ShaderMath.length2(x - 0.5f, (y - 0.80f) * 0.82f);
            // sin(angle × 10) gives ten light and ten dark rays around the centre.
            float size = ShaderMath.smoothstep(-0.12f, 0.12f, ShaderMath.sin(angle * 10f));
            out[0] = ShaderMath.mix(startColor[0], color[0], size);
            out[1] = ShaderMath.mix(startColor[1], color[1], size);
            out[2] = ShaderMath.mix(startColor[2], color[2], size);

            float tile = 0.045f;
            float fieldX = x / tile, fieldY = y / tile;
            float cx = fieldX - (float) Math.floor(fieldX) - 0.5f;
            float cy = fieldY - (float) Math.floor(fieldY) - 0.5f;
            float d = ShaderMath.length2(cx, cy) * tile;
            // Dot grid with 0.045 cells. The dot radius grows from 0 at distance 0.45 to 0.02 at
            // 0.95.
            ShaderMath.lerpInto(out, scratch, 0.35f * ShaderMath.edgeFalloff(d - 0.02f * ShaderMath.smoothstep(0.45f, 0.95f, checker), invWidth * 1.2f));

            // Nine spikes per turn, with 6.2832 as one turn. floor keeps fi in [0, 1) for negative
            // angles too.
            float spoke = angle * 9f / 6.2832f;
            float fi = spoke - (float) Math.floor(spoke);
            // The radius is 0.33 midway between spoke boundaries and 0.40 on them, so the spike
            // tips fall on the boundaries.
            float radius = 0.33f + 0.07f * (Math.abs(fi - 0.5f) * 2f);
            float ring = checker - radius;
            // Dark outline 0.02 outside the badge, then the white badge itself.
            ShaderMath.lerpInto(out, scratch, ShaderMath.edgeFalloff(ring - 0.02f, invWidth * 1.2f));
            ShaderMath.lerpInto(out, WHITE, ShaderMath.edgeFalloff(ring, invWidth * 1.2f));

            float field = textText.sample(x, y);
            // Dark text outline grown by 0.02, then the face in endColor.
            ShaderMath.lerpInto(out, scratch, textText.coverage(field, 0.02f));

            float back = textText.coverage(field, 0f);
            ShaderMath.lerpInto(out, endColor, back);
            vignette(x, y, out, 0.30f);
        }

    }

    /** Darkens the edges of the sign. */
    private static void vignette(float x, float y, float[] out, float strength) {
        // Ellipse around (0.5, 0.80) with y normalised by 1.6 and stretched by 1.35. At the corner
        // (0, 0) it is about 0.92, so darkening there is nearly the full strength.
        float focus = ShaderMath.length2((x - 0.5f) * 1.25f, (y - 0.80f) / 1.6f * 1.35f);
        ShaderMath.scaleInPlace(out, 1f - strength * ShaderMath.smoothstep(0.42f, 0.95f, focus));
    }
}
