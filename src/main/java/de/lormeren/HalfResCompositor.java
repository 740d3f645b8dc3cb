package de.lormeren;

/**
 * Procedural textures and the helpers they share.
 */
final class HalfResCompositor {

    private static final float[] BLACK_VEC3 = {0f, 0f, 0f};
    private static final float[] WHITE_VEC3 = {1f, 1f, 1f};

    /** Reusable float buffer, reallocated when its size or key changes. */
    static final class BufferCache {
        float[] buffer;
        private long key;

        /**
         * Ensures the buffer exists, matches {@code width * height * channels}, and
         * was created for the current key (reallocates on change).
         *
         * @return {@code true} if the buffer must be repainted
         */
        boolean ensureBuffer(int width, int height, int start, int end, int channels) {
            // Height is not part of the key, so a change in height alone is caught only by the
            // length check on the next line. Any change of width, start or end yields a
            // new key and forces a repaint.
            long k = ((long) width << 48) ^ ((long) start << 24) ^ end;
            // The length is width * height * channels, for example 64 * 32 * 3 = 6144 floats.
            if (buffer == null || buffer.length != width * height * channels || k != key) {
                key = k;
                buffer = new float[width * height * channels];
                return true;
            }
            return false;
        }
    }

    /**
     * Retro sunset texture: sky gradient with stars, a striped sun and a
     * skyline silhouette above the horizon, a perspective grid floor below it.
     */
    static final class RaymarchingTexture
            extends ShaderMath.PixelShader {

        private static final float HORIZON_V = 1f;
        private static final float SUN_CENTER_U = 0.5f;
        private static final float SUN_CENTER_V = 0.66f;
        private static final float SUN_RADIUS = 0.3f;
        private static final float[] SUN_COLORS = ShaderMath.unpackColor(0xFFE85C);
        /** Skyline outline as {@code u, v} pairs. */
        private static final float[] HORIZON_POINTS = {-0.02f, 0.9f, 0.07f, 0.76f, 0.13f, 0.84f, 0.22f, 0.68f,
                0.31f, 0.86f, 0.38f, 0.93f, 0.44f, 1.0f, 0.56f, 1.0f, 0.62f, 0.92f, 0.7f, 0.8f, 0.76f, 0.88f,
                0.86f, 0.7f, 0.94f, 0.83f, 1.02f, 0.78f};

        private float[] bg;
        private float[] glow;
        private float[] soft;
        private float[] skylineGlow;
        private float[] skylineBody;
        /**
         * Shared scratch for drawSun and drawHorizon. Each fills it before use.
         */
        private final float[] rgb = new float[3]; // scratch colour
        private final float[] segmentParam = new float[1];

        @Override
        protected void onSetup(int start, int end) {
            // These colours are derived once per setup rather than per sample.
            this.bg = ShaderMath.scaleVec(this.startColor, 0.45f);
            this.glow = ShaderMath.lerpVec(this.startColor, this.endColor, 0.62f);
            this.soft = ShaderMath.lerpVec(this.endColor, WHITE_VEC3, 0.30f);
            this.skylineGlow = ShaderMath.adjustHsv(end, -0.4f, 0.85f, 1.25f);
            this.skylineBody = ShaderMath.scaleVec(this.startColor, 0.3f);
        }

        @Override
        void sample(float u, float v, float[] out) {
            // With HORIZON_V at 1, the sky is v < 1 and the floor is v >= 1.
            if (v < HORIZON_V) {
                // Vertical gradient + glow towards the horizon.
                float h = v / HORIZON_V;
                ShaderMath.copyVec3(out, this.bg);
                ShaderMath.lerpInto(out, this.startColor,
                        ShaderMath.smoothstep(0f, 0.6f, h));
                ShaderMath.lerpInto(out, this.glow,
                        ShaderMath.pow(ShaderMath.smoothstep(0.4f, 1f, h), 1.6f));
                // Sparse twinkling stars in the upper sky.
                int ix = (int) (u * 24f);
                int iy = (int) (v * 24f);
                if (v < 0.6f && ShaderMath.hashUnit(ix, iy) < 0.16f) {
                    float sx = ix + 0.1f + 0.8f * ShaderMath.hashUnit(ix + 7, iy);
                    float sy = iy + 0.1f + 0.8f * ShaderMath.hashUnit(ix, iy + 13);
                    float twinkle = 0.6f + 0.4f
                            * ShaderMath.sinLookup(this.amount * 0.12f
                            + ShaderMath.hashUnit(iy, ix) * 40f);
                    // Distance from the star's centre minus a 0.55-pixel radius. The (1 - v / 0.6)
                    // factor fades stars out towards v 0.6.
                    float d = ShaderMath.length2(u - sx / 24f, v - sy / 24f) - this.invWidth * 0.55f;
                    ShaderMath.addScaled(out, WHITE_VEC3,
                            ShaderMath.edgeFalloff(d, this.invWidth) * (1f - v / 0.6f) * twinkle);
                }

                // Sun disc with horizontal stripe gaps in its lower half,
                // shading from yellow to the end colour.
                drawSun(u, v, out);

                // Jagged skyline silhouette above the horizon.
                drawHorizon(u, v, out);
            } else {
                drawFloor(u, v, out);
            }

            // Hot horizon line.
            float glowH = Math.abs(v - HORIZON_V) * 46f;
            ShaderMath.addScaled(out, this.endColor, 0.55f / (1f + glowH * glowH));

            // Applied last so it darkens the sky, the floor and the horizon glow alike.
            CosmeticShaders.applyVignette(u, v, out, 0.30f);
        }

        private void drawSun(float u, float v, float[] out) {

            float sd = ShaderMath.length2(u - SUN_CENTER_U, v - SUN_CENTER_V);
            float sglow = Math.max(0f, sd - SUN_RADIUS) * 7f;
            ShaderMath.addScaled(out, this.endColor,
                    0.40f / (1f + sglow * sglow)
                            * ShaderMath.smoothstep(1.02f, 0.85f, v));
            float sa = ShaderMath.edgeFalloff(sd - SUN_RADIUS, this.invWidth * 1.4f);
            if (sa > 0f) {
                // Maps the sun's vertical extent (centre 0.66, radius 0.3, so v from 0.36 to 0.96)
                // onto sh from 0 to 1.
                float sh = (v - 0.36f) / 0.6f;
                // Stripes repeat every 0.066 in v and scroll with amount. f is the position within
                // one stripe period, from 0 to 1.
                float fw = (v + this.amount * 0.0016f) / 0.066f;
                float f = fw - (float) Math.floor(fw);
                // Gap width is 0 above sh 0.42 and grows to 0.10 + 0.42 = 0.52 of a period at the
                // bottom of the disc.
                float bw = ShaderMath.smoothstep(0.42f, 0.56f, sh)
                        * (0.10f + 0.42f *
                        ShaderMath.smoothstep(0.42f, 1f, sh));
                // bm is 0 inside a gap and reaches 1 at bw + 0.14. The upper part of the disc (sh
                // < 0.42) has no gaps.
                float bm = sh < 0.42f
                        ? 1f
                        : ShaderMath.smoothstep(bw, bw + 0.14f, f);
                // The 1.25 factor makes the sun brighter than its source colours.
                this.rgb[0] = ShaderMath.mix(SUN_COLORS[0], this.endColor[0], ShaderMath.smoothstep(0.1f, 0.95f, sh)) * 1.25f;
                this.rgb[1] = ShaderMath.mix(SUN_COLORS[1], this.endColor[1], ShaderMath.smoothstep(0.1f, 0.95f, sh)) * 1.25f;
                this.rgb[2] = ShaderMath.mix(SUN_COLORS[2], this.endColor[2], ShaderMath.smoothstep(0.1f, 0.95f, sh)) * 1.25f;
                ShaderMath.lerpInto(out, this.rgb, sa * bm);
            }
        }
        // Stadtsilhouette am Horizont: gezackte Kante mit glühendem Saum
        // und Dunst nahe der Linie.

        private void drawHorizon(float u, float v, float[] out) {

            // The lowest outline point is at v 0.68, and the glow reaches only 0.03 above the
            // outline, so nothing is drawn above 0.64.
            if (v < 0.64f) {
                return;
            }
            // 9 exceeds any distance in texture space. edgeY stays at the horizon wherever no
            // segment covers u.
            float dist = 9f;
            float edgeY = 1f;
            // Steps over (u, v) pairs; each pass handles the segment from point i/2 to the next
            // point. With 14 points this gives 13 segments.
            for (int i = 0; i + 3 < HORIZON_POINTS.length; i += 2) {
                // Segment index 12 joins (0.44, 1.0) and (0.56, 1.0), both on the horizon.
                if (i == 12) {
                    continue; // Lücke: unter der Sonne gibt es keine Silhouette
                }
                float sd = ShaderMath.segmentDistance(u, v,
                        HORIZON_POINTS[i], HORIZON_POINTS[i + 1],
                        HORIZON_POINTS[i + 2], HORIZON_POINTS[i + 3], this.segmentParam);
                dist = Math.min(dist, sd);
                // The half-open range lets only one segment set edgeY at a shared endpoint. The
                // end points at -0.02 and 1.02 cover the full 0 to 1 width.
                if (u >= HORIZON_POINTS[i] && u < HORIZON_POINTS[i + 2]) {
                    float k = (u - HORIZON_POINTS[i])
                            / (HORIZON_POINTS[i + 2] - HORIZON_POINTS[i]);
                    edgeY = ShaderMath.mix(HORIZON_POINTS[i + 1],
                            HORIZON_POINTS[i + 3], k);
                }
                // Vertical building edges from each outline point down to the horizon.
                float f1 = ShaderMath.segmentDistance(u, v,
                        HORIZON_POINTS[i], HORIZON_POINTS[i + 1],
                        HORIZON_POINTS[i], 1f, null);
                float f2 = ShaderMath.segmentDistance(u, v,
                        HORIZON_POINTS[i + 2], HORIZON_POINTS[i + 3],
                        HORIZON_POINTS[i + 2], 1f, null);
                // The 0.004 offset keeps these edge lines dimmer than the outline itself.
                dist = Math.min(dist, Math.min(f1, f2) + 0.004f);
            }
            // The body is filled where v lies below the outline (edgeY - v < 0) and fades over 1.2
            // pixels.
            float body = ShaderMath.edgeFalloff(edgeY - v, this.invWidth * 1.2f);
            if (body > 0f) {
                // Shade runs from 0.70 at the outline to 1.30 at the horizon.
                float shade = 0.70f + 0.6f
                        * ShaderMath.smoothstep(edgeY, 1f, v);
                ShaderMath.scaleInto(this.rgb, this.skylineBody, shade);
                ShaderMath.lerpInto(out, this.rgb, body);
            }
            if (v > edgeY - 0.03f) {
                float ghot = dist * 150f;
                float gwide = dist * 26f;
                float gstr = 0.85f / (1f + ghot * ghot) + 0.2f / (1f + gwide * gwide);
                float sky = v > edgeY - 0.004f
                        ? 1f
                        : ShaderMath.smoothstep(0.03f, 0f, edgeY - v);
                ShaderMath.addScaled(out, this.skylineGlow, gstr * sky);
            }
        }
        // Perspektivisches Retro-Grid unterhalb des Horizonts: die Linien
        // werden zum Horizont hin ausgeblendet.

        private void drawFloor(float u, float v, float[] out) {

            // The reflection has faded out completely 0.55 below the horizon.
            float reflectionFadeDepth = 0.55f;
            float d = v - HORIZON_V;
            // Dark floor: the sky base colour, darkened.
            ShaderMath.copyVec3(out, this.bg);
            ShaderMath.scaleInPlace(out, 0.55f);
            // Reflected sun glow around the centre, fading away from the horizon.
            float fu = (u - 0.5f) / 0.30f;
            ShaderMath.addScaled(out, this.endColor,
                    0.22f / (1f + fu * fu * fu * fu)
                            * ShaderMath.smoothstep(reflectionFadeDepth, 0f, d));
            // Perspective grid:
            // px = (u - .5)/(d + .012)*4.9; py = 3.1/(d + .012) + amount*0.05.
            float den = d + 0.012f;
            float pxg = (u - 0.5f) / den * 4.9f;
            float pyg = 3.1f / den + this.amount * 0.05f;
            // Converts the distance to the nearest grid line from grid space back to texture
            // space. Across the line it divides by 4.9 / den; along the depth it divides by the
            // derivative of 3.1 / den, which is 3.1 / den squared.
            float tx = Math.abs(pxg - Math.round(pxg)) * den / 4.9f;
            float tz = Math.abs(pyg - Math.round(pyg)) * den * den / 3.1f;
            float gd = Math.min(tx, tz);
            float aa = this.invWidth * 0.9f;
            float pa = gd / aa;
            float near = 1f / (1f + pa * pa);         // sharp line core
            float fg = gd * 60f;
            float far = 0.12f / (1f + fg * fg); // soft halo around the lines
            // den squared / 3.1 is the screen spacing of depth lines. Lines fade out where this
            // falls below about 1.2 to 5 pixels, near the horizon.
            float front = ShaderMath.smoothstep(this.invWidth * 1.2f, this.invWidth * 5f, den * den / 3.1f);
            ShaderMath.addScaled(out, this.soft, (near + far) * front);
        }

    }

