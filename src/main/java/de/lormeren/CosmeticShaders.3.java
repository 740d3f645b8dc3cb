package de.lormeren;

final class CosmeticShaders {

    /**
     * Shared by every shader instance. Pass them only as a source, never as the first
     * (destination) argument of a ShaderMath helper, or every later use sees the changed colour.
     */
    private static final float[] WHITE = {1.0f, 1.0f, 1.0f};
    private static final float[] BLACK = {0.0f, 0.0f, 0.0f};

    /**
     * Each pixel is built in layers, and every later layer blends over the earlier ones, so the
     * order of the calls in sample decides what covers what.
     */
    static final class ShellLayer extends ShaderMath.PixelShader {
        private static final float HALF = 0.5f;

        private static final float centerY = 0.72f;
        private static final float cosTilt = (float) Math.cos(0.42);
        private static final float sinTilt = (float) Math.sin(0.42);
        private static final float bodyHalfWidth = 0.158f;
        private static final float bodyHalfHeight = 0.205f;

        private static final float[] pinkColor = ShaderMath.unpackColor(16740239);
        private static final float[] orangeColor = ShaderMath.unpackColor(16753213);
        private static final float[] greenColor = ShaderMath.unpackColor(2001484);
        private static final float[] yellowColor = ShaderMath.unpackColor(14272842);
        private static final float[] creamColor = ShaderMath.unpackColor(15259816);

        private static final float[][] blobs = {
                { 0.71f, 0.36f, 0.016f }, { 0.76f, 0.27f, 0.011f },
                { 0.69f, 0.22f, 0.02f }, { 0.78f, 0.15f, 0.013f },
                { 0.73f, 0.09f, 0.009f }, { 0.66f, 0.43f, 0.008f }
        };
        private static final float[][] spots = {
                { 0.16f, 0.28f, 0.05f }, { 0.24f, 0.33f, 0.042f },
                { 0.12f, 0.37f, 0.04f }, { 0.27f, 0.25f, 0.036f },
                { 0.2f, 0.41f, 0.034f }, { 0.31f, 0.36f, 0.03f }
        };

        /**
         * These stay null until onSetup has run, so sample must not be called before it.
         */
        private float[] baseColor;
        private float[] highlightColor;
        private float[] accentColor;
        private float[] lightTint;
        private float[] darkTint;
        private float[] bodyColorA;
        private float[] bodyColorB;

        /**
         * Scratch buffers are overwritten on every call and belong to the instance. Two threads
         * sampling the same instance at once would share them.
         */
        private final float[] scratch = new float[2];
        private final float[] tmpColor = new float[3];
        private final int[] cellIndex = new int[2];

        @Override
        protected void onSetup(int primaryColor, int secondaryColor) {
            // The palette is derived once per setup so that sample only blends precomputed
            // colours.
            baseColor = ShaderMath.lerpVec(ShaderMath.adjustHsv(primaryColor, -0.03f, 0.9f, 1.25f), WHITE, 0.35f);
            highlightColor = ShaderMath.adjustHsv(primaryColor, 0.05f, 1.15f, 0.2f);
            accentColor = ShaderMath.lerpVec(primaryRgb, WHITE, 0.82f);
            lightTint = ShaderMath.adjustHsv(secondaryColor, 0.03f, 1.1f, 0.3f);
            darkTint = ShaderMath.adjustHsv(secondaryColor, -0.07f, 0.75f, 1.45f);
            bodyColorA = ShaderMath.adjustHsv(secondaryColor, -0.1f, 0.55f, 1.5f);
            bodyColorB = ShaderMath.adjustHsv(secondaryColor, 0.02f, 0.9f, 0.42f);
        }

