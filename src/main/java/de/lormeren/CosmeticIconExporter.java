/*
 * Drives the game client through a scripted run of queued tasks that put the cosmetic screen or
 * the world into preset states, take screenshots and then stop the client. applySettings turns a
 * base pet and a comma-separated loadout into the shared CosmeticConfig outfit before each hero or
 * site shot. For icon sheets, each tab is opened with a sheet layout, and captureIconSheet records
 * one TSV row per screenshot, paging until every entry title is covered. The rows collect in
 * static state and are written to sheets.tsv by the last task of exportIcons. The closing tasks
 * clear the static CosmeticScreen fields set here before stopping the client.
 */
package de.lormeren;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

/**
 * Exports the icon sheets, the hero screenshots and the site screenshots.
 * Controlled by the environment variables LORMEREN_HEROES and LORMEREN_SITESHOTS.
 */
final class CosmeticIconExporter {

    /**
     * Each entry is tab name, columns and rows; the two numbers become the first two cells of
     * CosmeticScreen.sheetLayout and are echoed into every TSV row for that tab.
     */
    private static final String[][] SHEET_SPECS = {
            {"PETS", "64", "64"}, {"PETHATS", "64", "64"}, {"PETAURAS", "64", "64"}, {"WINGS", "64", "64"},
            {"CAPES", "64", "100"}, {"BACKS", "64", "64"}, {"HATS", "64", "64"}, {"BANDS", "64", "64"},
            {"BALLOONS", "64", "64"}, {"AURAS", "64", "64"}, {"TRAILS", "64", "64"}, {"STEPS", "64", "64"},
            {"EMOTES", "64", "64"}, {"NAMES", "104", "44"}, {"TAGS", "104", "44"}};

    /**
     * Each entry is file suffix, first layoutScales value, base pet and loadout, as read by the
     * hero loop in exportIcons.
     */
    private static final String[][] HERO_SPECS = {
            {"nemoo", "28", "nemoo", "wings:nemoo,cape:nemoo,hat:snorkel,name:nemoo,tag:nemoo,aura:galaxy"},
            {"ember", "-26", "dragon", "wings:ember,hat:fire_crown,aura:firering,name:fire,tag:finalboss,band:lava"},
            {"galaxy", "205", "planet", "wings:galaxy,cape:blackhole,hat:glory,aura:galaxy,back:staff"},
            {"holo", "24", "ghost", "wings:holo,hat:headset,aura:scanner,name:holo,tag:legend,band:neon,cape:neon"},
            {"gold", "-22", "star", "wings:gold,hat:royal_crown,aura:starcrown,name:gold,tag:king,cape:eclipse"}};

    // name, tab, turn, base pet, loadout
    private static final String[][] SITE_SPECS = {
            {"wings", "WINGS", "208", "dragon",
                    "wings:lava,cape:inferno,hat:fire_crown,aura:firering,name:fire,tag:finalboss,band:lava,steps:flames"},
            {"capes", "CAPES", "205", "planet",
                    "wings:galaxy,cape:nebula,hat:glory,aura:galaxy,name:galaxy,tag:legend"},
            {"hats", "HATS", "26", "star",
                    "wings:gold,cape:eclipse,hat:royal_crown,aura:starcrown,name:gold,tag:king"},
            {"world", "WORLD", "0", "dragon",
                    "wings:ember,cape:inferno,hat:fire_crown,aura:firering,name:fire,tag:finalboss,band:lava"}};

    /**
     * Wait used between opening a tab or changing its page and taking the sheet screenshot.
     */
    private static final int PAUSE_TICKS = 24;
    private static final int[] NO_POSITION = {-100, -100};
    /**
     * Both fields are static and only grow, so they accumulate across every tab of one run;
     * sheetCount numbers the icon files from 0 regardless of tab.
     */
    private static final List<String> sheetRows = new ArrayList<>();
    private static int sheetCount;

    private CosmeticIconExporter() {
    }

