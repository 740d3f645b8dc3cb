package de.lormeren;

import java.util.Random;

/**
 * Shared per-pixel shader toolkit.
 *
 * <p>Provides: the {@link PixelShader} contract, an sRGB linearization LUT with a 12-bit
 * de-linearization table and hash-based dithering for quantization, lightweight vector helpers, HSV
 * tinting, signed distance primitives, a sine LUT, a tiling Voronoi-edge table, and a seeded
 * Perlin-style gradient noise built from a permutation table and quintic fade.
 *
 * <p>Color work happens in <em>linear</em> light - sRGB is linearized via a LUT at the pixel
 * boundary - then re-encoded to sRGB with per-pixel dithering.
 */
final class ShaderMath {

    static final float SCALE = 1.6f;

    /** sRGB channel (0..255) to linear [0,1] value lookup table. */
    private static final float[] SRGB_TO_LINEAR = new float[256];

    /** Linear [0,1] to sRGB (0..255), 4097 entries (12-bit index plus an end sample), for table-based re-encode. */
    private static final float[] LINEAR_TO_SRGB = new float[4096 + 1];

    /**
     * Permutation table for the gradient noise, doubled to 512 entries so gradient lookups can
     * index {@code perm[perm[x] + y]} without wrapping; shuffled with a fixed seed.
     */
    private static final short[] PERMUTATION = new short[512];

    /** Precomputed sine table over one full turn, read by {@link #sinLookup}. */
    private static final float[] SINE_TABLE;

