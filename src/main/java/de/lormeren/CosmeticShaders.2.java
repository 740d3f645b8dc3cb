package de.lormeren;

final class CosmeticShaders {
    private static final float[] WHITE = {1.0F, 1.0F, 1.0F};
    private static final float[] BLACK = {0.0F, 0.0F, 0.0F};

    static final class PalmsScene extends ShaderMath.PixelShader {
        private static final float HORIZON = 0.88F;
        private static final float CENTER_X = 0.43F;
        private static final float CENTER_Y = 0.50F;

        private static final float SUN_X = 0.77F;
        private static final float SUN_Y = 0.2F;

        private static final float[][] BLOBS = {
                {0.10F, 0.86F, 0.20F, 0.48F},
                {0.68F, 0.86F, 0.64F, 0.52F},
                {0.00F, 0.58F, 0.16F, 0.32F},
                {0.95F, 0.72F, 0.78F, 0.42F},
                {0.03F, 0.30F, 0.22F, 0.28F},
                {0.99F, 0.43F, 0.75F, 0.30F},
                {0.21F, 0.11F, 0.30F, 0.28F},
                {0.82F, 0.17F, 0.62F, 0.22F},
                {0.51F, 0.07F, 0.45F, 0.26F}
        };

        private static final float[] PETAL_INNER = ShaderMath.unpackColor(0x4A2E17);
        private static final float[] PETAL_OUTER = ShaderMath.unpackColor(0xC08A52);
        private static final float[] STEM = ShaderMath.unpackColor(0x0F4A24);
        private static final float[] LEAF_LIGHT = ShaderMath.unpackColor(0x2A9A48);
        private static final float[] LEAF_SHADE = ShaderMath.unpackColor(0xA6E05A);
        private static final float[] BUD = ShaderMath.unpackColor(0x5A3A1E);
        private static final float[] STRIPE_A = ShaderMath.unpackColor(0xFF5468);
        private static final float[] STRIPE_B = ShaderMath.unpackColor(0xFFD23F);
        private static final float[] STRIPE_C = ShaderMath.unpackColor(0x25C2B0);
        private static final float[] RING = ShaderMath.unpackColor(0xFF8A3D);

        private float[] skyColor;
        private float[] cloudColor;
        private float[] mountainColor;
        private float[] hillColor;
        private float[] sunColor;
        private float[] groundColor;
        private float[] sunGlow;

        /**
         * Shared scratch buffers make an instance unusable from several threads at once. cellInfo
         * is overwritten by every hillHeight and Bezier distance call, so read it right after the
         * call that fills it.
         */
        private final float[] cellInfo = new float[2];
        private final float[] scratchColor = new float[3];
        private final float[] scratchColor2 = new float[3];

        @Override
        protected void onSetup(int primary, int secondary) {
            // Derived colours are computed once per setup so that sample, which runs per pixel,
            // only reads them.
            skyColor = ShaderMath.adjustHsv(primary, 0.045F, 1.2F, 0.78F);
            cloudColor = ShaderMath.lerpVec(primaryColor, CosmeticShaders.WHITE, 0.62F);
            mountainColor = ShaderMath.adjustHsv(primary, 0.06F, 1.3F, 0.50F);
            hillColor = ShaderMath.adjustHsv(primary, -0.09F, 0.80F, 1.30F);
            sunColor = ShaderMath.lerpVec(ShaderMath.lerpVec(primaryColor, CosmeticShaders.WHITE, 0.45F), ShaderMath.scaleVec(primaryColor, 0.7F), 0.3F);
            groundColor = ShaderMath.adjustHsv(secondary, -0.02F, 1.5F, 0.7F);
            sunGlow = ShaderMath.lerpVec(secondaryColor, CosmeticShaders.WHITE, 0.8F);
        }

        private static float waveHeight(float x) {
            return 1.17F + 0.10F * x + 0.020F * ShaderMath.sin(x * 7.0F + 0.6F);
        }

