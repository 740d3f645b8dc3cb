package de.lormeren;

final class CosmeticShaders {

    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BLACK = {0f, 0f, 0f};

    /// Volcanic scene: lava glowing up from the bottom, with rising embers.
    static final class InfernoScene extends ShaderMath.PixelShader {
        private static final int bumpCount = 22;
        private float[] colorA;
        private float[] colorB;
        private float[] colorC;
        private float[] colorD;
        private final float[] bumps = new float[bumpCount * 4]; // x, y, radius, intensity

        @Override
        protected void onSetup(int width, int height) {
            colorA = ShaderMath.scaleVec(baseColor, 0.55f);
            colorB = ShaderMath.adjustHsv(height, -0.045f, 1.25f, 0.45f);
            colorC = ShaderMath.adjustHsv(height, 0.065f, 0.9f, 1.5f);
            colorD = ShaderMath.lerpVec(ShaderMath.scaleVec(baseColor, 1.6f), colorB, 0.25f);
            for (int i = 0; i < bumpCount; i++) {
                float speed = 0.012f + 0.014f * ShaderMath.hashUnit(i, 2);
                // The modulo wraps travel into [0, 2.1) for non-negative amount. Each ember
                // therefore rises from y 1.65 to -0.45 and restarts. For example, a hash of 0.5,
                // speed 0.02 and amount 100 give travel (1.05 + 2) % 2.1 = 0.95, which puts the
                // ember at y 0.7.
                float travel = (ShaderMath.hashUnit(i, 3) * 2.1f + amount * speed) % 2.1f;
                bumps[i * 4] = ShaderMath.hashUnit(i, 1) + 0.07f * ShaderMath.sin(travel * 6f + i * 2.3f) + 0.04f * ShaderMath.sin(travel * 17f + i);
                bumps[i * 4 + 1] = 1.65f - travel;
                bumps[i * 4 + 2] = 0.004f + 0.006f * ShaderMath.hashUnit(i, 4);
                // Brightness fades with height and reaches zero once travel passes about 2.02
                // (1.25 / 0.62). The sine adds a per-ember flicker on top of that.
                bumps[i * 4 + 3] = ShaderMath.clamp01(1.25f - travel * 0.62f) * (0.6f + 0.4f * ShaderMath.sin(amount * 0.6f + i * 1.7f));
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            // depth is 1 at the top and 0 at y 1.6, where the lava is hottest.
            float depth = 1f - y / 1.6f;
            ShaderMath.copyVec3(out, colorA);
            float smolder = ShaderMath.gradientNoise2(x * 2.4f + 3f, y * 2f + amount * 0.02f);
            ShaderMath.lerpInto(out, colorD, ShaderMath.smoothstep(-0.2f, 0.8f, smolder) * 0.35f * depth);
            float sway = ShaderMath.gradientNoise2(x * 2.2f, y * 1.6f + amount * 0.018f) * 0.35f; // gentle domain warp
            // The depth penalty is weaker near the centre. At x 0.5 it is depth × 1.2, while at x
            // 0 it is depth × 1.54, so the lava climbs highest in the middle.
            float lavaValue = (ShaderMath.fbm2(x * 3.4f + sway, y * 1.5f + amount * 0.055f, 4) * 0.5f + 0.5f) * 1.25f
                    + (ShaderMath.gradientNoise2(x * 8f - sway, y * 3.6f + amount * 0.115f) * 0.5f + 0.5f) * 0.4f
                    - depth * (2f - 0.8f * (1f - 1.7f * CosmeticShaders.square(x - 0.5f)))
                    + 0.22f;
            // Each lerp overrides the previous colour band. Reordering them would change which
            // band wins at high lavaValue.
            if (lavaValue > 0f) {
                ShaderMath.lerpInto(out, colorB, ShaderMath.smoothstep(0f, 0.3f, lavaValue) * 0.92f);
                ShaderMath.lerpInto(out, accentColor, ShaderMath.smoothstep(0.2f, 0.62f, lavaValue));
                ShaderMath.lerpInto(out, colorC, ShaderMath.smoothstep(0.6f, 1.15f, lavaValue));
                ShaderMath.lerpInto(out, WHITE, ShaderMath.smoothstep(1.2f, 1.9f, lavaValue) * 0.7f);
            }
            ShaderMath.addScaled(out, colorB, (1f - depth) * (1f - depth) * 0.25f + ShaderMath.smoothstep(-0.5f, 0f, lavaValue) * 0.18f);
            for (int i = 0; i < bumpCount; i++) { // rising embers
                float dx = x - bumps[i * 4];
                float dy = y - bumps[i * 4 + 1];
                float size = bumps[i * 4 + 2];
                // This is a cheap box reject before the length calculation. The box extends
                // further for positive dy so the trail below each rising ember is included.
                if (dx < 0.03f && dx > -0.03f && dy < 0.05f && dy > -0.03f) {
                    float distance = ShaderMath.length2(dx, dy);
                    float core = ShaderMath.edgeFalloff(distance - size, invWidth * 1.2f) + 0.6f * ShaderMath.edgeFalloff(Math.abs(dx) - size * 0.6f, invWidth) * ShaderMath.smoothstep(size * 5f, 0f, dy) * (dy > 0f ? 1f : 0f);
                    float halo = ShaderMath.smoothstep(0.028f, 0f, distance);
                    ShaderMath.addScaled(out, colorC, (core * 1.4f + 0.3f * halo * halo) * bumps[i * 4 + 3]);
                }
            }
            CosmeticShaders.applyVignette(x, y, out, 0.3f);
        }
    }

