package de.lormeren;

import static de.lormeren.ShaderMath.*;

/**
 * Procedural image generation: the scenes and the shared drawing helpers
 * they are built from.
 */
final class CosmeticShaders {
    /** Mixing partners reused across the per-pixel shaders. */
    private static final float[] WHITE = {1, 1, 1};
    private static final float[] BLACK = {0, 0, 0};

    /** Layered ridge landscape with a sun, above a rippled reflecting surface. */
    static final class LayerRenderer extends ShaderMath.PixelShader {
        private static final float surfaceY = 1.25f;
        private static final float sunX = 0.7f, sunY = 0.3f, sunRadius = 0.105f;

        private static final int layerCount = 5;
        private static final float[] layerBase = {0.90f, 0.97f, 1.05f, 1.13f, 1.20f};
        private static final float[] layerAmp = {0.42f, 0.33f, 0.26f, 0.19f, 0.11f};
        private static final float[] layerFreq = {1.5f, 2.0f, 2.6f, 3.3f, 4.4f};
        /** Snow depth below each ridge; the last two layers carry none. */
        private static final float[] layerGlow = {0.13f, 0.085f, 0.045f, 0f, 0f};

        private float[] noiseA, tintFront, tintMid, colorFrom, colorTo, highlight;
        private final float[] scratch = new float[3];
        private final float[] blobOut = new float[1];

        @Override
        protected void onSetup(int seed, int resolution) {
            noiseA = adjustHsv(seed, 0.02f, 1.1f, 0.3f);
            tintFront = lerpVec(WHITE, BLACK, 0.7f);
            tintMid = lerpVec(BLACK, WHITE, 0.8f);
            colorFrom = lerpVec(lerpVec(WHITE, BLACK, 0.45f), WHITE, 0.08f);
            colorTo = adjustHsv(seed, 0f, 1f, 0.1f);
            highlight = lerpVec(BLACK, WHITE, 0.88f);
        }

        private static float fractalNoise(float x, float depth) {
            // Four octaves weighted 0.55, 0.275, 0.1375 and 0.06875 (total 1.03125). Dividing by
            // the total keeps the result on the scale of a single (1-|n|)^2 term.
            float sum = 0f, octaveWeight = 0.55f, weightTotal = 0f, frequency = x;
            for (int i = 0; i < 4; i++) {
                float folded = 1f - Math.abs(gradientNoise2(frequency, depth + i * 7.3f));
                sum += octaveWeight * folded * folded;
                weightTotal += octaveWeight;
                octaveWeight *= 0.5f;
                // The +3.7 shift keeps successive octaves from lining up at x = 0.
                frequency = frequency * 2.1f + 3.7f;
            }
            return sum / weightTotal;
        }

        private static float ridgeHeight(int layer, float x) {
            // Noise subtracts from the base, so a ridge only rises above layerBase. With noise in
            // [0,1], layer 0 spans y 0.48 to 0.90.
            return layerBase[layer] - layerAmp[layer]
                    * fractalNoise(x * layerFreq[layer] + layer * 13.7f, layer * 5.1f);
        }

        private float snowCaps(int layer, float x, float y, float cellSize, float thickness) {
            float glow = 0f;
            // Cell centres jitter by up to 0.35 of a cell and caps have width, so the two
            // neighbouring cells are checked as well.
            int nearestCell = (int) Math.floor(x / cellSize);
            for (int cell = nearestCell - 1; cell <= nearestCell + 1; cell++) {
                float cellX = (cell + 0.5f + (hashUnit(cell, layer) - 0.5f) * 0.7f) * cellSize;
                float localThickness = thickness * (0.55f + 0.45f * hashUnit(cell, layer + 9));
                float progress = (ridgeHeight(layer, cellX) + 0.012f - y) / localThickness;
                // The negated test also skips NaN. Only heights from localThickness above
                // ridge+0.012 down to ridge+0.012 are drawn.
                if (!(progress > 0f && progress < 1f)) {
                    continue;
                }
                // The width shrinks linearly with progress, and the sawtooth on progress*6 notches
                // it into six tiers. At progress 0 the width is localThickness*0.3 + waist*0.5.
                float curve = (1f - progress) * localThickness * 0.3f
                        * (0.62f + 0.38f * (1f - (progress * 6f - (float) Math.floor(progress * 6f))))
                        + waist * 0.5f;
                glow = Math.max(glow, edgeFalloff(Math.abs(x - cellX) - curve, waist * 1.2f));
            }
            return glow;
        }