        @Override
        void sample(float u, float v, float[] out) {
            // The ground line lies between about 1.15 and 1.29 (1.17 + 0.10u ± 0.02), so v is
            // expected to run past 1.0.
            float groundY = waveHeight(u);
            if (v < HORIZON) {
                shadeSky(u, v, out);
            } else if (v < groundY - invWidth) {
                shadeHills(u, v, groundY, out);
            } else if (v < groundY + invWidth) {
                // Blend hills and ground across the boundary to smooth the edge
                shadeHills(u, v, groundY, out);
                shadeRing(u, v, groundY, scratchColor2);
                ShaderMath.lerpInto(out, scratchColor2, ShaderMath.edgeFalloff(groundY - v, invWidth));
            } else {
                shadeRing(u, v, groundY, out);
            }
            // Overlays are painted in this order, so leaves cover petals and petals cover stripes.
            // The vignette comes last so it darkens everything.
            if (v > 1.0F) {
                shadeStripes(u, v, out);
            }
            // This is a cheap bounding box for the petal curve. Its points span u 0.19 to 0.43 and
            // v 0.50 to 1.57, and the widest half-width is 0.053.
            if (u < 0.55F && v > 0.45F) {
                shadePetals(u, v, out);
            }
            // Leaf tips reach at most v = 0.86 plus 0.068 of width, so rows at 0.95 and below
            // never hit a leaf.
            if (v < 0.95F) {
                shadeLeaves(u, v, out);
            }
            CosmeticShaders.applyVignette(u, v, out, 0.22F);
        }

        private void shadeSky(float u, float v, float[] out) {
            ShaderMath.copyVec3(out, skyColor);
            ShaderMath.lerpInto(out, cloudColor, ShaderMath.smoothstep(0.05F, 0.9F, v / HORIZON));
            float dx = u - SUN_X;
            float dy = v - SUN_Y;
            float dist = ShaderMath.length2(dx, dy);
            ShaderMath.addScaled(out, sunGlow, ShaderMath.exp(-5.0F * dist) * 0.5F);
            float angle = (float) Math.atan2(dy, dx);
            float rays = Math.max(0.0F, ShaderMath.gradientNoise2(angle * 5.0F, 3.7F)) + 0.5F * Math.max(0.0F, ShaderMath.gradientNoise2(angle * 13.0F, 9.1F));
            ShaderMath.addScaled(out, sunGlow, rays * rays * ShaderMath.exp(-2.6F * dist) * 0.22F);
            // The sun disc has radius 0.075, with its edge softened over two pixel widths.
            ShaderMath.lerpInto(out, sunGlow, ShaderMath.edgeFalloff(dist - 0.075F, 2.0F * invWidth));
            float density = ShaderMath.fbm2(u * 2.4F + 1.7F, v * 5.2F, 5) + 0.5F * ShaderMath.exp(-CosmeticShaders.square((v - 0.76F) / 0.10F)) + 0.25F * ShaderMath.exp(-CosmeticShaders.square((v - 0.30F) / 0.07F) - CosmeticShaders.square((u - 0.2F) / 0.30F)) - 0.38F;
            float coverage = ShaderMath.smoothstep(0.0F, 0.22F, density);
            // Skips the second fbm evaluation wherever there is no cloud.
            if (coverage > 0.0F) {
                float lit = ShaderMath.smoothstep(-0.1F, 0.35F, density - ShaderMath.fbm2(u * 2.4F + 1.7F, (v - 0.035F) * 5.2F, 4) * 0.9F - 0.1F + 1.6F * (v - 0.7F));
                out[0] += (ShaderMath.mix(1.0F, sunColor[0], lit) - out[0]) * coverage;
                out[1] += (ShaderMath.mix(1.0F, sunColor[1], lit) - out[1]) * coverage;
                out[2] += (ShaderMath.mix(1.0F, sunColor[2], lit) - out[2]) * coverage;
            }
            ShaderMath.lerpInto(out, CosmeticShaders.BLACK, CosmeticShaders.hillHeight(u, v, 0.20F, 0.42F, 0.040F, invWidth, cellInfo) * 0.75F);
            ShaderMath.lerpInto(out, CosmeticShaders.BLACK, CosmeticShaders.hillHeight(u, v, 0.30F, 0.36F, 0.028F, invWidth, cellInfo) * 0.7F);
        }

