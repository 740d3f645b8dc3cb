package de.lormeren;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A player's pet setup: which pet with which size, colors and name, which tricks, and which item
 * sits on which slot. Stored and exchanged as JSON via {@link #toJson()} and {@link #fromJson}.
 */
public final class PetLoadout {

    /** Color value for "no color set". */
    public static final int NO_COLOR = -1;
    /** Special color value accepted besides plain RGB values. */
    public static final int KEEP_COLOR = -2;
    /** Smallest pet size. */
    public static final float MIN_PET_SIZE = 0.6F;
    /** Largest pet size. */
    public static final float MAX_PET_SIZE = 1.6F;

    /** Slots an item can be worn on, each with its allowed size range. */
    public enum ItemSlot {
        /**
         * The size ranges are inclusive and clamp item sizes in fromJson. Pet sizes use
         * MIN_PET_SIZE and MAX_PET_SIZE instead.
         */
        WINGS(0.6f, 1.5f), CAPE(0.7f, 1.3f), BACK(0.7f, 1.3f), HAT(0.7f, 1.4f), BAND(0.9f, 1.2f), BALLOON(0.6f, 1.5f),
        AURA(0.6f, 1.5f), TRAIL(0.6f, 1.5f), STEPS(0.6f, 1.5f), NAME(0.7f, 1.4f), TAG(0.7f, 1.4f),
        /** Hat on the pet. */
        PETHAT(0.6f, 1.6f),
        /** Aura around the pet. */
        PETAURA(0.6f, 1.5f);

        public final float minScale;
        public final float maxScale;

        ItemSlot(float minScale, float maxScale) {
            this.minScale = minScale;
            this.maxScale = maxScale;
        }

        /**
         * This lower-case constant name is the slot's key in the "items" JSON object. Renaming a
         * constant changes the key, so saved items under the old key are no longer read.
         */
        public String toKey() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /** Base slot of the pet variants ({@link #PETHAT} maps to {@link #HAT}, {@link #PETAURA} to {@link #AURA}). */
        public ItemSlot baseSlot() {
            if (this == PETHAT) return HAT;
            if (this == PETAURA) return AURA;
            return this;
        }
    }

    /** One item together with its customization. */
    public static final class EquippedItem {
        public String itemId;
        public float size = 1.0f;
        public int color = NO_COLOR;
        /** Second color. */
        public int color2 = NO_COLOR;
        /** Height offset, read for wings only. */
        public float height = 0.0f;
        /** Bottom-hem cut of a cape. */
        public HemShape cut = HemShape.STRAIGHT;
        /** Free text, kept for cape, band, back and tag. */
        public String text = "";

        public EquippedItem(String itemId) {
            this.itemId = itemId;
        }

        /** Detached copy. */
        EquippedItem copy() {
            // Every field must be listed here. A field left out would fall back to its default on
            // copy.
            EquippedItem copy = new EquippedItem(itemId);
            copy.size = size;
            copy.color = color;
            copy.color2 = color2;
            copy.height = height;
            copy.cut = cut;
            copy.text = text;
            return copy;
        }

        /** Is anything changed from the defaults? */
        boolean hasCustomization() {
            // These defaults must match the initial values and reset(). toJson relies on the same
            // defaults to omit height, cut and text.
            return size != 1.0f || color != NO_COLOR || color2 != NO_COLOR || height != 0.0f
                    || cut != HemShape.STRAIGHT || !text.isEmpty();
        }

        void reset() {
            size = 1.0f;
            color = NO_COLOR;
            color2 = NO_COLOR;
            height = 0.0f;
            cut = HemShape.STRAIGHT;
            text = "";
        }
    }

    // --- Pet ---

    /** Id of the chosen pet. */
    public String petType = "dino";
    public float petSize = 1.0f;
    public int petColor = NO_COLOR;
    /** Second pet color. */
    public int petColor2 = NO_COLOR;
    /** Custom pet name, sanitized; empty = default. */
    public String petName = "";
    public boolean follow = true;
    public boolean leftSide = false;

    // --- Tricks ---

    /** Perform the pet's tricks automatically. */
    public boolean autoTricks = true;
    /** The chosen trick ids; {@code null} = never configured. */
    public List<String> tricks;
    /** Id of the favorite - {@code null} = none. */
    public String favorite;

    // --- Items ---

    public final Map<ItemSlot, EquippedItem> items = new EnumMap<>(ItemSlot.class);

    public EquippedItem getItem(ItemSlot slot) {
        return items.get(slot);
    }

    /** Detached copy, made through the JSON form. */
    public PetLoadout copy() {
        // The copy goes through fromJson's clamping and filtering. Out-of-range sizes, text on
        // slots that don't keep it and invalid ids are normalized or dropped in the copy.
        return fromJson(toJson());
    }

    /** Compares by JSON form; {@code null} is never the same. */
    public boolean isSameAs(PetLoadout other) {
        // JsonArray equality depends on order, so the same tricks in a different order do not
        // count as the same.
        return other != null && this.toJson().equals(other.toJson());
    }

    public JsonObject toJson() {
        JsonObject root = new JsonObject();
        // fromJson does not read this version number.
        root.addProperty("v", 1);
        // petType is null after reading JSON without a valid "pet" id. The key is then left out,
        // and reading it back gives null again.
        if (petType != null) root.addProperty("pet", petType);
        root.addProperty("petSize", petSize);
        root.addProperty("petColor", petColor);
        root.addProperty("petColor2", petColor2);
        root.addProperty("petName", petName);
        root.addProperty("follow", follow);
        root.addProperty("leftSide", leftSide);
        root.addProperty("autoTricks", autoTricks);
        // A null list writes no "tricks" key, and fromJson only creates a list when the key holds
        // an array. This keeps "never configured" apart from an empty list across a round trip.
        if (tricks != null) {
            JsonArray tricks = new JsonArray();
            this.tricks.forEach(tricks::add);
            root.add("tricks", tricks);
        }
        if (favorite != null) root.addProperty("favorite", favorite);
        JsonObject itemsJson = new JsonObject();
        for (Map.Entry<ItemSlot, EquippedItem> entry : items.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", entry.getValue().itemId);
            item.addProperty("size", entry.getValue().size);
            item.addProperty("color", entry.getValue().color);
            item.addProperty("color2", entry.getValue().color2);
            // The height, cut and text keys are only written when they differ from the defaults. A
            // missing key reads back as the default.
            if (entry.getValue().height != 0.0f) item.addProperty("height", entry.getValue().height);
            if (entry.getValue().cut != HemShape.STRAIGHT) item.addProperty("cut", entry.getValue().cut.getSerializedName());
            if (!entry.getValue().text.isEmpty()) item.addProperty("text", entry.getValue().text);
            itemsJson.add(entry.getKey().toKey(), item);
        }
        root.add("items", itemsJson);
        return root;
    }

    public static PetLoadout fromJson(JsonObject root) {
        PetLoadout loadout = new PetLoadout();
        // A null root gives a loadout with all defaults.
        if (root == null) return loadout;
        loadout.petType = readString(root.get("pet"));
        // The range 0.6 to 1.6 matches MIN_PET_SIZE and MAX_PET_SIZE. For example, 3.0 reads as
        // 1.6, while NaN or a missing key reads as 1.0.
        loadout.petSize = readFloat(root.get("petSize"), 1.0f, MIN_PET_SIZE, MAX_PET_SIZE);
        loadout.petColor = readColor(root.get("petColor"));
        loadout.petColor2 = readColor(root.get("petColor2"));
        loadout.petName = readPetName(root.get("petName"));
        loadout.follow = readBoolean(root.get("follow"), true);
        loadout.leftSide = readBoolean(root.get("leftSide"), false);
        loadout.autoTricks = readBoolean(root.get("autoTricks"), true);
        if (root.get("tricks") instanceof JsonArray arr) {
            loadout.tricks = new ArrayList<>();
            for (JsonElement element : arr) {
                String id = readString(element);
                // Invalid ids and duplicates are skipped. The first 32 valid ids are kept and the
                // rest are dropped.
                if (id != null && !loadout.tricks.contains(id) && loadout.tricks.size() < MAX_TRICKS) {
                    loadout.tricks.add(id);
                }
            }
        }
        loadout.favorite = readString(root.get("favorite"));
        if (root.get("items") instanceof JsonObject itemsJson) {
            // Only known slots are read; other keys are ignored
            for (ItemSlot slot : ItemSlot.values()) {
                if (!(itemsJson.get(slot.toKey()) instanceof JsonObject item)) continue;
                // An item needs a valid id; otherwise the whole slot stays empty.
                if (readString(item.get("id")) == null) continue;
                EquippedItem entry = new EquippedItem(readString(item.get("id")));
                // Size clamped to the slot's range
                entry.size = readFloat(item.get("size"), 1.0f, slot.minScale, slot.maxScale);
                entry.color = readColor(item.get("color"));
                entry.color2 = readColor(item.get("color2"));
                // Height is only read for wings, clamped to -1 to 1. Other slots keep 0.
                if (slot == ItemSlot.WINGS) entry.height = readFloat(item.get("height"), 0.0f, -1.0f, 1.0f);
                if (slot == ItemSlot.CAPE) entry.cut = HemShape.fromSerializedName(readString(item.get("cut")));
                if (item.get("text") instanceof JsonPrimitive textElement && textElement.isString()) {
                    // Text is only kept on slots that carry it
                    entry.text = switch (slot) {
                        case CAPE, BAND, BACK -> sanitizeItemText(textElement.getAsString());
                        case TAG -> sanitizeText(textElement.getAsString());
                        default -> "";
                    };
                    // Text on the name slot becomes a tag, unless a tag is set
                    if (slot == ItemSlot.NAME && !sanitizeText(textElement.getAsString()).isBlank()
                            && !(itemsJson.get(ItemSlot.TAG.toKey()) instanceof JsonObject)) {
                        EquippedItem tagEntry = new EquippedItem("custom");
                        tagEntry.text = sanitizeText(textElement.getAsString());
                        loadout.items.put(ItemSlot.TAG, tagEntry);
                    }
                }
                loadout.items.put(slot, entry);
            }
        }
        return loadout;
    }

    private static String readString(JsonElement element) {
        // This also validates the id: 1 to 48 of lowercase letters, digits, '_', '.' and '-'. For
        // example, "Dino" gives null.
        return element instanceof JsonPrimitive p && p.isString()
                && ID_PATTERN.matcher(p.getAsString()).matches() ? p.getAsString() : null;
    }

    private static float readFloat(JsonElement element, float fallback, float min, float max) {
        if (element instanceof JsonPrimitive p && p.isNumber()) {
            float value = p.getAsFloat();
            if (Float.isFinite(value)) return Math.max(min, Math.min(max, value));
        }
        return fallback;
    }

    private static int readColor(JsonElement element) {
        if (element instanceof JsonPrimitive p && p.isNumber()) {
            long value = p.getAsLong();
            // Valid values are plain 24-bit RGB from 0 to 0xFFFFFF (16777215) and KEEP_COLOR.
            // Anything else, including -1 and -5, becomes NO_COLOR.
            if ((value >= 0 && value <= 0xFFFFFF) || value == KEEP_COLOR) return (int) value;
        }
        return NO_COLOR;
    }

    private static boolean readBoolean(JsonElement element, boolean fallback) {
        return element instanceof JsonPrimitive p && p.isBoolean() ? p.getAsBoolean() : fallback;
    }

    /** Reads the pet name from a JSON element; anything but a string gives an empty name. */
    public static String readPetName(JsonElement element) {
        return element instanceof JsonPrimitive p && p.isString() ? sanitizePetName(p.getAsString()) : "";
    }

    /**
     * Item text: upper case, only letters, digits, umlauts and a few symbols, at most
     * {@link #MAX_TAG_LENGTH} characters.
     */
    public static String sanitizeItemText(String input) {
        StringBuilder out = new StringBuilder();
        // The text is upper-cased before filtering, so lower-case umlauts survive as ÄÖÜ. The
        // 24-character cap counts only kept characters: "hello_world!" becomes "HELLOWORLD!".
        for (char c : input.toUpperCase(java.util.Locale.ROOT).toCharArray()) {
            if (out.length() >= MAX_TAG_LENGTH) break;
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || " !?.,-+#&:'/<>=*ÄÖÜ".indexOf(c) >= 0) {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Cleans the name: no formatting codes (section signs), no control characters, length-capped,
     * stripped.
     */
    public static String sanitizePetName(String input) {
        // Stripping happens after the cap, so the result can be shorter than 16.
        return filterCodePoints(input, MAX_PET_NAME).strip();
    }

    /** Cleans tag text like {@link #sanitizePetName}, but only strips leading whitespace. */
    public static String sanitizeText(String input) {
        // Trailing spaces are kept.
        return filterCodePoints(input, MAX_TAG_LENGTH).stripLeading();
    }

    /** Shared filter: no section signs, control or undefined characters, length-capped. */
    private static String filterCodePoints(String input, int maxLength) {
        StringBuilder out = new StringBuilder();
        input.codePoints()
                .filter(c -> c >= 0x20 && c != 0x7F && c != '\u00A7' && Character.isDefined(c)
                        && !Character.isISOControl(c))
                .limit(maxLength)
                .forEach(out::appendCodePoint);
        return out.toString();
    }

    /** Longest pet name. */
    public static final int MAX_PET_NAME = 16;

    /** Longest item or tag text. */
    public static final int MAX_TAG_LENGTH = 24;

    /** Most tricks read from JSON. */
    private static final int MAX_TRICKS = 32;

    private static final Pattern ID_PATTERN = Pattern.compile("[a-z0-9_.-]{1,48}");
}
