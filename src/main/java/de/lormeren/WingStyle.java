/*
 * Builds per-model wing motion settings from an optional JSON object, falling back to one shared
 * default set and keeping each number read within a fixed range per field.
 */
package de.lormeren;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Per-model wing kinematics read from a JSON object. Fields that are
 * missing, not a number or not finite take the default; the others are
 * clamped to their range.
 */
record WingStyle(float bend, float kink, float stroke, float open, float tilt, float flex,
                 float curl, float lag, float fold, float rate, float idle, float give,
                 float flutter, float flicker, boolean classic) {
    /**
     * Returned whole when the JSON is not an object, and read field by field as the fallback for
     * missing or invalid values.
     */
    static final WingStyle DEFAULT = new WingStyle(0, 0, 0.25f, 0.12f, 0, 0, 0, 0.9f,
            0.5f, 1.0f, 0.2f, 0.5f, 0.4f, 0.0f, false);

    /**
     * A null or non-object element gives DEFAULT itself. On this path classic is always false,
     * whatever the JSON holds.
     */
    static WingStyle fromJson(JsonElement json) {
        if (!(json instanceof JsonObject object)) {
            return DEFAULT;
        }
        return new WingStyle(
                readClamped(object, "bend", DEFAULT.bend, 0, 1.5f),
                readClamped(object, "kink", DEFAULT.kink, 0, 1.2f),
                readClamped(object, "stroke", DEFAULT.stroke, 0, 1.2f),
                readClamped(object, "open", DEFAULT.open, 0, 1.2f),
                readClamped(object, "tilt", DEFAULT.tilt, 0, 0.6f),
                readClamped(object, "flex", DEFAULT.flex, 0, 1.2f),
                readClamped(object, "curl", DEFAULT.curl, 0, 1.2f),
                readClamped(object, "lag", DEFAULT.lag, 0, 3.0f),
                readClamped(object, "fold", DEFAULT.fold, 0, 1.5f),
                readClamped(object, "rate", DEFAULT.rate, 0.1f, 4.0f),
                readClamped(object, "idle", DEFAULT.idle, 0, 1),
                readClamped(object, "give", DEFAULT.give, 0, 1.5f),
                readClamped(object, "flutter", DEFAULT.flutter, 0, 1.5f),
                readClamped(object, "flicker", DEFAULT.flicker, 0, 0.5f),
                false);
    }

    /**
     * Only numeric primitives are read, so numbers written as strings fall back. NaN, infinity and
     * values too large for a float, which become infinite on conversion, also fall back.
     */
    private static float readClamped(JsonObject object, String key, float fallback, float min, float max) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive() || !object.getAsJsonPrimitive(key).isNumber()) {
            return fallback;
        }
        float value = object.get(key).getAsFloat();
        if (!Float.isFinite(value)) {
            return fallback;
        }
        // Example: rate 10 becomes 4.0 and rate 0 becomes 0.1; a fallback value is returned
        // without clamping.
        return Math.max(min, Math.min(max, value));
    }
}
