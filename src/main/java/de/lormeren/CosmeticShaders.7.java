package de.lormeren;

final class CosmeticShaders {
    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BLACK = {0f, 0f, 0f};

    /** Reusable float buffer that is reallocated when its size or key parameters change. */
    static final class BufferCache {
        float[] buffer;
        private long key;

        /**
         * Returns true only when a new zero-filled array was allocated. On false the old contents
         * remain, so callers must rewrite every entry.
         */
        boolean ensureBuffer(int w, int h, int scale, int extra, int channels) {
            // Shift binds tighter than XOR, so the key is (w << 48) ^ (scale << 24) ^ extra.
            // Values only stay apart while scale and extra are non-negative and below 2^24. Height
            // and channels are not in the key; only the length check covers them.
            long requestedKey = (long) w << 48 ^ (long) scale << 24 ^ extra;
            if (buffer != null && buffer.length == w * h * channels && requestedKey == key) {
                return false;
            }
            key = requestedKey;
            buffer = new float[w * h * channels];
            return true;
        }
    }

    static final class PoolScene extends de.lormeren.ShaderMath.PixelShader {
        private static final float
                ringRadius = 0.158f, ringWidth = 0.054f;
        private static final float[]
                rimColor = de.lormeren.ShaderMath.unpackColor(0xFFD52E),
                shadowColor = de.lormeren.ShaderMath.unpackColor(0xE8A800),
                glowColor = de.lormeren.ShaderMath.unpackColor(0xFF7A1A),
                highlightColor = de.lormeren.ShaderMath.unpackColor(0xFFF4F7),
                petalColor = de.lormeren.ShaderMath.unpackColor(0xFFC83D),
                petalEdgeColor = de.lormeren.ShaderMath.unpackColor(0xFF8FB5),
                stemColor = de.lormeren.ShaderMath.unpackColor(0x3FAE4A);
        private float[] bandsX;
        private float[] background;
        private float[] bandsY;
        private float ringCenterX, ringCenterY, angleOffset;
        private float knobCenterX, knobCenterY;
        private float cosRot, sinRot;
        /**
         * Two petals, each stored as x, y and rotation.
         */
        private final float[] petalCenters = new float[6];
        private float barCenterX, barCenterY, barDirX, barDirY;
        /**
         * Shared by all draw helpers on this instance, so only one sample call may run at a time
         * per instance.
         */
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int w, int h) {
            bandsX = de.lormeren.ShaderMath.adjustHsv(w, 0.03f, 1.2f, 0.62f);
            background = de.lormeren.ShaderMath.lerpVec(startColor, CosmeticShaders.WHITE, 0.88f);
            bandsY = de.lormeren.ShaderMath.adjustHsv(h, 0.02f, 1.1f, 0.55f);
            ringCenterX = 0.36f + 0.06f * de.lormeren.ShaderMath.sin(amount * 0.013f);
            ringCenterY = 0.44f + 0.05f * de.lormeren.ShaderMath.cos(amount * 0.011f + 1f);
            angleOffset = amount * 0.006f;
            knobCenterX = 0.66f + 0.06f * de.lormeren.ShaderMath.sin(amount * 0.009f + 2f);
            knobCenterY = 1.14f + 0.06f * de.lormeren.ShaderMath.cos(amount * 0.012f);
            float rot = -0.9f + 0.7f * de.lormeren.ShaderMath.sin(amount * 0.0045f);
            cosRot = de.lormeren.ShaderMath.cos(rot);
            sinRot = de.lormeren.ShaderMath.sin(rot);
            for (int i = 0; i < 2; i++) {
                petalCenters[i * 3] = (i == 0 ? 0.8f : 0.2f) + 0.05f * de.lormeren.ShaderMath.sin(amount * 0.007f + i * 2.4f);
                petalCenters[i * 3 + 1] = (i == 0 ? 0.62f : 1.00f) + 0.06f * de.lormeren.ShaderMath.cos(amount * 0.0085f + i * 1.3f);
                petalCenters[i * 3 + 2] = amount * (i == 0 ? 0.004f : -0.003f) + i;
            }
            barCenterX = 0.3f + 0.05f * de.lormeren.ShaderMath.cos(amount * 0.006f + 4f);
            barCenterY = 1.38f + 0.04f * de.lormeren.ShaderMath.sin(amount * 0.008f + 1f);
            barDirX = de.lormeren.ShaderMath.cos(0.5f + amount * 0.003f);
            barDirY = de.lormeren.ShaderMath.sin(0.5f + amount * 0.003f);
        }