        @Override
        void sample(float px, float py, float[] out) {
            drawBase(px, py, out);
            // Spots are only tested where py < 0.6 and px < 0.45, which skips the six spot tests
            // elsewhere.
            if (py < HALF * 1.2f && px < HALF * 0.9f) {
                for (float[] spot : spots) {
                    float ell = ShaderMath.ellipseSdf(px, py, spot[0], spot[1], spot[2] * 0.5f, spot[2] * 0.2f);
                    // A triangle tail sits behind each ellipse at 0.4 to 0.8 of the spot size.
                    // Taking the min of the two distances joins them into one shape.
                    float tri = ShaderMath.triangleSdf(px, py,
                            spot[0] - spot[2] * 0.4f, spot[1],
                            spot[0] - spot[2] * 0.8f, spot[1] - spot[2] * 0.24f,
                            spot[0] - spot[2] * 0.8f, spot[1] + spot[2] * 0.24f);
                    float alpha = 0.5f * ShaderMath.edgeFalloff(Math.min(ell, tri), invWidth * 1.5f);
                    ShaderMath.lerpInto(out, highlightColor, alpha);
                }
            }
            // The head only exists above py = 1.2, so the markings band (0.3 to 1.15) and the head
            // never overlap.
            if (py > 1.2f) {
                drawHead(px, py, out);
            }
            if (py > HALF * 0.6f && py < HALF * 2.3f) {
                drawMarkings(px, py, out);
            }
            for (float[] blob : blobs) {
                float d = ShaderMath.length2(px - blob[0], py - blob[1]);
                // Pixels farther than 1.3 radii from a blob centre get nothing, so the blob work
                // is skipped there.
                if (d < blob[2] * 1.3f) {
                    // This gives a thin ring at 0.85 of the radius, with a half-thickness of 0.12
                    // radii.
                    float rim = ShaderMath.edgeFalloff(Math.abs(d - blob[2] * 0.85f) - blob[2] * 0.12f, invWidth);
                    ShaderMath.addScaled(out, WHITE, rim * (0.25f + 0.3f * ShaderMath.clamp01((blob[1] - py) / blob[2])));
                    // A small highlight is offset by (-0.35r, -0.4r) from the centre. It is added
                    // on top of the ring, not blended.
                    ShaderMath.addScaled(out, WHITE, ShaderMath.edgeFalloff(ShaderMath.length2(px - blob[0] + blob[2] * 0.35f, py - blob[1] + blob[2] * 0.4f) - blob[2] * 0.16f, invWidth) * 0.7f);
                }
            }
            // Ripple was already added at 0.5 in drawBase. This second pass at 0.3 lands on top of
            // the head and markings too.
            ShaderMath.addScaled(out, accentColor, ripple(px, py) * 0.3f);
            CosmeticShaders.applyVignette(px, py, out, 0.30f);
        }

        private float ripple(float x, float y) {
            // bands run diagonally and fade out towards the bottom
            float along = x - 0.28f * y;
            float bands = ShaderMath.gradientNoise2(along * 6.5f + 2.0f, 0.5f);
            float bandA = 0.5f + 0.5f * bands;
            float fine = ShaderMath.gradientNoise2(along * 17.0f, 4.2f);
            float bandB = 0.5f + 0.5f * fine;

            return (bandA * bandA * bandA * 0.75f + bandB * bandB * bandB * 0.4f) * ShaderMath.exp(-y * 1.05f);
        }