    /// Aurora borealis over a snowy ridge line, faint stars above.
    static final class NorthernScene extends ShaderMath.PixelShader {
        private static final float horizonY = 1.22f;
        private static final float[] bandHeights = {0.8f, 0.6f, 0.4f};
        private static final float[] bandWidths = {0.3f, 0.27f, 0.22f};
        private static final float[] bandGains = {1f, 0.8f, 0.6f};
        private float[] layerA;
        private float[] layerB;
        private float[] layerC;
        private float[] layerD;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int width, int height) {
            layerA = ShaderMath.scaleVec(baseColor, 0.45f);
            layerB = ShaderMath.adjustHsv(height, 0.36f, 0.9f, 1f);
            layerC = ShaderMath.scaleVec(baseColor, 0.3f);
            layerD = ShaderMath.lerpVec(baseColor, WHITE, 0.55f);
        }

        private void drawTiles(float x, float y, float[] out) {
            ShaderMath.copyVec3(out, layerA);
            ShaderMath.lerpInto(out, baseColor, ShaderMath.smoothstep(0f, 1.1f, y));
            // The stars use a 26×26 grid. About one cell in five holds a star, and its centre is
            // kept within the inner 80% of the cell.
            int col = (int) (x * 26f);
            int row = (int) (y * 26f);
            if (ShaderMath.hashUnit(col, row) < 0.2f) {
                float cx = (col + 0.1f + 0.8f * ShaderMath.hashUnit(col + 7, row)) / 26f;
                float cy = (row + 0.1f + 0.8f * ShaderMath.hashUnit(col, row + 13)) / 26f;
                float phase = ShaderMath.hashUnit(row, col);
                float shimmer = 0.65f + 0.35f * ShaderMath.sinLookup(amount * (0.06f + 0.1f * phase) + phase * 50f);
                ShaderMath.addScaled(out, WHITE, ShaderMath.edgeFalloff(ShaderMath.length2(x - cx, y - cy) - invWidth * (0.25f + 0.45f * phase), invWidth) * (0.3f + 0.7f * phase) * shimmer);
            }
            for (int layer = 2; layer >= 0; layer--) {
                float surface = bandHeights[layer]
                        + 0.075f * ShaderMath.sinLookup(x * (4.5f + layer * 1.7f) + amount * (0.011f + layer * 0.004f) + layer * 2f)
                        + 0.035f * ShaderMath.sinLookup(x * (11f + layer * 3f) - amount * 0.017f + layer)
                        - y;
                // Bands are skipped outside their visible range, from just above the surface to
                // 1.7 band widths below it.
                if (surface < -0.012f || surface > bandWidths[layer] * 1.7f) continue;
                float streak = 0.5f + 0.5f * ShaderMath.gradientNoise2(x * 22f + layer * 9f + ShaderMath.sinLookup(amount * 0.012f + layer) * 1.5f, amount * 0.013f + layer * 5f);
                float shimmer = 0.75f + 0.25f * ShaderMath.gradientNoise2(x * 64f + layer * 3f, amount * 0.03f);
                float curtain = ShaderMath.clamp01(1f - surface / (bandWidths[layer] * (0.45f + 1.2f * streak)));
                float intensity = ShaderMath.smoothstep(-0.012f, 0.014f, surface) * curtain * curtain * shimmer * bandGains[layer] * (0.55f + 0.45f * streak);
                float hint = ShaderMath.smoothstep(0f, bandWidths[layer] * 0.9f, surface);
                out[0] += ShaderMath.mix(accentColor[0], layerB[0], hint) * intensity;
                out[1] += ShaderMath.mix(accentColor[1], layerB[1], hint) * intensity;
                out[2] += ShaderMath.mix(accentColor[2], layerB[2], hint) * intensity;
            }
        }

