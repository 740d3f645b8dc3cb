/*
 * Builds per-pixel background shaders from a motif name. byName returns a new shader; its onSetup
 * derives colours, caches and animated positions from the inherited colours and amount; and sample
 * writes one RGBA value into out for a point u,v. Because sample reads fields that onSetup fills,
 * onSetup has to run first on each instance. Layers within a shader are stacked with blendOver,
 * and the stroke motifs share SegmentList, whose hit() records the fields that shadeSegment reads
 * afterwards. Some shaders build stroke lists or cell grids once and rebuild them only on a guard
 * flag or a size change, and all of them reuse per-instance scratch arrays between calls.
 */
package de.lormeren;

/**
 * Procedural per-pixel background motifs. {@link #byName} maps a motif name to
 * a new shader, or null if the name is unknown.
 */
final class BackgroundPatterns {
    /**
     * Only three components. blendOver reads just indices 0 to 2 of its source, so WHITE can be
     * passed there without an alpha slot.
     */
    private static final float[] WHITE = {1f, 1f, 1f};

    /**
     * The private constructor stops code outside this class from creating an instance, so
     * everything is reached through byName and the nested shader classes.
     */
    private BackgroundPatterns() {}

    /** Returns a new shader for the motif name, or null for an unknown name. */
    static ShaderMath.PixelShader byName(String name) {
        // Each call builds a fresh instance, so cached grids, stroke lists and scratch arrays
        // belong to one caller. Matching is exact and case-sensitive, as in any Java string
        // switch, and a null name makes the switch itself throw NullPointerException. The name
        // "dragon" selects the PLAIN variant.
        return switch (name) {
            case "dragon"   -> new VariantPattern(VariantPattern.Variant.PLAIN);
            case "fiend"    -> new FiendPattern();
            case "monarch"  -> new MonarchPattern();
            case "firebird" -> new FirebirdPattern();
            case "archangel" -> new ArchangelPattern();
            case "peacock"   -> new PeacockPattern();
            case "plasma"   -> new PlasmaPattern();
            case "pixie"    -> new PixiePattern();
            case "glacier"  -> new GlacierPattern();
            case "cyber"    -> new CyberPattern();
            case "chroma"   -> new VariantPattern(VariantPattern.Variant.CHROMA);
            case "honey"    -> new VariantPattern(VariantPattern.Variant.HONEY);
            case "sakura"   -> new VariantPattern(VariantPattern.Variant.SAKURA);
            case "bone"     -> new VariantPattern(VariantPattern.Variant.BONE);
            case "leopard"  -> new VariantPattern(VariantPattern.Variant.LEOPARD);
            case "sunset"   -> new VariantPattern(VariantPattern.Variant.SUNSET);
            case "aurora"   -> new VariantPattern(VariantPattern.Variant.AURORA);
            case "matrix"   -> new VariantPattern(VariantPattern.Variant.MATRIX);
            case "void"     -> new VariantPattern(VariantPattern.Variant.VOID);
            case "camo"     -> new VariantPattern(VariantPattern.Variant.CAMO);
            case "ember"    -> new VariantPattern(VariantPattern.Variant.EMBER);
            case "holo"     -> new VariantPattern(VariantPattern.Variant.HOLO);
            case "lava"     -> new VariantPattern(VariantPattern.Variant.LAVA);
            case "galaxy"   -> new VariantPattern(VariantPattern.Variant.GALAXY);
            case "ocean"    -> new VariantPattern(VariantPattern.Variant.OCEAN);
            case "candy"    -> new VariantPattern(VariantPattern.Variant.CANDY);
            case "toxic"    -> new VariantPattern(VariantPattern.Variant.TOXIC);
            case "circuit"  -> new VariantPattern(VariantPattern.Variant.CIRCUIT);
            case "frost"    -> new VariantPattern(VariantPattern.Variant.FROST);
            case "love"     -> new VariantPattern(VariantPattern.Variant.LOVE);
            case "royal"    -> new VariantPattern(VariantPattern.Variant.ROYAL);
            case "nemoo"    -> new VariantPattern(VariantPattern.Variant.NEMOO);
            case "glass"    -> new VariantPattern(VariantPattern.Variant.GLASS);
            case "tiger"    -> new VariantPattern(VariantPattern.Variant.TIGER);
            case "bolt"     -> new VariantPattern(VariantPattern.Variant.BOLT);
            case "gold"     -> new VariantPattern(VariantPattern.Variant.GOLD);
            case "zebra"    -> new VariantPattern(VariantPattern.Variant.ZEBRA);
            case "mecha"    -> new VariantPattern(VariantPattern.Variant.MECHA);
            case "web"      -> new VariantPattern(VariantPattern.Variant.WEB);
            case "checker"  -> new VariantPattern(VariantPattern.Variant.CHECKER);
            // Any other name, including a differently cased one, yields null, so callers must
            // check the result before calling onSetup or sample.
            default         -> null;
        };
    }

    /**
     * Used for quadratic fall-offs. The sign drops out, so square(-0.5f) and square(0.5f) both
     * give 0.25.
     */
    private static float square(float value) {
        return value * value;
    }

    /** Composites {@code source} with the given coverage under-over {@code base} (RGBA, straight alpha). */
    private static void blendOver(float[] base, float[] source, float coverage) {
        // under is the share of the existing pixel that still shows through. With base alpha 1 and
        // coverage 0.25, under is 0.75 and total is 1, so each channel becomes 0.25 of the source
        // plus 0.75 of the base.
        float under = base[3] * (1f - coverage);
        float total = coverage + under;
        // Zero coverage over a fully transparent base leaves base untouched and avoids dividing by
        // zero.
        if (total <= 0f) return;
        // Dividing by total turns the weighted sum back into straight colour. With base alpha 0
        // and coverage 0.4, under is 0, the colour equals the source exactly and alpha becomes
        // 0.4.
        base[0] = (source[0] * coverage + base[0] * under) / total;
        base[1] = (source[1] * coverage + base[1] * under) / total;
        base[2] = (source[2] * coverage + base[2] * under) / total;
        // With coverage and base alpha both in 0..1, total = coverage + alpha*(1 - coverage) also
        // stays in 0..1.
        base[3] = total;
    }

    // ---------------------------------------------------------------------
    // Shared segment-stroke helpers
    // ---------------------------------------------------------------------

    /**
     * Tapered stroke segments stored as packed float[8] records {x, y, dirX,
     * dirY, length, width, brightness, head}. hit() finds the most recently
     * added segment covering a point and records where it was hit.
     */
    private static final class SegmentList {
        /**
         * Eight floats per segment: {x, y, dirX, dirY, length, width, brightness, head}. Index 6
         * comes from the brightness argument of addSegment and index 7 from head.
         */
        private final float[] segs;
        /**
         * Number of records written so far. The array never grows, so more than maxCount
         * addSegment calls would run past its end; the shaders below use 47 or 45 of their 64
         * slots.
         */
        private int count;
        /**
         * Shapes the taper in hit(): it widens the peak half-width by 1.1*curvature and is the
         * exponent of the fall-off toward the end of the segment.
         */
        private final float curvature;
        /**
         * Index of the segment found by the latest successful hit(). A miss leaves this field and
         * the hit fields from the earlier hit in place, so readers must check hit()'s result
         * first.
         */
        int best;
        /**
         * hitT is the fraction along the segment, from 0 at its start to 1 at its end. hitSide is
         * the perpendicular offset divided by the local half-width, from -1 to 1. hitGap is how
         * far the point lies inside the edge, and hitWidth is the local half-width.
         */
        float hitT, hitSide, hitGap, hitWidth;

        SegmentList(int maxCount, float curvature) {
            // Eight floats per record, so a capacity of 64 needs 512 floats.
            this.segs = new float[maxCount * 8];
            this.curvature = curvature;
        }

        int getBest() {
            return best;
        }

        /**
         * Stores the start point, the unit direction and the length, so hit() can project a point
         * with one dot product. Start and end must differ, since the direction divides by the
         * length. Example: from (0,0) to (3,4) stores direction (0.6, 0.8) and length 5.
         */
        void addSegment(float x0, float y0, float x1, float y1, float swell, float brightness, float head) {
            float dx = x1 - x0, dy = y1 - y0;
            float len = ShaderMath.length2(dx, dy);
            // Post-increment puts the first record at offset 0 and the second at 8, and count
            // already includes the new record while its fields are written.
            int base = count++ * 8;
            segs[base]     = x0;
            segs[base + 1] = y0;
            segs[base + 2] = dx / len;
            segs[base + 3] = dy / len;
            segs[base + 4] = len;
            segs[base + 5] = swell;
            segs[base + 6] = brightness;
            segs[base + 7] = head;
        }

        float getBestBrightness() {
            return segs[best * 8 + 6];
        }

        float getBestLength() {
            return segs[best * 8 + 4];
        }

        float getBestHead() {
            return segs[best * 8 + 7];
        }

        /**
         * Scans from the newest record back, so a segment added later wins over an earlier one
         * that also covers the point. The first covering record ends the search.
         */
        boolean hit(float px, float py) {
            for (int i = count - 1; i >= 0; i--) {
                int base = i * 8;
                float rx = px - segs[base];
                float ry = py - segs[base + 1];
                float len = segs[base + 4];
                // Dot product with the stored unit direction, divided by the length: 0 at the
                // start point and 1 at the end point.
                float along = (rx * segs[base + 2] + ry * segs[base + 3]) / len;
                if (along < 0f || along > 1f) continue;
                // The cross product with the direction gives the signed perpendicular distance;
                // its sign tells which side of the stroke the point is on.
                float side = -rx * segs[base + 3] + ry * segs[base + 2];
                // The half-width is zero at the start because of sqrt(along), peaks partway along
                // and falls toward the end at a rate set by curvature. Example with swell 0.05 and
                // curvature 0.36: the peak factor is 1.5 + 0.396 = 1.896, and at along 0.25 sqrt
                // gives 0.5, so the width before the end term is 0.0474.
                float half = segs[base + 5] * (1.5f + 1.1f * curvature)
                        * (float) Math.sqrt(along) * ShaderMath.pow(1f - along, curvature);
                // A positive gap means the point lies inside the tapered outline by that distance.
                float gap = half - Math.abs(side);
                if (gap > 0f) {
                    best = i;
                    hitT = along;
                    // gap > 0 already implies half > |side|. The 1e-4 floor keeps the quotient
                    // finite for very thin ends.
                    hitSide = side / Math.max(half, 1e-4f);
                    hitGap = gap;
                    hitWidth = half;
                    return true;
                }
            }
            // On a miss, best and the hit fields keep their previous values.
            return false;
        }
    }

    /**
     * Shades the stroke hit last (segments.hit()) along its tail->head color
     * ramp, writing into {@code out} and setting out[3] to 1.
     */
    private static void shadeSegment(SegmentList segments, float[] tail, float[] head, float invSize, float[] out) {
        // headMix is 0 over the first 45% of the stroke and rises to the segment's head value at
        // the end. A head of 0 keeps the tail colour along the whole stroke.
        float headMix = segments.getBestHead() * ShaderMath.smoothstep(0.45f, 1f, segments.hitT);
        out[0] = ShaderMath.mix(tail[0], head[0], headMix);
        out[1] = ShaderMath.mix(tail[1], head[1], headMix);
        out[2] = ShaderMath.mix(tail[2], head[2], headMix);
        // Brightness is the product of several factors: the stored brightness, a 0.66..1 ramp over
        // the first half, up to 16% darkening at the sides, a fine 3.5% ripple along the stroke,
        // and 7% extra darkening on the negative side. Example: hitT 0.5 and hitSide -1 give
        // factors 1, 0.84 and 0.93 before the ripple.
        ShaderMath.scaleInPlace(out, segments.getBestBrightness()
                * (0.66f + 0.34f * ShaderMath.smoothstep(0f, 0.5f, segments.hitT))
                * (1f - 0.16f * segments.hitSide * segments.hitSide)
                * (1f + 0.035f * ShaderMath.sin((segments.hitT * 2.6f - Math.abs(segments.hitSide) * 0.5f) * 130f))
                * (segments.hitSide > 0f ? 1f : 0.93f));
        // Adds a thin white midline only where |hitSide| is under 0.09, fading out toward the head
        // past hitT 0.6.
        ShaderMath.addScaled(out, WHITE, ShaderMath.smoothstep(0.09f, 0f, Math.abs(segments.hitSide)) * 0.1f
                * ShaderMath.smoothstep(1f, 0.6f, segments.hitT));
        // Darkens by up to 30% within 2.2 cells (invSize) of the edge, so neighbouring strokes
        // read as separate.
        ShaderMath.scaleInPlace(out, 1f - 0.3f * ShaderMath.smoothstep(invSize * 2.2f, 0f, segments.hitGap));
        // Alpha is set to 1 here; both callers then replace it with their own edge coverage.
        out[3] = 1f;
    }

    // ---------------------------------------------------------------------
    // Per-motif shaders
    // ---------------------------------------------------------------------

    /** Archangel motif: stroke fans along a curved spine, plus the spine itself. */
    static final class ArchangelPattern extends ShaderMath.PixelShader {

        private static float curveX(float t) {
            float u = 1f - t;
            // Quadratic Bezier x with control points (0.02, 0.42), (0.36, -0.02) and (0.74, 0.17),
            // the same spine that sample passes to quadraticBezierDistance. Example: t = 0.5 gives
            // x = 0.005 + 0.18 + 0.185 = 0.37, and curveY gives 0.1375.
            return u * u * 0.02f + 2f * u * t * 0.36f + t * t * 0.74f;
        }

        private static float curveY(float t) {
            float u = 1f - t;
            return u * u * 0.42f + 2f * u * t * -0.02f + t * t * 0.17f;
        }

        /**
         * 10 + 9 + 13 + 15 = 47 segments are added, within the capacity of 64. Curvature 0.36
         * gives a peak width factor of 1.896.
         */
        private final SegmentList segments = new SegmentList(64, 0.36f);
        /**
         * Recomputed on every onSetup, so it follows colour changes even though the strokes are
         * built only once.
         */
        private float[] pal;
        private final float[] uv = new float[2];
        /**
         * Guards the one-time stroke build. Without it, each onSetup would append another 47
         * records and overflow the 64-slot list on the second call.
         */
        private boolean built;

        @Override
        protected void onSetup(int start, int end) {
            // Runs before the guard so the spine colour is refreshed on every call: startColor
            // brightened by 12%, then moved 6% toward white.
            pal = ShaderMath.lerpVec(ShaderMath.scaleVec(startColor, 1.12f), WHITE, 0.06f);
            if (built) return;
            built = true;
            // First group: ten strokes rooted at curve parameters 1 down to 0.5, ending along a
            // line toward larger u and v, with head 1 so their tips take endColor.
            for (int i = 0; i < 10; i++) {
                float t = i / 9f, s = 1f - 0.5f * t;
                segments.addSegment(curveX(s), curveY(s) + 0.02f,
                        0.985f - 0.4f * ShaderMath.pow(t, 1.3f),
                        0.5f + 0.8f * ShaderMath.pow(t, 0.75f), 0.062f, 0.92f + 0.08f * ShaderMath.hashUnit(i, 1), 1f);
            }
            // Second group: nine slightly wider strokes rooted between curve parameters 0.06 and
            // 0.52, with head 0.8.
            for (int i = 0; i < 9; i++) {
                float t = i / 8f, s = 0.06f + 0.46f * t;
                segments.addSegment(curveX(s), curveY(s) + 0.02f,
                        0.09f + 0.48f * t, 0.93f + 0.3f * ShaderMath.pow(t, 1.4f),
                        0.066f, 0.94f + 0.06f * ShaderMath.hashUnit(i, 2), 0.8f);
            }
            // Two fans along the whole curve, added last so hit() finds them first where they
            // overlap earlier strokes. Wing 0 has 13 longer strokes with head 0.25; wing 1 has 15
            // shorter ones with head 0, which stay in the tail colour.
            for (int wing = 0; wing < 2; wing++) {
                int n = wing == 0 ? 13 : 15;
                for (int i = 0; i < n; i++) {
                    // The expression groups as (0.95*i)/(n - 1), so t runs from 0.03 to 0.98. wave
                    // lengthens the middle strokes by up to 30% through sin(pi*t).
                    float t = 0.03f + 0.95f * i / (n - 1f), wave = 0.8f + 0.3f * ShaderMath.sin(3.1415927f * t);
                    float length = (wing == 0 ? 0.36f : 0.2f) * wave;
                    // The end point uses sin(angle) for x and cos(angle) for y, so angle 0 points
                    // straight toward larger v, and the fan tilts further toward larger u as t
                    // grows.
                    float angle = -0.25f + 1.2f * t * t;
                    segments.addSegment(curveX(t), curveY(t) + 0.01f,
                            curveX(t) + ShaderMath.sin(angle) * length,
                            curveY(t) + ShaderMath.cos(angle) * length,
                            wing == 0 ? 0.05f : 0.04f,
                            (wing == 0 ? 1f : 1.05f) + 0.05f * ShaderMath.hashUnit(i, 3 + wing),
                            wing == 0 ? 0.25f : 0f);
                }
            }
        }

