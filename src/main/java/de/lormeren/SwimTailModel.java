/*
 * Assembles one creature model through ModelBuilder: a body revolved from a fixed profile, top and
 * bottom fin panels, a hidden crown quad, a waving tail with a caudal panel, and a pair of waving
 * side paddles. Each surface gets a callback that writes a colour into out, plus a fourth
 * component. applyWave paints stripes and two shaded balls onto the body, using sampleCurve to
 * turn v into a profile height. applyFade cuts each panel's outline from a signed value and bands
 * its colour. The static block must run before sampleCurve, since it fills the normalised arc
 * lengths.
 */
package de.lormeren;

/** Builds a revolved body with shaded fin and tail panels. */
final class SwimTailModel {
    /**
     * Eleven (x, y) profile points, in order. buildBody scales x by radius and y by length;
     * sampleCurve reads only the y values.
     */
    private static final float[] KEYS = {
            0.00F, -1.00F, 0.42F, -0.93F, 0.72F, -0.75F, 0.92F, -0.50F,
            1.00F, -0.20F, 0.96F, 0.10F, 0.80F, 0.40F, 0.55F, 0.65F,
            0.36F, 0.82F, 0.30F, 0.92F, 0.00F, 0.96F
    };
    /**
     * Cumulative polyline length up to each key point, normalised so the first entry is 0 and the
     * last is 1.
     */
    private static final float[] ARC_LENGTHS = new float[KEYS.length / 2];
    private static final float HALF_PI = (float) (Math.PI / 2.0);

    static {
        for (int i = 1; i < ARC_LENGTHS.length; i++)
            ARC_LENGTHS[i] = ARC_LENGTHS[i - 1] + (float) Math.hypot(
                    KEYS[i * 2] - KEYS[i * 2 - 2], KEYS[i * 2 + 1] - KEYS[i * 2 - 1]
            );
        for (int i = 1; i < ARC_LENGTHS.length; i++)
            ARC_LENGTHS[i] /= ARC_LENGTHS[ARC_LENGTHS.length - 1]; // normalise to the total length
    }

    private SwimTailModel() {}

    static void buildBody(ModelBuilder builder, String root, String body, float originX, float originY, float originZ, float length) {
        // With length 10, radius is 5.8 and spread is 4.2.
        float radius = length * 0.58F;
        float spread = length * 0.42F;
        builder.beginPart(root, body, originX, originY, originZ, 0.0F, 0.0F, 0.0F);
        float[] profile = new float[KEYS.length];
        for (int i = 0; i < KEYS.length; i += 2) {
            profile[i] = KEYS[i] * radius;
            profile[i + 1] = KEYS[i + 1] * length;
        }
        builder.setTransform(0.0F, 0.0F, 0.0F, HALF_PI, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F);
        // The first callback scales out[0] by spread/radius (0.42/0.58 ≈ 0.72), so the revolved
        // cross-section is narrower on that axis.
        builder.addRevolvedRange(profile, 24, 0.0F, 1.0F,
                (t, out) -> out[0] *= spread / radius,
                (u, v, ctx, out) -> applyWave(u, v, length, spread, radius, ctx, out));
        builder.translate2(0.0F, 0.0F, 0.0F);
        // A quad in the x = 0 plane, spanning y from -1.55 to -0.70 radius and z from -0.55 to
        // 0.50 length.
        float[] topFin = {
                0.0F, -radius * 1.55F, -length * 0.55F,
                0.0F, -radius * 1.55F, length * 0.50F,
                0.0F, -radius * 0.70F, length * 0.50F,
                0.0F, -radius * 0.70F, -length * 0.55F
        };
        builder.addPanel(topFin, (u, v, ctx, out) -> {
            // The outline is where gap is zero: an arch over u that peaks mid-span, scalloped by
            // the sin(9u) term.
            float gap = 1.0F - v - 0.95F * (float) Math.pow(Math.sin(Math.PI * u), 0.60) * (0.74F + 0.26F * (float) Math.sin(u * 9.0F + 0.4F));
            applyFade(gap, u, ctx, out);
        });
        float[] bottomFin = {
                0.0F, radius * 0.60F, length * 0.10F,
                0.0F, radius * 0.60F, length * 0.62F,
                0.0F, radius * 1.35F, length * 0.62F,
                0.0F, radius * 1.35F, length * 0.10F
        };
        // Same idea with a smooth arch 0.92·sin(πu)^0.7, highest at u = 0.5.
        builder.addPanel(bottomFin, (u, v, ctx, out) -> applyFade(v - 0.92F * (float) Math.pow(Math.sin(Math.PI * u), 0.70), u, ctx, out));
        builder.beginPart("crown", root, 0.0F, -radius * 0.8F, -length * 0.45F, 0.0F, 0.0F, 0.0F);
        // The fourth component is forced to 0 everywhere on this quad.
        builder.addQuadXZ(-spread, -spread, spread, spread, 0.0F, (u, v, ctx, out) -> out[3] = 0.0F);
        builder.beginPart("tail", root, 0.0F, 0.0F, length * 0.88F, 0.0F, 0.0F, 0.0F)
                .addWave('y', 0.42F, 0.30F, 0.0F);
        float[] caudal = {
                0.0F, -length * 0.52F, 0.0F,
                0.0F, -length * 0.52F, length * 0.70F,
                0.0F, length * 0.52F, length * 0.70F,
                0.0F, length * 0.52F, 0.0F
        };
        builder.addPanel(caudal, (u, v, ctx, out) -> {
            // de is zero on an ellipse centred at (0.56, 0.5) with radii 0.44 and 0.5. For u <
            // 0.5, deep cuts a notch that is zero where |v − 0.5| = 0.08 + 0.75u. Taking the min
            // combines both shapes.
            float de = (float) Math.hypot((u - 0.56F) / 0.44F, (v - 0.50F) / 0.50F) - 1.0F;
            float deep = u < 0.5F ? Math.abs(v - 0.5F) * 2.0F - (0.16F + 1.5F * u) : 1.0F;
            applyFade(Math.min(de, deep), v, ctx, out);
        });
        // side -1 builds fin_r and +1 builds fin_l, mirrored in x and yaw; the right fin's wave is
        // offset by π.
        for (int side = -1; side <= 1; side += 2) {
            builder.beginPart(side > 0 ? "fin_l" : "fin_r", root, side * spread * 0.86F, radius * 0.20F, -length * 0.22F, 0.0F, side * 0.95F, 0.0F)
                    .addWave('y', 0.30F, 0.24F, side > 0 ? 0.0F : (float) Math.PI);
            float[] paddle = {0.0F, -length * 0.20F, 0.0F, 0.0F, -length * 0.20F, length * 0.46F, 0.0F, length * 0.20F, length * 0.46F, 0.0F, length * 0.20F, 0.0F};
            builder.addPanel(paddle, (u, v, ctx, out) -> applyFade((float) Math.hypot((u - 0.48F) / 0.50F, (v - 0.50F) / 0.48F) - 1.0F, v, ctx, out));
        }
    }