        private static float profile(float x) {
            return horizonY - 0.08f - 0.3f * LayerRenderer.fractalNoise(x * 1.5f + 3.3f, 2.0f);
        }

        private void drawSurface(float x, float y, float[] out) {
            drawTiles(x, y, out);
            float ridge = profile(x);
            float surface = ShaderMath.edgeFalloff(ridge - y, invWidth * 1.3f);
            if (surface > 0f) {
                // Slope is a central difference with step 0.012. The shadow term uses it to light
                // slopes that rise to the right.
                float slope = (profile(x + 0.012f) - profile(x - 0.012f)) / 0.024f;
                float granularity = ShaderMath.gradientNoise2(x * 34f, (y - ridge) * 16f) * 0.6f + ShaderMath.gradientNoise2(x * 90f, y * 40f) * 0.25f;
                float shadow = ShaderMath.smoothstep(0.1f * (0.75f + 0.45f * granularity), 0.025f * (1f + granularity), y - ridge) * (0.45f + 0.55f * ShaderMath.smoothstep(-0.9f, 1.1f, slope));
                scratch[0] = ShaderMath.mix(layerC[0], layerD[0] * 0.42f + accentColor[0] * 0.16f, shadow);
                scratch[1] = ShaderMath.mix(layerC[1], layerD[1] * 0.42f + accentColor[1] * 0.16f, shadow);
                scratch[2] = ShaderMath.mix(layerC[2], layerD[2] * 0.42f + accentColor[2] * 0.16f, shadow);
                ShaderMath.lerpInto(out, scratch, surface);
            }
            float spacing = 0.034f;
            int mound = (int) Math.floor(x / spacing);
            float frontline = ShaderMath.edgeFalloff(1.2080001f - y, invWidth);
            // Mound centres are jittered by up to ±0.3 spacing, so neighbouring mounds can still
            // cover this x.
            for (int dx = mound - 1; dx <= mound + 1; dx++) {
                float baseX = (dx + 0.5f + (ShaderMath.hashUnit(dx, 4) - 0.5f) * 0.6f) * spacing;
                float height = 0.05f + 0.07f * ShaderMath.hashUnit(dx, 8);
                float along = (1.212f - y) / height;
                // A mound covers only the y range between 1.212 - height and 1.212.
                if (!(along > 0f && along < 1f)) continue;
                float ripple = along * 5f - (float) Math.floor(along * 5f);
                float mark = ShaderMath.edgeFalloff(Math.abs(x - baseX) - (1f - along) * height * 0.3f * (0.6f + 0.4f * (1f - ripple)) - invWidth * 0.4f, invWidth * 1.2f);
                frontline = Math.max(frontline, mark);
            }
            ShaderMath.scaleInto(scratch, layerC, 0.35f);
            ShaderMath.lerpInto(out, scratch, frontline);
        }

