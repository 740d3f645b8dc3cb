package de.lormeren;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;

/**
 * A Blockbench animation: keyframed rotation, position and scale per bone, linearly interpolated
 * and added onto the posed parts. Like {@link BlockbenchModel}, x and y are mirrored.
 *
 * @param name   the animation's name, e.g. "idle" or a trick's name.
 * @param length length in seconds, 0 when the file gives none.
 * @param tracks one track per bone and channel.
 */
record Animation(String name, float length, List<Track> tracks) {

    /** One keyframe; each axis is a constant or a Molang expression. */
    record Keyframe(double time, MolangParser.Expression[] axes) {
    }

    /** The keyframes of one channel ("rotation", "position" or "scale") of one bone, by time. */
    record Track(String bone, String channel, List<Keyframe> keyframes) {

        /** Before the first and after the last keyframe, that keyframe's value holds. */
        double sample(int axis, double animTime, double lifeTime) {
            Keyframe before = keyframes.get(0);
            Keyframe after = before;
            for (Keyframe keyframe : keyframes) {
                after = keyframe;
                if (keyframe.time() > animTime) break;
                before = keyframe;
            }
            double from = before.axes()[axis].evaluate(animTime, lifeTime);
            if (after == before) return from;
            double to = after.axes()[axis].evaluate(animTime, lifeTime);
            return from + (to - from) * (animTime - before.time()) / (after.time() - before.time());
        }
    }

    /**
     * Reads one entry of a model's "animations". Animators are keyed by group uuid, resolved through
     * {@code groupUuidToBone}; in the legacy format the key is the bone name. Animators of bones
     * that are not among {@code partNames} are skipped with a warning naming the model.
     */
    static Animation fromJson(JsonObject json, Map<String, String> groupUuidToBone, Set<String> partNames,
                              boolean legacyFormat, String modelName) {
        String name = json.has("name") ? json.get("name").getAsString() : "";
        float length = json.has("length") ? json.get("length").getAsFloat() : 0f;
        List<Track> tracks = new ArrayList<>();
        JsonObject animators = json.has("animators") ? json.getAsJsonObject("animators") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : animators.entrySet()) {
            JsonObject animator = entry.getValue().getAsJsonObject();
            // The effects animator (sounds, particles) drives no bone.
            if (animator.has("type") && !"bone".equals(animator.get("type").getAsString())) continue;
            String bone = legacyFormat ? entry.getKey() : groupUuidToBone.get(entry.getKey());
            if (bone == null || !partNames.contains(bone)) {
                CosmeticClientMod.LOGGER.warn("{}: animation {} moves the unknown bone {}", modelName, name,
                        animator.has("name") ? animator.get("name").getAsString() : entry.getKey());
                continue;
            }
            for (String channel : new String[]{"rotation", "position", "scale"}) {
                List<Keyframe> keyframes = new ArrayList<>();
                for (JsonElement element : animator.getAsJsonArray("keyframes")) {
                    JsonObject keyframe = element.getAsJsonObject();
                    if (!channel.equals(keyframe.get("channel").getAsString())) continue;
                    JsonObject point = keyframe.getAsJsonArray("data_points").get(0).getAsJsonObject();
                    keyframes.add(new Keyframe(keyframe.get("time").getAsDouble(), new MolangParser.Expression[]{
                            readValue(point.get("x")), readValue(point.get("y")), readValue(point.get("z"))}));
                }
                if (keyframes.isEmpty()) continue;
                keyframes.sort(Comparator.comparingDouble(Keyframe::time));
                tracks.add(new Track(bone, channel, List.copyOf(keyframes)));
            }
        }
        return new Animation(name, length, List.copyOf(tracks));
    }

    /** Numbers are constants; text (a number or an expression) goes through {@link MolangParser}. */
    private static MolangParser.Expression readValue(JsonElement value) {
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        return primitive.isNumber() ? MolangParser.constant(primitive.getAsDouble())
                : MolangParser.parse(primitive.getAsString());
    }

    /**
     * Adds the pose at {@code animTime} seconds onto the parts: rotation in degrees, position in
     * model pixels, scale as a factor. {@code lifeTime} feeds {@code query.life_time}.
     */
    void apply(Map<String, ModelPart> parts, double animTime, double lifeTime) {
        for (Track track : tracks) {
            ModelPart part = parts.get(track.bone());
            if (part == null) continue;
            double x = track.sample(0, animTime, lifeTime);
            double y = track.sample(1, animTime, lifeTime);
            double z = track.sample(2, animTime, lifeTime);
            switch (track.channel()) {
                case "rotation" -> {
                    part.xRot += (float) Math.toRadians(-x);
                    part.yRot += (float) Math.toRadians(-y);
                    part.zRot += (float) Math.toRadians(z);
                }
                case "position" -> {
                    part.x -= (float) x;
                    part.y -= (float) y;
                    part.z += (float) z;
                }
                default -> {
                    part.xScale *= (float) x;
                    part.yScale *= (float) y;
                    part.zScale *= (float) z;
                }
            }
        }
    }
}
