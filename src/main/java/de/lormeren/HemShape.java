/*
 * Computes hem outlines as heights from 0 to 16 over a span of 0 to 10, then turns them into
 * antialiased coverage. visibility scales unit coordinates into that space and estimates the
 * outline's slope by a central difference. It uses that slope to turn the height gap into an
 * approximate perpendicular distance, then maps the distance to clamped coverage. TATTERED also
 * cuts elliptical holes and a slit.
 */
package de.lormeren;

import java.util.Locale;

/**
 * Hem designs with a closed-form outline profile. {@link #edgeProfile} gives the outline
 * height (0 to 16) at a horizontal position from 0 to 10 across the hem;
 * {@link #visibility} turns that into an antialiased coverage value.
 */
enum HemShape {
    STRAIGHT,
    ROUND,
    POINTED,
    CHAMFER,
    SHIELD,
    PENNANT,
    SWALLOW,
    TAILS,
    DIAGONAL,
    SCALLOP,
    ZIGZAG,
    BAT,
    FLAME,
    TATTERED;

    /** Fixed tatter heights, interpolated linearly between whole positions. */
    private static final float[] TATTERED_HEIGHTS =
        {16f, 14.2f, 15.6f, 13.1f, 15.2f, 14f, 15.9f, 12.6f, 15f, 13.8f, 15.7f};

    /** Flame outline: heights at the given stops, eased between the stops. */
    private static final float[] FLAME_STOPS =
        {0f, 1f, 2.1f, 3.2f, 4.1f, 5.1f, 6.1f, 7.2f, 8.1f, 9.1f, 10f};
    /**
     * Paired index for index with FLAME_STOPS; both hold 11 entries, giving 10 segments.
     */
    private static final float[] FLAME_HEIGHTS =
        {12.6f, 15.3f, 11.7f, 16f, 12.5f, 14.7f, 11.3f, 16f, 12.7f, 15.1f, 12.2f};

    private static final float SCALE = 10f;
    private static final float MAX_HEIGHT = 16f;

    String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches lowercase names only; an unknown name or null falls back to STRAIGHT.
     */
    static HemShape fromSerializedName(String name) {
        for (HemShape shape : values()) {
            if (shape.getSerializedName().equals(name)) {
                return shape;
            }
        }
        return STRAIGHT;
    }

    /** Outline height (0 to 16) at horizontal {@code position} (0 to 10). */
    float edgeProfile(final float position) {
        // Shapes measured from the centre at 5 are symmetric; for example ROUND gives 16 at the
        // centre and 11 at either edge.
        final float centerDistance = Math.abs(position - 5f);
        return switch (this) {
            case STRAIGHT -> MAX_HEIGHT;
            case ROUND -> 11f + (float) Math.sqrt(Math.max(0f, 25f - centerDistance * centerDistance));
            case POINTED -> MAX_HEIGHT - centerDistance;
            // Flat at 16 within 2.2 of the centre, then falling to 9.84 at the edges.
            case CHAMFER -> MAX_HEIGHT - 2.2f * Math.max(0f, centerDistance - 2.2f);
            case SHIELD -> 8f + 8f * (float) Math.pow(Math.max(0f, 1f - centerDistance / 5f), 0.45);
            case PENNANT -> 2f + 14f * Math.max(0f, 1f - centerDistance / 5f);
            case SWALLOW -> 11.5f + centerDistance * 0.9f;
            // Notched to 8.5 at the centre, capped at 16, and eased down to 14.72 at the edges.
            case TAILS -> Math.min(
                8.5f + Math.max(0f, centerDistance - 0.2f) * 6.2f,
                MAX_HEIGHT - 0.5f * Math.max(0f, centerDistance - 3.4f) * Math.max(0f, centerDistance - 3.4f)
            );
            case DIAGONAL -> MAX_HEIGHT - 0.56f * position;
            case SCALLOP -> {
                final float cycle = position / 3.3333333f;
                final float lobe = 2f * (cycle - (float) Math.floor(cycle)) - 1f;
                yield 12.9f + 3.1f * (float) Math.sqrt(Math.max(0f, 1f - lobe * lobe));
            }
            case ZIGZAG -> {
                final float cycle = position / 2.5f;
                yield MAX_HEIGHT - 3.2f * Math.abs(2f * (cycle - (float) Math.floor(cycle)) - 1f);
            }
            case BAT -> MAX_HEIGHT - 2.6f * (float) Math.pow(
                Math.abs(Math.sin(Math.PI * position / 3.3333333f)),
                0.7
            );
            case FLAME -> {
                int stop = 0;
                // The stop is capped at 9 so stop + 1 indexes at most the last entry.
                while (stop < FLAME_STOPS.length - 2 && position > FLAME_STOPS[stop + 1]) {
                    stop++;
                }
                final float fraction = Math.max(
                    0f,
                    Math.min(
                        1f,
                        (position - FLAME_STOPS[stop]) / (FLAME_STOPS[stop + 1] - FLAME_STOPS[stop])
                    )
                );
                // Even segments ease in and odd ones ease out; at position 1.5 the segment is stop
                // 1, fraction about 0.45, eased to about 0.64, so the height is about 13.0.
                final float eased = stop % 2 == 0
                    ? (float) Math.pow(fraction, 1.7)
                    : 1f - (float) Math.pow(1f - fraction, 1.7);
                yield FLAME_HEIGHTS[stop] + (FLAME_HEIGHTS[stop + 1] - FLAME_HEIGHTS[stop]) * eased;
            }
            case TATTERED -> {
                // Clamping below 10 keeps index + 1 within the table; position 2.5 gives 15.6 +
                // (13.1 - 15.6) * 0.5 = 14.35.
                final float scaled = Math.max(0f, Math.min(9.999f, position));
                final int index = (int) scaled;
                yield TATTERED_HEIGHTS[index]
                    + (TATTERED_HEIGHTS[index + 1] - TATTERED_HEIGHTS[index]) * (scaled - index);
            }
        };
    }

