package de.lormeren;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Turns pet model files into {@link PetDefinition} objects.
 * <p>
 * Pets are read from one of two places:
 * <ul>
 *   <li>the mod's built-in pets (see {@link #loadBuiltInPets()}), and</li>
 *   <li>a folder on disk (see {@link #loadPetFolder(Path)}).</li>
 * </ul>
 * Two formats are supported:
 * <ul>
 *   <li>{@code .bbmodel} &mdash; a Blockbench model (geometry plus animations).
 *       A sibling {@code <id>.pet.json} may set {@code scale}, {@code name},
 *       {@code tricks}, {@code translucent}, {@code flying}, {@code glow},
 *       {@code effects}, {@code ambient} and {@code voice}. Without {@code tricks}
 *       the pet gets every trick it ships animations for (or the default
 *       hop/spin/flip triple when it ships none).</li>
 *   <li>{@code .json} &mdash; the compact <em>pet JSON</em> format with
 *       {@code id}, {@code scale}, {@code translucent}, {@code texture_size} and
 *       {@code parts} ({@code name}, {@code parent} or null, {@code pivot},
 *       {@code rotation}, {@code boxes}, {@code anim}), plus the optional
 *       {@code flying}, {@code glow}, {@code tricks}, {@code effects},
 *       {@code ambient} and {@code voice}.</li>
 * </ul>
 */
public final class PetLoader {

    public static final String BBMODEL_SUFFIX = ".bbmodel";
    public static final String PET_JSON_SUFFIX = ".pet.json";

    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_.-]+");
    private static final List<PetEmote> DEFAULT_TRICKS = List.of(PetEmote.HOP, PetEmote.SPIN, PetEmote.FLIP);
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes, which still fits in int arithmetic.
     */
    private static final long MAX_FILE_SIZE = 32 * 1024 * 1024;

    private PetLoader() {}

    /**
     * Builds a {@link PetDefinition} from parsed Blockbench JSON, with optional
     * user settings taken from a {@code .pet.json} sibling file.
     */
    public static PetDefinition buildPet(String id, JsonObject root, JsonObject overrides) {
        // Ids from toPetId always pass, except an empty one from a file named just ".bbmodel". The
        // pattern needs at least one character.
        if (id == null || !ID_PATTERN.matcher(id).matches()) {
            throw new IllegalArgumentException("invalid pet id '" + id + "' (allowed: a-z 0-9 _ . -)");
        }
        JsonObject settings = overrides != null ? overrides : new JsonObject();
        BlockbenchModel model = BlockbenchModel.fromJson(root, "Pet " + id);

        // Split the animations into the idle cycle (a track named "idle") and the
        // tricks. Tricks are identified by name; any other animation is ignored with
        // a warning.
        Animation idle = null;
        Map<PetEmote, Animation> trickAnims = new EnumMap<>(PetEmote.class);
        for (Animation a : model.animations()) {
            PetEmote trick = PetEmote.fromName(a.name());
            // The "idle" name is checked first, so it becomes the idle track even if PetEmote.fromName
            // also knows it. Only the first animation per name is kept, for idle and for tricks.
            if ("idle".equals(a.name())) {
                if (idle == null) idle = a;
            } else if (trick != null) {
                trickAnims.putIfAbsent(trick, a);
            } else {
                CosmeticClientMod.LOGGER.warn("Pet {}: animation {} is never played "
                        + "(name it idle or after a trick)", id, a.name());
            }
        }

        List<PetEmote> tricks;
        if (settings.has("tricks")) {
            // An explicit list wins even when it is empty or names tricks the model has no
            // animation for. There is no fallback to the defaults here.
            tricks = parseTricks(settings);
        } else if (!trickAnims.isEmpty()) {
            // Derive the move list from the animations the model ships: whatever it
            // can actually perform is what gets used.
            tricks = List.copyOf(trickAnims.keySet());
        } else {
            tricks = DEFAULT_TRICKS; // no animations shipped: fall back to the defaults
        }
        // The user scale multiplies the base scale from computeScale.
        float userScale = settings.has("scale") ? settings.get("scale").getAsFloat() : 1.0f;
        String name = settings.has("name") ? settings.get("name").getAsString()
                : (model.name() != null ? model.name() : id);

        return new PetDefinition(id, name, userScale,
                getBooleanFlag(settings, "translucent"), getBooleanFlag(settings, "flying"),
                getBooleanFlag(settings, "glow"), model.textureWidth(), model.textureHeight(), model.parts(),
                tricks, parseEffects(settings), computeScale(model.parts()) * userScale,
                parseAmbient(settings), model.texturePng(), idle, Map.copyOf(trickAnims), parseVoice(settings), null);
    }

    /** Builds a pet from raw model bytes and optional settings bytes. */
    public static PetDefinition buildPetFromBytes(String id, byte[] modelBytes, byte[] overridesBytes) {
        return buildPet(id, parseJsonBytes(modelBytes),
                overridesBytes != null ? parseJsonBytes(overridesBytes) : null);
    }

    /**
     * Parses the compact "pet JSON" format.
     */
    public static PetDefinition parseModel(JsonObject root) {
        // Every key is required here except inflate, flying, glow, tricks, effects, ambient and
        // voice. A missing one fails on a null element.
        List<PetDefinition.PartDef> parts = new ArrayList<>();
        for (JsonElement e : root.getAsJsonArray("parts")) {
            JsonObject part = e.getAsJsonObject();
            List<PetDefinition.CubeDef> boxes = new ArrayList<>();
            for (JsonElement b : part.getAsJsonArray("boxes")) {
                JsonObject box = b.getAsJsonObject();
                JsonArray uv = box.getAsJsonArray("uv");
                float inflate = box.has("inflate") ? box.get("inflate").getAsFloat() : 0f;
                boxes.add(new PetDefinition.CubeDef(toFloatArray(box.getAsJsonArray("from")),
                        toFloatArray(box.getAsJsonArray("size")),
                        uv.get(0).getAsInt(), uv.get(1).getAsInt(), inflate, false));
            }
            List<PetDefinition.WaveDef> waves = new ArrayList<>();
            for (JsonElement a : part.getAsJsonArray("anim")) {
                JsonObject anim = a.getAsJsonObject();
                // Only the first character of "axis" is used.
                waves.add(new PetDefinition.WaveDef(anim.get("axis").getAsString().charAt(0),
                        anim.get("amp").getAsFloat(), anim.get("speed").getAsFloat(), anim.get("phase").getAsFloat()));
            }
            // "parent" must be present, and JSON null marks a root part.
            String parent = part.get("parent").isJsonNull() ? null : part.get("parent").getAsString();
            parts.add(new PetDefinition.PartDef(part.get("name").getAsString(), parent,
                    toFloatArray(part.getAsJsonArray("pivot")), toFloatArray(part.getAsJsonArray("rotation")),
                    boxes, waves));
        }
        String id = root.get("id").getAsString();
        float scale = root.get("scale").getAsFloat();
        // Textures in this format are square, so one size serves as both width and height.
        int texSize = root.get("texture_size").getAsInt();
        // Unlike buildPet, the id is not checked against ID_PATTERN, and "translucent" is
        // required.
        return new PetDefinition(id, id, scale,
                root.get("translucent").getAsBoolean(), getBooleanFlag(root, "flying"), getBooleanFlag(root, "glow"),
                texSize, texSize, parts, parseTricks(root), parseEffects(root), computeScale(parts) * scale,
                parseAmbient(root), null, null, Map.of(), parseVoice(root), null);
    }

    // ---------------------------------------------------------------------
    // Loading the bundled pets (a plain list shipped with the mod itself).
    // ---------------------------------------------------------------------

    /**
     * The pets that ship inside the mod, listed in {@code pets/index.json}. Each
     * entry is a bundled {@code .bbmodel} (see
     * {@link #buildPet(String, JsonObject, JsonObject)} for how it is turned into a
     * pet) or a compact pet JSON. A broken entry is skipped with an error.
     */
    static List<PetDefinition> loadBuiltInPets() {
        List<PetDefinition> pets = new ArrayList<>();
        // A missing or unreadable index.json throws out of this method. Only per-entry failures
        // are caught below.
        for (JsonElement entry : readPetFile("index.json").getAsJsonArray()) {
            String file = entry.getAsString();
            try {
                if (file.endsWith(BBMODEL_SUFFIX)) {
                    String id = file.substring(0, file.length() - BBMODEL_SUFFIX.length());
                    String settingsFile = id + PET_JSON_SUFFIX;
                    JsonObject settings = hasPetFile(settingsFile)
                            ? readPetFile(settingsFile).getAsJsonObject() : null;
                    pets.add(buildPet(id, readPetFile(file).getAsJsonObject(), settings));
                } else {
                    // Entries without the bbmodel suffix are listed without an extension, and
                    // ".json" is added here.
                    pets.add(parseModel(readPetFile(file + ".json").getAsJsonObject()));
                }
            } catch (RuntimeException e) {
                CosmeticClientMod.LOGGER.error("Skipping built-in pet {}", file, e);
            }
        }
        return pets;
    }

    // ---------------------------------------------------------------------
    // Loading user pets from a real folder on disk.
    // ---------------------------------------------------------------------

    /**
     * Loads every {@code .bbmodel} from a real folder on disk.
     * <p>
     * A broken file, a file over 32 MB or a file whose pet id is already taken is
     * skipped instead of stopping the loading. Loading e.g.
     * {@code lizard.bbmodel} with {@code lizard.pet.json} next to it works like
     * loading the same pair with
     * {@link #buildPet(String, JsonObject, JsonObject) buildPet}.
     */
    static List<PetDefinition> loadPetFolder(Path folder) {
        final List<Path> files;
        try {
            // This creates the folder on first use, and an empty folder yields an empty list.
            Files.createDirectories(folder);
            try (Stream<Path> stream = Files.list(folder)) {
                // Files.list gives no fixed order. Sorting by the lowercased name fixes the load
                // order and decides which file wins a shared id.
                files = stream
                        .filter(Files::isRegularFile)
                        .filter(p -> lowerFileName(p).endsWith(BBMODEL_SUFFIX))
                        .sorted(Comparator.comparing(PetLoader::lowerFileName))
                        .toList();
            }
        } catch (IOException e) {
            CosmeticClientMod.LOGGER.error("Could not read the pet folder {}", folder, e);
            return List.of();
        }

        List<PetDefinition> pets = new ArrayList<>();
        java.util.Set<String> loadedIds = new java.util.HashSet<>();
        for (Path file : files) {
            String fileName = file.getFileName().toString();
            // The suffix was matched on the lowercased name, so cutting by its length also works
            // for ".BBMODEL". baseName keeps its original case.
            String baseName = fileName.substring(0, fileName.length() - BBMODEL_SUFFIX.length());
            String id = toPetId(baseName);
            // Different names can map to the same id, for example "Cat.bbmodel" and "cat.bbmodel"
            // both become "cat". The first in sorted order wins. The id is claimed before the size
            // check, so a file skipped later for size or errors still blocks the id.
            if (!loadedIds.add(id)) {
                CosmeticClientMod.LOGGER.warn("Skipping pet file {}: another file already has the pet id {}",
                        fileName, id);
                continue;
            }
            try {
                if (Files.size(file) > MAX_FILE_SIZE) {
                    throw new IllegalArgumentException("bigger than 32 MB");
                }
                // The settings file is looked up under the original-case base name plus the exact
                // ".pet.json" suffix.
                Path overridesFile = folder.resolve(baseName + PET_JSON_SUFFIX);
                pets.add(buildPetFromBytes(id, Files.readAllBytes(file),
                        Files.isRegularFile(overridesFile) ? Files.readAllBytes(overridesFile) : null));
            } catch (IOException | RuntimeException | StackOverflowError e) {
                CosmeticClientMod.LOGGER.error("Skipping pet file {}: {}", fileName, e.toString());
            }
        }
        return pets;
    }

    /** Turns a bbmodel file name into a pet id: lowercase, any character outside {@code a-z0-9_.-} becomes {@code _}. */
    public static String toPetId(String modelName) {
        return modelName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    private static String lowerFileName(Path path) {
        return path.getFileName().toString().toLowerCase(Locale.ROOT);
    }

    private static JsonObject parseJsonBytes(byte[] bytes) {
        // Tolerate the UTF-8 byte-order mark.
        String json = new String(bytes, StandardCharsets.UTF_8);
        // Only the byte-based path strips the mark. Bundled files read by readPetFile are parsed
        // as they are.
        if (json.startsWith("\uFEFF")) json = json.substring(1);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static boolean hasPetFile(String name) {
        return findPetFile(name).isPresent();
    }

    private static JsonElement readPetFile(String name) {
        Path path = findPetFile(name).orElseThrow(() -> new IllegalStateException("Missing pet file " + name));
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read pet file " + path, e);
        }
    }

    private static Optional<Path> findPetFile(String name) {
        // If the mod container is not found this is empty, so hasPetFile is false and readPetFile
        // throws.
        return FabricLoader.getInstance().getModContainer("lormeren")
                .flatMap(mod -> mod.findPath("assets/lormeren/pets/" + name));
    }

    /** Reads a bundled JSON file from {@code assets/lormeren/cosmetics/} by relative name. */
    static JsonElement readCosmeticFile(String name) {
        Path path = FabricLoader.getInstance().getModContainer("lormeren")
                .flatMap(mod -> mod.findPath("assets/lormeren/cosmetics/" + name))
                .orElseThrow(() -> new IllegalStateException("Missing cosmetic file " + name));
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read cosmetic file " + path, e);
        }
    }

    // ---------------------------------------------------------------------
    // JSON helpers (shared by both formats).
    // ---------------------------------------------------------------------

    /** Voice: {@code ["sound_id", volume, pitch]}, or null when there is none. */
    private static PetDefinition.SoundEffect parseVoice(JsonObject root) {
        // A voice that is not an array counts as none. An array with fewer than three entries
        // throws.
        if (!root.has("voice") || !root.get("voice").isJsonArray()) return null;
        JsonArray voice = root.getAsJsonArray("voice");
        return new PetDefinition.SoundEffect(voice.get(0).getAsString(),
                voice.get(1).getAsFloat(), voice.get(2).getAsFloat(), 0f);
    }

    private static boolean getBooleanFlag(JsonObject root, String name) {
        // A missing flag reads as false.
        return root.has(name) && root.get(name).getAsBoolean();
    }

    private static List<PetEmote> parseTricks(JsonObject root) {
        List<PetEmote> result = new ArrayList<>();
        if (root.has("tricks")) {
            for (JsonElement e : root.getAsJsonArray("tricks")) {
                PetEmote move = PetEmote.fromName(e.getAsString());
                // Unknown trick names are dropped without a warning.
                if (move != null) result.add(move);
            }
        }
        return result;
    }

    private static Map<PetEmote, PetDefinition.TrickEffect> parseEffects(JsonObject root) {
        Map<PetEmote, PetDefinition.TrickEffect> map = new EnumMap<>(PetEmote.class);
        if (!root.has("effects")) return map;
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("effects").entrySet()) {
            PetEmote move = PetEmote.fromName(entry.getKey());
            // The value is read as an object before the move is checked, so a non-object under an
            // unknown key still throws.
            JsonObject obj = entry.getValue().getAsJsonObject();
            if (move == null) continue;
            List<PetDefinition.SoundEffect> sounds = new ArrayList<>();
            if (obj.has("sound")) {
                // "sound" has three values and gets 0 as its fourth. Each "sounds" entry needs
                // four.
                JsonArray arr = obj.getAsJsonArray("sound");
                sounds.add(new PetDefinition.SoundEffect(arr.get(0).getAsString(),
                        arr.get(1).getAsFloat(), arr.get(2).getAsFloat(), 0f));
            }
            if (obj.has("sounds")) {
                for (JsonElement se : obj.getAsJsonArray("sounds")) {
                    JsonArray arr = se.getAsJsonArray();
                    sounds.add(new PetDefinition.SoundEffect(arr.get(0).getAsString(), arr.get(1).getAsFloat(),
                            arr.get(2).getAsFloat(), arr.get(3).getAsFloat()));
                }
            }
            String particle = obj.has("particle") ? obj.get("particle").getAsString() : null;
            // The mode defaults to "burst" when it is absent.
            String mode = obj.has("mode") ? obj.get("mode").getAsString() : "burst";
            map.put(move, new PetDefinition.TrickEffect(sounds, particle, mode));
        }
        return map;
    }

    private static PetDefinition.AmbientEffect parseAmbient(JsonObject root) {
        if (!root.has("ambient") || !root.get("ambient").isJsonObject()) return null;
        JsonObject obj = root.getAsJsonObject("ambient");
        float at = obj.has("at") ? obj.get("at").getAsFloat() : 0.4f;
        // "every" is clamped to at least 1, and "at" defaults to 0.4. A missing "particle" or
        // "every" throws.
        return new PetDefinition.AmbientEffect(obj.get("particle").getAsString(), Math.max(1, obj.get("every").getAsInt()), at);
    }

    /** Model-space height, in pixels, that the base scale is measured against. */
    private static final float REST_FOOT_PIXELS = 24f;

    /**
     * The base scale of a pet: the distance in blocks from the lowest box (with each
     * part's pivot added up along its parent chain) up to {@link #REST_FOOT_PIXELS}.
     */
    private static float computeScale(List<PetDefinition.PartDef> parts) {
        // Parts are walked in list order, so a parent must come before its children. A child whose
        // parent has not been seen yet falls back to a parent origin of 0.
        Map<String, Float> originY = new HashMap<>();
        // Starting at REST_FOOT_PIXELS keeps the result from going negative. With no boxes, or no
        // box below 24, the base scale is 0, and so is the final scale, whatever the user scale.
        float lowestY = REST_FOOT_PIXELS;
        for (PetDefinition.PartDef part : parts) {
            float parentY = part.parent() == null ? 0f : originY.getOrDefault(part.parent(), 0f);
            float y = parentY + part.pivot()[1];
            originY.put(part.name(), y);
            for (PetDefinition.CubeDef cube : part.boxes()) {
                lowestY = Math.min(lowestY, y + cube.from()[1]);
            }
        }
        // Pixels to blocks at 16 per block. For example, pivot y 2 plus box from y 2 gives lowestY
        // 4, so (24 - 4) / 16 = 1.25.
        return (REST_FOOT_PIXELS - lowestY) / 16f;
    }

    private static float[] toFloatArray(JsonArray array) {
        float[] result = new float[array.size()];
        for (int i = 0; i < result.length; i++) result[i] = array.get(i).getAsFloat();
        return result;
    }
}