        private void shadeHills(float u, float v, float groundY, float[] out) {
            // 0 at the horizon and 1 at the ground line.
            float depth = (v - HORIZON) / (groundY - HORIZON);
            ShaderMath.copyVec3(out, mountainColor);
            ShaderMath.lerpInto(out, primaryColor, ShaderMath.smoothstep(0.0F, 0.5F, depth));
            ShaderMath.lerpInto(out, hillColor, ShaderMath.smoothstep(0.35F, 0.95F, depth));
            // The 0.03 keeps the divisor positive at the horizon. There the value is 0.5/0.03 ≈
            // 16.7; at v = 1.1 it is 0.5/0.25 = 2, so noise is squeezed toward the horizon.
            float perspective = 0.5F / (v - HORIZON + 0.03F);
            float shadow = ShaderMath.gradientNoise2(u * (2.0F + perspective) + 3.0F, perspective * 6.0F);
            ShaderMath.scaleInPlace(out, 1.0F + 0.07F * shadow);
            ShaderMath.addScaled(out, CosmeticShaders.WHITE, ShaderMath.smoothstep(0.55F, 0.90F, shadow + 0.5F * ShaderMath.gradientNoise2(u * 60.0F, v * 90.0F)) * 0.50F * (1.0F - 0.6F * depth));
            for (int layer = 0; layer < 3; layer++) {
                // The stitch lines sit 0.045, 0.112 and 0.203 above the ground line for layers 0,
                // 1 and 2.
                float line = groundY - (0.045F + 0.055F * layer + layer * layer * 0.012F) + 0.014F * ShaderMath.gradientNoise2(u * 7.0F + 9.3F * layer, 3.1F * layer);
                float weave = 0.5F + 0.5F * ShaderMath.gradientNoise2(u * 32.0F + 17.0F * layer, v * 60.0F);
                float stitch = ShaderMath.smoothstep(0.011F, 0.002F, Math.abs(v - line)) * (0.45F + 0.55F * weave) * (1.0F - 0.22F * layer);
                float er = ShaderMath.smoothstep(0.035F, 0.0F, v - line) * ShaderMath.smoothstep(-0.004F, 0.004F, v - line) * 0.30F;
                ShaderMath.lerpInto(out, CosmeticShaders.WHITE, Math.max(stitch, er));
            }
            ShaderMath.lerpInto(out, CosmeticShaders.WHITE, ShaderMath.smoothstep(0.03F, 0.0F, groundY - v) * (0.55F + 0.45F * ShaderMath.gradientNoise2(u * 26.0F, v * 70.0F + 5.0F)));
        }

        private void shadeRing(float u, float v, float groundY, float[] out) {
            ShaderMath.copyVec3(out, secondaryColor);
            ShaderMath.lerpInto(out, groundColor, 0.85F * ShaderMath.smoothstep(0.07F, 0.0F, v - groundY));
            ShaderMath.scaleInPlace(out, 1.0F + 0.045F * ShaderMath.gradientNoise2(u * 150.0F, v * 150.0F) + 0.06F * ShaderMath.gradientNoise2(u * 4.0F + 2.0F, v * 7.0F));
            ShaderMath.scaleInPlace(out, 1.0F - 0.30F * ShaderMath.smoothstep(0.05F, 0.01F, ShaderMath.segmentDistance(u, v, 0.2F, 1.55F, -0.2F, 1.68F, null)));
            ShaderMath.scaleInPlace(out, 1.0F - 0.30F * ShaderMath.smoothstep(1.0F, 0.50F, ShaderMath.length2((u - 0.70F) / 0.13F, (v - 1.535F) / 0.026F)));
            float dx = u - 0.5F;
            float dy = v - 1.5F;
            float r = ShaderMath.length2(dx, dy);
            // Outside this radius band is 0 and the ring would change nothing, so the trig is
            // skipped.
            if (r < 0.06F) {
                float angle = (float) Math.atan2(dy, dx) + 0.4F;
                // |cos(2.5·angle)| gives five lobes, with radius between 0.019 and 0.047.
                float mid = 0.047F * (0.4F + 0.6F * ShaderMath.pow(Math.abs(ShaderMath.cos(2.5F * angle)), 2.4F));
                float band = ShaderMath.edgeFalloff(r - mid, invWidth * 1.2F);
                ShaderMath.scaleInPlace(out, 1.0F - 0.20F * ShaderMath.smoothstep(0.012F, 0.0F, r - mid) * (1.0F - band));
                // Copy element by element so scaleInPlace below scales the copy and leaves the
                // shared RING constant unchanged.
                scratchColor[0] = RING[0];
                scratchColor[1] = RING[1];
                scratchColor[2] = RING[2];
                ShaderMath.scaleInPlace(scratchColor, 0.75F + 0.5F * ShaderMath.smoothstep(mid, 0.0F, r));
                ShaderMath.lerpInto(out, scratchColor, band);
            }
        }

