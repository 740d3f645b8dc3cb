/*
 * Tests the scripted modes against one launcher run in a temporary game directory: the catalog
 * writer's JSON, ClientTasks' tick schedule and screen guard, and the walk scenario's CSV log. All
 * tests share one Minecraft instance, started once. Before each test, ClientTasks' private static
 * state is put back to fixed values through reflection, so schedules and screens from one test do
 * not carry into the next. Ticks are driven by hand: each step runs one launcher tick and then
 * ClientTasks' own handler.
 */
package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scripted modes' parts: the catalog, ClientTasks' schedule and screen guard, the walk log. */
class ScriptedModesTest {
    @TempDir
    static Path gameDir;
    private static Minecraft mc;

    @BeforeAll
    static void start() {
        // Asks the launcher for zero ticks, so that all ticking is done by the tests through
        // tick().
        Main.run(new String[]{"--gameDir", gameDir.toString(), "--ticks", "0"});
        mc = Minecraft.getInstance();
    }

    /** ClientTasks as at the start of a run whose scenario is already built (none here). */
    @BeforeEach
    void resetTasks() throws ReflectiveOperationException {
        ((List<?>) field("scheduled").get(null)).clear();
        // The schedule test's tick numbers depend on these values: tick starting at -1 and
        // nextTick at 40 put the first action at tick 40.
        field("tick").set(null, -1);
        field("cursor").set(null, 0);
        field("nextTick").set(null, 40);
        field("scriptScreen").set(null, null);
        field("started").set(null, true);
    }

