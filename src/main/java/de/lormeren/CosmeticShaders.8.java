package de.lormeren;

/**
 * Procedural pixel shader scenes; each scene writes an RGB colour for a sample position.
 */
final class CosmeticShaders {
    private static final float[] WHITE = { 1.0F, 1.0F, 1.0F };
    private static final float[] BLACK = { 0.0F, 0.0F, 0.0F };

    /** Pixel buffer that is reused while its size and key stay the same. */
    static final class BufferCache {
        float[] buffer;
        private long key;

        /** Reallocates the buffer when its length or key changed; returns true if it did. */
        boolean ensureBuffer(int width, int height, int channels, int variant, int channelCount) {
            // Height is left out of the key, but a height change still shows up in the length
            // check below.
            long nextKey = ((long) width << 48) ^ ((long) channels << 24) ^ variant;
            if (buffer == null || buffer.length != width * height * channelCount || nextKey != key) {
                key = nextKey;
                buffer = new float[width * height * channelCount];
                return true;
            }
            return false;
        }
    }

    /**
     * curvePoints holds 15 main-curve points (30 floats), then two branches of 6 points (12 floats
     * each), 54 floats in all.
     */
    static final class SeaLayer extends ShaderMath.PixelShader {
        private static final float PERIOD = 64.0F;
        private static final int SEGMENTS = 14;
        private static final int SAMPLES = 5;
        private float[] baseColor;
        private float[] midColor;
        private float[] shadowColor;
        private float[] highlightColor;
        private float[] groundColor;
        private float[] rimColor;
        private float rimStrength;
        private boolean hasRim;
        private int cachedBand = -1;
        private final float[] curvePoints = new float[(SEGMENTS + 1) * 2 + 2 * (SAMPLES + 1) * 2];
        private final float[] secondaryDistance = new float[1];
        private final float[] tempColor = new float[3];

        @Override
        protected void onSetup(int width, int height) {
            baseColor = ShaderMath.adjustHsv(width, 0.0F, 1.0F, 0.5F);
            midColor = ShaderMath.lerpVec(ShaderMath.adjustHsv(width, 0.0F, 0.6F, 2.6F), WHITE, 0.14F);
            shadowColor = ShaderMath.lerpVec(ShaderMath.adjustHsv(width, 0.0F, 0.5F, 3.0F), WHITE, 0.12F);
            highlightColor = ShaderMath.adjustHsv(width, 0.0F, 1.0F, 0.22F);
            groundColor = ShaderMath.lerpVec(BLACK, WHITE, 0.55F);
            rimColor = ShaderMath.lerpVec(shadowColor, WHITE, 0.6F);

            // floor keeps phase in [0, 64) even for negative amount. Example: amount 130 gives
            // cell 2 and phase 2, so the rim is drawn at full strength.
            int cell = (int) Math.floor(amount / PERIOD);
            float phase = amount - (float) cell * PERIOD;
            // Phases [3, 5) and [8, 20) give a rimStrength but no rim. The tail fades linearly,
            // e.g. phase 14 gives 0.45 * 0.5 = 0.225.
            hasRim = phase < 3.0F || (phase >= 5.0F && phase < 8.0F);
            if (phase < 3.0F) {
                rimStrength = 1.0F;
            } else if (phase < 5.0F) {
                rimStrength = 0.35F;
            } else if (phase < 8.0F) {
                rimStrength = 0.85F;
            } else if (phase < 20.0F) {
                rimStrength = 0.45F * (1.0F - (phase - 8.0F) / 12.0F);
            } else {
                rimStrength = 0.0F;
            }

            // Curve points are rebuilt only when the 64-unit cell changes, so the shape stays
            // fixed for the whole period.
            if (cell != cachedBand) {
                cachedBand = cell;
                float left = 0.2F + 0.6F * ShaderMath.hashUnit(cell, 1);
                float right = left + (ShaderMath.hashUnit(cell, 2) - 0.5F) * 0.4F;
                for (int s = 0; s <= SEGMENTS; ++s) {
                    float f = (float) s / (float) SEGMENTS;
                    // Endpoints get no jitter, so the curve runs exactly from left at y 0.42 to
                    // right at y 1.36.
                    float jitter = s == 0 || s == SEGMENTS ? 0.0F : (ShaderMath.hashUnit(cell * 31 + s, 5) - 0.5F) * 0.13F;
                    curvePoints[s * 2] = ShaderMath.mix(left, right, f) + jitter;
                    curvePoints[s * 2 + 1] = ShaderMath.mix(0.42F, 1.36F, f);
                }
                for (int b = 0; b < 2; ++b) {
                    // Branch b starts at main-curve point 3 + 4b, moved by hash2 % 2, and dir
                    // picks its side.
                    int anchor = 3 + b * 4 + ShaderMath.hash2(cell, b + 11) % 2;
                    float dir = ShaderMath.hashUnit(cell, b + 21) < 0.5F ? -1.0F : 1.0F;
                    int base = (SEGMENTS + 1) * 2 + b * (SAMPLES + 1) * 2;
                    for (int n = 0; n <= SAMPLES; ++n) {
                        float f = (float) n / (float) SAMPLES;
                        // The n == 0 point has no jitter, so each branch starts exactly on its
                        // anchor.
                        curvePoints[base + n * 2] = curvePoints[anchor * 2] + dir * f * (0.16F + 0.1F * ShaderMath.hashUnit(cell, b + 31)) + (n == 0 ? 0.0F : (ShaderMath.hashUnit(cell * 17 + n, b + 41) - 0.5F) * 0.06F);
                        curvePoints[base + n * 2 + 1] = curvePoints[anchor * 2 + 1] + f * (0.22F + 0.12F * ShaderMath.hashUnit(cell, b + 51));
                    }
                }
            }
        }

