package de.lormeren;

import java.util.List;
import java.util.Set;

/** Entitlement allow-list for cosmetics and features.
 *
 *  Patterns are asset paths (or the {@link #TEXT_FEATURE} feature flag), either exact,
 *  {@code *} for everything, or a {@code pack/*} wildcard covering an entire pack. With no
 *  allow-list active only COMMON cosmetics pass. */
final class AllowList {
	private AllowList() {}

	/** Allow-list feature flag for free-text inscriptions (pet names, item texts and
	 *  cosmetics bound to an empty tag). */
	static final String TEXT_FEATURE = "feature/text";

	/** Dev screenshot runs unlock every item, unless a backend is configured through
	 *  the environment. */
	private static final boolean DEVSHOTS = Boolean.getBoolean("lormeren.devshots")
			&& System.getenv("LORMEREN_BACKEND") == null;

	/** Allowed ids, or null when no allow-list is active. */
	private static Set<String> allowedIds;
	private static List<String> allowedPatterns = List.of();
	/** Restricted ids: hidden unless the allow-list allows them. */
	private static Set<String> restrictedIds = Set.of();
	private static int version;

	/**
	 * Copies the inputs, so later changes to the caller's collections do not reach the allow-list.
	 * Every call bumps the version, even when the contents are unchanged.
	 */
	static void apply(Set<String> ids, List<String> patterns, Set<String> restricted) {
		allowedIds = Set.copyOf(ids);
		allowedPatterns = List.copyOf(patterns);
		restrictedIds = Set.copyOf(restricted);
		version++;
	}

	/** Drop the active allow-list; only COMMON cosmetics are allowed again. */
	static void reset() {
		// Already inactive: returning here keeps the version unchanged, so caches are not rebuilt
		// for nothing.
		if (allowedIds == null) return;
		allowedIds = null;
		allowedPatterns = List.of();
		restrictedIds = Set.of();
		version++;
	}

	static boolean isActive() {
		return allowedIds != null;
	}

	/** Incremented whenever the allow-list changes, so dependent caches can be rebuilt. */
	static int getVersion() {
		return version;
	}

	/** Whether the asset path is allowed. With no allow-list active only COMMON
	 *  cosmetics pass. */
	static boolean isAllowed(String path, CosmeticRarity rarity) {
		if (DEVSHOTS) return true;
		// Read once so a concurrent reset cannot turn the field null between the check and the
		// lookup.
		Set<String> ids = allowedIds;
		// A null rarity, as passed for the text feature, never equals COMMON, so text stays off
		// while no allow-list is active.
		if (ids == null) return rarity == CosmeticRarity.COMMON;
		if (ids.contains(path)) return true;
		for (String pattern : allowedPatterns) {
			if (pattern.equals("*") || pattern.equals(path)) return true;
			// "pack/*" allows the whole pack, i.e. every path starting with "pack/".
			if (pattern.endsWith("/*") && path.startsWith(pattern.substring(0, pattern.length() - 1))) return true;
		}
		return false;
	}

	/** Whether the cosmetic is bound to a tag without any values. */
	static boolean isUnavailable(CosmeticEntry cosmetic) {
		return cosmetic.tag() != null && cosmetic.tag().text().isEmpty();
	}

	static boolean isItemAllowed(CosmeticEntry cosmetic) {
		if (!isAllowed(cosmetic.path(), CosmeticRarity.ofCosmetic(cosmetic))) return false;
		// Cosmetics bound to an empty tag also need the text feature.
		return !isUnavailable(cosmetic) || isTextFeatureOn();
	}

	static boolean isDefAllowed(PetDefinition pet) {
		return !PetRegistry.isBlankId(pet.id()) || isAllowed("pet/" + pet.id(), CosmeticRarity.ofPet(pet));
	}

	static boolean isCosmeticAllowed(Emote emote) {
		return isAllowed(emote.getAssetPath(), emote.rarity);
	}

	static boolean isTextFeatureOn() {
		return isAllowed(TEXT_FEATURE, null);
	}

	/** Whether the id is restricted and not allowed for this account. */
	static boolean isRestricted(String id, CosmeticRarity rarity) {
		return restrictedIds.contains(id) && !isAllowed(id, rarity);
	}

	/** Returns the loadout itself when nothing in it is denied; otherwise a copy without the
	 *  disallowed pet and items, and with all texts cleared unless the text feature is allowed. */
	static PetLoadout filterLoadout(PetLoadout loadout) {
		boolean text = isTextFeatureOn();
		// Determine upfront whether anything is denied; only then build a filtered copy.
		PetDefinition pet = PetRegistry.getPet(loadout.petType);
		// A pet type that getPet does not resolve is kept unchanged.
		boolean dropPet = pet != null && !isDefAllowed(pet);
		boolean altered = dropPet || (!text && !loadout.petName.isEmpty());
		for (PetLoadout.ItemSlot slot : PetLoadout.ItemSlot.values()) {
			PetLoadout.EquippedItem eq = loadout.getItem(slot);
			if (eq == null) continue;
			CosmeticEntry cosmetic = CosmeticRegistry2.findCosmetic(slot, eq.itemId);
			// && binds tighter than ||: an item is denied only when the registry knows it, and any
			// non-empty text counts while text is off.
			if (cosmetic != null && !isItemAllowed(cosmetic) || !text && !eq.text.isEmpty()) altered = true;
		}
		if (!altered) return loadout;

		PetLoadout filtered = new PetLoadout();
		filtered.petType = dropPet ? null : loadout.petType;
		filtered.petSize = loadout.petSize;
		filtered.petColor = loadout.petColor;
		filtered.petColor2 = loadout.petColor2;
		filtered.petName = text ? loadout.petName : "";
		filtered.follow = loadout.follow;
		filtered.leftSide = loadout.leftSide;
		filtered.autoTricks = loadout.autoTricks;
		filtered.tricks = loadout.tricks;
		filtered.favorite = loadout.favorite;
		for (PetLoadout.ItemSlot slot : PetLoadout.ItemSlot.values()) {
			PetLoadout.EquippedItem eq = loadout.getItem(slot);
			if (eq == null) continue;
			CosmeticEntry cosmetic = CosmeticRegistry2.findCosmetic(slot, eq.itemId);
			if (cosmetic != null && !isItemAllowed(cosmetic)) continue;
			if (!text && !eq.text.isEmpty()) {
				// Copy before clearing, so the caller's loadout keeps its text.
				eq = eq.copy();
				eq.text = "";
			}
			filtered.items.put(slot, eq);
		}
		return filtered;
	}
}