    /**
     * Texture with a large glowing disc, Bézier strokes and drifting squashed
     * rings. The static background is baked once per size and colours in {@code onSetup};
     * every sample only draws the few moving rings on top of it.
     */
    static final class RippleLayer
            extends ShaderMath.PixelShader {

        private static final float WAVE_CENTER_U = 0.64f;

        private static final float WAVE_CENTER_V = 1.02f;

        private static final float WAVE_RADIUS = 0.31f;

        /**
         * {@code x0, y0, x1, y1, x2, y2, widthStart, widthEnd}: quadratic Bézier
         * strokes whose width is interpolated along the curve.
         */
        private static final float[][] BLOBS = {
                {-0.06f, 0.05f, 0.42f, 0.15f, 0.99f, 0.52f, 0.026f, 0.006f},
                {0.20f, 0.105f, 0.31f, 0.30f, 0.22f, 0.52f, 0.011f, 0.003f},
                {0.44f, 0.195f, 0.60f, 0.11f, 0.78f, 0.09f, 0.011f, 0.003f},
                {0.62f, 0.285f, 0.63f, 0.46f, 0.50f, 0.62f, 0.010f, 0.003f},
                {0.80f, 0.395f, 0.90f, 0.35f, 1.03f, 0.30f, 0.008f, 0.003f},
                {0.30f, 0.310f, 0.38f, 0.36f, 0.42f, 0.44f, 0.005f, 0.002f},};
        /** {@code cx, cy, radius, phase} of the static rings. */
        private static final float[][] RINGS = {
                {0.090f, 0.060f, 0.050f, 0.20f}, {0.170f, 0.130f, 0.042f, 1.00f},
                {0.250f, 0.100f, 0.055f, 0.50f}, {0.330f, 0.190f, 0.045f, 2.00f},
                {0.400f, 0.150f, 0.050f, 1.30f}, {0.470f, 0.250f, 0.040f, 0.70f},
                {0.550f, 0.220f, 0.055f, 0.10f}, {0.640f, 0.330f, 0.045f, 1.70f},
                {0.720f, 0.310f, 0.050f, 0.90f}, {0.800f, 0.440f, 0.042f, 2.40f},
                {0.880f, 0.400f, 0.055f, 0.40f}, {0.950f, 0.500f, 0.045f, 1.10f},
                {0.270f, 0.270f, 0.045f, 0.30f}, {0.230f, 0.400f, 0.050f, 1.50f},
                {0.220f, 0.530f, 0.055f, 0.80f}, {0.610f, 0.120f, 0.045f, 2.10f},
                {0.790f, 0.080f, 0.055f, 0.60f}, {0.700f, 0.110f, 0.035f, 1.90f},
                {0.600f, 0.460f, 0.045f, 1.20f}, {0.500f, 0.630f, 0.055f, 0.20f},
                {0.550f, 0.550f, 0.035f, 2.60f}, {0.910f, 0.330f, 0.045f, 0.90f},
                {0.420f, 0.450f, 0.045f, 1.60f}, {0.030f, 0.140f, 0.040f, 2.20f},};
        /**
         * Counts the moving rings only; the 24 static RINGS are baked into the background.
         */
        private static final int RING_COUNT = 16;
        private static final float[] blobPalette = ShaderMath.unpackColor(0x2B1B1C);
        private static final float[] blobTint = ShaderMath.unpackColor(0x8A6A66);
        /** {@code #FFE08A}: colour of the bright lines on the static rings. */
        private static final float[] ringPalette = ShaderMath.unpackColor(0xFFE08A);
        private float[] sky;
        private float[] rimColor;
        private float[] shadeA;
        private float[] shadeB;
        // Per moving ring: x, y, cos, sin, squash, radius.
        private final float[] ringData = new float[RING_COUNT * 6];
        // baked background, one RGB triple per pixel
        private float[] tileCache;
        private int cachedStart;
        private int cachedEnd;
        private int cachedWidth;
        private final float[] scratchPair = new float[2];
        private final float[] tmpRgb = new float[3]; // scratch
        private final float[] tmpRgb2 = new float[3]; // scratch

        @Override
        protected void onSetup(int start, int end) {
            this.sky = ShaderMath.scaleVec(this.startColor, 0.60f);
            this.rimColor = ShaderMath.lerpVec(
                    ShaderMath.lerpVec(this.endColor, WHITE_VEC3, 0.80f),
                    this.startColor, 0.12f);
            this.shadeA = ShaderMath.adjustHsv(
                    end, -0.03f, 1.6f, 0.7f);
            this.shadeB = ShaderMath.lerpVec(
                    this.endColor, WHITE_VEC3, 0.65f);
            // The background is baked only when the size or the colours change. Changes to amount
            // never rebuild it, so everything animated must be drawn in sample.
            if (this.tileCache == null
                    || this.tileCache.length != this.width * this.height * 3
                    || this.cachedWidth != this.width
                    || this.cachedStart != start
                    || this.cachedEnd != end) {
                this.tileCache = new float[this.width * this.height * 3];
                this.cachedWidth = this.width;
                this.cachedStart = start;
                this.cachedEnd = end;
                for (int y = 0; y < this.height; y++) {
                    for (int x = 0; x < this.width; x++) {
                        // Samples pixel centres. Both axes are scaled by invWidth, so v spans
                        // height / width.
                        drawBackground((x + 0.5f) * this.invWidth,
                                (y + 0.5f) * this.invWidth, this.tmpRgb);
                        int i = (y * this.width + x) * 3;
                        this.tileCache[i] = this.tmpRgb[0];
                        this.tileCache[i + 1] = this.tmpRgb[1];
                        this.tileCache[i + 2] = this.tmpRgb[2];
                    }
                }
            }
            // Moving rings: position, orientation and squash from per-ring hashes;
            // the rings drift over time and wrap around.
            for (int i = 0; i < RING_COUNT; i++) {
                // Radius from 0.014 to 0.030. Larger rings also drift faster.
                float maxRadius = 0.014f + 0.016f * ShaderMath.hashUnit(i, 5);
                float speed = 0.0032f + 0.0035f * ShaderMath.hashUnit(i, 2) + maxRadius * 0.06f;
                // Wraps into [-0.12, 1.73), so each ring enters and leaves beyond the visible 0 to
                // 1 range.
                float u = (ShaderMath.hashUnit(i, 3) * 1.85f + this.amount * speed) % 1.85f - 0.12f;
                float v = ShaderMath.hashUnit(i, 1) * 1.1f - 0.12f + 0.12f * u
                        + 0.05f * ShaderMath.sin(this.amount * (0.02f + 0.02f * ShaderMath.hashUnit(i, 4)) + i * 1.9f);
                // Even rings spin one way and odd rings the other. The "+ i" term spreads their
                // start angles.
                float angle = this.amount * (0.03f + 0.04f * ShaderMath.hashUnit(i, 6))
                        * (i % 2 == 0 ? 1f : -1f)
                        + i;
                this.ringData[i * 6] = u;
                this.ringData[i * 6 + 1] = v;
                this.ringData[i * 6 + 2] = ShaderMath.cos(angle);
                this.ringData[i * 6 + 3] = ShaderMath.sin(angle);
                // Squash ranges from 0.3 to 1.0 and scales the ring's minor axis.
                this.ringData[i * 6 + 4] = 0.3f
                        + 0.7f * Math.abs(ShaderMath.sin(this.amount * (0.05f + 0.04f * ShaderMath.hashUnit(i, 7)) + i * 1.3f));
                this.ringData[i * 6 + 5] = maxRadius;
            }
        }

        /** Static background, baked once per size and colours in {@code onSetup}. */
        private void drawBackground(float u, float v, float[] out) {

            ShaderMath.copyVec3(out, this.sky);
            // The gradient reaches the full start colour only at v 1.4, below the bottom edge.
            ShaderMath.lerpInto(out, this.startColor, ShaderMath.smoothstep(0f, 1.4f, v));
            float d = ShaderMath.length2(u - WAVE_CENTER_U, v - WAVE_CENTER_V);
            float glow = Math.max(0f, d - WAVE_RADIUS) * 4.5f;
            ShaderMath.addScaled(out, this.rimColor, 0.30f / (1f + glow * glow));
            // Inside the disc: the rim colour, modulated by fbm noise and
            // darkened towards its edge.
            float wave = ShaderMath.edgeFalloff(d - WAVE_RADIUS, this.invWidth * 1.4f);
            if (wave > 0f) {
                float val = 1.05f
                        - 0.20f * ShaderMath.smoothstep(-0.15f, 0.5f,
                        ShaderMath.fbm2(u * 4.2f + 2f, v * 4.2f, 4))
                        - 0.12f * ShaderMath.smoothstep(WAVE_RADIUS * 0.5f, WAVE_RADIUS, d);
                out[0] += (this.rimColor[0] * val - out[0]) * wave;
                out[1] += (this.rimColor[1] * val - out[1]) * wave;
                out[2] += (this.rimColor[2] * val - out[2]) * wave;
            } else if (v < 0.9f) {
                // Sparse sparkles outside the disc.
                int ix = (int) (u * 22f);
                int iy = (int) (v * 22f);
                if (ShaderMath.hashUnit(ix, iy) < 0.14f) {
                    float sx = ix + 0.1f + 0.8f * ShaderMath.hashUnit(ix + 7, iy);
                    float sy = iy + 0.1f + 0.8f * ShaderMath.hashUnit(ix, iy + 13);
                    float sd = ShaderMath.length2(u - sx / 22f, v - sy / 22f) - this.invWidth * 0.5f;
                    ShaderMath.addScaled(out, WHITE_VEC3,
                            ShaderMath.edgeFalloff(sd, this.invWidth)
                                    * (0.3f + 0.5f * ShaderMath.hashUnit(iy, ix)));
                }
            }
            // Every blob stroke and static ring lies above v 0.75: the deepest stroke ends at
            // 0.62, and the lowest ring reaches 0.63 + 0.055.
            if (v < 0.75f) {
                drawBlobs(u, v, out);
                drawRings(u, v, out);
            }
        }

        @Override
        void sample(float u, float v, float[] out) {
            // The clamp keeps an index at the far edge inside the cache.
            int row = Math.min(this.height - 1, (int) (v / this.invWidth));
            int column = Math.min(this.width - 1, (int) (u / this.invWidth));
            int i = (row * this.width + column) * 3;
            out[0] = this.tileCache[i];
            out[1] = this.tileCache[i + 1];
            out[2] = this.tileCache[i + 2];
            // The moving rings are drawn on top of the baked background.
            for (int ringIdx = 0; ringIdx < RING_COUNT; ringIdx++) {
                float du = u - this.ringData[ringIdx * 6];
                float dv = v - this.ringData[ringIdx * 6 + 1];
                float rr = this.ringData[ringIdx * 6 + 5];
                // The box half-size rr bounds the rotated ellipse, whose semi-axes are rr and at
                // most 0.62 * rr.
                if (du > rr || du < -rr || dv > rr || dv < -rr) {
                    continue; // outside the ring's bounding box
                }
                float lx = du * this.ringData[ringIdx * 6 + 2] + dv * this.ringData[ringIdx * 6 + 3];
                float ly = -du * this.ringData[ringIdx * 6 + 3] + dv * this.ringData[ringIdx * 6 + 2];
                float ndx = lx / rr;
                float ndy = ly / (rr * 0.62f * this.ringData[ringIdx * 6 + 4]);
                // Scaling by rr * 0.6 brings the normalised distance back near texture units, so
                // the 1.3-pixel falloff stays roughly constant.
                float sdf = (ShaderMath.length2(ndx, ndy) - 1f) * rr * 0.6f;
                float band = ShaderMath.edgeFalloff(sdf, this.invWidth * 1.3f);
                if (band <= 0f) {
                    continue;
                }
                // Gradient across the ring along its rotated x axis.
                float grad = ShaderMath.smoothstep(-1f, 1f, ndx);
                this.tmpRgb[0] = ShaderMath.mix(this.endColor[0], this.shadeB[0], grad);
                this.tmpRgb[1] = ShaderMath.mix(this.endColor[1], this.shadeB[1], grad);
                this.tmpRgb[2] = ShaderMath.mix(this.endColor[2], this.shadeB[2], grad);
                // Rings of radius 0.014 blend at 0.55; rings of 0.03 and above blend fully.
                ShaderMath.lerpInto(out, this.tmpRgb,
                        band * (0.55f + 0.45f * ShaderMath.smoothstep(0.014f, 0.03f, rr)));
            }
            CosmeticShaders.applyVignette(u, v, out, 0.34f);
        }

        // Bézier-Striche mit Farbverlauf quer zum Strich.
        private void drawBlobs(float u, float v, float[] out) {

            for (float[] b : BLOBS) {
                float dist = ShaderMath.quadraticBezierDistance(u, v,
                        b[0], b[1], b[2], b[3], b[4], b[5], 12, this.scratchPair);
                // The stroke width is interpolated between the start and end widths by the
                // position along the curve written to scratchPair[0].
                float halfWidth = ShaderMath.mix(b[6], b[7], this.scratchPair[0]);
                float edge = ShaderMath.edgeFalloff(dist - halfWidth, this.invWidth * 1.2f);
                if (edge <= 0f) {
                    continue;
                }
                // Vorzeichenbehafteter Abstand quer zum Strich.
                float across = this.scratchPair[1] > 0f ? dist : -dist;
                float t = ShaderMath.clamp01(across / halfWidth * 0.5f + 0.5f); // 0 und 1 an den beiden Rändern
                // Squaring t keeps most of the stroke dark and lightens only the far side.
                this.tmpRgb2[0] = ShaderMath.mix(blobPalette[0], blobTint[0] * this.rimColor[0], t * t);
                this.tmpRgb2[1] = ShaderMath.mix(blobPalette[1], blobTint[1] * this.rimColor[1], t * t);
                this.tmpRgb2[2] = ShaderMath.mix(blobPalette[2], blobTint[2] * this.rimColor[2], t * t);
                float grain = ShaderMath.gradientNoise2(u * 90f, v * 30f); // feine Schlieren
                ShaderMath.scaleInPlace(this.tmpRgb2,
                        0.85f + 0.30f * grain);
                ShaderMath.lerpInto(out, this.tmpRgb2, edge);
            }
        }
        // Static rings: wobbly discs with a dark outline, a lighter edge and a
        // broken bright line near the centre.

        private void drawRings(float u, float v, float[] out) {

            for (float[] p : RINGS) {
                float lu = u - p[0];
                float lv = v - p[1];
                float r = p[2];
                // The 0.01 margin beyond the radius leaves room for the outline shadow, which
                // reaches up to 0.012 past the inset.
                if (lu > r + 0.01f || lu < -r - 0.01f
                        || lv > r + 0.01f || lv < -r - 0.01f) {
                    continue;
                }
                float dist = ShaderMath.length2(lu, lv);
                float ang = (float) Math.atan2(lv, lu);
                // |cos(2.5x)| repeats every 0.4 pi, which gives exactly 5 lobes per turn. The
                // wobble therefore meets itself seamlessly where atan2 wraps from pi to -pi.
                float wob = Math.abs(ShaderMath.cos((ang + p[3]) * 2.5f));
                // The inset runs from 0.5 * r where wob is 0 to 0.91 * r where wob is 1. The 0.09
                // notch at the lobe tips pulls the peaks in slightly.
                float inset = r * (0.5f +
                        0.5f
                                * ShaderMath.pow(wob, 0.5f)
                                - 0.09f * ShaderMath.smoothstep(0.93f, 1f, wob));
                float edge = ShaderMath.edgeFalloff(dist - inset, this.invWidth * 1.2f);
                // Thin dark outline just outside the ring.
                float shadow = 0.30f *
                        ShaderMath.smoothstep(0.012f, 0f, dist - inset)
                        * (1f - edge);
                // This is applied before the edge test, so the outline also darkens pixels just
                // outside the ring, where edge is 0.
                ShaderMath.scaleInPlace(out, 1f - shadow);
                if (edge <= 0f) {
                    continue;
                }
                float t = dist / r;
                this.tmpRgb2[0] = ShaderMath.mix(this.shadeA[0], this.endColor[0], ShaderMath.smoothstep(0.1f, 0.45f, t));
                this.tmpRgb2[1] = ShaderMath.mix(this.shadeA[1], this.endColor[1], ShaderMath.smoothstep(0.1f, 0.45f, t));
                this.tmpRgb2[2] = ShaderMath.mix(this.shadeA[2], this.endColor[2], ShaderMath.smoothstep(0.1f, 0.45f, t));
                ShaderMath.lerpInto(this.tmpRgb2, this.shadeB,
                        ShaderMath.smoothstep(0.4f, 1f, t));
                // darker where the outline dips inwards
                ShaderMath.scaleInPlace(this.tmpRgb2, 0.74f + 0.26f * ShaderMath.smoothstep(0f, 0.5f, wob));
                // Bright line at 20% of the radius, broken into arcs.
                float ring = Math.abs(t - 0.2f);
                // |sin(4 * ang)| has 8 humps per turn, so the bright line breaks into 8 arcs. The
                // phase offsets them per ring.
                ShaderMath.lerpInto(this.tmpRgb2, ringPalette,
                        ShaderMath.smoothstep(0.07f, 0.02f, ring)
                                * ShaderMath.smoothstep(0.3f, 0.8f,
                                Math.abs(ShaderMath.sin(ang * 4f + p[3]))));
                ShaderMath.lerpInto(out, this.tmpRgb2, edge);
            }
        }

    }

}