        @Override
        void sample(float u, float v, float[] out) {
            // Starts transparent so that, where no stroke was hit, the dome blend below has
            // nothing under it.
            out[3] = 0f;
            if (segments.hit(u, v)) {
                shadeSegment(segments, startColor, endColor, invWidth, out);
                // Replaces shadeSegment's alpha of 1 with coverage from the inside distance,
                // softened over about 1.2 cells.
                out[3] = ShaderMath.edgeFalloff(-segments.hitGap, invWidth * 1.2f);
            }
            // Distance to the spine. uv[0] is read as the position along the curve and tapers the
            // dome radius from 0.05 to 0.022; where uv[1] is not positive, the shade gains 0.08.
            float dist = ShaderMath.quadraticBezierDistance(u, v, 0.02f, 0.42f, 0.36f, -0.02f, 0.74f, 0.17f, 14, uv);
            float domeRadius = ShaderMath.mix(0.05f, 0.022f, uv[0]);
            float domeAlpha = ShaderMath.edgeFalloff(dist - domeRadius, invWidth * 1.2f);
            if (domeAlpha > 0f) {
                float gem = 0.9f + 0.1f * ShaderMath.gradientNoise2(u * 60f, v * 60f)
                        + 0.06f * ShaderMath.gradientNoise2(u * 150f, v * 150f);
                // The centre is brighter than the rim: at the rim dist/domeRadius is 1 and shade
                // drops by 0.3.
                float shade = 1f - 0.3f * square(dist / domeRadius) + (uv[1] > 0f ? 0f : 0.08f);
                float inv = 1f - domeAlpha;
                // The same over-blend as blendOver, with the palette as source. It is written out
                // here because the source is scaled per pixel by gem and shade.
                out[0] = out[0] * inv * out[3] + pal[0] * gem * shade * domeAlpha;
                out[1] = out[1] * inv * out[3] + pal[1] * gem * shade * domeAlpha;
                out[2] = out[2] * inv * out[3] + pal[2] * gem * shade * domeAlpha;
                // domeAlpha > 0 keeps total positive, so the divisions that follow are defined.
                float total = domeAlpha + out[3] * inv;
                out[0] /= total;
                out[1] /= total;
                out[2] /= total;
                out[3] = total;
            }
        }
    }

    /**
     * Peacock motif: the archangel stroke layout, with eye markings on the
     * strokes whose head value is above 0.5.
     */
    static final class PeacockPattern extends ShaderMath.PixelShader {

        private static float curveX(float t) {
            float u = 1f - t;
            return u * u * 0.02f + 2f * u * t * 0.36f + t * t * 0.74f;
        }

        private static float curveY(float t) {
            float u = 1f - t;
            return u * u * 0.42f + 2f * u * t * -0.02f + t * t * 0.17f;
        }

        /**
         * Same stroke layout as the archangel, but curvature 0.5 raises the peak width factor from
         * 1.896 to 2.05, and the two body groups are also wider.
         */
        private final SegmentList segments = new SegmentList(64, 0.5f);
        /**
         * Recomputed on every onSetup: tip from the packed start value, earth from the packed end
         * value, and acid and crown as scaled copies of endColor.
         */
        private float[] tip, earth, acid, crown;
        private final float[] uv = new float[2];
        private final float[] dotColor = new float[3];
        private boolean built;

        @Override
        protected void onSetup(int start, int end) {
            tip = ShaderMath.adjustHsv(start, -0.13f, 0.80f, 1.30f);
            earth = ShaderMath.lerpVec(ShaderMath.adjustHsv(end, -0.10f, 1.0f, 1.60f), WHITE, 0.12f);
            acid = ShaderMath.scaleVec(endColor, 0.42f);
            crown = ShaderMath.scaleVec(endColor, 0.9f);
            // One-time stroke build, as in ArchangelPattern; the colours above are refreshed
            // before this guard.
            if (built) return;
            built = true;
            for (int i = 0; i < 10; i++) {
                float t = i / 9f, s = 1f - 0.5f * t;
                segments.addSegment(curveX(s), curveY(s) + 0.02f,
                        0.985f - 0.4f * ShaderMath.pow(t, 1.3f),
                        0.5f + 0.8f * ShaderMath.pow(t, 0.75f), 0.07f, 0.92f + 0.08f * ShaderMath.hashUnit(i, 1), 1f);
            }
            // Unlike the archangel, this group also uses head 1, so all 19 body strokes count as
            // eye bands in sample.
            for (int i = 0; i < 9; i++) {
                float t = i / 8f, s = 0.06f + 0.46f * t;
                segments.addSegment(curveX(s), curveY(s) + 0.02f,
                        0.09f + 0.48f * t, 0.93f + 0.3f * ShaderMath.pow(t, 1.4f),
                        0.074f, 0.94f + 0.06f * ShaderMath.hashUnit(i, 2), 1f);
            }
            for (int wing = 0; wing < 2; wing++) {
                int n = wing == 0 ? 13 : 15;
                for (int i = 0; i < n; i++) {
                    float t = 0.03f + 0.95f * i / (n - 1f), wave = 0.8f + 0.3f * ShaderMath.sin(3.1415927f * t);
                    float length = (wing == 0 ? 0.36f : 0.2f) * wave;
                    float angle = -0.25f + 1.2f * t * t;
                    // Fan strokes get head 0, which sample uses to tell them apart from the
                    // eye-bearing body strokes.
                    segments.addSegment(curveX(t), curveY(t) + 0.01f,
                            curveX(t) + ShaderMath.sin(angle) * length,
                            curveY(t) + ShaderMath.cos(angle) * length,
                            wing == 0 ? 0.05f : 0.04f,
                            (wing == 0 ? 1f : 1.05f) + 0.05f * ShaderMath.hashUnit(i, 3 + wing),
                            0f);
                }
            }
        }

        @Override
        void sample(float u, float v, float[] out) {
            out[3] = 0f;
            if (segments.hit(u, v)) {
                // Head values here are only 1 (the 19 body strokes) or 0 (the fans), so the 0.5
                // threshold splits the two groups.
                boolean faceBand = segments.getBestHead() > 0.5f;
                float t = segments.hitT, side = segments.hitSide, gap = segments.hitGap;
                // Eye strokes ramp toward tip at the head end. Fans pass endColor, which headMix
                // ignores because their head is 0.
                shadeSegment(segments, startColor, faceBand ? tip : endColor, invWidth, out);
                if (!faceBand) {
                    // Fans are instead tinted up to 35% toward endColor over their outer part,
                    // between hitT 0.3 and 0.9.
                    ShaderMath.lerpInto(out, endColor, 0.35f * ShaderMath.smoothstep(0.3f, 0.9f, t));
                } else {
                    // Eye marking centred near the stroke tip
                    float u2 = (t - 0.76f) * segments.getBestLength() / 0.062f * 0.8f;
                    // u2 and v2 place the point in an eye frame of roughly unit radius: the offset
                    // from 76% along and the offset across, both in uv units divided by 0.062.
                    // Example: hitT 0.76 with side*hitWidth 0.031 gives u2 = 0, v2 = 0.5 and rr =
                    // 0.5.
                    float v2 = side * segments.hitWidth / 0.062f;
                    float rr = ShaderMath.length2(u2, v2);
                    // Beyond radius 1.25 the stroke colour stays as shadeSegment left it.
                    if (rr < 1.25f) {
                        // Layers from the outside in: a tip-coloured disc out to about 1.2, a
                        // brightened ring between 0.6 and 1.1, then an inner disc of earth colour
                        // inside 0.74.
                        ShaderMath.lerpInto(out, tip, 0.9f * ShaderMath.smoothstep(1.2f, 1.0f, rr));
                        ShaderMath.scaleInPlace(out, 1f + 0.25f * ShaderMath.smoothstep(1.1f, 0.85f, rr)
                                * ShaderMath.smoothstep(0.6f, 0.85f, rr));
                        ShaderMath.lerpInto(out, earth, ShaderMath.edgeFalloff(rr - 0.74f, 0.05f));
                        // brow and corner are circle distances. max(corner, -brow) is negative
                        // only inside the corner circle and outside the brow circle, which carves
                        // a crescent of acid colour.
                        float brow = ShaderMath.length2(u2 - 0.36f, v2) - 0.20f;
                        float corner = ShaderMath.length2(u2 + 0.05f, v2) - 0.44f;
                        ShaderMath.lerpInto(out, acid, ShaderMath.edgeFalloff(Math.max(corner, -brow), 0.05f));
                    }
                }
                // Alpha comes from the inside distance, as in the archangel.
                out[3] = ShaderMath.edgeFalloff(-gap, invWidth * 1.2f);
            }
            float dist = ShaderMath.quadraticBezierDistance(u, v, 0.02f, 0.42f, 0.36f, -0.02f, 0.74f, 0.17f, 14, uv);
            float domeRadius = ShaderMath.mix(0.05f, 0.022f, uv[0]);
            float domeAlpha = ShaderMath.edgeFalloff(dist - domeRadius, invWidth * 1.2f);
            if (domeAlpha > 0f) {
                // The spine dot colour is crown scaled by noise and by a centre-to-rim fall from
                // 1.05 to 0.73, then composited over the strokes with blendOver.
                ShaderMath.scaleInto(dotColor, crown,
                        (0.88f + 0.12f * ShaderMath.gradientNoise2(u * 60f, v * 60f))
                                * (1.05f - 0.32f * square(dist / domeRadius)));
                blendOver(out, dotColor, domeAlpha);
            }
        }
    }

    /** Fiend motif: shaded wedges fanning out from a point, with outlined spokes and tips. */
    static final class FiendPattern extends ShaderMath.PixelShader {
        /**
         * Hub point. Every wedge, spoke, the curved band and the flare disc meet here.
         */
        private static final float HX = 0.42f, HY = 0.10f;
        /**
         * Five rim points. Each consecutive pair forms a wedge with the hub, giving four wedges;
         * the first four points also end the spokes and carry the tip triangles.
         */
        private static final float[][] P = {{0.985f, 0.22f}, {0.93f, 0.6f}, {0.7f, 0.93f}, {0.4f, 1f}, {0f, 0.64f}};

        /**
         * Fixed packed colour for the tip mask, independent of the setup colours.
         */
        private static final float[] STRIPE = ShaderMath.unpackColor(0xEDE4D0);

        private float[] pal;
        private float[] focus;
        private final float[] uv = new float[2];
        private final float[] dot = new float[3];
        /**
         * Depth and edge closeness written by triInside and read by sample. They live in fields
         * because inTriangles returns only a boolean.
         */
        private float bt, bw;

        @Override
        protected void onSetup(int start, int end) {
            pal = ShaderMath.adjustHsv(start, 0.025f, 1.10f, 1.70f);
            focus = ShaderMath.lerpVec(endColor, WHITE, 0.14f);
        }

        private boolean inTriangles(float u, float v) {
            // The first triangle is tested with soft 0, so its edges stay straight. On a hit, bw
            // is rebuilt from bt as 4*bt*(1 - bt) and bt is forced to 1. Example: bt 0.5 becomes
            // bw 1 and bt 1.
            if (triInside(u, v, 0f, 0.36f, HX, HY, 0f, 0.64f, 0f)) {
                bw = 4f * bt * (1f - bt);
                bt = 1f;
                return true;
            }
            // The four wedges use the hub as vertex a and bow their rim edge bc. The first wedge
            // that contains the point stops the search.
            for (int i = 0; i + 1 < P.length; i++)
                if (triInside(u, v, HX, HY, P[i][0], P[i][1], P[i + 1][0], P[i + 1][1], 1.35f)) return true;
            return false;
        }

        /** Barycentric test with edges bowed inward by {@code soft}; records depth (bt) and edge closeness (bw). */
        private boolean triInside(float u, float v, float ax, float ay, float bx, float by, float cx, float cy, float soft) {
            // d is twice the signed area of the triangle. wa, wb and wg are the barycentric
            // weights of a, b and c, and all three are non-negative only inside.
            float d = (by - cy) * (ax - cx) + (cx - bx) * (ay - cy);
            float wa = ((by - cy) * (u - cx) + (cx - bx) * (v - cy)) / d;
            float wb = ((cy - ay) * (u - cx) + (ax - cx) * (v - cy)) / d;
            float wg = 1f - wa - wb;
            if (wa < 0f || wb < 0f || wg < 0f) return false;
            // wb*wg peaks at 0.25 midway along edge bc, so the edge bows toward a. With soft 1.35,
            // the midpoint of bc needs wa of at least 0.3375 to count.
            if (wa < soft * wb * wg) return false;
            // bt measures how far the point lies inside the bowed edge. bw is 1 midway between b
            // and c and 0 along the two edges through a.
            bt = wa - soft * wb * wg;
            bw = 4f * wb * wg;
            return true;
        }

        @Override
        void sample(float u, float v, float[] out) {
            out[3] = 0f;
            // ao counts the share of nine sub-points, spaced 0.33 cells apart, that fall inside.
            // It becomes the alpha, which gives antialiased wedge edges.
            float ao = 0f;
            // 3x3 supersampled coverage
            for (int by = -1; by <= 1; by++)
                for (int bx = -1; bx <= 1; bx++)
                    if (inTriangles(u + bx * invWidth * 0.33f, v + by * invWidth * 0.33f)) {
                        // Each hit adds 1/9, so a fully covered pixel reaches 1 up to float
                        // rounding.
                        ao += 1f / 9f;
                    }
            // The sub-point tests left bt and bw from whichever triangle was tested last. These
            // defaults apply when the centre test below misses while some sub-points hit.
            bt = 0f;
            bw = 0.5f;
            // Also shades edge pixels whose centre lies outside but some of whose sub-points lie
            // inside.
            if (inTriangles(u, v) || ao > 0f) {
                // c is highest in the middle of a wedge and away from its bowed edge. It scales
                // the colour from 0.5 to 0.9 of startColor and tints it toward pal.
                float c = ShaderMath.smoothstep(0f, 0.9f, bw) * ShaderMath.smoothstep(0f, 0.3f, bt);
                ShaderMath.scaleInto(out, startColor, 0.5f + 0.4f * c);
                ShaderMath.lerpInto(out, pal, c * 0.55f);
                // Radial grooves around the hub: |sin(19*angle)| plus a noise wobble is near zero
                // along lines every pi/19 radians. They darken by up to 20%, only beyond distance
                // 0.12 from the hub.
                float ang = (float) Math.atan2(v - HY, u - HX);
                float stripes = Math.abs(ShaderMath.sin(ang * 19f + ShaderMath.gradientNoise2(u * 5f, v * 5f) * 1.4f));
                float dist = ShaderMath.length2(u - HX, v - HY);
                ShaderMath.scaleInPlace(out, 1f - 0.20f * ShaderMath.smoothstep(0.16f, 0.02f, stripes) * ShaderMath.smoothstep(0.12f, 0.30f, dist));
                ShaderMath.scaleInPlace(out, 0.93f + 0.09f * ShaderMath.fbm2(u * 15f, v * 15f, 3));
                // Darkens by up to 30% where bt is under 0.07, that is, next to the bowed edge.
                ShaderMath.scaleInPlace(out, 1f - 0.30f * ShaderMath.smoothstep(0.07f, 0f, bt));
                out[3] = ao;
            }
            // mouth tracks the nearest outline among several shapes and mouthW keeps the width of
            // whichever shape wins. It starts with a curved band from (0, 0.36) to the hub, whose
            // width tapers from 0.032 to 0.022.
            float mouth = ShaderMath.quadraticBezierDistance(u, v, 0f, 0.36f, 0.19f, 0.13f, HX, HY, 10, uv);
            float mouthW = ShaderMath.mix(0.032f, 0.022f, uv[0]);
            mouth -= mouthW;
            for (int i = 0; i < 4; i++) {
                float d = ShaderMath.segmentDistance(u, v, HX, HY, P[i][0], P[i][1], uv);
                // Spoke 0 starts 0.019 wide and the others 0.016, all narrowing toward 0.006 as
                // uv[0] goes from 0 to 1. A bulge of 0.006 is added where uv[0] is within 0.06 of
                // the middle.
                float w = ShaderMath.mix(i == 0 ? 0.019f : 0.016f, 0.006f, uv[0])
                        + 0.006f * ShaderMath.smoothstep(0.06f, 0f, Math.abs(uv[0] - 0.5f));
                if (d - w < mouth) {
                    mouth = d - w;
                    mouthW = w;
                }
            }
            // A disc of radius 0.034 at the hub also competes for the nearest outline.
            float flare = ShaderMath.length2(u - HX, v - HY) - 0.034f;
            if (flare < mouth) {
                mouth = flare;
                mouthW = 0.034f;
            }
            float a = ShaderMath.edgeFalloff(mouth, invWidth * 1.2f);
            if (a > 0f) {
                // core is 0 at a shape's edge and reaches 1 at a depth equal to that shape's
                // width, brightening the focus colour toward the centre line.
                float core = ShaderMath.clamp01(-mouth / mouthW);
                ShaderMath.scaleInto(dot, focus, 0.5f + 0.55f * core + 0.18f * ShaderMath.smoothstep(0.5f, 1f, core));
                blendOver(out, dot, a);
            }
            // Tip mask: one small triangle near the hub, then one arrowhead per spoke at its rim
            // end. For each spoke, dx and dy become its unit direction. The base corners sit 0.011
            // to either side and 0.012 back from P[i], and the apex lies 0.04 beyond it, shifted
            // 0.012 sideways.
            float mask = ShaderMath.triangleSdf(u, v, 0.39999998f, 0.08f, 0.44199997f, 0.078f, 0.385f, 0f);
            for (int i = 0; i < 4; i++) {
                float dx = P[i][0] - HX, dy = P[i][1] - HY;
                float len = ShaderMath.length2(dx, dy);
                dx /= len;
                dy /= len;
                mask = Math.min(mask, ShaderMath.triangleSdf(u, v,
                        P[i][0] - dy * 0.011f - dx * 0.012f, P[i][1] + dx * 0.011f - dy * 0.012f,
                        P[i][0] + dy * 0.011f - dx * 0.012f, P[i][1] - dx * 0.011f - dy * 0.012f,
                        P[i][0] + dx * 0.04f + dy * 0.012f, P[i][1] + dy * 0.04f - dx * 0.012f));
            }
            a = ShaderMath.edgeFalloff(mask, invWidth * 1.2f);
            if (a > 0f) {
                // Brighter deeper inside the mask: the factor rises from 0.75 at the edge to 1.05
                // at a depth of 0.012.
                ShaderMath.scaleInto(dot, STRIPE, 0.75f + 0.30f * ShaderMath.smoothstep(0f, -0.012f, mask));
                blendOver(out, dot, a);
            }
        }
    }

