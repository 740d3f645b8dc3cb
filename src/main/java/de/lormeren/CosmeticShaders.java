package de.lormeren;

final class CosmeticShaders {

    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BLACK = {0f, 0f, 0f};

    private CosmeticShaders() {}

    /**
     * Factory: cosmetic id -> shader. Other ids are looked up in BossTextures first, then in SignPainter.
     */
    static ShaderMath.PixelShader create(String cosmeticId) {
        // A null id throws NullPointerException here, as any Java string switch does.
        switch (cosmeticId) {
            case "sailboat": return new SailboatScene();
            case "storm": return new SeaLayer();
            case "forest": return new DropletLayer();
            case "bloodmoon": return new BlobShader();
            case "desert": return new DesertScene();
            case "nebula": return new CellLayer();
            case "lighthouse": return new FacePainter();
            case "turtle": return new ShellLayer();
            case "city": return new CityScene();
            case "palms": return new PalmsScene();
            case "sakura": return new RippleLayer();
            case "koi": return new Flower();
            case "neon": return new NeonScene();
            case "inferno": return new InfernoScene();
            case "dolphin": return new DolphinScene();
            case "torii": return new HorizonShader();
            case "jellyfish": return new BlobPainter();
            case "space": return new SpaceScene();
            case "blackhole": return new BlackHoleScene();
            case "eclipse": return new EclipseScene();
            case "volcano": return new VolcanoScene();
            case "wolf": return new HillScene();
            case "retro": return new RetroScene();
            case "pool": return new PoolScene();
            case "dragoneye": return new DragonEyeScene();
            case "ufo": return new BlobLayer();
            case "northern": return new NorthernScene();
            case "mountains": return new LayerRenderer();
            case "nemoo": return new LayeredScene();
            // Ids not listed fall through to BossTextures, and only a null from it passes the id
            // on to SignPainter.
            default: {
                ShaderMath.PixelShader r = BossTextures.fromName(cosmeticId);
                return r != null ? r : SignPainter.styleFor(cosmeticId);
            }
        }
    }

    private static float square(float v) {
        return v * v;
    }

    /** Darkens the corners and the lower edge by up to the given strength. */
    static void applyVignette(float x, float y, float[] out, float strength) {
        // Distance is taken on an ellipse centered at (0.5, 0.8). Beyond 0.95 the factor bottoms
        // out at 1 − strength, e.g. 0.66 for strength 0.34.
        ShaderMath.scaleInPlace(out,
                1f - strength * ShaderMath.smoothstep(0.42f, 0.95f,
                ShaderMath.length2((x - 0.5f) * 1.25f, (y - 0.8f) / 1.6f * 1.35f)));
    }

    /** Coverage of a two-curve silhouette (left and right stroke) centered at cx, cy. */
    private static float hillHeight(float x, float y, float cx, float cy, float size, float aa, float[] tmp) {
        // Early exit outside a box of ±1.3·size by ±size around the center. The negated
        // comparisons let NaN coordinates through to the curve math.
        if (!(Math.abs(x - cx) > size * 1.3f) && !(Math.abs(y - cy) > size)) {
            float left = ShaderMath.bezierDistance(x, y, cx, cy, cx - size * 0.45f, cy - size * 0.75f, cx - size, cy - size * 0.3f, 6,
                    tmp);
            // Read tmp[0] before the second bezierDistance call overwrites it. The stroke mixes
            // from 0.16·size toward 0.04·size by that value.
            float leftWidth = ShaderMath.mix(0.16f, 0.04f, tmp[0]) * size;
            float right = ShaderMath.bezierDistance(x, y, cx, cy, cx + size * 0.45f, cy - size * 0.75f, cx + size, cy - size * 0.3f, 6,
                    tmp);
            float rightWidth = ShaderMath.mix(0.16f, 0.04f, tmp[0]) * size;
            return Math.max(ShaderMath.edgeFalloff(left - leftWidth, aa), ShaderMath.edgeFalloff(right - rightWidth, aa));
        }
        return 0f;
    }

    // ------------------------------------------------------------ sailboat: golden hour at sea
    /** A warm sunset over a calm ocean with a sailboat and its reflection. */
    static final class SailboatScene extends ShaderMath.PixelShader {
        private static final float HORIZON = 1.07f;
        private static final float SUN_X = 0.33f, SUN_Y = 0.95f, SUN_HALO = 0.125f;
        private static final float WAVE_X = 0.67f, WAVE_Y = 1.088f, WAVE_SCALE = 0.37f;
        private static final float[][] HILLS = {{0.6f, 0.33f, 0.046f}, {0.76f, 0.25f, 0.036f}, {0.7f, 0.42f, 0.03f}};
        /**
         * Set by prepare, so sample relies on prepare having run first.
         */
        private float[] skyLow, sunCoreColor, farSeaColor, cloudDark, cloudLit, hillAngled, hillReflect;
        /**
         * Scratch arrays shared across calls, so one instance must not sample from several threads
         * at once.
         */
        private final float[] wave = new float[2]; // [hull and mast, sails]
        private final float[] tmp = new float[2];