        @Override
        void sample(float x, float y, float[] out) {
            float lensDistortionX = de.lormeren.ShaderMath.gradientNoise2(x * 4 + amount * 0.012f, y * 4) * 0.012f;
            float lensDistortionY = de.lormeren.ShaderMath.gradientNoise2(x * 4 + 17, y * 4 - amount * 0.01f) * 0.012f;
            float tileX = (x + lensDistortionX) * 5, tileY = (y + lensDistortionY) * 5;
            // Math.floor rather than an int cast, so negative coordinates land in the cell below:
            // -0.3 gives -1, not 0.
            int cellU = (int) Math.floor(tileX), cellV = (int) Math.floor(tileY);
            // Distance to the nearest tile border in tile units, from 0 on a border to 0.5 at the
            // cell centre. For example, tileX 2.3 gives cellU 2 and min(0.3, 0.7) = 0.3.
            float tileEdge = Math.min(Math.min(tileX - cellU, cellU + 1f - tileX), Math.min(tileY - cellV, cellV + 1f - tileY));
            de.lormeren.ShaderMath.copyVec3(out, startColor);
            // The band weight grows with y, from 0.25 at y = 0 to 0.75 at y = 1.6, plus up to 0.07
            // of per-cell jitter.
            de.lormeren.ShaderMath.lerpInto(out, bandsX, 0.25f + 0.5f * y / 1.6f + 0.07f * de.lormeren.ShaderMath.hashUnit(cellU, cellV));
            // The edges are reversed, so the blend rises as a pixel nears a tile border. It
            // reaches at most 22% at 0.015 or less and falls to nothing beyond 0.045.
            de.lormeren.ShaderMath.lerpInto(out, background, de.lormeren.ShaderMath.smoothstep(0.045f, 0.015f, tileEdge) * 0.22f);
            // Drop shadows of the ring and the knob, offset down and to the right
            float shadowDist = Math.abs(de.lormeren.ShaderMath.length2(x - ringCenterX - 0.022f, y - ringCenterY - 0.034f)
                    - ringRadius) - ringWidth;
            // Divided by 0.105, so knobDist is in knob radii and is 0 on the shadow circle.
            float knobDist = de.lormeren.ShaderMath.length2(
                    (x - knobCenterX - 0.022f) / 0.105f, (y - knobCenterY - 0.034f) / 0.105f) - 1f;
            // Max rather than sum, so overlapping shadows darken only once, by at most 30%.
            float shadowIntensity = Math.max(de.lormeren.ShaderMath.smoothstep(0.020f, -0.012f, shadowDist), de.lormeren.ShaderMath.smoothstep(0.200f, -0.100f, knobDist));
            de.lormeren.ShaderMath.scaleInPlace(out, 1f - 0.3f * shadowIntensity);
            float shimmer = Math.min(((de.lormeren.ShaderMath.CellNoise) null).cellDistance(x * 0.95f + amount * 0.0016f + lensDistortionX * 3, y * 0.95f + amount * 0.0011f),
                    ((de.lormeren.ShaderMath.CellNoise) null).cellDistance(x * 1.27f - amount * 0.0013f + 0.31f, y * 1.27f + amount * 0.0009f + 0.57f + lensDistortionY * 3)) * 1.5f
                    + ((de.lormeren.ShaderMath.CellNoise) null).cellDistance(x * 0.60f + amount * 0.0007f + 0.2f, y * 0.60f - amount * 0.0009f) * 0.25f;
            // The ring is negative between 0.104 and 0.212 from its centre: radius 0.158 ± 0.054.
            float ringSdf = Math.abs(de.lormeren.ShaderMath.length2(x - ringCenterX, y - ringCenterY) - ringRadius) - ringWidth;
            float knobSdf = de.lormeren.ShaderMath.length2(x - knobCenterX, y - knobCenterY) - 0.100f;
            // Ripples spreading out from the ring and the knob
            float ringProximity = 0f;
            // Ripples appear only outside the shape, within 0.22. Their amplitude fades linearly
            // from 0.5 to 0 across that band.
            if (ringSdf > 0 && ringSdf < 0.22f) {
                ringProximity += de.lormeren.ShaderMath.sinLookup((ringSdf - amount * 0.0045f) * 95) * (1 - ringSdf / 0.22f) * 0.5f;
            }
            if (knobSdf > 0 && knobSdf < 0.20f) {
                ringProximity += de.lormeren.ShaderMath.sinLookup((knobSdf - amount * 0.005f) * 100) * (1 - knobSdf / 0.20f) * 0.5f;
            }
            // A negative ringProximity dims the shimmer. Only its positive part adds the extra
            // 0.14 lift.
            de.lormeren.ShaderMath.addScaled(out, background, de.lormeren.ShaderMath.clamp01(shimmer * (1 + ringProximity * 0.6f) + Math.max(0f, ringProximity) * 0.14f) * 0.62f);
            // Paint order matters. Knob, petals and bar are blended over whatever was drawn before
            // them.
            drawRing(x, y, out);
            drawKnob(x, y, out);
            for (int i = 0; i < 2; i++) {
                drawPetal(x, y, petalCenters[i * 3], petalCenters[i * 3 + 1], petalCenters[i * 3 + 2], out);
            }
            drawBar(x, y, out);
            for (int s = 0; s < 9; s++) {
                float sparkleX = 0.08f + 0.84f * de.lormeren.ShaderMath.hashUnit(s, 4), sparkleY = 0.08f + 1.44f * de.lormeren.ShaderMath.hashUnit(s, 9);
                float deltaX = Math.abs(x - sparkleX), deltaY = Math.abs(y - sparkleY);
                // Every mask term is zero once a delta exceeds 1/22 ≈ 0.045, so skipping outside
                // 0.05 loses nothing.
                if (!(deltaX < 0.05f && deltaY < 0.05f)) continue;
                float flicker = de.lormeren.ShaderMath.sinLookup(amount * (0.07f + 0.05f * de.lormeren.ShaderMath.hashUnit(s, 2)) + s * 2.1f);
                // The cube sharpens the peak, and negative flicker is dropped, so a sparkle is
                // dark for more than half its cycle.
                float glint = flicker > 0 ? flicker * flicker * flicker : 0f;
                // Two thin arms, each about 0.045 long and 0.0056 thick, plus a round core of
                // radius 1/60 ≈ 0.017. At the centre the terms sum to up to 3.
                float sparkleMask = de.lormeren.ShaderMath.clamp01(1 - deltaX * 22) * de.lormeren.ShaderMath.clamp01(1 - deltaY * 180)
                        + de.lormeren.ShaderMath.clamp01(1 - deltaY * 22) * de.lormeren.ShaderMath.clamp01(1 - deltaX * 180)
                        + de.lormeren.ShaderMath.clamp01(1 - de.lormeren.ShaderMath.length2(deltaX, deltaY) * 60);
                de.lormeren.ShaderMath.addScaled(out, CosmeticShaders.WHITE, sparkleMask * glint * 0.9f);
            }
            CosmeticShaders.applyVignette(x, y, out, 0.16f);
        }