    /** Monarch motif: two tilted, scalloped ellipses with radial stripes, rings and spikes. */
    static final class MonarchPattern extends ShaderMath.PixelShader {

        private static final float[] BRIGHT = ShaderMath.unpackColor(0x16110E);
        // {cx, cy, hx, hy, cosTilt, sinTilt}
        private static final float[] CROWN = {0.50f, 0.40f, 0.53f, 0.275f, (float) Math.cos(-0.44), (float) Math.sin(-0.44)};
        /**
         * Second ellipse, lower and tilted the other way. It is drawn first, so the crown ellipse
         * lies over it.
         */
        private static final float[] BLEED = {0.36f, 0.97f, 0.40f, 0.33f, (float) Math.cos(0.55), (float) Math.sin(0.55)};
        /**
         * v coordinate of the centre of the ray and band pattern, which sits at (-0.03, MUZZLE_Y).
         */
        private static final float MUZZLE_Y = 0.68f;

        private float[] hi, lo, gem;
        private final float[] dot = new float[3];
        /**
         * Ellipse-local coordinates from the latest ellipseDistance call. drawCrown reads them, so
         * each drawCrown must follow the ellipseDistance call for the same ellipse.
         */
        private float bu, bv;

        @Override
        protected void onSetup(int start, int end) {
            hi = ShaderMath.adjustHsv(start, 0.02f, 0.9f, 1.25f);
            lo = ShaderMath.adjustHsv(start, -0.02f, 1.15f, 0.72f);
            gem = ShaderMath.lerpVec(endColor, WHITE, 0.25f);
        }

        /** Signed distance to the ellipse {@code f}, scalloped by {@code halo}; stores local coordinates in bu/bv. */
        private float ellipseDistance(float[] f, float u, float v, float halo) {
            float du = u - f[0], dv = v - f[1];
            // Rotates the offset by the stored tilt: gx runs along the ellipse's first axis and gy
            // across it. Example: with tilt 0, gx = du and gy = dv, and bu is 1 at the end of the
            // first axis.
            float gx = du * f[4] + dv * f[5];
            float gy = -du * f[5] + dv * f[4];
            bu = gx / f[2];
            bv = gy / f[3];
            // The second radius shrinks toward positive bu. At bu = 1 it is 0.78 of f[3]; at bu =
            // -1 it is 1.22 of f[3], giving an egg shape.
            float ry = f[3] * (1f - 0.22f * bu);
            float d = ShaderMath.ellipseSdf(gx, gy, 0f, 0f, f[2], ry);
            // mask cycles 12 times around the ellipse between 0 and 1. Adding halo*mask pulls the
            // outline inward at each peak, which scallops the rim; CROWN passes halo 0 and keeps a
            // smooth outline.
            float mask = 0.5f - 0.5f * ShaderMath.cos((float) Math.atan2(gy / ry, gx / f[2]) * 12f);
            return d + halo * mask;
        }

        private void drawCrown(float u, float v, float v2, boolean interior, float[] out) {
            // dist is the depth inside the ellipse, positive inside.
            float dist = -v2;
            // warm blends lo to hi from the far end of the first axis (bu = -1) up to bu = 0.3.
            float warm = ShaderMath.smoothstep(-1f, 0.3f, bu);
            out[0] = ShaderMath.mix(lo[0], hi[0], warm);
            out[1] = ShaderMath.mix(lo[1], hi[1], warm);
            out[2] = ShaderMath.mix(lo[2], hi[2], warm);
            ShaderMath.scaleInPlace(out, 0.94f + 0.08f * ShaderMath.gradientNoise2(u * 30f, v * 30f));
            // Rays and a ring are centred at (-0.03, MUZZLE_Y). |sin(angle*rays)|*rad/rays roughly
            // gives the distance to the nearest ray line, so rim draws a thin line along each ray,
            // fading in between radius 0.02 and 0.12.
            float dx = u + 0.03f, dy = v - MUZZLE_Y;
            float ang = (float) Math.atan2(dy, dx), rad = ShaderMath.length2(dx, dy);
            float rays = interior ? 10.5f : 8.5f;
            float rim = ShaderMath.smoothstep(0.011f, 0.004f, Math.abs(ShaderMath.sin(ang * rays + (interior ? 0.4f : 1.3f))) * rad / rays)
                    * ShaderMath.smoothstep(0.02f, 0.12f, rad);
            // A ring at radius 0.34 in the crown or 0.28 in the lower ellipse, at 90% or 70%
            // strength.
            float bands = ShaderMath.smoothstep(0.012f, 0.004f, Math.abs(rad - (interior ? 0.34f : 0.28f))) * (interior ? 0.9f : 0.7f);
            // Inner rim band at depths between 0.075 and 0.105. In the crown, glow also rises
            // toward the front, where bu - 0.25*bv exceeds 0.42.
            float glow = ShaderMath.smoothstep(0.105f, 0.075f, dist);
            if (interior) glow = Math.max(glow, ShaderMath.smoothstep(0.42f, 0.56f, bu - bv * 0.25f));
            glow = Math.max(Math.max(rim, bands), glow);
            // The strongest of rays, ring and glow blends the colour toward BRIGHT.
            ShaderMath.lerpInto(out, BRIGHT, glow);
            float ta = (float) Math.atan2(bv, bu);
            // Two rows of round spikes around the rim, at depths 0.026 and 0.06 and offset by 0.1
            // rad, with different counts for the crown and the lower ellipse.
            float spikes = Math.max(ray(ta, dist, 0.026f, interior ? 30f : 26f, 0.011f),
                    ray(ta + 0.1f, dist, 0.06f, interior ? 22f : 19f, 0.015f));
            if (interior) {
                // Three extra ovals at fixed local positions, stretched 1.5 times along bu, only
                // in the crown.
                spikes = Math.max(spikes, ShaderMath.edgeFalloff(ShaderMath.length2((bu - 0.62f) * 1.5f, bv + 0.34f) - 0.13f, 0.02f));
                spikes = Math.max(spikes, ShaderMath.edgeFalloff(ShaderMath.length2((bu - 0.74f) * 1.5f, bv - 0.02f) - 0.11f, 0.02f));
                spikes = Math.max(spikes, ShaderMath.edgeFalloff(ShaderMath.length2((bu - 0.60f) * 1.5f, bv - 0.36f) - 0.10f, 0.02f));
            }
            // Gem colour appears only where glow is present, so spikes outside the glowing bands
            // stay hidden.
            ShaderMath.lerpInto(out, gem, spikes * ShaderMath.smoothstep(0f, 0.3f, glow));
        }

        /** Coverage of {@code n} round spikes around the rim at depth {@code reach}. */
        private float ray(float ta, float dist, float reach, float n, float w) {
            // seg expresses the angle in spike spacings. Subtracting the nearest whole number
            // gives the offset from the closest spike centre, scaled back to a length. Example: n
            // = 26 and ta = 0.1 give seg 0.414, which rounds to 0, so axial = 0.414/26*2.4 =
            // 0.038.
            float seg = ta * n / 6.2831855f;
            float axial = (seg - Math.round(seg)) / n * 2.4f;
            return ShaderMath.edgeFalloff(ShaderMath.length2(axial, dist - reach) - w, invWidth);
        }

        @Override
        void sample(float u, float v, float[] out) {
            out[3] = 0f;
            float db = ellipseDistance(BLEED, u, v, 0.016f);
            // Only pixels inside or within one cell outside the lower ellipse are shaded.
            // drawCrown here uses the bu and bv just set by the BLEED call.
            if (db < invWidth) {
                drawCrown(u, v, db, false, out);
                out[3] = ShaderMath.edgeFalloff(db, invWidth * 1.2f);
            }
            float dc = ellipseDistance(CROWN, u, v, 0f);
            // Darkens the lower layer by up to 35% where it lies under, or within 0.03 of, the
            // crown. This happens before the crown is composited, so it reads as a cast shadow.
            if (dc < 0.03f) ShaderMath.scaleInPlace(out, 1f - 0.35f * ShaderMath.smoothstep(0.03f, 0f, dc));
            if (dc < invWidth) {
                // The crown is drawn into dot so that out still holds the lower layer for
                // blendOver. The CROWN call to ellipseDistance has just replaced bu and bv.
                drawCrown(u, v, dc, true, dot);
                blendOver(out, dot, ShaderMath.edgeFalloff(dc, invWidth * 1.2f));
            }
        }
    }

    /** Firebird motif: flickering stroke fans along a curved spine with rising sparks. */
    static final class FirebirdPattern extends ShaderMath.PixelShader {
        /**
         * Number of sparks; each uses four floats in sparks.
         */
        private static final int SPARKS = 14;
        // Interleaved {x, y, radius, strength}
        private final float[] sparks = new float[SPARKS * 4];

        private static float curveX(float t) {
            float u = 1f - t;
            // Spine curve with control points (0.02, 0.5), (0.30, 0.04) and (0.70, 0.13), the same
            // ones that sample passes to quadraticBezierDistance.
            return u * u * 0.02f + 2f * u * t * 0.30f + t * t * 0.70f;
        }

        private static float curveY(float t) {
            float u = 1f - t;
            return u * u * 0.50f + 2f * u * t * 0.04f + t * t * 0.13f;
        }

        /**
         * 10 + 9 + 12 + 14 = 45 segments are added. Curvature 0.85 gives the widest strokes of the
         * three stroke motifs (peak factor 2.435) and the quickest narrowing toward the head.
         */
        private final SegmentList segments = new SegmentList(64, 0.85f);
        private float[] breast, embers;
        private boolean built;
        private final float[] uv = new float[2];
        private final float[] dot = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            breast = ShaderMath.adjustHsv(start, -0.03f, 1.20f, 0.50f);
            embers = ShaderMath.lerpVec(endColor, WHITE, 0.60f);
            // Spark positions are recomputed from amount on every call, before the build guard.
            // rise cycles through 0..1.5: with hash 0.5, speed 0.009 and amount 100, rise = (0.75
            // + 0.9) % 1.5 = 0.15.
            for (int i = 0; i < SPARKS; i++) {
                float speed = 0.006f + 0.006f * ShaderMath.hashUnit(i, 2);
                float rise = (ShaderMath.hashUnit(i, 3) * 1.5f + amount * speed) % 1.5f;
                sparks[i * 4]     = 0.08f + 0.86f * ShaderMath.hashUnit(i, 1) + 0.04f * ShaderMath.sin(rise * 7f + i * 2.3f);
                // y falls from 1.30 to -0.20 as rise grows, so sparks move toward smaller v.
                sparks[i * 4 + 1] = 1.30f - rise;
                sparks[i * 4 + 2] = 0.006f + 0.006f * ShaderMath.hashUnit(i, 4);
                // fades in just after spawning and out as it rises past 1.3
                sparks[i * 4 + 3] = ShaderMath.clamp01(1.3f - rise)
                        * ShaderMath.clamp01(rise * 4f)
                        * (0.7f + 0.3f * ShaderMath.sin(amount * 0.40f + i * 1.7f));
            }
            // One-time build guard, as in ArchangelPattern.
            if (built) return;
            built = true;
            for (int i = 0; i < 10; i++) {
                float t = i / 9f, s = 1f - 0.5f * t;
                segments.addSegment(curveX(s), curveY(s) + 0.02f,
                        0.99f - 0.38f * ShaderMath.pow(t, 1.2f),
                        0.40f + 0.92f * ShaderMath.pow(t, 0.8f), 0.060f,
                        0.92f + 0.08f * ShaderMath.hashUnit(i, 1), 1f);
            }
            for (int i = 0; i < 9; i++) {
                float t = i / 8f, s = 0.06f + 0.46f * t;
                segments.addSegment(curveX(s), curveY(s) + 0.02f,
                        0.08f + 0.52f * t, 1.00f + 0.30f * ShaderMath.pow(t, 1.3f),
                        0.064f, 0.94f + 0.06f * ShaderMath.hashUnit(i, 2), 1f);
            }
            for (int wing = 0; wing < 2; wing++) {
                int n = wing == 0 ? 12 : 14;
                for (int i = 0; i < n; i++) {
                    float t = 0.03f + 0.95f * i / (n - 1f), wave = 0.8f + 0.3f * ShaderMath.sin(3.1415927f * t);
                    float length = (wing == 0 ? 0.40f : 0.22f) * wave;
                    float angle = -0.25f + 1.25f * t * t;
                    segments.addSegment(curveX(t), curveY(t) + 0.01f,
                            curveX(t) + ShaderMath.sin(angle) * length,
                            curveY(t) + ShaderMath.cos(angle) * length,
                            wing == 0 ? 0.05f : 0.04f,
                            1f + 0.05f * ShaderMath.hashUnit(i, 3 + wing),
                            wing == 0 ? 0.9f : 0.7f);
                }
            }
        }