        private float distanceToCurve(float x, float y) {
            // 9 is a sentinel above any distance in the scene, so the first segment always wins.
            float closest = 9.0F;
            for (int s = 0; s < SEGMENTS; ++s) {
                int i = s * 2;
                closest = Math.min(closest, ShaderMath.segmentDistance(x, y, curvePoints[i], curvePoints[i + 1], curvePoints[i + 2], curvePoints[i + 3], null));
            }
            float secondary = 9.0F;
            for (int b = 0; b < 2; ++b) {
                int base = (SEGMENTS + 1) * 2 + b * (SAMPLES + 1) * 2;
                for (int n = 0; n < SAMPLES; ++n) {
                    int i = base + n * 2;
                    // The penalty grows by 0.0012 per segment, so branches read thinner toward
                    // their tips.
                    secondary = Math.min(secondary, ShaderMath.segmentDistance(x, y, curvePoints[i], curvePoints[i + 1], curvePoints[i + 2], curvePoints[i + 3], null) + 0.0012F * (float) (n + 1));
                }
            }
            // Handed back through the field to avoid allocating per sample. Callers must read it
            // right after this call, before anything else writes the array.
            secondaryDistance[0] = secondary;
            return closest;
        }

        @Override
        void sample(float x, float y, float[] out) {
            float topLine = 1.19F + 0.045F * ShaderMath.sinLookup(x * 5.0F + 1.0F) + 0.025F * ShaderMath.sinLookup(x * 11.0F);
            float waterLine = 1.37F + 0.05F * ShaderMath.sinLookup(x * 3.3F + 2.0F) + 0.012F * ShaderMath.sinLookup(x * 23.0F);
            if (y < waterLine) {
                float base = ShaderMath.fbm2(x * 1.7F + amount * 0.0035F, y * 2.6F - amount * 0.0012F, 5);
                float structure = base + ShaderMath.gradientNoise2(x * 8.0F - amount * 0.006F, y * 11.0F + amount * 0.002F) * 0.12F;
                float waterTop = 0.98F + base * 0.20F;
                float toned = ShaderMath.smoothstep(waterTop - 0.14F, waterTop + 0.04F, y);
                float hard = ShaderMath.pow(ShaderMath.smoothstep(-0.3F, 0.42F, structure), 1.6F) * (1.0F - 0.5F * ShaderMath.smoothstep(0.25F, waterTop, y));
                out[0] = ShaderMath.mix(ShaderMath.mix(baseColor[0], midColor[0], hard), shadowColor[0], toned);
                out[1] = ShaderMath.mix(ShaderMath.mix(baseColor[1], midColor[1], hard), shadowColor[1], toned);
                out[2] = ShaderMath.mix(ShaderMath.mix(baseColor[2], midColor[2], hard), shadowColor[2], toned);
                if (rimStrength > 0.0F) {
                    float dx = x - curvePoints[0];
                    float dy = y - 0.45F;
                    float glow = 1.0F / (1.0F + (dx * dx * 2.5F + dy * dy) * 9.0F);
                    ShaderMath.addScaled(out, rimColor, rimStrength * (0.08F + 0.7F * glow * (0.4F + 0.6F * ShaderMath.smoothstep(-0.3F, 0.5F, structure))) * (1.0F - toned * 0.5F));
                }
                if (y > topLine) {
                    tempColor[0] = ShaderMath.mix(highlightColor[0], shadowColor[0], 0.3F);
                    tempColor[1] = ShaderMath.mix(highlightColor[1], shadowColor[1], 0.3F);
                    tempColor[2] = ShaderMath.mix(highlightColor[2], shadowColor[2], 0.3F);
                    ShaderMath.lerpInto(out, tempColor, ShaderMath.edgeFalloff(topLine - y, invWidth * 1.5F));
                    ShaderMath.addScaled(out, rimColor, rimStrength * 0.1F * ShaderMath.smoothstep(topLine + 0.03F, topLine, y));
                }
            }
            // Starting one pixel above the water line gives the edge falloff room to antialias it.
            if (y > waterLine - invWidth) {
                float fringe = 0.5F * ShaderMath.gradientNoise2(x * 60.0F, y * 18.0F) + 0.5F * ShaderMath.gradientNoise2(x * 21.0F, y * 30.0F);
                ShaderMath.scaleInto(tempColor, highlightColor, 0.75F + 0.35F * fringe - 0.3F * (y - waterLine));
                ShaderMath.addScaled(tempColor, rimColor, rimStrength * (0.04F + 0.22F * ShaderMath.smoothstep(waterLine + 0.04F, waterLine, y) + 0.12F * Math.max(0.0F, fringe)));
                ShaderMath.lerpInto(out, tempColor, ShaderMath.edgeFalloff(waterLine - y, invWidth * 1.5F));
            }
            // addHighlightBand also writes secondaryDistance, so it has to run before
            // distanceToCurve, whose value is read on the next lines.
            addHighlightBand(x, y, out);
            if (hasRim) {
                float dist = distanceToCurve(x, y);
                float minor = secondaryDistance[0];
                float crest = dist * 60.0F;
                float taper = dist * 8.0F;
                float strand = minor * 75.0F;
                ShaderMath.addScaled(out, groundColor, rimStrength * (0.9F / (1.0F + crest * crest) + 0.22F / (1.0F + taper * taper) + 0.5F / (1.0F + strand * strand)));
                float rim = Math.max(ShaderMath.edgeFalloff(dist - 0.0042F, invWidth), ShaderMath.edgeFalloff(minor - 0.0024F, invWidth) * 0.8F);
                ShaderMath.addScaled(out, WHITE, rimStrength * rim * 1.2F);
            }
            float rain = 0.0F;
            float along = x + y * 0.2F;
            // Three layers with stripe frequencies 26, 43 and 60 and half widths 0.11, 0.09 and
            // 0.07. In about 42% of rows a column gets a drop.
            for (int layer = 0; layer < 3; ++layer) {
                float mesh = along * (26.0F + (float) layer * 17.0F);
                int column = (int) Math.floor(mesh);
                float lineDist = Math.abs(mesh - column - 0.5F);
                float half = 0.11F - (float) layer * 0.02F;
                if (lineDist < half) {
                    // The per-column hash offset keeps neighbouring columns from falling in step.
                    float progress = y * (5.5F - (float) layer * 1.2F) - amount * (0.2F - (float) layer * 0.045F) + ShaderMath.hashUnit(column, layer) * 9.0F;
                    int row = (int) Math.floor(progress);
                    if (ShaderMath.hashUnit(column + layer * 131, row) < 0.42F) {
                        float inRow = progress - row;
                        rain += (1.0F - lineDist / half) * ShaderMath.smoothstep(0.0F, 0.15F, inRow) * ShaderMath.smoothstep(0.75F, 0.55F, inRow) * inRow * (0.3F - (float) layer * 0.07F);
                    }
                }
            }
            ShaderMath.addScaled(out, rimColor, rain * (0.45F + rimStrength * 1.3F));
            applyVignette(x, y, out, 0.3F);
        }

