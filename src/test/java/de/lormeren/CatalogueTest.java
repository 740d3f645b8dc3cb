/*
 * Starts the game through the launcher with a temporary game directory and one tick, then checks
 * the cosmetic registry that start-up filled. Each slot must list at least one entry, every entry
 * must report the slot it is listed under, and no id may repeat within a slot. Single lookups then
 * check models, wings and which hats are copied to the pet, and a manual reload must leave the hat
 * count unchanged.
 */
package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CatalogueTest {
    @Test
    void launcherFillsEverySlotOnce(@TempDir Path gameDir) {
        Main.run(new String[]{"--gameDir", gameDir.toString(), "--ticks", "1"});
        for (PetLoadout.ItemSlot slot : PetLoadout.ItemSlot.values()) {
            List<CosmeticEntry> entries = CosmeticRegistry2.getCosmetics(slot);
            assertFalse(entries.isEmpty(), slot + " is empty");
            Set<String> ids = new HashSet<>();
            for (CosmeticEntry entry : entries) {
                assertEquals(slot, entry.slot(), entry.path());
                // Set.add returns false for an id already seen, so a duplicate within one slot
                // fails and names that id.
                assertTrue(ids.add(entry.id()), "twice on " + slot + ": " + entry.id());
            }
        }
        // Items from the bundled index get their model; hats are copied to the pet, snorkel not.
        CosmeticEntry crown = CosmeticRegistry2.findCosmetic(PetLoadout.ItemSlot.HAT, "crown");
        assertNotNull(crown.model());
        assertNotNull(CosmeticRegistry2.findCosmetic(PetLoadout.ItemSlot.WINGS, "angel").wing());
        assertNotNull(CosmeticRegistry2.findCosmetic(PetLoadout.ItemSlot.PETHAT, "crown"));
        assertNull(CosmeticRegistry2.findCosmetic(PetLoadout.ItemSlot.PETHAT, "snorkel"));
        // Capes are expected to match the pattern enum one for one, so each new pattern adds
        // exactly one cape entry.
        assertEquals(CosmeticPattern.values().length,
                CosmeticRegistry2.getCosmetics(PetLoadout.ItemSlot.CAPE).size());
        // A second load replaces the lists instead of adding to them.
        int hats = CosmeticRegistry2.getCosmetics(PetLoadout.ItemSlot.HAT).size();
        CosmeticRegistry2.loadCosmetics();
        assertEquals(hats, CosmeticRegistry2.getCosmetics(PetLoadout.ItemSlot.HAT).size());
    }
}
