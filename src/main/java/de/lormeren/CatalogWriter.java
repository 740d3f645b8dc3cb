/*
 * Builds one JSON catalog of the cosmetics and writes it to a given path. `writeCatalog` loads the
 * German and English language objects and lists the kinds from `TAB_KINDS`, followed by a fixed
 * feature kind. It then gathers the items in this order: registered pets, the equipable slots,
 * every emote, the name and tag slots, and one fixed own-text item. Every kind and item passes
 * through `createLocalizedEntry`, which falls back to a given string when a language key is
 * absent; `createItem` adds key, kind, rarity and optional flags. A language file that cannot be
 * read becomes an empty object, so every name falls back, and a failed write is only logged.
 */
package de.lormeren;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Writes the cosmetic catalog as a JSON file. */
final class CatalogWriter {
  /**
   * Each pair is the kind id written to the catalog and the suffix of its lormeren.tab.*
   * language key. This order becomes the order of the kinds array.
   */
  private static final String[][] TAB_KINDS = {
    {"pet", "pets"}, {"pethat", "pethats"}, {"petaura", "petauras"}, {"wings", "wings"},
    {"cape", "capes"}, {"back", "backs"}, {"hat", "hats"}, {"band", "bands"},
    {"balloon", "balloons"}, {"aura", "auras"}, {"trail", "trails"}, {"steps", "steps"},
    {"emote", "emotes"}, {"name", "names"}, {"tag", "tags"}
  };

  private CatalogWriter() {}

  static void writeCatalog(Path target) {
    // `loadLanguage` catches its own I/O and runtime failures, so both objects are always non-null
    // here.
    JsonObject de = loadLanguage("de_de");
    JsonObject en = loadLanguage("en_us");
    JsonObject root = new JsonObject();
    // `orElseThrow` sits outside the try block, so a missing "lormeren" container throws out of
    // this method before anything is written.
    root.addProperty("version", FabricLoader.getInstance().getModContainer("lormeren")
        .orElseThrow().getMetadata().getVersion().getFriendlyString());
    JsonArray kinds = new JsonArray();
    for (String[] kind : TAB_KINDS) {
      // For example, `{"pet", "pets"}` writes id "pet", looks up "lormeren.tab.pets", and uses
      // "pet" for any language that lacks that key.
      kinds.add(createLocalizedEntry(kind[0], de, en, "lormeren.tab." + kind[1], kind[0]));
    }
    JsonObject feature = new JsonObject();
    feature.addProperty("id", "feature");
    feature.addProperty("de", "Rechte");
    feature.addProperty("en", "Rights");
    // The feature kind is always last and its names are fixed here, not read from the language
    // files.
    kinds.add(feature);
    root.add("kinds", kinds);
    JsonArray items = new JsonArray();
    for (PetDefinition pet : CosmeticClientMod.getPets()) {
      // Pets that are defined but not registered are left out of the catalog entirely.
      if (!PetRegistry.isRegistered(pet.id())) {
        continue;
      }
      // Only `hq` can be set for pets, and only when the pet has a painting; `animated` and `text`
      // are always false.
      items.add(createItem("pet", pet.id(), de, en, "lormeren.pet." + pet.id(),
          pet.name(), CosmeticRarity.ofPet(pet), pet.painting() != null, false, false));
    }
    // The order of this array is the order of these items in the output; NAME and TAG are kept
    // back until after the emotes.
    PetLoadout.ItemSlot[] equipable = {
      PetLoadout.ItemSlot.PETHAT, PetLoadout.ItemSlot.PETAURA, PetLoadout.ItemSlot.WINGS,
      PetLoadout.ItemSlot.CAPE, PetLoadout.ItemSlot.BACK, PetLoadout.ItemSlot.HAT,
      PetLoadout.ItemSlot.BAND, PetLoadout.ItemSlot.BALLOON, PetLoadout.ItemSlot.AURA,
      PetLoadout.ItemSlot.TRAIL, PetLoadout.ItemSlot.STEPS
    };
    for (PetLoadout.ItemSlot slot : equipable) {
      addKindItems(items, slot, de, en);
    }
    for (Emote emote : Emote.values()) {
      // Each emote gets `animated` set and uses its own id as the fallback name.
      items.add(createItem("emote", emote.getId(), de, en, "lormeren.emote." + emote.getId(),
          emote.getId(), emote.rarity, false, true, false));
    }
    addKindItems(items, PetLoadout.ItemSlot.NAME, de, en);
    addKindItems(items, PetLoadout.ItemSlot.TAG, de, en);
    // Unlike the other items, this one takes its rarity as the literal string "feature" rather
    // than from a `CosmeticRarity`.
    JsonObject own = new JsonObject();
    own.addProperty("key", "feature/text");
    own.addProperty("kind", "feature");
    own.addProperty("id", "text");
    own.addProperty("de", "Eigener Text");
    own.addProperty("en", "Own text");
    own.addProperty("rarity", "feature");
    items.add(own);
    root.add("items", items);
    try {
      // The absolute parent is null only for a filesystem root, where there is no directory to
      // create.
      if (target.toAbsolutePath().getParent() != null) {
        Files.createDirectories(target.toAbsolutePath().getParent());
      }
      Files.writeString(target, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
          .toJson(root) + "\n", StandardCharsets.UTF_8);
      CosmeticClientMod.LOGGER.info("Wrote the catalog: {} items in {} kinds to {}",
          items.size(), kinds.size(), target.toAbsolutePath());
    } catch (IOException exception) {
      CosmeticClientMod.LOGGER.error("Could not write the catalog to {}", target, exception);
    }
  }

