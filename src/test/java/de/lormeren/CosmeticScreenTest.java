/*
 * Drives the cosmetic menu the way a player would and checks both the live config and the saved
 * lormeren.json. The launcher starts once for the whole class, and every test then opens a fresh
 * screen on a chosen tab through open, finds widgets with label or widget, and acts on them
 * through click and type. CosmeticConfig, the allow list and the search text are static and shared
 * across tests, so freshOutfit resets the outfit and the search before each test, and tests that
 * change the allow list or the sheet layout restore them in finally blocks.
 */
package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the menu as MenuScenarios does: widgets found by label or class name, clicked in menu pixels. */
class CosmeticScreenTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void start() {
        // The launcher sets up the game, the config dir and the mod, and opens a world.
        Main.run(new String[]{"--gameDir", gameDir.toString(), "--ticks", "1"});
        // An empty id set with the pattern "*" unlocks every item, so clicks in these tests are
        // not refused unless a test narrows the list.
        AllowList.apply(Set.of(), List.of("*"), Set.of());
    }

    @BeforeEach
    void freshOutfit() {
        CosmeticConfig.getInstance().outfit = new PetLoadout();
        // The search text outlives each screen, so a filter left over from searchNarrowsTheEntries
        // would hide cards the next test looks for.
        CosmeticScreen.setSearch("");
    }

    @Test
    void choosingWingsCapeAndPetChangesConfigAndFile() throws IOException {
        CosmeticConfig config = CosmeticConfig.getInstance();
        open("WINGS");
        click(label("lormeren.wings.ember", 0), 0.5F, 0.5F);
        PetLoadout.EquippedItem wings = config.outfit.getItem(PetLoadout.ItemSlot.WINGS);
        assertEquals("ember", wings.itemId);
        // The first slider is pressed at its far right end and the second at its far left, which
        // the assertions below expect to give the slot's maxScale size and a height of -1.
        click(widget("Slider", 0), 1.0F, 0.5F);
        click(widget("Slider", 1), 0.0F, 0.5F);
        // The colour2 toggle makes the next swatch set the second colour; the first colour stays
        // NO_COLOR, as asserted below.
        click(label("lormeren.option.color2", 0), 0.5F, 0.5F);
        click(widget("Swatch", 3), 0.5F, 0.5F);
        assertEquals(PetLoadout.ItemSlot.WINGS.maxScale, wings.size, 1e-6F);
        assertEquals(-1.0F, wings.height, 1e-6F);
        assertEquals(PetLoadout.NO_COLOR, wings.color);
        assertNotEquals(PetLoadout.NO_COLOR, wings.color2);
        // The file is read right after the clicks, so each change must already be written to disk
        // by the time the click returns.
        assertTrue(file().contains("\"color2\": " + wings.color2));
        click(label("lormeren.option.color.reset", 0), 0.5F, 0.5F);
        assertEquals(PetLoadout.NO_COLOR, wings.color2);

        open("CAPES");
        click(label("lormeren.cape.turtle", 0), 0.5F, 0.5F);
        click(label("lormeren.cut.swallow", 0), 0.5F, 0.5F);
        // EditBox 0 is the search box, so the cape text field is the second one.
        click(widget("EditBox", 1), 0.5F, 0.5F);
        type("raid ez");
        PetLoadout.EquippedItem cape = config.outfit.getItem(PetLoadout.ItemSlot.CAPE);
        assertEquals("turtle", cape.itemId);
        assertEquals(HemShape.SWALLOW, cape.cut);
        assertEquals(HemShape.SWALLOW, config.capeCut);
        // The typed "raid ez" is expected back upper-cased.
        assertEquals("RAID EZ", cape.text);
        assertTrue(file().contains("\"cut\": \"swallow\"") && file().contains("\"text\": \"RAID EZ\""));

        open("PETS");
        click(label("lormeren.pet.fox", 0), 0.5F, 0.5F);
        // The hue bar picks the hue and the shade square the shade within it; together they must
        // give the first pet colour a value other than NO_COLOR.
        click(widget("HueBar", 0), 0.5F, 0.6F);
        click(widget("ShadeSquare", 0), 0.8F, 0.15F);
        int first = config.outfit.petColor;
        assertNotEquals(PetLoadout.NO_COLOR, first);
        click(label("lormeren.option.color2", 0), 0.5F, 0.5F);
        // With colour2 selected the swatch fills petColor2 only, and the assertions check that
        // petColor keeps the value chosen on the hue bar.
        click(widget("Swatch", 4), 0.5F, 0.5F);
        click(widget("EditBox", 1), 0.5F, 0.5F);
        type("Foxy");
        assertEquals("fox", config.outfit.petType);
        assertEquals(first, config.outfit.petColor);
        assertNotEquals(PetLoadout.NO_COLOR, config.outfit.petColor2);
        assertNotEquals(first, config.outfit.petColor2);
        assertEquals("Foxy", config.outfit.petName);
        assertTrue(file().contains("\"pet\": \"fox\"") && file().contains("\"petName\": \"Foxy\""));
    }

    @Test
    void searchNarrowsTheEntries() {
        List<String> all = open("WINGS").entryTitles();
        // The second title is used as the needle, so at least one entry must match while the first
        // title gives the list a chance to shrink.
        String needle = all.get(1).toLowerCase(Locale.ROOT);
        CosmeticScreen.setSearch(needle);
        // A new screen is opened because setSearch only feeds the filter when the screen builds
        // its entries.
        List<String> found = open("WINGS").entryTitles();
        assertFalse(found.isEmpty());
        assertTrue(found.size() < all.size());
        assertTrue(found.stream().allMatch(title -> title.toLowerCase(Locale.ROOT).contains(needle)));

        // Typed into the search box it does the same.
        CosmeticScreen.setSearch("");
        CosmeticScreen screen = open("WINGS");
        // EditBox 0 is the search field; typing into it must give the same titles as setSearch and
        // rebuild exactly one EntryCard per match.
        click(widget("EditBox", 0), 0.5F, 0.5F);
        type(needle);
        assertEquals(found, screen.entryTitles());
        assertEquals(found.size(), Minecraft.getInstance().gui.screen().children().stream()
                .filter(child -> child.getClass().getSimpleName().equals("EntryCard")).count());
    }

    @Test
    void lockedItemCannotBeWorn() {
        // Only wings/ember is granted and no pattern is given, so the dragon wings and the fox pet
        // are both locked.
        AllowList.apply(Set.of("wings/ember"), List.of(), Set.of());
        try {
            open("WINGS");
            click(label("lormeren.wings.dragon", 0), 0.5F, 0.5F);
            assertNull(CosmeticConfig.getInstance().outfit.getItem(PetLoadout.ItemSlot.WINGS));
            click(label("lormeren.wings.ember", 0), 0.5F, 0.5F);
            assertEquals("ember", CosmeticConfig.getInstance().outfit.getItem(PetLoadout.ItemSlot.WINGS).itemId);
            open("PETS");
            click(label("lormeren.pet.fox", 0), 0.5F, 0.5F);
            // The refused fox click leaves the pet type at "dino".
            assertEquals("dino", CosmeticConfig.getInstance().outfit.petType);
        } finally {
            // Restores allow-all for the other tests, even when an assertion above fails.
            AllowList.apply(Set.of(), List.of("*"), Set.of());
        }
    }

    @Test
    void favouritesAndSavedOutfitsRoundTrip() throws IOException {
        CosmeticConfig config = CosmeticConfig.getInstance();
        open("WINGS");
        // The star sits in a card's top right corner.
        click(label("lormeren.wings.ember", 0), 0.98F, 0.02F);
        assertTrue(config.isFavorite("wings/ember"));
        assertNull(config.outfit.getItem(PetLoadout.ItemSlot.WINGS));
        assertTrue(file().contains("\"wings/ember\""));
        click(label("lormeren.wings.ember", 0), 0.98F, 0.02F);
        assertFalse(config.isFavorite("wings/ember"));

        config.setPet("fox");
        config.setItem(PetLoadout.ItemSlot.WINGS, "ember");
        open("SETTINGS");
        // Index 1 picks the second save button, which must write element 1 of the "saved" array
        // read at the end of the test.
        click(label("lormeren.outfit.save", 1), 0.5F, 0.5F);
        click(label("lormeren.outfit.clear", 0), 0.5F, 0.5F);
        assertNull(config.outfit.petType);
        assertTrue(config.outfit.items.isEmpty());
        // Wearing the same saved slot after clear must bring back both the pet and the wings.
        click(label("lormeren.outfit.wear", 1), 0.5F, 0.5F);
        assertEquals("fox", config.outfit.petType);
        assertEquals("ember", config.outfit.getItem(PetLoadout.ItemSlot.WINGS).itemId);
        JsonObject saved = JsonParser.parseString(file()).getAsJsonObject().getAsJsonArray("saved").get(1).getAsJsonObject();
        assertEquals("fox", saved.get("pet").getAsString());
        assertEquals("ember", saved.getAsJsonObject("items").getAsJsonObject("wings").get("id").getAsString());
    }

    @Test
    void settingsSwitchTurnsAutoUpdateOff() throws IOException {
        CosmeticConfig.getInstance().autoUpdate = true;
        open("SETTINGS");
        click(label("lormeren.option.update", 0), 0.5F, 0.5F);
        assertFalse(CosmeticConfig.getInstance().autoUpdate);
        assertTrue(file().contains("\"autoUpdate\": false"));
    }

    @Test
    void everyTabShowsItsEntriesAndTheKeyboardChooses() {
        CosmeticConfig.getInstance().setPet("fox");
        for (String tab : CosmeticScreen.TABS) {
            CosmeticScreen screen = open(tab);
            Main.frame(Minecraft.getInstance());
            label("lormeren.tab." + tab.toLowerCase(Locale.ROOT), 0);
            // Every tab except SETTINGS must list entries; the label call before it fails with an
            // AssertionError if the tab's own button is missing.
            assertEquals(tab.equals("SETTINGS"), screen.entryTitles().isEmpty(), tab);
        }
        // An explicit 64 by 64 cell size makes the expected column count simple: screen width
        // divided by 64.
        CosmeticScreen.sheetLayout = new int[]{64, 64, 0};
        try {
            CosmeticScreen screen = open("PETS");
            // A frame is drawn first so the screen lays out its grid before gridSize is read.
            Main.frame(Minecraft.getInstance());
            assertEquals(screen.width / 64, screen.gridSize()[0]);
        } finally {
            CosmeticScreen.sheetLayout = null;
        }

        // The search box, then the "none" card; right to the first pet.
        open("PETS");
        Screen screen = Minecraft.getInstance().gui.screen();
        // Two presses of key 258 move focus past the search box to the "none" card, and key 257
        // activates it; since the test set fox earlier, the pet must become null.
        for (int i = 0; i < 2; i++) screen.keyPressed(new KeyEvent(258, 0, 0));
        screen.keyPressed(new KeyEvent(257, 0, 0));
        assertNull(CosmeticConfig.getInstance().outfit.petType);
        screen.keyPressed(new KeyEvent(262, 0, 0));
        screen.keyPressed(new KeyEvent(257, 0, 0));
        // Key 262 then moves one card on, which must be the first pet in the client's pet list.
        assertEquals(CosmeticClientMod.getPets().getFirst().id(), CosmeticConfig.getInstance().outfit.petType);
    }

    private static CosmeticScreen open(String tab) {
        CosmeticScreen.setTab(tab);
        CosmeticScreen screen = new CosmeticScreen();
        Minecraft.getInstance().gui.setScreen(screen);
        return screen;
    }

    /**
     * Matches on translated text, so the key must resolve the same way as the screen's labels; n
     * skips that many earlier matches in child order.
     */
    private static AbstractWidget label(String key, int n) {
        return find(widget -> widget.getMessage().getString().equals(Component.translatable(key).getString()), key, n);
    }

    private static AbstractWidget widget(String className, int n) {
        return find(widget -> widget.getClass().getSimpleName().equals(className), className, n);
    }

    /**
     * Searches only the screen currently shown and throws an AssertionError naming the label or
     * class and index when nothing matches.
     */
    private static AbstractWidget find(java.util.function.Predicate<AbstractWidget> test, String what, int n) {
        return Minecraft.getInstance().gui.screen().children().stream().filter(test).skip(n).findFirst()
                .orElseThrow(() -> new AssertionError("No " + what + " (" + n + ") in the menu"));
    }

    /** Presses at a fraction of the widget, converted to GUI units as input events carry them. */
    private static void click(AbstractWidget widget, float fx, float fy) {
        // Offsets span 0 to width-1, so fx 0 hits the first pixel and fx 1 the last; for a width
        // of 100 and fx 0.5, round(49.5) gives 50. The menu-pixel position is then scaled by
        // pixelScale to the GUI units that input events carry.
        MouseButtonEvent event = new MouseButtonEvent(
                (widget.getX() + Math.round((widget.getWidth() - 1) * fx)) * (double) CosmeticScreen.pixelScale,
                (widget.getY() + Math.round((widget.getHeight() - 1) * fy)) * (double) CosmeticScreen.pixelScale,
                new MouseButtonInfo(0, 0));
        // Press and release are sent to the screen in turn, since a widget may act on either of
        // them.
        Minecraft.getInstance().gui.screen().mouseClicked(event, false);
        Minecraft.getInstance().gui.screen().mouseReleased(event);
    }

    private static void type(String text) {
        // One CharacterEvent per char value, so only text without surrogate pairs is typed as
        // intended.
        text.chars().forEach(c -> Minecraft.getInstance().gui.screen().charTyped(new CharacterEvent(c)));
    }

    private static String file() throws IOException {
        // The config file sits in the loader's config directory, which lies under the temporary
        // game directory.
        return Files.readString(FabricLoader.getInstance().getConfigDir().resolve("lormeren.json"));
    }
}