        private void addHighlightBand(float x, float y, float[] out) {
            // Every stroke below lies inside this box, so samples outside it skip seven distance
            // calls.
            if (x < 0.58F || x > 0.95F || y < 1.05F || y > 1.42F) {
                return;
            }
            float dist = 9.0F;
            // segmentDistance leaves a value in secondaryDistance[0] that sets this segment's
            // thickness through mix. Each subtraction must follow its own call.
            dist = Math.min(dist, ShaderMath.segmentDistance(x, y, 0.770F, 1.400F, 0.765F, 1.220F, secondaryDistance) - ShaderMath.mix(0.012F, 0.006F, secondaryDistance[0]));
            dist = Math.min(dist, ShaderMath.segmentDistance(x, y, 0.765F, 1.260F, 0.690F, 1.150F, secondaryDistance) - ShaderMath.mix(0.006F, 0.002F, secondaryDistance[0]));
            dist = Math.min(dist, ShaderMath.segmentDistance(x, y, 0.766F, 1.230F, 0.840F, 1.120F, secondaryDistance) - ShaderMath.mix(0.006F, 0.002F, secondaryDistance[0]));
            dist = Math.min(dist, ShaderMath.segmentDistance(x, y, 0.765F, 1.220F, 0.750F, 1.090F, secondaryDistance) - ShaderMath.mix(0.005F, 0.0015F, secondaryDistance[0]));
            dist = Math.min(dist, ShaderMath.segmentDistance(x, y, 0.720F, 1.190F, 0.690F, 1.100F, secondaryDistance) - ShaderMath.mix(0.003F, 0.001F, secondaryDistance[0]));
            dist = Math.min(dist, ShaderMath.segmentDistance(x, y, 0.810F, 1.165F, 0.865F, 1.150F, secondaryDistance) - ShaderMath.mix(0.003F, 0.001F, secondaryDistance[0]));
            dist = Math.min(dist, ShaderMath.segmentDistance(x, y, 0.757F, 1.150F, 0.790F, 1.080F, secondaryDistance) - ShaderMath.mix(0.003F, 0.001F, secondaryDistance[0]));
            ShaderMath.scaleInto(tempColor, highlightColor, 0.55F);
            ShaderMath.lerpInto(out, tempColor, ShaderMath.edgeFalloff(dist, invWidth * 1.2F));
        }
    }