        @Override
        void sample(float x, float y, float[] out) {
            if (y < horizonY) {
                drawSurface(x, y, out);
            } else { // mirrored, hazy reflection
                float under = y - horizonY;
                float flare = under / 0.38f;
                float depth = 0.5f / (under + 0.03f);
                float stir = ShaderMath.gradientNoise2(x * (2f + depth * 0.5f) + amount * 0.004f, depth * 7f - amount * 0.01f) * 0.7f
                        + ShaderMath.gradientNoise2(x * 5f, y * 80f + amount * 0.03f) * 0.3f;
                // The reflection samples the scene mirrored about the horizon and stretched by
                // 1.25, then jittered by stir. For example, y 1.32 gives under 0.1 and a mirrored
                // y of 1.095. The lower bound 0.01 keeps deep reflections inside the sky.
                drawSurface(x + stir * 0.014f * (0.3f + flare), Math.max(0.01f, horizonY - under * 1.25f + stir * 0.03f * (0.3f + flare)), out);
                // The reflection darkens further below the horizon: flare is 1 at 0.38 under it,
                // where the factor drops to 0.5.
                ShaderMath.scaleInPlace(out, 0.8f - 0.3f * flare);
                ShaderMath.addScaled(out, accentColor, Math.max(0f, stir) * 0.05f);
            }
            CosmeticShaders.applyVignette(x, y, out, 0.32f);
        }
    }

    /// Living noise cells: slow domain-warped fbm, periodically flashed by a travelling shock.
    static final class CellLayer extends ShaderMath.PixelShader {
        private static final float cellSize = 40f;
        private static final float period = 150f;
        private static final float pulseWidth = 14f;
        private float[] tintBase;
        private float[] tintX;
        private float[] tintY;
        private float[] tintZ;
        private float[] bufferCur;
        private float[] bufferNext;
        private int cachedCell = Integer.MIN_VALUE;
        private int cachedW;
        private int cachedH;
        private float blend;

        private float flashX;
        private float flashY;
        private float flashX0;
        private float flashY0;
        private float flashStrength;
        private final float[] flashOut = new float[1];
        private final float[] tmpRgb = new float[3];

        @Override
        protected void onSetup(int width, int height) {
            tintBase = ShaderMath.scaleVec(baseColor, 0.2f);
            tintX = ShaderMath.adjustHsv(width, 0f, 1f, 2.6f);
            tintY = ShaderMath.adjustHsv(height, 0f, 1f, 1f);
            tintZ = ShaderMath.adjustHsv(height, -0.2f, 0.85f, 0.95f);

            // Whole cells of amount pick two cached noise frames and the remainder is the
            // crossfade between them. For example, amount 100 with cellSize 40 gives cell 2 and
            // blend 0.5. Math.floor keeps blend in [0, 1) even when amount is negative.
            int cell = (int) Math.floor(amount / cellSize);
            blend = amount / cellSize - cell;
            int area = cols * rows * 3;
            // Any change of buffer length or of the setup size discards both buffers, so stale
            // frames are never blended across a resize.
            boolean resized = bufferCur == null || bufferCur.length != area || cachedW != width || cachedH != height;
            if (resized) {
                bufferCur = new float[area];
                bufferNext = new float[area];
            }
            if (resized || cell != cachedCell) {
                // When amount has moved forward by exactly one cell, the old next frame already
                // holds this cell's noise, so the buffers are swapped instead of rebuilt. The
                // spare array then becomes next and is refilled below. A resize, a step backwards
                // or a jump of several cells rebuilds both buffers.
                if (!resized && cell == cachedCell + 1) {
                    float[] spare = bufferCur;
                    bufferCur = bufferNext;
                    bufferNext = spare;
                } else {
                    fillNoise(bufferCur, cell);
                }
                fillNoise(bufferNext, cell + 1);
                // The cache key is recorded only after both buffers hold the noise for cell and
                // cell + 1.
                cachedCell = cell;
                cachedW = width;
                cachedH = height;
            }

            // Each period starts a new flash whose origin is hashed from the cycle index. The
            // flash lasts pulseWidth units of amount. For example, amount 310 gives cycle 2 and
            // sweep 10, so flashStrength is sin(10/14·π) ≈ 0.78. The flash fields are updated only
            // while the strength is positive, and sample reads them only under the same condition.
            int cycle = (int) Math.floor(amount / period);
            float sweep = amount - cycle * period;
            flashStrength = sweep < pulseWidth ? ShaderMath.sin(sweep / pulseWidth * (float) Math.PI) : 0f;
            if (flashStrength > 0f) {
                float originX = 0.1f + 0.6f * ShaderMath.hashUnit(cycle, 1);
                float originY = 0.1f + 0.7f * ShaderMath.hashUnit(cycle, 2);
                float progress = sweep / pulseWidth;
                flashX = originX + 0.5f * progress;
                flashY = originY + 0.32f * progress;
                // The flash is drawn as a segment that trails 0.16 by 0.1 behind its moving head.
                flashX0 = flashX - 0.16f;
                flashY0 = flashY - 0.1f;
            }
        }