        private void shadeStripes(float u, float v, float[] out) {
            float dx = u - 0.8F;
            float dy = v - 1.27F;
            // Rotate into the stripe's own frame
            float along = dx * 0.99F + dy * 0.14F;
            float across = -dx * 0.14F + dy * 0.99F;
            // Early exit outside the stripe's box. The taper reaches zero width at |across| =
            // 0.28.
            if (Math.abs(along) > 0.09F || across < -0.30F || across > 0.26F) {
                return;
            }
            float u2 = across / 0.28F;
            float width = 0.064F * ShaderMath.pow(Math.max(0.0F, 1.0F - u2 * u2), u2 < 0.0F ? 0.72F : 0.50F);
            float mask = ShaderMath.edgeFalloff(Math.abs(along) - width, invWidth * 1.2F) * ShaderMath.edgeFalloff(across - 0.20F - 0.020F * ShaderMath.sin(u * 40.0F), invWidth * 1.5F);
            if (mask <= 0.0F) {
                return;
            }
            // The 0.001 floor avoids dividing by zero where the width tapers to nothing.
            float across2 = along / Math.max(width, 0.001F);
            ShaderMath.copyVec3(scratchColor, STRIPE_A);
            float bandCoord = across + 0.7F * along;
            ShaderMath.lerpInto(scratchColor, STRIPE_B, ShaderMath.edgeFalloff(Math.abs(bandCoord + 0.05F) - 0.028F, invWidth));
            ShaderMath.lerpInto(scratchColor, STRIPE_C, ShaderMath.edgeFalloff(Math.abs(bandCoord - 0.02F) - 0.022F, invWidth));
            ShaderMath.lerpInto(scratchColor, CosmeticShaders.WHITE, ShaderMath.edgeFalloff(Math.abs(bandCoord - 0.062F) - 0.010F, invWidth));
            ShaderMath.lerpInto(scratchColor, CosmeticShaders.WHITE, ShaderMath.smoothstep(0.72F, 0.86F, Math.abs(across2)));
            ShaderMath.scaleInPlace(scratchColor, 1.0F - 0.5F * ShaderMath.edgeFalloff(Math.abs(along) - 0.0035F, invWidth));
            ShaderMath.scaleInPlace(scratchColor, 0.78F + 0.3F * ShaderMath.smoothstep(-1.0F, 1.0F, across2));
            ShaderMath.lerpInto(scratchColor, CosmeticShaders.WHITE, 0.55F * ShaderMath.smoothstep(0.09F, 0.0F, Math.abs(across2 - 0.45F)) * ShaderMath.smoothstep(0.2F, -0.1F, u2));
            ShaderMath.lerpInto(out, scratchColor, mask);
        }

