package de.lormeren;

/**
 * Procedural pixel shaders built on {@link ShaderMath.PixelShader}.
 */
final class CosmeticShaders {

    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BLACK = {0f, 0f, 0f};

    // =========================================================================
    //  BlackHoleScene — accretion disk, gravitational lensing, cached background
    // =========================================================================

    static final class BlackHoleScene extends ShaderMath.PixelShader {
        private static final float HALF     = 0.5f;
        private static final float CENTER_Y = 0.76f;
        private static final float RING_A   = 0.15f;
        private static final float RING_B   = 0.17f;
        private static final float COS_ROT  = (float) Math.cos(-0.22);
        private static final float SIN_ROT  = (float) Math.sin(-0.22);

        private float[] rimColor;
        private float[] coolColor;
        private float waveOffset;
        private float waveOffset2;
        private final BufferCache cache = new BufferCache();
        /**
         * scratch is mutated by every sample, so one instance must not be sampled from several
         * threads at once.
         */
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int startColor, int endColor) {
            rimColor = ShaderMath.lerpVec(BLACK, WHITE, 0.80f);
            coolColor = ShaderMath.adjustHsv(endColor, -0.05f, 1.15f, 0.50f);
            waveOffset  = amount * 0.05f;
            waveOffset2 = amount * 0.031f;

            // The buffer is filled only when ensureBuffer returns true; otherwise the earlier fill
            // is reused. The stride of 3 must match the (y * width + x) * 3 indexing used here and
            // in sample.
            if (cache.ensureBuffer(width, height, startColor, endColor, 3)) {
                float[] baseBg = ShaderMath.scaleVec(WHITE, 0.60f);
                float[] accent = ShaderMath.adjustHsv(startColor, 0.05f, 0.9f, 5.00f);
                float[] texel = new float[3];

                for (int py = 0; py < height; py++) {
                    for (int px = 0; px < width; px++) {
                        float u = (px + 0.5f) * invWidth;
                        // v is scaled by invWidth, not by a height term, so both axes share one
                        // unit and v can exceed 1 on tall targets. sample divides by invWidth to
                        // get back to pixels, so the two must stay in step.
                        float v = (py + 0.5f) * invWidth;

                        ShaderMath.copyVec3(texel, baseBg);
                        ShaderMath.scaleInPlace(texel, 1f - 0.30f * v / 1.6f);

                        float n = ShaderMath.fbm2(u * 2.4f + 4f, v * 2.4f, 3);
                        ShaderMath.lerpInto(texel, accent, 0.4f * ShaderMath.smoothstep(0f, 0.7f, n));
                        drawBump(u, v, 44f, 0.36f, texel);

                        System.arraycopy(texel, 0, cache.buffer, (py * width + px) * 3, 3);
                    }
                }
            }
        }

        private float rimLight(float r, float angle) {
            if (r < 1.3f || r > 4.4f) return 0f;
            float streak = 0.72f + 0.28f * ShaderMath.gradientNoise2(r * 7f, 3.3f);
            float waves  = 0.82f + 0.18f * ShaderMath.sinLookup(3f * angle + r * 1.6f - waveOffset)
                    + 0.12f * ShaderMath.sinLookup(5f * angle - r * 2.3f - waveOffset2);
            float blend  = ShaderMath.smoothstep(1.3f, 3.6f, r);
            ShaderMath.copyVec3(scratch, rimColor);
            ShaderMath.lerpInto(scratch, BLACK, ShaderMath.smoothstep(0.0f, 0.4f, blend));
            ShaderMath.lerpInto(scratch, coolColor, ShaderMath.smoothstep(0.4f, 1.0f, blend));
            // Falls off with radius: r = 1.3 gives 1, and r = 2.6 gives about 0.31.
            float z = ShaderMath.pow(1.3f / r, 1.7f);
            return z * ShaderMath.smoothstep(1.3f, 1.5f, r)
                    * ShaderMath.smoothstep(4.4f, 3.0f, r) * streak * waves;
        }