        private void drawRing(float x, float y, float[] out) {
            float dx = x - ringCenterX, dy = y - ringCenterY;
            float centerDistance = de.lormeren.ShaderMath.length2(dx, dy);
            float cross = Math.abs(centerDistance - ringRadius) - ringWidth;
            float mask = de.lormeren.ShaderMath.edgeFalloff(cross, invWidth * 1.3f);
            if (mask <= 0) {
                return;
            }
            // sin(angle * 4) gives four bright sectors that turn with angleOffset.
            float shine = de.lormeren.ShaderMath.smoothstep(-0.12f, 0.12f, de.lormeren.ShaderMath.sin(((float) Math.atan2(dy, dx) + angleOffset) * 4));
            scratch[0] = de.lormeren.ShaderMath.mix(endColor[0], 1f, shine);
            scratch[1] = de.lormeren.ShaderMath.mix(endColor[1], 1f, shine);
            scratch[2] = de.lormeren.ShaderMath.mix(endColor[2], 1f, shine);
            // radial is -1 at the inner edge, 0 on the centreline and +1 at the outer edge. bevel
            // is the height of a half-round profile, clamped for antialiased pixels where |radial|
            // > 1.
            float radial = (centerDistance - ringRadius) / ringWidth;
            float bevel = (float) Math.sqrt(Math.max(0f, 1 - radial * radial));
            // The 0.001 floor avoids dividing by zero at the ring centre.
            float facing = radial * (dx * -0.62f + dy * -0.70f) / Math.max(centerDistance, 0.001f);
            float light = 0.45f + 0.7f * de.lormeren.ShaderMath.clamp01(facing * 0.75f + bevel * 0.66f);
            // light runs from 0.45 to 1.15. Below 1 it blends toward a darkened band colour; above
            // 1 it brightens the result.
            scratch[0] = de.lormeren.ShaderMath.mix(bandsY[0] * (0.6f + shine * 0.5f), scratch[0], de.lormeren.ShaderMath.clamp01(light)) * Math.max(1f, light);
            scratch[1] = de.lormeren.ShaderMath.mix(bandsY[1] * (0.6f + shine * 0.5f), scratch[1], de.lormeren.ShaderMath.clamp01(light)) * Math.max(1f, light);
            scratch[2] = de.lormeren.ShaderMath.mix(bandsY[2] * (0.6f + shine * 0.5f), scratch[2], de.lormeren.ShaderMath.clamp01(light)) * Math.max(1f, light);
            float sheen = de.lormeren.ShaderMath.clamp01(facing * 0.55f + bevel * 0.83f);
            // s8 * s8 is sheen^16, a tight highlight. Sheen 0.9 gives about 0.185, times 0.75 is
            // about 0.14.
            float s2 = sheen * sheen, s4 = s2 * s2, s8 = s4 * s4;
            de.lormeren.ShaderMath.addScaled(scratch, CosmeticShaders.WHITE, s8 * s8 * 0.75f);
            de.lormeren.ShaderMath.lerpInto(out, scratch, mask);
        }