        @Override
        void sample(float u, float v, float[] out) {
            out[3] = 0f;
            if (segments.hit(u, v)) {
                float t = segments.hitT;
                // vert grows along the stroke at a rate set by head: 1 for body strokes, and 0.9
                // and 0.7 for the two fans. The fans therefore reach endColor and embers less
                // fully.
                float vert = t * segments.getBestHead();
                // Base colour ramps from breast at the root to startColor by 45% along, then moves
                // toward endColor and embers as vert rises.
                out[0] = ShaderMath.mix(breast[0], startColor[0], ShaderMath.smoothstep(0f, 0.45f, t));
                out[1] = ShaderMath.mix(breast[1], startColor[1], ShaderMath.smoothstep(0f, 0.45f, t));
                out[2] = ShaderMath.mix(breast[2], startColor[2], ShaderMath.smoothstep(0f, 0.45f, t));
                ShaderMath.lerpInto(out, endColor, ShaderMath.smoothstep(0.35f, 0.85f, vert));
                ShaderMath.lerpInto(out, embers, ShaderMath.smoothstep(0.8f, 1f, vert) * 0.8f);
                // Each stroke flickers with its own phase taken from its index. The flicker raises
                // brightness by up to 28%, more toward the head.
                float flicker = 0.5f + 0.5f * ShaderMath.sinLookup(t * 5f - amount * 0.09f + segments.getBest() * 1.7f);
                ShaderMath.scaleInPlace(out, segments.getBestBrightness()
                        * (0.72f + 0.28f * ShaderMath.smoothstep(0f, 0.5f, t))
                        * (1f - 0.14f * segments.hitSide * segments.hitSide)
                        * (0.90f + 0.28f * flicker * t)
                        * (1f + 0.03f * ShaderMath.sin((t * 2.6f - Math.abs(segments.hitSide) * 0.5f) * 130f)));
                // An ember-coloured midline, strongest near the root and fading out past 50%
                // along.
                ShaderMath.addScaled(out, embers, ShaderMath.smoothstep(0.09f, 0f, Math.abs(segments.hitSide)) * 0.16f
                        * ShaderMath.smoothstep(1f, 0.5f, t));
                ShaderMath.scaleInPlace(out, 1f - 0.28f * ShaderMath.smoothstep(invWidth * 2.2f, 0f, segments.hitGap));
                out[3] = ShaderMath.edgeFalloff(-segments.hitGap, invWidth * 1.2f);
            }
            float dist = ShaderMath.quadraticBezierDistance(u, v, 0.02f, 0.50f, 0.30f, 0.04f, 0.70f, 0.13f, 14, uv);
            float domeRadius = ShaderMath.mix(0.048f, 0.020f, uv[0]);
            float domeAlpha = ShaderMath.edgeFalloff(dist - domeRadius, invWidth * 1.2f);
            if (domeAlpha > 0f) {
                ShaderMath.scaleInto(dot, startColor,
                        (0.85f + 0.15f * ShaderMath.gradientNoise2(u * 60f, v * 60f))
                                * (1.05f - 0.35f * square(dist / domeRadius)));
                ShaderMath.lerpInto(dot, endColor, 0.25f + 0.25f * uv[0]);
                blendOver(out, dot, domeAlpha);
            }
            // Each spark is first checked against a 0.03 box, which matches the 0.028 reach of its
            // halo, so distant sparks cost only a few comparisons.
            for (int i = 0; i < SPARKS; i++) {
                float du = u - sparks[i * 4], dv = v - sparks[i * 4 + 1];
                if (du < 0.03f && du > -0.03f && dv < 0.03f && dv > -0.03f) {
                    float dd = ShaderMath.length2(du, dv);
                    // The mark is the larger of a sharp disc of the spark's radius and a soft
                    // squared halo, scaled by the spark's strength.
                    float mark = Math.max(ShaderMath.edgeFalloff(dd - sparks[i * 4 + 2], invWidth * 1.2f),
                            0.5f * square(ShaderMath.smoothstep(0.028f, 0f, dd))) * sparks[i * 4 + 3];
                    blendOver(out, embers, mark);
                }
            }
        }
    }

    /** Glacier motif: faceted shards radiating from one point, with a few gleams. */
    static final class GlacierPattern extends ShaderMath.PixelShader {
        // Shards around (HX, HY): {angle, length, half-width}
        private static final float HX = 0.04f, HY = 0.78f;
        /**
         * Ten shards. Indices 2 to 5 also get gleams at their tips.
         */
        private static final float[][] S = {
                {-1.50f, 0.56f, 0.085f},
                {0.75f, 0.44f, 0.075f},
                {-0.20f, 0.74f, 0.085f},
                {-1.05f, 0.72f, 0.090f},
                {0.35f, 0.56f, 0.080f},
                {-0.62f, 0.93f, 0.100f},
                {-1.30f, 0.40f, 0.060f},
                {0.05f, 0.46f, 0.065f},
                {-0.86f, 0.50f, 0.060f},
                {-0.40f, 0.50f, 0.060f},
        };

        private float[] deep, frost;
        private final float[] dot = new float[4];

        @Override
        protected void onSetup(int start, int end) {
            frost = ShaderMath.lerpVec(startColor, WHITE, 0.72f);
            deep = ShaderMath.lerpVec(endColor, startColor, 0.25f);
        }

        @Override
        void sample(float u, float v, float[] out) {
            out[3] = 0f;
            for (int i = 0; i < S.length; i++) {
                float angle = S[i][0];
                float length = S[i][1];
                float half = S[i][2];
                // angle turns from +u toward +v, so a negative angle points toward smaller v.
                float cs = ShaderMath.cos(angle), sn = ShaderMath.sin(angle);
                float du = u - HX, dv = v - HY;
                float along = (du * cs + dv * sn) / length;
                // The 0.02 margin lets edge antialiasing show just past the base and the tip.
                if (along < -0.02f || along > 1.02f) continue;
                float side = -du * sn + dv * cs;
                // Width profile: 0.25 of the half-width at the base, full width at 24% along, then
                // linear down to 0 at the tip. Example: along 0.12 gives 0.625, and along 0.62
                // gives 0.5.
                float faceH = along < 0.24f ? 0.25f + 0.75f * along / 0.24f : (1f - along) / 0.76f;
                float sdf = Math.abs(side) - half * faceH;
                float a = ShaderMath.edgeFalloff(sdf, invWidth * 1.2f);
                if (a <= 0f) continue;
                // The two sides of the centre line are shaded as separate faces.
                int cleavage = side < 0 ? 1 : 0;
                float t = ShaderMath.smoothstep(0.2f, 1f, along);
                // the two faces of a shard are shaded differently
                dot[0] = ShaderMath.mix(cleavage != 0 ? startColor[0] : deep[0], frost[0],
                        cleavage != 0 ? 0.35f + 0.55f * t : 0.15f * t);
                dot[1] = ShaderMath.mix(cleavage != 0 ? startColor[1] : deep[1], frost[1],
                        cleavage != 0 ? 0.35f + 0.55f * t : 0.15f * t);
                dot[2] = ShaderMath.mix(cleavage != 0 ? startColor[2] : deep[2], frost[2],
                        cleavage != 0 ? 0.35f + 0.55f * t : 0.15f * t);
                // Each shard also gets a brightness step of 0, 6 or 12% from i % 3, so
                // neighbouring shards differ.
                ShaderMath.scaleInPlace(dot, 0.92f + 0.12f * ShaderMath.gradientNoise2(u * 26f + i * 5f, v * 26f) + 0.06f * (i % 3));
                // White is added along the ridge, within 1.6 cells of the centre line, and along
                // the outline, within 2 cells inside it.
                ShaderMath.addScaled(dot, WHITE, ShaderMath.smoothstep(invWidth * 1.6f, 0f, Math.abs(side)) * 0.55f
                        + ShaderMath.smoothstep(invWidth * 2.0f, 0f, -sdf) * 0.50f);
                // Later shards blend over earlier ones. Opacity drops toward the tip: at t = 1 it
                // is 0.62 on the deep face and 0.74 on the cleavage face.
                blendOver(out, dot, a * (0.92f - 0.30f * t * (cleavage != 0 ? 0.6f : 1f)));
            }
            // gleams near the tips of a few shards
            for (int i = 2; i < 6; i++) {
                // The gleam centre lies at 96% of the shard's length along its angle.
                float cx = HX + ShaderMath.cos(S[i][0]) * S[i][1] * 0.96f;
                float cy = HY + ShaderMath.sin(S[i][0]) * S[i][1] * 0.96f;
                float ddx = Math.abs(u - cx), ddy = Math.abs(v - cy);
                if (ddx >= 0.07f || ddy >= 0.07f) continue;
                // A four-point star: a bar reaching about 0.067 from the centre along each axis
                // and about 0.008 across, plus a small disc of radius about 0.026.
                float gleam = ShaderMath.clamp01(1f - ddx * 15f) * ShaderMath.clamp01(1f - ddy * 130f)
                        + ShaderMath.clamp01(1f - ddy * 15f) * ShaderMath.clamp01(1f - ddx * 130f)
                        + ShaderMath.clamp01(1f - ShaderMath.length2(ddx, ddy) * 38f);
                blendOver(out, WHITE, ShaderMath.clamp01(gleam) * 0.9f);
            }
        }
    }

    /** Cyber motif: blade-shaped plates along a bent spine, with animated trace lines and ring joints. */
    static final class CyberPattern extends ShaderMath.PixelShader {
        /**
         * Number of plates.
         */
        private static final int N = 8;

        private static float edgeX(float t) {
            // Two straight pieces through (0.03, 0.42), (0.40, 0.10) and (0.72, 0.20), the same
            // path as the spine drawn below. Example: t = 0.25 gives (0.215, 0.26).
            return t < 0.5f ? ShaderMath.mix(0.03f, 0.40f, t * 2f)
                    : ShaderMath.mix(0.40f, 0.72f, t * 2f - 1f);
        }

        private static float edgeY(float t) {
            return t < 0.5f ? ShaderMath.mix(0.42f, 0.10f, t * 2f)
                    : ShaderMath.mix(0.10f, 0.20f, t * 2f - 1f);
        }

        private static final float[] PIN = ShaderMath.unpackColor(0x1B1E26);
        private float[] edge, core, tracePale;
        private final float[] uv = new float[2];
        private final float[] dot = new float[3];

        @Override
        protected void onSetup(int start, int end) {
            edge = ShaderMath.scaleVec(startColor, 0.8f);
            core = ShaderMath.lerpVec(startColor, WHITE, 0.45f);
            tracePale = ShaderMath.lerpVec(endColor, WHITE, 0.35f);
        }

        @Override
        void sample(float u, float v, float[] out) {
            out[3] = 0f;
            for (int i = 0; i < N; i++) {
                // t spaces the plates evenly from 0 to 1, and px places their roots along the
                // spine from 0.08 to 0.98.
                float t = i / (float) (N - 1);
                float px = 0.08f + 0.9f * t;
                float qx = edgeX(px), qy = edgeY(px) + 0.015f;
                // The plate runs from its root, offset 0.015 in v, toward an end point on a second
                // curve. Example for i = 0: the root is about (0.089, 0.384) and the end is (0.07,
                // 1.05), so the plate points almost straight toward larger v.
                float ex = 0.07f + 0.89f * ShaderMath.pow(t, 0.85f) - qx;
                float ey = 1.05f - 0.52f * t * t - qy;
                float len = ShaderMath.length2(ex, ey);
                float ux = ex / len, uy = ey / len;
                float du = u - qx, dv = v - qy;
                float along = (du * ux + dv * uy) / len;
                if (along < 0f || along > 1f) continue;
                // side is the offset across the plate in half-widths of 0.042, so the plate body
                // spans -1..1.
                float side = (-du * uy + dv * ux) / 0.042f;
                if (side < -1.2f || side > 1.2f) continue;
                // plate with a slanted tip
                float sdf = Math.max(Math.abs(side) - 1f, (along - 1f + 0.2f * (side + 1f) * 0.5f) * len / 0.042f) * 0.042f;
                // sdf, computed just above, is the larger of two terms: the overflow past the
                // sides, and a tip cut that lies at along 1 on side -1 and moves back to along 0.8
                // on side 1. The result is rescaled to uv units by 0.042.
                float a = ShaderMath.edgeFalloff(sdf, invWidth * 1.2f);
                if (a <= 0f) continue;
                // cv goes from 0.5 at side 1 to 1 at side -1 and is squared, so the negative side
                // comes closest to core.
                float cv = 0.5f + 0.5f * ShaderMath.smoothstep(1f, -1f, side);
                dot[0] = ShaderMath.mix(edge[0], core[0], cv * cv);
                dot[1] = ShaderMath.mix(edge[1], core[1], cv * cv);
                dot[2] = ShaderMath.mix(edge[2], core[2], cv * cv);
                ShaderMath.scaleInPlace(dot, 0.94f + 0.06f * ShaderMath.gradientNoise2(along * 90f + i * 7f, side * 3f));
                // PIN darkens the outline within 2.4 cells and a strip on the positive side
                // between 0.84 and 0.90.
                ShaderMath.lerpInto(dot, PIN,
                        ShaderMath.smoothstep(invWidth * 2.4f, 0f, -sdf) * 0.75f
                        + ShaderMath.smoothstep(0.84f, 0.90f, side) * 0.5f);
                // wv is the distance in uv units from a trace line at side -0.10.
                float wv = Math.abs(side + 0.10f) * 0.042f;
                float trace = ShaderMath.smoothstep(0.012f, 0.004f, wv)
                        * ShaderMath.smoothstep(0.06f, 0.12f, along) * ShaderMath.smoothstep(0.90f, 0.82f, along);
                // pulse travelling along the trace
                float packet = ShaderMath.pow(0.5f + 0.5f * ShaderMath.sinLookup(
                        (along * 0.9f - amount * 0.035f + i * 0.11f) * 6.2831855f), 6f);
                // packet, a sine raised to the sixth power, is a narrow pulse that moves along
                // each trace as amount grows, offset by 0.11 per plate. It brightens both the
                // trace and its glow.
                ShaderMath.lerpInto(dot, tracePale, trace * (0.55f + 0.45f * packet));
                ShaderMath.addScaled(dot, tracePale, ShaderMath.smoothstep(0.045f, 0f, wv) * 0.22f
                        * (0.35f + 0.65f * packet) * ShaderMath.smoothstep(0.06f, 0.12f, along) * ShaderMath.smoothstep(0.95f, 0.82f, along));
                blendOver(out, dot, a);
            }
            // spine and joints
            float bdist = Math.min(Math.min(
                    ShaderMath.segmentDistance(u, v, 0.03f, 0.42f, 0.40f, 0.10f, uv) - 0.03f,
                    ShaderMath.segmentDistance(u, v, 0.40f, 0.10f, 0.72f, 0.20f, null) - 0.022f),
                    Math.min(ShaderMath.length2(u - 0.40f, v - 0.10f) - 0.047f,
                            ShaderMath.length2(u - 0.05f, v - 0.41f) - 0.058f));
            // bdist, built just above, is the union of two tapered spine pieces (half-widths 0.03
            // and 0.022) and two joint discs of radius 0.047 and 0.058.
            float a = ShaderMath.edgeFalloff(bdist, invWidth * 1.2f);
            if (a > 0f) {
                // depth reaches 1 at 0.03 inside, moving the spine colour up to 80% toward core.
                float depth = ShaderMath.clamp01(-bdist / 0.03f);
                dot[0] = ShaderMath.mix(edge[0], core[0], depth * 0.8f);
                dot[1] = ShaderMath.mix(edge[1], core[1], depth * 0.8f);
                dot[2] = ShaderMath.mix(edge[2], core[2], depth * 0.8f);
                ShaderMath.lerpInto(dot, PIN, ShaderMath.smoothstep(invWidth * 2.4f, 0f, -bdist) * 0.7f);
                // The joint rings pulse with amount, between 0.4 and 1.0 strength.
                float ann = 0.7f + 0.3f * ShaderMath.sinLookup(amount * 0.11f);
                // Rings of radius 0.026 and 0.033 sit inside the two joint discs.
                float ring = Math.min(Math.abs(ShaderMath.length2(u - 0.40f, v - 0.10f) - 0.026f),
                        Math.abs(ShaderMath.length2(u - 0.05f, v - 0.41f) - 0.033f));
                ShaderMath.lerpInto(dot, tracePale, ShaderMath.smoothstep(0.010f, 0.003f, ring) * ann);
                blendOver(out, dot, a);
            }
        }
    }

    /**
     * Pixie motif: two tapered streaks, baked into a per-cell cache whenever
     * the size or setup arguments change, with twinkling glints drawn over
     * them every frame.
     */
    static final class PixiePattern extends ShaderMath.PixelShader {
        private static final float HX = 0.02f, HY = 0.66f;
        private static final float[][] R = {               // {angle, length, half-width}
                {0.72f, 0.74f, 0.20f}, {-0.56f, 1.00f, 0.25f},
        };
        private static final int N = 16;
        private float[] blue;
        private final float[] dot = new float[3];
        // Baked RGBA per cell
        private float[] cache;
        /**
         * The packed start and end values that the cache was baked with.
         */
        private int bakedStart, bakedEnd;
        // Cell grid size the cache was baked for
        private int cacheW, cacheH;
        // Interleaved {x, y, brightness} per glint
        private final float[] pts = new float[N * 3];

        @Override
        protected void onSetup(int start, int end) {
            // blue is the midpoint of the two colours, moved 65% toward white.
            blue = ShaderMath.lerpVec(ShaderMath.lerpVec(startColor, endColor, 0.5f), WHITE, 0.65f);
            for (int i = 0; i < N; i++) {
                // Even-numbered glints sit on streak 0 and odd-numbered ones on streak 1.
                float[] r = R[i % 2];
                float t = 0.20f + 0.70f * ShaderMath.hashUnit(i, 1);
                // offset across the streak, within its width at t
                float side = (ShaderMath.hashUnit(i, 2) - 0.5f) * 1.3f * r[2] * ShaderMath.pow(t, 0.7f)
                        * ShaderMath.pow(1f - t, 0.42f) * 1.75f;
                // The glint's offset along the streak (t times its length) and across it (side) is
                // rotated by the streak's angle and moved to the origin point.
                pts[i * 3]     = HX + ShaderMath.cos(r[0]) * t * r[1] - ShaderMath.sin(r[0]) * side;
                pts[i * 3 + 1] = HY + ShaderMath.sin(r[0]) * t * r[1] + ShaderMath.cos(r[0]) * side;
                // Each glint twinkles at its own rate. Only the positive half of the sine shows,
                // squared, so each glint is dark for half of its cycle.
                float tw = ShaderMath.sinLookup(amount * (0.05f + 0.05f * ShaderMath.hashUnit(i, 3)) + i * 2.1f);
                pts[i * 3 + 2] = tw > 0f ? tw * tw : 0f;
            }
            // The bake reads startColor, endColor and blue as they are at bake time. Only a change
            // of width, height, start or end triggers a new bake.
            if (cache == null || cacheW != width || cacheH != height || bakedStart != start || bakedEnd != end) {
                // Each bake allocates a new array of width*height*4 floats and samples every cell
                // once at its centre, so it costs one bakeStreaks call per cell.
                cache = new float[width * height * 4];
                cacheW = width;
                cacheH = height;
                bakedStart = start;
                bakedEnd = end;
                float[] cell = new float[4];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // Cell centres sit at x + 0.5 and y + 0.5 cells, both scaled by invWidth,
                        // so a cell spans the same distance in u and in v.
                        bakeStreaks((x + 0.5f) * invWidth, (y + 0.5f) * invWidth, cell);
                        System.arraycopy(cell, 0, cache, (y * width + x) * 4, 4);
                    }
                }
            }
        }

        @Override
        void sample(float u, float v, float[] out) {
            // Looks up the baked cell holding u,v. The min keeps points on the far edge, such as u
            // = width*invWidth, in the last cell.
            System.arraycopy(cache, (Math.min(height - 1, (int) (v / invWidth)) * width + Math.min(width - 1, (int) (u / invWidth))) * 4,
                    out, 0, 4);
            for (int i = 0; i < N; i++) {
                float ddx = Math.abs(u - pts[i * 3]), ddy = Math.abs(v - pts[i * 3 + 1]);
                if (ddx >= 0.05f || ddy >= 0.05f) continue;
                // The same star shape as the glacier gleams, but smaller: bars reaching about
                // 0.045 from the centre, plus a disc of radius 0.02.
                float spark = ShaderMath.clamp01(1f - ddx * 22f) * ShaderMath.clamp01(1f - ddy * 160f)
                        + ShaderMath.clamp01(1f - ddy * 22f) * ShaderMath.clamp01(1f - ddx * 160f)
                        + ShaderMath.clamp01(1f - ShaderMath.length2(ddx, ddy) * 50f);
                // Glint strength scales with its twinkle, so a glint in its dark phase adds
                // nothing.
                blendOver(out, WHITE, ShaderMath.clamp01(spark) * pts[i * 3 + 2] * 0.95f);
            }
        }

        /**
         * Runs only while baking, once per cell, and writes straight RGBA into out.
         */
        private void bakeStreaks(float u, float v, float[] out) {
            out[3] = 0f;
            float dx = u - HX, dy = v - HY;
            for (float[] r : R) {
                float cs = ShaderMath.cos(r[0]), sn = ShaderMath.sin(r[0]);
                // along is 0 at the origin and 1 at the streak's length; side is the signed offset
                // across the streak.
                float along = (dx * cs + dy * sn) / r[1];
                if (along < 0f || along > 1f) continue;
                float side = -dx * sn + dy * cs;
                // The half-width swells from 0 at the origin, peaks, and closes again at the end,
                // scaled by the stored half-width times 1.75.
                float half = r[2] * 1.75f * ShaderMath.pow(along, 0.7f) * ShaderMath.pow(1f - along, 0.42f);
                float sdf = Math.abs(side) - half;
                float a = ShaderMath.edgeFalloff(sdf, invWidth * 1.2f);
                if (a <= 0f) continue;

                // ct is the offset across as a fraction of the local half-width. The 0.001 floor
                // avoids dividing by zero at the ends.
                float ct = side / Math.max(half, 0.001f);
                // Colour bands curve along the streak and are offset by the streak angle, so the
                // two streaks differ.
                float band = 0.5f + 0.5f * ShaderMath.sin(along * 4.2f + ct * 1.3f + r[0] * 2f);
                dot[0] = ShaderMath.mix(startColor[0], endColor[0], band);
                dot[1] = ShaderMath.mix(startColor[1], endColor[1], band);
                dot[2] = ShaderMath.mix(startColor[2], endColor[2], band);
                ShaderMath.lerpInto(dot, WHITE, 0.12f + 0.3f * ShaderMath.smoothstep(0.25f, 0f, Math.abs(ct - 0.3f + 0.6f * along)));
                // dash is near zero along slanted cross-lines about every 0.1 of the length.
                // Together with a midline and voronoi speckles, it forms the streak mask.
                float dash = Math.abs(ShaderMath.sin((along - Math.abs(ct) * 0.24f) * 30f));
                float streak = Math.max(Math.max(
                        ShaderMath.smoothstep(0.05f, 0.01f, Math.abs(ct)),
                        ShaderMath.smoothstep(0.22f, 0.04f, dash) * ShaderMath.smoothstep(0.95f, 0.6f, Math.abs(ct)) * 0.8f),
                        ShaderMath.smoothstep(0.07f, 0.01f, ShaderMath.voronoi(along * r[1] * 26f, side * 26f, null)) * 0.35f);
                ShaderMath.lerpInto(dot, blue, streak * 0.80f);
                // halo is 1 at the outline and fades out by 0.03 inside.
                float halo = ShaderMath.smoothstep(0.03f, 0f, -sdf);
                ShaderMath.lerpInto(dot, blue, halo * 0.80f);
                // Opacity is at least half the edge coverage and rises where the streak pattern or
                // the halo appear.
                blendOver(out, dot, a * ShaderMath.clamp01(0.50f + 0.40f * streak + 0.50f * halo));
            }
        }
    }

    /** Plasma motif: a glowing core with wavering flame tongues fanning out from it. */
    static final class PlasmaPattern extends ShaderMath.PixelShader {
        private static final float HX = 0.05f, HY = 0.60f;
        // {angle, length, width}
        private static final float[][] F = {
                {-1.12f, 0.62f, 0.10f}, {-0.72f, 0.98f, 0.12f}, {-0.38f, 0.86f, 0.115f},
                {-0.02f, 0.74f, 0.11f}, {0.36f, 0.66f, 0.10f}, {0.76f, 0.52f, 0.09f},
                {1.12f, 0.36f, 0.075f},
        };

        private float[] core;

        @Override
        protected void onSetup(int start, int end) {
            core = ShaderMath.lerpVec(endColor, WHITE, 0.70f);
        }

        @Override
        void sample(float u, float v, float[] out) {
            // d keeps the strongest fill over all tongues and the core; a pixel whose d stays at
            // or below 0 is left transparent.
            float dx = u - HX, dy = v - HY, d = 0f;
            for (int i = 0; i < F.length; i++) {
                float[] t = F[i];
                // Each tongue sways by up to 0.06 rad with amount, with its own phase.
                float ang = t[0] + 0.06f * ShaderMath.sinLookup(amount * 0.05f + i * 1.9f);
                float cs = ShaderMath.cos(ang), sn = ShaderMath.sin(ang);
                // x is the fraction along the tongue. y, next, is the offset across in units of
                // the tongue's width, bent by a sine whose effect grows with x squared.
                float x = (dx * cs + dy * sn) / t[1];
                if (x < 0f || x > 1f) continue;
                float y = (-dx * sn + dy * cs + 0.05f * x * x * ShaderMath.sinLookup(amount * 0.06f + i * 2.6f + x * 2f)) / t[2];
                // Envelope: 0 at the root, peaking at 40% along, and 0 at the tip.
                float spread = 1.5f * (float) Math.sqrt(x) * ShaderMath.pow(1f - x, 0.75f);
                float turb = ShaderMath.gradientNoise2(x * 5f - amount * 0.07f + i * 3f, y * 1.6f + i * 7f);
                // fill is 1 on the centre line and 0 at the envelope, which noise widens or
                // narrows by up to about 30%.
                float fill = 1f - Math.abs(y) / Math.max(spread * (0.82f + 0.30f * turb), 0.001f);
                if (fill > 0f) {
                    // Fades toward the tip: at x = 1 the fill is cut to 45%.
                    d = Math.max(d, fill * (1f - 0.55f * x * x) * (0.8f + 0.25f * turb));
                }
            }
            // Core disc: 1.25 at the origin, falling to 0 at radius 0.106. Example: at distance
            // 0.0425, d = 1.25 - 0.5 = 0.75.
            d = Math.max(d, 1.25f - ShaderMath.length2(dx, dy) / 0.085f);
            if (d <= 0f) {
                out[3] = 0f;
                return;
            }
            // w moves from startColor to endColor as d rises to 0.75. Above d 0.62 the colour also
            // moves toward core, and alpha reaches its peak of 1 by d = 0.75.
            float w = ShaderMath.smoothstep(0f, 0.75f, d);
            out[0] = ShaderMath.mix(startColor[0], endColor[0], w);
            out[1] = ShaderMath.mix(startColor[1], endColor[1], w);
            out[2] = ShaderMath.mix(startColor[2], endColor[2], w);
            ShaderMath.lerpInto(out, core, ShaderMath.smoothstep(0.62f, 1f, d));
            ShaderMath.scaleInPlace(out, 0.75f + 0.60f * w);
            out[3] = ShaderMath.smoothstep(0f, 0.32f, d) * (0.55f + 0.45f * w);
        }
    }

    /**
     * Dragon silhouette, baked per size into a cell grid, filled with one of
     * several surface patterns and crossed by shaded strokes.
     */
    static final class VariantPattern extends ShaderMath.PixelShader {
        /**
         * u and v are multiplied by this before shading, so the outline tables work in tile units
         * across 0..20.
         */
        static final float TILE_SIZE = 20f;
        /**
         * NEMOO splits its two halves at u = 10 tile units.
         */
        private static final float TILE_HALF = 10f;

        enum Variant {PLAIN, CHROMA, EMBER, GALAXY, TOXIC, CANDY, FROST, ROYAL, BONE, NEMOO, GLASS, TIGER, BOLT, GOLD, MATRIX, LAVA, OCEAN, SAKURA, CIRCUIT, SUNSET, CAMO, VOID, AURORA, HONEY, HOLO, LEOPARD, ZEBRA, LOVE, MECHA, WEB, CHECKER}

        // Quadratic Bezier segments {x0, y0, cx, cy, x1, y1} of the outline, in tile units.
        private static final float[][] CONTROL_POINTS = {
                {0f, 1.25f, 4.9f, 2.6f, 5.54f, 7.05f}, {5.54f, 7.05f, 9f, 6.9f, 10f, 9.73f},
                {10f, 9.73f, 11f, 7.6f, 18.04f, 8.3f}, {18.04f, 8.3f, 17f, 3.2f, 20f, 0f},
        };
        // Strokes from (10, 0.15) to {x, y}, radius narrowing from 0.5 to the third value.
        private static final float[][] HOLE_SPECS = {
                {5.54f, 7.05f, 0.14f}, {10f, 9.73f, 0.15f}, {18.04f, 8.3f, 0.12f},
        };
        private static final float SOFT = 0.5f;
        /**
         * Each Bezier is flattened into 16 straight pieces, giving 4*16 + 1 = 65 points, or 130
         * floats.
         */
        private static final int CURVE_STEPS = 16;
        // Flattened outline as {x, y} pairs, starting at the first control point
        private static final float[] curvePoints = new float[(CONTROL_POINTS.length * CURVE_STEPS + 1) * 2];

        static {
            int pi = 0;
            // The first point is written once. Each curve then adds steps 1 to 16, because every
            // curve starts where the previous one ended.
            curvePoints[pi++] = CONTROL_POINTS[0][0];
            curvePoints[pi++] = CONTROL_POINTS[0][1];
            for (float[] p : CONTROL_POINTS) for (int i = 1; i <= CURVE_STEPS; i++) {
                float t = i / (float) CURVE_STEPS, m = 1f - t;
                curvePoints[pi++] = m * m * p[0] + 2f * m * t * p[2] + t * t * p[4];
                curvePoints[pi++] = m * m * p[1] + 2f * m * t * p[3] + t * t * p[5];
            }
        }

        /** Highest outline y at the given x (0 if none). */
        private static float curveInverse(float x) {
            // Returns the largest y at which a flattened piece crosses x. The (a <= x) != (b <= x)
            // test counts a shared endpoint once and only passes when the two x values differ, so
            // the division never divides by zero. An x outside 0..20 meets no piece and gives 0.
            float y = 0f;
            for (int i = 0; i + 3 < curvePoints.length; i += 2)
                if ((curvePoints[i] <= x) != (curvePoints[i + 2] <= x))
                    y = Math.max(y, curvePoints[i + 1] + (curvePoints[i + 3] - curvePoints[i + 1])
                            * (x - curvePoints[i]) / (curvePoints[i + 2] - curvePoints[i]));
            return y;
        }

        private static final float[] paletteWarm = ShaderMath.unpackColor(0x35302E);
        private static final float[] paletteSoft = ShaderMath.unpackColor(0xE6E3EC);
        private static final float[] paletteCool = ShaderMath.unpackColor(0x26262C);
        private static final float[] paletteNeon = ShaderMath.unpackColor(0x9B59FF);
        /**
         * x positions, in tile units, around which the BOLT strikes wander.
         */
        private static final float[] BOLT_X = {4.6f, 10.6f, 15.6f};
        private static final int POST_N = 17;
        // {x, height, radius} per post
        private static final float[] posts = new float[POST_N * 3];

        private static final int EMBER_N = 18;
        // {x, outline top at x} per ember
        private static final float[] emberSeeds = new float[EMBER_N * 2];

        static {
            for (int i = 0; i < POST_N; i++) {
                // Posts are spaced 1.16 tile units apart from 0.5, each shifted up to 0.25 either
                // way; post 16 lands near 19.06.
                float x = 0.5f + i * 1.16f + 0.5f * (ShaderMath.hashUnit(i, 5) - 0.5f);
                // kept below the outline
                float h = 0.8f + 3.4f * ShaderMath.pow(ShaderMath.hashUnit(i, 6), 1.6f) + (i % 4 == 1 ? 1.5f : 0f);
                posts[i * 3] = x;
                // Heights stay at least 0.9 below the outline top at the post's x. TOXIC skips
                // posts whose height ends up at 0.3 or lower.
                posts[i * 3 + 1] = Math.min(h, curveInverse(x) - 0.9f);
                // Radius between 0.26 and 0.46.
                posts[i * 3 + 2] = 0.26f + 0.20f * ShaderMath.hashUnit(i, 7);
            }
            for (int i = 0; i < EMBER_N; i++) {
                // x is spread over 0.8..19.0 and stored with the outline top at that x, where each
                // ember starts.
                emberSeeds[i * 2] = 0.8f + 18.2f * ShaderMath.hashUnit(i, 1);
                emberSeeds[i * 2 + 1] = curveInverse(emberSeeds[i * 2]);
            }
        }

        private final Variant variant;

        private float[] grid;                 // 5 packed floats per cell
        private int gridW, gridH;             // size the grid was built for
        private final float[] colorsA = new float[99];   // 33-step RGB ramps
        private final float[] colorsB = new float[99];
        /**
         * Per ember: x, y and strength, recomputed on each onSetup for EMBER.
         */
        private final float[] emberPoints = new float[EMBER_N * 3];
        private float[] bright;
        private float[] nemooMid;
        private float[] glassDark;
        private float[] contour;
        /**
         * Pulse strength from 0.1 to 1 for NEMOO, passed to shadeArc.
         */
        private float nemooPulse;
        /**
         * seg receives the position along a segment from segmentDistance, read as seg[0]; cellId
         * receives the voronoi cell index.
         */
        private final float[] seg = new float[2];
        private final float[] dot = new float[3];
        private final int[] cellId = new int[2];

        VariantPattern(Variant variant) {
            this.variant = variant;
        }

        @Override
        protected void onSetup(int start, int end) {
            // The grid depends only on the size, so it is rebuilt only when width or height
            // change. The colours below are refreshed on every call.
            if (grid == null || gridW != width || gridH != height) buildGrid();
            bright = ShaderMath.lerpVec(endColor, WHITE, 0.25f);
            glassDark = ShaderMath.lerpVec(startColor, WHITE, 0.62f);
            // accent is non-null for exactly the variants whose ramp B uses it below, so the null
            // default never reaches System.arraycopy.
            float[] accent = switch (variant) {
                case MATRIX, CIRCUIT -> ShaderMath.scaleVec(endColor, 0.20f);
                case VOID -> ShaderMath.scaleVec(endColor, 0.25f);
                case AURORA -> ShaderMath.lerpVec(startColor, endColor, 0.35f);
                case GLASS -> paletteCool;
                case BOLT -> ShaderMath.lerpVec(startColor, endColor, 0.30f);
                case GOLD -> ShaderMath.scaleVec(startColor, 0.70f);
                case MECHA -> ShaderMath.scaleVec(startColor, 0.45f);
                case HONEY -> ShaderMath.scaleVec(startColor, 0.50f);
                default -> null;
            };
            if (variant == Variant.NEMOO) {
                nemooMid = ShaderMath.adjustHsv(start, 0.03f, 1.10f, 0.40f);
                contour = ShaderMath.lerpVec(startColor, WHITE, 0.4f);
                // The pulse runs on a 96-unit cycle of amount: it rises from 0.1 over the first 2
                // units, falls back by 6, and stays at 0.1 for the rest of the cycle.
                float cyc = amount % 96f;
                nemooPulse = 0.1f + 0.9f * ShaderMath.smoothstep(0f, 2f, cyc) * ShaderMath.smoothstep(6f, 3f, cyc);
            }
            // Build the two color ramps
            for (int i = 0; i < 33; i++) {
                // The ramps have 33 entries, so sampleRamp can always read entry c + 1 for c up to
                // 31.
                float t = i / 32f;
                float[] col0 = startColor, col1 = endColor;
                switch (variant) {
                    case CHROMA -> {
                        // CHROMA drifts its hue with amount and shifts it by up to 0.24 across the
                        // ramp, so colours change along u.
                        float hue = amount / 70f - t * 0.24f;
                        col0 = ShaderMath.hsvToRgb(hue, 0.90f, 0.56f);
                        col1 = ShaderMath.hsvToRgb(hue + 0.03f, 0.50f, 1f);
                    }
                    case EMBER, LAVA -> col1 = paletteWarm;
                    case GALAXY, CANDY, SAKURA -> col1 = paletteSoft;
                    // BONE's ramp B is flat startColor. BONE shows only the hole rims, which are
                    // coloured from ramp B.
                    case BONE -> col1 = col0;
                    case GLASS, AURORA, BOLT -> col1 = accent;
                    case GOLD, MATRIX, CIRCUIT, VOID, HONEY, MECHA -> col1 = accent;
                    default -> {
                    }
                }
                // Three components are copied per entry. Variants without a case here keep
                // startColor and endColor in the two ramps.
                System.arraycopy(col0, 0, colorsA, i * 3, 3);
                System.arraycopy(col1, 0, colorsB, i * 3, 3);
            }
            if (variant == Variant.EMBER) {   // rising embers
                for (int i = 0; i < EMBER_N; i++) {
                    // t cycles 0..1 per ember at its own speed. x sways by up to 0.22; y starts
                    // 0.15 past the outline top and moves toward smaller v by up to 1.4..4.0 tile
                    // units; strength fades in over the first sixth and out linearly.
                    float t = (ShaderMath.hashUnit(i, 2) + amount * (0.011f + 0.009f * ShaderMath.hashUnit(i, 3))) % 1f;
                    emberPoints[i * 3] = emberSeeds[i * 2] + 0.22f * ShaderMath.sin(t * 7f + i * 2.3f);
                    emberPoints[i * 3 + 1] = emberSeeds[i * 2 + 1] - 0.15f - t * (1.4f + 2.6f * ShaderMath.hashUnit(i, 4));
                    emberPoints[i * 3 + 2] = ShaderMath.clamp01(t * 6f) * (1f - t) * (0.75f + 0.25f * ShaderMath.sin(amount * 0.50f + i * 1.7f));
                }
            }
        }

        /**
         * Each cell costs one pass over all 64 outline pieces and the three hole strokes, and this
         * runs only on a size change.
         */
        private void buildGrid() {
            // Five floats per cell: {fillAlpha, ring, ringShade, sdf, shade}.
            grid = new float[width * height * 5];
            gridW = width;
            gridH = height;
            // One cell's size in tile units; u and v below are cell centres in tile units.
            float cellPx = TILE_SIZE * invWidth;
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    float u = (i + 0.5f) * cellPx, v = (j + 0.5f) * cellPx;
                    float tubeDist = Float.MAX_VALUE;
                    int parity = 0;
                    // distance to the outline, and inside test by ray crossing
                    for (int e = 0; e + 3 < curvePoints.length; e += 2) {
                        float x0 = curvePoints[e], y0 = curvePoints[e + 1];
                        float x1 = curvePoints[e + 2], y1 = curvePoints[e + 3];
                        tubeDist = Math.min(tubeDist, ShaderMath.segmentDistance(u, v, x0, y0, x1, y1, null));
                        // A piece that spans u and crosses at a larger v than the point (crossY >
                        // v) toggles parity. An odd count therefore marks the side of the outline
                        // with smaller v as inside, and points with u outside 0..20 never toggle.
                        if ((x0 <= u) != (x1 <= u)) {
                            float crossY = y0 + (y1 - y0) * (u - x0) / (x1 - x0);
                            if (crossY > v) parity ^= 1;
                        }
                    }
                    float ring = 0f, ringShade = 1f, holeD = 0f;
                    // Holes are strokes from (10, 0.15) to three outline joints. Their radius
                    // narrows from 0.5 to the spec's third value. The hole with the strongest rim
                    // sets ring and ringShade.
                    for (float[] hole : HOLE_SPECS) {
                        // seg[0] is the position along the hole stroke from (10, 0.15), used to
                        // taper the radius.
                        float holeEdge = ShaderMath.segmentDistance(u, v, 10f, 0.15f, hole[0], hole[1], seg);
                        float holeRadius = ShaderMath.mix(0.5f, hole[2], seg[0]);
                        float rim = ShaderMath.edgeFalloff(holeEdge - holeRadius, cellPx * 1.2f);
                        if (rim > ring) {
                            ring = rim;
                            // ringShade darkens toward the rim of the winning hole, by 36% at the
                            // rim.
                            ringShade = 1f - 0.36f * square(ShaderMath.clamp01(holeEdge / holeRadius));
                        }
                        // holeD is 1 at a hole's edge and 0 at 0.6 outside it; it slightly darkens
                        // the fill around the holes.
                        holeD = Math.max(holeD, ShaderMath.smoothstep(holeRadius + 0.6f, holeRadius, holeEdge));
                    }
                    // Negative inside, matching the other distances passed to edgeFalloff, here
                    // softened over 1.2 cells.
                    float signedDist = parity != 0 ? -tubeDist : tubeDist;
                    // sdf is the depth inside the outline and 0 outside. sample passes it to
                    // shadeVariant as neckEdge.
                    float sdf = parity != 0 ? tubeDist : 0f;
                    float tight = 1f - 0.15f * holeD;
                    float rim = 1f - 0.12f * ShaderMath.smoothstep(1.6f, 0f, sdf);
                    float base = 1f - 0.30f * ShaderMath.smoothstep(cellPx * 2.4f, 0f, sdf);
                    // shade combines noise, up to 15% darkening near holes, a 12% rim band within
                    // 1.6 of the outline and a 30% band within 2.4 cells of it.
                    float shade = (0.94f + 0.06f * ShaderMath.gradientNoise2(u * 1.7f, v * 1.7f)) * tight * rim * base;
                    int ci = (j * width + i) * 5;
                    // sample reads each slot by its fixed offset, so the order written here must
                    // match those reads.
                    grid[ci] = ShaderMath.edgeFalloff(signedDist, cellPx * 1.2f);
                    grid[ci + 1] = ring;
                    grid[ci + 2] = ringShade * (0.95f + 0.05f * ShaderMath.gradientNoise2(u * 4f + 31f, v * 4f));
                    grid[ci + 3] = sdf;
                    grid[ci + 4] = shade;
                }
            }
        }

        /** Distance to the nearest hexagon edge (0.5 at a cell centre). */
        private static float hexDistance(float u, float v) {
            // Two staggered lattices of hexagon centres, the second shifted by (0.5, sqrt(3)/2).
            // The nearer centre wins, and the result is 0.5 minus a hexagonal norm of the offset.
            // Example: at a centre such as (0.5, 0.866) both offsets are 0 and the result is 0.5.
            float S3 = 1.7320508f;
            float ax = u - (float) Math.floor(u) - 0.5f, ay = v - S3 * (float) Math.floor(v / S3) - S3 / 2f;
            float bx = u - 0.5f - (float) Math.floor(u - 0.5f) - 0.5f, by = v - S3 / 2f - S3 * (float) Math.floor((v - S3 / 2f) / S3) - S3 / 2f;
            float rx = ax * ax + ay * ay < bx * bx + by * by ? ax : bx;
            float ry = ax * ax + ay * ay < bx * bx + by * by ? ay : by;
            return 0.5f - Math.max(Math.abs(rx), Math.abs(rx) * 0.5f + Math.abs(ry) * 0.8660254f);
        }

        private static void sampleRamp(float[] colors, float s, float[] out) {
            // s is clamped to 0..1 and spread over 32 intervals, and c stops at 31 so that entry c
            // + 1 exists. Example: s = 1 gives q = 32, c = 31 and f = 1, which returns the last
            // entry exactly; s = 0.5 returns entry 16.
            float q = ShaderMath.clamp01(s) * 32f;
            int c = Math.min(31, (int) q);
            float f = q - c;
            out[0] = ShaderMath.mix(colors[c * 3], colors[c * 3 + 3], f);
            out[1] = ShaderMath.mix(colors[c * 3 + 1], colors[c * 3 + 4], f);
            out[2] = ShaderMath.mix(colors[c * 3 + 2], colors[c * 3 + 5], f);
        }

        @Override
        void sample(float u, float v, float[] out) {
            // Index of the grid cell holding u,v, clamped at the far edge as in PixiePattern.
            int at = (Math.min(height - 1, (int) (v / invWidth)) * width + Math.min(width - 1, (int) (u / invWidth))) * 5;
            // BONE draws no fill, and NEMOO draws no hole rims.
            float fillAlpha = variant == Variant.BONE ? 0f : grid[at];
            float ring = variant == Variant.NEMOO ? 0f : grid[at + 1];
            out[3] = 0f;
            // Cells with neither fill nor rim stay fully transparent.
            if (fillAlpha <= 0f && ring <= 0f) return;
            if (fillAlpha > 0f) {
                // shadeVariant works in tile units and returns a coverage factor that scales the
                // baked fill alpha.
                out[3] = fillAlpha * shadeVariant(u * TILE_SIZE, v * TILE_SIZE, grid[at + 3], grid[at + 4], out);
            }
            if (ring > 0f) {
                // The rim colour comes from ramp B at the pixel's u, which runs 0..1 across the
                // tile, shaded by the baked ring shade.
                sampleRamp(colorsB, u, dot);
                ShaderMath.scaleInPlace(dot, grid[at + 2]);
                // EMBER rims take endColor near the outline's inner edge, where the depth is small
                // and the fill is present.
                if (variant == Variant.EMBER) {
                    ShaderMath.lerpInto(dot, endColor,
                            0.7f * square(ShaderMath.smoothstep(2.2f, 0f, grid[at + 3]))
                                    * ShaderMath.clamp01(grid[at] * 4f));
                }
                blendOver(out, dot, ring);
            }
        }

        void shadeStrand(int sy, float along, float edgeT, float[] out) {
            // s = (sy + along)/2, so sy 0 maps along onto the first half of ramp B and sy 1 onto
            // the second half.
            float s = (sy + along) * 0.5f;
            sampleRamp(colorsB, s, out);
            float uu = (sy + along) * 10f * 2.2f;
            // fold adds slight noise and darkens by up to 20% near each end of along.
            float fold = (0.93f + 0.07f * ShaderMath.gradientNoise2(uu, edgeT * 3f + sy * 9f))
                    * (1f - 0.2f * ShaderMath.smoothstep(0.07f, 0f, along)
                    - 0.2f * ShaderMath.smoothstep(0.93f, 1f, along));
            ShaderMath.scaleInPlace(out, fold);
            // For NEMOO, strand 1 switches to startColor; other strands get a dark band and a
            // light band within 0.14 of along 0.60.
            if (variant == Variant.NEMOO && sy == 1) {
                ShaderMath.scaleInto(out, startColor, 0.85f * fold);
            } else if (variant == Variant.NEMOO) {
                float mouth = Math.abs(along - 0.60f) - 0.14f;
                ShaderMath.lerpInto(out, PetShading.DARK_TINT, ShaderMath.edgeFalloff(mouth - 0.030f, 0.012f));
                ShaderMath.lerpInto(out, PetShading.LIGHT_TINT, ShaderMath.edgeFalloff(mouth, 0.012f));
            }
        }

        /**
         * Per-variant fill shading in tile units, given the baked distance
         * inside the outline and relief shade. Returns coverage.
         */
        private float shadeVariant(float u, float v, float neckEdge, float relief, float[] out) {
            switch (variant) {
                case CHROMA -> {
                    // u/TILE_SIZE returns to 0..1, so ramp A spans the tile. A band within 2.4 of
                    // the outline is brightened by up to 30%.
                    sampleRamp(colorsA, u / TILE_SIZE, out);
                    ShaderMath.scaleInPlace(out, relief * (0.92f + 0.30f * ShaderMath.smoothstep(2.4f, 0f, neckEdge)));
                }

                case EMBER -> {
                    ShaderMath.scaleInto(out, startColor, relief);
                    // heat is 1 at the outline and 0 at depth 1.9, then squared. At depth 0.95 it
                    // is 0.25 before the flicker factor of 0.78..1.
                    float heat = square(ShaderMath.clamp01(1f - neckEdge / 1.9f)) * (0.78f + 0.22f * ShaderMath.sinLookup(
                            amount * 0.08f + u * 0.9f + 2f * ShaderMath.gradientNoise2(u * 0.8f, v * 0.8f)));
                    ShaderMath.lerpInto(out, endColor, ShaderMath.smoothstep(0f, 0.8f, heat));
                    ShaderMath.addScaled(out, endColor, heat * 0.5f);
                    ShaderMath.lerpInto(out, WHITE, 0.45f * ShaderMath.smoothstep(0.7f, 1f, heat));
                    // Voronoi cell edges glow only within 4.2 of the outline.
                    float hot = ShaderMath.smoothstep(0.07f, 0f, ShaderMath.voronoi(u * 0.8f, v * 0.8f, null)) * ShaderMath.smoothstep(4.2f, 0.6f, neckEdge);
                    ShaderMath.addScaled(out, endColor, hot * 0.5f);
                    // Each ember adds a bright core within 0.05..0.14 and a halo out to 0.4. The
                    // box test skips embers more than 0.4 away on either axis.
                    for (int i = 0; i < EMBER_N; i++) {
                        float ex = Math.abs(u - emberPoints[i * 3]), ey = Math.abs(v - emberPoints[i * 3 + 1]);
                        if (ex >= 0.40f || ey >= 0.40f) continue;
                        float dd = ShaderMath.length2(ex, ey);
                        ShaderMath.addScaled(out, endColor, (ShaderMath.smoothstep(0.14f, 0.05f, dd)
                                + 0.4f * square(ShaderMath.smoothstep(0.4f, 0f, dd))) * emberPoints[i * 3 + 2] * 1.4f);
                    }
                }

                case GALAXY -> {
                    ShaderMath.scaleInto(out, startColor, relief + 0.05f);
                    float neb = ShaderMath.fbm2(u * 0.21f + 3f, v * 0.21f, 3);
                    ShaderMath.lerpInto(out, endColor, 0.8f * ShaderMath.smoothstep(-0.05f, 0.6f, neb));
                    ShaderMath.lerpInto(out, WHITE, 0.3f * ShaderMath.smoothstep(0.35f, 0.8f, neb));
                    // twinkling stars, at most one per 0.75 cell
                    float gx = u / 0.75f, gy = v / 0.75f;
                    // Stars sit on a 0.75 grid. Cells whose hash is under 0.62 get one star, at a
                    // hashed offset between 0.25 and 0.75 of the cell, with a hashed size and
                    // twinkle rate.
                    int cx = (int) gx, cy = (int) gy;
                    if (ShaderMath.hashUnit(cx, cy * 7 + 3) < 0.62f) {
                        float dist = ShaderMath.length2(gx - cx - 0.25f - 0.5f * ShaderMath.hashUnit(cx + 11, cy),
                                gy - cy - 0.25f - 0.5f * ShaderMath.hashUnit(cx, cy + 17)) * 0.75f;
                        float rad = 0.05f + 0.08f * ShaderMath.hashUnit(cx + 5, cy + 9);
                        float twk = 0.55f + 0.45f * ShaderMath.sinLookup(amount * (0.05f + 0.09f * ShaderMath.hashUnit(cx + 2, cy + 1))
                                + 6.28f * ShaderMath.hashUnit(cx + 3, cy + 8));
                        ShaderMath.addScaled(out, WHITE,
                                (ShaderMath.smoothstep(rad * 1.3f, rad * 0.5f, dist)
                                        + 0.35f * square(ShaderMath.smoothstep(rad * 4f, 0f, dist))) * twk);
                    }
                }

                case TOXIC -> {
                    // y is the height above a wavy liquid line. Posts lower it with a capsule
                    // distance whose radius widens toward the post top.
                    float y = v - 0.72f - 0.2f * ShaderMath.sin(u * 1.7f)
                            - 0.12f * ShaderMath.sin(u * 4.1f + 1f);
                    for (int i = 0; i < POST_N; i++) {
                        // Posts of height 0.3 or less, or more than 1.2 away in u, are skipped.
                        if (posts[i * 3 + 1] <= 0.3f || Math.abs(u - posts[i * 3]) >= 1.2f) continue;
                        y = Math.min(y, ShaderMath.segmentDistance(u, v, posts[i * 3], 0f, posts[i * 3], posts[i * 3 + 1], seg)
                                - posts[i * 3 + 2] * (0.78f + 0.5f * seg[0] * seg[0]));
                    }
                    ShaderMath.scaleInto(out, startColor, relief * (1f - 0.30f * ShaderMath.smoothstep(0.30f, 0f, y)));
                    // band marks a wavy highlight line where y is -0.17.
                    float band = y + 0.17f;
                    // Within 0.06 of the surface and everywhere with smaller y, the liquid colour
                    // is blended in over an edge softened by 0.06.
                    if (y < 0.06f) {
                        ShaderMath.scaleInto(dot, endColor, 0.7f + 0.3f * ShaderMath.smoothstep(0f, 0.4f, -y));
                        ShaderMath.addScaled(dot, WHITE, 0.3f * ShaderMath.smoothstep(0.1f, 0f, Math.abs(band)) * (0.5f + 0.5f * ShaderMath.sin(u * 2.3f + v * 0.6f)));
                        ShaderMath.lerpInto(out, dot, ShaderMath.edgeFalloff(y, 0.060f));
                    }
                }

                case CANDY -> {
                    // Diagonal stripes repeat every 1.5 of u + 0.9v. band is 0 in the middle of
                    // each repeat and 1 near its ends. Example: f = 0.05 gives |f - 0.5|*2 = 0.9
                    // and band 1.
                    float s = (u + v * 0.9f) / 1.5f, f = s - (float) Math.floor(s);
                    float band = ShaderMath.smoothstep(0.42f, 0.50f, Math.abs(f - 0.5f) * 2f);
                    out[0] = ShaderMath.mix(startColor[0], endColor[0], band);
                    out[1] = ShaderMath.mix(startColor[1], endColor[1], band);
                    out[2] = ShaderMath.mix(startColor[2], endColor[2], band);
                    ShaderMath.scaleInPlace(out, relief * (0.92f + 0.16f * ShaderMath.smoothstep(0.5f, 0f, Math.abs(f - 0.28f) * 4f)));
                }

                case FROST -> {
                    // cap pushes the 2.4 nearest the outline toward white, from 22% up to 82%.
                    float cap = ShaderMath.smoothstep(2.4f, 0f, neckEdge);
                    out[0] = ShaderMath.mix(startColor[0], WHITE[0], 0.22f + 0.60f * cap);
                    out[1] = ShaderMath.mix(startColor[1], WHITE[1], 0.22f + 0.60f * cap);
                    out[2] = ShaderMath.mix(startColor[2], WHITE[2], 0.22f + 0.60f * cap);
                    ShaderMath.scaleInPlace(out, relief + 0.06f);
                    float ice = ShaderMath.smoothstep(0.09f, 0f, ShaderMath.voronoi(u * 0.62f + 4f, v * 0.62f, cellId));
                    ShaderMath.lerpInto(out, endColor, ice * 0.85f);
                    ShaderMath.scaleInPlace(out, 0.92f + 0.14f * ShaderMath.hashUnit(cellId[0], cellId[1]));
                    // FROST sets its own coverage: 0.56 deep inside, rising toward 1 near the
                    // outline or on ice lines.
                    return ShaderMath.clamp01(0.56f + 0.34f * cap + 0.35f * ice);
                }

                case ROYAL -> {
                    ShaderMath.scaleInto(out, startColor, relief * (1f + 0.10f * ShaderMath.sin((u - v) * 2.2f) * ShaderMath.sin((u + v) * 2.2f)));
                    // A lattice rotated 45 degrees. quart is the L1 distance to the lattice cell
                    // centre, which draws diamonds fading in between depths 0.9 and 1.3.
                    float fleurU = (u + v) / 1.7f, fleurV = (u - v) / 1.7f;
                    float quart = Math.abs(fleurU - (float) Math.floor(fleurU) - 0.5f) + Math.abs(fleurV - (float) Math.floor(fleurV) - 0.5f);
                    ShaderMath.lerpInto(out, bright, ShaderMath.edgeFalloff(quart - 0.20f, 0.070f) * ShaderMath.smoothstep(0.9f, 1.3f, neckEdge));
                    // A dark band at depths 0.5..0.95 and a bright line at 0.06..0.6 form a trim
                    // along the outline.
                    ShaderMath.scaleInPlace(out, 1f - 0.45f * ShaderMath.smoothstep(0.95f, 0.72f, neckEdge) * ShaderMath.smoothstep(0.50f, 0.62f, neckEdge));
                    ShaderMath.lerpInto(out, bright, ShaderMath.smoothstep(0.60f, 0.48f, neckEdge) * ShaderMath.smoothstep(0.06f, 0.16f, neckEdge));
                }

                case NEMOO -> {
                    // One cell in tile units, used as the edge softness.
                    float s16 = TILE_SIZE * invWidth;
                    boolean lower = u > TILE_HALF;
                    // Each half has its own shading centre. blob is 0 there and 1 at 6.5 or 5.5
                    // away.
                    float blob = lower
                            ? ShaderMath.length2(u - 14.4f, v - 3.9f) / 6.5f
                            : ShaderMath.length2(u - 6.6f, v - 2.9f) / 5.5f;
                    ShaderMath.scaleInto(out, endColor, 1.12f - 0.30f * ShaderMath.smoothstep(0.25f, 1f, blob));
                    out[1] *= 1f - 0.25f * ShaderMath.smoothstep(0.4f, 1.1f, blob);
                    if (lower) {
                        // A circle of radius 6.9 about (13.4, 6.4) separates a startColor region
                        // from the rest of this half, and a dark line of half-width 0.07 traces
                        // it.
                        float distance = ShaderMath.length2(u - 13.4f, v - 6.4f) - 6.9f;
                        float alpha = ShaderMath.edgeFalloff(-distance, s16 * 1.2f);
                        if (alpha > 0f) {
                            ShaderMath.scaleInto(dot, startColor, 0.92f - 0.25f * ShaderMath.smoothstep(0f, 2.5f, distance));
                            ShaderMath.lerpInto(out, dot, alpha);
                        }
                        ShaderMath.lerpInto(out, PetShading.DARK_TINT, 0.55f * ShaderMath.edgeFalloff(Math.abs(distance) - 0.07f, s16 * 1.2f));
                    } else {
                        // In the other half, a curved band 0.55 wide gets a dark outline and a
                        // light core.
                        float dist = ShaderMath.quadraticBezierDistance(u, v, 1.5f, -0.4f, 3.5f, 1.4f, 2.9f, 4.4f, 8, null) - 0.55f;
                        ShaderMath.lerpInto(out, PetShading.DARK_TINT, ShaderMath.edgeFalloff(dist - 0.13f, s16 * 1.2f));
                        ShaderMath.lerpInto(out, PetShading.LIGHT_TINT, ShaderMath.edgeFalloff(dist, s16 * 1.2f));
                    }
                    ShaderMath.scaleInPlace(out, relief);
                    // shadeArc receives nemooPulse, so the arc pulses once per 96 units of amount.
                    if (lower) {
                        PetShading.shadeArc(u, v, 14.4f, 3.9f, 2.6f, -0.3f, 0.25f, nemooPulse, endColor, s16, true, out);
                    } else {
                        PetShading.shadeArc(u, v, 6.6f, 2.9f, 1.7f, 0.3f, -0.1f, nemooPulse, endColor, s16, true, out);
                    }
                }

                case GLASS -> {
                    float cell = ShaderMath.voronoi(u * 0.5f + 3f, v * 0.5f + 1f, cellId);
                    // pick chooses the pane colour: under 0.42 startColor, under 0.8 endColor,
                    // otherwise glassDark.
                    float pick = ShaderMath.hashUnit(cellId[0] * 7 + 3, cellId[1] * 5 + 1);
                    float shine = ShaderMath.clamp01(ShaderMath.sinLookup((u + v * 0.6f) * 0.3f - amount * 0.03f));
                    ShaderMath.scaleInto(out, pick < 0.42f ? startColor : pick < 0.8f ? endColor : glassDark,
                            (0.7f + 0.6f * ShaderMath.hashUnit(cellId[0] + 11, cellId[1] + 23))
                                    * (0.82f + 0.3f * ShaderMath.smoothstep(0f, 0.45f, cell)) * (1f + 0.5f * shine * shine) * relief);
                    // lead is the pane border, where the voronoi value is under about 0.1.
                    float lead = ShaderMath.smoothstep(0.1f, 0.05f, cell);
                    ShaderMath.lerpInto(out, paletteCool, lead);
                    // GLASS sets its own coverage: 0.8 in the panes and 1 on the lead lines.
                    return ShaderMath.clamp01(0.8f + 0.2f * lead);
                }

                case TIGER -> {
                    ShaderMath.scaleInto(out, startColor, relief * (0.92f + 0.08f * ShaderMath.gradientNoise2(u * 5f, v * 1.2f)));
                    ShaderMath.lerpInto(out, paletteSoft, 0.8f * ShaderMath.smoothstep(1.9f, 0.3f, neckEdge));
                    // Stripes run across u, bent by noise and a sine. w is a stripe's half-width,
                    // narrower within 2.2 of the outline.
                    float s = u * 1.15f + 0.55f * ShaderMath.gradientNoise2(u * 0.4f, v * 0.55f + 4f)
                            + 0.16f * ShaderMath.sin(v * 1.2f + u * 0.7f);
                    float stripe = Math.abs(s - (float) Math.floor(s) - 0.5f);
                    float w = (0.17f + 0.1f * ShaderMath.gradientNoise2(u * 0.3f + 9f, v * 0.45f))
                            * (0.45f + 0.55f * ShaderMath.smoothstep(0.2f, 2.2f, neckEdge));
                    ShaderMath.lerpInto(out, endColor, ShaderMath.smoothstep(w + 0.035f, w - 0.035f, stripe));
                }

                case BOLT -> {
                    float storm = ShaderMath.fbm2(u * 0.32f + amount * 0.003f, v * 0.32f, 3);
                    ShaderMath.scaleInto(out, startColor, relief * (0.6f + 1.1f * ShaderMath.smoothstep(-0.5f, 0.6f, storm)));
                    float crackle = Math.abs(ShaderMath.gradientNoise2(u * 0.45f + 7f, v * 0.45f + amount * 0.004f));
                    ShaderMath.addScaled(out, endColor,
                            0.3f * ShaderMath.smoothstep(0.06f, 0f, crackle)
                                    * (0.6f + 0.4f * ShaderMath.sinLookup(amount * 0.05f + u)));
                    for (int i = 0; i < BOLT_X.length; i++) {
                        // phase grows with amount. Its whole part numbers the strike and its
                        // fraction times the flash. Example: at t = 0 the main flash is 1, and at
                        // t = 0.06 the after-flash term reaches 0.75.
                        float phase = amount * 0.018f + i * 0.37f;
                        float strike = (float) Math.floor(phase);
                        float t = phase - strike;
                        // quick flash with a short after-flash
                        float flash = Math.max(ShaderMath.exp(-t * 30f),
                                0.75f * ShaderMath.exp(-Math.abs(t - 0.06f) * 80f));
                        // Once the flash decays below 0.02, the bolt is skipped until the next
                        // strike.
                        if (flash > 0.02f) {
                            // seed changes with each strike, so every strike gets a new x offset
                            // and a new jagged path.
                            float seed = strike * 7.3f + i * 13.1f;
                            float dx = Math.abs(u - (BOLT_X[i] + 2f * (ShaderMath.hashUnit((int) strike, i) - 0.5f)
                                    + 1.3f * ShaderMath.gradientNoise2(v * 0.5f + seed, seed)
                                    + 0.4f * ShaderMath.gradientNoise2(v * 2f, seed + 5f)));
                            ShaderMath.addScaled(out, endColor,
                                    flash * (1.6f * ShaderMath.smoothstep(0.16f, 0.04f, dx)
                                            + 0.6f * ShaderMath.exp(-dx * 2.4f) + 0.2f));
                            ShaderMath.addScaled(out, WHITE, flash * ShaderMath.smoothstep(0.08f, 0f, dx));
                        }
                    }
                }

                case GOLD -> {
                    // Coins sit in rows 0.95 high and columns 1.15 wide, and odd rows shift by
                    // half a coin. Example: row 1 adds 0.5 to colF.
                    float rowF = v / 0.95f;
                    float row = (float) Math.floor(rowF);
                    float colF = u / 1.15f + 0.5f * ((int) row & 1);
                    float dist = ShaderMath.length2((colF - (float) Math.floor(colF) - 0.5f) * 1.25f, rowF - row - 0.15f);
                    float coin = ShaderMath.smoothstep(0.85f, 0f, dist);
                    float glint = ShaderMath.pow(ShaderMath.clamp01(0.5f
                            + 0.5f * ShaderMath.sinLookup((u - v * 0.8f) * 0.3f - amount * 0.04f)), 5f);
                    ShaderMath.scaleInto(out, startColor, relief * (0.5f + 0.75f * coin));
                    ShaderMath.addScaled(out, endColor, (0.12f + 0.7f * glint) * coin * coin);
                    ShaderMath.scaleInPlace(out, 1f - 0.5f * ShaderMath.smoothstep(0.62f, 0.8f, dist));
                }

                case MATRIX -> {
                    float col = (float) Math.floor(u / 0.9f);
                    float row = (float) Math.floor(v / 1.1f);
                    float drop = amount * (0.05f + 0.07f * ShaderMath.hashUnit((int) col, 1))
                            + ShaderMath.hashUnit((int) col, 2) * 12f - row;
                    // trail is drop modulo 12 taken with floor, so it stays in 0..12 even when
                    // drop is negative: drop -1 gives 11.
                    float trail = drop - 12f * (float) Math.floor(drop / 12f);
                    ShaderMath.scaleInto(out, startColor, relief);
                    if (trail < 6f) {
                        float fade = square(1f - trail / 6f);
                        ShaderMath.addScaled(out, endColor, 0.08f * fade);
                        // gx and gy place the pixel in a 4-by-6 grid over the glyph cell. Only gx
                        // < 3 and gy < 5 fall on the glyph, so the tested bit lies in 0..14.
                        int gx = (int) ((u / 0.9f - col) * 4f);
                        int gy = (int) ((v / 1.1f - row) * 6f);
                        // 3x5 glyph bitmap
                        int glyph = ShaderMath.hash2((int) col * 57 + (int) row,
                                (int) (amount * 0.08f + ShaderMath.hashUnit((int) col, (int) row) * 10f));
                        if (gx < 3 && gy < 5 && ((glyph >> (gy * 3 + gx)) & 1) != 0) {
                            ShaderMath.addScaled(out, endColor, 1.3f * fade);
                            // The head of each trail, where trail is under 1, is brightened with
                            // white.
                            ShaderMath.addScaled(out, WHITE, trail < 1f ? 0.7f : 0f);
                        }
                    }
                }

                case LAVA -> {
                    float cell = ShaderMath.voronoi(u * 0.7f + 2f, v * 0.7f, cellId);
                    ShaderMath.scaleInto(out, startColor, relief * (0.75f + 0.30f * ShaderMath.hashUnit(cellId[0], cellId[1])));
                    // seam is strong along voronoi cell edges and pulses with amount, with a white
                    // core nearest the edge.
                    float seam = ShaderMath.smoothstep(0.17f, 0f, cell) * (0.68f + 0.32f * ShaderMath.sinLookup(amount * 0.06f + u * 0.5f + v * 0.3f));
                    ShaderMath.lerpInto(out, endColor, seam);
                    ShaderMath.addScaled(out, endColor, 0.6f * seam * seam);
                    ShaderMath.lerpInto(out, WHITE, 0.45f * ShaderMath.smoothstep(0.05f, 0f, cell) * seam);
                }

                case OCEAN -> {
                    // wave is near 0 along noise zero lines, which draws thin endColor crests.
                    // foam brightens a wavy band near the outline.
                    float wave = Math.abs(ShaderMath.fbm2(u * 0.5f + amount * 0.01f, v * 0.5f - amount * 0.006f, 2));
                    ShaderMath.scaleInto(out, startColor,
                            relief * (0.88f + 0.25f * ShaderMath.gradientNoise2(u * 0.3f, v * 0.3f + amount * 0.01f)));
                    ShaderMath.lerpInto(out, endColor, 0.75f * ShaderMath.smoothstep(0.11f, 0f, wave));
                    float foam = ShaderMath.smoothstep(1.7f, 0.2f,
                            neckEdge + 0.5f * ShaderMath.sin(u * 2f + amount * 0.08f));
                    ShaderMath.lerpInto(out, WHITE,
                            0.85f * foam * (0.65f + 0.35f * ShaderMath.gradientNoise2(u * 3f, v * 3f)));
                }

                case SAKURA -> {
                    ShaderMath.scaleInto(out, startColor, relief);
                    float bu = u / 1.7f, bv = v / 1.7f;
                    int cx = (int) bu, cy = (int) bv;
                    // One blossom per 1.7-unit cell whose hash is under 0.62; further hashes set
                    // its offset and petal rotation.
                    if (ShaderMath.hashUnit(cx, cy * 5 + 2) < 0.62f) {
                        float du = bu - cx - 0.3f - 0.4f * ShaderMath.hashUnit(cx + 3, cy);
                        float dv = bv - cy - 0.3f - 0.4f * ShaderMath.hashUnit(cx, cy + 13);
                        float dd = ShaderMath.length2(du, dv) * 1.7f;
                        float ang = (float) Math.atan2(dv, du);
                        // five-petal outline radius
                        float r = 0.36f + 0.22f * ShaderMath.pow(Math.abs(ShaderMath.cos(ang * 2.5f + 6.28f * ShaderMath.hashUnit(cx + 7, cy + 1))), 0.7f);
                        // The radius varies between 0.36 and 0.58 with |cos(2.5*angle)|, giving
                        // five lobes, and a small endColor centre sits inside 0.12.
                        ShaderMath.lerpInto(out, WHITE, 0.82f * ShaderMath.edgeFalloff(dd - r, 0.060f));
                        ShaderMath.lerpInto(out, endColor, ShaderMath.edgeFalloff(dd - 0.12f, 0.050f));
                    }
                }

                case CIRCUIT -> {
                    ShaderMath.scaleInto(out, startColor, relief);
                    float cu = u / 1.25f, cv = v / 1.25f;
                    int gx = Math.round(cu), gy = Math.round(cv);
                    // Lines run along grid rows and columns only where a hash allows; otherwise dv
                    // or dh stays 1, which leaves no trace. Vias are discs of radius 0.2 at some
                    // grid points.
                    float dv = ShaderMath.hashUnit((int) Math.floor(cu), gy * 3) > 0.38f ? Math.abs(cv - gy) : 1f;
                    float dh = ShaderMath.hashUnit(gx * 5, (int) Math.floor(cv)) > 0.5f ? Math.abs(cu - gx) : 1f;
                    float via = ShaderMath.hashUnit(gx, gy) > 0.68f ? ShaderMath.length2(cu - gx, cv - gy) - 0.20f : 1f;
                    // pkt pulses along the diagonal with amount. Above 0.75 it also whitens the
                    // traces.
                    float pkt = 0.30f + 0.7f * ShaderMath.pow(ShaderMath.clamp01(0.5f + 0.5f * ShaderMath.sinLookup(amount * 0.06f - (u + v) * 0.28f)), 4f);
                    float trace = Math.max(ShaderMath.edgeFalloff((Math.min(dv, dh) - 0.07f) * 1.25f, 0.060f), ShaderMath.edgeFalloff(via * 1.25f, 0.060f));
                    ShaderMath.addScaled(out, endColor, trace * pkt);
                    ShaderMath.addScaled(out, WHITE, 0.4f * trace * ShaderMath.smoothstep(0.75f, 1f, pkt));
                }

                case SUNSET -> {
                    // A vertical gradient from startColor to endColor over v 0..8.5.
                    float grad = ShaderMath.smoothstep(0f, 1f, ShaderMath.clamp01(v / 8.5f));
                    out[0] = ShaderMath.mix(startColor[0], endColor[0], grad) * relief;
                    out[1] = ShaderMath.mix(startColor[1], endColor[1], grad) * relief;
                    out[2] = ShaderMath.mix(startColor[2], endColor[2], grad) * relief;
                    // The sun has radius 2.5 at (10, 5.4). The cut-outs, where the sine is -0.2 or
                    // lower, apply only for v of 4.6 or more.
                    float sun = ShaderMath.length2(u - 10f, v - 5.4f) - 2.5f;
                    // horizontal cut-outs across the lower part of the sun
                    float bands = ShaderMath.sin(v * 3.4f) > -0.2f || v < 4.6f ? 1f : 0f;
                    ShaderMath.lerpInto(out, WHITE, 0.75f * ShaderMath.edgeFalloff(sun, 0.07f) * bands);
                    ShaderMath.addScaled(out, startColor, 0.3f * ShaderMath.smoothstep(3f, 0f, sun));
                    ShaderMath.scaleInto(dot, endColor, 0.45f * relief);
                    ShaderMath.lerpInto(out, dot,
                            0.55f * ShaderMath.smoothstep(0.12f, 0.42f, ShaderMath.fbm2(u * 0.12f, v * 0.9f, 2)));
                }

                case CAMO -> {
                    ShaderMath.scaleInto(out, startColor, relief);
                    ShaderMath.lerpInto(out, endColor,
                            ShaderMath.smoothstep(0.02f, 0.1f, ShaderMath.fbm2(u * 0.3f, v * 0.3f, 2)));
                    // A second noise layer darkens patches to 42% of startColor, over the first
                    // layer of startColor and endColor patches.
                    ShaderMath.scaleInto(dot, startColor, 0.42f * relief);
                    ShaderMath.lerpInto(out, dot,
                            0.92f * ShaderMath.smoothstep(0.14f, 0.22f,
                                    ShaderMath.fbm2(u * 0.3f + 31f, v * 0.3f + 7f, 2)));
                }

                case VOID -> {
                    float cell = ShaderMath.voronoi(u * 0.55f + 7f, v * 0.55f + 3f, cellId);
                    ShaderMath.scaleInto(out, startColor, relief * (0.70f + 0.30f * ShaderMath.hashUnit(cellId[0], cellId[1])));
                    // Each voronoi cell pulses with its own phase. Its edges glow in endColor and
                    // turn white nearest the edge.
                    float flow = 0.55f + 0.45f * ShaderMath.sinLookup(amount * 0.05f + 6.28f * ShaderMath.hashUnit(cellId[0] + 5, cellId[1] + 9));
                    float rim = ShaderMath.smoothstep(0.14f, 0f, cell) * flow;
                    ShaderMath.lerpInto(out, endColor, rim);
                    ShaderMath.addScaled(out, endColor, 0.7f * rim * rim);
                    ShaderMath.lerpInto(out, WHITE, 0.5f * ShaderMath.smoothstep(0.04f, 0f, cell) * flow);
                    ShaderMath.addScaled(out, endColor, 0.5f * square(ShaderMath.smoothstep(1.4f, 0f, neckEdge)));
                }

                case AURORA -> {
                    ShaderMath.scaleInto(out, startColor, relief);
                    // wob is a wave across u that moves with amount. ribbon keeps its bright half,
                    // squared, and curtain fades it toward larger v, fading sooner where the
                    // ribbon is weak.
                    float wob = (u * 0.55f + 0.9f * ShaderMath.sinLookup(amount * 0.02f + u * 0.31f) + 0.4f * ShaderMath.sinLookup(amount * 0.033f + u * 0.9f)) * 2.2f;
                    float ribbon = square(ShaderMath.clamp01(0.5f + 0.5f * ShaderMath.sinLookup(wob)));
                    float curtain = ribbon * ShaderMath.smoothstep(8.5f, 0.5f, v + 2f * (1f - ribbon));
                    // hue shifts the curtain colour from endColor toward paletteNeon across the
                    // tile.
                    float hue = ShaderMath.clamp01(u / TILE_SIZE * 1.2f - 0.1f);
                    ShaderMath.addScaled(out, endColor, 0.9f * curtain * (1f - 0.6f * hue));
                    ShaderMath.addScaled(out, paletteNeon, 0.8f * curtain * hue);
                    float gx = u / 0.75f, gy = v / 0.75f;
                    int cx = (int) gx, cy = (int) gy;
                    // Stars as in GALAXY, in fewer cells (hash under 0.4), and hidden where the
                    // curtain is bright.
                    if (ShaderMath.hashUnit(cx, cy * 7 + 3) < 0.4f) {
                        float dd = ShaderMath.length2(gx - cx - 0.25f - 0.5f * ShaderMath.hashUnit(cx + 11, cy),
                                gy - cy - 0.25f - 0.5f * ShaderMath.hashUnit(cx, cy + 17)) * 0.75f;
                        float rad = 0.04f + 0.06f * ShaderMath.hashUnit(cx + 5, cy + 9);
                        float twk = 0.6f + 0.4f * ShaderMath.sinLookup(amount * 0.07f + 6.28f * ShaderMath.hashUnit(cx + 3, cy + 8));
                        ShaderMath.addScaled(out, WHITE, ShaderMath.smoothstep(rad * 1.3f, rad * 0.5f, dd) * (1f - curtain) * twk);
                    }
                }

                case HONEY -> {
                    float cell = hexDistance(u / 1.05f, v / 1.05f);   // 0 at a wall, 0.5 at a cell centre
                    // wall is 1 near the cell walls. Cells brighten toward their centre, and the
                    // walls darken toward 45% of startColor.
                    float wall = ShaderMath.smoothstep(0.10f, 0.04f, cell);
                    ShaderMath.scaleInto(out, startColor, relief * (0.75f + 0.50f * ShaderMath.smoothstep(0f, 0.5f, cell)));
                    ShaderMath.addScaled(out, endColor, 0.35f * square(ShaderMath.smoothstep(0.20f, 0.5f, cell)));
                    ShaderMath.scaleInto(dot, startColor, 0.45f * relief);
                    ShaderMath.lerpInto(out, dot, wall);
                    float sun = ShaderMath.pow(ShaderMath.clamp01(0.5f + 0.5f * ShaderMath.sinLookup((u + v) * 0.3f - amount * 0.03f)), 6f);
                    ShaderMath.addScaled(out, WHITE, 0.30f * sun * (1f - wall));
                    // A wavy band of endColor runs along the outline, within about 1.3 of it.
                    ShaderMath.lerpInto(out, endColor, 0.85f * ShaderMath.smoothstep(1.3f, 0.3f, neckEdge + 0.4f * ShaderMath.sin(u * 2.4f)));
                }

                case HOLO -> {
                    float lines = 0.55f + 0.45f * ShaderMath.sinLookup(v * 9f);
                    // scan moves with amount. Its fraction marks a sweep band that raises both the
                    // colour and the opacity.
                    float scan = 1f - v / 10f + amount * 0.012f;
                    float scanF = scan - (float) Math.floor(scan);
                    float sweep = ShaderMath.smoothstep(0f, 0.06f, scanF) * ShaderMath.smoothstep(0.22f, 0.06f, scanF);
                    ShaderMath.scaleInto(out, startColor, 0.7f + 0.5f * sweep);
                    ShaderMath.lerpInto(out, endColor, 0.6f * ShaderMath.smoothstep(1.6f, 0f, neckEdge) + 0.5f * sweep);
                    ShaderMath.addScaled(out, endColor,
                            0.3f * ShaderMath.smoothstep(0.08f, 0f,
                                    Math.abs(u * 0.8f - (float) Math.floor(u * 0.8f) - 0.5f)));
                    // HOLO sets its own coverage from the scan lines, the sweep and the outline
                    // band, scaled between 0.72 and 1 as amount changes.
                    return ShaderMath.clamp01(0.28f + 0.3f * lines + 0.35f * sweep
                            + 0.4f * ShaderMath.smoothstep(1.2f, 0f, neckEdge))
                            * (0.86f + 0.14f * ShaderMath.sinLookup(amount * 0.7f));
                }

                case LEOPARD -> {
                    ShaderMath.scaleInto(out, startColor, relief * (0.92f + 0.08f * ShaderMath.gradientNoise2(u * 5f, v * 5f)));
                    ShaderMath.lerpInto(out, paletteSoft, 0.7f * ShaderMath.smoothstep(1.8f, 0.3f, neckEdge));
                    // Voronoi values above 0.24 darken toward 72% of startColor. A noisy ring
                    // around 0.2 takes endColor only where a second noise allows, leaving some
                    // rings open.
                    float cell = ShaderMath.voronoi(u * 0.62f + 2f, v * 0.62f + 5f, cellId);
                    ShaderMath.scaleInto(dot, startColor, 0.72f * relief);
                    ShaderMath.lerpInto(out, dot, ShaderMath.smoothstep(0.24f, 0.32f, cell));
                    float ringDist = Math.abs(cell - 0.2f) - 0.07f - 0.04f * ShaderMath.gradientNoise2(u * 2.3f, v * 2.3f);
                    ShaderMath.lerpInto(out, endColor,
                            ShaderMath.edgeFalloff(ringDist, 0.05f)
                                    * ShaderMath.smoothstep(-0.35f, -0.1f, ShaderMath.gradientNoise2(u * 1.5f + 9f, v * 1.5f)));
                }

                case ZEBRA -> {
                    ShaderMath.scaleInto(out, startColor, relief);
                    // Stripes run along a diagonal of u and v, bent by noise and a sine. w, about
                    // 0.2, sets their half-width.
                    float s = u * 0.9f + v * 0.5f + 0.5f * ShaderMath.gradientNoise2(u * 0.35f, v * 0.5f + 2f)
                            + 0.2f * ShaderMath.sin(v * 1.1f);
                    float stripe = Math.abs(s - (float) Math.floor(s) - 0.5f);
                    float w = 0.2f + 0.07f * ShaderMath.gradientNoise2(u * 0.4f + 5f, v * 0.4f);
                    ShaderMath.lerpInto(out, endColor, ShaderMath.smoothstep(w + 0.035f, w - 0.035f, stripe));
                }

                case LOVE -> {
                    ShaderMath.scaleInto(out, startColor, relief);
                    float hu = u / 1.9f, hv = v / 1.9f;
                    int ix = (int) hu, iy = (int) hv;
                    // Hearts sit in a 1.9 grid, in cells whose hash is under 0.72, each nudged by
                    // up to 0.1 of a cell.
                    if (ShaderMath.hashUnit(ix, iy * 5 + 2) < 0.72f) {
                        float lx = hu - ix - 0.5f - 0.2f * (ShaderMath.hashUnit(ix + 3, iy) - 0.5f);
                        lx = lx * 1.9f / 0.55f;
                        float ly = 0.2f - (hv - iy - 0.5f - 0.2f * (ShaderMath.hashUnit(ix, iy + 13) - 0.5f)) * 1.9f / 0.55f;
                        // implicit heart curve
                        float heart = (ShaderMath.pow(lx * lx + ly * ly - 1f, 3f) - lx * lx * ly * ly * ly) * 0.30f;
                        // heart is negative inside the curve (x^2 + y^2 - 1)^3 - x^2*y^3 = 0. A
                        // small white highlight sits at (-0.42, 0.42) in heart units.
                        float a = ShaderMath.edgeFalloff(heart, 0.080f);
                        ShaderMath.lerpInto(out, endColor, a);
                        ShaderMath.lerpInto(out, WHITE, 0.55f * a
                                * ShaderMath.edgeFalloff(ShaderMath.length2(lx + 0.42f, ly - 0.42f) - 0.20f, 0.080f));
                    }
                }

                case MECHA -> {
                    float rv = v / 2f;
                    float ru = u / 2.5f;
                    // Panels are 2.5 by 2 with odd rows shifted by half a panel. seam is the
                    // distance to the nearest panel border in tile units.
                    ru += 0.5f * ((int) Math.floor(rv) & 1);
                    float fx = ru - (float) Math.floor(ru), fy = rv - (float) Math.floor(rv);
                    float edgeX = Math.min(fx, 1f - fx) * 2.5f, edgeY = Math.min(fy, 1f - fy) * 2f;
                    float seam = Math.min(edgeX, edgeY);
                    ShaderMath.scaleInto(out, startColor, relief * (0.85f + 0.20f * ShaderMath.hashUnit((int) Math.floor(ru), (int) Math.floor(rv))));
                    ShaderMath.scaleInPlace(out, 1f - 0.50f * ShaderMath.smoothstep(0.09f, 0.03f, seam));    // panel grooves
                    ShaderMath.addScaled(out, WHITE, 0.12f * ShaderMath.smoothstep(0.22f, 0.12f, seam) * ShaderMath.smoothstep(0.09f, 0.14f, seam));
                    ShaderMath.scaleInPlace(out, 1f - 0.45f * ShaderMath.edgeFalloff(ShaderMath.length2(edgeX - 0.34f, edgeY - 0.34f) - 0.10f, 0.050f));   // rivets
                    float diag = (u + v) / 0.9f;   // diagonal stripes along the outline
                    float band = diag - (float) Math.floor(diag);
                    // The band colour alternates between endColor and paletteWarm every half of a
                    // 0.9 diagonal period, and is shown only at depths between about 0.25 and 1.5.
                    ShaderMath.scaleInto(dot, band < 0.5f ? endColor : paletteWarm, relief);
                    ShaderMath.lerpInto(out, dot,
                            ShaderMath.smoothstep(1.5f, 1.3f, neckEdge) * ShaderMath.smoothstep(0.25f, 0.4f, neckEdge));
                }

                case WEB -> {
                    ShaderMath.scaleInto(out, startColor, relief);
                    float wx = u - 10f, wy = v - 0.15f;
                    float r = ShaderMath.length2(wx, wy), ang = (float) Math.atan2(wy, wx);
                    // A web centred at (10, 0.15), where the holes start, with 11 spokes per pi
                    // radians and rings every 1.25 that sag by up to 0.2 between spokes.
                    float spoke = Math.abs(ang / 3.14159f * 11f - Math.round(ang / 3.14159f * 11f)) * r * 3.14159f / 11f;
                    float ring = (r + 0.2f * square(2f * (ang / 3.14159f * 11f - (float) Math.floor(ang / 3.14159f * 11f)) - 1f)) / 1.25f;
                    float lace = Math.min(spoke, Math.abs(ring - Math.round(ring)) * 1.25f);
                    ShaderMath.lerpInto(out, endColor, 0.92f * ShaderMath.edgeFalloff(lace - 0.05f, 0.050f));
                }

                case CHECKER -> {
                    // Checker squares of 1.25 warped by sines. The parity of the two floor indices
                    // picks the colour.
                    float cu = u / 1.25f + 0.25f * ShaderMath.sin(v * 0.9f), cv = v / 1.25f + 0.25f * ShaderMath.sin(u * 0.7f);
                    ShaderMath.scaleInto(out, (((int) Math.floor(cu) + (int) Math.floor(cv)) & 1) == 0 ? startColor : endColor,
                            relief * (0.90f + 0.14f * ShaderMath.sin(u * 0.7f + v * 0.4f)));
                }

                // PLAIN and BONE fall here. BONE's fill alpha is 0, so only PLAIN shows this fill.
                default -> ShaderMath.scaleInto(out, startColor, relief);
            }
            // Cases that do not return keep the full baked coverage; FROST, GLASS and HOLO return
            // their own.
            return 1f;
        }

    }
}