    /**
     * Replaces the outfit with a fresh PetLoadout, so no item survives from the previous shot.
     * Each loadout entry must be slot:item, for example "hat:fire_crown" gives slot HAT and item
     * "fire_crown". An entry without a colon, including an empty loadout string, fails in
     * substring, and an unknown slot name fails in valueOf.
     */
    private static void applySettings(String base, String loadout) {
        CosmeticConfig config = CosmeticConfig.getInstance();
        config.outfit = new PetLoadout();
        config.setPet(base);
        for (String item : loadout.split(",")) {
            PetLoadout.ItemSlot slot = PetLoadout.ItemSlot.valueOf(
                    item.substring(0, item.indexOf(':')).toUpperCase(Locale.ROOT));
            config.outfit.items.put(slot, new PetLoadout.EquippedItem(item.substring(item.indexOf(':') + 1)));
        }
    }

    static void exportIcons(Path outputDir) {
        // Clears the outfit and the search filter first so the sheets list every entry of each tab
        // unfiltered.
        ClientTasks.schedule(5, minecraft -> {
            CosmeticConfig.getInstance().outfit = new PetLoadout();
            CosmeticScreen.setSearch("");
        });
        // Site shots replace the whole run, so neither sheets nor heroes are taken and sheets.tsv
        // is not written.
        if (System.getenv("LORMEREN_SITESHOTS") != null) {
            exportSiteShots();
            return;
        }
        // With LORMEREN_HEROES set, sheets are skipped but sheets.tsv is still written, with no
        // rows.
        for (String[] spec : System.getenv("LORMEREN_HEROES") != null ? new String[0][] : SHEET_SPECS) {
            int columns = Integer.parseInt(spec[1]);
            int rows = Integer.parseInt(spec[2]);
            ClientTasks.schedule(2, minecraft -> {
                CosmeticScreen.setTab(spec[0]);
                // The third cell is the index of the first entry on the current page, and
                // captureIconSheet reads and advances it.
                CosmeticScreen.sheetLayout = new int[]{columns, rows, 0};
                ClientTasks.setScreen(minecraft, new CosmeticScreen());
            });
            ClientTasks.schedule(PAUSE_TICKS, minecraft -> captureIconSheet(minecraft, spec[0]));
        }
        for (String[] hero : HERO_SPECS) {
            ClientTasks.schedule(4, minecraft -> {
                // Clears the sheet layout left by the last tab so the hero screens render without
                // it.
                CosmeticScreen.sheetLayout = null;
                applySettings(hero[2], hero[3]);
                CosmeticScreen.setTab("SETTINGS");
                // Only the first scale varies per hero, for example 28 for nemoo and -26 for
                // ember; the other four are the same for every hero.
                CosmeticScreen.layoutScales = new float[]{Float.parseFloat(hero[1]), 6.0f, 3.3f, 4.3f, 1.3f};
                ClientTasks.setScreen(minecraft, new CosmeticScreen());
            });
            ClientTasks.schedule(40, minecraft ->
                    ClientTasks.takeScreenshot(minecraft, "lormeren_hero_" + hero[0] + ".png"));
        }
        // Runs after every sheet and hero task, so sheetRows is complete when written; an
        // IOException is rethrown unchecked inside the task.
        ClientTasks.schedule(20, minecraft -> {
            CosmeticScreen.layoutScales = null;
            CosmeticConfig.getInstance().outfit = new PetLoadout();
            try {
                Files.createDirectories(outputDir);
                Files.write(outputDir.resolve("sheets.tsv"), sheetRows, StandardCharsets.UTF_8);
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
            PetRegistry.LOGGER.info("ICONS {} sheets", sheetRows.size());
            CosmeticScreen.sheetLayout = null;
            minecraft.stop();
        });
    }

    private static void exportSiteShots() {
        for (String[] site : SITE_SPECS) {
            // The WORLD turn value is never read; this shot is taken in the world with no screen
            // open.
            if (site[1].equals("WORLD")) {
                // Sets up a world scene instead of a screen: creative mode, a fixed time, and an
                // 81 by 81 grass platform at height 199 directly under the player, who is then
                // moved to height 200 with a fixed facing.
                ClientTasks.schedule(4, minecraft -> {
                    applySettings(site[3], site[4]);
                    ClientTasks.setScreen(minecraft, null);
                    CosmeticScreen.clickTarget = null;
                    ClientTasks.runCommand(minecraft, "gamemode creative @a");
                    ClientTasks.runCommand(minecraft, "time set 1000");
                    ClientTasks.runCommand(minecraft, "execute as @a at @s run fill ~-40 199 ~-40 ~40 199 ~40 minecraft:grass_block");
                    ClientTasks.runCommand(minecraft, "execute as @a at @s run tp @s ~ 200 ~ 200 6");
                    minecraft.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
                    minecraft.options.fov().set(50);
                    // Checking isHidden first makes the toggle hide the HUD only if it is showing,
                    // and the later restore works the same way in reverse.
                    if (!minecraft.gui.hud.isHidden()) {
                        minecraft.gui.hud.toggle();
                    }
                });
                ClientTasks.schedule(70, minecraft ->
                        ClientTasks.takeScreenshot(minecraft, "lormeren_site_" + site[0] + ".png"));
                // A second shot of the same scene from behind, before the camera, field of view
                // and HUD are restored.
                ClientTasks.schedule(2, minecraft -> minecraft.options.setCameraType(CameraType.THIRD_PERSON_BACK));
                ClientTasks.schedule(30, minecraft ->
                        ClientTasks.takeScreenshot(minecraft, "lormeren_site_" + site[0] + "_back.png"));
                ClientTasks.schedule(4, minecraft -> {
                    minecraft.options.setCameraType(CameraType.FIRST_PERSON);
                    minecraft.options.fov().set(70);
                    if (minecraft.gui.hud.isHidden()) {
                        minecraft.gui.hud.toggle();
                    }
                });
            } else {
                ClientTasks.schedule(4, minecraft -> {
                    applySettings(site[3], site[4]);
                    // Each screen shot gets the fixed point {-100, -100} and its own siteTurn,
                    // parsed from the turn column; both are cleared again by the closing task.
                    CosmeticScreen.clickTarget = NO_POSITION;
                    CosmeticScreen.siteTurn = Float.valueOf(site[2]);
                    CosmeticScreen.setTab(site[1]);
                    ClientTasks.setScreen(minecraft, new CosmeticScreen());
                });
                ClientTasks.schedule(34, minecraft ->
                        ClientTasks.takeScreenshot(minecraft, "lormeren_site_" + site[0] + ".png"));
            }
        }
        ClientTasks.schedule(10, minecraft -> {
            CosmeticScreen.clickTarget = null;
            CosmeticScreen.siteTurn = null;
            CosmeticConfig.getInstance().outfit = new PetLoadout();
            minecraft.stop();
        });
    }

    private static void captureIconSheet(Minecraft minecraft, String tab) {
        // The cast relies on the screen opened by the task scheduled just before; any other screen
        // throws ClassCastException.
        CosmeticScreen screen = (CosmeticScreen) minecraft.gui.screen();
        java.util.List<String> titles = screen.entryTitles();
        int[] grid = screen.gridSize();
        // Read once before any follow-up is scheduled, so the row and the next page both use this
        // page's start.
        int page = CosmeticScreen.sheetLayout[2];
        int perPage = grid[0] * grid[1];
        String fileName = "lormeren_icons_" + (sheetCount++) + ".png";
        // Each row holds the file name, GUI scale, the spec's columns and rows, the grid's actual
        // column count and half the screen height, then one title per entry on this page, with "-"
        // for a null title.
        StringBuilder row = new StringBuilder(fileName)
                .append('\t').append(minecraft.getWindow().getGuiScale())
                .append('\t').append(CosmeticScreen.sheetLayout[0])
                .append('\t').append(CosmeticScreen.sheetLayout[1])
                .append('\t').append(grid[0])
                .append('\t').append(screen.height / 2);
        for (int index = page; index < Math.min(titles.size(), page + perPage); index++) {
            row.append('\t').append(titles.get(index) == null ? "-" : titles.get(index));
        }
        sheetRows.add(row.toString());
        ClientTasks.takeScreenshot(minecraft, fileName);
        // With an 8 by 6 grid and 100 titles, pages start at 0, 48 and 96, the last row lists
        // indices 96 to 99, and 96 + 48 is not below 100, so paging stops after three sheets.
        if (page + perPage < titles.size()) {
            // The follow-up pages of a tab are queued through scheduleNext: first the page start
            // moves on, then after PAUSE_TICKS this method runs again for the same tab.
            ClientTasks.scheduleNext(2, next -> CosmeticScreen.sheetLayout[2] = page + perPage);
            ClientTasks.scheduleNext(PAUSE_TICKS, next -> captureIconSheet(next, tab));
        }
    }
}