        @Override
        protected void prepare(int baseColor, int variant) {
            skyLow = ShaderMath.adjustHsv(baseColor, -0.07f, 1.05f, 0.38f);
            sunCoreColor = ShaderMath.lerpVec(CosmeticShaders.BLACK, CosmeticShaders.WHITE, 0.72f);
            farSeaColor = ShaderMath.adjustHsv(baseColor, -0.1f, 0.95f, 0.13f);
            cloudDark = ShaderMath.lerpVec(ShaderMath.adjustHsv(baseColor, 0.02f, 0.85f, 1.35f), CosmeticShaders.BLACK, 0.55f);
            cloudLit = ShaderMath.adjustHsv(baseColor, -0.1f, 0.7f, 0.3f);
            hillAngled = ShaderMath.scaleVec(farSeaColor, 0.22f);
            hillReflect = ShaderMath.lerpVec(hillAngled, CosmeticShaders.BLACK, 0.42f);
        }

        private void sky(float x, float y, float[] out) {
            float v = ShaderMath.clamp01(y / HORIZON);
            ShaderMath.copyVec3(out, skyLow);
            ShaderMath.lerpInto(out, CosmeticShaders.WHITE, ShaderMath.smoothstep(0f, 0.62f, v));
            ShaderMath.lerpInto(out, CosmeticShaders.BLACK, ShaderMath.pow(ShaderMath.smoothstep(0.40f, 1f, v), 1.5f) * 0.92f);

            float d = ShaderMath.length2(x - SUN_X, y - SUN_Y);
            ShaderMath.addScaled(out, CosmeticShaders.BLACK, ShaderMath.exp(-d * 3.4f) * 0.5f);
            ShaderMath.addScaled(out, sunCoreColor, ShaderMath.exp(-d * 10f) * 0.75f);
            float dSun = ShaderMath.edgeFalloff(d - SUN_HALO, invWidth * 1.5f);
            if (dSun > 0) {
                ShaderMath.lerpInto(out, sunCoreColor, dSun);
                ShaderMath.addScaled(out, CosmeticShaders.BLACK, dSun * 0.25f * ShaderMath.smoothstep(0.825f, 1.075f, y));
            }

            float clouds = ShaderMath.fbm2(x * 2.3f + 3.1f, y * 10.5f, 5)
                    + 0.55f * ShaderMath.fbm2(x * 1.1f + 20f, y * 3.4f + 7f, 3)
                    + (0.36f * ShaderMath.exp(-CosmeticShaders.square((y - 0.44f) / 0.25f))
                    + 0.22f * ShaderMath.exp(-CosmeticShaders.square((y - 0.83f) / 0.09f)) - 0.20f);
            float cc = ShaderMath.smoothstep(0.02f, 0.5f, clouds);
            if (cc > 0) {
                // Falls linearly from 1 at the sun center to 0 at distance 0.95.
                float sunGlow = ShaderMath.clamp01(1f - d / 0.95f);
                float g = cc * (1f - 0.75f * sunGlow);
                float nr = ShaderMath.mix(cloudDark[0], cloudLit[0], g);
                float ng = ShaderMath.mix(cloudDark[1], cloudLit[1], g);
                float nb = ShaderMath.mix(cloudDark[2], cloudLit[2], g);
                out[0] += (nr - out[0]) * (cc * 0.9f);
                out[1] += (ng - out[1]) * (cc * 0.9f);
                out[2] += (nb - out[2]) * (cc * 0.9f);
                // cc·(1 − cc) peaks at 0.25 when cc = 0.5, so only cloud edges get the rim light.
                ShaderMath.addScaled(out, sunCoreColor, cc * (1f - cc) * sunGlow * sunGlow * 0.9f);
            }
        }

        /** Rasterizes the boat into wave = [hull and mast, sails]. */
        private void waves(float x, float y) {
            // Cleared before the early return so callers read zero outside the boat's box.
            wave[0] = wave[1] = 0f;
            // Boat-local space in WAVE_SCALE units, with y growing downward, so sails have
            // negative py.
            float px = (x - WAVE_X) / WAVE_SCALE, py = (y - WAVE_Y) / WAVE_SCALE;
            if (px < -0.6f || px > 0.6f || py < -1.05f || py > 0.05f) {
                return;
            }
            // SDFs are measured in scaled units, so the pixel width is divided by WAVE_SCALE to
            // keep about 1.3 pixels of edge.
            float aa = invWidth / WAVE_SCALE * 1.3f;
            // The ellipse is cut to py ≥ −0.085, its lower half, then joined with the bow
            // triangle.
            float hulls = Math.min(
                    Math.max(ShaderMath.ellipseSdf(px, py, 0.02f, -0.085f, 0.50f, 0.15f), -0.085f - py),
                    ShaderMath.triangleSdf(px, py, 0.30f, -0.085f, 0.56f, -0.125f, 0.47f, -0.02f));
            float deck = ShaderMath.boxSdf(px, py, -0.03f, -0.53f, 0.009f, 0.46f, 0.004f);
            wave[0] = Math.max(ShaderMath.edgeFalloff(hulls, aa), ShaderMath.edgeFalloff(deck, aa));

            // Max with a negated circle subtracts it, curving each sail's trailing edge.
            float foreSail = Math.max(
                    ShaderMath.triangleSdf(px, py, -0.05f, -0.96f, -0.05f, -0.15f, -0.48f, -0.17f),
                    -ShaderMath.circleSdf(px, py, -0.86f, -0.72f, 0.62f));
            float mainSail = Math.max(
                    ShaderMath.triangleSdf(px, py, -0.012f, -0.88f, -0.012f, -0.12f, 0.52f, -0.10f),
                    -ShaderMath.circleSdf(px, py, 0.88f, -0.78f, 0.72f));
            wave[1] = Math.max(ShaderMath.edgeFalloff(foreSail, aa), ShaderMath.edgeFalloff(mainSail, aa));
        }

