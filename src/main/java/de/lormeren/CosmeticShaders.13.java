package de.lormeren;

/**
 * Procedural shader backgrounds that are evaluated per pixel on the CPU.
 */
final class CosmeticShaders {

    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};
    private static final float[] BLACK = {0.0f, 0.0f, 0.0f};

    static final class BufferCache {
        float[] buffer;
        private long key;

        /** Reallocates when the request changes size or content-affecting args. Returns true when reallocated. */
        boolean ensureBuffer(int w, int h, int keyHigh, int keyLow, int channels) {
            // The product is an int, so a size whose w*h*channels passes Integer.MAX_VALUE wraps,
            // and a negative n makes the allocation throw NegativeArraySizeException.
            int n = w * h * channels;
            // h and channels are not part of the tag; they only force a reallocation through the
            // length check below.
            long tag = ((long) w << 48) ^ ((long) keyHigh << 24) ^ (long) keyLow;
            if (buffer == null || buffer.length != n || tag != key) {
                key = tag;
                // A new Java array is zero-filled, so after a true return nothing from the
                // previous request remains in the buffer.
                buffer = new float[n];
                return true;
            }
            return false;
        }
    }

    static final class VolcanoScene extends ShaderMath.PixelShader {
        private static final int POINT_COUNT = 16;
        /**
         * Stride 3 per point: x, y, size.
         */
        private final float[] points = new float[POINT_COUNT * 3];
        private final float[] tint = new float[3];

        // Pairs of (slant, height), one pair per spike.
        private static final float[] SPIKE_PARAMS = {-0.45f, 0.50f, 0.12f, 0.76f, 0.50f, 0.42f};

        private static float waveHeight(float x) {
            // The 0.74 floor flattens the ridge near the centre. At x = 0.5 the formula gives 0.72
            // plus noise, while at x = 0 it gives about 0.72 + 1.35 * 0.435 = 1.31.
            float edge = (float) Math.pow(Math.abs(x - 0.5f), 1.2);
            return Math.max(0.74f,
                    0.72f + 1.35f * edge + 0.025f * ShaderMath.gradientNoise2(x * 11.0f, 1.0f));
        }

        @Override
        protected void onSetup(int w, int h) {
            for (int i = 0; i < POINT_COUNT; i++) {
                float speed = 0.011f + 0.005f * ShaderMath.hashUnit(i, 1);
                float phase = amount * speed + ShaderMath.hashUnit(i, 2);
                // The fractional part keeps cycle in [0, 1), so each point loops. At cycle 0 every
                // point sits at (0.5, 0.74) with size 1.
                float cycle = phase - (float) Math.floor(phase);
                points[i * 3 + 0] = 0.5f + (ShaderMath.hashUnit(i, 3) - 0.5f) * 0.75f * cycle;
                // This is a parabola in cycle that turns at cycle = k / 1.9, where k is the 0.70 +
                // 0.6 * hash term. For example, k = 0.95 gives y = 0.5025 at cycle 0.5 before it
                // curves back.
                points[i * 3 + 1] = 0.74f - (0.70f + 0.6f * ShaderMath.hashUnit(i, 4)) * cycle + 0.95f * cycle * cycle;
                // Size falls linearly to 0, so a point has faded out by the time it wraps back to
                // the mouth.
                points[i * 3 + 2] = 1.0f - cycle;
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            float gradient = 0.5f + 0.35f * y / 1.6f;
            ShaderMath.scaleInto(out, baseColor, gradient);
            CosmeticShaders.drawBump(x, y, 44.0f, 0.12f, out);

            float mouthDist = ShaderMath.length2((x - 0.5f) * 1.2f, y - 0.72f);
            ShaderMath.addScaled(out, accentColor, 0.6f * ShaderMath.exp(-mouthDist * 3.2f));

            float neckDepth = 0.72f - y;
            // The neck only exists above y = 0.77, and the second smoothstep fades its lower end
            // in between depth -0.05 and 0.08.
            if (neckDepth > -0.05f) {
                float neckNoise = ShaderMath.fbm2(x * 3.2f, y * 3.2f + amount * 0.012f, 3);
                // The half-width widens from 0.06 at the mouth to 0.46 at depth 0.7 and stays
                // there.
                float halfWidth = 0.06f + 0.4f * ShaderMath.clamp01(neckDepth / 0.7f);
                float meander = 0.09f * neckDepth * ShaderMath.sin(amount * 0.012f + neckDepth * 5.0f);
                float neckDist = Math.abs(x - 0.5f - meander) - 0.10f * neckNoise;
                float neck = ShaderMath.smoothstep(halfWidth, halfWidth * 0.35f, neckDist)
                        * ShaderMath.smoothstep(-0.05f, 0.08f, neckDepth);
                float vein = ShaderMath.smoothstep(0.6f, 0.0f, neckDepth) * (0.55f + 0.45f * neckNoise);
                // tint is scratch shared with the land block below. Each block overwrites it
                // before use, so no colour carries over between them.
                tint[0] = baseColor[0] * 1.5f + 0.035f;
                tint[1] = baseColor[1] * 1.5f + 0.030f;
                tint[2] = baseColor[2] * 1.5f + 0.030f;
                ShaderMath.lerpInto(tint, accentColor, vein);
                ShaderMath.lerpInto(out, tint, 0.85f * neck * (0.6f + 0.4f * ShaderMath.smoothstep(-0.4f, 0.4f, neckNoise)));
            }

            for (int i = 0; i < POINT_COUNT; i++) {
                float dx = x - points[i * 3 + 0];
                float dy = y - points[i * 3 + 1];
                float dist = ShaderMath.length2(dx, dy);
                // The gate matches the glow's reach. At dist 0.08 the exp term gives 0.5 *
                // exp(-4.8), about 0.004 per unit of size, so skipped pixels lose almost nothing.
                if (dist < 0.08f) {
                    float size = points[i * 3 + 2];
                    ShaderMath.addScaled(out, accentColor, size * (ShaderMath.smoothstep(0.014f, 0.004f, dist) + 0.5f * ShaderMath.exp(-dist * 60.0f)));
                    ShaderMath.addScaled(out, CosmeticShaders.WHITE, size * ShaderMath.smoothstep(0.006f, 0.0f, dist));
                }
            }

            float wave = waveHeight(x);
            float land = ShaderMath.edgeFalloff(wave - y, invWidth * 1.2f);
            // This skips the noise and the spike loop where land adds nothing, since the final
            // lerp would leave out unchanged.
            if (land > 0.0f) {
                float fleck = 0.20f + 0.10f * ShaderMath.gradientNoise2(x * 40.0f, y * 14.0f);
                ShaderMath.scaleInto(tint, baseColor, fleck);
                float flameBase = ShaderMath.smoothstep(0.22f, 0.0f, Math.abs(x - 0.5f))
                        * ShaderMath.exp(-Math.max(0.0f, y - wave) * 14.0f);
                ShaderMath.addScaled(tint, accentColor, 0.55f * flameBase);

                float yLocal = y - 0.75f;
                for (int i = 0; i < SPIKE_PARAMS.length / 2; i++) {
                    float spikeHeight = SPIKE_PARAMS[i * 2 + 1];
                    // t is the same for every spike and only the height differs, so each spike
                    // covers 0 < y - 0.75 < its height.
                    float t = yLocal;
                    if (t <= 0.0f || t >= spikeHeight) continue;
                    float slant = 0.5f + SPIKE_PARAMS[i * 2] * t;
                    slant += 0.012f * ShaderMath.sin(t * 40.0f + i * 2.0f);
                    // The radius tapers from 0.024 at the base to 0.011 at the tip.
                    float radius = 0.011f + 0.013f * (1.0f - t / spikeHeight);
                    float dx = Math.abs(x - slant);
                    float flicker = 0.62f + 0.38f * ShaderMath.sinLookup(t * 22.0f - amount * 0.25f + i);
                    float alpha = flicker * ShaderMath.smoothstep(spikeHeight, spikeHeight * 0.8f, t);
                    ShaderMath.addScaled(tint, accentColor, alpha * (ShaderMath.smoothstep(radius * 2.4f, radius * 0.7f, dx)
                            + 0.25f * ShaderMath.exp(-dx * 40.0f)));
                    ShaderMath.addScaled(tint, CosmeticShaders.WHITE, 0.7f * alpha * ShaderMath.smoothstep(radius * 0.6f, 0.0f, dx));
                }
                ShaderMath.lerpInto(out, tint, land);
            }
            CosmeticShaders.applyVignette(x, y, out, 0.30f);
        }
    }

    static final class FacePainter extends ShaderMath.PixelShader {
        private float[] skinBase;
        private float[] skinGlow;
        private float[] goggleCore;
        private float[] goggleLens;
        private float[] outline;
        private float[] goggleRim;
        private float smileTilt;
        private float sway;
        private final float[] tmpColor = new float[3];

        private static final float SPLIT_Y = 1.02f;
        private static final float CENTER_X = 0.6f;
        private static final float CENTER_Y = 0.5f;
        private static final float SCALE = 1.2f;

        @Override
        protected void onSetup(int w, int h) {
            skinBase = ShaderMath.adjustHsv(w, 0.00f, 1.00f, 1.70f);
            skinGlow = ShaderMath.scaleVec(baseColor, 0.50f);
            goggleCore = ShaderMath.lerpVec(ShaderMath.scaleVec(baseColor, 3.00f), CosmeticShaders.WHITE, 0.60f);
            goggleLens = ShaderMath.adjustHsv(w, 0.00f, 1.10f, 1.10f);
            outline = ShaderMath.scaleVec(baseColor, 0.30f);
            goggleRim = ShaderMath.lerpVec(accentColor, CosmeticShaders.WHITE, 0.35f);
            // These are cos and sin of one angle, so smileTilt² + sway² = 1. The pose repeats
            // every 2π / 0.045 ≈ 139.6 units of amount.
            smileTilt = ShaderMath.cos(amount * 0.045f);
            sway = ShaderMath.sin(amount * 0.045f);
        }

        private static float arcHeight(float x) {
            float arch = ShaderMath.exp(-CosmeticShaders.square((x - 0.58f) / 0.25f));
            return 1.52f - 0.32f * arch + 0.03f * ShaderMath.gradientNoise2(x * 8.0f, 2.0f);
        }

        @Override
        void sample(float u, float v, float[] out) {
            if (v < SPLIT_Y) {
                ShaderMath.copyVec3(out, skinGlow);
                ShaderMath.lerpInto(out, skinBase, ShaderMath.smoothstep(0.0f, SPLIT_Y, v) * 0.8f);
                CosmeticShaders.drawBump(u, v, 46.0f, 0.30f, out);
                float patch = ShaderMath.smoothstep(0.1f, 0.6f, ShaderMath.fbm2(u * 2.2f + 5.0f, v * 7.0f, 3))
                        * ShaderMath.smoothstep(0.5f, 0.95f, v);
                ShaderMath.lerpInto(out, ShaderMath.scaleVec(skinBase, 0.7f), 0.5f * patch);
            } else {
                // t runs from 0 at SPLIT_Y to 1 at v = 1.6, so the brightness scale below goes
                // from 0.75 to 0.25.
                float t = (v - SPLIT_Y) / ((1.6f - SPLIT_Y) * 1.0f);
                ShaderMath.copyVec3(out, skinBase);
                ShaderMath.scaleInPlace(out, 0.75f - 0.5f * t);
                float jade = ShaderMath.pow(ShaderMath.clamp01(0.5f + 0.5f * ShaderMath.sinLookup(
                        v * 90.0f / (0.4f + t) + 3.0f * ShaderMath.gradientNoise2(u * 6.0f, v * 14.0f + amount * 0.03f))), 6.0f);
                ShaderMath.addScaled(out, skinBase, 0.30f * jade * (1.0f - t * 0.5f));
            }

            float dx = u - CENTER_X;
            float dy = v - CENTER_Y;
            float tilt = Math.abs(smileTilt);
            // The sign flips with dx * smileTilt, so the two halves of the smile bend in opposite
            // directions.
            float smileDy = dy - 0.12f * Math.abs(dx) * sway * (dx * smileTilt > 0 ? 1.0f : -1.0f);
            float smileWidth = 0.012f + 0.20f * Math.abs(dx);
            float smileDist = Math.abs(smileDy);
            // The 0.06 floor keeps the division finite when smileTilt passes 0, and the pow(tilt,
            // 0.5) factor drives cheeks to 0 there anyway.
            float cheeks = ShaderMath.exp(-Math.abs(dx / Math.max(tilt, 0.06f)) * 1.5f) * ShaderMath.pow(tilt, 0.5f);
            float mouth = ShaderMath.smoothstep(smileWidth, smileWidth * 0.25f, smileDist) * cheeks;
            ShaderMath.addScaled(out, goggleRim, 0.85f * mouth * (0.85f + 0.15f * ShaderMath.gradientNoise2(u * 9.0f, v * 9.0f + amount * 0.05f)));

            if (v > SPLIT_Y) {
                float tongueDy = v - SPLIT_Y;
                float tongueW = 0.05f + 0.30f * tongueDy;
                float tongueDx = dx / tongueW;
                float tongueMask = ShaderMath.exp(-CosmeticShaders.square(tongueDx));
                float tip = tongueMask * (0.35f + 0.65f * ShaderMath.gradientNoise2(u * 30.0f, v * 70.0f + amount * 0.08f));
                ShaderMath.addScaled(out, goggleRim, 0.22f * ShaderMath.clamp01(tip) * (0.5f + 0.5f * Math.abs(sway)));
            }

            float brow = arcHeight(u);
            float browLine = ShaderMath.edgeFalloff(brow - v, invWidth * 1.5f);
            if (browLine > 0.0f) {
                // tmpColor is scratch that the eye block reuses. It is reloaded before each use.
                ShaderMath.copyVec3(tmpColor, outline);
                float archMask = ShaderMath.gradientNoise2(u * 14.0f, v * 14.0f);
                float archY = 0.75f + 0.60f * archMask + 0.50f * ShaderMath.smoothstep(0.06f, 0.0f, v - brow);
                ShaderMath.scaleInPlace(tmpColor, archY);
                ShaderMath.lerpInto(out, tmpColor, browLine);
            } else if (v > SPLIT_Y) {
                ShaderMath.lerpInto(out, CosmeticShaders.WHITE, 0.60f * ShaderMath.smoothstep(0.035f, 0.0f, brow - v)
                        * (0.5f + 0.5f * ShaderMath.gradientNoise2(u * 40.0f, v * 30.0f + amount * 0.10f)));
            }

            // Since t is bounded by SPLIT_Y, the eye band covers v from 0.55 to 0.55 + 0.65 * 1.02
            // ≈ 1.213.
            float t = (v - CENTER_Y - 0.05f) / 0.65000004f;
            if (t >= 0.0f && t <= SPLIT_Y) {
                // The eye half-width grows from 0.042 at the top of the band to 0.078 near its
                // bottom.
                float r = ShaderMath.mix(0.042f, 0.078f, t);
                float horizontal = Math.abs(dx) - r;
                float eyeEdge = ShaderMath.edgeFalloff(horizontal, invWidth * 1.3f);

                // Alternating bands of lens and core colour.
                ShaderMath.copyVec3(tmpColor, ((int) (t * 5.0f) % 2 == 1) ? goggleLens : goggleCore);
                ShaderMath.scaleInPlace(tmpColor, 0.5f + 0.5f * ShaderMath.smoothstep(-1.0f, 0.9f, -dx / r));

                // This is a box distance: the max of the per-axis distances is negative only
                // inside, here where |dx| < 0.014 and 1.13 < v < 1.20.
                float whiteDy = (1.13f - v) > (v - 1.20f) ? (1.13f - v) : (v - 1.20f);
                float whiteDef = Math.abs(dx) - 0.014f;
                float whites = Math.max(whiteDef, whiteDy);

                float dotX = Math.abs(dx + 0.008f) - 0.009f;
                float dotDy = Math.abs(v - 0.86f) - 0.018f;
                // This second box is centred at dx = -0.008, v = 0.86 with half-size 0.009 by
                // 0.018. The min below joins it with the whites box.
                float dotDist = dotX > dotDy ? dotX : dotDy;
                ShaderMath.lerpInto(tmpColor, CosmeticShaders.BLACK, 0.85f * ShaderMath.edgeFalloff(Math.min(whites, dotDist), invWidth));
                ShaderMath.lerpInto(out, tmpColor, eyeEdge);
            }

            // Each following lerpInto paints over the previous one, so the bridge covers the
            // strap, the strap covers the hub, and all of them cover the eyes.
            float hubDx = Math.abs(dx) - 0.066f;
            float hubDy = Math.abs(v - CENTER_Y - 0.045f) - 0.011f;
            float hubDef = hubDx > hubDy ? hubDx : hubDy;
            ShaderMath.lerpInto(out, outline, ShaderMath.edgeFalloff(hubDef, invWidth));

            float strapDx = Math.abs(dx) - 0.034f;
            float strapDy = Math.abs(v - CENTER_Y) - 0.036f;
            float strapDef = strapDx > strapDy ? strapDx : strapDy;
            ShaderMath.lerpInto(out, goggleRim, ShaderMath.edgeFalloff(strapDef, invWidth));
            // These are thin lines of half-width 0.004 along |dx| = 0.034. Multiplying the two
            // falloffs keeps them within the strap's vertical extent.
            float strapSubX = Math.abs(Math.abs(dx) - 0.034f) - 0.004f;
            float strapSubY = Math.abs(v - CENTER_Y) - 0.036f;
            ShaderMath.lerpInto(out, outline, ShaderMath.edgeFalloff(strapSubX, invWidth) * ShaderMath.edgeFalloff(strapSubY, invWidth));

            // This is a trapezoid whose half-width grows from 0 at v = 0.4 to 0.05 at v = 0.464.
            // The v test below limits it to that range.
            float bridgeDx = Math.abs(dx) - 0.05f * (v - 0.4f) / 0.064f;
            float bridgeDy = (0.4f - v) > (v - 0.464f) ? (0.4f - v) : (v - 0.464f);
            float bridgeDef = bridgeDx > bridgeDy ? bridgeDx : bridgeDy;
            ShaderMath.lerpInto(out, outline, ShaderMath.edgeFalloff(bridgeDef, invWidth));

            float r = ShaderMath.length2(dx, dy);
            // The power of 12 keeps the glow near 0 unless |sway| approaches 1. For example,
            // |sway| = 0.9 gives about 0.28.
            float mouthGlow = ShaderMath.pow(ShaderMath.clamp01(Math.abs(sway)), 12.0f);
            ShaderMath.addScaled(out, goggleRim, ShaderMath.exp(-r * 22.0f) * (0.9f + 2.5f * mouthGlow) + 0.35f * mouthGlow * ShaderMath.exp(-r * 5.0f));
            CosmeticShaders.applyVignette(u, v, out, 0.30f);
        }
    }

    static final class BlobPainter extends ShaderMath.PixelShader {
        private float[] gelBase;
        private float[] gelRim;
        private float[] spark;
        /**
         * Stride 3 per blob: x, y, squash. The static BLOB_PARAMS is initialised with the class,
         * before any instance field, so this forward reference is valid.
         */
        private final float[] blobCenters = new float[BLOB_PARAMS.length * 3];

        // Per blob: x, radius, rise speed, phase.
        private static final float[][] BLOB_PARAMS = {
                {0.30f, 0.200f, 0.0030f, 0.0f},
                {0.72f, 0.150f, 0.0042f, 1.7f},
                {0.52f, 0.110f, 0.0052f, 3.1f},
                {0.14f, 0.085f, 0.0060f, 4.4f},
                {0.86f, 0.075f, 0.0065f, 0.8f}
        };

        @Override
        protected void onSetup(int w, int h) {
            gelBase = ShaderMath.scaleVec(baseColor, 0.30f);
            gelRim = ShaderMath.adjustHsv(w, 0.03f, 0.90f, 1.90f);
            spark = ShaderMath.lerpVec(accentColor, CosmeticShaders.WHITE, 0.45f);
            for (int i = 0; i < BLOB_PARAMS.length; i++) {
                // Java % keeps the sign, so travel stays in [0, 1) only for non-negative amount.
                // Then y goes from 1.95 down to -0.65, starting beyond v = 1.6.
                float travel = (BLOB_PARAMS[i][3] * 0.37f + amount * BLOB_PARAMS[i][2]) % 1.0f;
                blobCenters[i * 3 + 0] = BLOB_PARAMS[i][0] + 0.03f * ShaderMath.sin(amount * 0.020f + i * 2.0f);
                blobCenters[i * 3 + 1] = 1.95f - travel * 2.6f;
                // squash lies in [-1, 1], which gives sx from 0.9 to 1.1 and sy from 0.81 to 0.67.
                blobCenters[i * 3 + 2] = ShaderMath.sin(amount * 0.09f + BLOB_PARAMS[i][3]);
            }
        }

        @Override
        void sample(float u, float v, float[] out) {
            float height = v / 1.6f;
            ShaderMath.copyVec3(out, gelBase);
            float top = ShaderMath.pow(1.0f - height, 2.2f);
            ShaderMath.lerpInto(out, gelRim, top * 0.9f);

            float sheen = ShaderMath.pow(ShaderMath.clamp01(0.5f + 0.5f * ShaderMath.sinLookup((u + 0.25f * v) * 11.0f + 2.0f * ShaderMath.sinLookup(amount * 0.01f))), 3.0f)
                    * CosmeticShaders.square(1.0f - height);
            ShaderMath.addScaled(out, gelRim, sheen * 0.35f);

            float cellX = u * 34.0f;
            float cellY = (v + amount * 0.0012f) * 34.0f;
            // The int cast truncates toward zero, so if cellY goes negative, every value between
            // -1 and 1 maps to row 0.
            int ix = (int) cellX;
            int iy = (int) cellY;
            if (ShaderMath.hashUnit(ix, iy * 3 + 1) < 0.25f) {
                float dx = cellX - ix - 0.30f - 0.40f * ShaderMath.hashUnit(ix + 5, iy);
                float dy = cellY - iy - 0.30f - 0.40f * ShaderMath.hashUnit(ix, iy + 7);
                float d = ShaderMath.length2(dx, dy);
                ShaderMath.addScaled(out, spark, 0.3f * ShaderMath.smoothstep(0.2f, 0.05f, d) * (0.5f + 0.5f * ShaderMath.sinLookup(amount * 0.05f + 6.28f * ShaderMath.hashUnit(ix + 3, iy + 4))));
            }

            // Blobs are drawn from last to first, so blob 0, the largest, ends up on top.
            for (int i = BLOB_PARAMS.length - 1; i >= 0; i--) {
                float cx = blobCenters[i * 3 + 0];
                float cy = blobCenters[i * 3 + 1];
                float rad = BLOB_PARAMS[i][1];
                float bx = (u - cx) / rad;
                float by = (v - cy) / rad;
                // The cull bounds equal the zero points of the shadow fades, and the bodies and
                // sticks lie inside them, so skipped pixels would receive nothing.
                if (bx < -1.5f || bx > 1.5f || by < -1.3f || by > 3.2f) continue;

                float squash = blobCenters[i * 3 + 2];
                float sx = 1.0f + 0.10f * squash;
                float sy = 0.74f - 0.07f * squash;

                float shadow = ShaderMath.exp(-Math.max(0.0f, ShaderMath.length2(bx, by * 1.2f) - 0.6f) * 2.6f);
                float shadowFade = shadow * (0.8f + 0.2f * squash) * ShaderMath.smoothstep(1.5f, 1.0f, Math.abs(bx)) * ShaderMath.smoothstep(-1.3f, -0.9f, by) * ShaderMath.smoothstep(3.2f, 2.2f, by);
                ShaderMath.addScaled(out, accentColor, 0.3f * shadowFade);

                if (by > -0.05f) {
                    for (int side = -3; side <= 3; side++) {
                        // The centre stick is 2.9 long and the outermost ones are 1.82. Each fades
                        // linearly to 0 at its end.
                        float stickLen = 2.9f - 0.36f * Math.abs(side);
                        if (by >= stickLen) continue;
                        float stickDx = bx - side * 0.27f * sx;
                        float stickWobble = 0.09f * by * ShaderMath.sin(by * 4.2f - amount * 0.07f + side * 1.3f + i);
                        float stickDist = Math.abs(stickDx - stickWobble);
                        float stickA = 0.5f * ShaderMath.smoothstep(0.05f, 0.0f, stickDist);
                        stickA *= (1.0f - by / stickLen);
                        ShaderMath.addScaled(out, spark, stickA);
                    }
                }

                // Clamping by to 0 turns the lower half into a straight-sided column of half-width
                // sx. The max with drip cuts it off at by ≈ 0.03 plus a 0.05 ripple. Multiplying
                // by rad returns the distance to u/v units for the edge width.
                float body = ShaderMath.length2(bx / sx, Math.min(by, 0.0f) / sy) - 1.0f;
                float drip = by - 0.05f * ShaderMath.sin(bx * 15.0f) - 0.03f;
                float blobDef = Math.max(body, drip) * rad;
                float fill = ShaderMath.edgeFalloff(blobDef, invWidth * 1.2f);
                if (fill > 0.0f) {
                    float shading = 0.26f + 0.6f * ShaderMath.smoothstep(-0.4f, 0.0f, body) + 0.4f * ShaderMath.smoothstep(-0.22f, 0.0f, drip);
                    float eyeDx = Math.abs(bx) - 0.30f * sx;
                    float eyeDy = by + 0.42f;
                    // These are rings of radius 0.16 and half-thickness 0.045, centred at bx =
                    // ±0.30 * sx, by = -0.42.
                    float eyeDef = (Math.abs(ShaderMath.length2(eyeDx, eyeDy) - 0.16f) - 0.045f) * rad;
                    float eyes = ShaderMath.edgeFalloff(eyeDef, invWidth * 1.2f);
                    ShaderMath.lerpInto(out, spark, fill * ShaderMath.clamp01(shading + 0.55f * eyes));
                }
            }
            CosmeticShaders.applyVignette(u, v, out, 0.35f);
        }
    }

}
