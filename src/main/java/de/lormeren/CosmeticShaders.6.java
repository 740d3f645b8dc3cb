package de.lormeren;

import static de.lormeren.ShaderLib.*;

final class CosmeticShaders {
    private static final float[] WHITE            = {1f, 1f, 1f};
    private static final float[] BLACK            = {0f, 0f, 0f};

    // =====================================================================
    //  SPACE SCENE — a nebula sky with stars, a tilted ringed planet and a small moon
    // =====================================================================
    static final class SpaceScene extends ShaderLib.PixelShader {
        // planet geometry (0..1 space)
        private static final float cx = 0.61f, cy = 0.50f, radius = 0.27f;
        private static final double tilt = -0.38;                 // planet-body rotation (rad)
        private static final float cosT = (float) Math.cos(tilt), sinT = (float) Math.sin(tilt);
        private static final float flatten = 0.30f;   // on-screen squash of the ring plane
        /**
         * flatten² + squash² = 1 (0.09 + 0.91), so the two act as the sine and cosine of the ring
         * plane's viewing angle; 0.91 is a float-rounded literal, giving squash ≈ 0.954.
         */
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
         * Shared scratch buffer used by paintBase, paintRim, paintStripe and paintHighlight. Each
         * caller consumes it before the next call overwrites it. One instance must not sample from
         * two threads at once.
         */
        private final float[] tempColor = new float[3];

        /**
         * sample reads these palettes, so setup must run before the first sample.
         */
        @Override
        protected void onSetup(int primary, int secondary) {
            BG1         = scaleVec(WHITE, 0.55f);
            planetA     = adjustHsv(primary,   -0.06f, 0.90f,  3.5f);
            planetB     = adjustHsv(secondary, -0.05f, 1.10f,  0.80f);
            band        = adjustHsv(secondary, -0.03f, 1.10f,  0.50f);
            bandHot     = adjustHsv(secondary,  0.03f, 0.45f,  1.30f);
            storm       = adjustHsv(secondary, -0.06f, 1.20f,  0.85f);
            atmos       = mixVec(BLACK, WHITE, 0.55f);
            ringA       = adjustHsv(secondary,  0.02f, 0.30f,  1.40f);
            ringB       = adjustHsv(secondary, -0.02f, 0.50f,  0.550f);
        }

        @Override
        void sample(float x, float y, float[] outRGB) {
            paintBase(x, y, outRGB);
            // Rotate by the planet tilt and undo the ring-plane squash.
            float sx = x - cx, sy = y - cy;
            float rx =  sx * cosT + sy * sinT;
            // Dividing by flatten stretches screen height by 1 / 0.3 ≈ 3.33, which recovers the
            // ring-plane coordinate from the squashed ellipse.
            float ry = (-sx * sinT + sy * cosT) / flatten;
            float pDist = length2(rx, ry);                        // distance from the planet center in the ring plane
            float dy = ry * squash;         // depth of the ring point toward the viewer
            float X = sx / radius, Y = sy / radius;
            float q = X * X + Y * Y;
            float edge = edgeFalloff((float) Math.sqrt(q) * radius - radius, invWidth * 1.3f);
            float xv = q < 1.0f ? (float) Math.sqrt(1.0f - q) : 0.0f;
            // Both sides are in screen units. Outside the disk xv is 0, so any ring point with
            // positive depth counts as in front.
            boolean infront = dy > xv * radius;
            // Rings behind the planet are drawn before it, rings in front of it after it.
            if (!infront) paintStripe(pDist, rx, ry, outRGB);
            // darkness of the atmosphere glow, higher on the side away from the light
            float shadeHere = clamp01(0.5f - (X * LX + Y * LY) * 0.5f / Math.max(flatten, (float) Math.sqrt(q)));
            // The glow exists only outside the disk and decays by e⁻¹⁶ per planet radius: at 0.1
            // radius out, exp(−1.6) ≈ 0.20.
            if (q >= 1.0f) addScaled(outRGB, atmos, exp(-((float) Math.sqrt(q) - 1.0f) * 16.0f) * 0.40f * (1.0f - shadeHere));
            if (edge > 0.0f) { paintRim(X, Y, xv, tempColor); lerpInto(outRGB, tempColor, edge); }
            if (infront) paintStripe(pDist, rx, ry, outRGB);
            paintHighlight(x, y, outRGB);
            applyVignette(x, y, outRGB, 0.28f);
        }

