package de.lormeren;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persisted cosmetic settings: equipped outfit, favourites, emote wheel, saved looks
 * and per-cosmetic settings.
 *
 * <p>Stored as {@code lormeren.json} in the config directory.  Favourite ids and
 * look keys read from disk are checked against {@link #NAME_PATTERN}.
 */
public class CosmeticConfig {

    /** Number of saved-look slots. */
    public static final int SAVED_SLOTS = 4;

    /** Maximum number of entries accepted for {@code favorites} and {@code looks}. */
    private static final int MAX_ENTRIES = 512;

    /**
     * A cosmetic key accepted from disk: {@code <slot>/<id>}, lowercase letters for the
     * slot and lowercase letters, digits, {@code _}, {@code .} and {@code -} for the id.
     */
    private static final Pattern NAME_PATTERN =
            Pattern.compile("[a-z]{1,16}/[a-z0-9_.-]{1,48}");

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH =
            FabricLoader.getInstance().getConfigDir().resolve("lormeren.json");

    /**
     * Created by the first getInstance call and reused after that; later changes to the file on
     * disk are not re-read.
     */
    private static CosmeticConfig instance;

    // ========== Active loadout ==========
    /** The cosmetics currently shown on the local player. */
    public PetLoadout outfit = new PetLoadout();

    /** Master switch for dialogue bubbles above the pet. */
    public boolean speech = true;

    /** Whether cosmetic updates are fetched automatically. */
    public boolean autoUpdate = true;

    /** Cape cut applied to newly equipped capes. */
    public HemShape capeCut = HemShape.STRAIGHT;

    /** Last recorded version string. */
    public String lastVersion = "";

    /** Favourited cosmetic keys, in the order they were added. */
    private final Set<String> favorites = new LinkedHashSet<>();

    /** Emote id bound to each wheel slot; {@code null} leaves the slot empty. */
    public final String[] wheel = {"wave", "clap", "point", "salute",
                                   "shrug", "victory", "lookout", "surrender"};

    /**
     * Saved looks.  Mutating an entry does not write to disk automatically —
     * {@link #save} is the explicit persistence point.
     */
    public final PetLoadout[] saved = new PetLoadout[SAVED_SLOTS];

    /**
     * Last-used per-cosmetic settings (colour, size, tricks), keyed by
     * {@code "<slot>/<itemId>"} so a setting survives switching away and back.
     */
    private final Map<String, JsonObject> looks = new LinkedHashMap<>();

    /** Singleton access; the instance is loaded on first use. */
    public static CosmeticConfig getInstance() {
        // Only the first call touches the disk. Every later call returns the same object, so
        // callers share one mutable config.
        if (instance == null) {
            instance = load();
        }
        return instance;
    }

    // ========== Persistence ==========

    private static CosmeticConfig load() {
        // With no file, every field keeps its default. If reading stops partway, fields already
        // read keep their values and the rest stay at defaults.
        CosmeticConfig config = new CosmeticConfig();
        if (!Files.exists(CONFIG_PATH)) {
            return config;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
            // A root that is not a JSON object throws here. The catch below then returns the
            // defaults.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            // The loadout is read from "outfit", or from the root when that key is absent.
            config.outfit = PetLoadout.fromJson(
                    root.has("outfit") ? root.getAsJsonObject("outfit") : root);
            // A missing key means true, so files written without these switches load with them on.
            config.speech = !root.has("speech") || root.get("speech").getAsBoolean();
            config.autoUpdate = !root.has("autoUpdate") || root.get("autoUpdate").getAsBoolean();
            // Only a JSON string of at most 32 characters is accepted.
            config.lastVersion = root.get("lastVersion") instanceof JsonPrimitive p
                    && p.isString() && p.getAsString().length() <= 32
                    ? p.getAsString() : "";
            // A file without a readable capeCut takes the cut of the equipped cape. With no cape
            // either, it falls back to STRAIGHT.
            PetLoadout.EquippedItem cape =
                    config.outfit.getItem(PetLoadout.ItemSlot.CAPE);
            config.capeCut = root.has("capeCut") && root.get("capeCut").isJsonPrimitive()
                    ? HemShape.fromSerializedName(root.get("capeCut").getAsString())
                    : cape != null ? cape.cut
                            : HemShape.STRAIGHT;
            if (root.get("saved") instanceof JsonArray array) {
                // Entries past SAVED_SLOTS are ignored. A non-object entry, such as the null
                // written for an empty slot, leaves that slot null.
                for (int i = 0; i < Math.min(array.size(), SAVED_SLOTS); i++) {
                    if (array.get(i) instanceof JsonObject look) {
                        config.saved[i] = PetLoadout.fromJson(look);
                    }
                }
            }
            if (root.get("favorites") instanceof JsonArray array) {
                for (JsonElement e : array) {
                    // The set drops duplicates, so the 512 limit counts distinct keys. Valid
                    // entries past the limit are dropped.
                    if (e.isJsonPrimitive() && NAME_PATTERN.matcher(e.getAsString()).matches()
                            && config.favorites.size() < MAX_ENTRIES) {
                        config.favorites.add(e.getAsString());
                    }
                }
            }
            if (root.get("wheel") instanceof JsonArray array) {
                for (int i = 0; i < config.wheel.length; i++) {
                    // A shorter array clears the missing slots, and ids that Emote does not know
                    // also become null. For example, 3 entries leave slots 3 to 7 empty. Without a
                    // "wheel" key the defaults stay.
                    JsonElement e = i < array.size() ? array.get(i) : JsonNull.INSTANCE;
                    config.wheel[i] = e.isJsonPrimitive()
                            && Emote.fromId(e.getAsString()) != null ? e.getAsString() : null;
                }
            }
            // Keys must match NAME_PATTERN, and values must be objects. At most 512 are kept, in
            // file order.
            if (root.get("looks") instanceof JsonObject object) {
                for (var entry : object.entrySet()) {
                    if (entry.getValue() instanceof JsonObject look
                            && NAME_PATTERN.matcher(entry.getKey()).matches()
                            && config.looks.size() < MAX_ENTRIES) {
                        config.looks.put(entry.getKey(), look);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers malformed JSON and values of the wrong type, not only I/O
            // failures.
            CosmeticClientMod.LOGGER.warn("Could not read {}, using defaults", CONFIG_PATH, e);
        }
        return config;
    }

    /** Writes the current settings to disk; I/O errors are logged and swallowed. */
    public void save() {
        // Always writes an "outfit" key, so the load-time fallback that reads the loadout from the
        // root only applies to files without that key.
        JsonObject root = new JsonObject();
        root.add("outfit", outfit.toJson());
        root.addProperty("speech", speech);
        root.addProperty("autoUpdate", autoUpdate);
        root.addProperty("capeCut", capeCut.getSerializedName());
        root.addProperty("lastVersion", lastVersion);

        JsonArray savedArray = new JsonArray();
        for (PetLoadout look : saved) {
            // Empty slots are written as JSON null so later slots keep their index on reload.
            savedArray.add(look == null ? JsonNull.INSTANCE : look.toJson());
        }
        root.add("saved", savedArray);

        JsonArray favoritesArray = new JsonArray();
        favorites.forEach(favoritesArray::add);
        root.add("favorites", favoritesArray);

        JsonArray wheelArray = new JsonArray();
        for (String id : wheel) {
            // The cast gives both branches of the conditional the type JsonElement.
            wheelArray.add(id == null ? (JsonElement) JsonNull.INSTANCE : new JsonPrimitive(id));
        }
        root.add("wheel", wheelArray);

        JsonObject looksObject = new JsonObject();
        looks.forEach(looksObject::add);
        root.add("looks", looksObject);

        try {
            // Creates the config directory, so the first save also works when it is missing.
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            CosmeticClientMod.LOGGER.warn("Could not save {}", CONFIG_PATH, e);
        }
    }

    // ========== Favourites ==========

    /** True when {@code id} is a favourite. */
    public boolean isFavorite(String id) {
        return favorites.contains(id);
    }

    /** Adds or removes {@code id}; adding past {@link #MAX_ENTRIES} is a no-op. */
    public void toggleFavorite(String id) {
        // Removing an existing favourite is always allowed. A new one is added only below
        // MAX_ENTRIES.
        if (!favorites.remove(id) && favorites.size() < MAX_ENTRIES) {
            favorites.add(id);
        }
    }

    // ========== Per-cosmetic memory ==========

    /**
     * Selects a pet species, saving the current pet's tuning and restoring the tuning
     * that {@code type} was last edited with (or defaults, none having been touched).
     */
    public void setPet(String type) {
        // Caches the outgoing pet's fields without "items", so the remembered look holds pet
        // tuning only.
        if (outfit.petType != null) {
            JsonObject look = outfit.toJson();
            look.remove("items");
            cacheLook("pet/" + outfit.petType, look);
        }
        PetLoadout remembered =
                PetLoadout.fromJson(type == null ? null : looks.get("pet/" + type));
        // Copies the pet fields one by one, so the equipped items are not changed.
        outfit.petType = type;
        outfit.petSize = remembered.petSize;
        outfit.petColor = remembered.petColor;
        outfit.petColor2 = remembered.petColor2;
        outfit.petName = remembered.petName;
        outfit.tricks = remembered.tricks;
        outfit.favorite = remembered.favorite;
    }

    /**
     * Selects {@code itemId} in {@code slot}; {@code null} removes the current item.
     * The outgoing item's settings are saved, and the incoming one restores the tuning
     * it was last edited with.
     */
    public void setItem(PetLoadout.ItemSlot slot, String itemId) {
        PetLoadout.EquippedItem out = outfit.getItem(slot);
        if (out != null) {
            var look = outfit.toJson();
            // Takes the outgoing item's JSON from the full serialization, under items/<slot key>.
            var item = look.getAsJsonObject("items").getAsJsonObject(slot.toKey());
            cacheLook(slot.toKey() + "/" + out.itemId, item);
        }
        // The outgoing item has already been cached, so removing and re-equipping it restores its
        // settings.
        if (itemId == null) {
            outfit.items.remove(slot);
            return;
        }
        PetLoadout.EquippedItem item = null;
        // The cached object is wrapped as {"items": {<slot>: ...}} so fromJson can parse it like a
        // full loadout.
        JsonObject remembered = looks.get(slot.toKey() + "/" + itemId);
        if (remembered != null) {
            var items = new JsonObject();
            items.add(slot.toKey(), remembered);
            var look = new JsonObject();
            look.add("items", items);
            item = PetLoadout.fromJson(look).getItem(slot);
        }
        if (item == null) {
            item = new PetLoadout.EquippedItem(itemId);
        }
        // A cape always takes the global capeCut, replacing any cut restored from the cache.
        if (slot == PetLoadout.ItemSlot.CAPE) {
            item.cut = capeCut;
        }
        outfit.items.put(slot, item);
    }

    /**
     * Updates both the cut for capes equipped later and the cape currently equipped.
     */
    public void setCapeCut(HemShape cut) {
        capeCut = cut;
        PetLoadout.EquippedItem cape = outfit.getItem(PetLoadout.ItemSlot.CAPE);
        if (cape != null) {
            cape.cut = cut;
        }
    }

    private void cacheLook(String key, JsonObject look) {
        // Overwriting an existing key is allowed even at the limit. New keys are dropped once 512
        // are stored.
        if (looks.containsKey(key) || looks.size() < MAX_ENTRIES) {
            looks.put(key, look);
        }
    }
}
