package de.lormeren;

import static de.lormeren.ShaderMath.*;

final class CosmeticShaders {
    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BLACK = {0f, 0f, 0f};

    /** Cached float storage, reallocated when its size or key changes. */
    static final class BufferCache {
        float[] buffer;

        private long key;

        /**
         * Returns true only when a new buffer was allocated; Java fills it with zeros. On false
         * the old buffer and its contents stay in place.
         */
        boolean ensureBuffer(int width, int height, int variantA, int variantB, int channels) {
            // The key holds only width and the two variants. Height and channels are covered by
            // the length check below. For example, width 2, variantA 1 and variantB 3 give
            // (2<<48)^(1<<24)^3.
            long next = ((long) width << 48) ^ ((long) variantA << 24) ^ variantB;
            if (buffer != null && buffer.length == width * height * channels && next == key) return false;
            key = next;
            buffer = new float[width * height * channels];
            return true;
        }
    }

    static final class BlobLayer extends PixelShader {
        private static final float HALF_LEVEL = 0.5f;

        private static final float BALL_LEVEL = 0.34f;

        private static final float TOP_LEVEL = 1.36f;

        private float[] edgeColor;

        private float[] rimColor;

        private float[] shadowColor;

        private float[] highlightColor;

        private float pulseScale;

        private float sway;

        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int width, int height) {
            edgeColor = scaleVec(primaryColor, 0.55f);
            rimColor = lerpVec(scaleVec(primaryColor, 3.2f), WHITE, 0.45f);
            shadowColor = lerpVec(secondaryColor, WHITE, 0.4f);
            highlightColor = lerpVec(scaleVec(primaryColor, 0.5f), scaleVec(secondaryColor, 0.12f), 0.6f);
            // pulseScale stays within 0.93 to 1.03; sway stays within ±0.2 radians.
            pulseScale = 0.98f + 0.05f * sin(amount * 0.05f);
            sway = 0.2f * sin(amount * 0.033f);
        }