  private static void addKindItems(JsonArray items, PetLoadout.ItemSlot slot,
      JsonObject de, JsonObject en) {
    for (CosmeticEntry entry : CosmeticRegistry2.getCosmetics(slot)) {
      // A tag counts only when it is non-null and its text is non-empty; otherwise the id is the
      // fallback name.
      boolean hasTag = entry.tag() != null && !entry.tag().text().isEmpty();
      // The language key is built from the base slot's key, while the kind and the "kind/id" key
      // use the slot's own key.
      JsonObject row = createItem(slot.toKey(), entry.id(), de, en,
          "lormeren." + slot.baseSlot().toKey() + "." + entry.id(),
          hasTag ? entry.tag().text() : entry.id(), CosmeticRarity.ofCosmetic(entry),
          entry.isCapeVisible(), entry.animated(), entry.hasLabel());
      // Tag text overwrites both localized names, including any value `createLocalizedEntry` found
      // in the language files.
      if (hasTag) {
        row.addProperty("de", entry.tag().text());
        row.addProperty("en", entry.tag().text());
      }
      // Flag the items the allow list reports as unavailable.
      if (AllowList.isUnavailable(entry)) {
        // The "blank" property exists only on unavailable items; available ones omit it.
        row.addProperty("blank", true);
      }
      items.add(row);
    }
  }

  private static JsonObject createItem(String kind, String id, JsonObject de, JsonObject en,
      String key, String fallback, CosmeticRarity rarity, boolean hq, boolean animated,
      boolean text) {
    JsonObject entry = createLocalizedEntry(id, de, en, key, fallback);
    entry.addProperty("key", kind + "/" + id);
    entry.addProperty("kind", kind);
    entry.addProperty("rarity", rarity.lowerName());
    // Each flag is written only when true, so a reader must treat a missing flag as false.
    if (hq) {
      entry.addProperty("hq", true);
    }
    if (animated) {
      entry.addProperty("animated", true);
    }
    if (text) {
      entry.addProperty("text", true);
    }
    return entry;
  }

  private static JsonObject createLocalizedEntry(String id, JsonObject de, JsonObject en,
      String key, String fallback) {
    JsonObject entry = new JsonObject();
    entry.addProperty("id", id);
    entry.addProperty("de", de.has(key) ? de.get(key).getAsString() : fallback);
    entry.addProperty("en", en.has(key) ? en.get(key).getAsString() : fallback);
    return entry;
  }

  private static JsonObject loadLanguage(String code) {
    try (InputStream stream = CatalogWriter.class
        .getResourceAsStream("/assets/lormeren/lang/" + code + ".json")) {
      // `getResourceAsStream` returns null for a missing resource; throwing here sends that case
      // into the same catch as a read failure.
      if (stream == null) {
        throw new IOException("missing");
      }
      try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
        return JsonParser.parseReader(reader).getAsJsonObject();
      }
    } catch (IOException | RuntimeException exception) {
      CosmeticClientMod.LOGGER.error("Could not read the language {}", code, exception);
      return new JsonObject();
    }
  }
}
