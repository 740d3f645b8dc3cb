package de.lormeren;

import net.minecraft.network.chat.Component;

/**
 * Rarity tiers for cosmetics and pets. Explicit sets below give curated items their tier; anything not listed
 * falls back to a {@link #ofPet(PetDefinition)}/{@link #ofCosmetic(CosmeticEntry)} heuristic. The {@code Mythic}
 * tier comes <em>only</em> from the explicit sets (it can't be derived from traits).
 */
enum CosmeticRarity {
    /**
     * The alpha byte is always 0xFF.
     */
    COMMON(0xFFAEB6C4),
    RARE(0xFF4FA8FF),
    EPIC(0xFFB96BFF),
    LEGENDARY(0xFFFFB02E),
    MYTHIC(0xFFFF4D6D);

    /** Opaque ARGB color. */
    final int argbColor;

    CosmeticRarity(int argbColor) {
        this.argbColor = argbColor;
    }

    /** Lowercase tier key, for the {@code lormeren.rarity.<tier>} lang label. */
    String lowerName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Translated rarity label. */
    Component getDisplayName() {
        return Component.translatable("lormeren.rarity." + lowerName());
    }

    /** Curated overrides, keyed by {@code "<category>/<id>"}. */
    private static final java.util.Set<String> MYTHIC_KEYS = java.util.Set.of(
            "pet/nemoo", "wings/nemoo", "cape/nemoo",
            "wings/chroma", "wings/galaxy", "cape/blackhole", "aura/galaxy"
    );
    /**
     * Map.ofEntries throws on duplicate keys when the class loads.
     */
    private static final java.util.Map<String, CosmeticRarity> RARITY_BY_KEY = java.util.Map.ofEntries(
            // Pets; others fall through to the heuristic in ofPet().
            java.util.Map.entry("pet/dragon", RARE),
            java.util.Map.entry("pet/phoenix", RARE),
            java.util.Map.entry("pet/ghost", RARE),
            java.util.Map.entry("pet/axolotl", RARE),
            java.util.Map.entry("pet/capybara", RARE),
            java.util.Map.entry("pet/robot", RARE),

            // Worn cosmetics.
            java.util.Map.entry("wings/seraph", RARE),
            java.util.Map.entry("wings/phoenix", RARE),
            java.util.Map.entry("wings/crystal", RARE),
            java.util.Map.entry("wings/mech", RARE),
            java.util.Map.entry("hat/crown", RARE),
            java.util.Map.entry("hat/halo", RARE),
            java.util.Map.entry("hat/propeller", RARE),
            java.util.Map.entry("hat/headphones", RARE),
            java.util.Map.entry("aura/helix", RARE),
            java.util.Map.entry("aura/storm", RARE),
            java.util.Map.entry("aura/souls", RARE),
            java.util.Map.entry("aura/enchant", RARE),
            java.util.Map.entry("aura/fireflies", RARE),
            java.util.Map.entry("trail/rainbow", RARE),
            java.util.Map.entry("trail/soul", RARE),
            java.util.Map.entry("trail/glitter", RARE),
            java.util.Map.entry("trail/music", RARE),

            // Further worn cosmetics.
            java.util.Map.entry("aura/sculk", RARE),
            java.util.Map.entry("aura/conduit", RARE),
            java.util.Map.entry("aura/omen", RARE),
            java.util.Map.entry("aura/rage", RARE),
            java.util.Map.entry("trail/sculk", RARE),
            java.util.Map.entry("trail/firework", RARE),
            java.util.Map.entry("trail/omen", RARE)
    );

    private static CosmeticRarity lookup(String key) {
        // The Mythic set wins over the map. Unlisted keys give null, which callers read as "not
        // curated".
        return MYTHIC_KEYS.contains(key) ? MYTHIC : RARITY_BY_KEY.get(key);
    }

    /** A pet's rarity: curated tier first, then Legendary for add-on pets, Epic with a painting, else Common. */
    static CosmeticRarity ofPet(PetDefinition pet) {
        // A curated tier beats both the add-on and painting rules.
        CosmeticRarity curated = lookup("pet/" + pet.id());
        if (curated != null) {
            return curated;
        }
        if (PetAddons.isLoaded(pet.id())) {
            return LEGENDARY;
        }
        return pet.painting() != null ? EPIC : COMMON;
    }

    /**
     * A cosmetic's rarity: explicit {@link CosmeticEntry#rarity()} first, then the curated map, then a heuristic.
     */
    static CosmeticRarity ofCosmetic(CosmeticEntry entry) {
        // An entry's own rarity overrides even the Mythic set.
        if (entry.rarity() != null) {
            return entry.rarity();
        }
        // Keys take the form "wings/galaxy": category key, a slash, then the id.
        CosmeticRarity curated = lookup(entry.slot().baseSlot().toKey() + "/" + entry.id());
        if (curated != null) {
            return curated;
        }
        // Visible capes are never below Epic, and animated ones are Legendary.
        if (entry.isCapeVisible()) {
            return entry.animated() ? LEGENDARY : EPIC;
        }
        // && binds tighter than ||, so bannerMotif is read only when a cape exists.
        boolean flashy = entry.animated() || entry.glow()
                || entry.cape() != null && entry.cape().bannerMotif;
        return flashy ? RARE : COMMON;
    }
}
