/*
 * Turns a parsed Blockbench JSON model into a flat list of part definitions, a list of animations,
 * the first embedded PNG texture and a texture size. fromJson builds a ModelParser that indexes
 * the elements and groups arrays. The parser walks the outliner tree depth first, then gathers the
 * cubes the walk never reached into one extra root part. The group uuid to bone name map it fills
 * is passed to Animation.fromJson together with the set of part names. Texture bytes are checked
 * as a PNG of bounded size before they are kept.
 */
package de.lormeren;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A Blockbench model converted into model parts and animations.
 *
 * <p>Positions and rotations are mirrored on the x and y axes in
 * {@link #convertPosition} and {@link #convertRotation}. The texture is the
 * first embedded PNG of the model.</p>
 */
record BlockbenchModel(String name, int textureWidth, int textureHeight, byte[] texturePng,
                       List<PetDefinition.PartDef> parts, List<Animation> animations) {
    /**
     * Parses one Blockbench model; warnings name the model.
     */
    static BlockbenchModel fromJson(JsonObject root, String modelName) {
        // A missing meta object or format_version counts as 5.0, so neither version check below is
        // true for it. A version such as 3.1 selects the mirrored z rotation, and 4.9 counts as
        // before 5.0.
        String format = root.has("meta") && root.getAsJsonObject("meta").has("format_version")
                ? root.getAsJsonObject("meta").get("format_version").getAsString() : "5.0";
        // Format versions before 3.2 store the z rotation of groups mirrored.
        ModelParser parser = new ModelParser(root, modelName, isVersionBefore(format, 3, 2));
        // Only object entries at the top of the outliner start a walk, at depth 1 with no parent.
        // Bare uuid strings there are never marked consumed, so addLooseElements picks them up.
        if (root.has("outliner")) {
            for (JsonElement entry : root.getAsJsonArray("outliner")) {
                if (entry.isJsonObject()) parser.addOutlinerNode(entry.getAsJsonObject(), null, null, 1);
            }
        }
        // Must run after the outliner walk, because it skips every uuid the walk consumed,
        // including cubes under unknown or non-exported groups, and gathers the rest into a
        // bb_main root part.
        parser.addLooseElements();
        // A group with no cubes still yields a part, so this throws only when the outliner
        // produced no group and no loose cube remained.
        if (parser.parts.isEmpty()) throw new IllegalArgumentException("the model has no cubes");

        List<Animation> animations = new ArrayList<>();
        if (root.has("animations")) {
            // Collected after parsing, so the set holds the final unique names, including
            // suffixed, bb_main and _r1 names.
            Set<String> partNames = new HashSet<>();
            for (PetDefinition.PartDef part : parser.parts) partNames.add(part.name());
            for (JsonElement animation : root.getAsJsonArray("animations")) {
                // Each animation entry must be an object, or getAsJsonObject throws. The flag
                // passed here is true for formats before 5.0.
                animations.add(Animation.fromJson(animation.getAsJsonObject(), parser.boneNames, partNames,
                        isVersionBefore(format, 5, 0), modelName));
            }
        }
        // Read after the parts, so a model without parts fails first. A null result means no
        // usable texture and only a warning, while a malformed or oversized PNG throws.
        byte[] png = readTexture(root, modelName);
        int[] size = readTextureSize(root);
        // A blank or missing name gives null rather than an empty string; modelName itself is used
        // only in warnings.
        String modelDescription = root.has("name") && !root.get("name").getAsString().isBlank()
                ? root.get("name").getAsString() : null;
        // The lists are copied, so later changes to the parser's lists do not reach the record.
        return new BlockbenchModel(modelDescription, size[0], size[1], png,
                List.copyOf(parser.parts), List.copyOf(animations));
    }

    /**
     * Turns a cube's from and to corners into an offset relative to the given origin, plus a size.
     * x and y are measured as origin minus the far corner to mirror those axes, and z as the near
     * corner minus origin. Example: from (0,0,0), to (2,4,6), origin (1,1,1) gives offset
     * (-1,-3,-1) and size (2,4,6). The UV offset is floored to whole texels, and inflate and
     * mirror_uv default to 0 and false.
     */
    private static PetDefinition.CubeDef readCube(JsonObject element, double[] origin) {
        double[] from = readVector(element, "from", 0);
        double[] to = readVector(element, "to", 0);
        double[] uvOffset = readVector(element, "uv_offset", 0);
        return new PetDefinition.CubeDef(
                new float[]{(float) (origin[0] - to[0]), (float) (origin[1] - to[1]), (float) (from[2] - origin[2])},
                new float[]{(float) (to[0] - from[0]), (float) (to[1] - from[1]), (float) (to[2] - from[2])},
                (int) Math.floor(uvOffset[0]), (int) Math.floor(uvOffset[1]),
                element.has("inflate") ? element.get("inflate").getAsFloat() : 0.0f,
                element.has("mirror_uv") && element.get("mirror_uv").getAsBoolean());
    }

    /**
     * A root part is placed relative to a height of 24 with x negated. A child part gets its
     * origin minus the parent's, with x and y negated. Example: root origin (2,30,1) gives
     * (-2,-6,1); child origin (4,10,0) under parent (2,8,0) gives (-2,-2,0).
     */
    private static float[] convertPosition(double[] origin, double[] parentOrigin) {
        if (parentOrigin == null) {
            return new float[]{(float) -origin[0], (float) (24.0 - origin[1]), (float) origin[2]};
        }
        return new float[]{(float) -(origin[0] - parentOrigin[0]),
                (float) -(origin[1] - parentOrigin[1]), (float) (origin[2] - parentOrigin[2])};
    }

    /**
     * Converts degrees to radians, negating x and y to match convertPosition; for example
     * (90,0,45) becomes (-pi/2, 0, pi/4).
     */
    private static float[] convertRotation(double[] degrees) {
        return new float[]{(float) Math.toRadians(-degrees[0]),
                (float) Math.toRadians(-degrees[1]), (float) Math.toRadians(degrees[2])};
    }

    /**
     * Exact comparison: any nonzero component, however small, sends a cube to its own rotated
     * bone.
     */
    private static boolean isZeroRotation(double[] degrees) {
        return degrees[0] == 0 && degrees[1] == 0 && degrees[2] == 0;
    }

    /**
     * A missing key or a non-array value gives three copies of the fallback. A shorter array keeps
     * the fallback for the missing components, and extra entries are ignored. A non-numeric entry
     * throws from getAsDouble.
     */
    private static double[] readVector(JsonObject object, String key, double fallback) {
        double[] result = new double[]{fallback, fallback, fallback};
        if (object.has(key) && object.get(key).isJsonArray()) {
            JsonArray array = object.getAsJsonArray(key);
            for (int i = 0; i < Math.min(result.length, array.size()); i++) {
                result[i] = array.get(i).getAsDouble();
            }
        }
        return result;
    }

    /**
     * Returns null with a warning when there is no texture, or when the first one lacks a
     * data:image/png source containing a comma. Only the first texture is ever read.
     */
    private static byte[] readTexture(JsonObject root, String modelName) {
        JsonArray textures = root.has("textures") ? root.getAsJsonArray("textures") : new JsonArray();
        if (textures.isEmpty()) {
            CosmeticClientMod.LOGGER.warn("{}: the model has no texture", modelName);
            return null;
        }
        if (textures.size() > 1) {
            CosmeticClientMod.LOGGER.warn("{}: only the first of {} textures is used", modelName, textures.size());
        }
        JsonObject texture = textures.get(0).getAsJsonObject();
        String source = texture.has("source") ? texture.get("source").getAsString() : "";
        int comma = source.indexOf(',');
        if (!source.startsWith("data:image/png") || comma < 0) {
            CosmeticClientMod.LOGGER.warn("{}: the texture is not embedded as PNG", modelName);
            return null;
        }
        // Everything after the first comma is decoded. The MIME decoder ignores line breaks and
        // other characters outside the Base64 alphabet.
        byte[] png = Base64.getMimeDecoder().decode(source.substring(comma + 1));
        validatePng(png);
        return png;
    }

    /**
     * Inclusive limit for each side of the embedded PNG, checked in validatePng.
     */
    private static final int MAX_TEXTURE_SIDE = 4096;
    /**
     * Width and height used by readTextureSize when neither the resolution nor the first texture
     * gives a size.
     */
    private static final int DEFAULT_SIZE = 64;

    /**
     * The length check keeps the reads of bytes 12 to 23 inside the array. Bytes 12 to 15 must
     * name the IHDR chunk, and the first eight bytes must match the PNG signature.
     */
    private static void validatePng(byte[] png) {
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A};
        boolean valid = png.length > 24 && png[12] == 'I' && png[13] == 'H' && png[14] == 'D' && png[15] == 'R';
        for (int i = 0; valid && i < signature.length; i++) {
            valid = png[i] == signature[i];
        }
        if (!valid) throw new IllegalArgumentException("the embedded texture is not a PNG");
        // Width and height of the IHDR chunk.
        int width = readBigEndianInt(png, 16);
        int height = readBigEndianInt(png, 20);
        // A side with the top bit set reads as a negative int and fails here, as does zero. For
        // example, 4096x4096 passes and 4097x16 throws.
        if (width <= 0 || height <= 0 || width > MAX_TEXTURE_SIDE || height > MAX_TEXTURE_SIDE) {
            throw new IllegalArgumentException("the embedded texture is " + width + "x" + height
                    + ", at most " + MAX_TEXTURE_SIDE + " per side is allowed");
        }
    }

    /**
     * The masks stop each byte from being sign-extended before it is shifted into place.
     */
    private static int readBigEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    /**
     * The resolution object wins when it has both width and height. Otherwise the first texture's
     * uv_width/uv_height or width/height are used, chosen per key, and finally 64x64. The size is
     * not compared with the decoded PNG's own dimensions here.
     */
    private static int[] readTextureSize(JsonObject root) {
        JsonObject resolution = root.has("resolution") ? root.getAsJsonObject("resolution") : new JsonObject();
        if (resolution.has("width") && resolution.has("height")) {
            return new int[]{resolution.get("width").getAsInt(), resolution.get("height").getAsInt()};
        }
        if (root.has("textures") && !root.getAsJsonArray("textures").isEmpty()) {
            JsonObject texture = root.getAsJsonArray("textures").get(0).getAsJsonObject();
            // uv_* keys take precedence over the plain size keys.
            String widthKey = texture.has("uv_width") ? "uv_width" : "width";
            String heightKey = texture.has("uv_height") ? "uv_height" : "height";
            // Both chosen keys must be present; a texture with only a width falls through to the
            // default.
            if (texture.has(widthKey) && texture.has(heightKey)) {
                return new int[]{texture.get(widthKey).getAsInt(), texture.get(heightKey).getAsInt()};
            }
        }
        return new int[]{DEFAULT_SIZE, DEFAULT_SIZE};
    }

    /**
     * Compares the first two dot-separated numbers, with a missing minor counting as 0, so "5" is
     * not before 5.0. A part that is not an integer, including an empty string, makes the answer
     * false.
     */
    private static boolean isVersionBefore(String version, int major, int minor) {
        String[] parts = version.split("\\.");
        try {
            int actualMajor = Integer.parseInt(parts[0].trim());
            int actualMinor = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            return actualMajor < major || (actualMajor == major && actualMinor < minor);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Walks the outliner tree of a blockbench model and emits one part
     * per group. Cubes with a rotation become {@code _r1} sub-bones at the
     * cube origin.
     */
    private static final class ModelParser {
        private final String modelName;
        private final boolean legacyFormat;
        /**
         * Lookup tables filled once in the constructor; a repeated uuid keeps the last entry.
         */
        private final Map<String, JsonObject> elementsByUuid = new HashMap<>();
        private final Map<String, JsonObject> groupsByUuid = new HashMap<>();
        /**
         * All elements in file order, so addLooseElements can also reach elements that have no
         * uuid.
         */
        private final List<JsonObject> elements = new ArrayList<>();
        /**
         * Uuids already reached by the outliner walk, whether they became cubes or were skipped;
         * addLooseElements ignores them.
         */
        private final Set<String> consumedUuids = new HashSet<>();
        /**
         * Every bone name handed out so far, keeping names unique across groups, _r1 bones and
         * bb_main.
         */
        private final Set<String> usedBoneNames = new HashSet<>();
        /**
         * Maps each outliner group uuid to the unique bone name it received.
         */
        final Map<String, String> boneNames = new HashMap<>();
        /**
         * Parts in creation order, in which each part comes after its parent.
         */
        final List<PetDefinition.PartDef> parts = new ArrayList<>();

        /**
         * Each entry in elements and groups must be an object, or getAsJsonObject throws.
         */
        ModelParser(JsonObject root, String modelName, boolean legacyFormat) {
            this.modelName = modelName;
            this.legacyFormat = legacyFormat;
            if (root.has("elements")) {
                for (JsonElement element : root.getAsJsonArray("elements")) {
                    JsonObject object = element.getAsJsonObject();
                    elements.add(object);
                    if (object.has("uuid")) elementsByUuid.put(object.get("uuid").getAsString(), object);
                }
            }
            if (root.has("groups")) {
                for (JsonElement group : root.getAsJsonArray("groups")) {
                    JsonObject object = group.getAsJsonObject();
                    if (object.has("uuid")) groupsByUuid.put(object.get("uuid").getAsString(), object);
                }
            }
        }

        /**
         * Adds one part for the group, then an _r1 bone for each rotated cube, then recurses into
         * the child groups, so parents always come before their children. A node with a name is
         * used as the group itself; otherwise its uuid is looked up in the groups array. Nesting
         * deeper than 64 throws.
         */
        void addOutlinerNode(JsonObject node, String parentBone, double[] parentOrigin, int depth) {
            if (depth > 64) throw new IllegalArgumentException("groups are nested more than 64 deep");
            String uuid = node.has("uuid") ? node.get("uuid").getAsString() : null;
            JsonObject group = node.has("name") ? node : groupsByUuid.get(uuid);
            JsonArray children = node.has("children") ? node.getAsJsonArray("children") : new JsonArray();
            // Unknown and non-exported groups still mark their whole subtree consumed, so those
            // cubes do not reappear in bb_main.
            if (group == null) {
                CosmeticClientMod.LOGGER.warn("{}: skipping an outliner entry that is not a group ({})", modelName, uuid);
                markConsumed(children);
                return;
            }
            if (group.has("export") && !group.get("export").getAsBoolean()) {
                markConsumed(children);
                return;
            }
            double[] origin = readVector(group, "origin", 0);
            double[] rotation = readVector(group, "rotation", 0);
            if (legacyFormat) rotation[2] = -rotation[2];
            // A duplicate group name gets a numeric suffix, and the uuid then maps to the suffixed
            // name.
            String name = uniqueBoneName(group.has("name") ? group.get("name").getAsString() : "bone");
            if (uuid != null) boneNames.put(uuid, name);

            List<PetDefinition.CubeDef> cubes = new ArrayList<>();
            List<JsonObject> tiltedCubes = new ArrayList<>();
            // Only string children name cubes. A uuid with no element, or an element that
            // checkElement rejects, is still marked consumed by findElement.
            for (JsonElement child : children) {
                if (!child.isJsonPrimitive()) continue;
                JsonObject element = findElement(child.getAsString());
                if (element == null) continue;
                // Unrotated cubes sit directly in the group, relative to the group origin; rotated
                // ones are set aside for their own bones.
                if (isZeroRotation(readVector(element, "rotation", 0))) {
                    cubes.add(readCube(element, origin));
                } else {
                    tiltedCubes.add(element);
                }
            }
            parts.add(new PetDefinition.PartDef(name, parentBone,
                    convertPosition(origin, parentOrigin), convertRotation(rotation),
                    List.copyOf(cubes), List.of()));
            for (JsonObject cube : tiltedCubes) {
                addCubeBone(cube, name, origin);
            }
            for (JsonElement child : children) {
                if (child.isJsonObject()) addOutlinerNode(child.getAsJsonObject(), name, origin, depth + 1);
            }
        }

        /** Cubes outside the outliner. */
        void addLooseElements() {
            // Loose cubes are measured from the model origin, so bb_main lands at (0,24,0) after
            // conversion, with no rotation.
            double[] origin = new double[]{0, 0, 0};
            List<PetDefinition.CubeDef> cubes = new ArrayList<>();
            List<JsonObject> tiltedCubes = new ArrayList<>();
            for (JsonObject object : elements) {
                String uuid = object.has("uuid") ? object.get("uuid").getAsString() : null;
                if (uuid != null && consumedUuids.contains(uuid)) continue;
                // Elements without a uuid cannot be consumed and are checked directly; the rest go
                // through findElement, which marks them consumed.
                JsonObject element = uuid == null ? checkElement(object) : findElement(uuid);
                if (element == null) continue;
                if (isZeroRotation(readVector(element, "rotation", 0))) {
                    cubes.add(readCube(element, origin));
                } else {
                    tiltedCubes.add(element);
                }
            }
            // No part is created when nothing is left, so a model fully covered by the outliner
            // gets no bb_main.
            if (cubes.isEmpty() && tiltedCubes.isEmpty()) return;
            // If a group already took the name bb_main, this part becomes bb_main_2.
            String name = uniqueBoneName("bb_main");
            parts.add(new PetDefinition.PartDef(name, null,
                    convertPosition(origin, null), new float[3], List.copyOf(cubes), List.of()));
            for (JsonObject cube : tiltedCubes) {
                addCubeBone(cube, name, origin);
            }
        }

        /**
         * The bone sits at the cube's own origin relative to the parent group's origin and carries
         * the cube's rotation. It holds the single cube, measured from that origin, so the
         * rotation turns about the cube's pivot. Example: a cube named fin gives fin_r1, or
         * fin_r1_2 if that name is taken.
         */
        private void addCubeBone(JsonObject element, String parentBone, double[] parentOrigin) {
            double[] origin = readVector(element, "origin", 0);
            String name = uniqueBoneName((element.has("name")
                    ? element.get("name").getAsString() : "cube") + "_r1");
            parts.add(new PetDefinition.PartDef(name, parentBone,
                    convertPosition(origin, parentOrigin),
                    convertRotation(readVector(element, "rotation", 0)),
                    List.of(readCube(element, origin)), List.of()));
        }

        /**
         * Marks the uuid consumed before the lookup, so unknown or rejected uuids are also kept
         * out of bb_main.
         */
        private JsonObject findElement(String uuid) {
            consumedUuids.add(uuid);
            JsonObject element = elementsByUuid.get(uuid);
            return element == null ? null : checkElement(element);
        }

        /**
         * Returns null for non-cube types and for cubes with export false; locators and null
         * objects are dropped without a warning. Cubes using per-face UV are still returned, with
         * only a warning.
         */
        private JsonObject checkElement(JsonObject element) {
            String type = element.has("type") ? element.get("type").getAsString() : "cube";
            if (!"cube".equals(type)) {
                if (!"locator".equals(type) && !"null_object".equals(type)) {
                    CosmeticClientMod.LOGGER.warn("{}: skipping {} element {} (only cubes are supported)",
                            modelName, type, element.get("name"));
                }
                return null;
            }
            if (element.has("export") && !element.get("export").getAsBoolean()) {
                return null;
            }
            if (element.has("box_uv") && !element.get("box_uv").getAsBoolean()) {
                CosmeticClientMod.LOGGER.warn("{}: cube {} uses per-face UV, only box UV is supported",
                        modelName, element.get("name"));
            }
            return element;
        }

        /**
         * Recurses through the child arrays of nested object entries, adding every string uuid it
         * finds.
         */
        private void markConsumed(JsonArray children) {
            for (JsonElement child : children) {
                if (child.isJsonPrimitive()) {
                    consumedUuids.add(child.getAsString());
                } else if (child.isJsonObject() && child.getAsJsonObject().has("children")) {
                    markConsumed(child.getAsJsonObject().getAsJsonArray("children"));
                }
            }
        }

        /**
         * Tries the name, then name_2, name_3 and so on until Set.add reports a new entry; for
         * example, the third group named wing becomes wing_3.
         */
        private String uniqueBoneName(String name) {
            String result = name;
            for (int i = 2; !usedBoneNames.add(result); i++) {
                result = name + "_" + i;
            }
            return result;
        }
    }
}