        private void paintBase(float x, float y, float[] outRGB) {
            copyVec3(outRGB, BG1);
            // The vertical darkening runs from 1.0 at y = 0 to 1 − 0.35 / 1.6 ≈ 0.78 at y = 1.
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
                // The 0.1 + 0.8 × hash jitter keeps each star inside the middle 80% of its cell.
                // Only the pixel's own cell is tested here, so a star nearer the border would be
                // clipped.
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
            // floor, not a cast, because the neighbor sweep reaches cell −1 and must stay
            // consistent for negative coordinates. Cells are 0.2 wide, and the spikes reach past
            // one cell.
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

        private void paintRim(float X, float Y, float xv, float[] outRGB) {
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
            // Skips the ring shadow when the light is nearly parallel to the ring plane, to avoid
            // dividing by almost zero.
            if (Math.abs(lzSign) > 0.01f) {
                float t = -s * radius / lzSign;
                // Only hits on the light side of the surface cast a shadow.
                if (t > 0.0f) {
                    float fps = X * radius + LX * t, fpt = Y * radius + LY * t, fpu = xv * radius + LZ * t;
                    dshadow = stripeMask(length2(length2(fps, fpt), fpu)) * 0.60f;
                }
            }
            float diffuse = X * LX + Y * LY + xv * LZ;             // Lambert term for the fixed light
            // The result ranges from 0.025 to 1.175, so fully lit bands are brightened past their
            // palette colour.
            float lighting = 0.025f + 1.15f * smoothstep(-0.08f, 0.8f, diffuse);
            scaleInPlace(outRGB, lighting * (1.0f - dshadow));

            // atmosphere tint toward the limb on the lit side
            addScaled(outRGB, atmos, pow(1.0f - xv, 2.6f) * smoothstep(-0.25f, 0.5f, diffuse) * 0.55f);
        }

        // Ring opacity at a given distance from the planet center: 0 outside the ring band, with two gaps
        // inside it.
        private static float stripeMask(float dist) {
            if (dist < ringInner || dist > ringOuter) return 0.0f;
            float p = (dist - ringInner) / (ringOuter - ringInner);
            // p = 0.62 (dist ≈ 0.462) is a full gap. p = 0.86 is a narrow gap that is only 80%
            // dark.
            return smoothstep(0.0f, 0.06f, p) * smoothstep(1.0f, 0.94f, p)
                    * (0.60f + 0.40f * gradientNoise2(dist * 62.0f, 1.0f))
                    * (1.0f - smoothstep(0.035f, 0.015f, Math.abs(p - 0.62f)))
                    * (1.0f - 0.80f * smoothstep(0.014f, 0.004f, Math.abs(p - 0.86f)))
                    * (0.55f + 0.45f * smoothstep(0.0f, 0.5f, p));
        }

        // Ring colour at a point of the ring plane, darkened where the planet shadows it.
        private void paintStripe(float cd, float rx, float ry, float[] outRGB) {
            float bandAmt = stripeMask(cd);
            if (bandAmt <= 0.0f) return;

            // ring point in 3D; it lies in the planet's shadow when it is on the far side from the light and
            // closer to the light ray through the center than the planet radius
            float px = rx * cosT - ry * sinT * flatten;
            float py = rx * sinT + ry * cosT * flatten;
            float pz = ry * squash;
            float along = px * LX + py * LY + pz * LZ;
            // The max(0, …) keeps rounding from producing a negative value under the square root.
            float perp = (float) Math.sqrt(Math.max(0.0f, px * px + py * py + pz * pz - along * along));
            // The shadow edge brackets the planet radius 0.27: 0.2538 = 0.94 × 0.27 and 0.2808 =
            // 1.04 × 0.27, so the shadow boundary is softened across the rim.
            float shade = along < 0.0f
                    ? smoothstep(0.2538f, 0.2808f, perp)
                    : 1.0f;

            float gv = 0.5f + 0.5f * gradientNoise2(cd * 34.0f, 3.0f);
            // The 0.06 floor keeps rings inside the planet's shadow faintly visible.
            tempColor[0] = mix(ringB[0], ringA[0], gv) * (0.06f + 0.94f * shade);
            tempColor[1] = mix(ringB[1], ringA[1], gv) * (0.06f + 0.94f * shade);
            tempColor[2] = mix(ringB[2], ringA[2], gv) * (0.06f + 0.94f * shade);
            lerpInto(outRGB, tempColor, bandAmt * 0.92f);
        }

        // small shaded moon
        private void paintHighlight(float x, float y, float[] outRGB) {
            float dx = (x - 0.17f) / 0.052f, dy = (y - 0.30f) / 0.052f;
            float ri = dx * dx + dy * dy;
            float dd = (float) Math.sqrt(ri) * 0.052f - 0.052f;
            float circle = edgeFalloff(dd, invWidth * 1.2f);
            if (circle <= 0.0f) return;
            // The max(0, …) covers fringe pixels just outside the moon, where ri > 1 but the
            // anti-aliased circle is still above zero.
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

}