        private void drawLayer(float x, float y, float[] out) {
            copyVec3(out, noiseA);
            // Blend towards white further down.
            lerpInto(out, WHITE, smoothstep(0f, 0.6f, y));
            // Front tint, growing further down.
            lerpInto(out, tintFront, smoothstep(0.45f, 1.05f, y) * 0.9f);
            // On a 28x28 grid, about 20% of cells hold one speck. It sits in the inner 80% of its
            // cell so it does not cross into neighbours.
            int col = (int) (x * 28f), row = (int) (y * 28f);
            // Small white specks in the upper part, fading downward.
            if (y < 0.75f && hashUnit(col, row) < 0.2f) {
                float speckX = (col + 0.1f + 0.8f * hashUnit(col + 7, row)) / 28f;
                float speckY = (row + 0.1f + 0.8f * hashUnit(col, row + 13)) / 28f;
                float pick = hashUnit(row, col);
                float speckMask = edgeFalloff(
                        length2(x - speckX, y - speckY) - waist * (0.25f + 0.5f * pick),
                        waist);
                // The fade (1 - y/0.75) reaches 0 exactly at the y < 0.75 cutoff.
                addScaled(out, WHITE, speckMask * (1f - y / 0.75f) * (0.3f + 0.7f * pick));
            }
            // A bright streak, then the sun with its glow.
            addScaled(out, WHITE, edgeFalloff(segmentDistance(x, y, 0.14f, 0.17f, 0.30f, 0.25f, blobOut) - waist * 0.6f, waist) * blobOut[0] * blobOut[0] * 0.8f);
            float sunDistance = length2(x - sunX, y - sunY);
            addScaled(out, tintMid, exp(-Math.max(0f, sunDistance - sunRadius) * 7f) * 0.35f);
            float sunMask = edgeFalloff(sunDistance - sunRadius, waist * 1.3f);
            if (sunMask > 0f) {
                float shade = 1.15f
                        - 0.32f * smoothstep(-0.1f, 0.5f, fbm2(x * 9f + 4f, y * 9f, 3))
                        - 0.20f * edgeFalloff(Math.min(Math.min(
                        length2(x - sunX + 0.035f, y - sunY + 0.03f) - 0.02f,
                        length2(x - sunX - 0.040f, y - sunY - 0.035f) - 0.016f),
                        length2(x - sunX - 0.010f, y - sunY + 0.055f) - 0.012f), waist * 2f);
                float rim = 0.82f + 0.18f * smoothstep(sunRadius, 0f, length2(x - sunX + 0.03f, y - sunY + 0.03f));
                // scratch is reused by the sun, the layers and the floor, and each use overwrites
                // all three channels first. Along with blobOut, this stops one instance from
                // sampling on several threads at once.
                scratch[0] = tintMid[0] * (shade * rim);
                scratch[1] = tintMid[1] * (shade * rim);
                scratch[2] = tintMid[2] * (shade * rim);
                lerpInto(out, scratch, sunMask);
            }
            float cloudAmount = smoothstep(0.1f, 0.6f,
                    fbm2(x * 1.9f + 11f, y * 12f, 4) + 0.3f * exp(-square((y - 0.36f) / 0.12f)) - 0.12f);
            lerpInto(out, tintFront, cloudAmount * (0.25f + 0.45f * exp(-sunDistance * 3.5f)));
            for (int layer = 0; layer < layerCount; layer++) {
                float ridge = ridgeHeight(layer, x);
                float inside = edgeFalloff(ridge - y, waist * 1.3f);
                // Layers map to depths 0, 0.25, 0.5, 0.75 and 1. The pow 0.75 pushes mid layers
                // towards colorTo sooner.
                float depth = layer / (float) (layerCount - 1);
                // A central difference over ±0.012 gives the ridge slope, and slopes from -0.9 to
                // 1.1 map to 0..1 shading.
                float slope = smoothstep(-0.9f, 1.1f,
                        (ridgeHeight(layer, x + 0.012f) - ridgeHeight(layer, x - 0.012f)) / 0.024f);
                scratch[0] = mix(colorFrom[0], colorTo[0], pow(depth, 0.75f));
                scratch[1] = mix(colorFrom[1], colorTo[1], pow(depth, 0.75f));
                scratch[2] = mix(colorFrom[2], colorTo[2], pow(depth, 0.75f));
                scaleInPlace(scratch, 0.72f + 0.5f * slope + 0.07f * fbm2(x * 11f + layer * 3f, (y - ridge) * 7f, 3));
                // This skips layers without snow and pixels outside the layer.
                if (layerGlow[layer] > 0f && inside > 0f) {
                    float sparkle = gradientNoise2(x * 34f + layer * 5f, (y - ridge) * 16f) * 0.6f
                            + gradientNoise2(x * 90f, y * 40f) * 0.25f;
                    float snowMask = smoothstep(layerGlow[layer] * (0.75f + 0.45f * sparkle),
                            layerGlow[layer] * 0.25f * (1f + sparkle), y - ridge);
                    scratch[0] = mix(scratch[0], highlight[0] * (0.5f + 0.6f * slope), snowMask);
                    scratch[1] = mix(scratch[1], highlight[1] * (0.5f + 0.6f * slope), snowMask);
                    scratch[2] = mix(scratch[2], highlight[2] * (0.5f + 0.62f * slope), snowMask);
                }
                // Only the two front layers get caps, with larger cells and taller caps on layer
                // 4.
                if (layer >= 3) {
                    inside = Math.max(inside,
                            snowCaps(layer, x, y, layer == 3 ? 0.03f : 0.045f, layer == 3 ? 0.075f : 0.13f));
                }
                lerpInto(out, scratch, inside);
                // Mist only separates layers, so none is drawn after the last one.
                if (layer < layerCount - 1) {
                    float mist = smoothstep(-0.35f, 0.7f, fbm2(x * 2.2f + layer * 7f, y * 7f + layer * 3f, 3))
                            * exp(-square((y - layerBase[layer] - 0.035f) / 0.055f));
                    lerpInto(out, tintFront, mist * 0.62f);
                }
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            if (y < surfaceY) {
                drawLayer(x, y, out);
            } else {
                // Below the surface: a rippled, darkened reflection of the scene above.
                float depth = y - surfaceY;
                // blend reaches 1 at depth 0.35 and keeps growing below that.
                float blend = depth / 0.35000002f;
                // The +0.03 avoids division by zero at the surface. Ripples get finer in x near
                // the surface (planeScale 16.7 at depth 0).
                float planeScale = 0.5f / (depth + 0.03f);
                float ripple = gradientNoise2(x * (2f + planeScale * 0.5f) + 2f, planeScale * 7f) * 0.7f
                        + gradientNoise2(x * 5f, y * 85f) * 0.3f;
                drawLayer(
                        x + ripple * 0.012f * (0.3f + blend),
                        Math.max(0.01f, surfaceY - depth * 1.15f + ripple * 0.02f * (0.3f + blend)),
                        out);
                scaleInPlace(out, 0.72f - 0.25f * blend);
                lerpInto(out, colorTo, 0.12f + 0.3f * blend);
                // The sun column is 0.03 wide at the surface and 0.1 wide at depth 0.35.
                float wave = exp(-square((x - sunX) / (0.03f + depth * 0.2f)));
                addScaled(out, tintMid, wave * smoothstep(0.1f, 0.65f, ripple) * 0.75f * (1f - blend * 0.4f));
                lerpInto(out, tintFront, exp(-depth * 42f) * 0.5f);
            }
            // The foreground masks apply to both the sky and the reflection.
            float horizon = edgeFalloff(1.52f + 0.05f * sin(x * 9f) + x * 0.5f - y, waist * 1.5f);
            float floor = edgeFalloff(1.62f - (x - sunX) * 0.45f - y, waist * 1.5f);
            float floorMask = 0f;
            for (int stripe = 0; stripe < 6; stripe++) {
                float stripeX = stripe < 3 ? 0.02f + stripe * 0.085f : 0.83f + (stripe - 3) * 0.075f;
                // Stripes 0-2 sit on the left and 3-5 on the right. All widths are positive, from
                // 0.32 to 0.62.
                float stripeWidth = stripe < 3 ? 0.62f - stripe * 0.15f : 0.34f + (stripe - 3) * 0.13f;
                float stripeY = (stripe < 3 ? 1.56f + stripe * 0.03f : 1.6f - (stripe - 3) * 0.01f) - y;
                float progress = stripeY / stripeWidth;
                if (!(progress > 0f && progress < 1f)) {
                    continue;
                }
                float band = (1f - progress) * stripeWidth * 0.2f
                        * (0.55f + 0.45f * (1f - (progress * 9f - (float) Math.floor(progress * 9f)))) + 0.004f;
                floorMask = Math.max(floorMask,
                        edgeFalloff(Math.abs(x - stripeX - 0.01f * sin(progress * 9f + stripe)) - band, waist * 1.2f));
            }
            scaleInto(scratch, colorTo, 0.35f);
            // Taking the max keeps overlapping masks from adding up past full coverage.
            lerpInto(out, scratch, Math.max(Math.max(horizon, floor), floorMask));
            // The vignette comes last so it darkens every earlier layer.
            applyVignette(x, y, out, 0.32f);
        }
    }
}