        private void drawKnob(float x, float y, float[] out) {
            float dx = x - knobCenterX, dy = y - knobCenterY;
            // Rotated local frame in units of the 0.100 knob radius.
            float localX = (dx * cosRot + dy * sinRot) / 0.100f;
            float localY = (-dx * sinRot + dy * cosRot) / 0.100f;
            // The box encloses every part below: the lobe spans x ±0.86 and y -0.8 to 1.2, the
            // tail reaches 1.42, and the lower ellipse reaches -1.66.
            if (Math.abs(localX) > 1.1f || localY < -1.75f || localY > 1.45f) {
                return;
            }
            // invWidth is converted to local units so edges keep the same pixel softness.
            float smoothing = invWidth / 0.100f * 1.3f;
            float lobeDist = de.lormeren.ShaderMath.ellipseSdf(localX, localY, 0f, 0.20f, 0.86f, 1.0f);
            float tailDist = de.lormeren.ShaderMath.triangleSdf(localX, localY, -0.30f, 0.95f, 0.30f, 0.95f, 0f, 1.42f);
            float highlightDist = de.lormeren.ShaderMath.length2(localX, localY + 0.72f) - 0.52f;
            float petalDist = de.lormeren.ShaderMath.ellipseSdf(localX, localY, 0f, -1.28f, 0.30f, 0.38f);
            float petalMask = de.lormeren.ShaderMath.edgeFalloff(petalDist, smoothing);
            if (petalMask > 0) {
                de.lormeren.ShaderMath.scaleInto(scratch, glowColor, 0.8f + 0.5f * de.lormeren.ShaderMath.smoothstep(0.3f, -0.3f, localX));
                de.lormeren.ShaderMath.lerpInto(out, scratch, petalMask);
            }
            float bodyMask = de.lormeren.ShaderMath.edgeFalloff(Math.min(lobeDist, tailDist), smoothing);
            if (bodyMask > 0) {
                de.lormeren.ShaderMath.copyVec3(scratch, rimColor);
                de.lormeren.ShaderMath.lerpInto(scratch, shadowColor, de.lormeren.ShaderMath.smoothstep(0.25f, 1.0f, de.lormeren.ShaderMath.length2(localX + 0.25f, (localY - 0.10f) * 0.8f + 0.2f)));
                float rimDist = Math.abs(de.lormeren.ShaderMath.length2(Math.abs(localX) - 0.20f, (localY - 0.35f) * 0.6f) - 0.42f);
                de.lormeren.ShaderMath.lerpInto(scratch, shadowColor, de.lormeren.ShaderMath.smoothstep(0.07f, 0.02f, rimDist) * de.lormeren.ShaderMath.smoothstep(0.1f, 0.3f, Math.abs(localX)) * 0.6f);
                de.lormeren.ShaderMath.addScaled(scratch, CosmeticShaders.WHITE, de.lormeren.ShaderMath.smoothstep(0.3f, 0f, de.lormeren.ShaderMath.length2(localX + 0.32f, localY - 0f)) * 0.3f);
                de.lormeren.ShaderMath.lerpInto(out, scratch, bodyMask);
            }
            float faceMask = de.lormeren.ShaderMath.edgeFalloff(highlightDist, smoothing);
            if (faceMask > 0) {
                // Darkens a thin band just inside the face border before the face colour is
                // blended over it.
                de.lormeren.ShaderMath.scaleInPlace(out, 1f - 0.25f * faceMask * de.lormeren.ShaderMath.smoothstep(-0.1f, 0f, highlightDist));
                de.lormeren.ShaderMath.copyVec3(scratch, rimColor);
                de.lormeren.ShaderMath.lerpInto(scratch, shadowColor, de.lormeren.ShaderMath.smoothstep(0.15f, 0.6f, de.lormeren.ShaderMath.length2(localX + 0.14f, localY + 0.86f)) * 0.8f);
                de.lormeren.ShaderMath.addScaled(scratch, CosmeticShaders.WHITE, de.lormeren.ShaderMath.smoothstep(0.2f, 0f, de.lormeren.ShaderMath.length2(localX + 0.18f, localY + 0.9f)) * 0.35f);
                float patchDist = de.lormeren.ShaderMath.length2(Math.abs(localX) - 0.30f, localY + 0.86f);
                // abs(localX) mirrors the patch and the dot onto both sides.
                de.lormeren.ShaderMath.lerpInto(scratch, BLACK, de.lormeren.ShaderMath.edgeFalloff(patchDist - 0.085f, smoothing));
                de.lormeren.ShaderMath.addScaled(scratch, CosmeticShaders.WHITE, de.lormeren.ShaderMath.edgeFalloff(de.lormeren.ShaderMath.length2(Math.abs(localX) - 0.32f, localY + 0.89f) - 0.03f, smoothing));
                de.lormeren.ShaderMath.lerpInto(out, scratch, faceMask);
            }
        }