    /** Coverage in [0, 1] at unit-x {@code along} and unit-y {@code visible}; the shape is the outline's signed distance, softened over {@code featherDivisor}. */
    float visibility(final float along, final float visible, final float featherDivisor) {
        if (this == STRAIGHT) {
            return 1f;
        }
        final float position = along * SCALE;
        final float cutHeight = visible * MAX_HEIGHT;
        final float derivative =
            (edgeProfile(position + 0.05f) - edgeProfile(position - 0.05f)) / (2f * 0.05f);
        // Dividing the height gap by sqrt(1 + slope²) approximates the perpendicular distance to
        // the outline, positive where cutHeight lies below it; for POINTED at position 3 and
        // cutHeight 12.8 the slope is 1 and the distance 1.2 / √2 ≈ 0.85.
        float distance = (edgeProfile(position) - cutHeight) / (float) Math.sqrt(1f + derivative * derivative);
        // Taking the minimum with ellipse distances, which are negative inside each ellipse,
        // punches two holes into the cloth.
        if (this == TATTERED) {
            distance = Math.min(
                Math.min(distance, ellipseDistance(position, cutHeight, 3f, 11.5f, 0.45f, 0.8f)),
                ellipseDistance(position, cutHeight, 7.4f, 12.6f, 0.4f, 0.6f)
            );
            // Where cutHeight exceeds 12.8, a slit 0.24 wide is cut, centred at position 5.6.
            if (cutHeight > 12.8f) {
                distance = Math.min(distance, Math.abs(position - 5.6f) - 0.12f);
            }
        }
        // The floor on the divisor avoids dividing by zero; distance 0 gives 0.5, and 0.85 with a
        // divisor of 2 gives about 0.92.
        final float coverage = 0.5f + distance / Math.max(featherDivisor, 0.0001f);
        return coverage <= 0f ? 0f : (coverage >= 1f ? 1f : coverage);
    }

    private static float ellipseDistance(
        final float x,
        final float y,
        final float centerX,
        final float centerY,
        final float radiusX,
        final float radiusY
    ) {
        final float dx = (x - centerX) / radiusX;
        final float dy = (y - centerY) / radiusY;
        // Normalised radius minus one, scaled by the smaller radius: an approximate distance that
        // is negative inside the ellipse.
        return ((float) Math.sqrt(dx * dx + dy * dy) - 1f) * Math.min(radiusX, radiusY);
    }
}