        @Override
        void sample(float px, float py, float[] rgb) {
            // Background from the cached buffer
            int bx = Math.min(width  - 1, (int)(px / invWidth));
            int by = Math.min(height - 1, (int)(py / invWidth));
            int bi = (by * width + bx) * 3;
            rgb[0] = cache.buffer[bi]; rgb[1] = cache.buffer[bi + 1]; rgb[2] = cache.buffer[bi + 2];

            // Distances are in ring radii: radius 1 lies 0.15 units from the center. The 6.5
            // cutoff below limits the extra work to 0.975 units.
            float dx = (px - HALF) / RING_A;
            float dy = (py - CENTER_Y) / RING_A;
            float radius = ShaderMath.length2(dx, dy);

            if (radius < 6.5f) {
                float rx  =  dx * COS_ROT + dy * SIN_ROT;
                float ry  = -dx * SIN_ROT + dy * COS_ROT;

                ShaderMath.addScaled(rgb, BLACK, 0.22f * ShaderMath.exp(-radius * 0.7f));

                // Dividing ry by 0.17 stretches it about 5.9 times, which flattens the disk into a
                // thin ellipse.
                float diskR     = ShaderMath.length2(rx, ry / RING_B);
                // Sides are drawn in two passes. The ry < 0 half goes in before the shadow scaling
                // at 111, so the shadow darkens it. The ry >= 0 half is added after the shadow and
                // photon ring, so it stays in front of them.
                float diskAngle = (float) Math.atan2(ry / RING_B, rx);
                // Example: rx = diskR gives 0.55 and rx = -diskR gives 1.45. The 0.01 floor avoids
                // dividing by zero at the center.
                float beaming   = 1f - 0.45f * rx / Math.max(diskR, 0.01f);
                if (ry < 0f) {
                    float bright = rimLight(diskR, diskAngle) * beaming;
                    // The bright > 0 test matters. rimLight returns 0 early outside radius
                    // 1.3..4.4 without writing scratch, so scratch would still hold an older
                    // color.
                    if (bright > 0f) ShaderMath.addScaled(rgb, scratch, bright * 1.5f);
                }

                // Rotation keeps length, so |ry| <= radius and uy stays in -1..1. bend then runs
                // from 1 up to 2.05 below (uy = -1) or 1.42 above (uy = 1).
                float uy   = ry / Math.max(radius, 0.01f);
                float bend = 1f + (uy < 0f ? 1.05f * ShaderMath.pow(-uy, 0.75f)
                        : 0.42f * ShaderMath.pow(uy, 0.90f));
                if (radius < bend && radius > 0.9f) {
                    // This maps radius 1..bend onto 0..1, which picks a rim radius of 1.3..4.3.
                    // The 0.02 floor keeps the division finite when bend is near 1.
                    float along  = (radius - 1f) / Math.max(bend - 1f, 0.02f);
                    float lensed = rimLight(1.3f + 3.0f * ShaderMath.clamp01(along), (float) Math.atan2(dy, dx))
                            * (1f - 0.40f * rx / Math.max(radius, 0.01f));
                    // scratch here holds the color from the rimLight call on the line above.
                    ShaderMath.addScaled(rgb, scratch, lensed * 2.1f);
                }

                // The edge width is about 1.5 pixels, expressed in ring radii.
                ShaderMath.scaleInPlace(rgb, 1f - ShaderMath.edgeFalloff(radius - 1f, invWidth / RING_A * 1.5f));
                // Thin ring at radius 1.03. At 0.02 away it is exp(-1.1), about 0.33, of its peak.
                ShaderMath.addScaled(rgb, rimColor, 0.90f * ShaderMath.exp(-Math.abs(radius - 1.03f) * 55f));

                if (ry >= 0f) {
                    float bright = rimLight(diskR, diskAngle) * beaming;
                    if (bright > 0f) ShaderMath.addScaled(rgb, scratch, bright * 1.5f);
                }
            }
            applyVignette(px, py, rgb, 0.30f);
        }
    }

    // =========================================================================
    //  Flower — two petals, expanding ripples, fan spokes and a six-petal blossom
    // =========================================================================

    static final class Flower extends ShaderMath.PixelShader {
        private static final float HALF        = 0.5f;
        private static final float CENTER_Y    = 0.80f;
        private static final float PETAL_MAX_R = 0.225f;
        private static final float PETAL_LEN   = 0.25f;
        private static final float TAO         = 6.2831855f;
        private static final float[] petalColor = ShaderMath.unpackColor(0xF6F0E4);
        private static final float[] centerColor = ShaderMath.unpackColor(0x1A1A1E);
        private static final float[] spokeColor = ShaderMath.unpackColor(0x3F9A4E);
        private static final float[] hubPetalColor = ShaderMath.unpackColor(0xFF8FC0);
        private static final float[] hubCenterColor = ShaderMath.unpackColor(0xFFD23F);
        private static final float[][] PETALS = {
                {0.13f, 0.20f, 0.130f, 0.60f}, {0.90f, 0.33f, 0.100f, 2.60f},
                {0.85f, 1.41f, 0.140f, 4.00f}, {0.09f, 1.36f, 0.090f, 5.30f},
        };
        private static final float[][] CIRCLES = {{0.30f, 0.42f}, {0.74f, 1.16f}, {0.62f, 0.50f}};

        private float[] baseColor;
        private float[] shadedColor;
        private float spin;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int startColor, int endColor) {
            baseColor   = ShaderMath.adjustHsv(startColor,  0.02f, 1.1f, 0.4f);
            shadedColor = ShaderMath.adjustHsv(startColor, -0.03f, 0.85f, 1.35f);
            spin = amount * 0.012f;
        }

        /** Half petal width at arc length u, or negative outside the silhouette. */
        private static float petalWidth(float u) {
            // Outside u in -0.74..1 this returns -1, so callers must test for a result <= 0. Above
            // 0.5 it is a half-ellipse from 0.21 down to 0 at u = 1. Below 0.5 it tapers to 0.042
            // at u = -0.74, and it is continuous at 0.5.
            if (u > 1f || u < -0.74f) return -1f;
            return u > 0.50f
                    ? 0.21f * (float) Math.sqrt(1f - square((u - 0.5f) / 0.5f))
                    : 0.21f * (0.2f + 0.8f * ShaderMath.smoothstep(-0.74f, 0.3f, u));
        }

        private void shadePetal(int which, float along, float side, float[] rgb) {
            // This is about 1.3 pixels in petal-length units, since side is divided by PETAL_LEN.
            float aa  = invWidth / PETAL_LEN * 1.3f;
            float dist = Math.abs(side);
            float tip  = -0.68f - along;
            if (tip > 0f && tip < 0.66f) {
                float half  = 0.05f + 0.34f * ShaderMath.pow(tip / 0.62f, 0.8f);
                float cover = ShaderMath.edgeFalloff(Math.max(dist - half,
                        tip - 0.62f + 0.2f * square(1f - dist / Math.max(half, 0.01f))), aa) * 0.8f;
                ShaderMath.scaleInto(scratch, which == 0 ? petalColor : BLACK,
                        0.92f + 0.08f * ShaderMath.sinLookup(dist / Math.max(half, 0.01f) * 16f));
                ShaderMath.lerpInto(rgb, scratch, cover);
            }
            float nut = ShaderMath.ellipseSdf(along + 0.5f * (dist - 0.2f), dist, 0.36f, 0.27f, 0.17f, 0.08f);
            if (nut < 0.05f && dist > 0.1f) {
                ShaderMath.scaleInto(scratch, which == 0 ? petalColor : BLACK, 0.95f);
                ShaderMath.lerpInto(rgb, scratch, ShaderMath.edgeFalloff(nut, aa) * 0.75f);
            }
            float halfWidth = petalWidth(along);
            // The tip and nut are drawn before this check because they lie outside the body's
            // silhouette. The body is then painted over them.
            if (halfWidth <= 0f) return;
            float cover = ShaderMath.edgeFalloff(dist - halfWidth, aa);
            if (cover <= 0f) return;
            float n = ShaderMath.gradientNoise2(along * 2.3f + 11f + which * 5f, side * 5f)
                    + 0.5f * ShaderMath.gradientNoise2(along * 5f, side * 9f + which * 3f);
            if (which == 0) {
                ShaderMath.copyVec3(scratch, petalColor);
                ShaderMath.lerpInto(scratch, BLACK, ShaderMath.smoothstep(0.05f, 0.2f, n));
            } else {
                ShaderMath.copyVec3(scratch, BLACK);
                ShaderMath.lerpInto(scratch, centerColor, ShaderMath.smoothstep(0.3f, 0.42f, n));
                ShaderMath.lerpInto(scratch, petalColor, 0.7f * ShaderMath.smoothstep(0.45f, 0.6f, -n));
            }
            // halfWidth > 0 is guaranteed above, so q is finite and is 0 on the centerline and 1
            // at the edge.
            float q = dist / halfWidth;
            ShaderMath.scaleInPlace(scratch, (1.08f - 0.42f * q * q)
                    * (0.95f + 0.05f * ShaderMath.sinLookup(along * 70f) * ShaderMath.sinLookup(side * 70f)));
            ShaderMath.addScaled(scratch, WHITE, 0.16f * ShaderMath.smoothstep(0.35f, 0f, q)
                    * ShaderMath.smoothstep(-0.5f, 0.4f, along));
            ShaderMath.lerpInto(scratch, centerColor,
                    ShaderMath.edgeFalloff(ShaderMath.length2(along - 0.78f, dist - 0.115f) - 0.032f, aa));
            ShaderMath.lerpInto(rgb, scratch, cover);
        }

        private void drawSpoke(float px, float py, float[] p, float[] rgb) {
            float ox = px - p[0], oy = py - p[1];
            float r = ShaderMath.length2(ox, oy);
            // Pixels beyond the radius plus two pixels of antialias margin are skipped.
            if (r > p[2] + invWidth * 2f) return;
            float d = (float) Math.atan2(oy, ox) - p[3];
            d -= TAO * Math.round(d / TAO);
            // Multiplying by r turns the angle into arc length, which cuts out the sector within
            // 0.2 rad of p[3].
            float sdf  = Math.max(r - p[2], (0.2f - Math.abs(d)) * r);
            float cover = ShaderMath.edgeFalloff(sdf, invWidth * 1.3f);
            if (cover > 0f) {
                ShaderMath.scaleInto(scratch, spokeColor, (0.82f + 0.18f * ShaderMath.sinLookup(d * 11f))
                        * (1.15f - 0.4f * r / p[2]));
                ShaderMath.scaleInPlace(scratch, 1f - 0.3f * ShaderMath.smoothstep(-0.012f, 0f, sdf));
                ShaderMath.lerpInto(rgb, scratch, cover);
            }
        }

        @Override
        void sample(float px, float py, float[] rgb) {
            float distFromCenter = ShaderMath.length2(px - HALF, (py - CENTER_Y) * 0.8f);
            ShaderMath.copyVec3(rgb, shadedColor);
            ShaderMath.lerpInto(rgb, baseColor, ShaderMath.smoothstep(0.08f, 0.72f, distFromCenter));
            ShaderMath.addScaled(rgb, WHITE, 0.05f * ((ShaderMath.TileNoise) null).sampleTile(
                    px * 1.5f + amount * 0.002f, py * 1.5f - amount * 0.0013f));

            float dx = px - HALF, dy = py - CENTER_Y;
            float r = ShaderMath.length2(dx, dy);
            float a = (float) Math.atan2(dy, dx);
            for (int which = 0; which < 2; which++) {
                // The second petal is offset by pi radians. The next line wraps the angle into
                // -pi..pi so the offset can't push it out of range.
                float local = a - spin - which * 3.1415927f;
                local -= TAO * Math.round(local / TAO);
                // along is 0.9 times the wrapped angle, so the 1.4 limit keeps angles within about
                // 1.56 rad.
                float along = local * PETAL_MAX_R / PETAL_LEN;
                if (Math.abs(along) < 1.4f) {
                    float breathe = 0.045f * ShaderMath.sinLookup(amount * 0.3f - along * 2.4f + which * 2f)
                            * square(ShaderMath.clamp01(0.55f - along * 0.5f));
                    // This is the signed radial offset from the base circle of radius 0.225,
                    // measured in petal lengths.
                    float side = (r - PETAL_MAX_R - breathe) / PETAL_LEN;
                    float halfWidth = petalWidth(along);
                    if (halfWidth > 0f) {
                        ShaderMath.scaleInPlace(rgb, 1f - 0.3f * ShaderMath.edgeFalloff(
                                Math.abs(side - 0.09f) - halfWidth, 0.12f));
                    }
                    shadePetal(which, along, side, rgb);
                }
            }
            for (int bead = 0; bead < CIRCLES.length; bead++) {
                // Each bead's phase is a third of a cycle apart. The ring grows to 0.34 while
                // fading by (1 - t).
                float t = ((amount * 0.011f) + bead / 3f) % 1f;
                float d = Math.abs(ShaderMath.length2(px - CIRCLES[bead][0], py - CIRCLES[bead][1]) - t * 0.34f);
                ShaderMath.addScaled(rgb, WHITE, 0.30f * (1f - t) * ShaderMath.smoothstep(0.012f, 0f, d));
            }

            for (float[] petal : PETALS) drawSpoke(px, py, petal, rgb);
            float hx = px - 0.83f, hy = py - 1.39f;
            float hubR = ShaderMath.length2(hx, hy);
            // The outer hub petals reach 0.55 * 0.085 + 0.5 * 0.085, about 0.089, so everything
            // falls inside 0.10.
            if (hubR < 0.10f) {
                for (int ring = 0; ring < 2; ring++) {
                    float petLen = ring == 0 ? 0.085f : 0.055f;
                    for (int p = 0; p < 6; p++) {
                        // Ring 1 is shifted by half a step (30 degrees) so its petals sit between
                        // those of ring 0.
                        float theta = TAO * (p + 0.5f * ring) / 6f;
                        float u = hx * ShaderMath.cos(theta) + hy * ShaderMath.sin(theta);
                        float v = -hx * ShaderMath.sin(theta) + hy * ShaderMath.cos(theta);
                        float sdf = ShaderMath.ellipseSdf(u, v, petLen * 0.55f, 0f,
                                petLen * 0.5f, petLen * 0.2f);
                        float cover = ShaderMath.edgeFalloff(sdf, invWidth * 1.3f);
                        if (cover > 0f) {
                            ShaderMath.scaleInto(scratch, hubPetalColor, 0.85f + 0.5f * u / petLen + 0.25f * ring);
                            ShaderMath.scaleInPlace(scratch, 1f - 0.25f * ShaderMath.smoothstep(-0.008f, 0f, sdf));
                            ShaderMath.lerpInto(rgb, scratch, cover);
                        }
                    }
                }
                ShaderMath.lerpInto(rgb, hubCenterColor, ShaderMath.edgeFalloff(hubR - 0.014f, invWidth * 1.3f));
            }
            applyVignette(px, py, rgb, 0.32f);
        }
    }

}