    /**
     * Opens a private static field of ClientTasks; callers pass null as the target because the
     * fields are static.
     */
    private static Field field(String name) throws ReflectiveOperationException {
        Field field = ClientTasks.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** One launcher tick with ClientTasks' tick handler, which only devshots runs register. */
    private static void tick() throws ReflectiveOperationException {
        // The launcher tick goes first, then ClientTasks' private static handler, invoked by
        // reflection with a null target.
        Main.tick(mc);
        Method onTick = ClientTasks.class.getDeclaredMethod("onClientTick", Minecraft.class);
        onTick.setAccessible(true);
        onTick.invoke(null, mc);
    }

    @Test
    void catalogOfASmallRegistryHoldsEachKindWithNamesAndRarities() throws Exception {
        // The small registry: the first pet and the first item of each slot.
        PetDefinition pet = CosmeticClientMod.getPets().get(0);
        // Cuts the pet registry down to one pet, and below each slot's list down to its first
        // entry, so the catalog's items can be listed in full.
        PetRegistry.clear();
        PetRegistry.register(pet);
        // Maps each expected catalog key, formed as kind/id, to its rarity's lowerName; the
        // feature/text entry has the rarity "feature".
        Map<String, String> expected = new HashMap<>(Map.of("pet/dino", CosmeticRarity.ofPet(pet).lowerName(),
                "feature/text", "feature"));
        for (PetLoadout.ItemSlot slot : PetLoadout.ItemSlot.values()) {
            List<CosmeticEntry> entries = CosmeticRegistry2.getCosmetics(slot);
            // Removes all but the first entry of the list the registry returns.
            entries.subList(1, entries.size()).clear();
            expected.put(slot.toKey() + "/" + entries.get(0).id(), CosmeticRarity.ofCosmetic(entries.get(0)).lowerName());
        }
        // Emotes are not trimmed, so every emote is expected.
        for (Emote emote : Emote.values()) expected.put("emote/" + emote.getId(), emote.rarity.lowerName());
        CatalogWriter.writeCatalog(gameDir.resolve("catalog.json"));

        JsonObject root = JsonParser.parseString(Files.readString(gameDir.resolve("catalog.json"))).getAsJsonObject();
        // All sixteen kinds must come in exactly this order, with emote, name, tag and feature
        // after the pet and item slots.
        assertEquals(List.of("pet", "pethat", "petaura", "wings", "cape", "back", "hat", "band", "balloon", "aura",
                "trail", "steps", "emote", "name", "tag", "feature"),
                root.getAsJsonArray("kinds").asList().stream().map(kind -> kind.getAsJsonObject().get("id").getAsString()).toList());
        Map<String, String> rarities = new HashMap<>();
        Map<String, String> names = new HashMap<>();
        // Each item gives its key, rarity and English name under "en"; comparing whole maps below
        // fails on any missing or extra key.
        for (JsonElement element : root.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            rarities.put(item.get("key").getAsString(), item.get("rarity").getAsString());
            names.put(item.get("key").getAsString(), item.get("en").getAsString());
        }
        assertEquals(expected, rarities);
        assertEquals("Dino", names.get("pet/dino"));
        assertEquals("Dragon", names.get("wings/dragon"));
        assertEquals("Wave", names.get("emote/wave"));
        assertEquals("Own text", names.get("feature/text"));
    }

    @Test
    void scheduleRunsAtItsDelaysInOrderAndScheduleNextGoesBehindTheRunningAction() throws Exception {
        List<String> ran = new ArrayList<>();
        // A one-element array so the lambdas can read the loop's current tick; each action records
        // its name with the tick it ran at.
        int[] now = {-1};
        ClientTasks.schedule(0, client -> ran.add("a@" + now[0]));
        ClientTasks.schedule(5, client -> {
            ran.add("b@" + now[0]);
            ClientTasks.scheduleNext(2, next -> ran.add("b1@" + now[0]));
            ClientTasks.scheduleNext(0, next -> ran.add("b2@" + now[0]));
        });
        ClientTasks.schedule(3, client -> ran.add("c@" + now[0]));
        // Traced: a runs at 40 and b 5 later at 45; b's scheduleNext calls go in before c, so b1
        // runs 2 later at 47 and b2 0 later also at 47, and c, 3 after b2, at 50.
        for (now[0] = 0; now[0] < 60; now[0]++) tick();
        // The first action waits for tick 40; each delay counts from the action before it.
        assertEquals(List.of("a@40", "b@45", "b1@47", "b2@47", "c@50"), ran);
    }

    @Test
    void aScreenSetBySomethingElseIsReplacedOnTheNextTick() throws Exception {
        Screen own = new Screen(Component.literal("own")) {};
        // Once a screen is held through ClientTasks.setScreen, a screen set straight on mc.gui is
        // swapped back on the next tick; with null held, the next tick clears it.
        ClientTasks.setScreen(mc, own);
        mc.gui.setScreen(new Screen(Component.literal("foreign")) {});
        tick();
        assertSame(own, mc.gui.screen());
        ClientTasks.setScreen(mc, null);
        mc.gui.setScreen(new Screen(Component.literal("foreign")) {});
        tick();
        assertNull(mc.gui.screen());
    }

    @Test
    void walkCsvHasItsHeaderAndARowPerLoggedTick() throws Exception {
        WalkScenarios.startScenario("dino");
        // Stops at 5000 ticks or as soon as the client stops running, whichever comes first.
        for (int i = 0; i < 5000 && mc.isRunning(); i++) tick();
        List<String> lines = Files.readAllLines(gameDir.resolve("lormeren_walk.csv"));
        assertEquals("segment,tick,player_x,player_y,player_z,pet_x,pet_y,pet_z,pet_yaw,walk_phase,walk_amount,"
                + "following,airborne,sky_light,buried", lines.get(0));
        // The segments log 2100 ticks in all, each numbered from 0 within its segment.
        assertEquals(2101, lines.size());
        // Each of the first 40 rows starts "stand,i": "stand," is six characters, so indexOf(',',
        // 6) finds the comma after the tick number, giving "stand,0" for the first row.
        for (int i = 0; i < 40; i++) assertEquals("stand," + i, lines.get(1 + i).substring(0, lines.get(1 + i).indexOf(',', 6)));
        // The last row, index 2100, must be the terrain segment's tick 479; 11 is the length of
        // "terrain,479".
        assertEquals("terrain,479", lines.get(2100).substring(0, 11));
    }
}
