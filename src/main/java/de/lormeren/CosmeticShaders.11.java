package de.lormeren;

/**
 * Each nested shader fills rgb per sample, and each ends by calling applyVignette, so the vignette
 * always acts on the finished colour.
 */
final class CosmeticShaders {
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};
    private static final float[] BLACK = {0.0f, 0.0f, 0.0f};

    /**
     * Per-pixel work that does not animate is baked into a 4-float-per-texel buffer in onSetup.
     * The animated iris, pupil and highlights are added in sample.
     */
    static final class DragonEyeScene extends ShaderMath.PixelShader {
        private static final float CENTER_X = 0.50f;
        private static final float CENTER_Y = 0.78f;
        private static final float COS_ROT = (float) Math.cos(-0.16);
        private static final float SIN_ROT = (float) Math.sin(-0.16);
        private static final float RADIUS = 0.47f;
        private static final float QUARTER = 0.25f;
        private static final float RIM_RADIUS = 0.275f;
        private static final float RIM_HALF_WIDTH = 0.235f;

        /**
         * Upper lid curve. It is zero wherever |x| >= RADIUS. At x = 0 it gives 0.25.
         */
        private static float rimGlow(float x) {
            return QUARTER * ShaderMath.pow(Math.max(0.0f, 1.0f - square(x / RADIUS)), 0.75f);
        }

        /**
         * Lower lid curve. It peaks at 0.18 at x = 0 and is zero for |x| >= RADIUS.
         */
        private static float sideGlow(float x) {
            return 0.18f * ShaderMath.pow(Math.max(0.0f, 1.0f - square(x / RADIUS)), 0.9f);
        }

        private float[] baseColor;
        private float[] accentColor;
        private float wobble;
        private float pulse;
        private final BufferCache buffer = new BufferCache();
        private final float[] scratch = new float[3];
        private final int[] cellCoords = new int[2];

        @Override
        protected void onSetup(int texW, int texH) {
            baseColor = ShaderMath.lerpVec(endColor, WHITE, 0.60f);
            accentColor = ShaderMath.adjustHsv(texH, -0.07f, 1.15f, 0.4f);
            wobble = 0.020f + 0.034f * (0.5f + 0.5f * ShaderMath.sinLookup(amount * 0.035f));
            pulse = ShaderMath.sinLookup(amount * 0.06f);

            // Baking happens only when ensureBuffer returns true. wobble and pulse are recomputed
            // on every call and are only read in sample.
            if (buffer.ensureBuffer(width, height, texW, texH, 4)) {
                float[] pixel = new float[4];
                float[] shade = ShaderMath.scaleVec(startColor, 0.16f);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        float x = (col + 0.5f) * invWidth;
                        // Both axes are scaled by invWidth so texels stay square. y therefore runs
                        // to height * invWidth rather than to 1.
                        float y = (row + 0.5f) * invWidth;
                        // rotate into the eye's local frame
                        float rx = (x - CENTER_X) * COS_ROT + (y - CENTER_Y) * SIN_ROT;
                        float ry = -(x - CENTER_X) * SIN_ROT + (y - CENTER_Y) * COS_ROT;
                        // Positive only between the two lids. At rx = 0 that is -0.25 < ry < 0.18.
                        // At |rx| >= 0.47 it is min(ry, -ry) <= 0, so the shape closes there.
                        float body = Math.min(ry + rimGlow(rx), sideGlow(rx) - ry);
                        float cell = ShaderMath.voronoi(x * 8.5f + 0.3f, y * 8.5f, cellCoords);
                        ShaderMath.scaleInto(pixel, startColor,
                                (0.5f + 0.6f * ShaderMath.hashUnit(cellCoords[0], cellCoords[1]))
                                        * (0.5f + 0.85f * ShaderMath.smoothstep(0.0f, 0.3f, cell)));
                        ShaderMath.scaleInPlace(pixel, ShaderMath.smoothstep(0.0f, 0.045f, cell)
                                * (0.95f + 0.1f * ShaderMath.gradientNoise2(x * 40, y * 40)));
                        ShaderMath.scaleInPlace(pixel, 1.15f - 0.5f * ShaderMath.smoothstep(0, 1, x * 0.4f + y / 1.6f * 0.6f));
                        // Darkens toward the lid edge, at full strength below the centre line (ry
                        // < 0) and at half strength above it.
                        ShaderMath.scaleInPlace(pixel, 1.0f - 0.5f * ShaderMath.smoothstep(0.2f, 0.02f, -body)
                                * (ry < 0 ? 1.0f : 0.5f));
                        ShaderMath.lerpInto(pixel, shade, ShaderMath.smoothstep(0.055f, 0.010f, -body));
                        if (ry > 0) {
                            // Thin white line just inside the lid boundary, only on the ry > 0
                            // side.
                            ShaderMath.addScaled(pixel, WHITE, 0.07f * ShaderMath.smoothstep(0.012f, 0.004f, Math.abs(body + 0.014f)));
                        }
                        // the alpha channel stores the signed shape distance
                        pixel[3] = body;
                        // Row-major layout, with texel (col, row) at offset (row * width + col) *
                        // 4.
                        System.arraycopy(pixel, 0, buffer.buffer, (row * width + col) * 4, 4);
                    }
                }
            }
        }

        @Override
        void sample(float x, float y, float[] rgb) {
            // Clamps to the last row and column so coordinates at the far edge still index inside
            // the buffer.
            int index = (Math.min(height - 1, (int) (y / invWidth)) * width
                    + Math.min(width - 1, (int) (x / invWidth))) * 4;
            rgb[0] = buffer.buffer[index];
            rgb[1] = buffer.buffer[index + 1];
            rgb[2] = buffer.buffer[index + 2];
            float alpha = buffer.buffer[index + 3];
            float rx = (x - CENTER_X) * COS_ROT + (y - CENTER_Y) * SIN_ROT;
            float ry = -(x - CENTER_X) * SIN_ROT + (y - CENTER_Y) * COS_ROT;
            ShaderMath.addScaled(rgb, endColor,
                    (0.20f + 0.05f * pulse) * ShaderMath.exp(-ShaderMath.length2(rx, ry * 1.5f) * 4.5f));
            // Uses the baked lid distance from alpha. Iris, pupil and highlights are painted only
            // where this is positive.
            float edge = ShaderMath.edgeFalloff(-alpha, invWidth * 1.3f);
            if (edge > 0) {
                float len = ShaderMath.length2(rx, ry);
                // norm < 1 means inside the iris disc. Outside it, a flat 22% of accentColor is
                // used instead.
                float norm = len / RIM_RADIUS;
                if (norm < 1.0f) {
                    // The 0.0001 floor keeps the direction finite at the exact iris centre.
                    float nx = rx / Math.max(len, 0.0001f);
                    float ny = ry / Math.max(len, 0.0001f);
                    float glowA = 0.5f + 0.5f
                            * ShaderMath.gradientNoise3(nx * 5 + 9, ny * 5, len * 7);
                    float glowB = 0.82f + 0.18f
                            * ShaderMath.gradientNoise3(nx * 16, ny * 16, len * 3 + 4);
                    ShaderMath.copyVec3(scratch, baseColor);
                    ShaderMath.lerpInto(scratch, endColor,
                            ShaderMath.smoothstep(0.12f, 0.55f, norm));
                    ShaderMath.lerpInto(scratch, accentColor,
                            ShaderMath.smoothstep(0.5f, 1.0f, norm));
                    ShaderMath.scaleInPlace(scratch, (0.5f + 0.8f * glowA) * glowB
                            * (1.0f + 0.10f * pulse)
                            * (1.0f - 0.78f * ShaderMath.smoothstep(0.84f, 1.0f, norm)));
                } else {
                    ShaderMath.scaleInto(scratch, accentColor, 0.22f);
                }
                // Slit pupil. Its half-width is wobble at ry = 0 and narrows to zero at |ry| =
                // RIM_HALF_WIDTH. Outside that band tilt is 1, so no pupil is drawn. For example,
                // wobble 0.04 at ry = 0 puts |rx| < 0.04 inside.
                float tilt = Math.abs(ry) < RIM_HALF_WIDTH
                        ? Math.abs(rx) - wobble * (1.0f - square(ry / RIM_HALF_WIDTH))
                        : 1.0f;
                ShaderMath.scaleInPlace(scratch,
                        1.0f - 0.55f * ShaderMath.smoothstep(0.035f, 0.0f, tilt));
                ShaderMath.lerpInto(scratch, BLACK,
                        ShaderMath.edgeFalloff(tilt, invWidth * 1.5f));
                // Shades the upper part of the eye under the upper lid. Where ry + rimGlow(rx) is
                // 0 the factor is 0.4, and it reaches 1 by 0.15.
                ShaderMath.scaleInPlace(scratch,
                        0.4f + 0.6f * ShaderMath.smoothstep(0.0f, 0.15f, ry + rimGlow(rx)));
                // Large catch-light of radius 0.040, up and to the left of centre.
                ShaderMath.addScaled(scratch, WHITE, 0.95f
                        * ShaderMath.edgeFalloff(
                                ShaderMath.length2(rx + 0.105f, (ry + 0.085f) * 1.3f) - 0.040f,
                                invWidth * 1.5f));
                // Small second catch-light of radius 0.014, on the opposite side.
                ShaderMath.addScaled(scratch, WHITE, 0.60f
                        * ShaderMath.edgeFalloff(
                                ShaderMath.length2(rx - 0.085f, ry - 0.060f) - 0.014f,
                                invWidth * 1.5f));
                // Blending by edge rather than replacing lets the eye fade in over the lid
                // boundary.
                ShaderMath.lerpInto(rgb, scratch, edge);
            }
            CosmeticShaders.applyVignette(x, y, rgb, 0.35f);
        }
    }

    static final class BlobShader extends ShaderMath.PixelShader {
        private static final float CENTER_X = 0.54f;
        private static final float CENTER_Y = 0.58f;
        private static final float RADIUS = 0.31f;

        private static float ridgeHeight(float x) {
            return 1.27f - 0.085f * ShaderMath.sin(x * 2.6f + 0.4f)
                    - 0.020f * ShaderMath.gradientNoise2(x * 7, 2);
        }

        private float shapeDistance(float x, float y) {
            float edge = ShaderMath.edgeFalloff(ridgeHeight(x)
                    - 0.014f * Math.max(0.0f, ShaderMath.gradientNoise2(x * 90, 5)) - y, invWidth * 1.2f);
            // Every RIDGE_TABLE segment lies in x <= 0.45, y >= 0.40. This guard skips the loop
            // elsewhere, leaving margin for the widest thickness of 0.036.
            if (x < 0.5f && y > 0.36f) {
                for (float[] ridge : RIDGE_TABLE) {
                    edge = Math.max(edge,
                            ShaderMath.edgeFalloff(ShaderMath.segmentDistance(x, y,
                                    ridge[0], ridge[1], ridge[2], ridge[3], out) - ShaderMath.mix(ridge[4], ridge[5], out[0]),
                                    invWidth * 1.2f));
                }
            }
            // Shears the first cross by 0.14 in x per unit of y, pivoting at y = 1.14.
            float shifted = x - 0.74f + (y - 1.14f) * 0.14f;
            // All pieces are combined with max, so overlaps union instead of adding coverage past
            // the largest one.
            return Math.max(Math.max(edge, ShaderMath.edgeFalloff(Math.min(
                    ShaderMath.boxSdf(shifted, y, 0, 1.14f, 0.009f, 0.10f, 0),
                    ShaderMath.boxSdf(shifted, y, 0, 1.09f, 0.036f, 0.009f, 0)), invWidth * 1.2f)),
                    ShaderMath.edgeFalloff(Math.min(
                            ShaderMath.boxSdf(x, y, 0.90f, 1.20f, 0.007f, 0.075f, 0),
                            ShaderMath.boxSdf(x, y, 0.90f, 1.165f, 0.028f, 0.007f, 0)), invWidth * 1.2f));
        }

        private float[] tint;

        @Override
        protected void onSetup(int texW, int texH) {
            tint = ShaderMath.scaleVec(startColor, 0.55f);
            // ridges holds three floats per layer: centre x, centre y, and the lean passed to
            // petalDistance.
            for (int layer = 0; layer < LAYER_COUNT; layer++) {
                float phase = amount * (0.007f + 0.002f * layer) + layer * 1.9f;
                ridges[layer * 3] = 0.52f + (0.30f + 0.04f * layer) * ShaderMath.sinLookup(phase * 0.9f + layer);
                ridges[layer * 3 + 1] = 0.46f + 0.20f * ShaderMath.sinLookup(phase * 1.3f + layer * 2.0f) + 0.07f * layer;
                ridges[layer * 3 + 2] = ShaderMath.sinLookup(amount * 0.6f + layer * 1.3f);
            }
            if (buffer.ensureBuffer(width, height, texW, texH, 4)) {
                float[] pixel = new float[4];
                float[] rimColor = ShaderMath.scaleVec(endColor, 0.5f);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        float x = (col + 0.5f) * invWidth;
                        float y = (row + 0.5f) * invWidth;
                        ShaderMath.scaleInto(pixel, startColor, 0.75f);
                        ShaderMath.lerpInto(pixel, endColor, 0.14f * ShaderMath.smoothstep(0.5f, 1.3f, y));
                        CosmeticShaders.drawBump(x, y, 36.0f, 0.20f, pixel);
                        float u = (x - CENTER_X) / RADIUS;
                        float v = (y - CENTER_Y) / RADIUS;
                        float r2 = ShaderMath.length2(u, v);
                        ShaderMath.addScaled(pixel, endColor, 0.5f * ShaderMath.exp(-Math.max(0.0f, r2 - 1.0f) * 3.2f));
                        float edge = ShaderMath.edgeFalloff((r2 - 1.0f) * RADIUS, invWidth * 1.3f);
                        if (edge > 0) {
                            float hb = ShaderMath.fbm2(u * 1.9f + 3.0f, v * 1.9f + 1.0f, 3);
                            // Dome shading. It is 1.10 at the centre and 0.72 where r2 >= 1.
                            float shade = 0.72f + 0.38f * (float) Math.sqrt(Math.max(0.0f, 1.0f - r2 * r2));
                            float[] lit = { endColor[0] * 1.25f, endColor[1] * 1.25f + 0.03f, endColor[2] * 1.25f + 0.02f };
                            float blend = ShaderMath.smoothstep(0.0f, 0.45f, -hb);
                            // Inline lerp toward the lit/rim mix, weighted by edge. It writes only
                            // channels 0 to 2, so pixel[3] is left for the shape value.
                            pixel[0] += ((lit[0] * (1 - blend) + rimColor[0] * blend) * shade - pixel[0]) * edge;
                            pixel[1] += ((lit[1] * (1 - blend) + rimColor[1] * blend) * shade - pixel[1]) * edge;
                            pixel[2] += ((lit[2] * (1 - blend) + rimColor[2] * blend) * shade - pixel[2]) * edge;
                        }
                        // Static shape coverage goes in alpha. sample raises it with the moving
                        // petals.
                        pixel[3] = shapeDistance(x, y);
                        System.arraycopy(pixel, 0, buffer.buffer, (row * width + col) * 4, 4);
                    }
                }
            }
        }

        private float petalDistance(float x, float y, float cx, float cy, float size, float lean) {
            // Outside the petal's bounding box it returns 0, which leaves the max in sample
            // unchanged.
            if (Math.abs(x - cx) > size * 1.15f || Math.abs(y - cy) > size * 0.90f) {
                return 0.0f;
            }
            float edge = ShaderMath.edgeFalloff(ShaderMath.ellipseSdf(x, y, cx, cy,
                    size * 0.11f, size * 0.20f), invWidth * 1.2f);
            // side = -1 and +1 draw the left and right wings as mirror images.
            for (int side = -1; side <= 1; side += 2) {
                edge = Math.max(edge, ShaderMath.edgeFalloff(ShaderMath.quadraticBezierDistance(
                        x, y, cx, cy, cx + side * size * 0.50f, cy - size * (0.30f + 0.40f * lean),
                        cx + side * size, cy + size * (0.05f - 0.35f * lean), 6, out)
                        - ShaderMath.mix(0.160f, 0.030f, out[0]) * size, invWidth * 1.2f));
            }
            return edge;
        }

        /**
         * LAYER_COUNT is a compile-time constant, so this holds 15 floats despite being declared
         * later.
         */
        private final float[] ridges = new float[LAYER_COUNT * 3];

        @Override
        void sample(float x, float y, float[] rgb) {
            int index = (Math.min(height - 1, (int) (y / invWidth)) * width
                    + Math.min(width - 1, (int) (x / invWidth))) * 4;
            rgb[0] = buffer.buffer[index];
            rgb[1] = buffer.buffer[index + 1];
            rgb[2] = buffer.buffer[index + 2];
            // Cloud bands are confined to two y windows: 0.20–0.52 at full weight and 0.72–1.02 at
            // 0.8.
            if (y < 1.25f) {
                float hb = ShaderMath.fbm2(x * 2.1f + amount * 0.004f, y * 5 + 7, 3);
                float envelope = Math.max(
                        ShaderMath.smoothstep(0.20f, 0.34f, y) * ShaderMath.smoothstep(0.52f, 0.38f, y),
                        0.8f * ShaderMath.smoothstep(0.72f, 0.84f, y) * ShaderMath.smoothstep(1.02f, 0.9f, y));
                float band = ShaderMath.smoothstep(0.05f, 0.5f, hb) * envelope;
                if (band > 0) {
                    float glow = ShaderMath.exp(-ShaderMath.length2(x - CENTER_X, y - CENTER_Y) * 2.4f)
                            * ShaderMath.smoothstep(0.5f, 0.05f, hb);
                    ShaderMath.lerpInto(rgb, tint, 0.85f * band);
                    ShaderMath.addScaled(rgb, endColor, 0.35f * band * glow);
                }
            }
            float d = buffer.buffer[index + 3];
            for (int layer = 0; layer < LAYER_COUNT; layer++) {
                d = Math.max(d,
                        petalDistance(x, y, ridges[layer * 3], ridges[layer * 3 + 1],
                                0.050f - 0.005f * layer, ridges[layer * 3 + 2]));
            }
            // Full coverage (d = 1) leaves 4% of the colour.
            ShaderMath.scaleInPlace(rgb, 1.0f - 0.96f * d);
            CosmeticShaders.applyVignette(x, y, rgb, 0.30f);
        }

        private static final float[][] RIDGE_TABLE = {{0.185f,1.30f,0.215f,0.96f,0.036f,0.026f},{0.215f,0.96f,0.200f,0.74f,0.026f,0.017f},
                {0.212f,1.00f,0.330f,0.86f,0.016f,0.011f},{0.330f,0.86f,0.400f,0.70f,0.011f,0.004f},{0.330f,0.86f,0.450f,0.83f,0.008f,0.003f},
                {0.205f,0.86f,0.080f,0.72f,0.015f,0.009f},{0.080f,0.72f,0.030f,0.57f,0.009f,0.003f},{0.080f,0.72f,0.000f,0.70f,0.007f,0.003f},
                {0.200f,0.74f,0.270f,0.60f,0.015f,0.009f},{0.270f,0.60f,0.360f,0.50f,0.009f,0.004f},{0.270f,0.60f,0.240f,0.45f,0.007f,0.003f},
                {0.360f,0.50f,0.450f,0.47f,0.005f,0.002f},{0.360f,0.50f,0.380f,0.40f,0.004f,0.002f},{0.200f,0.74f,0.140f,0.58f,0.012f,0.007f},
                {0.140f,0.58f,0.170f,0.43f,0.007f,0.003f},{0.140f,0.58f,0.060f,0.47f,0.006f,0.002f}};
        private static final int LAYER_COUNT = 5;

        private final BufferCache buffer = new BufferCache();
        private final float[] out = new float[2];
    }

    static final class HorizonShader extends ShaderMath.PixelShader {
        private static final float HORIZON = 1.02f;
        private static final float MIDDLE = 0.50f;
        private static final float SUN_Y = 0.84f;
        private static final float SUN_RADIUS = 0.17f;

        private float[] skyColor;
        private float[] hillColor;
        private float[] treeColor;
        private float[] grassColor;
        private float[] trunkColor;
        private float[] waterColor;
        private final float[] distBuf = new float[2];

        /**
         * No buffer is used. The whole scene is evaluated on every sample, so onSetup only derives
         * the colours.
         */
        @Override
        protected void onSetup(int texW, int texH) {
            skyColor = ShaderMath.adjustHsv(texW, -0.22f, 0.95f, 0.32f);
            hillColor = ShaderMath.adjustHsv(texW, 0.07f, 0.95f, 1.5f);
            treeColor = ShaderMath.lerpVec(hillColor, WHITE, 0.72f);
            grassColor = ShaderMath.lerpVec(skyColor, startColor, 0.42f);
            trunkColor = ShaderMath.lerpVec(startColor, WHITE, 0.72f);
            waterColor = ShaderMath.scaleVec(endColor, 0.62f);
        }

        private float strokeDistance(float x, float y) {
            float abs = Math.abs(x - MIDDLE);
            float outer = Math.max(
                    Math.abs(abs - 0.19f - 0.03f * (y - 0.52f)) - 0.023f, 0.52f - y);
            float bowl = Math.max(
                    Math.abs(y - MIDDLE + 0.36f * abs * abs) - 0.024f, abs - 0.335f);
            float crest = Math.max(Math.abs(y - 0.615f) - 0.015f, abs - 0.265f);
            float band = Math.max(Math.abs(y - 0.56f) - 0.045f, abs - 0.020f);
            // Union (min) of four band shapes before one edgeFalloff, so overlapping strokes do
            // not double up.
            return ShaderMath.edgeFalloff(Math.min(Math.min(outer, bowl),
                    Math.min(crest, band)), invWidth * 1.2f);
        }

        private void paintScene(float x, float y, float[] rgb) {
            // fade runs from 0 at the top to 1 at the horizon. Reflection calls pass y <= HORIZON,
            // so it stays within that range.
            float fade = y / HORIZON;
            ShaderMath.copyVec3(rgb, skyColor);
            ShaderMath.lerpInto(rgb, startColor, ShaderMath.smoothstep(0.0f, 0.62f, fade));
            ShaderMath.lerpInto(rgb, hillColor, ShaderMath.smoothstep(0.5f, 1.0f, fade));
            float hb = ShaderMath.fbm2(x * 1.4f + 2.0f, y * 9 + 0, 3);
            ShaderMath.lerpInto(rgb, treeColor, 0.40f
                    * ShaderMath.smoothstep(0.15f, 0.60f, hb)
                    * ShaderMath.smoothstep(0.10f, 0.50f, fade)
                    * ShaderMath.smoothstep(1.0f, 0.8f, fade));
            // r2 drives the sun glow, the sun disc and, further down, the shine on the stroke.
            float r2 = ShaderMath.length2(x - MIDDLE, y - SUN_Y);
            ShaderMath.addScaled(rgb, treeColor, 0.55f * ShaderMath.exp(-r2 * 3.6f));
            ShaderMath.lerpInto(rgb, treeColor, ShaderMath.edgeFalloff(r2 - SUN_RADIUS,
                    invWidth * 1.5f));
            // Grass hill. The apex is near x = 0.78, y = 0.64, with slope 1.15 on both sides and a
            // small noise ripple.
            float edge = ShaderMath.edgeFalloff(
                    -(y - 0.64f - Math.abs(x - 0.78f) * 1.15f
                            + 0.016f * ShaderMath.gradientNoise2(x * 16, 3)), invWidth * 1.5f);
            if (edge > 0) {
                ShaderMath.lerpInto(rgb, grassColor, edge);
                float trunkTop = 0.735f + 0.03f * ShaderMath.gradientNoise2(x * 38, 9)
                        + 0.05f * Math.max(0.0f, ShaderMath.gradientNoise2(x * 21, 5));
                ShaderMath.lerpInto(rgb, trunkColor, edge * ShaderMath.edgeFalloff(y - trunkTop,
                        invWidth * 2.0f));
            }
            ShaderMath.scaleInPlace(rgb, 1.0f - 0.75f * Math.max(
                    CosmeticShaders.hillHeight(x, y, 0.20f, 0.30f, 0.045f, invWidth, distBuf),
                    Math.max(CosmeticShaders.hillHeight(x, y, 0.30f, 0.24f, 0.034f, invWidth, distBuf),
                            CosmeticShaders.hillHeight(x, y, 0.13f, 0.40f, 0.030f, invWidth, distBuf))));
            float stroke = strokeDistance(x, y);
            if (stroke > 0) {
                float abs = Math.abs(x - MIDDLE);
                float shine = 0.8f + 0.5f * ShaderMath.smoothstep(0.45f, 0.0f, r2)
                        + 0.06f * ShaderMath.gradientNoise2(x * 60, y * 8);
                // Dims the stroke to 12% above the bowl curve and near its bottom.
                float mask = y < 0.492f - 0.36f * abs * abs || y > 0.97499996f ? 0.12f : 1.0f;
                rgb[0] += (waterColor[0] * shine * mask - rgb[0]) * stroke;
                rgb[1] += (waterColor[1] * shine * mask - rgb[1]) * stroke;
                rgb[2] += (waterColor[2] * shine * mask - rgb[2]) * stroke;
            }
        }

        @Override
        void sample(float x, float y, float[] rgb) {
            // Rows down to and including the horizon are drawn directly. Rows below it are a
            // reflection.
            if (y <= HORIZON) {
                paintScene(x, y, rgb);
            } else {
                // below the horizon: a rippled, darkened reflection of the scene
                float below = y - HORIZON;
                float grain = ShaderMath.gradientNoise2(x * 5, y * 70);
                // Mirrors about the horizon with 0.92 compression. For example, below = 0.1
                // samples y = 0.928. The ripple offset ramps in over the first 0.3.
                paintScene(x + 0.014f * grain * ShaderMath.smoothstep(0.0f, 0.3f, below)
                        + 0.004f * ShaderMath.sin(y * 120f), HORIZON - below * 0.92f, rgb);
                // Darkens with depth: 0.78 at the horizon, 0.73 at below = 0.2.
                ShaderMath.scaleInPlace(rgb, 0.78f - 0.25f * below);
                ShaderMath.lerpInto(rgb, skyColor, 0.22f + 0.30f * below);
                ShaderMath.addScaled(rgb, treeColor, 0.50f
                        * ShaderMath.smoothstep(0.35f, 0.90f, grain)
                        * ShaderMath.exp(-Math.abs(x - MIDDLE) * 7.0f)
                        * ShaderMath.smoothstep(0.6f, 0.0f, below));
                // Dark seam at the waterline. It is 0.70 at below = 0 and gone by 0.012.
                ShaderMath.scaleInPlace(rgb, 1.0f - 0.30f * ShaderMath.smoothstep(0.012f, 0.0f, below));
            }
            CosmeticShaders.applyVignette(x, y, rgb, 0.28f);
        }
    }
}
