/*
 * Turns a cosmetic id into a procedural image shader. create picks one of the nested PixelShader
 * scenes, or asks BossTextures and then SignPainter for ids it does not list. Each scene works out
 * its palette and animated positions in onSetup from the two packed colours and the base-class
 * amount, and onSetup must run before sample. sample then writes one RGB colour into a three-float
 * array for a point measured in units where one pixel is invWidth wide and y grows downward; many
 * scenes treat 1.6 as the bottom edge. Scenes stack sky, shapes, reflections and sparkles by
 * blending into that same array, and every scene ends with applyVignette. Several scenes bake a
 * static layer per size and colour pair into a BufferCache or their own table and read it back by
 * pixel index. Most keep mutable scratch arrays as fields, so one instance should not serve
 * overlapping sample calls.
 */
package de.lormeren;

import static de.lormeren.ShaderMath.*;

/**
 * Procedural image generation: the scenes and the shared drawing helpers
 * they are built from.
 */
final class CosmeticShaders {

    /**
     * WHITE and BLACK are shared, mutable arrays that every scene passes as colour sources to
     * lerpInto, addScaled, lerpVec and scaleInto. No code may write into them, because a write
     * would recolour every shader.
     */
    private static final float[] WHITE = {1f, 1f, 1f};
    private static final float[] BLACK = {0f, 0f, 0f};

    /**
     * No instances: the class only groups static helpers and the nested scenes.
     */
    private CosmeticShaders() {}