        @Override
        void sample(float u, float v, float[] color) {
            ShaderMath.copyVec3(color, edgeColor);
            lerpInto(color, primaryColor, smoothstep(0.2f, 1.3f, v));
            CosmeticShaders.drawBump(u, v, 46f, 0.34f, color);

            float fromCenter = u - 0.5f;
            // This is 0 at v = 0.37 and 1 at v = 1.39, so the groove half width grows from 0.075
            // to 0.275. At v = 0.88 it is 0.5: half width 0.175, full strength within |u - 0.5| <
            // 0.105.
            float heightAmount = clamp01((v - 0.34f - 0.03f) / 1.02f);
            float halfWidth = 0.075f + 0.20f * heightAmount;
            float groove = v > 0.37f ? smoothstep(halfWidth, halfWidth * 0.6f, Math.abs(fromCenter)) : 0f;
            if (groove > 0f) {
                float grain = 0.75f + 0.25f * gradientNoise2(u * 16f, v * 5f + amount * 0.04f);
                ShaderMath.addScaled(color, secondaryColor, groove * (0.30f + 0.22f * (1f - heightAmount)) * grain);
            }
            float bulge = 1.36f
                + 0.03f * sin(u * 5f + 1f)
                + 0.012f * gradientNoise2(u * 30f, 1f);
            // The jag term lowers the line by at most 0.018, so rows with v more than 0.03 short
            // of it are skipped.
            if (v > bulge - 0.03f) {
                float held = edgeFalloff(bulge - 0.018f * pow(clamp01(0.5f + 0.5f * sin(u * 260f + 3f * gradientNoise2(u * 40f, 5f))), 3f) - v, invWidth * 1.2f);
                copyVec3(scratch, highlightColor);
                ShaderMath.addScaled(scratch, secondaryColor, 0.45f * exp(-square(fromCenter / 0.20f)) * smoothstep(0.25f, 0f, v - bulge));
                lerpInto(color, scratch, held);
            }
            // Coordinates rotated by the sway angle around the pulsing centre.
            float tuftU = fromCenter * cos(sway) + (v - pulseScale) * sin(sway);
            float tuftV = -fromCenter * sin(sway) + (v - pulseScale) * cos(sway);

            // Every mark fits inside this box. The cheek reaches tuftU -0.167, the eyes about
            // ±0.156, and the mouth tuftV 0.118.
            if (Math.abs(tuftU) < 0.20f && Math.abs(tuftV) < 0.16f) {
                float face = ShaderMath.ellipseSdf(tuftU, tuftV, 0f, 0f, 0.105f, 0.058f);
                float cheek  = ShaderMath.ellipseSdf(tuftU, tuftV, -0.125f, -0.035f, 0.042f, 0.036f);
                // This gives four vertical strips of half width 0.011 at tuftU ±0.033 and ±0.077,
                // clipped to 0 ≤ tuftV ≤ 0.118.
                float mouth  = Math.max(Math.abs(Math.abs(Math.abs(tuftU) - 0.055f) - 0.022f) - 0.011f, Math.max(-tuftV, tuftV - 0.118f));
                float eyeR  = ShaderMath.segmentDistance(tuftU, tuftV, 0.10f, -0.020f, 0.15f, 0.05f, null) - 0.007f;
                float eyeL  = ShaderMath.segmentDistance(tuftU, tuftV, -0.135f, -0.065f, -0.150f, -0.090f, null) - 0.006f;
                // Taking the min unites all shapes, so overlaps are drawn once, not doubled.
                float mark = ShaderMath.edgeFalloff(Math.min(Math.min(face, cheek), Math.min(Math.min(mouth, eyeR), eyeL)), invWidth * 1.2f);
                if (mark > 0f) {
                    float ink = smoothstep(0.08f, 0.20f, ShaderMath.fbm2(tuftU * 13f + 3f, tuftV * 13f, 2));
                    copyVec3(scratch, lerpVec(WHITE, BLACK, 0.85f * ink));
                    ShaderMath.scaleInPlace(scratch, 0.55f + 0.45f * smoothstep(0.08f, -0.08f, tuftV));
                    lerpInto(scratch, secondaryColor, 0.3f);
                    lerpInto(color, scratch, mark);
                }
            }
            float ballV = v - 0.34f;
            float body = ShaderMath.ellipseSdf(fromCenter, ballV, 0f, 0f, 0.30f, 0.062f);
            // The ellipse is cut to the part where ballV < -0.03.
            float ridge = Math.max(ShaderMath.ellipseSdf(fromCenter, ballV, 0f, -0.035f, 0.12f, 0.095f), ballV + 0.03f);
            lerpInto(color, lerpVec(shadowColor, WHITE, 0.3f), 0.75f * ShaderMath.edgeFalloff(ridge, invWidth * 1.2f));
            // Highlight stroke along the ridge outline, stronger on the left side.
            lerpInto(color, WHITE, 0.6f * ShaderMath.edgeFalloff(Math.abs(ridge + 0.012f) - 0.004f, invWidth) * (fromCenter < 0f ? 1f : 0.3f));
            float coverage = ShaderMath.edgeFalloff(body, invWidth * 1.2f);
            if (coverage > 0f) {
                copyVec3(scratch, rimColor);
                // The factor ranges from 0.25 to 1.2. The minus term spares a thin band around
                // ballV = 0.01.
                ShaderMath.scaleInPlace(scratch, 0.45f + 0.75f * smoothstep(0.05f, -0.06f, ballV) - 0.20f * smoothstep(0f, 0.02f, Math.abs(ballV - 0.01f)));
                lerpInto(color, scratch, coverage);
                // Row of seven animated dots.
                for (int i = -3; i <= 3; i++) {
                    // clamp01 and pow keep sparkle between 0.3 and 1. The 0.9 phase step per dot
                    // makes the brightening travel along the row.
                    float sparkle = 0.3f + 0.7f * pow(clamp01(0.5f + 0.5f * ShaderMath.sinLookup(amount * 0.12f - i * 0.9f)), 4f);
                    // At a spacing of 0.082 the outer dots sit at ±0.246, inside the body's 0.30
                    // half width. The 1.4 factor flattens the dots vertically.
                    float d = ShaderMath.length2(fromCenter - i * 0.082f, (ballV - 0.012f) * 1.4f);
                    lerpInto(color, lerpVec(secondaryColor, WHITE, 0.5f * sparkle), sparkle * ShaderMath.edgeFalloff(d - 0.016f, invWidth * 1.2f));
                    ShaderMath.addScaled(color, secondaryColor, 0.35f * sparkle * exp(-d * 60f));
                }
            }
            ShaderMath.addScaled(color, secondaryColor, 0.5f * exp(-ShaderMath.length2(fromCenter * 1.4f, (ballV - 0.07f) * 6f) * 9f));
            applyVignette(u, v, color, 0.30f);
        }
    }

    static final class EclipseScene extends PixelShader {
        private static final float centerX = 0.5f;

        private static final float centerY = 0.6f;

        private static final float radius = 0.17f;

        private float[] baseColor;

        private float[] gradientColor;

        private float[] fillColor;

        private float[] glowColor;

        @Override
        protected void onSetup(int width, int height) {
            baseColor = scaleVec(primaryColor, 0.8f);
            gradientColor = ShaderMath.adjustHsv(height, -0.1f, 1.6f, 0.9f);
            fillColor = ShaderMath.adjustHsv(height, -0.04f, 1.4f, 0.7f);
            glowColor = scaleVec(primaryColor, 0.14f);
        }

        @Override
        void sample(float u, float v, float[] color) {
            float dx = u - centerX;
            float dy = v - centerY;
            float radial = length2(dx, dy) / radius;
            float ringAngle = (float) Math.atan2(dy, dx);

            ShaderMath.copyVec3(color, baseColor);
            CosmeticShaders.drawBump(u, v, 44f, 0.30f, color);
            lerpInto(color, fillColor, 0.55f * smoothstep(0.95f, 1.50f, v));
            // The halo terms grow past 1 inside the disc (radial < 1). The disc fill below covers
            // that area, so it must come after this block.
            if (radial < 6f) {
                float asymmetric = 0.35f + 0.65f * pow(Math.abs(cos(ringAngle - 0.25f)), 3f);
                float carved = 0.7f + 0.3f * gradientNoise2(ringAngle * 7f, radial * 1.4f - amount * 0.006f)
                    + 0.2f * gradientNoise2(ringAngle * 23f, radial * 3f + amount * 0.01f);
                // The decay rate runs from 1.1 to 2.075 depending on angle, since asymmetric lies
                // between 0.35 and 1.
                float vignette = exp(-(radial - 1f) * (2.6f - 1.5f * asymmetric)) * carved;
                ShaderMath.addScaled(color, secondaryColor, 0.95f * vignette);
                ShaderMath.addScaled(color, WHITE, 0.6f * exp(-(radial - 1f) * 9f));
                float streak = pow(clamp01(gradientNoise2(ringAngle * 5f + 3f, amount * 0.004f) * 1.6f), 2f);
                ShaderMath.addScaled(color, gradientColor, 1.1f * streak * exp(-(radial - 1f) * 16f));
            }

            // Multiplying by radius turns the normalized radial back into a uv distance, so the
            // edge width stays in invWidth units.
            float eclipseHold = edgeFalloff((radial - 1f) * radius, invWidth * 1.3f);
            if (eclipseHold > 0f) {
                float bloom = 0.8f + 0.5f * gradientNoise2(u * 14f, v * 14f);
                color[0] = ShaderMath.mix(color[0], glowColor[0] * bloom, eclipseHold);
                color[1] = ShaderMath.mix(color[1], glowColor[1] * bloom, eclipseHold);
                color[2] = ShaderMath.mix(color[2], glowColor[2] * bloom, eclipseHold);
            }
            // Small pulsing glint near the disc edge.
            float signature = length2(dx - 0.12240001f, dy + 0.119f);
            ShaderMath.addScaled(color, WHITE, (1.2f + 0.4f * ShaderMath.sinLookup(amount * 0.11f)) * exp(-signature * 34f));
            // The squared term drops the band by 0.07 at u = 0 and u = 1.
            float burstBand = 1.36f
                + 0.08f * gradientNoise2(u * 3f, 7f)
                + 0.03f * gradientNoise2(u * 11f, 2f)
                - 0.07f * square(u - 0.5f) * 4f;
            lerpInto(color, glowColor, edgeFalloff(burstBand - v, invWidth * 1.5f));
            applyVignette(u, v, color, 0.35f);
        }
    }

    static final class DropletLayer extends PixelShader {
        private static final float[][] blobTable = {
            new float[] {0.80f, 0.34f, 0.11f, 0.80f},
            new float[] {0.98f, 0.44f, 0.14f, 0.58f},
            new float[] {1.18f, 0.56f, 0.19f, 0.34f},
            new float[] {1.42f, 0.74f, 0.27f, 0.10f}
        };

        private static final float blobCenterX = 0.64f;

        private static final float blobCenterY = 0.42f;

        private static final float[][] dropTable = {
            new float[] {0.22f, 0.24f, 0.040f},
            new float[] {0.36f, 0.17f, 0.030f},
            new float[] {0.30f, 0.31f, 0.026f}
        };

        private float[] backColor;

        private float[] midColor;

        private float[] glowColor;

        private final float[] colorScratch = new float[3];

        private final float[] pointScratch = new float[2];

        @Override
        protected void onSetup(int width, int height) {
            backColor = ShaderMath.adjustHsv(width, -0.02f, 0.9f, 0.8f);
            midColor = lerpVec(lerpVec(primaryColor, WHITE, 0.4f), secondaryColor, 0.4f);
            glowColor = ShaderMath.adjustHsv(width, 0.03f, 1.2f, 0.1f);
        }

        private static float rippleEdge(float x, float y, float surface, float amount, float spacing, int salt, float edgeWidth) {
            // Below the surface counts as fully covered. Above it, a stroke shows only until age
            // reaches 1, i.e. within its span of the surface.
            if (y > surface) {
                return 1f;
            }
            float best = 0f;
            int ring0 = (int) Math.floor(x / spacing);

            // Only the cell holding x and its two neighbours are checked. This relies on each
            // stroke staying near its own cell.
            for (int ring = ring0 - 1; ring <= ring0 + 1; ring++) {
                float span = amount * (0.6f + 0.4f * ShaderMath.hashUnit(ring, salt + 7));
                float age = (surface - y) / span;
                if (age <= 1f) {
                    float phase = age * 7f;
                    // Seven sawtooth steps along age thin the stroke. The 0.004 floor keeps a line
                    // visible as age nears 1.
                    float thickness = span * 0.2f * (1f - age) * (0.62f + 0.38f * (1f - (phase - (float) Math.floor(phase)))) + 0.004f;
                    best = Math.max(best, ShaderMath.edgeFalloff(Math.abs(x - (ring + 0.2f + 0.6f * ShaderMath.hashUnit(ring, salt)) * spacing) - thickness, edgeWidth * 1.2f));
                }
            }
            return best;
        }

        @Override
        void sample(float u, float v, float[] color) {
            ShaderMath.copyVec3(color, backColor);
            lerpInto(color, midColor, smoothstep(0.1f, 0.8f, v / 1.6f));

            float droplet = length2(u - blobCenterX, v - blobCenterY);
            ShaderMath.addScaled(color, secondaryColor, 0.50f * exp(-droplet * 4.5f));
            float radialMask = pow(clamp01(0.5f + 0.5f * sin((float) Math.atan2(v - blobCenterY, u - blobCenterX) * 9f)), 4f);
            ShaderMath.addScaled(color, secondaryColor, 0.16f * radialMask * exp(-droplet * 2f));
            lerpInto(color, lerpVec(secondaryColor, WHITE, 0.6f), ShaderMath.edgeFalloff(droplet - 0.075f, invWidth * 1.5f));
            for (float[] bump : dropTable) {
                lerpInto(color, glowColor, 0.6f * CosmeticShaders.hillHeight(u, v, bump[0], bump[1], bump[2], invWidth, pointScratch));
            }

            // Rims move from v 0.80 to 1.42, so each later layer covers the earlier ones. Column 3
            // lowers the midColor share from 0.80 to 0.10.
            for (int layer = 0; layer < blobTable.length; layer++) {
                float rim = blobTable[layer][0] + 0.02f * gradientNoise2(u * 3f + layer, 0.5f);
                // The per-layer u shift and salt keep the layers' ripple patterns from lining up.
                float edge = rippleEdge(u + layer * 0.37f, v, rim, blobTable[layer][1], blobTable[layer][2], layer * 31 + 5, invWidth);
                if (edge > 0f) {
                    copyVec3(colorScratch, lerpVec(glowColor, midColor, blobTable[layer][3]));
                    ShaderMath.addScaled(colorScratch, secondaryColor, 0.05f * (1f - blobTable[layer][3]) * smoothstep(0.3f, 0f, droplet - 0.3f));
                    lerpInto(color, colorScratch, edge);
                }
                lerpInto(color, midColor, 0.5f * blobTable[layer][3] * smoothstep(rim - blobTable[layer][1] * 0.5f, rim + 0.04f, v));
            }
            applyVignette(u, v, color, 0.28f);
        }
    }

    static final class DesertScene extends PixelShader {
        private static final float maxY = 1f;

        private static final float splitX = 0.28f;

        private static final float eyeY = 0.86f;

        private static final float[][] dropTable = {
            new float[] {0.90f, 0.13f, 0.16f},
            new float[] {0.30f, 0.17f, 0.21f},
            new float[] {0.63f, 0.28f, 0.37f}
        };

        private float[] skyColor;

        private float[] groundColor;

        private float[] lightColor;

        private float[] darkColor;

        private float[] cheekColor;

        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int width, int height) {
            skyColor = ShaderMath.adjustHsv(width, 0f, 1f, 0.5f);
            groundColor = ShaderMath.adjustHsv(height, -0.02f, 0.85f, 0.6f);
            lightColor = lerpVec(groundColor, secondaryColor, 0.6f);
            darkColor = lerpVec(scaleVec(groundColor, 0.3f), primaryColor, 0.4f);
            cheekColor = lerpVec(secondaryColor, WHITE, 0.7f);
        }

        private static float waveHeight(float x, float base, float amp, float freq, float phase) {
            return base - amp * (0.5f + 0.5f * sin(x * freq + phase)) - 0.30f * amp * sin(x * freq * 2.3f + phase * 1.7f);
        }

        @Override
        void sample(float u, float v, float[] color) {
            float height = clamp01(v / maxY);

            copyVec3(color, skyColor);
            lerpInto(color, primaryColor, smoothstep(0f, 0.55f, height));
            lerpInto(color, secondaryColor, pow(smoothstep(0.35f, 1.0f, height), 1.6f) * 0.95f);
            if (v < 0.5f) {
                // start fades from 1 at v = 0 to 0 at v = 0.5. scratch is cleared first so only
                // what drawBump writes gets added.
                float start = 1f - v / 0.5f;

                scratch[0] = 0f;
                scratch[1] = 0f;
                scratch[2] = 0f;

                drawBump(u, v, 44f, 0.30f, scratch);
                ShaderMath.addScaled(color, scratch, start);
            }
            float eclipse = length2(u - splitX, v - eyeY);
            ShaderMath.addScaled(color, secondaryColor, 0.5f * exp(-eclipse * 3.2f));
            ShaderMath.addScaled(color, cheekColor, 0.7f * exp(-eclipse * 9f));
            lerpInto(color, cheekColor, edgeFalloff(eclipse - 0.105f, invWidth * 1.5f));
            float horizon =
                smoothstep(0.25f, 0.6f, fbm2(u * 1.6f + 9f, v * 16f, 3))
                    * exp(-square((v - 0.8f) / 0.12f));
            lerpInto(color, lerpVec(darkColor, secondaryColor, 0.45f), 0.6f * horizon);
            for (float[] footprint : dropTable) {
                // trail is 0 at v = 1 - f[2] and 1 at v = 1, and the mark's half width is f[1] *
                // trail. For the first entry the mark starts at v = 0.84 and is 0.13 wide each
                // side at v = 1.
                float trail = (v - (1f - footprint[2])) / footprint[2];
                if (trail <= 0f || v >= 1.02f) continue;
                float mark = edgeFalloff(Math.abs(u - footprint[0]) - footprint[1] * trail, invWidth * 1.2f);

                if (mark <= 0f) continue;
                float heel = footprint[0] + (splitX < footprint[0] ? 1.0f : -1.0f) * 0.32f * footprint[1] * trail;
                // The side of the heel line facing splitX gets lightColor.
                boolean onHeel = (splitX < footprint[0]) == (u < heel);
                copyVec3(scratch, onHeel ? lightColor : darkColor);
                ShaderMath.scaleInPlace(
                    scratch, 0.92f + 0.08f * sin(trail * footprint[2] * 520f) + 0.1f * gradientNoise2(u * 40f, v * 40f));
                // The largest entry (0.37) gets no tint; 0.16 gets about 0.17.
                lerpInto(scratch, secondaryColor, 0.3f * (1f - footprint[2] / 0.37f));
                lerpInto(color, scratch, mark);
            }

            for (int i = 0; i < 3; i++) {
                // Each crest lies between base - 1.3·amp and base + 0.3·amp. Later waves sit
                // lower, are drawn over earlier ones, and are 0.12 darker each.
                float top = waveHeight(u, 1.06f + 0.2f * i, 0.07f + 0.05f * i, 3.4f - 0.7f * i, 1f + i * 2.3f);
                float mask = edgeFalloff(top - v, invWidth * 1.5f);
                if (mask <= 0f) continue;
                float depth = v - top;
                // Heights at u ± 0.01 give the slope. base is 0 here because only the difference
                // is used.
                float rise = waveHeight(u - 0.01f, 0f, 0.07f + 0.05f * i, 3.4f - 0.7f * i, 1f + i * 2.3f);
                float fall = waveHeight(u + 0.01f, 0f, 0.07f + 0.05f * i, 3.4f - 0.7f * i, 1f + i * 2.3f);
                float shade = smoothstep(-0.004f, 0.004f, fall - rise) * smoothstep(0.22f, 0f, depth);
                copyVec3(scratch, lerpVec(darkColor, groundColor, 0.35f + 0.50f * shade - 0.12f * i));
                ShaderMath.addScaled(scratch, secondaryColor, 0.3f * smoothstep(0.012f, 0f, depth) * (1f - 0.25f * i));
                ShaderMath.scaleInPlace(scratch, 0.93f + 0.07f * sin(depth * 420f + u * 40f + 4f * gradientNoise2(u * 6f, v * 6f)));
                lerpInto(color, scratch, mask);
            }
            applyVignette(u, v, color, 0.30f);
        }
    }

}
