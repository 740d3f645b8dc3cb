/*
 * Builds stroke drawings of text from a built-in single-line font and measures how far a point
 * lies from them. A static block turns compact path strings into per-character segment arrays and
 * advance widths. The constructor lays out one or more lines, centering each on x = 0 and scaling
 * so one glyph height is 1.0. It stores all segments in one flat array, with per-glyph start
 * offsets and bounding boxes. fitText tries one, two and three line breaks and keeps the layout
 * that can be drawn largest. distanceTo then walks the stored segments, using each glyph's box to
 * skip glyphs that cannot be closer.
 */
package de.lormeren;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VectorFont {
    /**
     * Glyph paths are drawn in a box 6 units tall; the constructor divides by this value, so
     * layout coordinates, width and height are all in glyph heights.
     */
    private static final float glyphHeight = 6f;
    /**
     * Line n starts at n * (6 + 2.6) = 8.6n path units, which is about 1.433n glyph heights.
     */
    private static final float lineSpacing = 2.6f;
    /**
     * Added after every drawn glyph's advance; measureWidth removes one trailing gap so a line
     * ends at its last glyph's advance.
     */
    private static final float letterSpacing = 1.5f;
    private static final float spaceWidth = 2.4f;
    /**
     * Per character, stroke segments as runs of four floats (startX, startY, endX, endY) in path
     * units, with y growing toward later lines.
     */
    private static final Map<Character, float[]> glyphs = new HashMap<>();
    /**
     * Drawn width of each glyph without spacing; 'I', '!', '.' and ':' use 0, so only
     * letterSpacing separates them from the next glyph.
     */
    private static final Map<Character, Float> advances = new HashMap<>();

    static {
        // Umlaut dots at y -1.3, the Q tail and the comma fall outside the 0 to 6 band, while
        // width and height count only advances and line heights, so strokes can extend past
        // getWidth and getHeight.
        defineGlyph('A', 4.00f, "M0 6 L2 0 L4 6 M0.8 4 L3.2 4");
        defineGlyph('B', 4.00f, "M0 6 L0 0 L2.4 0 A2.4 1.5 1.5 1.5 -90 90 L0 3 M2.4 3 A2.4 4.5 1.6 1.5 -90 90 L0 6");
        defineGlyph('C', 4.00f, "A2.2 3 2.2 3 -40 -320");
        defineGlyph('D', 4.00f, "M0 6 L0 0 L1.6 0 A1.6 3 2.4 3 -90 90 L0 6");
        defineGlyph('E', 3.60f, "M3.6 0 L0 0 L0 6 L3.6 6 M0 3 L2.8 3");
        defineGlyph('F', 3.60f, "M3.6 0 L0 0 L0 6 M0 3 L2.8 3");
        defineGlyph('G', 4.10f, "A2.2 3 2.2 3 -40 -320 L4.1 3.2 L2.5 3.2");
        defineGlyph('H', 4.00f, "M0 0 L0 6 M4 0 L4 6 M0 3 L4 3");
        defineGlyph('I', 0.00f, "M0 0 L0 6");
        defineGlyph('J', 3.00f, "M3 0 L3 4.2 A1.5 4.2 1.5 1.8 0 180");
        defineGlyph('K', 4.00f, "M0 0 L0 6 M3.8 0 L0 3.4 M1.3 2.3 L4 6");
        defineGlyph('L', 3.40f, "M0 0 L0 6 L3.4 6");
        defineGlyph('M', 5.00f, "M0 6 L0 0 L2.5 3.6 L5 0 L5 6");
        defineGlyph('N', 4.00f, "M0 6 L0 0 L4 6 L4 0");
        defineGlyph('O', 4.40f, "A2.2 3 2.2 3 0 360");
        defineGlyph('P', 4.00f, "M0 6 L0 0 L2.3 0 A2.3 1.7 1.7 1.7 -90 90 L0 3.4");
        defineGlyph('Q', 4.40f, "A2.2 3 2.2 3 0 360 M2.6 4.2 L4.5 6.2");
        defineGlyph('R', 4.00f, "M0 6 L0 0 L2.3 0 A2.3 1.7 1.7 1.7 -90 90 L0 3.4 M2 3.4 L4 6");
        defineGlyph('S', 4.00f, "A2 1.6 1.9 1.6 -30 -270 A2 4.6 2 1.4 -90 150");
        defineGlyph('T', 4.00f, "M0 0 L4 0 M2 0 L2 6");
        defineGlyph('U', 4.00f, "M0 0 L0 3.9 A2 3.9 2 2.1 180 0 L4 0");
        defineGlyph('V', 4.00f, "M0 0 L2 6 L4 0");
        defineGlyph('W', 5.60f, "M0 0 L1.3 6 L2.8 1.6 L4.3 6 L5.6 0");
        defineGlyph('X', 4.00f, "M0 0 L4 6 M4 0 L0 6");
        defineGlyph('Y', 4.00f, "M0 0 L2 3.2 L4 0 M2 3.2 L2 6");
        defineGlyph('Z', 4.00f, "M0 0 L4 0 L0 6 L4 6");
        defineGlyph('0', 4.00f, "A2 3 2 3 0 360");
        defineGlyph('1', 2.00f, "M0.3 1.6 L2 0 L2 6");
        defineGlyph('2', 4.00f, "A2 1.8 1.9 1.8 -170 50 L0 6 L4 6");
        defineGlyph('3', 4.00f, "A1.9 1.55 1.9 1.55 -150 90 A1.9 4.55 2.1 1.45 -90 150");
        defineGlyph('4', 4.00f, "M3 6 L3 0 L0 4.2 L4 4.2");
        defineGlyph('5', 4.00f, "M3.6 0 L0.5 0 L0.35 2.75 A1.9 4.1 2 1.9 -130 150");
        defineGlyph('6', 4.00f, "A2 4.1 2 1.9 0 360 M0.02 3.9 L0.25 2.3 L1.1 1 L2.3 0.25 L3.3 0.2");
        defineGlyph('7', 4.00f, "M0 0 L4 0 L1.4 6");
        defineGlyph('8', 4.00f, "A2 1.5 1.7 1.5 0 360 M4 4.45 A2 4.45 2 1.55 0 360");
        defineGlyph('9', 4.00f, "A2 1.9 2 1.9 0 360 M3.98 2.1 L3.75 3.7 L2.9 5 L1.7 5.75 L0.7 5.8");
        defineGlyph('!', 0.00f, "M0 0 L0 3.9 D0 5.9");
        defineGlyph('?', 3.60f, "A1.8 1.7 1.8 1.7 -170 80 L1.8 4 D1.8 5.9");
        defineGlyph('.', 0.00f, "D0 5.9");
        defineGlyph(',', 0.50f, "M0.5 5.6 L0 6.9");
        defineGlyph('-', 2.40f, "M0 3.2 L2.4 3.2");
        defineGlyph('+', 3.00f, "M0 3.2 L3 3.2 M1.5 1.7 L1.5 4.7");
        defineGlyph('=', 3.00f, "M0 2.3 L3 2.3 M0 4.1 L3 4.1");
        defineGlyph('#', 3.80f, "M1.3 0.5 L0.8 5.5 M3.1 0.5 L2.6 5.5 M0.1 2.1 L3.8 2.1 M0 3.9 L3.7 3.9");
        defineGlyph('&', 4.00f, "M4 6 L0.92 2.22 A1.7 1.3 1.1 1.3 135 405 L0.37 3.7 A1.6 4.6 1.6 1.4 220 -20 L4 3.2");
        defineGlyph(':', 0.00f, "D0 2.2 D0 5.7");
        defineGlyph('\'', 0.20f, "M0.2 0 L0 1.5");
        defineGlyph('/', 3.00f, "M3 0 L0 6");
        defineGlyph('<', 3.00f, "M3 0.8 L0 3 L3 5.2");
        defineGlyph('>', 3.00f, "M0 0.8 L3 3 L0 5.2");
        defineGlyph('*', 3.00f, "M1.5 0.3 L1.5 3.3 M0.2 1.05 L2.8 2.55 M2.8 1.05 L0.2 2.55");
        defineGlyph('Ä', 4.00f, "M0 6 L2 0 L4 6 M0.8 4 L3.2 4 D1 -1.3 D3 -1.3");
        defineGlyph('Ö', 4.40f, "A2.2 3 2.2 3 0 360 D1.2 -1.3 D3.2 -1.3");
        defineGlyph('Ü', 4.00f, "M0 0 L0 3.9 A2 3.9 2 2.1 180 0 L4 0 D1 -1.3 D3 -1.3");
    }

    /**
     * All laid-out segments, four floats each, in glyph-height units with each line centered on x
     * = 0.
     */
    private final float[] segments;
    /**
     * Float indices into segments, one per drawn glyph plus a closing entry equal to
     * segments.length.
     */
    private final int[] glyphOffsets;
    /**
     * Four floats per drawn glyph: minX, minY, maxX, maxY of its segment endpoints.
     */
    private final float[] glyphBounds;
    private final float width;
    private final float height;

    // Path commands: "Mx y" move, "Lx y" line, "Dx y" dot, "Acx cy rx ry start end" elliptic arc in degrees.
    private static void defineGlyph(char character, float advance, String path) {
        // The pen starts at (0, 0) and each command reads its numbers from the following
        // space-separated tokens.
        List<Float> values = new ArrayList<>();
        String[] parts = path.split(" ");
        float textX = 0f;
        float textY = 0f;
        // True when the pen position is a real point that a following arc should join with a line.
        boolean hasPoint = false;
        for (int i = 0; i < parts.length; ) {
            char command = parts[i].charAt(0);
            // The command letter is glued to its first number, and every command has at least two
            // numbers, so x and y are read before branching.
            float dstX = Float.parseFloat(parts[i].substring(1));
            float dstY = Float.parseFloat(parts[i + 1]);
            if (command == 'M') {
                textX = dstX;
                textY = dstY;
                hasPoint = true;
                i += 2;
            } else if (command == 'L') {
                addSegment(values, textX, textY, dstX, dstY);
                textX = dstX;
                textY = dstY;
                i += 2;
            } else if (command == 'D') {
                // A dot is a zero-length segment; it does not move the pen and clears hasPoint so
                // a following arc starts fresh.
                addSegment(values, dstX, dstY, dstX, dstY);
                hasPoint = false;
                i += 2;
            } else {
                float centerX = dstX;
                float centerY = dstY;
                float radiusX = Float.parseFloat(parts[i + 2]);
                float radiusY = Float.parseFloat(parts[i + 3]);
                float startAngle = Float.parseFloat(parts[i + 4]);
                float endAngle = Float.parseFloat(parts[i + 5]);
                // About one step per 12 degrees, at least two: 'O' (0 to 360) gives 30 steps, 31
                // points and 30 segments; 'C' (-40 to -320) spans 280 degrees and gives 24 steps.
                int steps = Math.max(2, (int) Math.ceil(Math.abs(endAngle - startAngle) / 12f));
                for (int step = 0; step <= steps; step++) {
                    double angle = Math.toRadians(startAngle + (endAngle - startAngle) * step / steps);
                    float pointX = centerX + radiusX * (float) Math.cos(angle);
                    float pointY = centerY + radiusY * (float) Math.sin(angle);
                    // The first arc point links back to the pen only after M, L or another arc, so
                    // a path that opens with an arc draws no line from (0, 0).
                    if (step > 0 || hasPoint) {
                        addSegment(values, textX, textY, pointX, pointY);
                    }
                    textX = pointX;
                    textY = pointY;
                }
                hasPoint = true;
                i += 6;
            }
        }
        float[] result = new float[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        glyphs.put(character, result);
        advances.put(character, advance);
    }

    private static void addSegment(List<Float> values, float startX, float startY, float endX, float endY) {
        values.add(startX);
        values.add(startY);
        values.add(endX);
        values.add(endY);
    }

    static boolean hasGlyph(char character) {
        // A space needs no glyph because layout and measuring advance it by spaceWidth.
        return character == ' ' || glyphs.containsKey(character);
    }

    VectorFont(String... lines) {
        List<Float> values = new ArrayList<>();
        List<Integer> offsets = new ArrayList<>();
        List<Float> bounds = new ArrayList<>();
        float maxWidth = 0f;
        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            float lineWidth = measureWidth(line);
            maxWidth = Math.max(maxWidth, lineWidth);
            // For "AB" the width is 4 + 1.5 + 4 = 9.5, so A starts at -4.75 and B at 0.75,
            // centering the line on 0.
            float textX = -lineWidth / 2f;
            float textY = index * (glyphHeight + lineSpacing);
            for (char character : line.toCharArray()) {
                float[] points = glyphs.get(character);
                if (points == null) {
                    // Characters without a glyph, except space, take no room, matching
                    // measureWidth.
                    textX += character == ' ' ? spaceWidth : 0f;
                } else {
                    // One offset and four bounds are stored per drawn glyph;
                    // after the loop a final offset marks the end of segments, so glyph i spans
                    // glyphOffsets[i] to glyphOffsets[i + 1].
                    offsets.add(values.size());
                    float minX = Float.MAX_VALUE;
                    float minY = Float.MAX_VALUE;
                    float maxX = -Float.MAX_VALUE;
                    float maxY = -Float.MAX_VALUE;
                    for (int point = 0; point < points.length; point += 2) {
                        // Dividing by glyphHeight turns path units into glyph heights, so a line's
                        // strokes span y from 0 to 1.
                        float x = (textX + points[point]) / glyphHeight;
                        float y = (textY + points[point + 1]) / glyphHeight;
                        values.add(x);
                        values.add(y);
                        minX = Math.min(minX, x);
                        maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y);
                        maxY = Math.max(maxY, y);
                    }
                    bounds.add(minX);
                    bounds.add(minY);
                    bounds.add(maxX);
                    bounds.add(maxY);
                    textX += advances.get(character) + letterSpacing;
                }
            }
        }
        // Closing offset, so glyph i's segments run from glyphOffsets[i] to glyphOffsets[i + 1]
        // with no special case for the last glyph.
        offsets.add(values.size());
        segments = new float[values.size()];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = values.get(i);
        }
        glyphOffsets = offsets.stream().mapToInt(Integer::intValue).toArray();
        glyphBounds = new float[bounds.size()];
        for (int i = 0; i < glyphBounds.length; i++) {
            glyphBounds[i] = bounds.get(i);
        }
        this.width = maxWidth / glyphHeight;
        // One line gives 1.0; two lines give (12 + 2.6) / 6, about 2.433.
        this.height = (lines.length * glyphHeight + (lines.length - 1) * lineSpacing) / glyphHeight;
    }

    /**
     * Unknown characters add nothing; an empty or glyph-free line yields 0 because the result is
     * clamped after the trailing gap is removed.
     */
    private static float measureWidth(String value) {
        float result = 0f;
        for (char character : value.toCharArray()) {
            if (character == ' ') {
                result += spaceWidth;
            } else if (advances.containsKey(character)) {
                result += advances.get(character) + letterSpacing;
            }
        }
        return Math.max(0f, result - letterSpacing);
    }

    static VectorFont fitText(String text, float maxHeight) {
        // Trimming first keeps the first word non-empty; runs of spaces count as one break.
        String[] words = text.trim().split(" +");
        // Blank text gives a single empty line with width 0 and height 1.
        if (words.length == 1 && words[0].isEmpty()) {
            return new VectorFont("");
        }

        VectorFont best = null;
        float bestFit = 0f;
        // Each pair gives one layout: secondStart equal to firstWords and the word count is one
        // line, secondStart equal to the word count is two lines, anything between is three lines.
        // The skipped case would leave an empty middle line; three words give 4 layouts.
        for (int firstWords = 1; firstWords <= words.length; firstWords++) {
            for (int secondStart = firstWords; secondStart <= words.length; secondStart++) {
                if (secondStart == firstWords && secondStart < words.length) {
                    continue;
                }

                List<String> variant = new ArrayList<>();
                variant.add(String.join(" ", List.of(words).subList(0, firstWords)));
                if (secondStart > firstWords) {
                    variant.add(String.join(" ", List.of(words).subList(firstWords, secondStart)));
                }
                if (secondStart < words.length) {
                    variant.add(String.join(" ", List.of(words).subList(secondStart, words.length)));
                }

                VectorFont font = new VectorFont(variant.toArray(new String[0]));
                // Largest scale at which the layout fits a box 1 wide and maxHeight tall; the 0.01
                // floor keeps a zero-width layout from dividing by zero.
                float fit = Math.min(1f / Math.max(font.width, 0.01f), maxHeight / font.height);
                // Strict comparison keeps the earliest layout on ties, and with maxHeight of 0 or
                // less no fit exceeds 0, so null is returned.
                if (fit > bestFit) {
                    bestFit = fit;
                    best = font;
                }
            }
        }
        return best;
    }

    float getWidth() {
        return width;
    }

    float getHeight() {
        return height;
    }

    /**
     * Returns the distance from (x, y), in layout units, to the nearest segment, or maxDistance
     * when nothing is closer.
     */
    float distanceTo(float x, float y, float maxDistance) {
        float bestDistanceSquared = maxDistance * maxDistance;
        for (int glyph = 0; glyph < glyphOffsets.length - 1; glyph++) {
            int boundsOffset = glyph * 4;
            // Gap from the point to the glyph's box, 0 inside it; a glyph whose box is no closer
            // than the best distance so far cannot hold a closer segment and is skipped.
            float dx = Math.max(Math.max(glyphBounds[boundsOffset] - x, x - glyphBounds[boundsOffset + 2]), 0f);
            float dy = Math.max(Math.max(glyphBounds[boundsOffset + 1] - y, y - glyphBounds[boundsOffset + 3]), 0f);
            if (dx * dx + dy * dy >= bestDistanceSquared) {
                continue;
            }

            for (int segment = glyphOffsets[glyph]; segment < glyphOffsets[glyph + 1]; segment += 4) {
                float startX = segments[segment];
                float startY = segments[segment + 1];
                float deltaX = segments[segment + 2] - startX;
                float deltaY = segments[segment + 3] - startY;
                // Projects the point onto the segment's line; the 1e-12 term keeps dot segments of
                // zero length from dividing by zero, giving t = 0 and the distance to the dot. For
                // segment (0,0)-(1,0), point (0.5, 0.2) gives t = 0.5 and distance 0.2, while (2,
                // 0) clamps to t = 1 and distance 1.
                float t = ((x - startX) * deltaX + (y - startY) * deltaY) / (deltaX * deltaX + deltaY * deltaY + 1e-12f);
                t = t <= 0f ? 0f : (t >= 1f ? 1f : t);
                float remainingX = x - startX - deltaX * t;
                float remainingY = y - startY - deltaY * t;
                float distanceSquared = remainingX * remainingX + remainingY * remainingY;
                bestDistanceSquared = distanceSquared < bestDistanceSquared ? distanceSquared : bestDistanceSquared;
            }
        }
        // Squared distances are compared throughout, so the single square root is taken only here.
        return (float) Math.sqrt(bestDistanceSquared);
    }
}