        private void drawBase(float px, float py, float[] out) {
            ShaderMath.copyVec3(out, baseColor);
            float topT = ShaderMath.smoothstep(0.0f, 0.75f, py);
            ShaderMath.lerpInto(out, primaryRgb, topT);
            float midT = ShaderMath.smoothstep(0.45f, 1.6f, py);
            ShaderMath.lerpInto(out, highlightColor, midT);

            // Noise bends the cell lattice so the cell borders are not straight.
            float bandArg = px * 6.5f + ShaderMath.gradientNoise2(px * 3.0f, py * 3.0f) * 0.5f;
            float vertArg = py * 9.0f + ShaderMath.gradientNoise2(px * 3.0f + 9.0f, py * 3.0f) * 0.5f;
            // Null is passed because no cell index is needed here, unlike in drawMarkings.
            float cellsDist = ShaderMath.voronoi(bandArg, vertArg, null);
            float cellEdge = ShaderMath.smoothstep(0.09f, 0.0f, cellsDist);
            ShaderMath.addScaled(out, WHITE, cellEdge * ShaderMath.exp(-py * 5.5f) * 0.55f);

            ShaderMath.addScaled(out, accentColor, ripple(px, py) * 0.5f);

            // randomly placed sparkles on a 13x13 grid
            int ci = (int) (px * 13.0f);
            // The int cast truncates toward zero. For negative coordinates, cell 0 would therefore
            // span twice the usual width.
            int cj = (int) (py * 13.0f);
            if (ShaderMath.hashUnit(ci + 3, cj + 7) < 0.45f) {
                // For a hash in [0,1], this puts the centre between 0.05 and 0.95 of the cell.
                // That keeps sparkles off borders, where the neighbouring cell would not draw
                // them.
                float cx = (ci + 0.05f + 0.9f * ShaderMath.hashUnit(ci, cj)) / 13.0f;
                float cy = (cj + 0.05f + 0.9f * ShaderMath.hashUnit(cj + 5, ci + 9)) / 13.0f;
                float spotSize = 0.3f + 0.6f * ShaderMath.hashUnit(ci + 1, cj + 2);
                float sh = ShaderMath.edgeFalloff(ShaderMath.length2(px - cx, py - cy) - invWidth * spotSize, invWidth);
                // It reuses the size hash, so larger sparkles are also brighter.
                ShaderMath.addScaled(out, WHITE, sh * (0.12f + 0.3f * ShaderMath.hashUnit(ci + 1, cj + 2)) * ShaderMath.exp(-py * 0.7f));
            }
        }