    static final class NeonScene extends ShaderMath.PixelShader {
        private static final float RING_A_RADIUS = 0.66F;
        private static final float RING_A_Y = 1.08F;
        private static final float RING_B_RADIUS = 0.38F;
        private static final float RING_B_Y = 0.93F;
        private float[] ringBTint;
        private float[] baseTint;
        private float ringAStrength;
        private float ringBStrength;
        private final float[] tempColor = new float[3];
        private final float[] scratch = new float[2];

        @Override
        protected void onSetup(int width, int height) {
            ringBTint = ShaderMath.adjustHsv(height, 0.42F, 0.9F, 1.1F);
            baseTint = ShaderMath.scaleVec(themeColor, 0.45F);

            // Now and then the outer ring dims for a short moment.
            int flickerCell = (int) Math.floor(amount / 2.0F);
            boolean flicker = ShaderMath.hash2(flickerCell, 3) % 43 == 0 || (ShaderMath.hash2(flickerCell - 1, 3) % 43 == 0 && ShaderMath.hash2(flickerCell, 5) % 2 == 0);
            // Unflickered strength swings between 0.88 and 1.0.
            ringAStrength = flicker ? 0.25F : 0.94F + 0.06F * ShaderMath.sin(amount * 0.9F);
            ringBStrength = 0.78F + 0.22F * ShaderMath.sin(amount * 0.07F);
        }

        /**
         * abs mirrors the shape about x = 0.5, and dy grows downward from centerY. Working in
         * units of scale and multiplying back keeps the result in sample units.
         */
        private static float signedRingDistance(float x, float y, float scale, float centerY) {
            float dx = Math.abs(x - 0.5F) / scale;
            float dy = (centerY - y) / scale;
            float shape;
            if (dx + dy > 1.0F) {
                float cornerX = dx - 0.25F;
                float cornerY = dy - 0.75F;
                shape = ShaderMath.length2(cornerX, cornerY) - 0.35355338F;
            } else {
                float bottomLeft = 0.5F * Math.max(dx + dy, 0.0F);
                float offBottomX = dx - bottomLeft;
                float offBottomY = dy - bottomLeft;
                // The sign flips on the dx > dy test, so points with dx <= dy come out negative.
                float dist = (float) Math.sqrt(Math.min(dx * dx + (dy - 1.0F) * (dy - 1.0F), offBottomX * offBottomX + offBottomY * offBottomY)) * (dx > dy ? 1.0F : -1.0F);
                shape = dist;
            }
            return shape * scale;
        }