        /**
         * This writes row-major RGB triples at (row * cols + col) * 3, the same layout sample
         * reads. It also overwrites the shared tmpRgb scratch.
         */
        private void fillNoise(float[] buffer, int cell) {
            float shift = cell * 0.045f;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    // Both axes are scaled by invWidth, so the noise keeps square proportions
                    // whatever the aspect ratio.
                    float px = (col + 0.5f) * invWidth * 1.5f;
                    float py = (row + 0.5f) * invWidth * 1.5f;
                    float veins = ShaderMath.fbm2(px + shift, py, 4);
                    float currents = ShaderMath.fbm2(px + 5.2f, py + 1.3f - shift, 4);
                    float folded = ShaderMath.fbm2(px * 1.3f + veins * 1.7f + 1.7f, py * 1.3f + currents * 1.7f + 9.2f, 5);
                    float haze = ShaderMath.fbm2(px * 2.2f - veins * 1.1f + 3f + shift * 0.5f, py * 2.2f + currents * 0.8f, 4);

                    ShaderMath.copyVec3(tmpRgb, tintBase);
                    ShaderMath.addScaled(tmpRgb, tintX, ShaderMath.smoothstep(-0.3f, 0.5f, folded) * 0.16f);
                    ShaderMath.addScaled(tmpRgb, tintY, ShaderMath.smoothstep(0.05f, 0.65f, folded * (0.7f + 0.6f * veins) + 0.12f) * 0.55f);
                    ShaderMath.addScaled(tmpRgb, tintZ, ShaderMath.smoothstep(0.1f, 0.7f, haze * 0.8f - folded * 0.5f + currents * 0.5f + 0.2f) * 0.3f);
                    ShaderMath.addScaled(tmpRgb, WHITE, ShaderMath.pow(ShaderMath.smoothstep(0.3f, 0.8f, folded + currents * 0.3f), 3f) * 0.3f);
                    ShaderMath.scaleInPlace(tmpRgb, 1f - 0.62f * ShaderMath.smoothstep(0f, 0.55f, haze));
                    int at = (row * cols + col) * 3;
                    buffer[at] = tmpRgb[0];
                    buffer[at + 1] = tmpRgb[1];
                    buffer[at + 2] = tmpRgb[2];
                }
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            // The index is clamped at the top end, so a coordinate on the far edge still maps to
            // the last cell.
            int row = Math.min(rows - 1, (int) (y / invWidth));
            int col = Math.min(cols - 1, (int) (x / invWidth));
            int at = (row * cols + col) * 3;
            out[0] = ShaderMath.mix(bufferCur[at], bufferNext[at], blend);
            out[1] = ShaderMath.mix(bufferCur[at + 1], bufferNext[at + 1], blend);
            out[2] = ShaderMath.mix(bufferCur[at + 2], bufferNext[at + 2], blend);

            int col0 = (int) (x * 30f);
            int row0 = (int) (y * 30f);
            if (ShaderMath.hashUnit(col0, row0) < 0.22f) { // bright spores
                float sx = (col0 + 0.1f + 0.8f * ShaderMath.hashUnit(col0 + 7, row0)) / 30f;
                float sy = (row0 + 0.1f + 0.8f * ShaderMath.hashUnit(col0, row0 + 13)) / 30f;
                float phase = ShaderMath.hashUnit(row0, col0);
                float glint = 0.6f + 0.4f * ShaderMath.sinLookup(amount * (0.05f + 0.12f * phase) + phase * 60f);
                ShaderMath.addScaled(out, WHITE, ShaderMath.edgeFalloff(ShaderMath.length2(x - sx, y - sy) - invWidth * (0.2f + 0.45f * phase), invWidth) * (0.25f + 0.75f * phase * phase) * glint);
            }