        private void drawMarkings(float px, float py, float[] out) {
            // rotate into the tilted local frame of the figure
            float dx = px - HALF;
            float dy = py - centerY;
            float lx = dx * cosTilt + dy * sinTilt;
            float ly = -dx * sinTilt + dy * cosTilt;
            // Everything drawn below lies inside this box of the rotated frame, so pixels outside
            // it return untouched.
            if (Math.abs(lx) > 0.48f || ly < -0.36f || ly > 0.34f) {
                return;
            }
            float aa = invWidth * 1.2f;

            float distA = shapeDistance(lx, ly, -0.115f, -0.12f, -0.32f, -0.31f, -0.45f, -0.13f, HALF * 0.104f);
            float distB = shapeDistance(lx, ly, 0.115f, -0.12f, 0.31f, -0.15f, 0.37f, 0.09f, HALF * 0.104f);
            float distC = shapeDistance(lx, ly, -0.100f, 0.14f, -0.20f, 0.20f, -0.21f, 0.31f, HALF * 0.072f);
            float distD = shapeDistance(lx, ly, 0.100f, 0.14f, 0.17f, 0.22f, 0.24f, 0.29f, HALF * 0.072f);
            float leaf = ShaderMath.triangleSdf(lx, ly, -0.022f, HALF * 0.38f, 0.022f, HALF * 0.38f, 0.004f, HALF * 0.524f);
            float ball = ShaderMath.boxSdf(lx, ly, 0.0f, -HALF * 0.40f, 0.036f, HALF * 0.08f, 0.01f);
            float bezier = Math.min(ShaderMath.ellipseSdf(lx, ly, 0.0f, -HALF * 0.530f, HALF * 0.106f, HALF * 0.132f), ball);
            // The min of all the distances is the union of the four strokes, leaf, ball and head.
            float markDist = Math.min(Math.min(Math.min(distA, distB), Math.min(distC, distD)), Math.min(leaf, bezier));

            // The taper stays within [0.8, 1], so the division never hits zero. At ly =
            // bodyHalfHeight, the body is 20% narrower.
            float taper = 1.0f - 0.20f * ShaderMath.clamp01(ly / bodyHalfHeight);
            float taperedX = lx / taper;
            float body = ShaderMath.ellipseSdf(taperedX, ly, 0.0f, 0.0f, bodyHalfWidth, bodyHalfHeight);

            // Both the marks and the body darken their surroundings by up to 30%, like a drop
            // shadow, before either is painted.
            ShaderMath.scaleInPlace(out, 1.0f - 0.30f * ShaderMath.smoothstep(HALF * 0.07f, 0.0f, Math.min(markDist, body)));

            float maskAlpha = ShaderMath.edgeFalloff(markDist, aa);
            if (maskAlpha > 0.0f) {
                float clusterW = ShaderMath.smoothstep(0.02f, 0.12f, ShaderMath.voronoi(lx * 30.0f, ly * 30.0f, null));
                // All three channels are written here, so nothing left in tmpColor from earlier
                // calls leaks through.
                tmpColor[0] = ShaderMath.mix(bodyColorA[0], bodyColorB[0], clusterW);
                tmpColor[1] = ShaderMath.mix(bodyColorA[1], bodyColorB[1], clusterW);
                tmpColor[2] = ShaderMath.mix(bodyColorA[2], bodyColorB[2], clusterW);
                ShaderMath.scaleInPlace(tmpColor, 0.72f + 0.50f * ShaderMath.smoothstep(0.0f, -HALF * 0.07f, markDist));

                float eye = Math.min(ShaderMath.length2(lx + HALF * 0.074f, ly + HALF * 0.566f),
                        ShaderMath.length2(lx - HALF * 0.074f, ly + HALF * 0.566f));
                ShaderMath.lerpInto(tmpColor, BLACK, ShaderMath.edgeFalloff(eye - HALF * 0.025f, aa));
                // Both glints sit 0.004 left of and 0.005 below their eye centres (±0.037,
                // -0.283), so the light falls the same way on both eyes.
                float glint = Math.max(ShaderMath.edgeFalloff(ShaderMath.length2(lx + HALF * 0.082f, ly + HALF * 0.576f) - HALF * 0.008f, invWidth),
                        ShaderMath.edgeFalloff(ShaderMath.length2(lx - HALF * 0.066f, ly + HALF * 0.576f) - HALF * 0.008f, invWidth));
                ShaderMath.addScaled(tmpColor, WHITE, glint);

                ShaderMath.lerpInto(out, tmpColor, maskAlpha);
            }

            float bodyAlpha = ShaderMath.edgeFalloff(body, aa);
            // The negated test also returns when bodyAlpha is NaN.
            if (!(bodyAlpha > 0.0f)) {
                return;
            }
            float nx = taperedX / bodyHalfWidth;
            float ny = ly / bodyHalfHeight;
            float d = ShaderMath.length2(nx, ny);
            ShaderMath.copyVec3(tmpColor, secondaryRgb);
            if (d < 0.80f) {
                // cellIndex receives the cell, which seeds the per-cell hash used below.
                float cellDist = ShaderMath.voronoi(taperedX * 9.5f + HALF, ly * 8.0f + 0.35f, cellIndex);
                float innerW = ShaderMath.smoothstep(0.0f, HALF * 0.4f, cellDist);
                ShaderMath.lerpInto(tmpColor, darkTint, innerW * (0.35f + 0.25f * ShaderMath.sin(cellDist * 55.0f)) + ShaderMath.hashUnit(cellIndex[0], cellIndex[1]) * 0.12f);
                float veiningW = ShaderMath.smoothstep(HALF * 0.1f, HALF * 0.024f, cellDist);
                ShaderMath.lerpInto(tmpColor, lightTint, veiningW * 0.9f);
            } else {
                float angle = (float) Math.atan2(ny, nx);
                float stripeW = Math.abs(ShaderMath.sin(angle * 12.0f));
                ShaderMath.lerpInto(tmpColor, darkTint, 0.25f * ShaderMath.smoothstep(0.3f, 0.9f, stripeW));
                float brightStripe = ShaderMath.smoothstep(0.16f, 0.04f, stripeW) * 0.8f;
                float rimGlow = ShaderMath.smoothstep(0.86f, 0.8f, d) * 0.85f;
                ShaderMath.lerpInto(tmpColor, lightTint, brightStripe + rimGlow);
            }
            // shade as a hemisphere lit from the upper left
            float nz = (float) Math.sqrt(Math.max(0.0f, 1.0f - d * d));
            float diffuse = ShaderMath.clamp01(-nx * 0.38f - ny * 0.42f + nz * 0.78f);
            ShaderMath.scaleInPlace(tmpColor, 0.42f + 0.85f * diffuse);
            float rim = ShaderMath.clamp01(-nx * 0.30f - ny * 0.34f + nz * 0.86f);
            // The 18th power confines the highlight to a small spot.
            ShaderMath.addScaled(tmpColor, WHITE, ShaderMath.pow(rim, 18.0f) * 0.30f);

            ShaderMath.lerpInto(out, tmpColor, bodyAlpha);
        }

