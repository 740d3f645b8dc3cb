package de.lormeren;

/**
 * Shared markings of the nemoo fish and its kin: the dark and light tints of the bands, a
 * glowing crescent, an eye, the side view of the fish with its bubbles and a soft glowing mote.
 * Colours are linear RGB; every {@code aa} is the width of the anti-aliased edge.
 */
final class PetShading {
    /** Near-black outline tint. */
    static final float[] DARK_TINT = {0.012f, 0.010f, 0.016f};
    /** Near-white band tint. */
    static final float[] LIGHT_TINT = {0.90f, 0.91f, 0.93f};

    private PetShading() {}

    /**
     * A crescent: the disc of {@code radius} around {@code (cx, cy)} less the same disc moved by
     * {@code (dx, dy)} radii. It is light, with a halo of {@code color} as strong as {@code pulse};
     * {@code outlined} edges it in the dark tint.
     */
    static void shadeArc(float u, float v, float cx, float cy, float radius, float dx, float dy, float pulse,
                         float[] color, float aa, boolean outlined, float[] out) {
        float outer = ShaderMath.circleSdf(u, v, cx, cy, radius);
        float inner = ShaderMath.circleSdf(u, v, cx + dx * radius, cy + dy * radius, radius);
        float arc = Math.max(outer, -inner);
        if (outlined) {
            ShaderMath.lerpInto(out, DARK_TINT, ShaderMath.edgeFalloff(arc - aa, aa * 1.2f));
        }
        ShaderMath.lerpInto(out, LIGHT_TINT, ShaderMath.edgeFalloff(arc, aa * 1.2f));
        ShaderMath.addScaled(out, color, 0.5f * pulse * ShaderMath.exp(-Math.max(0f, arc) * 4f / radius));
    }

    /**
     * An eye of {@code radius} at {@code (cx, cy)}: a dark rim, an iris of {@code iris}, a dark
     * pupil {@code pupil} radii wide and a glint {@code shine} radii up and back from the centre.
     */
    static void shadeBall(float x, float y, float cx, float cy, float radius, float pupil, float shine,
                          float[] iris, float aa, float[] out) {
        float distance = ShaderMath.length2(x - cx, y - cy);
        ShaderMath.lerpInto(out, DARK_TINT, ShaderMath.edgeFalloff(distance - radius, aa));
        ShaderMath.lerpInto(out, iris, ShaderMath.edgeFalloff(distance - radius * 0.8f, aa));
        ShaderMath.lerpInto(out, DARK_TINT, ShaderMath.edgeFalloff(distance - radius * pupil, aa));
        float glint = ShaderMath.circleSdf(x, y, cx - radius * shine * 0.7f, cy - radius * shine * 0.7f, radius * 0.18f);
        ShaderMath.lerpInto(out, LIGHT_TINT, ShaderMath.edgeFalloff(glint, aa));
    }

    /**
     * The fish from the side in a frame where it spans -1..1 along x, head at -x: a body of
     * {@code color} shaded darker below, two light bands edged dark (waving with {@code time}), an
     * eye and a dark outline. Writes {@code out[0..2]} and returns the coverage.
     */
    static float shadeFace(float x, float y, float[] color, float time, float pixel, float[] out) {
        float aa = pixel * 1.2f;
        float body = Math.min(ShaderMath.ellipseSdf(x, y, 0f, 0f, 0.78f, 0.50f),
                // the tail fin: a notched triangle behind the body
                ShaderMath.triangleSdf(x, y, 0.62f, 0f, 1f, -0.42f, 1f, 0.42f));
        ShaderMath.scaleInto(out, color, 1.08f - 0.30f * ShaderMath.smoothstep(-0.5f, 0.5f, y));
        float wave = 0.04f * ShaderMath.sin(y * 5f + time);
        float band = Math.min(Math.abs(x + 0.30f + wave) - 0.10f, Math.abs(x - 0.32f - wave) - 0.08f);
        ShaderMath.lerpInto(out, DARK_TINT, ShaderMath.edgeFalloff(band - 0.04f, aa));
        ShaderMath.lerpInto(out, LIGHT_TINT, ShaderMath.edgeFalloff(band, aa));
        shadeBall(x, y, -0.52f, -0.12f, 0.12f, 0.45f, 0.42f, color, aa, out);
        ShaderMath.lerpInto(out, DARK_TINT, ShaderMath.edgeFalloff(Math.abs(body) - 0.02f, aa));
        return ShaderMath.edgeFalloff(body - 0.02f, aa);
    }

    /**
     * Three bubbles rising from the mouth of the fish of {@link #shadeFace}, growing with
     * {@code strength} (0 shows none): light rings tinted by {@code color}, {@code filled} fills
     * them too.
     */
    static void shadeBlobs(float x, float y, float[] color, float strength, float pixel, boolean filled,
                           float[] out) {
        for (int i = 0; i < 3; i++) {
            float radius = strength * (0.05f + 0.03f * i);
            if (radius <= 0f) return;
            float distance = ShaderMath.circleSdf(x, y, -0.95f - 0.12f * i, -0.25f - strength * 0.35f * (i + 1), radius);
            float ring = filled ? distance : Math.abs(distance) - pixel;
            ShaderMath.lerpInto(out, LIGHT_TINT, 0.8f * ShaderMath.edgeFalloff(ring, pixel * 1.5f));
            ShaderMath.addScaled(out, color, 0.15f * ShaderMath.edgeFalloff(distance, pixel * 1.5f));
        }
    }

    /** A glowing mote of {@code radius} at {@code (cx, cy)}: a light core with a soft halo. */
    static void addGlow(float x, float y, float cx, float cy, float radius, float pixel, float[] out) {
        float distance = ShaderMath.length2(x - cx, y - cy);
        ShaderMath.lerpInto(out, LIGHT_TINT, 0.85f * ShaderMath.edgeFalloff(distance - radius, pixel * 1.5f));
        ShaderMath.addScaled(out, LIGHT_TINT, 0.20f * ShaderMath.exp(-distance / radius));
    }
}