            int gridX = (int) Math.floor(x * 4f); // colored crystal flecks
            int gridY = (int) Math.floor(y * 4f);
            // Fleck centres sit in the middle 60% of a 0.25 cell and reach at most 0.12 from it.
            // Checking the 3×3 neighbourhood is therefore enough to catch every fleck touching
            // this pixel.
            for (int gy = gridY - 1; gy <= gridY + 1; gy++) {
                for (int gx = gridX - 1; gx <= gridX + 1; gx++) {
                    if (ShaderMath.hashUnit(gx + 31, gy + 17) >= 0.32f) continue;
                    float fx = Math.abs(x - (gx + 0.2f + 0.6f * ShaderMath.hashUnit(gx + 3, gy + 1)) / 4f);
                    float fy = Math.abs(y - (gy + 0.2f + 0.6f * ShaderMath.hashUnit(gx + 5, gy + 2)) / 4f);
                    if (fx > 0.12f || fy > 0.12f) continue;
                    float size = 0.5f + 0.7f * ShaderMath.hashUnit(gy + 11, gx);
                    float pulse = 0.8f + 0.2f * ShaderMath.sinLookup(amount * 0.07f + gx * 3.1f + gy * 1.7f);
                    float point = ShaderMath.length2(fx, fy) * 70f / size;
                    // The glow is a round core plus a thin horizontal arm and a thin vertical arm.
                    // The arms form a cross whose length scales with size.
                    float beam = 0.9f / (1f + point * point * point)
                            + ShaderMath.clamp01(1f - fx * 8.5f / size) * ShaderMath.clamp01(1f - fy * 260f) * 0.6f
                            + ShaderMath.clamp01(1f - fy * 8.5f / size) * ShaderMath.clamp01(1f - fx * 260f) * 0.6f;
                    boolean coolPetal = ShaderMath.hashUnit(gx, gy + 5) < 0.5f;
                    tmpRgb[0] = coolPetal ? 1f : 0.78f;
                    tmpRgb[1] = 0.9f;
                    tmpRgb[2] = coolPetal ? 0.78f : 1f;
                    ShaderMath.addScaled(out, tmpRgb, beam * pulse);
                }
            }

            if (flashStrength > 0f) {
                // segmentDistance also writes a factor into flashOut, and that factor is squared
                // into the intensity. The ×220 makes the falloff narrow.
                float d = ShaderMath.segmentDistance(x, y, flashX0, flashY0, flashX, flashY, flashOut) * 220f;
                ShaderMath.addScaled(out, WHITE, flashStrength * flashOut[0] * flashOut[0] * 1.2f / (1f + d * d));
            }
            CosmeticShaders.applyVignette(x, y, out, 0.3f);
        }
    }

    /// Lazily rebuilt, cached float buffer; {@code ensureBuffer} returns true when it was reallocated.
    static final class BufferCache {
        float[] buffer;
        private long key;

        boolean ensureBuffer(int width, int height, int channels, int tag, int channelCount) {
            // The key combines width, channels and tag. A buffer is reused only when both this key
            // and the total length match, so a height change is caught through the length.
            long next = ((long) width << 48) ^ ((long) channels << 24) ^ tag;
            // Returning false means the old contents are kept, so callers can skip refilling them.
            if (buffer != null && buffer.length == width * height * channelCount && next == key) return false;
            key = next;
            buffer = new float[width * height * channelCount];
            return true;
        }
    }

    /// Sparse soft white dots on a grid of the given scale; a cell holds one when its hash is below
    /// {@code noiseScale}.
    static void drawBump(float x, float y, float scale, float noiseScale, float[] out) {
        float gx = x * scale;
        float gy = y * scale;
        int cx = (int) gx;
        int cy = (int) gy;
        if (ShaderMath.hashUnit(cx, cy * 3 + 1) < noiseScale) {
            // Each dot centre is hashed into the middle half of its cell, so dots never touch the
            // cell borders.
            float distance = ShaderMath.length2(gx - cx - 0.25f - 0.5f * ShaderMath.hashUnit(cx + 5, cy), gy - cy - 0.25f - 0.5f * ShaderMath.hashUnit(cx, cy + 7));
            float size = 0.06f + 0.15f * CosmeticShaders.square(ShaderMath.hashUnit(cx + 1, cy + 2));
            ShaderMath.addScaled(out, WHITE, ShaderMath.smoothstep(size, size * 0.3f, distance) * (0.35f + 0.65f * ShaderMath.hashUnit(cx + 3, cy + 4)));
        }
    }

}
