package de.lormeren;

import net.minecraft.resources.Identifier;

/**
 * One catalogue item on one slot.
 *
 * @param slot       slot the item is worn on.
 * @param id         item id, unique within its slot.
 * @param color      default first color.
 * @param color2     default second color.
 * @param colors     how many colors the item takes.
 * @param model      model, or {@code null} for items drawn without one.
 * @param definition definition the model was built from.
 * @param glow       model renders fullbright.
 * @param cape       cape pattern, for capes.
 * @param effect     particle effect, for auras and trails.
 * @param wing       wing motion style, for wings.
 * @param animated   whether the item changes over time.
 * @param painting   painted texture source, or {@code null} for a bundled texture.
 * @param name       text style, for name styles.
 * @param hasLabel   whether the item shows a text.
 * @param rarity     explicit rarity, or {@code null} for the one {@link CosmeticRarity#ofCosmetic} works out.
 * @param tag        the tag, for tags.
 */
record CosmeticEntry(PetLoadout.ItemSlot slot, String id, int color, int color2, int colors, CreatureModel model,
        PetDefinition definition, boolean glow, CosmeticPattern cape, CosmeticParticle effect, WingStyle wing,
        boolean animated, PetTexture painting, TextStyle name, boolean hasLabel, CosmeticRarity rarity,
        CosmeticTags.CosmeticTag tag) {

    CosmeticEntry(PetLoadout.ItemSlot slot, String id, int color, int color2, int colors, CreatureModel model,
            PetDefinition definition, boolean glow, CosmeticPattern cape, CosmeticParticle effect, WingStyle wing,
            boolean animated, PetTexture painting) {
        this(slot, id, color, color2, colors, model, definition, glow, cape, effect, wing, animated, painting,
                null, false, null);
    }

    CosmeticEntry(PetLoadout.ItemSlot slot, String id, int color, int color2, int colors, CreatureModel model,
            PetDefinition definition, boolean glow, CosmeticPattern cape, CosmeticParticle effect, WingStyle wing,
            boolean animated, PetTexture painting, TextStyle name, boolean hasLabel, CosmeticRarity rarity) {
        this(slot, id, color, color2, colors, model, definition, glow, cape, effect, wing, animated, painting,
                name, hasLabel, rarity, null);
    }

    /** The key rights and rarities use, e.g. {@code "wings/galaxy"}. */
    String path() {
        return slot.toKey() + "/" + id;
    }

    /** The bundled texture: {@code textures/cosmetics/<base slot>_<id>.png}. */
    Identifier texture() {
        return Identifier.fromNamespaceAndPath("lormeren",
                "textures/cosmetics/" + slot.baseSlot().toKey() + "_" + id + ".png");
    }

    /** The equipped first color, else this item's (see {@link RainbowColors#resolveColor}). */
    int primaryColor(PetLoadout.EquippedItem item) {
        return RainbowColors.resolveColor(item.color, color, false);
    }

    /** The equipped second color, else this item's. */
    int secondaryColor(PetLoadout.EquippedItem item) {
        return RainbowColors.resolveColor(item.color2, color2, true);
    }

    /** The equipped item's own text; without one, the tag's text (empty for other items). */
    String labelText(PetLoadout.EquippedItem item) {
        return item.text.isEmpty() && tag != null ? tag.text() : item.text;
    }

    /** The same item on another slot (hats and auras copied onto the pet). */
    CosmeticEntry withSlot(PetLoadout.ItemSlot newSlot) {
        return new CosmeticEntry(newSlot, id, color, color2, colors, model, definition, glow, cape, effect, wing,
                animated, painting, name, hasLabel, rarity, tag);
    }

    boolean hasPaintingModel() {
        return model != null && painting != null;
    }

    /** A cape with a painted scene (drawn by the shaders rather than a flat pattern). */
    boolean isCapeVisible() {
        return cape != null && cape.transparent;
    }
}