    private static float sampleCurve(float value) {
        for (int i = 1; i < ARC_LENGTHS.length; i++) {
            if (value <= ARC_LENGTHS[i]) {
                // The max guards against zero-length segments. Value 0 yields the first key's y
                // and value 1 the last one's.
                return KEYS[i * 2 - 1] + (KEYS[i * 2 + 1] - KEYS[i * 2 - 1]) * ((value - ARC_LENGTHS[i - 1]) / Math.max(1.0E-5F, ARC_LENGTHS[i] - ARC_LENGTHS[i - 1]));
            }
        }
        // Reached only for values above 1.
        return 1.0F;
    }

    private static void applyWave(float u, float v, float length, float spread, float radius, ModelBuilder.ShaderContext ctx, float[] out) {
        float f = sampleCurve(v);
        ShaderMath.copyVec3(out, ctx.uvFrom);
        // A full sine turn around u scales the base colour between 0.9 and 1.1.
        float wave = (float) Math.sin(u * 2.0 * Math.PI);
        ShaderMath.scaleInPlace(out, 1.0F - 0.1F * wave);
        float stripe = ctx.stepV * 2.6F;
        // dark is the distance to the nearest of three bands in profile height, around f ≈ -0.30
        // (bent by the wave), 0.17 and 0.72.
        float dark = Math.min(Math.abs(f + 0.30F + 0.1F * wave * wave) - 0.09F, Math.min(Math.abs(f - 0.17F) - 0.1F, Math.abs(f - 0.72F) - 0.055F));
        ShaderMath.lerpInto(out, PetShading.DARK_TINT, ShaderMath.edgeFalloff(dark - 0.04F, stripe));
        ShaderMath.lerpInto(out, ctx.uvTo, 0.96F * ShaderMath.edgeFalloff(dark, stripe));
        float discCount = 4.9008846F * (spread + radius) / 2.0F;
        for (int lobe = 0; lobe < 2; lobe++) {
            float localV = -0.70F - f;
            // The two lobes sit at u 0.085 and 0.415, with the second one's direction mirrored.
            float localU = -(u - (lobe == 0 ? 0.085F : 0.415F)) * discCount * (lobe == 0 ? 1.0F : -1.0F);
            PetShading.shadeBall(localV * length, localU, 0.0F, 0.0F, length * 0.23F, 0.45F, 0.42F, ctx.uvFrom, ctx.stepV * length * 2.0F, out);
        }
        // The jaw line is drawn only for u between 0.56 and 0.94.
        if (u > 0.56F && u < 0.94F) {
            float jaw = Math.abs(f + 0.93F) - 0.012F;
            ShaderMath.lerpInto(out, PetShading.DARK_TINT, ShaderMath.edgeFalloff(jaw, stripe) * 0.90F);
        }
        out[3] = 1.0F;
    }

    private static void applyFade(float value, float u, ModelBuilder.ShaderContext ctx, float[] out) {
        ShaderMath.copyVec3(out, ctx.uvFrom);
        ShaderMath.scaleInPlace(out, 0.86F + 0.12F * (float) Math.sin(u * 44.0F));
        ShaderMath.lerpInto(out, PetShading.DARK_TINT, ShaderMath.smoothstep(-0.20F, -0.07F, value));
        // The colour is banded between 0.74 and 0.98 by sin(44u) and darkened as value rises from
        // -0.20 to -0.07. The edge softness is 1.5 times the larger step.
        out[3] = ShaderMath.edgeFalloff(value, Math.max(ctx.stepU, ctx.stepV) * 1.5F);
    }
}