        @Override
        void sample(float x, float y, float[] out) {
            // Bricks are 0.25 wide and 0.1 tall, and odd rows shift by half a brick. Example: y
            // 0.35 is row 3, so it is shifted.
            float gx = x / 0.25F;
            int row = (int) Math.floor(y / 0.1F);
            gx += (float) (row & 1) * 0.5F;
            int column = (int) Math.floor(gx);
            float cellY = y / 0.1F - row;
            float cellX = gx - column;
            // Cell fractions are scaled by 0.1 and 0.25 back to sample units, so mortar is equally
            // thick on horizontal and vertical joints.
            float brick = ShaderMath.smoothstep(0.004F, 0.011F, Math.min(Math.min(cellY, 1.0F - cellY) * 0.1F, Math.min(cellX, 1.0F - cellX) * 0.25F) + 0.002F * ShaderMath.gradientNoise2(x * 40.0F, y * 40.0F));
            float color = 0.72F + 0.4F * ShaderMath.hashUnit(column, row) + 0.16F * ShaderMath.gradientNoise2(x * 55.0F, y * 70.0F) + 0.1F * ShaderMath.gradientNoise2(x * 9.0F, y * 9.0F);
            color *= 1.0F + 0.2F * ShaderMath.smoothstep(0.25F, 0.0F, cellY) - 0.22F * ShaderMath.smoothstep(0.75F, 1.0F, cellY);
            out[0] = ShaderMath.mix(baseTint[0], themeColor[0] * color, brick);
            out[1] = ShaderMath.mix(baseTint[1], themeColor[1] * color, brick);
            out[2] = ShaderMath.mix(baseTint[2], themeColor[2] * color, brick);

            // glow is taken from the undimmed brick value, before the wall is darkened on the next
            // line.
            float glow = 0.55F + 0.45F * brick * color;
            ShaderMath.scaleInPlace(out, 0.55F);

            float strokeDist = ShaderMath.quadraticBezierDistance(x, y, 0.5F, RING_A_Y, 0.56F, 1.36F, 0.8F, 1.62F, 8, scratch) - 0.006F;
            ShaderMath.scaleInPlace(out, 1.0F - 0.75F * ShaderMath.edgeFalloff(strokeDist, invWidth * 1.2F));

            // Ring A uses black, so its halo adds nothing and only its core lerp shows the ring.
            blendRing(x, y, signedRingDistance(x, y, RING_A_RADIUS, RING_A_Y), BLACK, ringAStrength, glow, out);
            blendRing(x, y, signedRingDistance(x, y, RING_B_RADIUS, RING_B_Y), ringBTint, ringBStrength, glow, out);
            applyVignette(x, y, out, 0.4F);
        }

        private void blendRing(float x, float y, float signedDist, float[] ringColor, float strength, float glow, float[] out) {
            float dist = Math.abs(signedDist);
            float core = dist * 34.0F;
            float halo = dist * 7.5F;
            ShaderMath.addScaled(out, ringColor, strength * (0.5F / (1.0F + core * core) + 0.3F / (1.0F + halo * halo) * glow));
            // Zero beyond about 0.014 plus the edge width, so the core blend below is skipped for
            // most pixels.
            float whiteCore = ShaderMath.edgeFalloff(dist - 0.014F, invWidth * 1.3F);
            if (whiteCore > 0.0F) {
                float whiteness = ShaderMath.smoothstep(0.012F, 0.002F, dist);
                tempColor[0] = ShaderMath.mix(ringColor[0], 1.0F, whiteness * 0.85F) * (0.3F + 1.1F * strength);
                tempColor[1] = ShaderMath.mix(ringColor[1], 1.0F, whiteness * 0.85F) * (0.3F + 1.1F * strength);
                tempColor[2] = ShaderMath.mix(ringColor[2], 1.0F, whiteness * 0.85F) * (0.3F + 1.1F * strength);
                ShaderMath.lerpInto(out, tempColor, whiteCore);
            }
        }
    }
}