    static {
        for (int i = 0; i < 256; i++) {
            float c = i / 255f;
            SRGB_TO_LINEAR[i] = c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055) / 1.055, 2.4);
        }
        for (int i = 0; i <= 4096; i++) {
            double c = i / 4096.0;
            // 4097 entries, so interpolation can always read index + 1.
            LINEAR_TO_SRGB[i] = (float) ((c <= 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 0.4166666666666667) - 0.055) * 255.0);
        }

        // A fixed seed makes the shuffle, and so all noise, identical on every run.
        Random rng = new Random(20261002L);
        short[] base = new short[256];
        for (short i = 0; i < 256; i++) base[i] = i;
        // Fisher-Yates shuffle of 0..255.
        for (int i = 255; i > 0; i--) {
            int j = rng.nextInt(i + 1);
            short tmp = base[i]; base[i] = base[j]; base[j] = tmp;
        }
        // The second half repeats the first.
        for (int i = 0; i < 512; i++) PERMUTATION[i] = base[i & 255];

        // a sine table with 4096 entries over a full turn, sampled at cell centers
        SINE_TABLE = new float[4096];
        for (int i = 0; i < 4096; i++) {
            // The (i + 0.5) samples each cell's middle. A truncated index then lands on the
            // mid-cell value.
            SINE_TABLE[i] = (float) Math.sin((i + 0.5) * Math.PI * 2.0 / 4096.0);
        }
    }

    private ShaderMath() {
    }


    /**
     * A per-pixel shader. {@link #sample(float, float, float[])} is called once for every pixel with
     * its UV coordinates.
     */
    abstract static class PixelShader {
        /** Linear RGB for the start and end colors. */
        protected final float[] startColor = new float[3];
        protected final float[] endColor = new float[3];
        /** Per-draw amount parameter. */
        protected float amount;
        /** 1/width, precomputed so per-pixel code can turn an integer coordinate into a [0,1) UV. */
        protected float invWidth;
        protected int width;
        protected int height;
        /** Optional descriptive name. */
        protected String label = "";

        /** Bind the shader to one texture and cache per-draw terms. */
        final void setup(int start, int end, float amount, int width, int height) {
            unpackRgb(startColor, start);
            unpackRgb(endColor, end);
            this.amount = amount;
            this.invWidth = 1f / width;
            this.width = width;
            this.height = height;
            // Runs last, so subclass hooks see the colors, amount and size already bound.
            onSetup(start, end);
        }

        /** Optional subclass hook after the base fields are bound. */
        protected void onSetup(int start, int end) {
        }

        /** Linear RGB (and optionally alpha in {@code out[3]}) the shader produces at {@code (x, y)}. */
        abstract void sample(float x, float y, float[] out);
    }

    // --- The generator --------------------------------------------------------------

    /**
     * Render {@code shader} into a {@code 0xRRGGBB} buffer with no alpha channel.
     */
    static void renderRgb(PixelShader shader, int start, int end, float amount, int width, int height, int[] out) {
        // Both axes scale by 1/width, so u runs over [0,1) and v runs over [0, height/width).
        float invTextureSize = 1f / width;
        shader.setup(start, end, amount, width, height);
        float[] color = new float[4];
        for (int y = 0; y < height; y++) {
            // Half-texel offset samples pixel centers: x = 0 maps to 0.5/width.
            float v = (y + 0.5f) * invTextureSize;
            for (int x = 0; x < width; x++) {
                shader.sample((x + 0.5f) * invTextureSize, v, color);
                // Bits 0..7 of the hash give a per-pixel dither. The same (x, y) always gets the
                // same dither, so output is deterministic.
                float dither = (hash2(x, y) & 255) / 256f;
                out[y * width + x] = (quantize(color[0], dither) << 16) | (quantize(color[1], dither) << 8) | quantize(color[2], dither);
            }
        }
    }

    /**
     * Render into a {@code 0xAARRGGBB} buffer with a transparent background. Pixels with zero alpha
     * are written as {@code 0x00000000}, then edge colors are bled into them via {@link #bleedEdges}.
     */
    static void renderArgb(PixelShader shader, int start, int end, float amount, int width, int height, int[] out) {
        float invTextureSize = 1f / width;
        shader.setup(start, end, amount, width, height);
        float[] color = new float[4];
        for (int y = 0; y < height; y++) {
            float v = (y + 0.5f) * invTextureSize;
            for (int x = 0; x < width; x++) {
                color[3] = 0f; // reset each pixel; alpha stays 0 unless the shader writes it
                shader.sample((x + 0.5f) * invTextureSize, v, color);
                float dither = (hash2(x, y) & 255) / 256f;
                int alpha = Math.round(clamp01(color[3]) * 255f);
                // Writing exactly 0 for transparent pixels is what bleedEdges relies on to tell
                // empty texels from bled ones. This must happen before bleedEdges runs.
                out[y * width + x] = alpha == 0
                        ? 0
                        : (alpha << 24) | (quantize(color[0], dither) << 16)
                        | (quantize(color[1], dither) << 8) | quantize(color[2], dither);
            }
        }
        bleedEdges(out, width, height);
    }

    /**
     * Diffuse edge colors into alpha=0 texels two rings deep, colored by their strongest-alpha
     * neighbor, so bilinear sampling near the shape's edge picks up matching RGB.
     */
    static void bleedEdges(int[] pixels, int width, int height) {
        for (int ring = 0; ring < 2; ring++) {
            // Each ring reads from a snapshot, so colors spread exactly one texel per ring.
            // Without the clone, texels written earlier in the same scan would feed later ones and
            // colors would smear along the scan direction.
            int[] source = pixels.clone();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    if (source[index] >>> 24 != 0) continue;
                    int best = -1;
                    int bestColor = 0;
                    for (int oy = -1; oy <= 1; oy++) {
                        for (int ox = -1; ox <= 1; ox++) {
                            int nx = x + ox;
                            int ny = y + oy;
                            if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
                            int neighbor = source[ny * width + nx];
                            int alpha = neighbor >>> 24;
                            // Opaque neighbors score by alpha. Alpha-0 texels already colored by
                            // an earlier ring score 0, so they can seed ring two. Untouched texels
                            // score -1 and never win. A texel bled to pure black also scores -1
                            // and does not spread further.
                            int score = alpha != 0 ? alpha : ((neighbor & 0x00FFFFFF) != 0 ? 0 : -1);
                            if (score > best) {
                                best = score;
                                bestColor = neighbor;
                            }
                        }
                    }
                    // The alpha byte stays 0, so bled texels remain fully transparent and only
                    // their RGB changes.
                    if (best >= 0) pixels[index] = bestColor & 0x00FFFFFF;
                }
            }
        }
    }

    /** {@code 0xAARRGGBB} from linear {@code rgb[0..2]} and an alpha in {@code [0,1]}, dithered per {@code (x, y)}. */
    static int packPixel(float[] rgb, float alpha, int x, int y) {
        float dither = (hash2(x, y) & 255) / 256f;
        // Unlike renderArgb, alpha 0 keeps its RGB here.
        return (Math.round(clamp01(alpha) * 255f) << 24)
                | (quantize(rgb[0], dither) << 16)
                | (quantize(rgb[1], dither) << 8)
                | quantize(rgb[2], dither);
    }

    /** Quantize one linear channel to an 8-bit sRGB value via the de-linearization table with dither. */
    private static int quantize(float channel, float dither) {
        float c = channel <= 0f ? 0f : channel >= 1f ? 1f : channel;
        float pos = c * 4096f;
        int index = (int) pos;
        // Only a channel of exactly 1 gives index 4096. Every other index is at most 4095, so
        // index + 1 stays inside the 4097-entry table. Example: 0.5 linear gives pos 2048, which
        // reads about 187.5.
        float srgb = index >= 4096 ? 255f : LINEAR_TO_SRGB[index] + (LINEAR_TO_SRGB[index + 1] - LINEAR_TO_SRGB[index]) * (pos - index);
        // Dither lies in [0, 255/256], and truncating srgb + dither rounds up with a probability
        // equal to the fraction. For 187.5 this gives 187 or 188 about half the time each.
        int result = (int) (srgb + dither);
        return result > 255 ? 255 : result;
    }

    // --- Color & vector helpers -----------------------------------------------------

    /** Unpack {@code 0xRRGGBB} (alpha ignored) into linear {@code rgb[0..2]}. */
    static void unpackRgb(float[] rgb, int color) {
        rgb[0] = SRGB_TO_LINEAR[(color >> 16) & 255];
        rgb[1] = SRGB_TO_LINEAR[(color >> 8) & 255];
        rgb[2] = SRGB_TO_LINEAR[color & 255];
    }

    /** Linear RGB of a packed sRGB color, as a new array. */
    static float[] unpackColor(int color) {
        float[] rgb = new float[3];
        unpackRgb(rgb, color);
        return rgb;
    }

    static float[] lerpVec(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    static float[] scaleVec(float[] v, float f) {
        return new float[]{v[0] * f, v[1] * f, v[2] * f};
    }

    /**
     * Tint {@code color} (in HSV) by {@code hue} (a fraction of a turn), {@code satScale} and
     * {@code valScale}, returning linear RGB.
     */
    static float[] adjustHsv(int color, float hue, float satScale, float valScale) {
        // The input is read as gamma-encoded sRGB, and only the HSV result is linearized.
        float r = ((color >> 16) & 255) / 255f;
        float g = ((color >> 8) & 255) / 255f;
        float b = (color & 255) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float delta = max - Math.min(r, Math.min(g, b));
        float hOut = 0f;
        if (delta > 0.0001f) {
            // Red-max hues can come out negative; hsvToRgb wraps them with floor.
            hOut = (max == r ? (g - b) / delta : max == g ? 2f + (b - r) / delta : 4f + (r - g) / delta) / 6f;
        }
        float sOut = clamp01(max <= 0f ? 0f : (delta / max) * satScale);
        float vOut = max * valScale;
        if (vOut > 1f) {
            // brightening past white: shed the excess as extra saturation loss, never overflow the channel
            sOut *= Math.max(0f, 1f - (vOut - 1f));
            vOut = 1f;
        }
        return hsvToRgb(hOut + hue, sOut, vOut);
    }

    static float[] hsvToRgb(float h, float s, float v) {
        // Wraps any hue into [0,6), one unit per color sextant.
        h = (h - (float) Math.floor(h)) * 6f;
        float c = v * s;
        float x = c * (1f - Math.abs(h % 2f - 1f));
        float m = v - c;
        float r = h < 1f ? c : h < 2f ? x : h < 4f ? 0f : h < 5f ? x : c;
        float g = h < 1f ? x : h < 3f ? c : h < 4f ? x : 0f;
        float b = h < 2f ? 0f : h < 3f ? x : h < 5f ? c : x;
        return new float[]{srgbToLinear(r + m), srgbToLinear(g + m), srgbToLinear(b + m)};
    }

    /** sRGB channel (in [0,1]) to linear light, clamped first. */
    static float srgbToLinear(float c) {
        c = clamp01(c);
        return c <= 0.04045f ? c / 12.92f : (float) Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /** In-place {@code rgb += scale * target}. */
    static void addScaled(float[] rgb, float[] target, float scale) {
        rgb[0] += target[0] * scale;
        rgb[1] += target[1] * scale;
        rgb[2] += target[2] * scale;
    }

    /** In-place {@code rgb *= scale}. */
    static void scaleInPlace(float[] rgb, float scale) {
        rgb[0] *= scale;
        rgb[1] *= scale;
        rgb[2] *= scale;
    }

    /** In-place {@code rgb += strength * (target - rgb)}, with {@code strength} clamped to [0,1]. */
    static void lerpInto(float[] rgb, float[] target, float strength) {
        float t = strength <= 0f ? 0f : strength >= 1f ? 1f : strength;
        rgb[0] += (target[0] - rgb[0]) * t;
        rgb[1] += (target[1] - rgb[1]) * t;
        rgb[2] += (target[2] - rgb[2]) * t;
    }

    /** Rec. 709 luminance of linear {@code rgb}, without mutating the input. */
    static float luminance(float[] rgb) {
        return rgb[0] * 0.2126f + rgb[1] * 0.7152f + rgb[2] * 0.0722f;
    }

    /** Copy {@code src[0..2]} into {@code out[0..2]}. */
    static void copyVec3(float[] out, float[] src) {
        out[0] = src[0];
        out[1] = src[1];
        out[2] = src[2];
    }

    /** {@code out[0..2] = src[0..2] * scale}. */
    static void scaleInto(float[] out, float[] src, float scale) {
        out[0] = src[0] * scale;
        out[1] = src[1] * scale;
        out[2] = src[2] * scale;
    }

    static float clamp01(float v) {
        return v <= 0f ? 0f : v >= 1f ? 1f : v;
    }

    // --- Noise ---------------------------------------------------------------------

    /**
     * A 128x128 tiling table precomputed from a warped Voronoi-edge field, repeated across the
     * output via {@link #sampleTile}. Values are in {@code [0,1]}: 1 on the cell boundaries, falling
     * smoothly to 0 further inside the cells.
     */
    static final class TileNoise {
        private static final int SIZE = 128;
        private static final float[] TABLE = new float[SIZE * SIZE];

        private TileNoise() {
        }

        static {
            float twoPi = (float) (Math.PI * 2.0);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    float u = (x + 0.5f) / SIZE, v = (y + 0.5f) / SIZE;
                    // sine-warped coordinates into a 7-periodic Voronoi edge field
                    float warpedX = u * 7f + 0.28f * sin(twoPi * (v * 2f + 0.1f)) + 0.16f * sin(twoPi * (u * 3f + v));
                    float warpedY = v * 7f + 0.28f * sin(twoPi * (u * 2f + 0.6f)) + 0.16f * sin(twoPi * (v * 3f - u));
                    // Period 7 matches the scale of 7 above, so the Voronoi field repeats exactly
                    // once per tile.
                    float band = voronoiEdge(warpedX, warpedY, 7, null);
                    float bias = 0.17f;
                    // The edges are reversed, so a band of 0 gives 1 and a band of 0.17 or more
                    // gives 0.
                    float cells = smoothstep(bias, 0f, band);
                    TABLE[y * SIZE + x] = cells * cells;
                }
            }
        }

        /**
         * Bilinearly sample the precomputed table at {@code (u, v)}, wrapping across the tile
         * borders.
         */
        static float sampleTile(float u, float v) {
            float u2 = u - floorInt(u), v2 = v - floorInt(v);
            // Subtracting half a texel lines the bilinear grid up with the texel centers used when
            // filling TABLE.
            float tx = u2 * SIZE - 0.5f, ty = v2 * SIZE - 0.5f;
            int tx0 = floorInt(tx), ty0 = floorInt(ty);
            float texelU = tx - tx0, texelV = ty - ty0;
            // The masks need SIZE to be a power of two. They wrap index -1 to 127, and index 128
            // to 0.
            int column0 = tx0 & (SIZE - 1), column1 = (tx0 + 1) & (SIZE - 1), rowOffset0 = (ty0 & (SIZE - 1)) * SIZE, rowOffset1 = ((ty0 + 1) & (SIZE - 1)) * SIZE;
            return mix(mix(TABLE[rowOffset0 + column0], TABLE[rowOffset0 + column1], texelU),
                    mix(TABLE[rowOffset1 + column0], TABLE[rowOffset1 + column1], texelU), texelV);
        }
    }

    /** Sine via a 4096-entry lookup table (nearest entry, no interpolation). */
    static float sinLookup(float radians) {
        // 651.8986 is 4096 / (2 * pi), which turns radians into table cells. The & 0xfff wraps any
        // turn count into 0..4095.
        return SINE_TABLE[(int) (radians * 651.8986f) & 0xfff];
    }

    /** SDF of a circle centered at {@code (cx, cy)} with radius {@code r}; negative inside. */
    static float circleSdf(float x, float y, float cx, float cy, float r) {
        return length2(x - cx, y - cy) - r;
    }

    /**
     * Approximate SDF of an axis-aligned ellipse: the radial distance in stretched space, divided by
     * its gradient length to rescale back toward pixel units.
     */
    static float ellipseSdf(float x, float y, float cx, float cy, float rx, float ry) {
        float nx = (x - cx) / rx, ny = (y - cy) / ry;
        float d = length2(nx, ny);
        // At the center the gradient is zero. Returning the smaller radius avoids dividing by it.
        if (d < 1e-4f) return -Math.min(rx, ry);
        float gx = nx / rx, gy = ny / ry;
        float grad = length2(gx, gy);
        // For a circle (rx = ry = r) this becomes (d - 1) * r, the exact distance minus the
        // radius.
        return (d - 1f) * d / grad;
    }

    /**
     * Distance from {@code (x, y)} to the closed segment {@code (ax, ay)-(bx, by)}, also writing the
     * clamped projection parameter {@code t} into {@code tOut[0]} if non-null.
     */
    static float segmentDistance(float x, float y, float ax, float ay, float bx, float by, float[] tOut) {
        float dx = bx - ax, dy = by - ay;
        // The 1e-12 keeps a zero-length segment from dividing by zero. t then becomes 0 and the
        // result is the distance to a.
        float t = clamp01(((x - ax) * dx + (y - ay) * dy) / (dx * dx + dy * dy + 1e-12f));
        if (tOut != null) tOut[0] = t;
        return length2(x - ax - dx * t, y - ay - dy * t);
    }

    /**
     * SDF of a (counter-clockwise-or-clockwise, checked automatically) triangle with vertices
     * {@code (ax, ay)}, {@code (bx, by)}, {@code (cx, cy)} - negative inside, like the other SDF
     * primitives here.
     */
    static float triangleSdf(float x, float y, float ax, float ay, float bx, float by, float cx, float cy) {
        float d = edgeSide(x, y, ax, ay, bx, by);
        float e = edgeSide(x, y, bx, by, cx, cy);
        float f = edgeSide(x, y, cx, cy, ax, ay);
        float signArea = (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
        // Flipping the signs for clockwise input keeps every edge distance negative inside. The
        // max of the three edge distances is then the SDF.
        return signArea > 0f ? Math.max(d, Math.max(e, f)) : Math.max(-d, Math.max(-e, -f));
    }

    /** Signed distance from {@code (x, y)} to the line through one edge, in pixel units. */
    private static float edgeSide(float x, float y, float ax, float ay, float bx, float by) {
        float ex = bx - ax, ey = by - ay;
        return ((x - ax) * ey - (y - ay) * ex) / length2(ex, ey);
    }

    /**
     * Rounded-box SDF (a [-half, half]-extent box centered at {@code (cx, cy)}, all corners
     * rounded by {@code radius}); negative inside.
     */
    static float boxSdf(float x, float y, float cx, float cy, float halfW, float halfH, float radius) {
        float qx = Math.abs(x - cx) - halfW + radius;
        float qy = Math.abs(y - cy) - halfH + radius;
        // Example: halfW = halfH = 10 and radius 3, with the point 12 to the right of the center.
        // Then qx = 5 and qy = -7, giving 0 + 5 - 3 = 2.
        return Math.min(Math.max(qx, qy), 0f) + length2(Math.max(qx, 0f), Math.max(qy, 0f)) - radius;
    }

    /**
     * Distance from {@code (x, y)} to a quadratic Bezier curve via a polyline approximation with
     * {@code samples} segments. If non-null, {@code tAndCross[0]} receives the curve parameter of the
     * nearest point and {@code tAndCross[1]} (if present) the cross product telling the side.
     */
    static float quadraticBezierDistance(float x, float y, float x0, float y0, float x1, float y1, float x2, float y2, int samples, float[] tAndCross) {
        float minDistance = Float.MAX_VALUE, bestT = 0f, bestCross = 0f;
        float prevX = x0, prevY = y0;
        // samples must be at least 1. With 0 the loop never runs, minDistance stays
        // Float.MAX_VALUE, and t is reported as 0.
        for (int i = 1; i <= samples; i++) {
            float t = i / (float) samples, om = 1f - t;
            float curveX = om * om * x0 + 2f * om * t * x1 + t * t * x2;
            float curveY = om * om * y0 + 2f * om * t * y1 + t * t * y2;
            float dxSeg = curveX - prevX, dySeg = curveY - prevY;
            float u = clamp01(((x - prevX) * dxSeg + (y - prevY) * dySeg) / (dxSeg * dxSeg + dySeg * dySeg + 1e-9f));
            float nearestX = x - prevX - dxSeg * u, nearestY = y - prevY - dySeg * u;
            // Squared distances are compared, with a single sqrt at the end.
            float distance = nearestX * nearestX + nearestY * nearestY;
            if (distance < minDistance) {
                minDistance = distance;
                bestT = ((i - 1) + u) / samples;
                // The sign of the cross product tells which side of the curve's direction the
                // point lies on.
                bestCross = dxSeg * nearestY - dySeg * nearestX;
            }
            prevX = curveX;
            prevY = curveY;
        }
        if (tAndCross != null) {
            tAndCross[0] = bestT;
            if (tAndCross.length > 1) tAndCross[1] = bestCross;
        }
        return (float) Math.sqrt(minDistance);
    }

    static float sin(float f) {
        return (float) Math.sin(f);
    }

    static float cos(float f) {
        return (float) Math.cos(f);
    }

    static float exp(float f) {
        return (float) Math.exp(f);
    }

    static float pow(float b, float e) {
        return (float) Math.pow(b, e);
    }

    /** A smooth 0..1 step between edges {@code g} and {@code h} evaluated at {@code x} (port of the GLSL smoothstep). */
    static float smoothstep(float g, float h, float x) {
        // g must differ from h. Swapped edges give a falling step.
        float t = clamp01((x - g) / (h - g));
        return t * t * (3f - 2f * t);
    }

    static float mix(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Convert an SDF value to a coverage weight in one idiom: inside (negative) -> 1, outside -> 0, boundary -> ~0.5. */
    static float edgeFalloff(float distance, float halfWidth) {
        // The band spans halfWidth in total: a distance of -halfWidth/2 gives 1, and +halfWidth/2
        // gives 0.
        return clamp01(0.5f - distance / halfWidth);
    }

    static float length2(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    /** Integer hash mixing (x, y) to a well-scattered 31-bit value; drives dither and Voronoi jitter. */
    static int hash2(int x, int y) {
        int h = x * 0x165667B1 + y * 0x27D4EB2F;
        h = (h ^ (h >>> 13)) * 0x4BF19F61;
        // The mask keeps the result non-negative, so & 255 and & 0xFFFFFF give plain bit ranges.
        return (h ^ (h >>> 16)) & 0x7FFFFFFF;
    }

    /**
     * Deterministic value in [0, 1) from integer cell {@code (x, y)}, using the low 24 bits of
     * {@link #hash2}.
     */
    static float hashUnit(int x, int y) {
        // 24 bits divided by 2^24 is exact in a float, so the result stays strictly below 1.
        return (hash2(x, y) & 0x00FFFFFF) / 16777216f;
    }

    /** Fractal sum of {@code octaves} octaves of {@link #gradientNoise2}, normalized by total amplitude. */
    static float fbm2(float x, float y, int octaves) {
        // octaves must be at least 1, otherwise norm stays 0 and the result is 0/0. Three octaves
        // sum to amplitudes 0.5 + 0.25 + 0.125 = 0.875.
        float sum = 0f, amp = 0.5f, norm = 0f, px = x, py = y;
        for (int i = 0; i < octaves; i++) {
            sum += amp * gradientNoise2(px, py);
            norm += amp;
            amp *= 0.5f;
            // The offsets move each octave to another region of the noise.
            px = px * 2.03f + 17.13f;
            py = py * 2.03f - 9.71f;
        }
        return sum / norm;
    }

    /** Floor of {@code v} as an int, correct for negative values. */
    private static int floorInt(float v) {
        int i = (int) v;
        // (int) truncates toward zero. Example: -1.5 gives -1, so it steps down to -2.
        return v < i ? i - 1 : i;
    }

    /**
     * Perlin-style gradient noise in roughly {@code [-1, 1]}: a fixed random permutation table,
     * eight hash-selected gradients, and a quintic fade.
     */
    static float gradientNoise2(float x, float y) {
        int xi = floorInt(x), yi = floorInt(y);
        float xf = x - xi, yf = y - yi;
        // The quintic fade 6t^5 - 15t^4 + 10t^3 has zero first and second derivatives at 0 and 1,
        // which hides the lattice seams.
        float u = xf * xf * xf * (xf * (xf * 6f - 15f) + 10f);
        float v = yf * yf * yf * (yf * (yf * 6f - 15f) + 10f);
        // The inner lookup is at most 255, so adding yi & 255 reaches at most 510. That stays
        // inside the doubled table without a second mask.
        int aa = PERMUTATION[PERMUTATION[xi & 255] + (yi & 255)];
        int ba = PERMUTATION[PERMUTATION[(xi + 1) & 255] + (yi & 255)];
        int ab = PERMUTATION[PERMUTATION[xi & 255] + ((yi + 1) & 255)];
        int bb = PERMUTATION[PERMUTATION[(xi + 1) & 255] + ((yi + 1) & 255)];
        float x1 = mix(gradientDot2(aa, xf, yf), gradientDot2(ba, xf - 1f, yf), u);
        float x2 = mix(gradientDot2(ab, xf, yf - 1f), gradientDot2(bb, xf - 1f, yf - 1f), u);
        return mix(x1, x2, v) * 1.4f; // scaled so the eight gradient set fills most of [-1, 1]
    }

    /** Eight gradient directions out of the low three hash bits; the axis-aligned ones are scaled by 1.4. */
    private static float gradientDot2(int hash, float x, float y) {
        return switch (hash & 7) {
            case 0 -> x + y;
            case 1 -> x - y;
            case 2 -> -x + y;
            case 3 -> -x - y;
            case 4 -> x * 1.4f;
            case 5 -> -x * 1.4f;
            case 6 -> y * 1.4f;
            default -> -y * 1.4f;
        };
    }

    static float gradientNoise3(float x, float y, float z) {
        int xi = floorInt(x), yi = floorInt(y), zi = floorInt(z);
        float xf = x - xi, yf = y - yi, zf = z - zi;
        float u = xf * xf * xf * (xf * (xf * 6f - 15f) + 10f);
        float v = yf * yf * yf * (yf * (yf * 6f - 15f) + 10f);
        float w = zf * zf * zf * (zf * (zf * 6f - 15f) + 10f);
        int aa = PERMUTATION[PERMUTATION[xi & 255] + (yi & 255)];
        int ba = PERMUTATION[PERMUTATION[(xi + 1) & 255] + (yi & 255)];
        int ab = PERMUTATION[PERMUTATION[xi & 255] + ((yi + 1) & 255)];
        int bb = PERMUTATION[PERMUTATION[(xi + 1) & 255] + ((yi + 1) & 255)];
        // aa + (zi & 255) is at most 510 as well, so the third level also fits the doubled table.
        float p1 = mix(gradientDot3(PERMUTATION[aa + (zi & 255)], xf, yf, zf), gradientDot3(PERMUTATION[ba + (zi & 255)], xf - 1f, yf, zf), u);
        float p2 = mix(gradientDot3(PERMUTATION[ab + (zi & 255)], xf, yf - 1f, zf), gradientDot3(PERMUTATION[bb + (zi & 255)], xf - 1f, yf - 1f, zf), u);
        float p3 = mix(gradientDot3(PERMUTATION[aa + ((zi + 1) & 255)], xf, yf, zf - 1f), gradientDot3(PERMUTATION[ba + ((zi + 1) & 255)], xf - 1f, yf, zf - 1f), u);
        float p4 = mix(gradientDot3(PERMUTATION[ab + ((zi + 1) & 255)], xf, yf - 1f, zf - 1f), gradientDot3(PERMUTATION[bb + ((zi + 1) & 255)], xf - 1f, yf - 1f, zf - 1f), u);
        return mix(mix(p1, p2, v), mix(p3, p4, v), w) * 1.1f;
    }

    private static float gradientDot3(int hash, float x, float y, float z) {
        int h = hash & 15;
        float udot = h < 8 ? x : y;
        // Each of the 16 hash values picks a sum of two signed axes.
        float vdot = h < 4 ? y : h == 12 || h == 14 ? x : z;
        return ((h & 1) == 0 ? udot : -udot) + ((h & 2) == 0 ? vdot : -vdot);
    }

    /** Fractal sum of {@code octaves} octaves of {@link #gradientNoise3}, normalized by total amplitude. */
    static float fbm3(float x, float y, float z, int octaves) {
        float sum = 0f, amp = 0.5f, norm = 0f, px = x, py = y, pz = z;
        for (int i = 0; i < octaves; i++) {
            sum += amp * gradientNoise3(px, py, pz);
            norm += amp;
            amp *= 0.5f;
            px = px * 2.03f + 17.13f;
            py = py * 2.03f - 9.71f;
            pz = pz * 1.7f + 3.3f;
        }
        return sum / norm;
    }

    /**
     * Non-tiling {@link #voronoiEdge}: the distance from {@code (x, y)} to the boundary of its
     * Voronoi cell. Optionally writes the winning lattice cell index to {@code cellOut[0..1]}.
     */
    static float voronoi(float x, float y, int[] cellOut) {
        return voronoiEdge(x, y, 0, cellOut);
    }

    /**
     * Distance from {@code (x, y)} to its Voronoi cell <em>boundary</em> (the nearest perpendicular
     * bisector between the nearest feature point and its neighbors), positive inside the cell. A
     * positive {@code period} wraps the lattice so the field tiles. Optionally writes the nearest
     * lattice cell index to {@code cellOut[0..1]}.
     */
    static float voronoiEdge(float x, float y, int period, int[] cellOut) {
        int ix = floorInt(x), iy = floorInt(y);
        // 9 only serves as a larger-than-any starting squared distance. Offsets stay in [0.15,
        // 0.85), so the nearest point is always within the 3x3 block.
        float f = 9f, bx = 0f, by = 0f;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cx = ix + dx, cy = iy + dy;
                float px = cx + jitter(cx, cy, period, false), py = cy + jitter(cx, cy, period, true);
                float d = (px - x) * (px - x) + (py - y) * (py - y);
                if (d < f) {
                    f = d;
                    bx = px;
                    by = py;
                    if (cellOut != null) {
                        cellOut[0] = cx;
                        // cellOut gets the unwrapped lattice index even when period wraps the
                        // jitter.
                        cellOut[1] = cy;
                    }
                }
            }
        }
        // now: distance along the bisector (perpendicular) between the nearest point and every nearby rival
        float edge = 9f;
        // A 5x5 search finds the rivals whose bisectors can bound the nearest point's cell.
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                int cx = ix + dx, cy = iy + dy;
                float px = cx + jitter(cx, cy, period, false), py = cy + jitter(cx, cy, period, true);
                float cxi = px - bx, cyi = py - by;
                float nearSq = cxi * cxi + cyi * cyi;
                // Skips the nearest point itself, which has zero offset from bx, by.
                if (nearSq <= 1e-5f) continue;
                float midx = (bx + px) * 0.5f, midy = (by + py) * 0.5f;
                // Negated projection onto the direction toward the rival. It is positive on the
                // nearest point's side of the bisector, and the minimum over rivals is the
                // distance to the cell edge.
                edge = Math.min(edge, -(((x - midx) * cxi + (y - midy) * cyi) / (float) Math.sqrt(nearSq)));
            }
        }
        return edge;
    }

    /** Feature-point offset within its cell, kept in [0.15, 0.85) so points stay away from the cell edges. */
    private static float jitter(int cx, int cy, int period, boolean yAxis) {
        if (period > 0) {
            // floorMod keeps negative cells wrapping, so cell -1 hashes like cell period - 1.
            cx = Math.floorMod(cx, period);
            cy = Math.floorMod(cy, period);
        }
        // The y offset hashes swapped, shifted coordinates, so it is not correlated with the x
        // offset of the same cell.
        return 0.15f + 0.7f * (yAxis ? hashUnit(cy + 71, cx - 37) : hashUnit(cx, cy));
    }
}