    /**
     * Factory: cosmetic id -> shader. Other ids are looked up in BossTextures first, then in SignPainter.
     */
    static ShaderMath.PixelShader create(String cosmeticId) {
        // Each listed id constructs a new shader, so every caller gets its own scratch state. A
        // null id makes the String switch throw NullPointerException before either fallback is
        // tried.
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
            case "sakura": return new HalfResCompositor.RippleLayer();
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
            case "retro": return new HalfResCompositor.RaymarchingTexture();
            case "pool": return new PoolScene();
            case "dragoneye": return new DragonEyeScene();
            case "ufo": return new BlobLayer();
            case "northern": return new NorthernScene();
            case "mountains": return new LayerRenderer();
            case "nemoo": return new LayeredScene();
            default: {
                // For ids not listed, BossTextures.fromName is asked first and a non-null result
                // wins. Only a null result passes the id on to SignPainter.styleFor, whose result
                // is returned unchanged.
                ShaderMath.PixelShader r = BossTextures.fromName(cosmeticId);
                return r != null ? r : SignPainter.styleFor(cosmeticId);
            }
        }
    }

    /**
     * Squares its argument. The scenes use it in Gaussian falloffs of the form exp(-square(d /
     * w)), where w is the distance at which the weight has dropped to about 0.37.
     */
    private static float square(float v) {
        return v * v;
    }

    /** Darkens the corners and the lower edge by up to the given strength. */
    static void applyVignette(float x, float y, float[] out, float strength) {
        // Scales out by 1 - strength * ramp. The ramp rises from 0 to 1 as a stretched distance
        // from (0.5, 0.8) goes from 0.42 to 0.95. At (0.5, 0.8) nothing changes. At the corner (0,
        // 0) the stretched offset is (-0.625, -0.675), of length about 0.92, near the top of the
        // ramp, so that pixel loses almost the full strength. The y offset is divided by 1.6 and
        // scaled by 1.35, so the effect is symmetric about y = 0.8.
        ShaderMath.scaleInPlace(out,
                1f - strength * ShaderMath.smoothstep(0.42f, 0.95f,
                ShaderMath.length2((x - 0.5f) * 1.25f, (y - 0.8f) / 1.6f * 1.35f)));
    }

    /** Coverage of a two-curve silhouette (left and right stroke) centered at cx, cy. */
    private static float hillHeight(float x, float y, float cx, float cy, float size, float aa, float[] tmp) {
        // Cheap bounding test. Both strokes, including their width, stay inside 1.3 * size
        // sideways and size vertically from (cx, cy), so pixels outside that box return 0 without
        // evaluating either curve.
        if (!(Math.abs(x - cx) > size * 1.3f) && !(Math.abs(y - cy) > size)) {
            // Each stroke is a quadratic curve that starts at the centre, bends up through a
            // control point 0.75 * size above it, and ends 0.3 * size above it at cx - size (left)
            // or cx + size (right). The result is a mirrored pair of arches.
            float left = ShaderMath.quadraticBezierDistance(x, y, cx, cy, cx - size * 0.45f, cy - size * 0.75f, cx - size, cy - size * 0.3f, 6,
                    tmp);
            // Read tmp[0] before the second quadraticBezierDistance call overwrites it. The stroke mixes
            // from 0.16·size toward 0.04·size by that value.
            float leftWidth = ShaderMath.mix(0.16f, 0.04f, tmp[0]) * size;
            float right = ShaderMath.quadraticBezierDistance(x, y, cx, cy, cx + size * 0.45f, cy - size * 0.75f, cx + size, cy - size * 0.3f, 6,
                    tmp);
            float rightWidth = ShaderMath.mix(0.16f, 0.04f, tmp[0]) * size;
            // Coverage is the larger of the two strokes rather than their sum, so the start point
            // the two curves share at the centre is not painted twice as strong.
            return Math.max(ShaderMath.edgeFalloff(left - leftWidth, aa), ShaderMath.edgeFalloff(right - rightWidth, aa));
        }
        return 0f;
    }

    // ------------------------------------------------------------ sailboat: golden hour at sea
    /** A warm sunset over a calm ocean with a sailboat and its reflection. */
    static final class SailboatScene extends ShaderMath.PixelShader {
        /**
         * The sky fills y < 1.07. At and below that line, sample draws water that samples sky()
         * again at mirrored heights.
         */
        private static final float HORIZON = 1.07f;
        /**
         * Sun centre and disc radius in screen units. The sun sits just above the horizon (0.95
         * against 1.07), so the mirrored lookups in the water also pick up its glow.
         */
        private static final float SUN_X = 0.33f, SUN_Y = 0.95f, SUN_HALO = 0.125f;
        /**
         * Boat origin and the screen size of one boat-local unit. drawBoat divides offsets by
         * BOAT_SCALE, so one boat unit spans 0.37 screen units.
         */
        private static final float BOAT_X = 0.67f, BOAT_Y = 1.088f, BOAT_SCALE = 0.37f;
        /**
         * Each row is the x, y and size that hillHeight takes for one dark mark in the sky.
         */
        private static final float[][] HILLS = {{0.6f, 0.33f, 0.046f}, {0.76f, 0.25f, 0.036f}, {0.7f, 0.42f, 0.03f}};
        /**
         * Set by onSetup, so sample relies on onSetup having run first.
         */
        private float[] skyLow, sunCoreColor, farSeaColor, cloudDark, cloudLit, hillAngled, hillReflect;
        private final float[] boat = new float[2]; // [hull and mast, sails]
        /**
         * Scratch for hillHeight, which overwrites tmp[0] on every call.
         */
        private final float[] tmp = new float[2];

        @Override
        protected void onSetup(int baseColor, int variant) {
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
                float sunGlow = ShaderMath.clamp01(1f - d / 0.95f);
                float g = cc * (1f - 0.75f * sunGlow);
                float nr = ShaderMath.mix(cloudDark[0], cloudLit[0], g);
                float ng = ShaderMath.mix(cloudDark[1], cloudLit[1], g);
                float nb = ShaderMath.mix(cloudDark[2], cloudLit[2], g);
                out[0] += (nr - out[0]) * (cc * 0.9f);
                out[1] += (ng - out[1]) * (cc * 0.9f);
                out[2] += (nb - out[2]) * (cc * 0.9f);
                ShaderMath.addScaled(out, sunCoreColor, cc * (1f - cc) * sunGlow * sunGlow * 0.9f);
            }
        }

        /** Rasterizes the boat into boat = [hull and mast, sails]. */
        private void drawBoat(float x, float y) {
            boat[0] = boat[1] = 0f;
            // Boat-local space in BOAT_SCALE units, with y growing downward, so sails have
            // negative py.
            float px = (x - BOAT_X) / BOAT_SCALE, py = (y - BOAT_Y) / BOAT_SCALE;
            if (px < -0.6f || px > 0.6f || py < -1.05f || py > 0.05f) {
                return;
            }
            // SDFs are measured in scaled units, so the pixel width is divided by BOAT_SCALE to
            // keep about 1.3 pixels of edge.
            float aa = invWidth / BOAT_SCALE * 1.3f;
            float hulls = Math.min(
                    Math.max(ShaderMath.ellipseSdf(px, py, 0.02f, -0.085f, 0.50f, 0.15f), -0.085f - py),
                    ShaderMath.triangleSdf(px, py, 0.30f, -0.085f, 0.56f, -0.125f, 0.47f, -0.02f));
            float deck = ShaderMath.boxSdf(px, py, -0.03f, -0.53f, 0.009f, 0.46f, 0.004f);
            boat[0] = Math.max(ShaderMath.edgeFalloff(hulls, aa), ShaderMath.edgeFalloff(deck, aa));

            float foreSail = Math.max(
                    ShaderMath.triangleSdf(px, py, -0.05f, -0.96f, -0.05f, -0.15f, -0.48f, -0.17f),
                    -ShaderMath.circleSdf(px, py, -0.86f, -0.72f, 0.62f));
            float mainSail = Math.max(
                    ShaderMath.triangleSdf(px, py, -0.012f, -0.88f, -0.012f, -0.12f, 0.52f, -0.10f),
                    -ShaderMath.circleSdf(px, py, 0.88f, -0.78f, 0.72f));
            boat[1] = Math.max(ShaderMath.edgeFalloff(foreSail, aa), ShaderMath.edgeFalloff(mainSail, aa));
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
                float perspective = e / 0.53f;
                float depth = 0.9f / (e + 0.045f);
                float waveA = ShaderMath.gradientNoise2(x * (1.6f + depth * 0.8f) + 4f, depth * 5.5f);
                float waveB = ShaderMath.gradientNoise2(x * (5f + depth * 2f), depth * 15f + 11f);
                float waveAmp = (waveA * 0.7f + waveB * 0.3f) * (0.25f + perspective);
                sky(x + waveAmp * (0.02f), Math.max(0.02f, HORIZON - e * 1.05f + waveAmp * 0.05f), out);
                ShaderMath.scaleInPlace(out, 0.55f - 0.20f * perspective);
                ShaderMath.lerpInto(out, farSeaColor, 0.30f + 0.45f * perspective);
                // Fills boat with the mirrored boat, about BOAT_Y. hw must be read before the
                // direct pass below overwrites it.
                drawBoat(x + waveAmp * 0.03f, BOAT_Y - (y - BOAT_Y) * 1.05f + waveAmp * 0.02f);
                float hw = Math.max(boat[0], boat[1] * 0.8f);
                ShaderMath.lerpInto(out, hillAngled, hw * (0.75f - 0.40f * perspective));
                float line = ShaderMath.exp(-CosmeticShaders.square((x - SUN_X) / (0.035f + e * 0.36f)));
                float flies = ShaderMath.smoothstep(0.10f, 0.6f, waveA * 0.65f + waveB * 0.6f);
                ShaderMath.addScaled(out, sunCoreColor, line * flies * (1f - 0.5f * perspective) * 1.25f);
                ShaderMath.addScaled(out, CosmeticShaders.BLACK, ShaderMath.smoothstep(0.35f, 0.8f, waveB * 0.7f + waveA * 0.5f) * 0.1f * (1f - perspective * 0.5f));
                ShaderMath.addScaled(out, CosmeticShaders.BLACK, ShaderMath.exp(-e * 55f) * 0.22f);
            }

            drawBoat(x, y);
            if (boat[1] > 0) {
                // About 4.6 seams per BOAT_SCALE unit, each darkening the sail by up to 16%.
                float stripe = 1f - 0.16f * ShaderMath.smoothstep(0.012f, 0f,
                        Math.abs((y - BOAT_Y) / BOAT_SCALE * 4.6f - Math.round((y - BOAT_Y) / BOAT_SCALE * 4.6f)) / 4.6f);
                float above = 0.75f + 0.5f * ShaderMath.clamp01(-((y - BOAT_Y) / BOAT_SCALE));
                out[0] += (hillReflect[0] * stripe * above - out[0]) * boat[1];
                out[1] += (hillReflect[1] * stripe * above - out[1]) * boat[1];
                out[2] += (hillReflect[2] * stripe * above - out[2]) * boat[1];
            }
            ShaderMath.lerpInto(out, hillAngled, boat[0]);
            CosmeticShaders.applyVignette(x, y, out, 0.34f);
        }
    }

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

        private final float[] cellInfo = new float[2];
        private final float[] scratchColor = new float[3];
        private final float[] scratchColor2 = new float[3];

        @Override
        protected void onSetup(int primary, int secondary) {
            skyColor = ShaderMath.adjustHsv(primary, 0.045F, 1.2F, 0.78F);
            cloudColor = ShaderMath.lerpVec(startColor, CosmeticShaders.WHITE, 0.62F);
            mountainColor = ShaderMath.adjustHsv(primary, 0.06F, 1.3F, 0.50F);
            hillColor = ShaderMath.adjustHsv(primary, -0.09F, 0.80F, 1.30F);
            sunColor = ShaderMath.lerpVec(ShaderMath.lerpVec(startColor, CosmeticShaders.WHITE, 0.45F), ShaderMath.scaleVec(startColor, 0.7F), 0.3F);
            groundColor = ShaderMath.adjustHsv(secondary, -0.02F, 1.5F, 0.7F);
            sunGlow = ShaderMath.lerpVec(endColor, CosmeticShaders.WHITE, 0.8F);
        }

        private static float waveHeight(float x) {
            return 1.17F + 0.10F * x + 0.020F * ShaderMath.sin(x * 7.0F + 0.6F);
        }

        @Override
        void sample(float u, float v, float[] out) {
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
            if (v > 1.0F) {
                shadeStripes(u, v, out);
            }
            if (u < 0.55F && v > 0.45F) {
                shadePetals(u, v, out);
            }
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
            ShaderMath.lerpInto(out, sunGlow, ShaderMath.edgeFalloff(dist - 0.075F, 2.0F * invWidth));
            float density = ShaderMath.fbm2(u * 2.4F + 1.7F, v * 5.2F, 5) + 0.5F * ShaderMath.exp(-CosmeticShaders.square((v - 0.76F) / 0.10F)) + 0.25F * ShaderMath.exp(-CosmeticShaders.square((v - 0.30F) / 0.07F) - CosmeticShaders.square((u - 0.2F) / 0.30F)) - 0.38F;
            float coverage = ShaderMath.smoothstep(0.0F, 0.22F, density);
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
            float depth = (v - HORIZON) / (groundY - HORIZON);
            ShaderMath.copyVec3(out, mountainColor);
            ShaderMath.lerpInto(out, startColor, ShaderMath.smoothstep(0.0F, 0.5F, depth));
            ShaderMath.lerpInto(out, hillColor, ShaderMath.smoothstep(0.35F, 0.95F, depth));
            float perspective = 0.5F / (v - HORIZON + 0.03F);
            float shadow = ShaderMath.gradientNoise2(u * (2.0F + perspective) + 3.0F, perspective * 6.0F);
            ShaderMath.scaleInPlace(out, 1.0F + 0.07F * shadow);
            ShaderMath.addScaled(out, CosmeticShaders.WHITE, ShaderMath.smoothstep(0.55F, 0.90F, shadow + 0.5F * ShaderMath.gradientNoise2(u * 60.0F, v * 90.0F)) * 0.50F * (1.0F - 0.6F * depth));
            for (int layer = 0; layer < 3; layer++) {
                float line = groundY - (0.045F + 0.055F * layer + layer * layer * 0.012F) + 0.014F * ShaderMath.gradientNoise2(u * 7.0F + 9.3F * layer, 3.1F * layer);
                float weave = 0.5F + 0.5F * ShaderMath.gradientNoise2(u * 32.0F + 17.0F * layer, v * 60.0F);
                float stitch = ShaderMath.smoothstep(0.011F, 0.002F, Math.abs(v - line)) * (0.45F + 0.55F * weave) * (1.0F - 0.22F * layer);
                float er = ShaderMath.smoothstep(0.035F, 0.0F, v - line) * ShaderMath.smoothstep(-0.004F, 0.004F, v - line) * 0.30F;
                ShaderMath.lerpInto(out, CosmeticShaders.WHITE, Math.max(stitch, er));
            }
            ShaderMath.lerpInto(out, CosmeticShaders.WHITE, ShaderMath.smoothstep(0.03F, 0.0F, groundY - v) * (0.55F + 0.45F * ShaderMath.gradientNoise2(u * 26.0F, v * 70.0F + 5.0F)));
        }

        private void shadeRing(float u, float v, float groundY, float[] out) {
            ShaderMath.copyVec3(out, endColor);
            ShaderMath.lerpInto(out, groundColor, 0.85F * ShaderMath.smoothstep(0.07F, 0.0F, v - groundY));
            ShaderMath.scaleInPlace(out, 1.0F + 0.045F * ShaderMath.gradientNoise2(u * 150.0F, v * 150.0F) + 0.06F * ShaderMath.gradientNoise2(u * 4.0F + 2.0F, v * 7.0F));
            ShaderMath.scaleInPlace(out, 1.0F - 0.30F * ShaderMath.smoothstep(0.05F, 0.01F, ShaderMath.segmentDistance(u, v, 0.2F, 1.55F, -0.2F, 1.68F, null)));
            ShaderMath.scaleInPlace(out, 1.0F - 0.30F * ShaderMath.smoothstep(1.0F, 0.50F, ShaderMath.length2((u - 0.70F) / 0.13F, (v - 1.535F) / 0.026F)));
            float dx = u - 0.5F;
            float dy = v - 1.5F;
            float r = ShaderMath.length2(dx, dy);
            if (r < 0.06F) {
                float angle = (float) Math.atan2(dy, dx) + 0.4F;
                float mid = 0.047F * (0.4F + 0.6F * ShaderMath.pow(Math.abs(ShaderMath.cos(2.5F * angle)), 2.4F));
                float band = ShaderMath.edgeFalloff(r - mid, invWidth * 1.2F);
                ShaderMath.scaleInPlace(out, 1.0F - 0.20F * ShaderMath.smoothstep(0.012F, 0.0F, r - mid) * (1.0F - band));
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
            if (Math.abs(along) > 0.09F || across < -0.30F || across > 0.26F) {
                return;
            }
            float u2 = across / 0.28F;
            float width = 0.064F * ShaderMath.pow(Math.max(0.0F, 1.0F - u2 * u2), u2 < 0.0F ? 0.72F : 0.50F);
            float mask = ShaderMath.edgeFalloff(Math.abs(along) - width, invWidth * 1.2F) * ShaderMath.edgeFalloff(across - 0.20F - 0.020F * ShaderMath.sin(u * 40.0F), invWidth * 1.5F);
            if (mask <= 0.0F) {
                return;
            }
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
            float width = ShaderMath.mix(0.037F, 0.021F, t) + 0.016F * ShaderMath.smoothstep(0.10F, 0.0F, t);
            float mask = ShaderMath.edgeFalloff(distance - width, invWidth * 1.2F);
            if (mask <= 0.0F) {
                return;
            }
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
                boolean outer = (cellInfo[1] > 0.0F) == (blob[0] < CENTER_X);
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
                if (!(mask > 0.0F)) {
                    continue;
                }
                ShaderMath.copyVec3(scratchColor, BUD);
                ShaderMath.scaleInPlace(scratchColor, 0.7F + 0.9F * ShaderMath.smoothstep(0.035F, 0.0F, ShaderMath.length2(u - cx - 0.01F, v - cy + 0.012F)));
                ShaderMath.lerpInto(out, scratchColor, mask);
            }
        }
    }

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

        private float[] baseColor;
        private float[] highlightColor;
        private float[] accentColor;
        private float[] lightTint;
        private float[] darkTint;
        private float[] bodyColorA;
        private float[] bodyColorB;

        private final float[] scratch = new float[2];
        private final float[] tmpColor = new float[3];
        private final int[] cellIndex = new int[2];

        @Override
        protected void onSetup(int primaryColor, int secondaryColor) {
            baseColor = ShaderMath.lerpVec(ShaderMath.adjustHsv(primaryColor, -0.03f, 0.9f, 1.25f), WHITE, 0.35f);
            highlightColor = ShaderMath.adjustHsv(primaryColor, 0.05f, 1.15f, 0.2f);
            accentColor = ShaderMath.lerpVec(startColor, WHITE, 0.82f);
            lightTint = ShaderMath.adjustHsv(secondaryColor, 0.03f, 1.1f, 0.3f);
            darkTint = ShaderMath.adjustHsv(secondaryColor, -0.07f, 0.75f, 1.45f);
            bodyColorA = ShaderMath.adjustHsv(secondaryColor, -0.1f, 0.55f, 1.5f);
            bodyColorB = ShaderMath.adjustHsv(secondaryColor, 0.02f, 0.9f, 0.42f);
        }

        @Override
        void sample(float px, float py, float[] out) {
            drawBase(px, py, out);
            if (py < HALF * 1.2f && px < HALF * 0.9f) {
                for (float[] spot : spots) {
                    float ell = ShaderMath.ellipseSdf(px, py, spot[0], spot[1], spot[2] * 0.5f, spot[2] * 0.2f);
                    float tri = ShaderMath.triangleSdf(px, py,
                            spot[0] - spot[2] * 0.4f, spot[1],
                            spot[0] - spot[2] * 0.8f, spot[1] - spot[2] * 0.24f,
                            spot[0] - spot[2] * 0.8f, spot[1] + spot[2] * 0.24f);
                    float alpha = 0.5f * ShaderMath.edgeFalloff(Math.min(ell, tri), invWidth * 1.5f);
                    ShaderMath.lerpInto(out, highlightColor, alpha);
                }
            }
            if (py > 1.2f) {
                drawHead(px, py, out);
            }
            if (py > HALF * 0.6f && py < HALF * 2.3f) {
                drawMarkings(px, py, out);
            }
            for (float[] blob : blobs) {
                float d = ShaderMath.length2(px - blob[0], py - blob[1]);
                if (d < blob[2] * 1.3f) {
                    float rim = ShaderMath.edgeFalloff(Math.abs(d - blob[2] * 0.85f) - blob[2] * 0.12f, invWidth);
                    ShaderMath.addScaled(out, WHITE, rim * (0.25f + 0.3f * ShaderMath.clamp01((blob[1] - py) / blob[2])));
                    ShaderMath.addScaled(out, WHITE, ShaderMath.edgeFalloff(ShaderMath.length2(px - blob[0] + blob[2] * 0.35f, py - blob[1] + blob[2] * 0.4f) - blob[2] * 0.16f, invWidth) * 0.7f);
                }
            }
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
            ShaderMath.lerpInto(out, startColor, topT);
            float midT = ShaderMath.smoothstep(0.45f, 1.6f, py);
            ShaderMath.lerpInto(out, highlightColor, midT);

            float bandArg = px * 6.5f + ShaderMath.gradientNoise2(px * 3.0f, py * 3.0f) * 0.5f;
            float vertArg = py * 9.0f + ShaderMath.gradientNoise2(px * 3.0f + 9.0f, py * 3.0f) * 0.5f;
            float cellsDist = ShaderMath.voronoi(bandArg, vertArg, null);
            float cellEdge = ShaderMath.smoothstep(0.09f, 0.0f, cellsDist);
            ShaderMath.addScaled(out, WHITE, cellEdge * ShaderMath.exp(-py * 5.5f) * 0.55f);

            ShaderMath.addScaled(out, accentColor, ripple(px, py) * 0.5f);

            // randomly placed sparkles on a 13x13 grid
            int ci = (int) (px * 13.0f);
            int cj = (int) (py * 13.0f);
            if (ShaderMath.hashUnit(ci + 3, cj + 7) < 0.45f) {
                float cx = (ci + 0.05f + 0.9f * ShaderMath.hashUnit(ci, cj)) / 13.0f;
                float cy = (cj + 0.05f + 0.9f * ShaderMath.hashUnit(cj + 5, ci + 9)) / 13.0f;
                float spotSize = 0.3f + 0.6f * ShaderMath.hashUnit(ci + 1, cj + 2);
                float sh = ShaderMath.edgeFalloff(ShaderMath.length2(px - cx, py - cy) - invWidth * spotSize, invWidth);
                ShaderMath.addScaled(out, WHITE, sh * (0.12f + 0.3f * ShaderMath.hashUnit(ci + 1, cj + 2)) * ShaderMath.exp(-py * 0.7f));
            }
        }

        private void drawMarkings(float px, float py, float[] out) {
            // rotate into the tilted local frame of the figure
            float dx = px - HALF;
            float dy = py - centerY;
            float lx = dx * cosTilt + dy * sinTilt;
            float ly = -dx * sinTilt + dy * cosTilt;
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
            float markDist = Math.min(Math.min(Math.min(distA, distB), Math.min(distC, distD)), Math.min(leaf, bezier));

            float taper = 1.0f - 0.20f * ShaderMath.clamp01(ly / bodyHalfHeight);
            float taperedX = lx / taper;
            float body = ShaderMath.ellipseSdf(taperedX, ly, 0.0f, 0.0f, bodyHalfWidth, bodyHalfHeight);

            ShaderMath.scaleInPlace(out, 1.0f - 0.30f * ShaderMath.smoothstep(HALF * 0.07f, 0.0f, Math.min(markDist, body)));

            float maskAlpha = ShaderMath.edgeFalloff(markDist, aa);
            if (maskAlpha > 0.0f) {
                float clusterW = ShaderMath.smoothstep(0.02f, 0.12f, ShaderMath.voronoi(lx * 30.0f, ly * 30.0f, null));
                tmpColor[0] = ShaderMath.mix(bodyColorA[0], bodyColorB[0], clusterW);
                tmpColor[1] = ShaderMath.mix(bodyColorA[1], bodyColorB[1], clusterW);
                tmpColor[2] = ShaderMath.mix(bodyColorA[2], bodyColorB[2], clusterW);
                ShaderMath.scaleInPlace(tmpColor, 0.72f + 0.50f * ShaderMath.smoothstep(0.0f, -HALF * 0.07f, markDist));

                float eye = Math.min(ShaderMath.length2(lx + HALF * 0.074f, ly + HALF * 0.566f),
                        ShaderMath.length2(lx - HALF * 0.074f, ly + HALF * 0.566f));
                ShaderMath.lerpInto(tmpColor, BLACK, ShaderMath.edgeFalloff(eye - HALF * 0.025f, aa));
                float glint = Math.max(ShaderMath.edgeFalloff(ShaderMath.length2(lx + HALF * 0.082f, ly + HALF * 0.576f) - HALF * 0.008f, invWidth),
                        ShaderMath.edgeFalloff(ShaderMath.length2(lx - HALF * 0.066f, ly + HALF * 0.576f) - HALF * 0.008f, invWidth));
                ShaderMath.addScaled(tmpColor, WHITE, glint);

                ShaderMath.lerpInto(out, tmpColor, maskAlpha);
            }

            float bodyAlpha = ShaderMath.edgeFalloff(body, aa);
            if (!(bodyAlpha > 0.0f)) {
                return;
            }
            float nx = taperedX / bodyHalfWidth;
            float ny = ly / bodyHalfHeight;
            float d = ShaderMath.length2(nx, ny);
            ShaderMath.copyVec3(tmpColor, endColor);
            if (d < 0.80f) {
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
            ShaderMath.addScaled(tmpColor, WHITE, ShaderMath.pow(rim, 18.0f) * 0.30f);

            ShaderMath.lerpInto(out, tmpColor, bodyAlpha);
        }

        private float shapeDistance(float x, float y, float ax, float ay, float bx, float by, float cx, float cy, float coneR) {
            float dist = ShaderMath.quadraticBezierDistance(x, y, ax, ay, bx, by, cx, cy, 8, scratch);
            float t = scratch[0];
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
                float baseX = 0.30f + k * 0.075f + (k % 2) * HALF * 0.06f;
                float dripY = 1.56f;
                float dripLen = 0.16f + 0.07f * ShaderMath.hashUnit(k, 3);
                float tprog = (dripY - py) / dripLen;
                if (tprog > 0.0f && tprog < 1.0f) {
                    float sx = baseX + 0.025f * ShaderMath.sin(tprog * 5.0f + k * 1.7f) * tprog;
                    float strokeW = HALF * 0.024f * (1.0f - tprog);
                    float tendril = ShaderMath.edgeFalloff(Math.abs(px - sx) - strokeW, invWidth * 1.2f);
                    if (tendril > 0.0f) {
                        ShaderMath.copyVec3(tmpColor, greenColor);
                        ShaderMath.lerpInto(tmpColor, highlightColor, 0.3f + 0.2f * (k % 3) * HALF);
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
            return d - thickness * (1.0f - 0.35f * scratch[0]);
        }
    }

  static final class DolphinScene extends ShaderMath.PixelShader {
    private static final float H = 1.03F;

    private static final float SURFACE = 0.5F;

    private static final float SURFACE_X = 0.67F;

    private static final float SURFACE_RADIUS = 0.27F;

    private static final float NOSE_X = 0.2F, NOSE_Y = 0.86F;

    private static final float BEAK_X = 0.42F, BEAK_Y = 0.27F;

    private static final float BACK_X = 0.81F, BACK_Y = 0.8F;

    private static final float[][] BLOBS = new float[][] { { 0.19F, 0.93F, 0.008F }, { 0.24F, 0.96F, 0.006F },
        { 0.15F, 0.9F, 0.005F }, { 0.28F, 0.9F, 0.007F }, { 0.12F, 0.96F, 0.006F }, { 0.31F, 0.97F, 0.005F },
        { 0.34F, 0.85F, 0.006F }, { 0.4F, 0.78F, 0.005F }, { 0.38F, 0.93F, 0.004F }, { 0.47F, 0.74F, 0.005F },
        { 0.22F, 0.78F, 0.005F }, { 0.1F, 0.84F, 0.004F }, { 0.56F, 0.76F, 0.004F }, { 0.44F, 0.87F, 0.004F },
        { 0.16F, 0.99F, 0.007F } };

    private float[] skyColor;

    private float[] glowColor;

    private float[] haloColor;

    private float[] bodyColor;

    private float[] rimColor;

    private float[] shadeColor;

    private float[] ambientColor;

    private final float[] hitScratch = new float[2];

    /**
     * Four triangles of three x,y points each; triangle s starts at index s * 6, which is how
     * drawBody reads them.
     */
    private final float[] finPoints = new float[24];

    private final float[] colorScratch = new float[3];

    @Override
    protected void onSetup(int start, int end) {
      this.skyColor = ShaderMath.adjustHsv(start, -0.02F, 1.1F, 0.28F);
      this.glowColor = ShaderMath.lerpVec(BLACK, CosmeticShaders.WHITE, 0.7F);
      this.haloColor = ShaderMath.adjustHsv(start, 0.0F, 1.0F, 0.14F);
      this.bodyColor = ShaderMath.adjustHsv(start, 0.02F, 0.8F, 0.1F);
      this.rimColor = ShaderMath.adjustHsv(start, 0.0F, 0.5F, 0.42F);
      this.shadeColor = ShaderMath.lerpVec(WHITE, BLACK, 0.5F);
      this.ambientColor = ShaderMath.adjustHsv(start, -0.03F, 0.9F, 0.36F);
      buildFin(0, 0.34F, 0.5F, 0.4F, 0.1F, -0.035F, 1.0F);
      buildFin(6, 0.62F, 0.73F, 0.6F, 0.085F, -0.03F, -1.0F);
      // Direction of the body curve where it leaves the nose point
      float tx0 = 0.21999998F;
      float ty0 = -0.59000003F;
      float tl = ShaderMath.length2(tx0, ty0);
      tx0 /= tl;
      ty0 /= tl;
      for (int s = 0; s < 2; s++) {
        float side = (s == 0) ? 1.0F : -1.0F;
        int b = 12 + s * 6;
        this.finPoints[b] = NOSE_X + tx0 * 0.05F;
        this.finPoints[b + 1] = NOSE_Y + ty0 * 0.05F;
        this.finPoints[b + 2] = NOSE_X - tx0 * 0.055F - ty0 * side * 0.12F;
        this.finPoints[b + 3] = NOSE_Y - ty0 * 0.055F + tx0 * side * 0.12F;
        this.finPoints[b + 4] = NOSE_X - tx0 * 0.008F;
        this.finPoints[b + 5] = NOSE_Y - ty0 * 0.008F;
      }
    }

    // Builds a fin triangle from three points sampled along the body curve at d0, d1 and d2
    private void buildFin(int base, float d0, float d1, float d2, float bulge, float botBias, float sign) {
      for (int i = 0; i < 3; i++) {
        float t = (i == 0) ? d0 : ((i == 1) ? d1 : d2);
        float omt = 1.0F - t;
        float cx = omt * omt * NOSE_X + 2.0F * omt * t * BEAK_X + t * t * BACK_X;
        float cy = omt * omt * NOSE_Y + 2.0F * omt * t * BEAK_Y + t * t * BACK_Y;
        float dx = 2.0F * omt * (BEAK_X - NOSE_X) + 2.0F * t * (BACK_X - BEAK_X);
        float dy = 2.0F * omt * (BEAK_Y - NOSE_Y) + 2.0F * t * (BACK_Y - BEAK_Y);
        float dl = ShaderMath.length2(dx, dy);
        dx /= dl;
        dy /= dl;
        float height = ((i == 2) ? (bodyHalfThickness(t) + bulge) : (bodyHalfThickness(t) * 0.6F)) * sign;
        this.finPoints[base + i * 2] = cx + dy * height + ((i == 2) ? (dx * botBias) : 0.0F);
        this.finPoints[base + i * 2 + 1] = cy - dx * height + ((i == 2) ? (dy * botBias) : 0.0F);
      }
    }

    // Half thickness of the body at position t along its curve
    private static float bodyHalfThickness(float t) {
      // Never below 0.01, so drawBody's sil / env cannot divide by zero. Past t = 0.92 the
      // width blends to a constant 0.013, and there is a small bump centred at t = 0.86.
      return ShaderMath.mix(0.01F + 0.07F * ShaderMath.pow(ShaderMath.sin((float)Math.PI * ShaderMath.clamp01(t * 0.9F + 0.03F)), 0.8F) * (1.0F - 0.12F * t) +
          0.014F * ShaderMath.exp(-CosmeticShaders.square((t - 0.86F) / 0.05F)), 0.013F,
          ShaderMath.smoothstep(0.92F, 0.97F, t));
    }

    private void shadeLayer(float ux, float uy, float[] out, boolean rim) {
      float v = ShaderMath.clamp01(uy / H);
      ShaderMath.copyVec3(out, this.skyColor);
      ShaderMath.lerpInto(out, WHITE, ShaderMath.smoothstep(0.0F, 0.6F, v));
      ShaderMath.lerpInto(out, BLACK, ShaderMath.pow(ShaderMath.smoothstep(0.35F, 1.0F, v), 1.3F) * 0.85F);
      float dist = ShaderMath.length2(ux - 0.5F, uy - 0.67F);
      float silhouette = ShaderMath.exp(-Math.max(0.0F, dist - 0.27F) * 6.0F);
      ShaderMath.addScaled(out, BLACK, silhouette * 0.4F);
      int cx = (int)(ux * 26.0F);
      int cy = (int)(uy * 26.0F);
      if (uy < 0.55F && ShaderMath.hashUnit(cx, cy) < 0.22F) {
        float bx = (cx + 0.1F + 0.8F * ShaderMath.hashUnit(cx + 7, cy)) / 26.0F;
        float by = (cy + 0.1F + 0.8F * ShaderMath.hashUnit(cx, cy + 13)) / 26.0F;
        float rHash = ShaderMath.hashUnit(cy, cx);
        float radius = 0.25F + 0.45F * rHash;
        float blob = ShaderMath.edgeFalloff(ShaderMath.length2(ux - bx, uy - by) - invWidth * radius, invWidth);
        ShaderMath.addScaled(out, CosmeticShaders.WHITE, blob * (1.0F - uy / 0.55F) * (0.35F + 0.65F * rHash));
      }
      float shorelinePlacement = rim ? ShaderMath.edgeFalloff(dist - 0.27F, invWidth * 1.5F) : 0.0F;
      if (shorelinePlacement > 0.0F) {
        float shorelineLight = ShaderMath.smoothstep(0.4F, 0.94000006F, uy);
        this.colorScratch[0] = ShaderMath.mix(this.glowColor[0], BLACK[0], shorelineLight * 0.5F);
        this.colorScratch[1] = ShaderMath.mix(this.glowColor[1], BLACK[1], shorelineLight * 0.5F);
        this.colorScratch[2] = ShaderMath.mix(this.glowColor[2], BLACK[2], shorelineLight * 0.5F);
        ShaderMath.scaleInPlace(this.colorScratch, 1.3F - 0.2F * shorelineLight + 0.25F *
            ShaderMath.smoothstep(0.03F, 0.0F, 0.27F - dist));
        ShaderMath.lerpInto(out, this.colorScratch, shorelinePlacement);
      }
      float mist = ShaderMath.smoothstep(0.0F, 0.3F, ShaderMath.fbm2(ux * 1.7F + 7.0F, uy * 13.0F, 4) +
          0.3F * ShaderMath.exp(-CosmeticShaders.square((uy - 0.75F) / 0.16F)) - 0.3F);
      if (mist > 0.0F) {
        ShaderMath.lerpInto(out, this.ambientColor, mist * 0.75F);
        ShaderMath.addScaled(out, this.glowColor, mist * (1.0F - mist) * 0.5F * shorelinePlacement);
      }
    }

    @Override
    void sample(float ux, float uy, float[] out) {
      if (uy < H) {
        shadeLayer(ux, uy, out, true);
      } else {
        // Below the horizon: mirrored, wave-distorted reflection of the scene
        float depth = uy - H;
        float depth01 = depth / 0.57000005F;
        float persp = 0.9F / (depth + 0.045F);
        float warpCoarse = ShaderMath.gradientNoise2(ux * (1.6F + 0.8F * persp) + 4.0F, 5.5F * persp);
        float warpFine = ShaderMath.gradientNoise2(ux * (5.0F + 2.0F * persp), 15.0F * persp + 11.0F);
        float warp = (0.7F * warpCoarse + 0.3F * warpFine) * (0.25F + depth01);
        shadeLayer(ux + warp * 0.02F,
            Math.max(0.02F, H - depth * 1.0F + warp * 0.05F), out, false);
        ShaderMath.scaleInPlace(out, 0.5F - 0.15F * depth01);
        ShaderMath.lerpInto(out, this.haloColor, 0.3F + 0.4F * depth01);
        float glow = ShaderMath.exp(-CosmeticShaders.square((ux - 0.5F) / (0.2F + depth * 0.12F)));
        ShaderMath.addScaled(out, BLACK, glow * 0.25F * (1.0F - depth01 * 0.6F));
        ShaderMath.addScaled(out, this.glowColor, glow *
            ShaderMath.smoothstep(0.0F, 0.55F, 0.65F * warpCoarse + 0.6F * warpFine) * (1.0F - 0.45F * depth01) * 1.1F);
        ShaderMath.addScaled(out, BLACK, ShaderMath.smoothstep(0.35F, 0.8F, 0.7F * warpFine + 0.5F * warpCoarse) * 0.12F);
        ShaderMath.addScaled(out, BLACK, ShaderMath.exp(-depth * 50.0F) * 0.25F);
        float e = ShaderMath.length2((ux - 0.21F) / 0.16F, (uy - H - 0.035F) / 0.03F);
        ShaderMath.addScaled(out, CosmeticShaders.WHITE, ShaderMath.smoothstep(0.25F, 0.0F, Math.abs(e - 0.75F)) * (0.35F + 0.3F * warpFine));
        ShaderMath.addScaled(out, CosmeticShaders.WHITE, ShaderMath.smoothstep(0.5F, 0.0F, e) * 0.3F * (0.5F + 0.5F * warpCoarse));
      }
      if (uy > 0.83F && uy < 1.0699999F && ux < 0.42F) {
        float k = (1.06F - uy) / 0.22F;
        float crestNoise = ShaderMath.gradientNoise2(ux * 34.0F, uy * 26.0F + 3.0F) +
            ShaderMath.gradientNoise2(ux * 70.0F + 9.0F, uy * 60.0F) * 0.5F;
        float shoreline = 1.0F - Math.abs(ux - 0.21F - k * 0.03F) / (0.03F + k * 0.13F);
        ShaderMath.addScaled(out, this.glowColor, ShaderMath.smoothstep(0.25F, 0.75F, crestNoise + shoreline * 1.1F - 0.7F - k * 0.9F) * 0.85F);
      }
      drawBody(ux, uy, out);
      for (float[] blob : BLOBS) {
        float bl = ShaderMath.length2(ux - blob[0], uy - blob[1]);
        if (bl < blob[2] + invWidth * 2.0F)
          ShaderMath.addScaled(out, this.glowColor, ShaderMath.edgeFalloff(bl - blob[2], invWidth * 1.2F) * 0.9F);
      }
      CosmeticShaders.applyVignette(ux, uy, out, 0.36F);
    }

    private void drawBody(float ux, float uy, float[] out) {
      if (ux < 0.06F || ux > 0.9F || uy < 0.25F || uy > 0.98F)
        return;
      float sil = ShaderMath.quadraticBezierDistance(ux, uy, NOSE_X, NOSE_Y, BEAK_X, BEAK_Y, BACK_X, BACK_Y, 24,
          this.hitScratch);
      float t = this.hitScratch[0];
      float side = this.hitScratch[1];
      float env = bodyHalfThickness(t);
      float sd = sil - env;
      for (int s = 0; s < 4; s++) {
        int b = s * 6;
        sd = Math.min(sd, ShaderMath.triangleSdf(ux, uy, this.finPoints[b], this.finPoints[b + 1], this.finPoints[b + 2],
            this.finPoints[b + 3], this.finPoints[b + 4], this.finPoints[b + 5]) + 0.003F);
      }
      float band = ShaderMath.edgeFalloff(sd, invWidth * 1.3F);
      if (band <= 0.0F)
        return;
      float nx = ShaderMath.clamp01(sil / env) * ((side < 0.0F) ? 1.0F : -1.0F);
      ShaderMath.copyVec3(this.colorScratch, this.bodyColor);
      ShaderMath.lerpInto(this.colorScratch, this.rimColor,
          ShaderMath.smoothstep(-0.15F, -0.85F, nx) * ShaderMath.smoothstep(0.12F, 0.3F, t) * 0.9F);
      ShaderMath.addScaled(this.colorScratch, this.shadeColor, ShaderMath.exp(-CosmeticShaders.square((nx - 0.5F) / 0.22F)) *
          0.3F * ShaderMath.smoothstep(0.1F, 0.3F, t) * ShaderMath.smoothstep(1.0F, 0.8F, t));
      ShaderMath.addScaled(this.colorScratch, BLACK,
          ShaderMath.smoothstep(-0.014F, 0.0F, sd) * 0.45F);
      // Eye highlight near the point at t = 0.9 on the body curve
      float etx = 0.9F;
      float ex = (1.0F - etx) * (1.0F - etx) * NOSE_X + 2.0F * etx * (1.0F - etx) * BEAK_X + etx * etx * BACK_X;
      float ey = (1.0F - etx) * (1.0F - etx) * NOSE_Y + 2.0F * etx * (1.0F - etx) * BEAK_Y + etx * etx * BACK_Y;
      ShaderMath.addScaled(this.colorScratch, this.glowColor,
          ShaderMath.edgeFalloff(ShaderMath.length2(ux - ex + 0.004F, uy - ey + 0.01F) - 0.0055F * 1.0F, invWidth) * 0.8F);
      ShaderMath.lerpInto(out, this.colorScratch, band);
    }
  }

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
        protected void onSetup(int start, int end) {
            noiseA = adjustHsv(start, 0.02f, 1.1f, 0.3f);
            tintFront = lerpVec(WHITE, BLACK, 0.7f);
            tintMid = lerpVec(BLACK, WHITE, 0.8f);
            colorFrom = lerpVec(lerpVec(WHITE, BLACK, 0.45f), WHITE, 0.08f);
            colorTo = adjustHsv(start, 0f, 1f, 0.1f);
            highlight = lerpVec(BLACK, WHITE, 0.88f);
        }

        private static float fractalNoise(float x, float depth) {
            float sum = 0f, octaveWeight = 0.55f, weightTotal = 0f, frequency = x;
            for (int i = 0; i < 4; i++) {
                float folded = 1f - Math.abs(gradientNoise2(frequency, depth + i * 7.3f));
                sum += octaveWeight * folded * folded;
                weightTotal += octaveWeight;
                octaveWeight *= 0.5f;
                frequency = frequency * 2.1f + 3.7f;
            }
            return sum / weightTotal;
        }

        private static float ridgeHeight(int layer, float x) {
            return layerBase[layer] - layerAmp[layer]
                    * fractalNoise(x * layerFreq[layer] + layer * 13.7f, layer * 5.1f);
        }

        private float snowCaps(int layer, float x, float y, float cellSize, float thickness) {
            float glow = 0f;
            int nearestCell = (int) Math.floor(x / cellSize);
            for (int cell = nearestCell - 1; cell <= nearestCell + 1; cell++) {
                float cellX = (cell + 0.5f + (hashUnit(cell, layer) - 0.5f) * 0.7f) * cellSize;
                float localThickness = thickness * (0.55f + 0.45f * hashUnit(cell, layer + 9));
                float progress = (ridgeHeight(layer, cellX) + 0.012f - y) / localThickness;
                if (!(progress > 0f && progress < 1f)) {
                    continue;
                }
                // The width shrinks linearly with progress, and the sawtooth on progress*6 notches
                // it into six tiers. At progress 0 the width is localThickness*0.3 + invWidth*0.5.
                float curve = (1f - progress) * localThickness * 0.3f
                        * (0.62f + 0.38f * (1f - (progress * 6f - (float) Math.floor(progress * 6f))))
                        + invWidth * 0.5f;
                glow = Math.max(glow, edgeFalloff(Math.abs(x - cellX) - curve, invWidth * 1.2f));
            }
            return glow;
        }

        private void drawLayer(float x, float y, float[] out) {
            copyVec3(out, noiseA);
            // Blend towards white further down.
            lerpInto(out, WHITE, smoothstep(0f, 0.6f, y));
            // Front tint, growing further down.
            lerpInto(out, tintFront, smoothstep(0.45f, 1.05f, y) * 0.9f);
            int col = (int) (x * 28f), row = (int) (y * 28f);
            // Small white specks in the upper part, fading downward.
            if (y < 0.75f && hashUnit(col, row) < 0.2f) {
                float speckX = (col + 0.1f + 0.8f * hashUnit(col + 7, row)) / 28f;
                float speckY = (row + 0.1f + 0.8f * hashUnit(col, row + 13)) / 28f;
                float pick = hashUnit(row, col);
                float speckMask = edgeFalloff(
                        length2(x - speckX, y - speckY) - invWidth * (0.25f + 0.5f * pick),
                        invWidth);
                addScaled(out, WHITE, speckMask * (1f - y / 0.75f) * (0.3f + 0.7f * pick));
            }
            // A bright streak, then the sun with its glow.
            addScaled(out, WHITE, edgeFalloff(segmentDistance(x, y, 0.14f, 0.17f, 0.30f, 0.25f, blobOut) - invWidth * 0.6f, invWidth) * blobOut[0] * blobOut[0] * 0.8f);
            float sunDistance = length2(x - sunX, y - sunY);
            addScaled(out, tintMid, exp(-Math.max(0f, sunDistance - sunRadius) * 7f) * 0.35f);
            float sunMask = edgeFalloff(sunDistance - sunRadius, invWidth * 1.3f);
            if (sunMask > 0f) {
                float shade = 1.15f
                        - 0.32f * smoothstep(-0.1f, 0.5f, fbm2(x * 9f + 4f, y * 9f, 3))
                        - 0.20f * edgeFalloff(Math.min(Math.min(
                        length2(x - sunX + 0.035f, y - sunY + 0.03f) - 0.02f,
                        length2(x - sunX - 0.040f, y - sunY - 0.035f) - 0.016f),
                        length2(x - sunX - 0.010f, y - sunY + 0.055f) - 0.012f), invWidth * 2f);
                float rim = 0.82f + 0.18f * smoothstep(sunRadius, 0f, length2(x - sunX + 0.03f, y - sunY + 0.03f));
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
                float inside = edgeFalloff(ridge - y, invWidth * 1.3f);
                float depth = layer / (float) (layerCount - 1);
                float slope = smoothstep(-0.9f, 1.1f,
                        (ridgeHeight(layer, x + 0.012f) - ridgeHeight(layer, x - 0.012f)) / 0.024f);
                scratch[0] = mix(colorFrom[0], colorTo[0], pow(depth, 0.75f));
                scratch[1] = mix(colorFrom[1], colorTo[1], pow(depth, 0.75f));
                scratch[2] = mix(colorFrom[2], colorTo[2], pow(depth, 0.75f));
                scaleInPlace(scratch, 0.72f + 0.5f * slope + 0.07f * fbm2(x * 11f + layer * 3f, (y - ridge) * 7f, 3));
                if (layerGlow[layer] > 0f && inside > 0f) {
                    float sparkle = gradientNoise2(x * 34f + layer * 5f, (y - ridge) * 16f) * 0.6f
                            + gradientNoise2(x * 90f, y * 40f) * 0.25f;
                    float snowMask = smoothstep(layerGlow[layer] * (0.75f + 0.45f * sparkle),
                            layerGlow[layer] * 0.25f * (1f + sparkle), y - ridge);
                    scratch[0] = mix(scratch[0], highlight[0] * (0.5f + 0.6f * slope), snowMask);
                    scratch[1] = mix(scratch[1], highlight[1] * (0.5f + 0.6f * slope), snowMask);
                    scratch[2] = mix(scratch[2], highlight[2] * (0.5f + 0.62f * slope), snowMask);
                }
                if (layer >= 3) {
                    inside = Math.max(inside,
                            snowCaps(layer, x, y, layer == 3 ? 0.03f : 0.045f, layer == 3 ? 0.075f : 0.13f));
                }
                lerpInto(out, scratch, inside);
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
                float blend = depth / 0.35000002f;
                float planeScale = 0.5f / (depth + 0.03f);
                float ripple = gradientNoise2(x * (2f + planeScale * 0.5f) + 2f, planeScale * 7f) * 0.7f
                        + gradientNoise2(x * 5f, y * 85f) * 0.3f;
                drawLayer(
                        x + ripple * 0.012f * (0.3f + blend),
                        Math.max(0.01f, surfaceY - depth * 1.15f + ripple * 0.02f * (0.3f + blend)),
                        out);
                scaleInPlace(out, 0.72f - 0.25f * blend);
                lerpInto(out, colorTo, 0.12f + 0.3f * blend);
                float wave = exp(-square((x - sunX) / (0.03f + depth * 0.2f)));
                addScaled(out, tintMid, wave * smoothstep(0.1f, 0.65f, ripple) * 0.75f * (1f - blend * 0.4f));
                lerpInto(out, tintFront, exp(-depth * 42f) * 0.5f);
            }
            float horizon = edgeFalloff(1.52f + 0.05f * sin(x * 9f) + x * 0.5f - y, invWidth * 1.5f);
            float floor = edgeFalloff(1.62f - (x - sunX) * 0.45f - y, invWidth * 1.5f);
            float floorMask = 0f;
            for (int stripe = 0; stripe < 6; stripe++) {
                float stripeX = stripe < 3 ? 0.02f + stripe * 0.085f : 0.83f + (stripe - 3) * 0.075f;
                float stripeWidth = stripe < 3 ? 0.62f - stripe * 0.15f : 0.34f + (stripe - 3) * 0.13f;
                float stripeY = (stripe < 3 ? 1.56f + stripe * 0.03f : 1.6f - (stripe - 3) * 0.01f) - y;
                float progress = stripeY / stripeWidth;
                if (!(progress > 0f && progress < 1f)) {
                    continue;
                }
                float band = (1f - progress) * stripeWidth * 0.2f
                        * (0.55f + 0.45f * (1f - (progress * 9f - (float) Math.floor(progress * 9f)))) + 0.004f;
                floorMask = Math.max(floorMask,
                        edgeFalloff(Math.abs(x - stripeX - 0.01f * sin(progress * 9f + stripe)) - band, invWidth * 1.2f));
            }
            scaleInto(scratch, colorTo, 0.35f);
            lerpInto(out, scratch, Math.max(Math.max(horizon, floor), floorMask));
            applyVignette(x, y, out, 0.32f);
        }
    }

    // =====================================================================
    //  SPACE SCENE — a nebula sky with stars, a tilted ringed planet and a small moon
    // =====================================================================
    static final class SpaceScene extends ShaderMath.PixelShader {
        // planet geometry (0..1 space)
        private static final float cx = 0.61f, cy = 0.50f, radius = 0.27f;
        private static final double tilt = -0.38;                 // planet-body rotation (rad)
        private static final float cosT = (float) Math.cos(tilt), sinT = (float) Math.sin(tilt);
        private static final float flatten = 0.30f;   // on-screen squash of the ring plane
        private static final float squash = (float) Math.sqrt(0.9099999964237213);   // sqrt(1 - flatten^2)
        // inner and outer ring radius, measured in the ring plane
        private static final float ringInner = 0.35f, ringOuter = 0.53f;

        // Fixed light direction (toward the light).
        private static final float LX = -0.62f, LY = -0.42f, LZ = 0.66f;
        private static final float[] tint = unpackColor(0xAEB6C6);               // fixed moon colour, independent of the theme
        private float[] BG1;

        // per-theme palettes
        private float[] planetA, planetB, band, bandHot, storm, atmos, ringA, ringB;

        /**
         * Shared scratch buffer used by paintBase, paintPlanet, paintRing and paintMoon. Each
         * caller consumes it before the next call overwrites it. One instance must not sample from
         * two threads at once.
         */
        private final float[] tempColor = new float[3];

        @Override
        protected void onSetup(int primary, int secondary) {
            BG1         = scaleVec(WHITE, 0.55f);
            planetA     = adjustHsv(primary,   -0.06f, 0.90f,  3.5f);
            planetB     = adjustHsv(secondary, -0.05f, 1.10f,  0.80f);
            band        = adjustHsv(secondary, -0.03f, 1.10f,  0.50f);
            bandHot     = adjustHsv(secondary,  0.03f, 0.45f,  1.30f);
            storm       = adjustHsv(secondary, -0.06f, 1.20f,  0.85f);
            atmos       = lerpVec(BLACK, WHITE, 0.55f);
            ringA       = adjustHsv(secondary,  0.02f, 0.30f,  1.40f);
            ringB       = adjustHsv(secondary, -0.02f, 0.50f,  0.550f);
        }

        @Override
        void sample(float x, float y, float[] outRGB) {
            paintBase(x, y, outRGB);
            // Rotate by the planet tilt and undo the ring-plane squash.
            float sx = x - cx, sy = y - cy;
            float rx =  sx * cosT + sy * sinT;
            float ry = (-sx * sinT + sy * cosT) / flatten;
            float pDist = length2(rx, ry);                        // distance from the planet center in the ring plane
            float dy = ry * squash;         // depth of the ring point toward the viewer
            float X = sx / radius, Y = sy / radius;
            float q = X * X + Y * Y;
            float edge = edgeFalloff((float) Math.sqrt(q) * radius - radius, invWidth * 1.3f);
            float xv = q < 1.0f ? (float) Math.sqrt(1.0f - q) : 0.0f;
            boolean infront = dy > xv * radius;
            // Rings behind the planet are drawn before it, rings in front of it after it.
            if (!infront) paintRing(pDist, rx, ry, outRGB);
            // darkness of the atmosphere glow, higher on the side away from the light
            float shadeHere = clamp01(0.5f - (X * LX + Y * LY) * 0.5f / Math.max(flatten, (float) Math.sqrt(q)));
            if (q >= 1.0f) addScaled(outRGB, atmos, exp(-((float) Math.sqrt(q) - 1.0f) * 16.0f) * 0.40f * (1.0f - shadeHere));
            if (edge > 0.0f) { paintPlanet(X, Y, xv, tempColor); lerpInto(outRGB, tempColor, edge); }
            if (infront) paintRing(pDist, rx, ry, outRGB);
            paintMoon(x, y, outRGB);
            applyVignette(x, y, outRGB, 0.28f);
        }

        private void paintBase(float x, float y, float[] outRGB) {
            copyVec3(outRGB, BG1);
            float v = 1.0f - 0.35f * y / 1.6f;
            scaleInPlace(outRGB, v);
            float gA = fbm2(x * 1.8f + 3f, y * 1.8f, 5);
            float gB = fbm2(x * 3.1f + gA * 1.4f, y * 3.1f - 4f, 4);
            addScaled(outRGB, planetA, smoothstep(-0.15f, 0.6f, gA) * 0.085f);
            addScaled(outRGB, planetB, smoothstep(0.0f, 0.6f, gB) * 0.200f * smoothstep(-0.3f, 0.4f, gA));
            // nebula darkening
            float neb = fbm2(x * 2.4f + 9f, y * 2.4f + 2f, 4);
            float dark = smoothstep(0.05f, 0.55f, neb) * 0.50f;
            scaleInPlace(outRGB, 1.0f - dark);
            // starfield (jittered grid, 34 cells per unit)
            int cells = 34;
            int ix0 = (int) (x * cells), iy0 = (int) (y * cells);
            if (hashUnit(ix0, iy0) < 0.17f) {
                float px = (ix0 + 0.1f + 0.8f * hashUnit(ix0 + 7, iy0)) / cells;
                float py = (iy0 + 0.1f + 0.8f * hashUnit(ix0, iy0 + 13)) / cells;
                float h = hashUnit(iy0, ix0);
                float dd = length2(x - px, y - py);
                float star = edgeFalloff(dd - invWidth * (0.15f + 0.40f * h), invWidth);
                addScaled(outRGB, WHITE, star * (0.20f + 0.80f * h * h));
            }
            // bright 4-point stars: bright core + long thin cross spikes.
            // Sweeps the 3×3 cell neighborhood around this pixel.
            int sc = 5;
            int cellX = (int) Math.floor(x * sc), cellY = (int) Math.floor(y * sc);
            for (int gy = cellY - 1; gy <= cellY + 1; gy++) {
                for (int gx = cellX - 1; gx <= cellX + 1; gx++) {
                    if (hashUnit(gx + 31, gy + 17) >= 0.30f) continue;
                    float ox = gx + 0.2f + 0.6f * hashUnit(gx + 3, gy + 1);
                    float oy = gy + 0.2f + 0.6f * hashUnit(gx + 5, gy + 2);
                    float sx = ox / sc, sy = oy / sc;
                    float dx = Math.abs(x - sx), dy = Math.abs(y - sy);
                    float size = 0.45f + 0.75f * hashUnit(gy + 11, gx);
                    float star = exp(-length2(dx, dy) * 75.0f / size) * 0.90f
                               + exp(-dx * 480.0f - (dy * 42.0f / size)) * 0.55f
                               + exp(-dy * 480.0f - (dx * 42.0f / size)) * 0.55f;
                    boolean cool = hashUnit(gx, gy + 5) < 0.5f;
                    tempColor[0] = cool ? 1.0f : 0.75f;
                    tempColor[1] = 0.90f;
                    tempColor[2] = cool ? 0.75f : 1.0f;
                    addScaled(outRGB, tempColor, star);
                }
            }
        }

        private void paintPlanet(float X, float Y, float xv, float[] outRGB) {
            // s: height along the planet's spin axis; az: angle around it.
            float s  = X * sinT * squash - Y * cosT * squash + xv * flatten;
            float ps = X * cosT + Y * sinT;
            float pt = -X * sinT * flatten + Y * cosT * flatten + xv * squash;
            float az = (float) Math.atan2(ps, pt);                  // angle around the spin axis

            // cloud bands around the planet, warped by two noise layers
            float dS = gradientNoise2(az * 2.2f + s * 3.0f, s * 9.0f) * 0.40f;
            float dB = gradientNoise2(az * 6.5f, s * 22.0f) * 0.13f;
            float wav = 0.5f + 0.5f * sin((s * 6.5f + (dS + dB)) * 2.3f);
            float wav2 = 0.5f + 0.5f * gradientNoise2(az * 3.0f + 5f, s * 46.0f);

            float bandAmt = smoothstep(0.15f, 0.85f, wav) * (0.75f + 0.25f * wav2);
            outRGB[0] = mix(band[0], bandHot[0], bandAmt);
            outRGB[1] = mix(band[1], bandHot[1], bandAmt);
            outRGB[2] = mix(band[2], bandHot[2], bandAmt);

            // a soft storm spot, placed on the surface coordinates so it moves with the bands
            float aU = (az - 0.25f) / 0.42f, aV = (s + 0.34f) / 0.15f;
            float ar = aU * aU + aV * aV;
            if (ar < 1.0f) {
                float swirl = 0.5f + 0.5f * sin(ar * 9.0f + (float) Math.atan2(aV, aU) * 2.0f);
                lerpInto(outRGB, storm, smoothstep(1.0f, 0.6f, ar) * (0.65f + 0.35f * swirl));
            }

            // Shadow of the rings on the planet: follow the light direction from this surface point to the ring
            // plane and look up the ring opacity there.
            float lzSign = LX * sinT * squash - LY * cosT * squash + LZ * flatten;
            float dshadow = 0.0f;
            if (Math.abs(lzSign) > 0.01f) {
                float t = -s * radius / lzSign;
                if (t > 0.0f) {
                    float fps = X * radius + LX * t, fpt = Y * radius + LY * t, fpu = xv * radius + LZ * t;
                    dshadow = ringOpacity(length2(length2(fps, fpt), fpu)) * 0.60f;
                }
            }
            float diffuse = X * LX + Y * LY + xv * LZ;             // Lambert term for the fixed light
            float lighting = 0.025f + 1.15f * smoothstep(-0.08f, 0.8f, diffuse);
            scaleInPlace(outRGB, lighting * (1.0f - dshadow));

            // atmosphere tint toward the limb on the lit side
            addScaled(outRGB, atmos, pow(1.0f - xv, 2.6f) * smoothstep(-0.25f, 0.5f, diffuse) * 0.55f);
        }

        // Ring opacity at a given distance from the planet center: 0 outside the ring band, with two gaps
        // inside it.
        private static float ringOpacity(float dist) {
            if (dist < ringInner || dist > ringOuter) return 0.0f;
            float p = (dist - ringInner) / (ringOuter - ringInner);
            return smoothstep(0.0f, 0.06f, p) * smoothstep(1.0f, 0.94f, p)
                    * (0.60f + 0.40f * gradientNoise2(dist * 62.0f, 1.0f))
                    * (1.0f - smoothstep(0.035f, 0.015f, Math.abs(p - 0.62f)))
                    * (1.0f - 0.80f * smoothstep(0.014f, 0.004f, Math.abs(p - 0.86f)))
                    * (0.55f + 0.45f * smoothstep(0.0f, 0.5f, p));
        }

        // Ring colour at a point of the ring plane, darkened where the planet shadows it.
        private void paintRing(float cd, float rx, float ry, float[] outRGB) {
            float bandAmt = ringOpacity(cd);
            if (bandAmt <= 0.0f) return;

            // ring point in 3D; it lies in the planet's shadow when it is on the far side from the light and
            // closer to the light ray through the center than the planet radius
            float px = rx * cosT - ry * sinT * flatten;
            float py = rx * sinT + ry * cosT * flatten;
            float pz = ry * squash;
            float along = px * LX + py * LY + pz * LZ;
            float perp = (float) Math.sqrt(Math.max(0.0f, px * px + py * py + pz * pz - along * along));
            float shade = along < 0.0f
                    ? smoothstep(0.2538f, 0.2808f, perp)
                    : 1.0f;

            float gv = 0.5f + 0.5f * gradientNoise2(cd * 34.0f, 3.0f);
            tempColor[0] = mix(ringB[0], ringA[0], gv) * (0.06f + 0.94f * shade);
            tempColor[1] = mix(ringB[1], ringA[1], gv) * (0.06f + 0.94f * shade);
            tempColor[2] = mix(ringB[2], ringA[2], gv) * (0.06f + 0.94f * shade);
            lerpInto(outRGB, tempColor, bandAmt * 0.92f);
        }

        // small shaded moon
        private void paintMoon(float x, float y, float[] outRGB) {
            float dx = (x - 0.17f) / 0.052f, dy = (y - 0.30f) / 0.052f;
            float ri = dx * dx + dy * dy;
            float dd = (float) Math.sqrt(ri) * 0.052f - 0.052f;
            float circle = edgeFalloff(dd, invWidth * 1.2f);
            if (circle <= 0.0f) return;
            float shade = smoothstep(-0.10f, 0.85f, dx * LX + dy * LY + (float) Math.sqrt(Math.max(0.0f, 1.0f - ri)) * LZ);
            // surface pattern from smooth noise
            float marble = 0.80f + 0.25f * fbm2(x * 40.0f, y * 40.0f, 3);
            // dark patches: two soft blots
            marble -= 0.30f * smoothstep(0.5f, 0.2f, length2(dx - 0.25f, dy + 0.20f));
            marble -= 0.25f * smoothstep(0.3f, 0.1f, length2(dx + 0.4f, dy - 0.3f));
            float body = (0.03f + shade) * marble;
            scaleInto(tempColor, tint, body);
            lerpInto(outRGB, tempColor, circle);
        }
    }

    /** Reusable float buffer that is reallocated when its size or key parameters change. */
    static final class BufferCache {
        float[] buffer;
        private long key;

        boolean ensureBuffer(int w, int h, int start, int end, int channels) {
            // Shift binds tighter than XOR, so the key is (w << 48) ^ (start << 24) ^ end.
            // Values only stay apart while start and end are non-negative and below 2^24. Height
            // and channels are not in the key; only the length check covers them.
            long requestedKey = (long) w << 48 ^ (long) start << 24 ^ end;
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
        private final float[] petalCenters = new float[6];
        private float barCenterX, barCenterY, barDirX, barDirY;
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            bandsX = de.lormeren.ShaderMath.adjustHsv(start, 0.03f, 1.2f, 0.62f);
            background = de.lormeren.ShaderMath.lerpVec(startColor, CosmeticShaders.WHITE, 0.88f);
            bandsY = de.lormeren.ShaderMath.adjustHsv(end, 0.02f, 1.1f, 0.55f);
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
            int cellU = (int) Math.floor(tileX), cellV = (int) Math.floor(tileY);
            float tileEdge = Math.min(Math.min(tileX - cellU, cellU + 1f - tileX), Math.min(tileY - cellV, cellV + 1f - tileY));
            de.lormeren.ShaderMath.copyVec3(out, startColor);
            de.lormeren.ShaderMath.lerpInto(out, bandsX, 0.25f + 0.5f * y / 1.6f + 0.07f * de.lormeren.ShaderMath.hashUnit(cellU, cellV));
            de.lormeren.ShaderMath.lerpInto(out, background, de.lormeren.ShaderMath.smoothstep(0.045f, 0.015f, tileEdge) * 0.22f);
            // Drop shadows of the ring and the knob, offset down and to the right
            float shadowDist = Math.abs(de.lormeren.ShaderMath.length2(x - ringCenterX - 0.022f, y - ringCenterY - 0.034f)
                    - ringRadius) - ringWidth;
            float knobDist = de.lormeren.ShaderMath.length2(
                    (x - knobCenterX - 0.022f) / 0.105f, (y - knobCenterY - 0.034f) / 0.105f) - 1f;
            float shadowIntensity = Math.max(de.lormeren.ShaderMath.smoothstep(0.020f, -0.012f, shadowDist), de.lormeren.ShaderMath.smoothstep(0.200f, -0.100f, knobDist));
            de.lormeren.ShaderMath.scaleInPlace(out, 1f - 0.3f * shadowIntensity);
            float shimmer = Math.min(ShaderMath.TileNoise.sampleTile(x * 0.95f + amount * 0.0016f + lensDistortionX * 3, y * 0.95f + amount * 0.0011f),
                    ShaderMath.TileNoise.sampleTile(x * 1.27f - amount * 0.0013f + 0.31f, y * 1.27f + amount * 0.0009f + 0.57f + lensDistortionY * 3)) * 1.5f
                    + ShaderMath.TileNoise.sampleTile(x * 0.60f + amount * 0.0007f + 0.2f, y * 0.60f - amount * 0.0009f) * 0.25f;
            float ringSdf = Math.abs(de.lormeren.ShaderMath.length2(x - ringCenterX, y - ringCenterY) - ringRadius) - ringWidth;
            float knobSdf = de.lormeren.ShaderMath.length2(x - knobCenterX, y - knobCenterY) - 0.100f;
            // Ripples spreading out from the ring and the knob
            float ringProximity = 0f;
            if (ringSdf > 0 && ringSdf < 0.22f) {
                ringProximity += de.lormeren.ShaderMath.sinLookup((ringSdf - amount * 0.0045f) * 95) * (1 - ringSdf / 0.22f) * 0.5f;
            }
            if (knobSdf > 0 && knobSdf < 0.20f) {
                ringProximity += de.lormeren.ShaderMath.sinLookup((knobSdf - amount * 0.005f) * 100) * (1 - knobSdf / 0.20f) * 0.5f;
            }
            de.lormeren.ShaderMath.addScaled(out, background, de.lormeren.ShaderMath.clamp01(shimmer * (1 + ringProximity * 0.6f) + Math.max(0f, ringProximity) * 0.14f) * 0.62f);
            drawRing(x, y, out);
            drawKnob(x, y, out);
            for (int i = 0; i < 2; i++) {
                drawPetal(x, y, petalCenters[i * 3], petalCenters[i * 3 + 1], petalCenters[i * 3 + 2], out);
            }
            drawBar(x, y, out);
            for (int s = 0; s < 9; s++) {
                float sparkleX = 0.08f + 0.84f * de.lormeren.ShaderMath.hashUnit(s, 4), sparkleY = 0.08f + 1.44f * de.lormeren.ShaderMath.hashUnit(s, 9);
                float deltaX = Math.abs(x - sparkleX), deltaY = Math.abs(y - sparkleY);
                if (!(deltaX < 0.05f && deltaY < 0.05f)) continue;
                float flicker = de.lormeren.ShaderMath.sinLookup(amount * (0.07f + 0.05f * de.lormeren.ShaderMath.hashUnit(s, 2)) + s * 2.1f);
                float glint = flicker > 0 ? flicker * flicker * flicker : 0f;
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
            float shine = de.lormeren.ShaderMath.smoothstep(-0.12f, 0.12f, de.lormeren.ShaderMath.sin(((float) Math.atan2(dy, dx) + angleOffset) * 4));
            scratch[0] = de.lormeren.ShaderMath.mix(endColor[0], 1f, shine);
            scratch[1] = de.lormeren.ShaderMath.mix(endColor[1], 1f, shine);
            scratch[2] = de.lormeren.ShaderMath.mix(endColor[2], 1f, shine);
            float radial = (centerDistance - ringRadius) / ringWidth;
            float bevel = (float) Math.sqrt(Math.max(0f, 1 - radial * radial));
            float facing = radial * (dx * -0.62f + dy * -0.70f) / Math.max(centerDistance, 0.001f);
            float light = 0.45f + 0.7f * de.lormeren.ShaderMath.clamp01(facing * 0.75f + bevel * 0.66f);
            scratch[0] = de.lormeren.ShaderMath.mix(bandsY[0] * (0.6f + shine * 0.5f), scratch[0], de.lormeren.ShaderMath.clamp01(light)) * Math.max(1f, light);
            scratch[1] = de.lormeren.ShaderMath.mix(bandsY[1] * (0.6f + shine * 0.5f), scratch[1], de.lormeren.ShaderMath.clamp01(light)) * Math.max(1f, light);
            scratch[2] = de.lormeren.ShaderMath.mix(bandsY[2] * (0.6f + shine * 0.5f), scratch[2], de.lormeren.ShaderMath.clamp01(light)) * Math.max(1f, light);
            float sheen = de.lormeren.ShaderMath.clamp01(facing * 0.55f + bevel * 0.83f);
            float s2 = sheen * sheen, s4 = s2 * s2, s8 = s4 * s4;
            de.lormeren.ShaderMath.addScaled(scratch, CosmeticShaders.WHITE, s8 * s8 * 0.75f);
            de.lormeren.ShaderMath.lerpInto(out, scratch, mask);
        }

        private void drawKnob(float x, float y, float[] out) {
            float dx = x - knobCenterX, dy = y - knobCenterY;
            float localX = (dx * cosRot + dy * sinRot) / 0.100f;
            float localY = (-dx * sinRot + dy * cosRot) / 0.100f;
            if (Math.abs(localX) > 1.1f || localY < -1.75f || localY > 1.45f) {
                return;
            }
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
                de.lormeren.ShaderMath.scaleInPlace(out, 1f - 0.25f * faceMask * de.lormeren.ShaderMath.smoothstep(-0.1f, 0f, highlightDist));
                de.lormeren.ShaderMath.copyVec3(scratch, rimColor);
                de.lormeren.ShaderMath.lerpInto(scratch, shadowColor, de.lormeren.ShaderMath.smoothstep(0.15f, 0.6f, de.lormeren.ShaderMath.length2(localX + 0.14f, localY + 0.86f)) * 0.8f);
                de.lormeren.ShaderMath.addScaled(scratch, CosmeticShaders.WHITE, de.lormeren.ShaderMath.smoothstep(0.2f, 0f, de.lormeren.ShaderMath.length2(localX + 0.18f, localY + 0.9f)) * 0.35f);
                float patchDist = de.lormeren.ShaderMath.length2(Math.abs(localX) - 0.30f, localY + 0.86f);
                de.lormeren.ShaderMath.lerpInto(scratch, BLACK, de.lormeren.ShaderMath.edgeFalloff(patchDist - 0.085f, smoothing));
                de.lormeren.ShaderMath.addScaled(scratch, CosmeticShaders.WHITE, de.lormeren.ShaderMath.edgeFalloff(de.lormeren.ShaderMath.length2(Math.abs(localX) - 0.32f, localY + 0.89f) - 0.03f, smoothing));
                de.lormeren.ShaderMath.lerpInto(out, scratch, faceMask);
            }
        }

        private void drawPetal(float x, float y, float centerX, float centerY, float rotation, float[] out) {
            float dx = x - centerX, dy = y - centerY;
            float distance = de.lormeren.ShaderMath.length2(dx, dy);
            if (distance > 0.075f) return;
            float broken = Math.abs(de.lormeren.ShaderMath.cos(((float) Math.atan2(dy, dx) + rotation) * 2.5f));
            float shape = 0.062f * (0.42f + 0.58f * de.lormeren.ShaderMath.pow(broken, 0.55f));
            float shapeDist = distance - shape;
            float mask = de.lormeren.ShaderMath.edgeFalloff(shapeDist, invWidth * 1.3f);
            de.lormeren.ShaderMath.scaleInPlace(out, 1f - 0.22f * de.lormeren.ShaderMath.smoothstep(0.012f, 0f, shapeDist) * (1f - mask));
            if (mask <= 0) return;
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
            float halfLength = 0.036f * de.lormeren.ShaderMath.pow(Math.max(0f, 1 - across * across), 0.7f);
            float shapeDist = Math.abs(along) - halfLength;
            float mask = de.lormeren.ShaderMath.edgeFalloff(shapeDist, invWidth * 1.3f);
            if (mask <= 0) return;
            de.lormeren.ShaderMath.scaleInto(scratch, stemColor, 0.75f + 0.5f * de.lormeren.ShaderMath.smoothstep(0.03f, -0.03f, along));
            de.lormeren.ShaderMath.scaleInPlace(scratch, 1f - 0.3f * de.lormeren.ShaderMath.smoothstep(0.004f, 0f, Math.abs(along)) - 0.14f * de.lormeren.ShaderMath.smoothstep(0.3f, 0f, Math.abs(de.lormeren.ShaderMath.sin((across * 0.085f + Math.abs(along) * 0.8f) * 160))));
            de.lormeren.ShaderMath.lerpInto(out, scratch, mask);
        }
    }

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
        protected void onSetup(int start, int end) {
            baseColor = ShaderMath.adjustHsv(start, 0.0F, 1.0F, 0.5F);
            midColor = ShaderMath.lerpVec(ShaderMath.adjustHsv(start, 0.0F, 0.6F, 2.6F), WHITE, 0.14F);
            shadowColor = ShaderMath.lerpVec(ShaderMath.adjustHsv(start, 0.0F, 0.5F, 3.0F), WHITE, 0.12F);
            highlightColor = ShaderMath.adjustHsv(start, 0.0F, 1.0F, 0.22F);
            groundColor = ShaderMath.lerpVec(BLACK, WHITE, 0.55F);
            rimColor = ShaderMath.lerpVec(shadowColor, WHITE, 0.6F);

            int cell = (int) Math.floor(amount / PERIOD);
            float phase = amount - (float) cell * PERIOD;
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

            if (cell != cachedBand) {
                cachedBand = cell;
                float left = 0.2F + 0.6F * ShaderMath.hashUnit(cell, 1);
                float right = left + (ShaderMath.hashUnit(cell, 2) - 0.5F) * 0.4F;
                for (int s = 0; s <= SEGMENTS; ++s) {
                    float f = (float) s / (float) SEGMENTS;
                    float jitter = s == 0 || s == SEGMENTS ? 0.0F : (ShaderMath.hashUnit(cell * 31 + s, 5) - 0.5F) * 0.13F;
                    curvePoints[s * 2] = ShaderMath.mix(left, right, f) + jitter;
                    curvePoints[s * 2 + 1] = ShaderMath.mix(0.42F, 1.36F, f);
                }
                for (int b = 0; b < 2; ++b) {
                    int anchor = 3 + b * 4 + ShaderMath.hash2(cell, b + 11) % 2;
                    float dir = ShaderMath.hashUnit(cell, b + 21) < 0.5F ? -1.0F : 1.0F;
                    int base = (SEGMENTS + 1) * 2 + b * (SAMPLES + 1) * 2;
                    for (int n = 0; n <= SAMPLES; ++n) {
                        float f = (float) n / (float) SAMPLES;
                        curvePoints[base + n * 2] = curvePoints[anchor * 2] + dir * f * (0.16F + 0.1F * ShaderMath.hashUnit(cell, b + 31)) + (n == 0 ? 0.0F : (ShaderMath.hashUnit(cell * 17 + n, b + 41) - 0.5F) * 0.06F);
                        curvePoints[base + n * 2 + 1] = curvePoints[anchor * 2 + 1] + f * (0.22F + 0.12F * ShaderMath.hashUnit(cell, b + 51));
                    }
                }
            }
        }

        private float distanceToCurve(float x, float y) {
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
                    secondary = Math.min(secondary, ShaderMath.segmentDistance(x, y, curvePoints[i], curvePoints[i + 1], curvePoints[i + 2], curvePoints[i + 3], null) + 0.0012F * (float) (n + 1));
                }
            }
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
            if (y > waterLine - invWidth) {
                float fringe = 0.5F * ShaderMath.gradientNoise2(x * 60.0F, y * 18.0F) + 0.5F * ShaderMath.gradientNoise2(x * 21.0F, y * 30.0F);
                ShaderMath.scaleInto(tempColor, highlightColor, 0.75F + 0.35F * fringe - 0.3F * (y - waterLine));
                ShaderMath.addScaled(tempColor, rimColor, rimStrength * (0.04F + 0.22F * ShaderMath.smoothstep(waterLine + 0.04F, waterLine, y) + 0.12F * Math.max(0.0F, fringe)));
                ShaderMath.lerpInto(out, tempColor, ShaderMath.edgeFalloff(waterLine - y, invWidth * 1.5F));
            }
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
            for (int layer = 0; layer < 3; ++layer) {
                float mesh = along * (26.0F + (float) layer * 17.0F);
                int column = (int) Math.floor(mesh);
                float lineDist = Math.abs(mesh - column - 0.5F);
                float half = 0.11F - (float) layer * 0.02F;
                if (lineDist < half) {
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
            if (x < 0.58F || x > 0.95F || y < 1.05F || y > 1.42F) {
                return;
            }
            float dist = 9.0F;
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
        protected void onSetup(int start, int end) {
            ringBTint = ShaderMath.adjustHsv(end, 0.42F, 0.9F, 1.1F);
            baseTint = ShaderMath.scaleVec(startColor, 0.45F);

            // Now and then the outer ring dims for a short moment.
            int flickerCell = (int) Math.floor(amount / 2.0F);
            boolean flicker = ShaderMath.hash2(flickerCell, 3) % 43 == 0 || (ShaderMath.hash2(flickerCell - 1, 3) % 43 == 0 && ShaderMath.hash2(flickerCell, 5) % 2 == 0);
            ringAStrength = flicker ? 0.25F : 0.94F + 0.06F * ShaderMath.sin(amount * 0.9F);
            ringBStrength = 0.78F + 0.22F * ShaderMath.sin(amount * 0.07F);
        }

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
                float dist = (float) Math.sqrt(Math.min(dx * dx + (dy - 1.0F) * (dy - 1.0F), offBottomX * offBottomX + offBottomY * offBottomY)) * (dx > dy ? 1.0F : -1.0F);
                shape = dist;
            }
            return shape * scale;
        }

        @Override
        void sample(float x, float y, float[] out) {
            float gx = x / 0.25F;
            int row = (int) Math.floor(y / 0.1F);
            gx += (float) (row & 1) * 0.5F;
            int column = (int) Math.floor(gx);
            float cellY = y / 0.1F - row;
            float cellX = gx - column;
            float brick = ShaderMath.smoothstep(0.004F, 0.011F, Math.min(Math.min(cellY, 1.0F - cellY) * 0.1F, Math.min(cellX, 1.0F - cellX) * 0.25F) + 0.002F * ShaderMath.gradientNoise2(x * 40.0F, y * 40.0F));
            float color = 0.72F + 0.4F * ShaderMath.hashUnit(column, row) + 0.16F * ShaderMath.gradientNoise2(x * 55.0F, y * 70.0F) + 0.1F * ShaderMath.gradientNoise2(x * 9.0F, y * 9.0F);
            color *= 1.0F + 0.2F * ShaderMath.smoothstep(0.25F, 0.0F, cellY) - 0.22F * ShaderMath.smoothstep(0.75F, 1.0F, cellY);
            out[0] = ShaderMath.mix(baseTint[0], startColor[0] * color, brick);
            out[1] = ShaderMath.mix(baseTint[1], startColor[1] * color, brick);
            out[2] = ShaderMath.mix(baseTint[2], startColor[2] * color, brick);

            float glow = 0.55F + 0.45F * brick * color;
            ShaderMath.scaleInPlace(out, 0.55F);

            float strokeDist = ShaderMath.quadraticBezierDistance(x, y, 0.5F, RING_A_Y, 0.56F, 1.36F, 0.8F, 1.62F, 8, scratch) - 0.006F;
            ShaderMath.scaleInPlace(out, 1.0F - 0.75F * ShaderMath.edgeFalloff(strokeDist, invWidth * 1.2F));

            blendRing(x, y, signedRingDistance(x, y, RING_A_RADIUS, RING_A_Y), BLACK, ringAStrength, glow, out);
            blendRing(x, y, signedRingDistance(x, y, RING_B_RADIUS, RING_B_Y), ringBTint, ringBStrength, glow, out);
            applyVignette(x, y, out, 0.4F);
        }

        private void blendRing(float x, float y, float signedDist, float[] ringColor, float strength, float glow, float[] out) {
            float dist = Math.abs(signedDist);
            float core = dist * 34.0F;
            float halo = dist * 7.5F;
            ShaderMath.addScaled(out, ringColor, strength * (0.5F / (1.0F + core * core) + 0.3F / (1.0F + halo * halo) * glow));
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

    /// Volcanic scene: lava glowing up from the bottom, with rising embers.
    static final class InfernoScene extends ShaderMath.PixelShader {
        private static final int bumpCount = 22;
        private float[] colorA;
        private float[] colorB;
        private float[] colorC;
        private float[] colorD;
        private final float[] bumps = new float[bumpCount * 4]; // x, y, radius, intensity

        @Override
        protected void onSetup(int start, int end) {
            colorA = ShaderMath.scaleVec(startColor, 0.55f);
            colorB = ShaderMath.adjustHsv(end, -0.045f, 1.25f, 0.45f);
            colorC = ShaderMath.adjustHsv(end, 0.065f, 0.9f, 1.5f);
            colorD = ShaderMath.lerpVec(ShaderMath.scaleVec(startColor, 1.6f), colorB, 0.25f);
            for (int i = 0; i < bumpCount; i++) {
                float speed = 0.012f + 0.014f * ShaderMath.hashUnit(i, 2);
                float travel = (ShaderMath.hashUnit(i, 3) * 2.1f + amount * speed) % 2.1f;
                bumps[i * 4] = ShaderMath.hashUnit(i, 1) + 0.07f * ShaderMath.sin(travel * 6f + i * 2.3f) + 0.04f * ShaderMath.sin(travel * 17f + i);
                bumps[i * 4 + 1] = 1.65f - travel;
                bumps[i * 4 + 2] = 0.004f + 0.006f * ShaderMath.hashUnit(i, 4);
                bumps[i * 4 + 3] = ShaderMath.clamp01(1.25f - travel * 0.62f) * (0.6f + 0.4f * ShaderMath.sin(amount * 0.6f + i * 1.7f));
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            float depth = 1f - y / 1.6f;
            ShaderMath.copyVec3(out, colorA);
            float smolder = ShaderMath.gradientNoise2(x * 2.4f + 3f, y * 2f + amount * 0.02f);
            ShaderMath.lerpInto(out, colorD, ShaderMath.smoothstep(-0.2f, 0.8f, smolder) * 0.35f * depth);
            float sway = ShaderMath.gradientNoise2(x * 2.2f, y * 1.6f + amount * 0.018f) * 0.35f; // gentle domain warp
            float lavaValue = (ShaderMath.fbm2(x * 3.4f + sway, y * 1.5f + amount * 0.055f, 4) * 0.5f + 0.5f) * 1.25f
                    + (ShaderMath.gradientNoise2(x * 8f - sway, y * 3.6f + amount * 0.115f) * 0.5f + 0.5f) * 0.4f
                    - depth * (2f - 0.8f * (1f - 1.7f * CosmeticShaders.square(x - 0.5f)))
                    + 0.22f;
            if (lavaValue > 0f) {
                ShaderMath.lerpInto(out, colorB, ShaderMath.smoothstep(0f, 0.3f, lavaValue) * 0.92f);
                ShaderMath.lerpInto(out, endColor, ShaderMath.smoothstep(0.2f, 0.62f, lavaValue));
                ShaderMath.lerpInto(out, colorC, ShaderMath.smoothstep(0.6f, 1.15f, lavaValue));
                ShaderMath.lerpInto(out, WHITE, ShaderMath.smoothstep(1.2f, 1.9f, lavaValue) * 0.7f);
            }
            ShaderMath.addScaled(out, colorB, (1f - depth) * (1f - depth) * 0.25f + ShaderMath.smoothstep(-0.5f, 0f, lavaValue) * 0.18f);
            for (int i = 0; i < bumpCount; i++) { // rising embers
                float dx = x - bumps[i * 4];
                float dy = y - bumps[i * 4 + 1];
                float size = bumps[i * 4 + 2];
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
        protected void onSetup(int start, int end) {
            layerA = ShaderMath.scaleVec(startColor, 0.45f);
            layerB = ShaderMath.adjustHsv(end, 0.36f, 0.9f, 1f);
            layerC = ShaderMath.scaleVec(startColor, 0.3f);
            layerD = ShaderMath.lerpVec(startColor, WHITE, 0.55f);
        }

        private void drawTiles(float x, float y, float[] out) {
            ShaderMath.copyVec3(out, layerA);
            ShaderMath.lerpInto(out, startColor, ShaderMath.smoothstep(0f, 1.1f, y));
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
                if (surface < -0.012f || surface > bandWidths[layer] * 1.7f) continue;
                float streak = 0.5f + 0.5f * ShaderMath.gradientNoise2(x * 22f + layer * 9f + ShaderMath.sinLookup(amount * 0.012f + layer) * 1.5f, amount * 0.013f + layer * 5f);
                float shimmer = 0.75f + 0.25f * ShaderMath.gradientNoise2(x * 64f + layer * 3f, amount * 0.03f);
                float curtain = ShaderMath.clamp01(1f - surface / (bandWidths[layer] * (0.45f + 1.2f * streak)));
                float intensity = ShaderMath.smoothstep(-0.012f, 0.014f, surface) * curtain * curtain * shimmer * bandGains[layer] * (0.55f + 0.45f * streak);
                float hint = ShaderMath.smoothstep(0f, bandWidths[layer] * 0.9f, surface);
                out[0] += ShaderMath.mix(endColor[0], layerB[0], hint) * intensity;
                out[1] += ShaderMath.mix(endColor[1], layerB[1], hint) * intensity;
                out[2] += ShaderMath.mix(endColor[2], layerB[2], hint) * intensity;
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
                float slope = (profile(x + 0.012f) - profile(x - 0.012f)) / 0.024f;
                float granularity = ShaderMath.gradientNoise2(x * 34f, (y - ridge) * 16f) * 0.6f + ShaderMath.gradientNoise2(x * 90f, y * 40f) * 0.25f;
                float shadow = ShaderMath.smoothstep(0.1f * (0.75f + 0.45f * granularity), 0.025f * (1f + granularity), y - ridge) * (0.45f + 0.55f * ShaderMath.smoothstep(-0.9f, 1.1f, slope));
                scratch[0] = ShaderMath.mix(layerC[0], layerD[0] * 0.42f + endColor[0] * 0.16f, shadow);
                scratch[1] = ShaderMath.mix(layerC[1], layerD[1] * 0.42f + endColor[1] * 0.16f, shadow);
                scratch[2] = ShaderMath.mix(layerC[2], layerD[2] * 0.42f + endColor[2] * 0.16f, shadow);
                ShaderMath.lerpInto(out, scratch, surface);
            }
            float spacing = 0.034f;
            int mound = (int) Math.floor(x / spacing);
            float frontline = ShaderMath.edgeFalloff(1.2080001f - y, invWidth);
            for (int dx = mound - 1; dx <= mound + 1; dx++) {
                float baseX = (dx + 0.5f + (ShaderMath.hashUnit(dx, 4) - 0.5f) * 0.6f) * spacing;
                float height = 0.05f + 0.07f * ShaderMath.hashUnit(dx, 8);
                float along = (1.212f - y) / height;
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
                drawSurface(x + stir * 0.014f * (0.3f + flare), Math.max(0.01f, horizonY - under * 1.25f + stir * 0.03f * (0.3f + flare)), out);
                ShaderMath.scaleInPlace(out, 0.8f - 0.3f * flare);
                ShaderMath.addScaled(out, endColor, Math.max(0f, stir) * 0.05f);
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
        private int cachedStart;
        private int cachedEnd;
        private float blend;

        private float flashX;
        private float flashY;
        private float flashX0;
        private float flashY0;
        private float flashStrength;
        private final float[] flashOut = new float[1];
        private final float[] tmpRgb = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            tintBase = ShaderMath.scaleVec(startColor, 0.2f);
            tintX = ShaderMath.adjustHsv(start, 0f, 1f, 2.6f);
            tintY = ShaderMath.adjustHsv(end, 0f, 1f, 1f);
            tintZ = ShaderMath.adjustHsv(end, -0.2f, 0.85f, 0.95f);

            int cell = (int) Math.floor(amount / cellSize);
            blend = amount / cellSize - cell;
            int area = this.width * this.height * 3;
            // Any change of buffer length, of the setup size or of the colours discards both
            // buffers, so stale frames are never blended across a resize or a recolour.
            boolean resized = bufferCur == null || bufferCur.length != area || cachedW != this.width || cachedH != this.height
                    || cachedStart != start || cachedEnd != end;
            if (resized) {
                bufferCur = new float[area];
                bufferNext = new float[area];
            }
            if (resized || cell != cachedCell) {
                if (!resized && cell == cachedCell + 1) {
                    float[] spare = bufferCur;
                    bufferCur = bufferNext;
                    bufferNext = spare;
                } else {
                    fillNoise(bufferCur, cell);
                }
                fillNoise(bufferNext, cell + 1);
                cachedCell = cell;
                cachedW = this.width;
                cachedH = this.height;
                cachedStart = start;
                cachedEnd = end;
            }

            int cycle = (int) Math.floor(amount / period);
            float sweep = amount - cycle * period;
            flashStrength = sweep < pulseWidth ? ShaderMath.sin(sweep / pulseWidth * (float) Math.PI) : 0f;
            if (flashStrength > 0f) {
                float originX = 0.1f + 0.6f * ShaderMath.hashUnit(cycle, 1);
                float originY = 0.1f + 0.7f * ShaderMath.hashUnit(cycle, 2);
                float progress = sweep / pulseWidth;
                flashX = originX + 0.5f * progress;
                flashY = originY + 0.32f * progress;
                flashX0 = flashX - 0.16f;
                flashY0 = flashY - 0.1f;
            }
        }

        /**
         * This writes row-major RGB triples at (row * width + col) * 3, the same layout sample
         * reads. It also overwrites the shared tmpRgb scratch.
         */
        private void fillNoise(float[] buffer, int cell) {
            float shift = cell * 0.045f;
            for (int row = 0; row < this.height; row++) {
                for (int col = 0; col < this.width; col++) {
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
                    int at = (row * this.width + col) * 3;
                    buffer[at] = tmpRgb[0];
                    buffer[at + 1] = tmpRgb[1];
                    buffer[at + 2] = tmpRgb[2];
                }
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            int row = Math.min(this.height - 1, (int) (y / invWidth));
            int col = Math.min(this.width - 1, (int) (x / invWidth));
            int at = (row * this.width + col) * 3;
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
            for (int gy = gridY - 1; gy <= gridY + 1; gy++) {
                for (int gx = gridX - 1; gx <= gridX + 1; gx++) {
                    if (ShaderMath.hashUnit(gx + 31, gy + 17) >= 0.32f) continue;
                    float fx = Math.abs(x - (gx + 0.2f + 0.6f * ShaderMath.hashUnit(gx + 3, gy + 1)) / 4f);
                    float fy = Math.abs(y - (gy + 0.2f + 0.6f * ShaderMath.hashUnit(gx + 5, gy + 2)) / 4f);
                    if (fx > 0.12f || fy > 0.12f) continue;
                    float size = 0.5f + 0.7f * ShaderMath.hashUnit(gy + 11, gx);
                    float pulse = 0.8f + 0.2f * ShaderMath.sinLookup(amount * 0.07f + gx * 3.1f + gy * 1.7f);
                    float point = ShaderMath.length2(fx, fy) * 70f / size;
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
                float d = ShaderMath.segmentDistance(x, y, flashX0, flashY0, flashX, flashY, flashOut) * 220f;
                ShaderMath.addScaled(out, WHITE, flashStrength * flashOut[0] * flashOut[0] * 1.2f / (1f + d * d));
            }
            CosmeticShaders.applyVignette(x, y, out, 0.3f);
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
            float distance = ShaderMath.length2(gx - cx - 0.25f - 0.5f * ShaderMath.hashUnit(cx + 5, cy), gy - cy - 0.25f - 0.5f * ShaderMath.hashUnit(cx, cy + 7));
            float size = 0.06f + 0.15f * CosmeticShaders.square(ShaderMath.hashUnit(cx + 1, cy + 2));
            ShaderMath.addScaled(out, WHITE, ShaderMath.smoothstep(size, size * 0.3f, distance) * (0.35f + 0.65f * ShaderMath.hashUnit(cx + 3, cy + 4)));
        }
    }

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
        private final float[] scratch = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            rimColor = ShaderMath.lerpVec(BLACK, WHITE, 0.80f);
            coolColor = ShaderMath.adjustHsv(end, -0.05f, 1.15f, 0.50f);
            waveOffset  = amount * 0.05f;
            waveOffset2 = amount * 0.031f;

            if (cache.ensureBuffer(width, height, start, end, 3)) {
                float[] baseBg = ShaderMath.scaleVec(WHITE, 0.60f);
                float[] accent = ShaderMath.adjustHsv(start, 0.05f, 0.9f, 5.00f);
                float[] texel = new float[3];

                for (int py = 0; py < height; py++) {
                    for (int px = 0; px < width; px++) {
                        float u = (px + 0.5f) * invWidth;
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

            float dx = (px - HALF) / RING_A;
            float dy = (py - CENTER_Y) / RING_A;
            float radius = ShaderMath.length2(dx, dy);

            if (radius < 6.5f) {
                float rx  =  dx * COS_ROT + dy * SIN_ROT;
                float ry  = -dx * SIN_ROT + dy * COS_ROT;

                ShaderMath.addScaled(rgb, BLACK, 0.22f * ShaderMath.exp(-radius * 0.7f));

                float diskR     = ShaderMath.length2(rx, ry / RING_B);
                // Sides are drawn in two passes. The ry < 0 half goes in before the shadow scaling
                // below, so the shadow darkens it. The ry >= 0 half is added after the shadow and
                // photon ring, so it stays in front of them.
                float diskAngle = (float) Math.atan2(ry / RING_B, rx);
                float beaming   = 1f - 0.45f * rx / Math.max(diskR, 0.01f);
                if (ry < 0f) {
                    float bright = rimLight(diskR, diskAngle) * beaming;
                    if (bright > 0f) ShaderMath.addScaled(rgb, scratch, bright * 1.5f);
                }

                float uy   = ry / Math.max(radius, 0.01f);
                float bend = 1f + (uy < 0f ? 1.05f * ShaderMath.pow(-uy, 0.75f)
                        : 0.42f * ShaderMath.pow(uy, 0.90f));
                if (radius < bend && radius > 0.9f) {
                    float along  = (radius - 1f) / Math.max(bend - 1f, 0.02f);
                    float lensed = rimLight(1.3f + 3.0f * ShaderMath.clamp01(along), (float) Math.atan2(dy, dx))
                            * (1f - 0.40f * rx / Math.max(radius, 0.01f));
                    ShaderMath.addScaled(rgb, scratch, lensed * 2.1f);
                }

                ShaderMath.scaleInPlace(rgb, 1f - ShaderMath.edgeFalloff(radius - 1f, invWidth / RING_A * 1.5f));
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
        protected void onSetup(int start, int end) {
            baseColor   = ShaderMath.adjustHsv(start,  0.02f, 1.1f, 0.4f);
            shadedColor = ShaderMath.adjustHsv(start, -0.03f, 0.85f, 1.35f);
            spin = amount * 0.012f;
        }

        /** Half petal width at arc length u, or negative outside the silhouette. */
        private static float petalWidth(float u) {
            if (u > 1f || u < -0.74f) return -1f;
            return u > 0.50f
                    ? 0.21f * (float) Math.sqrt(1f - square((u - 0.5f) / 0.5f))
                    : 0.21f * (0.2f + 0.8f * ShaderMath.smoothstep(-0.74f, 0.3f, u));
        }

        private void shadePetal(int which, float along, float side, float[] rgb) {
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
            if (r > p[2] + invWidth * 2f) return;
            float d = (float) Math.atan2(oy, ox) - p[3];
            d -= TAO * Math.round(d / TAO);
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
            ShaderMath.addScaled(rgb, WHITE, 0.05f * ShaderMath.TileNoise.sampleTile(
                    px * 1.5f + amount * 0.002f, py * 1.5f - amount * 0.0013f));

            float dx = px - HALF, dy = py - CENTER_Y;
            float r = ShaderMath.length2(dx, dy);
            float a = (float) Math.atan2(dy, dx);
            for (int which = 0; which < 2; which++) {
                float local = a - spin - which * 3.1415927f;
                local -= TAO * Math.round(local / TAO);
                float along = local * PETAL_MAX_R / PETAL_LEN;
                if (Math.abs(along) < 1.4f) {
                    float breathe = 0.045f * ShaderMath.sinLookup(amount * 0.3f - along * 2.4f + which * 2f)
                            * square(ShaderMath.clamp01(0.55f - along * 0.5f));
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
                float t = ((amount * 0.011f) + bead / 3f) % 1f;
                float d = Math.abs(ShaderMath.length2(px - CIRCLES[bead][0], py - CIRCLES[bead][1]) - t * 0.34f);
                ShaderMath.addScaled(rgb, WHITE, 0.30f * (1f - t) * ShaderMath.smoothstep(0.012f, 0f, d));
            }

            for (float[] petal : PETALS) drawSpoke(px, py, petal, rgb);
            float hx = px - 0.83f, hy = py - 1.39f;
            float hubR = ShaderMath.length2(hx, hy);
            if (hubR < 0.10f) {
                for (int ring = 0; ring < 2; ring++) {
                    float petLen = ring == 0 ? 0.085f : 0.055f;
                    for (int p = 0; p < 6; p++) {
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

    static final class DragonEyeScene extends ShaderMath.PixelShader {
        private static final float CENTER_X = 0.50f;
        private static final float CENTER_Y = 0.78f;
        private static final float COS_ROT = (float) Math.cos(-0.16);
        private static final float SIN_ROT = (float) Math.sin(-0.16);
        private static final float RADIUS = 0.47f;
        private static final float QUARTER = 0.25f;
        private static final float IRIS_RADIUS = 0.275f;
        private static final float RIM_HALF_WIDTH = 0.235f;

        private static float upperLid(float x) {
            return QUARTER * ShaderMath.pow(Math.max(0.0f, 1.0f - square(x / RADIUS)), 0.75f);
        }

        private static float lowerLid(float x) {
            return 0.18f * ShaderMath.pow(Math.max(0.0f, 1.0f - square(x / RADIUS)), 0.9f);
        }

        private float[] baseColor;
        private float[] accentColor;
        private float wobble;
        private float pulse;
        private final BufferCache buffer = new BufferCache();
        private final float[] scratch = new float[3];
        private final int[] cellCoords = new int[2];

        @Override
        protected void onSetup(int start, int end) {
            baseColor = ShaderMath.lerpVec(endColor, WHITE, 0.60f);
            accentColor = ShaderMath.adjustHsv(end, -0.07f, 1.15f, 0.4f);
            wobble = 0.020f + 0.034f * (0.5f + 0.5f * ShaderMath.sinLookup(amount * 0.035f));
            pulse = ShaderMath.sinLookup(amount * 0.06f);

            if (buffer.ensureBuffer(width, height, start, end, 4)) {
                float[] pixel = new float[4];
                float[] shade = ShaderMath.scaleVec(startColor, 0.16f);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        float x = (col + 0.5f) * invWidth;
                        float y = (row + 0.5f) * invWidth;
                        // rotate into the eye's local frame
                        float rx = (x - CENTER_X) * COS_ROT + (y - CENTER_Y) * SIN_ROT;
                        float ry = -(x - CENTER_X) * SIN_ROT + (y - CENTER_Y) * COS_ROT;
                        float body = Math.min(ry + upperLid(rx), lowerLid(rx) - ry);
                        float cell = ShaderMath.voronoi(x * 8.5f + 0.3f, y * 8.5f, cellCoords);
                        ShaderMath.scaleInto(pixel, startColor,
                                (0.5f + 0.6f * ShaderMath.hashUnit(cellCoords[0], cellCoords[1]))
                                        * (0.5f + 0.85f * ShaderMath.smoothstep(0.0f, 0.3f, cell)));
                        ShaderMath.scaleInPlace(pixel, ShaderMath.smoothstep(0.0f, 0.045f, cell)
                                * (0.95f + 0.1f * ShaderMath.gradientNoise2(x * 40, y * 40)));
                        ShaderMath.scaleInPlace(pixel, 1.15f - 0.5f * ShaderMath.smoothstep(0, 1, x * 0.4f + y / 1.6f * 0.6f));
                        ShaderMath.scaleInPlace(pixel, 1.0f - 0.5f * ShaderMath.smoothstep(0.2f, 0.02f, -body)
                                * (ry < 0 ? 1.0f : 0.5f));
                        ShaderMath.lerpInto(pixel, shade, ShaderMath.smoothstep(0.055f, 0.010f, -body));
                        if (ry > 0) {
                            ShaderMath.addScaled(pixel, WHITE, 0.07f * ShaderMath.smoothstep(0.012f, 0.004f, Math.abs(body + 0.014f)));
                        }
                        // the alpha channel stores the signed shape distance
                        pixel[3] = body;
                        System.arraycopy(pixel, 0, buffer.buffer, (row * width + col) * 4, 4);
                    }
                }
            }
        }

        @Override
        void sample(float x, float y, float[] rgb) {
            int index = (Math.min(height - 1, (int) (y / invWidth)) * width
                    + Math.min(width - 1, (int) (x / invWidth))) * 4;
            rgb[0] = buffer.buffer[index];
            rgb[1] = buffer.buffer[index + 1];
            rgb[2] = buffer.buffer[index + 2];
            float alpha = buffer.buffer[index + 3];
            float rx = (x - CENTER_X) * COS_ROT + (y - CENTER_Y) * SIN_ROT;
            float ry = -(x - CENTER_X) * SIN_ROT + (y - CENTER_Y) * COS_ROT;
            ShaderMath.addScaled(rgb, endColor,
                    (0.20f + 0.05f * pulse) * ShaderMath.exp(-ShaderMath.length2(rx, ry * 1.5f) * 4.5f));
            float edge = ShaderMath.edgeFalloff(-alpha, invWidth * 1.3f);
            if (edge > 0) {
                float len = ShaderMath.length2(rx, ry);
                float norm = len / IRIS_RADIUS;
                if (norm < 1.0f) {
                    float nx = rx / Math.max(len, 0.0001f);
                    float ny = ry / Math.max(len, 0.0001f);
                    float glowA = 0.5f + 0.5f
                            * ShaderMath.gradientNoise3(nx * 5 + 9, ny * 5, len * 7);
                    float glowB = 0.82f + 0.18f
                            * ShaderMath.gradientNoise3(nx * 16, ny * 16, len * 3 + 4);
                    ShaderMath.copyVec3(scratch, baseColor);
                    ShaderMath.lerpInto(scratch, endColor,
                            ShaderMath.smoothstep(0.12f, 0.55f, norm));
                    ShaderMath.lerpInto(scratch, accentColor,
                            ShaderMath.smoothstep(0.5f, 1.0f, norm));
                    ShaderMath.scaleInPlace(scratch, (0.5f + 0.8f * glowA) * glowB
                            * (1.0f + 0.10f * pulse)
                            * (1.0f - 0.78f * ShaderMath.smoothstep(0.84f, 1.0f, norm)));
                } else {
                    ShaderMath.scaleInto(scratch, accentColor, 0.22f);
                }
                float tilt = Math.abs(ry) < RIM_HALF_WIDTH
                        ? Math.abs(rx) - wobble * (1.0f - square(ry / RIM_HALF_WIDTH))
                        : 1.0f;
                ShaderMath.scaleInPlace(scratch,
                        1.0f - 0.55f * ShaderMath.smoothstep(0.035f, 0.0f, tilt));
                ShaderMath.lerpInto(scratch, BLACK,
                        ShaderMath.edgeFalloff(tilt, invWidth * 1.5f));
                // Shades the upper part of the eye under the upper lid. Where ry + upperLid(rx) is
                // 0 the factor is 0.4, and it reaches 1 by 0.15.
                ShaderMath.scaleInPlace(scratch,
                        0.4f + 0.6f * ShaderMath.smoothstep(0.0f, 0.15f, ry + upperLid(rx)));
                ShaderMath.addScaled(scratch, WHITE, 0.95f
                        * ShaderMath.edgeFalloff(
                                ShaderMath.length2(rx + 0.105f, (ry + 0.085f) * 1.3f) - 0.040f,
                                invWidth * 1.5f));
                ShaderMath.addScaled(scratch, WHITE, 0.60f
                        * ShaderMath.edgeFalloff(
                                ShaderMath.length2(rx - 0.085f, ry - 0.060f) - 0.014f,
                                invWidth * 1.5f));
                ShaderMath.lerpInto(rgb, scratch, edge);
            }
            CosmeticShaders.applyVignette(x, y, rgb, 0.35f);
        }
    }

    static final class BlobShader extends ShaderMath.PixelShader {
        private static final float CENTER_X = 0.54f;
        private static final float CENTER_Y = 0.58f;
        private static final float RADIUS = 0.31f;

        private static float ridgeHeight(float x) {
            return 1.27f - 0.085f * ShaderMath.sin(x * 2.6f + 0.4f)
                    - 0.020f * ShaderMath.gradientNoise2(x * 7, 2);
        }

        private float shapeDistance(float x, float y) {
            float edge = ShaderMath.edgeFalloff(ridgeHeight(x)
                    - 0.014f * Math.max(0.0f, ShaderMath.gradientNoise2(x * 90, 5)) - y, invWidth * 1.2f);
            if (x < 0.5f && y > 0.36f) {
                for (float[] ridge : RIDGE_TABLE) {
                    edge = Math.max(edge,
                            ShaderMath.edgeFalloff(ShaderMath.segmentDistance(x, y,
                                    ridge[0], ridge[1], ridge[2], ridge[3], out) - ShaderMath.mix(ridge[4], ridge[5], out[0]),
                                    invWidth * 1.2f));
                }
            }
            float shifted = x - 0.74f + (y - 1.14f) * 0.14f;
            return Math.max(Math.max(edge, ShaderMath.edgeFalloff(Math.min(
                    ShaderMath.boxSdf(shifted, y, 0, 1.14f, 0.009f, 0.10f, 0),
                    ShaderMath.boxSdf(shifted, y, 0, 1.09f, 0.036f, 0.009f, 0)), invWidth * 1.2f)),
                    ShaderMath.edgeFalloff(Math.min(
                            ShaderMath.boxSdf(x, y, 0.90f, 1.20f, 0.007f, 0.075f, 0),
                            ShaderMath.boxSdf(x, y, 0.90f, 1.165f, 0.028f, 0.007f, 0)), invWidth * 1.2f));
        }

        private float[] tint;

        @Override
        protected void onSetup(int start, int end) {
            tint = ShaderMath.scaleVec(startColor, 0.55f);
            for (int layer = 0; layer < LAYER_COUNT; layer++) {
                float phase = amount * (0.007f + 0.002f * layer) + layer * 1.9f;
                ridges[layer * 3] = 0.52f + (0.30f + 0.04f * layer) * ShaderMath.sinLookup(phase * 0.9f + layer);
                ridges[layer * 3 + 1] = 0.46f + 0.20f * ShaderMath.sinLookup(phase * 1.3f + layer * 2.0f) + 0.07f * layer;
                ridges[layer * 3 + 2] = ShaderMath.sinLookup(amount * 0.6f + layer * 1.3f);
            }
            if (buffer.ensureBuffer(width, height, start, end, 4)) {
                float[] pixel = new float[4];
                float[] rimColor = ShaderMath.scaleVec(endColor, 0.5f);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        float x = (col + 0.5f) * invWidth;
                        float y = (row + 0.5f) * invWidth;
                        ShaderMath.scaleInto(pixel, startColor, 0.75f);
                        ShaderMath.lerpInto(pixel, endColor, 0.14f * ShaderMath.smoothstep(0.5f, 1.3f, y));
                        CosmeticShaders.drawBump(x, y, 36.0f, 0.20f, pixel);
                        float u = (x - CENTER_X) / RADIUS;
                        float v = (y - CENTER_Y) / RADIUS;
                        float r2 = ShaderMath.length2(u, v);
                        ShaderMath.addScaled(pixel, endColor, 0.5f * ShaderMath.exp(-Math.max(0.0f, r2 - 1.0f) * 3.2f));
                        float edge = ShaderMath.edgeFalloff((r2 - 1.0f) * RADIUS, invWidth * 1.3f);
                        if (edge > 0) {
                            float hb = ShaderMath.fbm2(u * 1.9f + 3.0f, v * 1.9f + 1.0f, 3);
                            float shade = 0.72f + 0.38f * (float) Math.sqrt(Math.max(0.0f, 1.0f - r2 * r2));
                            float[] lit = { endColor[0] * 1.25f, endColor[1] * 1.25f + 0.03f, endColor[2] * 1.25f + 0.02f };
                            float blend = ShaderMath.smoothstep(0.0f, 0.45f, -hb);
                            pixel[0] += ((lit[0] * (1 - blend) + rimColor[0] * blend) * shade - pixel[0]) * edge;
                            pixel[1] += ((lit[1] * (1 - blend) + rimColor[1] * blend) * shade - pixel[1]) * edge;
                            pixel[2] += ((lit[2] * (1 - blend) + rimColor[2] * blend) * shade - pixel[2]) * edge;
                        }
                        pixel[3] = shapeDistance(x, y);
                        System.arraycopy(pixel, 0, buffer.buffer, (row * width + col) * 4, 4);
                    }
                }
            }
        }

        private float petalDistance(float x, float y, float cx, float cy, float size, float lean) {
            if (Math.abs(x - cx) > size * 1.15f || Math.abs(y - cy) > size * 0.90f) {
                return 0.0f;
            }
            float edge = ShaderMath.edgeFalloff(ShaderMath.ellipseSdf(x, y, cx, cy,
                    size * 0.11f, size * 0.20f), invWidth * 1.2f);
            for (int side = -1; side <= 1; side += 2) {
                edge = Math.max(edge, ShaderMath.edgeFalloff(ShaderMath.quadraticBezierDistance(
                        x, y, cx, cy, cx + side * size * 0.50f, cy - size * (0.30f + 0.40f * lean),
                        cx + side * size, cy + size * (0.05f - 0.35f * lean), 6, out)
                        - ShaderMath.mix(0.160f, 0.030f, out[0]) * size, invWidth * 1.2f));
            }
            return edge;
        }

        private final float[] ridges = new float[LAYER_COUNT * 3];

        @Override
        void sample(float x, float y, float[] rgb) {
            int index = (Math.min(height - 1, (int) (y / invWidth)) * width
                    + Math.min(width - 1, (int) (x / invWidth))) * 4;
            rgb[0] = buffer.buffer[index];
            rgb[1] = buffer.buffer[index + 1];
            rgb[2] = buffer.buffer[index + 2];
            if (y < 1.25f) {
                float hb = ShaderMath.fbm2(x * 2.1f + amount * 0.004f, y * 5 + 7, 3);
                float envelope = Math.max(
                        ShaderMath.smoothstep(0.20f, 0.34f, y) * ShaderMath.smoothstep(0.52f, 0.38f, y),
                        0.8f * ShaderMath.smoothstep(0.72f, 0.84f, y) * ShaderMath.smoothstep(1.02f, 0.9f, y));
                float band = ShaderMath.smoothstep(0.05f, 0.5f, hb) * envelope;
                if (band > 0) {
                    float glow = ShaderMath.exp(-ShaderMath.length2(x - CENTER_X, y - CENTER_Y) * 2.4f)
                            * ShaderMath.smoothstep(0.5f, 0.05f, hb);
                    ShaderMath.lerpInto(rgb, tint, 0.85f * band);
                    ShaderMath.addScaled(rgb, endColor, 0.35f * band * glow);
                }
            }
            float d = buffer.buffer[index + 3];
            for (int layer = 0; layer < LAYER_COUNT; layer++) {
                d = Math.max(d,
                        petalDistance(x, y, ridges[layer * 3], ridges[layer * 3 + 1],
                                0.050f - 0.005f * layer, ridges[layer * 3 + 2]));
            }
            ShaderMath.scaleInPlace(rgb, 1.0f - 0.96f * d);
            CosmeticShaders.applyVignette(x, y, rgb, 0.30f);
        }

        private static final float[][] RIDGE_TABLE = {{0.185f,1.30f,0.215f,0.96f,0.036f,0.026f},{0.215f,0.96f,0.200f,0.74f,0.026f,0.017f},
                {0.212f,1.00f,0.330f,0.86f,0.016f,0.011f},{0.330f,0.86f,0.400f,0.70f,0.011f,0.004f},{0.330f,0.86f,0.450f,0.83f,0.008f,0.003f},
                {0.205f,0.86f,0.080f,0.72f,0.015f,0.009f},{0.080f,0.72f,0.030f,0.57f,0.009f,0.003f},{0.080f,0.72f,0.000f,0.70f,0.007f,0.003f},
                {0.200f,0.74f,0.270f,0.60f,0.015f,0.009f},{0.270f,0.60f,0.360f,0.50f,0.009f,0.004f},{0.270f,0.60f,0.240f,0.45f,0.007f,0.003f},
                {0.360f,0.50f,0.450f,0.47f,0.005f,0.002f},{0.360f,0.50f,0.380f,0.40f,0.004f,0.002f},{0.200f,0.74f,0.140f,0.58f,0.012f,0.007f},
                {0.140f,0.58f,0.170f,0.43f,0.007f,0.003f},{0.140f,0.58f,0.060f,0.47f,0.006f,0.002f}};
        private static final int LAYER_COUNT = 5;

        private final BufferCache buffer = new BufferCache();
        private final float[] out = new float[2];
    }

    static final class HorizonShader extends ShaderMath.PixelShader {
        private static final float HORIZON = 1.02f;
        private static final float MIDDLE = 0.50f;
        private static final float SUN_Y = 0.84f;
        private static final float SUN_RADIUS = 0.17f;

        private float[] skyColor;
        private float[] hillColor;
        private float[] treeColor;
        private float[] grassColor;
        private float[] trunkColor;
        private float[] waterColor;
        private final float[] distBuf = new float[2];

        @Override
        protected void onSetup(int start, int end) {
            skyColor = ShaderMath.adjustHsv(start, -0.22f, 0.95f, 0.32f);
            hillColor = ShaderMath.adjustHsv(start, 0.07f, 0.95f, 1.5f);
            treeColor = ShaderMath.lerpVec(hillColor, WHITE, 0.72f);
            grassColor = ShaderMath.lerpVec(skyColor, startColor, 0.42f);
            trunkColor = ShaderMath.lerpVec(startColor, WHITE, 0.72f);
            waterColor = ShaderMath.scaleVec(endColor, 0.62f);
        }

        private float strokeDistance(float x, float y) {
            float abs = Math.abs(x - MIDDLE);
            float outer = Math.max(
                    Math.abs(abs - 0.19f - 0.03f * (y - 0.52f)) - 0.023f, 0.52f - y);
            float bowl = Math.max(
                    Math.abs(y - MIDDLE + 0.36f * abs * abs) - 0.024f, abs - 0.335f);
            float crest = Math.max(Math.abs(y - 0.615f) - 0.015f, abs - 0.265f);
            float band = Math.max(Math.abs(y - 0.56f) - 0.045f, abs - 0.020f);
            return ShaderMath.edgeFalloff(Math.min(Math.min(outer, bowl),
                    Math.min(crest, band)), invWidth * 1.2f);
        }

        private void paintScene(float x, float y, float[] rgb) {
            float fade = y / HORIZON;
            ShaderMath.copyVec3(rgb, skyColor);
            ShaderMath.lerpInto(rgb, startColor, ShaderMath.smoothstep(0.0f, 0.62f, fade));
            ShaderMath.lerpInto(rgb, hillColor, ShaderMath.smoothstep(0.5f, 1.0f, fade));
            float hb = ShaderMath.fbm2(x * 1.4f + 2.0f, y * 9 + 0, 3);
            ShaderMath.lerpInto(rgb, treeColor, 0.40f
                    * ShaderMath.smoothstep(0.15f, 0.60f, hb)
                    * ShaderMath.smoothstep(0.10f, 0.50f, fade)
                    * ShaderMath.smoothstep(1.0f, 0.8f, fade));
            float r2 = ShaderMath.length2(x - MIDDLE, y - SUN_Y);
            ShaderMath.addScaled(rgb, treeColor, 0.55f * ShaderMath.exp(-r2 * 3.6f));
            ShaderMath.lerpInto(rgb, treeColor, ShaderMath.edgeFalloff(r2 - SUN_RADIUS,
                    invWidth * 1.5f));
            float edge = ShaderMath.edgeFalloff(
                    -(y - 0.64f - Math.abs(x - 0.78f) * 1.15f
                            + 0.016f * ShaderMath.gradientNoise2(x * 16, 3)), invWidth * 1.5f);
            if (edge > 0) {
                ShaderMath.lerpInto(rgb, grassColor, edge);
                float trunkTop = 0.735f + 0.03f * ShaderMath.gradientNoise2(x * 38, 9)
                        + 0.05f * Math.max(0.0f, ShaderMath.gradientNoise2(x * 21, 5));
                ShaderMath.lerpInto(rgb, trunkColor, edge * ShaderMath.edgeFalloff(y - trunkTop,
                        invWidth * 2.0f));
            }
            ShaderMath.scaleInPlace(rgb, 1.0f - 0.75f * Math.max(
                    CosmeticShaders.hillHeight(x, y, 0.20f, 0.30f, 0.045f, invWidth, distBuf),
                    Math.max(CosmeticShaders.hillHeight(x, y, 0.30f, 0.24f, 0.034f, invWidth, distBuf),
                            CosmeticShaders.hillHeight(x, y, 0.13f, 0.40f, 0.030f, invWidth, distBuf))));
            float stroke = strokeDistance(x, y);
            if (stroke > 0) {
                float abs = Math.abs(x - MIDDLE);
                float shine = 0.8f + 0.5f * ShaderMath.smoothstep(0.45f, 0.0f, r2)
                        + 0.06f * ShaderMath.gradientNoise2(x * 60, y * 8);
                float mask = y < 0.492f - 0.36f * abs * abs || y > 0.97499996f ? 0.12f : 1.0f;
                rgb[0] += (waterColor[0] * shine * mask - rgb[0]) * stroke;
                rgb[1] += (waterColor[1] * shine * mask - rgb[1]) * stroke;
                rgb[2] += (waterColor[2] * shine * mask - rgb[2]) * stroke;
            }
        }

        @Override
        void sample(float x, float y, float[] rgb) {
            if (y <= HORIZON) {
                paintScene(x, y, rgb);
            } else {
                // below the horizon: a rippled, darkened reflection of the scene
                float below = y - HORIZON;
                float grain = ShaderMath.gradientNoise2(x * 5, y * 70);
                paintScene(x + 0.014f * grain * ShaderMath.smoothstep(0.0f, 0.3f, below)
                        + 0.004f * ShaderMath.sin(y * 120f), HORIZON - below * 0.92f, rgb);
                ShaderMath.scaleInPlace(rgb, 0.78f - 0.25f * below);
                ShaderMath.lerpInto(rgb, skyColor, 0.22f + 0.30f * below);
                ShaderMath.addScaled(rgb, treeColor, 0.50f
                        * ShaderMath.smoothstep(0.35f, 0.90f, grain)
                        * ShaderMath.exp(-Math.abs(x - MIDDLE) * 7.0f)
                        * ShaderMath.smoothstep(0.6f, 0.0f, below));
                ShaderMath.scaleInPlace(rgb, 1.0f - 0.30f * ShaderMath.smoothstep(0.012f, 0.0f, below));
            }
            CosmeticShaders.applyVignette(x, y, rgb, 0.28f);
        }
    }

	/**
	 * City skyline scene: three seeded skyline layers with lit windows over a sky
	 * gradient and glowing line shapes, a wavy reflection below {@code SPLIT_Y}
	 * and falling rain streaks. The static part is baked once per appearance; the
	 * reflection and rain animate live.
	 */
	static final class CityScene extends ShaderMath.PixelShader {
		private static float buildingHeight(int layer, float u, float[] cell) {
			float scale = layer == 0 ? 0.085f : layer == 1 ? 0.125f : 0.19f;
			float t = u / scale + layer * 7.3f + 0.4f;
			float i = (float) Math.floor(t);
			cell[0] = i;
			cell[1] = t - i;
			float h = (layer == 0 ? 0.56f : layer == 1 ? 0.4f : 0.22f)
					+ (layer == 0 ? 0.4f : layer == 1 ? 0.3f : 0.26f)
					* ShaderMath.hashUnit((int) i, layer * 5 + 1);
			return cell[1] > 0.6f && ShaderMath.hashUnit((int) i, layer + 11) < 0.4f ? h - 0.05f : h;
		}

		private static float glowFalloff(float d) {
			return Math.max(ShaderMath.smoothstep(0.007f, 0.003f, d), 0.55f * ShaderMath.exp(-d * 34f));
		}

		private static final float SPLIT_Y = 1.3f;
		private static final float[] DEEP_COLOR = ShaderMath.unpackColor(0xFFD79A);
		private float[] MID_COLOR;

		private float brightness;
		private final BufferCache buffer = new BufferCache();
		private final float[] sample = new float[3];

		@Override
		protected void onSetup(int start, int end) {
			MID_COLOR = ShaderMath.adjustHsv(end, -0.33f, 1f, 1f);
			float roll = ShaderMath.hashUnit((int) (amount * 0.5f), 3);
			brightness = roll < 0.12f ? 0.25f : roll < 0.2f ? 0.7f : 1f;
			if (buffer.ensureBuffer(width, height, start, end, 4)) {
				float[] lit = new float[4];
				float[] cell = new float[2];
				float[] lowerSky = ShaderMath.lerpVec(startColor, endColor, 0.30f);
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						float u = (x + 0.5f) * invWidth;
						float v = (y + 0.5f) * invWidth;
						// sky gradient
						ShaderMath.scaleInto(lit, startColor, 0.60f);
						ShaderMath.lerpInto(lit, lowerSky, ShaderMath.smoothstep(0.0f, 1.15f, v));
						lit[3] = 0.0f;
						for (int layer = 0; layer < 3; layer++) {
							float roofY = SPLIT_Y - buildingHeight(layer, u, cell);
							if (v > roofY) {
								ShaderMath.scaleInto(lit, startColor, 0.50f - 0.15f * layer);
								ShaderMath.lerpInto(lit, lowerSky, 0.26f - 0.11f * layer);
								// window lights on a grid scaled per layer
								float wx = layer == 0 ? 52f : layer == 1 ? 34f : 22f;
								float wy = layer == 0 ? 4f : layer == 1 ? 5f : 6f;
								float tx = cell[1] * wy;
								float ty = (v - roofY) * wx;
								int txi = (int) tx;
								int tyi = (int) ty;
								float margin = Math.min(Math.min(tx - txi, txi + 1 - tx) - 0.2f,
										Math.min(ty - tyi, tyi + 1 - ty) - 0.28f);
								float hash = ShaderMath.hashUnit((int) cell[0] * 13 + txi + layer * 97, tyi);
								if (margin > 0.0f && cell[1] > 0.08f && cell[1] < 0.92f && hash < 0.30f) {
									ShaderMath.lerpInto(lit, hash < 0.20f ? DEEP_COLOR
											: hash < 0.26f ? MID_COLOR : endColor,
											ShaderMath.smoothstep(0.0f, 0.08f, margin) * (0.55f + 0.30f * layer));
								}
								// brighten the roof edge
								ShaderMath.scaleInPlace(lit,
										1.0f + 0.50f * ShaderMath.smoothstep(0.006f, 0.0f, v - roofY));
							} else if (layer < 2 && cell[1] > 0.47f && cell[1] < 0.53f && v > roofY - 0.07f
									&& ShaderMath.hashUnit((int) cell[0], layer + 21) < 0.30f) {
								// antenna line above some roofs
								ShaderMath.scaleInto(lit, startColor, 0.20f);
							}
						}
						// distances to the glowing line shapes
						float dPole = Math.abs(ShaderMath.boxSdf(u, v, 0.20f, 0.98f, 0.022f, 0.10f, 0.012f));
						float dStar = Math.abs(ShaderMath.length2(u - 0.76f, v - 0.92f) - 0.05f);
						float dLamp = ShaderMath.quadraticBezierDistance(
								u, v, 0.36f, 1.18f, 0.50f, 1.09f, 0.64f, 1.18f, 8, null);
						float dStreet = Math.abs(ShaderMath.boxSdf(u, v, 0.50f, 1.22f, 0.13f, 0.012f, 0.01f));
						ShaderMath.addScaled(lit, endColor, glowFalloff(dPole) * 1.30f);
						ShaderMath.addScaled(lit, WHITE, 0.60f * ShaderMath.smoothstep(0.006f, 0.002f, dPole));
						ShaderMath.addScaled(lit, MID_COLOR, glowFalloff(dLamp) * 1.20f);
						ShaderMath.addScaled(lit, WHITE, 0.60f * ShaderMath.smoothstep(0.006f, 0.002f, dLamp));
						ShaderMath.addScaled(lit, MID_COLOR, glowFalloff(dStar) * 1.20f);
						ShaderMath.addScaled(lit, WHITE, 0.60f * ShaderMath.smoothstep(0.006f, 0.002f, dStar));
						// alpha channel holds the glow that is scaled by brightness when sampled
						lit[3] = glowFalloff(dStreet);
						System.arraycopy(lit, 0, buffer.buffer, (y * width + x) * 4, 4);
					}
				}
			}
		}

		private void sampleBuffer(float x, float y, float[] rgb) {
			int tx = Math.max(0, Math.min(width - 1, (int) (x / invWidth)));
			int ty = Math.max(0, Math.min(height - 1, (int) (y / invWidth)));
			int base = (ty * width + tx) * 4;
			float g = buffer.buffer[base + 3] * brightness;
			rgb[0] = buffer.buffer[base] + endColor[0] * g * 1.3f + 0.5f * g * g;
			rgb[1] = buffer.buffer[base + 1] + endColor[1] * g * 1.3f + 0.5f * g * g;
			rgb[2] = buffer.buffer[base + 2] + endColor[2] * g * 1.3f + 0.5f * g * g;
		}

		@Override
		void sample(float x, float y, float[] rgb) {
			if (y <= SPLIT_Y) {
				sampleBuffer(x, y, rgb);
			} else {
				// reflection: sample the mirrored skyline with a wavy horizontal offset
				float wavePhase = y * 150f + x * 9f;
				float wave = 0.006f * ShaderMath.sinLookup(wavePhase)
						+ 0.010f * ShaderMath.gradientNoise2(x * 9f, y * 40f + amount * 0.05f);
				float dist = y - SPLIT_Y;
				float reflY = SPLIT_Y - dist * 1.5f;
				sampleBuffer(x + wave, reflY, rgb);
				sampleBuffer(x + wave, reflY - 0.03f, sample);
				rgb[0] = (rgb[0] + sample[0]) * 0.36f;
				rgb[1] = (rgb[1] + sample[1]) * 0.36f;
				rgb[2] = (rgb[2] + sample[2]) * 0.36f;
				// darken with distance from the split line and along the split line itself
				ShaderMath.scaleInPlace(rgb, 1.0f - 0.5f * dist / (1.6f - SPLIT_Y));
				ShaderMath.scaleInPlace(rgb, 1.0f - 0.5f * ShaderMath.smoothstep(0.012f, 0.0f, dist));
			}
			// falling rain streaks on slanted columns with per-column speed and offset
			float col = x * 46f + y * 6f;
			float cell = (float) Math.floor(col);
			float speed = 0.07f + 0.05f * ShaderMath.hashUnit((int) cell, 3);
			float drop = y * 2.4f - amount * speed + ShaderMath.hashUnit((int) cell, 9) * 7f;
			float t = drop - (float) Math.floor(drop);
			ShaderMath.addScaled(rgb, WHITE,
					0.100f * ShaderMath.smoothstep(0.82f, 1.0f, t)
							* ShaderMath.smoothstep(0.4f, 0.1f, Math.abs(col - cell - 0.5f)));
			CosmeticShaders.applyVignette(x, y, rgb, 0.30f);
		}
	}

	/**
	 * Sky gradient with a sheared drifting cloud band, a shaded shape in a
	 * rotated frame baked once per appearance, a periodic animated overlay on
	 * that shape and a few drifting glow particles.
	 */
	static final class LayeredScene extends ShaderMath.PixelShader {
		private static final int PARTICLE_COUNT = 5;
		// centre, scale and rotation of the frame the baked shape is drawn in
		private static final float CX = 0.45f;
		private static final float CY = 0.83f;
		private static final float RADIUS = 0.610f;
		private static final float COS_ROT = 0.8829f;
		private static final float SIN_ROT = 0.4695f;
		private static final float ZERO = 0.0f;

		private static float rotX(float px, float py) {
			float rx = (px - CX) * COS_ROT + (py - CY) * SIN_ROT;
			return rx / RADIUS;
		}

		private static float rotY(float px, float py) {
			float ry = (py - CY) * COS_ROT - (px - CX) * SIN_ROT;
			return ry / RADIUS;
		}

		private float[] bottomColor;
		private float[] topColor;
		private float strength;
		private float[] table;
		private long tableKey;
		private final float[] particles = new float[PARTICLE_COUNT * 3];

		@Override
		protected void onSetup(int start, int end) {
			// sky gradient colours
			bottomColor = ShaderMath.adjustHsv(start, 0.03f, 1.10f, 0.30f);
			topColor = ShaderMath.adjustHsv(start, -0.04f, 0.85f, 1.50f);
			// bake the shaded shape once per appearance
			long newKey = ((long) width << 48) ^ ((long) start << 24) ^ end;
			if (table == null || table.length != width * height * 4 || newKey != tableKey) {
				tableKey = newKey;
				table = new float[width * height * 4];
				float[] pixel = new float[4];
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						float px = rotX((x + 0.5f) * invWidth, (y + 0.5f) * invWidth);
						float py = rotY((x + 0.5f) * invWidth, (y + 0.5f) * invWidth);
						pixel[3] = PetShading.shadeFace(px, py, endColor, ZERO, invWidth / RADIUS, pixel);
						System.arraycopy(pixel, 0, table, (y * width + x) * 4, 4);
					}
				}
			}
			float cycle = amount % 104f;
			strength = ZERO + 1.0f * ShaderMath.smoothstep(0.0f, 2.0f, cycle)
					* ShaderMath.smoothstep(6.0f, 3.0f, cycle);
			for (int particle = 0; particle < PARTICLE_COUNT; particle++) {
				float offset = (ShaderMath.hashUnit(particle, 1)
						+ amount * (0.004f + 0.004f * ShaderMath.hashUnit(particle, 2))) % 1.0f;
				particles[particle * 3] = 0.08f + 0.84f * ShaderMath.hashUnit(particle, 3)
						+ 0.020f * ShaderMath.sin(offset * 22f + particle);
				particles[particle * 3 + 1] = 1.6f * (1.05f - offset * 1.15f);
				particles[particle * 3 + 2] = 0.012f + 0.02f * ShaderMath.hashUnit(particle, 4);
			}
		}

		@Override
		void sample(float x, float y, float[] rgb) {
			// vertical sky gradient
			float g = y / 1.6f;
			float gt = ShaderMath.smoothstep(0.0f, 1.0f, g);
			rgb[0] = ShaderMath.mix(topColor[0], bottomColor[0], gt);
			rgb[1] = ShaderMath.mix(topColor[1], bottomColor[1], gt);
			rgb[2] = ShaderMath.mix(topColor[2], bottomColor[2], gt);
			// soft glow in the middle band
			ShaderMath.lerpInto(rgb, startColor, 0.55f * ShaderMath.smoothstep(0.0f, 0.5f, g)
					* ShaderMath.smoothstep(1.0f, 0.5f, g));
			// sheared drifting cloud noise, fading out toward the bottom
			float noise = ShaderMath.gradientNoise2((x - y * 0.35f) * 4.5f, amount * 0.010f);
			ShaderMath.addScaled(rgb, WHITE,
					0.14f * ShaderMath.smoothstep(0.10f, 0.70f, noise) * ShaderMath.smoothstep(1.2f, 0.0f, y));
			// blend in the baked shape by its coverage
			int tx = Math.min(width - 1, (int) (x / invWidth));
			int ty = Math.min(height - 1, (int) (y / invWidth));
			int base = (ty * width + tx) * 4;
			float coverage = table[base + 3];
			if (coverage > ZERO) {
				rgb[0] += (table[base] - rgb[0]) * coverage;
				rgb[1] += (table[base + 1] - rgb[1]) * coverage;
				rgb[2] += (table[base + 2] - rgb[2]) * coverage;
			}
			if (strength != ZERO) {
				// periodic animated overlay on the shape
				PetShading.shadeBlobs(rotX(x, y), rotY(x, y), endColor, strength, invWidth / RADIUS, false, rgb);
			}
			// drifting particles
			for (int particle = 0; particle < PARTICLE_COUNT; particle++) {
				PetShading.addGlow(x, y, particles[particle * 3], particles[particle * 3 + 1], particles[particle * 3 + 2],
						invWidth, rgb);
			}
			CosmeticShaders.applyVignette(x, y, rgb, 0.30f);
		}
	}

	/**
	 * Hill scene: a dark sky with a shaded round body, striped columns along the
	 * bottom edge and a dark hill silhouette built from a ridge line, tapered
	 * segments and a triangle.
	 */
	static final class HillScene extends ShaderMath.PixelShader {
		private static float ridgeHeight(float x) {
			return x < 0.56f
					? 1.04f - 0.012f * ShaderMath.gradientNoise2(x * 16f, 3f)
							+ 0.06f * ShaderMath.smoothstep(0.15f, 0.0f, x)
					: 1.04f + (x - 0.56f) * 2.5f + 0.04f * ShaderMath.gradientNoise2(x * 12f, 7f);
		}

		// centre and radius of the round body
		private static final float CENTER_X = 0.6f;
		private static final float CENTER_Y = 0.5f;
		private static final float BLOB_RADIUS = 0.29f;
		// tapered segments: start x, start y, end x, end y, start width, end width
		private static final float[][] BLOBS = {
				{0.300f, 0.985f, 0.375f, 0.930f, 0.070f, 0.075f},
				{0.360f, 0.920f, 0.475f, 0.830f, 0.068f, 0.058f},
				{0.475f, 0.840f, 0.480f, 1.030f, 0.020f, 0.016f},
				{0.445f, 0.860f, 0.450f, 1.030f, 0.018f, 0.015f},
				{0.330f, 1.015f, 0.420f, 1.030f, 0.020f, 0.016f},
				{0.470f, 0.820f, 0.525f, 0.710f, 0.052f, 0.036f},
				{0.530f, 0.700f, 0.600f, 0.600f, 0.036f, 0.012f},
				{0.270f, 1.000f, 0.190f, 1.035f, 0.030f, 0.010f}
		};

		private float[] lineColor;
		private float[] highlightColor;
		private final float[] out = new float[2];

		@Override
		protected void onSetup(int start, int end) {
			lineColor = ShaderMath.scaleVec(startColor, 0.10f);
			highlightColor = ShaderMath.scaleVec(startColor, 0.42f);
		}

		@Override
		void sample(float x, float y, float[] rgb) {
			// dark sky
			ShaderMath.scaleInto(rgb, startColor, 0.55f + 0.50f * ShaderMath.smoothstep(0.0f, 1.6f, y));
			drawBump(x, y, 40f, 0.22f, rgb);
			// round body: outer glow, then a shaded disc with noise spots
			float dx = (x - CENTER_X) / BLOB_RADIUS;
			float dy = (y - CENTER_Y) / BLOB_RADIUS;
			float dist = ShaderMath.length2(dx, dy);
			ShaderMath.addScaled(rgb, endColor, 0.45f * ShaderMath.exp(-Math.max(0.0f, dist - 1.0f) * 2.6f));
			float mask = ShaderMath.edgeFalloff((dist - 1.0f) * BLOB_RADIUS, invWidth * 1.3f);
			if (mask > 0.0f) {
				float spots = ShaderMath.smoothstep(0.0f, 0.45f,
						-ShaderMath.fbm2(dx * 1.8f + 3f, dy * 1.8f + 1f, 3));
				float lum = (0.78f + 0.30f * (float) Math.sqrt(Math.max(0.0f, 1.0f - dist * dist)))
						* (1.0f - 0.3f * spots);
				rgb[0] += (endColor[0] * lum * 1.2f - rgb[0]) * mask;
				rgb[1] += (endColor[1] * lum * 1.2f - rgb[1]) * mask;
				rgb[2] += (endColor[2] * lum * 1.2f - rgb[2]) * mask;
			}
			// striped columns of random height along the bottom edge
			if (y > 1.2f) {
				float tx = x / 0.085f;
				int column = (int) tx;
				float top = 0.14f + 0.12f * ShaderMath.hashUnit(column, 4);
				float sliceTop = 1.6f - top;
				float phase = (y - sliceTop) / top * 5.0f;
				float stripe = 0.028f * (0.35f + 0.65f * (y - sliceTop) / top)
						* (0.75f + 0.50f * (phase - (float) Math.floor(phase)));
				float shadow = ShaderMath.edgeFalloff((Math.abs(tx - column - 0.5f)) * 0.085f - stripe, invWidth * 1.2f)
						* ShaderMath.edgeFalloff(sliceTop - y, invWidth);
				ShaderMath.lerpInto(rgb, highlightColor, shadow);
			}
			// hill silhouette: ridge line, plus segments and a triangle on the left side
			float surface = ShaderMath.edgeFalloff(ridgeHeight(x) - y, invWidth * 1.2f);
			if (x < 0.70f && y > 0.52f && y < 1.10f) {
				for (float[] spec : BLOBS) {
					surface = Math.max(surface, ShaderMath.edgeFalloff(
							ShaderMath.segmentDistance(x, y, spec[0], spec[1], spec[2], spec[3], out)
									- ShaderMath.mix(spec[4], spec[5], out[0]), invWidth * 1.2f));
				}
				surface = Math.max(surface, ShaderMath.edgeFalloff(ShaderMath.triangleSdf(
						x, y, 0.500f, 0.715f, 0.478f, 0.650f, 0.535f, 0.675f), invWidth * 1.2f));
			}
			ShaderMath.lerpInto(rgb, lineColor, surface);
			CosmeticShaders.applyVignette(x, y, rgb, 0.30f);
		}
	}

    static final class VolcanoScene extends ShaderMath.PixelShader {
        private static final int POINT_COUNT = 16;
        private final float[] points = new float[POINT_COUNT * 3];
        private final float[] tint = new float[3];

        // Pairs of (slant, height), one pair per spike.
        private static final float[] SPIKE_PARAMS = {-0.45f, 0.50f, 0.12f, 0.76f, 0.50f, 0.42f};

        private static float waveHeight(float x) {
            float edge = (float) Math.pow(Math.abs(x - 0.5f), 1.2);
            return Math.max(0.74f,
                    0.72f + 1.35f * edge + 0.025f * ShaderMath.gradientNoise2(x * 11.0f, 1.0f));
        }

        @Override
        protected void onSetup(int start, int end) {
            for (int i = 0; i < POINT_COUNT; i++) {
                float speed = 0.011f + 0.005f * ShaderMath.hashUnit(i, 1);
                float phase = amount * speed + ShaderMath.hashUnit(i, 2);
                float cycle = phase - (float) Math.floor(phase);
                points[i * 3 + 0] = 0.5f + (ShaderMath.hashUnit(i, 3) - 0.5f) * 0.75f * cycle;
                points[i * 3 + 1] = 0.74f - (0.70f + 0.6f * ShaderMath.hashUnit(i, 4)) * cycle + 0.95f * cycle * cycle;
                points[i * 3 + 2] = 1.0f - cycle;
            }
        }

        @Override
        void sample(float x, float y, float[] out) {
            float gradient = 0.5f + 0.35f * y / 1.6f;
            ShaderMath.scaleInto(out, startColor, gradient);
            CosmeticShaders.drawBump(x, y, 44.0f, 0.12f, out);

            float mouthDist = ShaderMath.length2((x - 0.5f) * 1.2f, y - 0.72f);
            ShaderMath.addScaled(out, endColor, 0.6f * ShaderMath.exp(-mouthDist * 3.2f));

            float neckDepth = 0.72f - y;
            if (neckDepth > -0.05f) {
                float neckNoise = ShaderMath.fbm2(x * 3.2f, y * 3.2f + amount * 0.012f, 3);
                float halfWidth = 0.06f + 0.4f * ShaderMath.clamp01(neckDepth / 0.7f);
                float meander = 0.09f * neckDepth * ShaderMath.sin(amount * 0.012f + neckDepth * 5.0f);
                float neckDist = Math.abs(x - 0.5f - meander) - 0.10f * neckNoise;
                float neck = ShaderMath.smoothstep(halfWidth, halfWidth * 0.35f, neckDist)
                        * ShaderMath.smoothstep(-0.05f, 0.08f, neckDepth);
                float vein = ShaderMath.smoothstep(0.6f, 0.0f, neckDepth) * (0.55f + 0.45f * neckNoise);
                tint[0] = startColor[0] * 1.5f + 0.035f;
                tint[1] = startColor[1] * 1.5f + 0.030f;
                tint[2] = startColor[2] * 1.5f + 0.030f;
                ShaderMath.lerpInto(tint, endColor, vein);
                ShaderMath.lerpInto(out, tint, 0.85f * neck * (0.6f + 0.4f * ShaderMath.smoothstep(-0.4f, 0.4f, neckNoise)));
            }

            for (int i = 0; i < POINT_COUNT; i++) {
                float dx = x - points[i * 3 + 0];
                float dy = y - points[i * 3 + 1];
                float dist = ShaderMath.length2(dx, dy);
                if (dist < 0.08f) {
                    float size = points[i * 3 + 2];
                    ShaderMath.addScaled(out, endColor, size * (ShaderMath.smoothstep(0.014f, 0.004f, dist) + 0.5f * ShaderMath.exp(-dist * 60.0f)));
                    ShaderMath.addScaled(out, CosmeticShaders.WHITE, size * ShaderMath.smoothstep(0.006f, 0.0f, dist));
                }
            }

            float wave = waveHeight(x);
            float land = ShaderMath.edgeFalloff(wave - y, invWidth * 1.2f);
            if (land > 0.0f) {
                float fleck = 0.20f + 0.10f * ShaderMath.gradientNoise2(x * 40.0f, y * 14.0f);
                ShaderMath.scaleInto(tint, startColor, fleck);
                float flameBase = ShaderMath.smoothstep(0.22f, 0.0f, Math.abs(x - 0.5f))
                        * ShaderMath.exp(-Math.max(0.0f, y - wave) * 14.0f);
                ShaderMath.addScaled(tint, endColor, 0.55f * flameBase);

                float yLocal = y - 0.75f;
                for (int i = 0; i < SPIKE_PARAMS.length / 2; i++) {
                    float spikeHeight = SPIKE_PARAMS[i * 2 + 1];
                    float t = yLocal;
                    if (t <= 0.0f || t >= spikeHeight) continue;
                    float slant = 0.5f + SPIKE_PARAMS[i * 2] * t;
                    slant += 0.012f * ShaderMath.sin(t * 40.0f + i * 2.0f);
                    float radius = 0.011f + 0.013f * (1.0f - t / spikeHeight);
                    float dx = Math.abs(x - slant);
                    float flicker = 0.62f + 0.38f * ShaderMath.sinLookup(t * 22.0f - amount * 0.25f + i);
                    float alpha = flicker * ShaderMath.smoothstep(spikeHeight, spikeHeight * 0.8f, t);
                    ShaderMath.addScaled(tint, endColor, alpha * (ShaderMath.smoothstep(radius * 2.4f, radius * 0.7f, dx)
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
        protected void onSetup(int start, int end) {
            skinBase = ShaderMath.adjustHsv(start, 0.00f, 1.00f, 1.70f);
            skinGlow = ShaderMath.scaleVec(startColor, 0.50f);
            goggleCore = ShaderMath.lerpVec(ShaderMath.scaleVec(startColor, 3.00f), CosmeticShaders.WHITE, 0.60f);
            goggleLens = ShaderMath.adjustHsv(start, 0.00f, 1.10f, 1.10f);
            outline = ShaderMath.scaleVec(startColor, 0.30f);
            goggleRim = ShaderMath.lerpVec(endColor, CosmeticShaders.WHITE, 0.35f);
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
            float smileDy = dy - 0.12f * Math.abs(dx) * sway * (dx * smileTilt > 0 ? 1.0f : -1.0f);
            float smileWidth = 0.012f + 0.20f * Math.abs(dx);
            float smileDist = Math.abs(smileDy);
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
                ShaderMath.copyVec3(tmpColor, outline);
                float archMask = ShaderMath.gradientNoise2(u * 14.0f, v * 14.0f);
                float archY = 0.75f + 0.60f * archMask + 0.50f * ShaderMath.smoothstep(0.06f, 0.0f, v - brow);
                ShaderMath.scaleInPlace(tmpColor, archY);
                ShaderMath.lerpInto(out, tmpColor, browLine);
            } else if (v > SPLIT_Y) {
                ShaderMath.lerpInto(out, CosmeticShaders.WHITE, 0.60f * ShaderMath.smoothstep(0.035f, 0.0f, brow - v)
                        * (0.5f + 0.5f * ShaderMath.gradientNoise2(u * 40.0f, v * 30.0f + amount * 0.10f)));
            }

            float t = (v - CENTER_Y - 0.05f) / 0.65000004f;
            if (t >= 0.0f && t <= SPLIT_Y) {
                float r = ShaderMath.mix(0.042f, 0.078f, t);
                float horizontal = Math.abs(dx) - r;
                float eyeEdge = ShaderMath.edgeFalloff(horizontal, invWidth * 1.3f);

                // Alternating bands of lens and core colour.
                ShaderMath.copyVec3(tmpColor, ((int) (t * 5.0f) % 2 == 1) ? goggleLens : goggleCore);
                ShaderMath.scaleInPlace(tmpColor, 0.5f + 0.5f * ShaderMath.smoothstep(-1.0f, 0.9f, -dx / r));

                float whiteDy = (1.13f - v) > (v - 1.20f) ? (1.13f - v) : (v - 1.20f);
                float whiteDef = Math.abs(dx) - 0.014f;
                float whites = Math.max(whiteDef, whiteDy);

                float dotX = Math.abs(dx + 0.008f) - 0.009f;
                float dotDy = Math.abs(v - 0.86f) - 0.018f;
                float dotDist = dotX > dotDy ? dotX : dotDy;
                ShaderMath.lerpInto(tmpColor, CosmeticShaders.BLACK, 0.85f * ShaderMath.edgeFalloff(Math.min(whites, dotDist), invWidth));
                ShaderMath.lerpInto(out, tmpColor, eyeEdge);
            }

            float hubDx = Math.abs(dx) - 0.066f;
            float hubDy = Math.abs(v - CENTER_Y - 0.045f) - 0.011f;
            float hubDef = hubDx > hubDy ? hubDx : hubDy;
            ShaderMath.lerpInto(out, outline, ShaderMath.edgeFalloff(hubDef, invWidth));

            float strapDx = Math.abs(dx) - 0.034f;
            float strapDy = Math.abs(v - CENTER_Y) - 0.036f;
            float strapDef = strapDx > strapDy ? strapDx : strapDy;
            ShaderMath.lerpInto(out, goggleRim, ShaderMath.edgeFalloff(strapDef, invWidth));
            float strapSubX = Math.abs(Math.abs(dx) - 0.034f) - 0.004f;
            float strapSubY = Math.abs(v - CENTER_Y) - 0.036f;
            ShaderMath.lerpInto(out, outline, ShaderMath.edgeFalloff(strapSubX, invWidth) * ShaderMath.edgeFalloff(strapSubY, invWidth));

            float bridgeDx = Math.abs(dx) - 0.05f * (v - 0.4f) / 0.064f;
            float bridgeDy = (0.4f - v) > (v - 0.464f) ? (0.4f - v) : (v - 0.464f);
            float bridgeDef = bridgeDx > bridgeDy ? bridgeDx : bridgeDy;
            ShaderMath.lerpInto(out, outline, ShaderMath.edgeFalloff(bridgeDef, invWidth));

            float r = ShaderMath.length2(dx, dy);
            float mouthGlow = ShaderMath.pow(ShaderMath.clamp01(Math.abs(sway)), 12.0f);
            ShaderMath.addScaled(out, goggleRim, ShaderMath.exp(-r * 22.0f) * (0.9f + 2.5f * mouthGlow) + 0.35f * mouthGlow * ShaderMath.exp(-r * 5.0f));
            CosmeticShaders.applyVignette(u, v, out, 0.30f);
        }
    }

    static final class BlobPainter extends ShaderMath.PixelShader {
        private float[] gelBase;
        private float[] gelRim;
        private float[] spark;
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
        protected void onSetup(int start, int end) {
            gelBase = ShaderMath.scaleVec(startColor, 0.30f);
            gelRim = ShaderMath.adjustHsv(start, 0.03f, 0.90f, 1.90f);
            spark = ShaderMath.lerpVec(endColor, CosmeticShaders.WHITE, 0.45f);
            for (int i = 0; i < BLOB_PARAMS.length; i++) {
                float travel = (BLOB_PARAMS[i][3] * 0.37f + amount * BLOB_PARAMS[i][2]) % 1.0f;
                blobCenters[i * 3 + 0] = BLOB_PARAMS[i][0] + 0.03f * ShaderMath.sin(amount * 0.020f + i * 2.0f);
                blobCenters[i * 3 + 1] = 1.95f - travel * 2.6f;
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
            int ix = (int) cellX;
            int iy = (int) cellY;
            if (ShaderMath.hashUnit(ix, iy * 3 + 1) < 0.25f) {
                float dx = cellX - ix - 0.30f - 0.40f * ShaderMath.hashUnit(ix + 5, iy);
                float dy = cellY - iy - 0.30f - 0.40f * ShaderMath.hashUnit(ix, iy + 7);
                float d = ShaderMath.length2(dx, dy);
                ShaderMath.addScaled(out, spark, 0.3f * ShaderMath.smoothstep(0.2f, 0.05f, d) * (0.5f + 0.5f * ShaderMath.sinLookup(amount * 0.05f + 6.28f * ShaderMath.hashUnit(ix + 3, iy + 4))));
            }

            for (int i = BLOB_PARAMS.length - 1; i >= 0; i--) {
                float cx = blobCenters[i * 3 + 0];
                float cy = blobCenters[i * 3 + 1];
                float rad = BLOB_PARAMS[i][1];
                float bx = (u - cx) / rad;
                float by = (v - cy) / rad;
                if (bx < -1.5f || bx > 1.5f || by < -1.3f || by > 3.2f) continue;

                float squash = blobCenters[i * 3 + 2];
                float sx = 1.0f + 0.10f * squash;
                float sy = 0.74f - 0.07f * squash;

                float shadow = ShaderMath.exp(-Math.max(0.0f, ShaderMath.length2(bx, by * 1.2f) - 0.6f) * 2.6f);
                float shadowFade = shadow * (0.8f + 0.2f * squash) * ShaderMath.smoothstep(1.5f, 1.0f, Math.abs(bx)) * ShaderMath.smoothstep(-1.3f, -0.9f, by) * ShaderMath.smoothstep(3.2f, 2.2f, by);
                ShaderMath.addScaled(out, endColor, 0.3f * shadowFade);

                if (by > -0.05f) {
                    for (int side = -3; side <= 3; side++) {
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

                float body = ShaderMath.length2(bx / sx, Math.min(by, 0.0f) / sy) - 1.0f;
                float drip = by - 0.05f * ShaderMath.sin(bx * 15.0f) - 0.03f;
                float blobDef = Math.max(body, drip) * rad;
                float fill = ShaderMath.edgeFalloff(blobDef, invWidth * 1.2f);
                if (fill > 0.0f) {
                    float shading = 0.26f + 0.6f * ShaderMath.smoothstep(-0.4f, 0.0f, body) + 0.4f * ShaderMath.smoothstep(-0.22f, 0.0f, drip);
                    float eyeDx = Math.abs(bx) - 0.30f * sx;
                    float eyeDy = by + 0.42f;
                    float eyeDef = (Math.abs(ShaderMath.length2(eyeDx, eyeDy) - 0.16f) - 0.045f) * rad;
                    float eyes = ShaderMath.edgeFalloff(eyeDef, invWidth * 1.2f);
                    ShaderMath.lerpInto(out, spark, fill * ShaderMath.clamp01(shading + 0.55f * eyes));
                }
            }
            CosmeticShaders.applyVignette(u, v, out, 0.35f);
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
        protected void onSetup(int start, int end) {
            edgeColor = scaleVec(startColor, 0.55f);
            rimColor = lerpVec(scaleVec(startColor, 3.2f), WHITE, 0.45f);
            shadowColor = lerpVec(endColor, WHITE, 0.4f);
            highlightColor = lerpVec(scaleVec(startColor, 0.5f), scaleVec(endColor, 0.12f), 0.6f);
            pulseScale = 0.98f + 0.05f * sin(amount * 0.05f);
            sway = 0.2f * sin(amount * 0.033f);
        }

        @Override
        void sample(float u, float v, float[] color) {
            ShaderMath.copyVec3(color, edgeColor);
            lerpInto(color, startColor, smoothstep(0.2f, 1.3f, v));
            CosmeticShaders.drawBump(u, v, 46f, 0.34f, color);

            float fromCenter = u - 0.5f;
            float heightAmount = clamp01((v - BALL_LEVEL - 0.03f) / 1.02f);
            float halfWidth = 0.075f + 0.20f * heightAmount;
            float groove = v > 0.37f ? smoothstep(halfWidth, halfWidth * 0.6f, Math.abs(fromCenter)) : 0f;
            if (groove > 0f) {
                float grain = 0.75f + 0.25f * gradientNoise2(u * 16f, v * 5f + amount * 0.04f);
                ShaderMath.addScaled(color, endColor, groove * (0.30f + 0.22f * (1f - heightAmount)) * grain);
            }
            float bulge = TOP_LEVEL
                + 0.03f * sin(u * 5f + 1f)
                + 0.012f * gradientNoise2(u * 30f, 1f);
            if (v > bulge - 0.03f) {
                float held = edgeFalloff(bulge - 0.018f * pow(clamp01(0.5f + 0.5f * sin(u * 260f + 3f * gradientNoise2(u * 40f, 5f))), 3f) - v, invWidth * 1.2f);
                copyVec3(scratch, highlightColor);
                ShaderMath.addScaled(scratch, endColor, 0.45f * exp(-square(fromCenter / 0.20f)) * smoothstep(0.25f, 0f, v - bulge));
                lerpInto(color, scratch, held);
            }
            // Coordinates rotated by the sway angle around the pulsing centre.
            float tuftU = fromCenter * cos(sway) + (v - pulseScale) * sin(sway);
            float tuftV = -fromCenter * sin(sway) + (v - pulseScale) * cos(sway);

            if (Math.abs(tuftU) < 0.20f && Math.abs(tuftV) < 0.16f) {
                float face = ShaderMath.ellipseSdf(tuftU, tuftV, 0f, 0f, 0.105f, 0.058f);
                float cheek  = ShaderMath.ellipseSdf(tuftU, tuftV, -0.125f, -0.035f, 0.042f, 0.036f);
                float mouth  = Math.max(Math.abs(Math.abs(Math.abs(tuftU) - 0.055f) - 0.022f) - 0.011f, Math.max(-tuftV, tuftV - 0.118f));
                float eyeR  = ShaderMath.segmentDistance(tuftU, tuftV, 0.10f, -0.020f, 0.15f, 0.05f, null) - 0.007f;
                float eyeL  = ShaderMath.segmentDistance(tuftU, tuftV, -0.135f, -0.065f, -0.150f, -0.090f, null) - 0.006f;
                float mark = ShaderMath.edgeFalloff(Math.min(Math.min(face, cheek), Math.min(Math.min(mouth, eyeR), eyeL)), invWidth * 1.2f);
                if (mark > 0f) {
                    float ink = smoothstep(0.08f, 0.20f, ShaderMath.fbm2(tuftU * 13f + 3f, tuftV * 13f, 2));
                    copyVec3(scratch, lerpVec(WHITE, BLACK, 0.85f * ink));
                    ShaderMath.scaleInPlace(scratch, 0.55f + 0.45f * smoothstep(0.08f, -0.08f, tuftV));
                    lerpInto(scratch, endColor, 0.3f);
                    lerpInto(color, scratch, mark);
                }
            }
            float ballV = v - BALL_LEVEL;
            float body = ShaderMath.ellipseSdf(fromCenter, ballV, 0f, 0f, 0.30f, 0.062f);
            float ridge = Math.max(ShaderMath.ellipseSdf(fromCenter, ballV, 0f, -0.035f, 0.12f, 0.095f), ballV + 0.03f);
            lerpInto(color, lerpVec(shadowColor, WHITE, 0.3f), 0.75f * ShaderMath.edgeFalloff(ridge, invWidth * 1.2f));
            // Highlight stroke along the ridge outline, stronger on the left side.
            lerpInto(color, WHITE, 0.6f * ShaderMath.edgeFalloff(Math.abs(ridge + 0.012f) - 0.004f, invWidth) * (fromCenter < 0f ? 1f : 0.3f));
            float coverage = ShaderMath.edgeFalloff(body, invWidth * 1.2f);
            if (coverage > 0f) {
                copyVec3(scratch, rimColor);
                ShaderMath.scaleInPlace(scratch, 0.45f + 0.75f * smoothstep(0.05f, -0.06f, ballV) - 0.20f * smoothstep(0f, 0.02f, Math.abs(ballV - 0.01f)));
                lerpInto(color, scratch, coverage);
                // Row of seven animated dots.
                for (int i = -3; i <= 3; i++) {
                    float sparkle = 0.3f + 0.7f * pow(clamp01(0.5f + 0.5f * ShaderMath.sinLookup(amount * 0.12f - i * 0.9f)), 4f);
                    float d = ShaderMath.length2(fromCenter - i * 0.082f, (ballV - 0.012f) * 1.4f);
                    lerpInto(color, lerpVec(endColor, WHITE, 0.5f * sparkle), sparkle * ShaderMath.edgeFalloff(d - 0.016f, invWidth * 1.2f));
                    ShaderMath.addScaled(color, endColor, 0.35f * sparkle * exp(-d * 60f));
                }
            }
            ShaderMath.addScaled(color, endColor, 0.5f * exp(-ShaderMath.length2(fromCenter * 1.4f, (ballV - 0.07f) * 6f) * 9f));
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
        protected void onSetup(int start, int end) {
            baseColor = scaleVec(startColor, 0.8f);
            gradientColor = ShaderMath.adjustHsv(end, -0.1f, 1.6f, 0.9f);
            fillColor = ShaderMath.adjustHsv(end, -0.04f, 1.4f, 0.7f);
            glowColor = scaleVec(startColor, 0.14f);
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
            if (radial < 6f) {
                float asymmetric = 0.35f + 0.65f * pow(Math.abs(cos(ringAngle - 0.25f)), 3f);
                float carved = 0.7f + 0.3f * gradientNoise2(ringAngle * 7f, radial * 1.4f - amount * 0.006f)
                    + 0.2f * gradientNoise2(ringAngle * 23f, radial * 3f + amount * 0.01f);
                float vignette = exp(-(radial - 1f) * (2.6f - 1.5f * asymmetric)) * carved;
                ShaderMath.addScaled(color, endColor, 0.95f * vignette);
                ShaderMath.addScaled(color, WHITE, 0.6f * exp(-(radial - 1f) * 9f));
                float streak = pow(clamp01(gradientNoise2(ringAngle * 5f + 3f, amount * 0.004f) * 1.6f), 2f);
                ShaderMath.addScaled(color, gradientColor, 1.1f * streak * exp(-(radial - 1f) * 16f));
            }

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
        protected void onSetup(int start, int end) {
            backColor = ShaderMath.adjustHsv(start, -0.02f, 0.9f, 0.8f);
            midColor = lerpVec(lerpVec(startColor, WHITE, 0.4f), endColor, 0.4f);
            glowColor = ShaderMath.adjustHsv(start, 0.03f, 1.2f, 0.1f);
        }

        private static float rippleEdge(float x, float y, float surface, float amount, float spacing, int salt, float edgeWidth) {
            if (y > surface) {
                return 1f;
            }
            float best = 0f;
            int ring0 = (int) Math.floor(x / spacing);

            for (int ring = ring0 - 1; ring <= ring0 + 1; ring++) {
                float span = amount * (0.6f + 0.4f * ShaderMath.hashUnit(ring, salt + 7));
                float age = (surface - y) / span;
                if (age <= 1f) {
                    float phase = age * 7f;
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
            ShaderMath.addScaled(color, endColor, 0.50f * exp(-droplet * 4.5f));
            float radialMask = pow(clamp01(0.5f + 0.5f * sin((float) Math.atan2(v - blobCenterY, u - blobCenterX) * 9f)), 4f);
            ShaderMath.addScaled(color, endColor, 0.16f * radialMask * exp(-droplet * 2f));
            lerpInto(color, lerpVec(endColor, WHITE, 0.6f), ShaderMath.edgeFalloff(droplet - 0.075f, invWidth * 1.5f));
            for (float[] bump : dropTable) {
                lerpInto(color, glowColor, 0.6f * CosmeticShaders.hillHeight(u, v, bump[0], bump[1], bump[2], invWidth, pointScratch));
            }

            for (int layer = 0; layer < blobTable.length; layer++) {
                float rim = blobTable[layer][0] + 0.02f * gradientNoise2(u * 3f + layer, 0.5f);
                float edge = rippleEdge(u + layer * 0.37f, v, rim, blobTable[layer][1], blobTable[layer][2], layer * 31 + 5, invWidth);
                if (edge > 0f) {
                    copyVec3(colorScratch, lerpVec(glowColor, midColor, blobTable[layer][3]));
                    ShaderMath.addScaled(colorScratch, endColor, 0.05f * (1f - blobTable[layer][3]) * smoothstep(0.3f, 0f, droplet - 0.3f));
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
        protected void onSetup(int start, int end) {
            skyColor = ShaderMath.adjustHsv(start, 0f, 1f, 0.5f);
            groundColor = ShaderMath.adjustHsv(end, -0.02f, 0.85f, 0.6f);
            lightColor = lerpVec(groundColor, endColor, 0.6f);
            darkColor = lerpVec(scaleVec(groundColor, 0.3f), startColor, 0.4f);
            cheekColor = lerpVec(endColor, WHITE, 0.7f);
        }

        private static float waveHeight(float x, float base, float amp, float freq, float phase) {
            return base - amp * (0.5f + 0.5f * sin(x * freq + phase)) - 0.30f * amp * sin(x * freq * 2.3f + phase * 1.7f);
        }

        @Override
        void sample(float u, float v, float[] color) {
            float height = clamp01(v / maxY);

            copyVec3(color, skyColor);
            lerpInto(color, startColor, smoothstep(0f, 0.55f, height));
            lerpInto(color, endColor, pow(smoothstep(0.35f, 1.0f, height), 1.6f) * 0.95f);
            if (v < 0.5f) {
                float start = 1f - v / 0.5f;

                scratch[0] = 0f;
                scratch[1] = 0f;
                scratch[2] = 0f;

                drawBump(u, v, 44f, 0.30f, scratch);
                ShaderMath.addScaled(color, scratch, start);
            }
            float eclipse = length2(u - splitX, v - eyeY);
            ShaderMath.addScaled(color, endColor, 0.5f * exp(-eclipse * 3.2f));
            ShaderMath.addScaled(color, cheekColor, 0.7f * exp(-eclipse * 9f));
            lerpInto(color, cheekColor, edgeFalloff(eclipse - 0.105f, invWidth * 1.5f));
            float horizon =
                smoothstep(0.25f, 0.6f, fbm2(u * 1.6f + 9f, v * 16f, 3))
                    * exp(-square((v - 0.8f) / 0.12f));
            lerpInto(color, lerpVec(darkColor, endColor, 0.45f), 0.6f * horizon);
            for (float[] footprint : dropTable) {
                float trail = (v - (1f - footprint[2])) / footprint[2];
                if (trail <= 0f || v >= 1.02f) continue;
                float mark = edgeFalloff(Math.abs(u - footprint[0]) - footprint[1] * trail, invWidth * 1.2f);

                if (mark <= 0f) continue;
                float heel = footprint[0] + (splitX < footprint[0] ? 1.0f : -1.0f) * 0.32f * footprint[1] * trail;
                boolean onHeel = (splitX < footprint[0]) == (u < heel);
                copyVec3(scratch, onHeel ? lightColor : darkColor);
                ShaderMath.scaleInPlace(
                    scratch, 0.92f + 0.08f * sin(trail * footprint[2] * 520f) + 0.1f * gradientNoise2(u * 40f, v * 40f));
                lerpInto(scratch, endColor, 0.3f * (1f - footprint[2] / 0.37f));
                lerpInto(color, scratch, mark);
            }

            for (int i = 0; i < 3; i++) {
                float top = waveHeight(u, 1.06f + 0.2f * i, 0.07f + 0.05f * i, 3.4f - 0.7f * i, 1f + i * 2.3f);
                float mask = edgeFalloff(top - v, invWidth * 1.5f);
                if (mask <= 0f) continue;
                float depth = v - top;
                float rise = waveHeight(u - 0.01f, 0f, 0.07f + 0.05f * i, 3.4f - 0.7f * i, 1f + i * 2.3f);
                float fall = waveHeight(u + 0.01f, 0f, 0.07f + 0.05f * i, 3.4f - 0.7f * i, 1f + i * 2.3f);
                float shade = smoothstep(-0.004f, 0.004f, fall - rise) * smoothstep(0.22f, 0f, depth);
                copyVec3(scratch, lerpVec(darkColor, groundColor, 0.35f + 0.50f * shade - 0.12f * i));
                ShaderMath.addScaled(scratch, endColor, 0.3f * smoothstep(0.012f, 0f, depth) * (1f - 0.25f * i));
                ShaderMath.scaleInPlace(scratch, 0.93f + 0.07f * sin(depth * 420f + u * 40f + 4f * gradientNoise2(u * 6f, v * 6f)));
                lerpInto(color, scratch, mask);
            }
            applyVignette(u, v, color, 0.30f);
        }
    }
}