        private void shadePetals(float u, float v, float[] out) {
            float distance = ShaderMath.quadraticBezierDistance(u, v, 0.21F, 1.57F, 0.19F, 0.98F, CENTER_X, CENTER_Y, 16, cellInfo);
            float t = cellInfo[0];
            // Half-width goes from 0.053 at t = 0 to 0.021 at t = 1. The bulge is gone by t = 0.1.
            float width = ShaderMath.mix(0.037F, 0.021F, t) + 0.016F * ShaderMath.smoothstep(0.10F, 0.0F, t);
            float mask = ShaderMath.edgeFalloff(distance - width, invWidth * 1.2F);
            if (mask <= 0.0F) {
                return;
            }
            // The side sign from cellInfo[1] makes across run from -1 to 1 across the petal, not
            // just from 0 to 1.
            float across = (cellInfo[1] > 0.0F ? distance : -distance) / width;
            float depth = ShaderMath.smoothstep(-1.1F, 0.9F, across) * (1.0F - 0.35F * ShaderMath.smoothstep(0.55F, 1.0F, across)) * (0.7F + 0.3F * ShaderMath.smoothstep(0.0F, 0.5F, Math.abs(ShaderMath.sin((t * 30.0F + across * across * 0.35F) * (float) Math.PI))));
            scratchColor[0] = ShaderMath.mix(PETAL_INNER[0], PETAL_OUTER[0], depth);
            scratchColor[1] = ShaderMath.mix(PETAL_INNER[1], PETAL_OUTER[1], depth);
            scratchColor[2] = ShaderMath.mix(PETAL_INNER[2], PETAL_OUTER[2], depth);
            ShaderMath.lerpInto(out, scratchColor, mask);
        }

        private void shadeLeaves(float u, float v, float[] out) {
            for (int i = 0; i < BLOBS.length; i++) {
                float[] blob = BLOBS[i];
                float distance = ShaderMath.quadraticBezierDistance(u, v, CENTER_X, CENTER_Y, blob[2], blob[3], blob[0], blob[1], 12, cellInfo);
                // The widest leaf half-width is 0.068, so anything farther away cannot be covered.
                if (distance > 0.085F) {
                    continue;
                }
                float t = cellInfo[0];
                float width = 0.068F * ShaderMath.pow(ShaderMath.sin((float) Math.PI * ShaderMath.clamp01(t * 0.93F + 0.05F)), 0.6F) * (1.0F - 0.38F * t);
                float vein = Math.abs(ShaderMath.sin(t * 52.0F + (cellInfo[1] > 0.0F ? 0.9F : 0.0F)));
                float mask = ShaderMath.edgeFalloff(distance - width * (0.5F + 0.5F * vein), invWidth * 1.2F);
                if (mask <= 0.0F) {
                    continue;
                }
                // True on the side of the leaf facing away from the centre column.
                boolean outer = (cellInfo[1] > 0.0F) == (blob[0] < CENTER_X);
                // Brightness rises with the blob index, from 0.5 for the first blob to 1.0 for the
                // last. Later blobs are drawn on top and look lighter. Dividing by BLOBS.length -
                // 1 needs at least two blobs.
                float light = (0.5F + 0.5F * i / (BLOBS.length - 1.0F)) * (outer ? 1.0F : 0.62F) * (0.75F + 0.25F * vein);
                ShaderMath.copyVec3(scratchColor, STEM);
                ShaderMath.lerpInto(scratchColor, LEAF_LIGHT, light);
                ShaderMath.lerpInto(scratchColor, LEAF_SHADE, light * light * (0.25F + 0.45F * t));
                ShaderMath.scaleInPlace(scratchColor, 1.0F - 0.35F * (1.0F - vein) * ShaderMath.clamp01(distance / Math.max(width, 0.001F)));
                ShaderMath.lerpInto(scratchColor, LEAF_SHADE, 0.7F * ShaderMath.edgeFalloff(distance - 0.004F, invWidth));
                ShaderMath.lerpInto(out, scratchColor, mask);
            }
            for (int i = 0; i < 3; i++) {
                float cx = CENTER_X + (i == 0 ? 0.028F : i == 1 ? -0.026F : 0.004F);
                float cy = CENTER_Y + (i == 0 ? 0.030F : i == 1 ? 0.038F : 0.062F);
                float mask = ShaderMath.edgeFalloff(ShaderMath.length2(u - cx, v - cy) - 0.030F, invWidth * 1.2F);
                // Written as a negation so a NaN mask is skipped too.
                if (!(mask > 0.0F)) {
                    continue;
                }
                ShaderMath.copyVec3(scratchColor, BUD);
                ShaderMath.scaleInPlace(scratchColor, 0.7F + 0.9F * ShaderMath.smoothstep(0.035F, 0.0F, ShaderMath.length2(u - cx - 0.01F, v - cy + 0.012F)));
                ShaderMath.lerpInto(out, scratchColor, mask);
            }
        }
    }
}