        private float shapeDistance(float x, float y, float ax, float ay, float bx, float by, float cx, float cy, float coneR) {
            float dist = ShaderMath.quadraticBezierDistance(x, y, ax, ay, bx, by, cx, cy, 8, scratch);
            // scratch[0] must be read now, before the next distance call overwrites it.
            float t = scratch[0];
            // Clamping into [0.1, 0.98] keeps the sine argument in (0, π), so the base of the
            // fractional power is never negative. The width is about 0.44·coneR at t = 0 and about
            // 0.11·coneR at t = 1.
            float halfWidth = coneR * ShaderMath.pow(ShaderMath.sin((float) Math.PI * ShaderMath.clamp01(0.1f + 0.88f * t)), 0.7f) * (1.0f - 0.25f * t);
            return dist - halfWidth;
        }

        private void drawHead(float px, float py, float[] out) {
            float noseLinePos = 1.3f + 0.055f * ShaderMath.fbm2(px * 3.2f + 9.0f, 0.3f, 3) + 0.03f * ShaderMath.sin(px * 9.0f + 1.0f);
            ShaderMath.lerpInto(out, highlightColor, ShaderMath.edgeFalloff(noseLinePos - py, invWidth * 2.0f) * 0.50f);

            float headDist = 1.47f + 0.035f * ShaderMath.fbm2(px * 4.5f + 2.0f, 5.1f, 3) + 0.02f * ShaderMath.sin(px * 6.0f);
            float headMask = ShaderMath.edgeFalloff(headDist - py, invWidth * 1.5f);
            if (headMask > 0.0f) {
                ShaderMath.copyVec3(tmpColor, creamColor);
                ShaderMath.lerpInto(tmpColor, highlightColor, 0.45f);
                float scales = 0.9f + 0.14f * ShaderMath.sin(py * 110.0f + ShaderMath.gradientNoise2(px * 5.0f, py * 5.0f) * 5.0f);
                ShaderMath.scaleInPlace(tmpColor, scales);
                float mottleDist = ShaderMath.voronoi(px * 9.0f + ShaderMath.gradientNoise2(px * 6.0f, py * 6.0f) * 0.4f, py * 16.0f, null);
                ShaderMath.addScaled(tmpColor, accentColor, ShaderMath.smoothstep(0.05f, 0.0f, mottleDist) * 0.16f);
                ShaderMath.lerpInto(out, tmpColor, headMask);
            }

            float eyelid = Math.min(Math.min(
                    strokeDistance(px, py, 0.130f, 1.50f, 0.110f, 1.30f, HALF * 0.028f),
                    strokeDistance(px, py, 0.118f, 1.38f, 0.045f, 1.27f, HALF * 0.022f)),
                    Math.min(
                    strokeDistance(px, py, 0.114f, 1.34f, 0.190f, 1.22f, HALF * 0.022f),
                    Math.min(strokeDistance(px, py, 0.160f, 1.27f, 0.210f, 1.31f, HALF * 0.016f),
                    strokeDistance(px, py, 0.070f, 1.31f, 0.020f, 1.34f, HALF * 0.016f))));
            float eyelidMask = ShaderMath.edgeFalloff(eyelid, invWidth * 1.2f);
            if (eyelidMask > 0.0f) {
                ShaderMath.copyVec3(tmpColor, pinkColor);
                ShaderMath.lerpInto(tmpColor, highlightColor, 0.25f);
                ShaderMath.scaleInPlace(tmpColor, 0.70f + 0.60f * ShaderMath.smoothstep(0.0f, -HALF * 0.024f, eyelid));
                ShaderMath.lerpInto(out, tmpColor, eyelidMask);
            }

            float eyeDx = px - 0.86f;
            float eyeDy = py - 1.52f;
            float eyeDist = ShaderMath.length2(eyeDx, eyeDy);
            // An angle of 0 points along negative y from (0.86, 1.52). |angle| < 1 limits the eye
            // to a wedge of about ±57°, with its edge faded from 0.85.
            float eyeAngle = (float) Math.atan2(eyeDx, -eyeDy);
            if (eyeDist < 0.27f && Math.abs(eyeAngle) < 1.0f) {
                float eyeMask = ShaderMath.edgeFalloff(eyeDist - 0.24f - 0.015f * ShaderMath.sin(eyeAngle * 9.0f), invWidth * 1.5f)
                        * ShaderMath.edgeFalloff(Math.abs(eyeAngle) - 0.85f, 0.03f);
                float slit = ShaderMath.smoothstep(0.50f, 0.90f, Math.abs(ShaderMath.sin(eyeAngle * 19.0f)));
                slit = Math.max(slit, ShaderMath.smoothstep(0.55f, 0.90f, Math.abs(ShaderMath.sin(eyeDist * 130.0f))) * 0.7f);
                ShaderMath.copyVec3(tmpColor, orangeColor);
                ShaderMath.lerpInto(tmpColor, highlightColor, 0.30f);
                ShaderMath.lerpInto(out, tmpColor, eyeMask * (0.3f + 0.6f * slit));
            }

            for (int k = 0; k < 6; k++) {
                // Odd drips are pushed 0.03 right. For example, k = 1 gives 0.30 + 0.075 + 0.03 =
                // 0.405.
                float baseX = 0.30f + k * 0.075f + (k % 2) * HALF * 0.06f;
                float dripY = 1.56f;
                float dripLen = 0.16f + 0.07f * ShaderMath.hashUnit(k, 3);
                // tprog runs from 0 at py = 1.56 to 1 at py = 1.56 - dripLen, and the stroke width
                // shrinks to zero as it reaches 1.
                float tprog = (dripY - py) / dripLen;
                if (tprog > 0.0f && tprog < 1.0f) {
                    float sx = baseX + 0.025f * ShaderMath.sin(tprog * 5.0f + k * 1.7f) * tprog;
                    float strokeW = HALF * 0.024f * (1.0f - tprog);
                    float tendril = ShaderMath.edgeFalloff(Math.abs(px - sx) - strokeW, invWidth * 1.2f);
                    if (tendril > 0.0f) {
                        ShaderMath.copyVec3(tmpColor, greenColor);
                        ShaderMath.lerpInto(tmpColor, highlightColor, 0.3f + 0.2f * (k % 3) * HALF);
                        // The max guards the division as strokeW approaches zero at the drip tip.
                        ShaderMath.scaleInPlace(tmpColor, 0.80f + 0.50f * ShaderMath.clamp01((px - sx) / Math.max(strokeW, 0.001f) * HALF + HALF));
                        ShaderMath.lerpInto(out, tmpColor, tendril);
                    }
                }
            }

            float mouthDist = ShaderMath.ellipseSdf(px, py, 0.62f, 1.56f, 0.110f, 0.085f);
            float mouthMask = ShaderMath.edgeFalloff(mouthDist, invWidth * 1.2f);
            if (mouthMask > 0.0f) {
                ShaderMath.copyVec3(tmpColor, yellowColor);
                ShaderMath.lerpInto(tmpColor, highlightColor, 0.35f);
                float gumLine = ShaderMath.sin(px * 120.0f + ShaderMath.sin(py * 90.0f) * 2.5f + ShaderMath.gradientNoise2(px * 14.0f, py * 14.0f) * 4.0f);
                float gumShade = 0.75f + 0.30f * ShaderMath.smoothstep(-0.3f, 0.5f, gumLine);
                float mouthGloss = 0.6f + 0.7f * ShaderMath.smoothstep(0.0f, -HALF * 0.14f, mouthDist);
                ShaderMath.scaleInPlace(tmpColor, gumShade * mouthGloss);
                ShaderMath.lerpInto(out, tmpColor, mouthMask);
            }
        }

        private float strokeDistance(float x, float y, float x0, float y0, float x1, float y1, float thickness) {
            float d = ShaderMath.segmentDistance(x, y, x0, y0, x1, y1, scratch);
            // The width scales by 1 - 0.35·scratch[0]. A value of 1 leaves 65% of the thickness.
            return d - thickness * (1.0f - 0.35f * scratch[0]);
        }
    }

}