        private void drawPetal(float x, float y, float centerX, float centerY, float rotation, float[] out) {
            float dx = x - centerX, dy = y - centerY;
            float distance = de.lormeren.ShaderMath.length2(dx, dy);
            // The largest petal radius is 0.062, plus a 0.012 outline, which is below 0.075.
            if (distance > 0.075f) return;
            float broken = Math.abs(de.lormeren.ShaderMath.cos(((float) Math.atan2(dy, dx) + rotation) * 2.5f));
            // |cos(2.5 θ)| gives five lobes. The radius swings between about 0.026 and 0.062.
            float shape = 0.062f * (0.42f + 0.58f * de.lormeren.ShaderMath.pow(broken, 0.55f));
            float shapeDist = distance - shape;
            float mask = de.lormeren.ShaderMath.edgeFalloff(shapeDist, invWidth * 1.3f);
            // Darkens a rim up to 0.012 outside the shape. The factor (1 - mask) keeps it off the
            // interior.
            de.lormeren.ShaderMath.scaleInPlace(out, 1f - 0.22f * de.lormeren.ShaderMath.smoothstep(0.012f, 0f, shapeDist) * (1f - mask));
            if (mask <= 0) return;
            // t is 0 at the centre and 1 on the outline.
            float t = distance / shape;
            de.lormeren.ShaderMath.copyVec3(scratch, petalColor);
            de.lormeren.ShaderMath.lerpInto(scratch, highlightColor, de.lormeren.ShaderMath.smoothstep(0.15f, 0.5f, t));
            de.lormeren.ShaderMath.lerpInto(scratch, petalEdgeColor, de.lormeren.ShaderMath.smoothstep(0.6f, 1.0f, t) * 0.55f);
            de.lormeren.ShaderMath.scaleInPlace(scratch, 0.8f + 0.2f * broken);
            de.lormeren.ShaderMath.lerpInto(out, scratch, mask);
        }

        private void drawBar(float x, float y, float[] out) {
            float dx = x - barCenterX, dy = y - barCenterY;
            float along = dx * barDirX + dy * barDirY;
            float across = (-dx * barDirY + dy * barDirX) / 0.085f;
            if (Math.abs(across) > 1.05f || Math.abs(along) > 0.05f) return;
            // The half length is 0.036 at the centreline and tapers to 0 at |across| = 1, which is
            // 0.085 in scene units.
            float halfLength = 0.036f * de.lormeren.ShaderMath.pow(Math.max(0f, 1 - across * across), 0.7f);
            float shapeDist = Math.abs(along) - halfLength;
            float mask = de.lormeren.ShaderMath.edgeFalloff(shapeDist, invWidth * 1.3f);
            if (mask <= 0) return;
            de.lormeren.ShaderMath.scaleInto(scratch, stemColor, 0.75f + 0.5f * de.lormeren.ShaderMath.smoothstep(0.03f, -0.03f, along));
            // Darkens a seam within 0.004 of the axis and adds fine stripes across the bar.
            de.lormeren.ShaderMath.scaleInPlace(scratch, 1f - 0.3f * de.lormeren.ShaderMath.smoothstep(0.004f, 0f, Math.abs(along)) - 0.14f * de.lormeren.ShaderMath.smoothstep(0.3f, 0f, Math.abs(de.lormeren.ShaderMath.sin((across * 0.085f + Math.abs(along) * 0.8f) * 160))));
            de.lormeren.ShaderMath.lerpInto(out, scratch, mask);
        }
    }

}