        @Override
        void sample(float x, float y, float[] out) {
            if (y < HORIZON) {
                sky(x, y, out);
                for (float[] h : HILLS) {
                    ShaderMath.lerpInto(out, hillAngled, CosmeticShaders.hillHeight(x, y, h[0], h[1], h[2], invWidth, tmp) * 0.9f);
                }
            } else {
                float e = y - HORIZON;
                // 0 at the horizon and 1 at e = 0.53. In depth, the 0.045 keeps the horizon row
                // finite, at 0.9/0.045 = 20.
                float perspective = e / 0.53f;
                float depth = 0.9f / (e + 0.045f);
                float waveA = ShaderMath.gradientNoise2(x * (1.6f + depth * 0.8f) + 4f, depth * 5.5f);
                float waveB = ShaderMath.gradientNoise2(x * (5f + depth * 2f), depth * 15f + 11f);
                float waveAmp = (waveA * 0.7f + waveB * 0.3f) * (0.25f + perspective);
                // Mirrored sky lookup, e.g. y = 1.5 gives e = 0.43 and reads near y = 0.619. The
                // clamp keeps deep rows from reading above 0.02.
                sky(x + waveAmp * (0.02f), Math.max(0.02f, HORIZON - e * 1.05f + waveAmp * 0.05f), out);
                ShaderMath.scaleInPlace(out, 0.55f - 0.20f * perspective);
                ShaderMath.lerpInto(out, farSeaColor, 0.30f + 0.45f * perspective);
                // Fills wave with the boat mirrored about WAVE_Y. hw must be read before the
                // direct pass below overwrites it.
                waves(x + waveAmp * 0.03f, WAVE_Y - (y - WAVE_Y) * 1.05f + waveAmp * 0.02f);
                float hw = Math.max(wave[0], wave[1] * 0.8f);
                ShaderMath.lerpInto(out, hillAngled, hw * (0.75f - 0.40f * perspective));
                // The sun's glitter column widens from 0.035 at the horizon by 0.36 per unit of e.
                float line = ShaderMath.exp(-CosmeticShaders.square((x - SUN_X) / (0.035f + e * 0.36f)));
                float flies = ShaderMath.smoothstep(0.10f, 0.6f, waveA * 0.65f + waveB * 0.6f);
                ShaderMath.addScaled(out, sunCoreColor, line * flies * (1f - 0.5f * perspective) * 1.25f);
                ShaderMath.addScaled(out, CosmeticShaders.BLACK, ShaderMath.smoothstep(0.35f, 0.8f, waveB * 0.7f + waveA * 0.5f) * 0.1f * (1f - perspective * 0.5f));
                ShaderMath.addScaled(out, CosmeticShaders.BLACK, ShaderMath.exp(-e * 55f) * 0.22f);
            }

            // The direct boat is drawn over both sky and sea.
            waves(x, y);
            if (wave[1] > 0) {
                // About 4.6 seams per WAVE_SCALE unit, each darkening the sail by up to 16%.
                float stripe = 1f - 0.16f * ShaderMath.smoothstep(0.012f, 0f,
                        Math.abs((y - WAVE_Y) / WAVE_SCALE * 4.6f - Math.round((y - WAVE_Y) / WAVE_SCALE * 4.6f)) / 4.6f);
                // 0.75 at the waterline, rising to 1.25 at py = −1.
                float above = 0.75f + 0.5f * ShaderMath.clamp01(-((y - WAVE_Y) / WAVE_SCALE));
                out[0] += (hillReflect[0] * stripe * above - out[0]) * wave[1];
                out[1] += (hillReflect[1] * stripe * above - out[1]) * wave[1];
                out[2] += (hillReflect[2] * stripe * above - out[2]) * wave[1];
            }
            // Hull and mast go last so they cover the sails.
            ShaderMath.lerpInto(out, hillAngled, wave[0]);
            CosmeticShaders.applyVignette(x, y, out, 0.34f);
        }
    }
}
