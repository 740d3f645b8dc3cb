/*
 * Runs a scripted development session that drives the client through pet, trick, menu, world,
 * speech and update-banner scenes and saves screenshots, but only when the system property
 * lormeren.devshots is true. startDevShots picks a mode from environment variables. The catalog
 * and update-check modes act once the client has started and then stop it; every other mode
 * registers a per-tick hook. On the first tick that has a player, runScenario fills one shared
 * list of delayed actions, and onClientTick then works through that list with a cursor. All state
 * is static and shared by these methods, so it supports only one script run per process.
 */
package de.lormeren;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

/**
 * Dev-shots-Runner: ein Tick-Skript, das den Client durch die Szenen fahren laesst
 * (Pets, Tricks, Menue, Update-Banner) und dabei Screenshots aufnimmt.
 */
final class ClientTasks {
    /**
     * delay is the number of ticks to wait after the previous entry in the list has run, not an
     * absolute tick.
     */
    private record ScheduledAction(int delay, Consumer<Minecraft> action) {}

    private ClientTasks() {}

    /**
     * Yaw angles for the preview screen; the array index becomes the file-name suffix, so each pet
     * gets shots _0 to _3.
     */
    private static final float[] angles = {0, -60, 180, 60};

    /**
     * Entries are never removed; everything before cursor has already run.
     */
    private static final List<ScheduledAction> scheduled = new ArrayList<>();
    /**
     * Starts at -1 so the first increment in onClientTick yields 0.
     */
    private static int tick = -1;
    /**
     * Index of the next entry to run; while an action runs it already points one past that action.
     */
    private static int cursor = 0;
    /**
     * Counts the scheduleNext calls made by the currently running action and is reset to 0 before
     * each action runs.
     */
    private static int subStep = 0;
    /**
     * Tick at which the entry at cursor becomes due; the first entry runs at tick 40 and its own
     * delay is never read.
     */
    private static int nextTick = 40;
    /**
     * The screen the script last opened, where null means the plain world view; onClientTick
     * forces this screen back each tick.
     */
    private static Screen scriptScreen;
    /**
     * Makes sure runScenario builds the queue only once.
     */
    private static boolean started = false;

    /**
     * Registriert alle Dev-Shot-Modi.
     */
    static void startDevShots() {
        // Boolean.getBoolean is true only for the property text "true" (case-insensitive);
        // otherwise no hooks are registered at all.
        if (!Boolean.getBoolean("lormeren.devshots")) return;
        String catalogPath = System.getenv("LORMEREN_CATALOG");
        // The catalog mode takes precedence over every other mode and returns early, so no tick
        // hook runs.
        if (catalogPath != null) {
            ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
                CatalogWriter.writeCatalog(Path.of(catalogPath));
                client.stop();
            });
            return;
        }
        // This check comes before the "1" check; the exit happens while startDevShots is still
        // running, before any hook exists.
        if ("crash".equals(System.getenv("LORMEREN_UPDATE"))) {
            // simuliert einen Absturz direkt beim Start (vor CLIENT_STARTED)
            CosmeticClientMod.LOGGER.info("UPDATE going down at the start");
            System.exit(1);
        }
        // Blocks the started callback until the updater thread finishes, logs the version it
        // fetched, and stops.
        if ("1".equals(System.getenv("LORMEREN_UPDATE"))) {
            // nach dem Start auf den Updater warten, das Ergebnis loggen und beenden
            ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
                LormeRenUpdater.awaitUpdateThread();
                CosmeticClientMod.LOGGER.info("UPDATE fetched={}", LormeRenUpdater.getPendingVersion());
                client.stop();
            });
            return;
        }
        // Any other LORMEREN_UPDATE value, such as live, world, notice or updated, reaches this
        // line; runScenario reads it again later.
        ClientTickEvents.END_CLIENT_TICK.register(ClientTasks::onClientTick);
    }

    /**
     * Only builds the action queue; nothing runs until onClientTick consumes it. The modes are
     * checked in a fixed order and the first one that matches returns, except the compare mode,
     * which falls through into the pet loop.
     */
    private static void runScenario() {
        String only = System.getenv("LORMEREN_ONLY");
        // With LORMEREN_ONLY set, only the listed pet ids are shot. Close-ups, world scenes and
        // a reload pass are added, and the run ends after them. Without it, every pet is shot and
        // the script ends with the dragon, ghost and penguin follow scenes.
        List<String> selectedPets = only == null ? null : List.of(only.split(","));

        // Queued before any mode is chosen, so it is always the first entry, and every mode starts
        // with automatic tricks turned off.
        schedule(0, client -> CosmeticConfig.getInstance().outfit.autoTricks = false);

        String speech = System.getenv("LORMEREN_SPEECH");
        if (speech != null) { runSpeechScene(); return; }

        String walk = System.getenv("LORMEREN_WALK");
        if (walk != null) { WalkScenarios.startScenario(System.getenv("LORMEREN_WALK")); return; }

        String updateShot = System.getenv("LORMEREN_UPDATE");
        if ("live".equals(updateShot)) {
            // Live-Beleg gegen den Update-Server: bis zu LORMEREN_STAY Sekunden auf eine
            // gemeldete Version warten, dann Screenshot und Ende
            int stay = Integer.parseInt(System.getenv().getOrDefault("LORMEREN_STAY", "60"));
            schedule(40, client -> LormeRenUpdater.awaitUpdateThread());
            // When this action runs it is the last entry, so runLiveScene extends the queue with
            // scheduleNext, which inserts right after it.
            schedule(100, client -> {
                CosmeticClientMod.LOGGER.info("DEV STAYS for {} s", stay);
                runLiveScene(stay * 20);
            });
            return;
        }
        if ("world".equals(updateShot) || "notice".equals(updateShot) || "updated".equals(updateShot)) {
            // Update-Banner: Zustaende "notice" (gemeldete Version) und "updated", dazu das Menue
            schedule(0, client -> {
                // "world" leaves remoteVersion untouched, and only "updated" sets
                // localVersionRequested to true.
                if ("notice".equals(updateShot)) UpdateNotifier.remoteVersion = "9.9.9";
                UpdateNotifier.localVersionRequested = "updated".equals(updateShot);
            });
            schedule(40, client -> LormeRenUpdater.awaitUpdateThread());
            schedule(110, client -> takeScreenshot(client, "lormeren_update_notice.png"));
            // For "world" and "notice", the menu is also shot on two tabs before the client stops.
            if (!"updated".equals(updateShot)) {
                for (String tab : new String[]{"CAPES", "SETTINGS"}) {
                    // tab is a fresh variable on each pass, so each pair of lambdas captures its
                    // own tab name.
                    schedule(4, client -> {
                        CosmeticScreen.clickTarget = new int[]{-100, -100};
                        CosmeticScreen.setTab(tab);
                        setScreen(client, new CosmeticScreen());
                    });
                    // Locale.ROOT keeps the lower-casing independent of the system locale, which
                    // gives, for example, lormeren_update_menu_capes.png.
                    schedule(24, client -> takeScreenshot(client, "lormeren_update_menu_" + tab.toLowerCase(Locale.ROOT) + ".png"));
                }
                // Resets clickTarget and closes the menu before the version is logged.
                schedule(2, client -> {
                    CosmeticScreen.clickTarget = null;
                    setScreen(client, null);
                });
            }
            schedule(10, client -> CosmeticClientMod.LOGGER.info("UPDATE fetched={} told={}",
                    LormeRenUpdater.getPendingVersion(), UpdateNotifier.getLatestVersion()));
            schedule(5, Minecraft::stop);
            return;
        }

        String iconsOut = System.getenv("LORMEREN_ICONS");
        // Called right away while the queue is being built, not from a scheduled action.
        if (iconsOut != null) { CosmeticIconExporter.exportIcons(Path.of(System.getenv("LORMEREN_ICONS"))); return; }

        String syncScenario = System.getenv("LORMEREN_SYNC");
        if (syncScenario != null) { CosmeticSyncTest.runSyncScenario(); return; }

        String showOut = System.getenv("LORMEREN_PETS");
        if (showOut != null) { CosmeticCapture.capturePets(System.getenv("LORMEREN_PETS")); return; }

        String emotesOut = System.getenv("LORMEREN_EMOTES");
        if (emotesOut != null) { CosmeticCapture.captureEmotes(System.getenv("LORMEREN_EMOTES")); return; }

        String showcaseOut = System.getenv("LORMEREN_SHOW");
        if (showcaseOut != null) { CosmeticCapture.captureCosmeticShots(System.getenv("LORMEREN_SHOW")); return; }

        String fullCosOut = System.getenv("LORMEREN_COSMETICS");
        if (fullCosOut != null) { CosmeticCapture.captureAllCosmetics(); return; }

        String wingsOut = System.getenv("LORMEREN_WINGS");
        if (wingsOut != null) { ShotScript.runWingSequence(System.getenv("LORMEREN_WINGS")); return; }

        String cutsOut = System.getenv("LORMEREN_CUTS");
        if (cutsOut != null) { ShowcaseCapture.renderCutScenes(System.getenv("LORMEREN_CUTS")); return; }

        String capesOut = System.getenv("LORMEREN_CAPES");
        if (capesOut != null) { ShowcaseCapture.renderCapes(System.getenv("LORMEREN_CAPES")); return; }

        String capeOut = System.getenv("LORMEREN_CAPE");
        if (capeOut != null) { ShowcaseCapture.renderClothWalk(System.getenv("LORMEREN_CAPE")); return; }

        String menuOut = System.getenv("LORMEREN_MENU");
        if (menuOut != null) { MenuScenarios.runScenarios(); return; }

        String compare = System.getenv("LORMEREN_COMPARE");
        // No return here: the comparisons are queued first and the normal pet loop follows. Each
        // entry is "a:b"; an entry without a colon fails with ArrayIndexOutOfBoundsException when
        // its action runs.
        if (compare != null) {
            for (String pair : compare.split(",")) {
                String[] petIds = pair.split(":");
                schedule(0, client -> PetComparer.comparePets(petIds[0], petIds[1]));
            }
        }

        for (PetDefinition pet : CosmeticClientMod.getPets()) {
            if (selectedPets != null && !selectedPets.contains(pet.id())) {
                continue;
            }

            // Close-ups are shot only when LORMEREN_ONLY is set; for those pets the four zoom
            // shots come before the four normal shots.
            if (selectedPets != null) for (int j = 0; j < angles.length; j++) {
                float angle = angles[j];
                String zoomName = "lormeren_" + pet.id() + "_zoom_" + j + ".png";
                schedule(0, client -> {
                    CosmeticConfig.getInstance().outfit.petType = pet.id();
                    setScreen(client, new PetPreviewScreen(angle, true));
                });
                // The 10-tick wait gives the new preview screen time to render before the capture.
                schedule(10, client -> takeScreenshot(client, zoomName));
            }

            for (int i = 0; i < angles.length; i++) {
                float angle = angles[i];
                String shotName = "lormeren_" + pet.id() + "_" + i + ".png";
                schedule(0, client -> {
                    CosmeticConfig.getInstance().outfit.petType = pet.id();
                    setScreen(client, new PetPreviewScreen(angle));
                });
                schedule(10, client -> takeScreenshot(client, shotName));
            }

            for (PetEmote trick : pet.tricks()) {
                // EAT und BOOM bekommen mehrere Momente, alle anderen Tricks einen
                float[] fractions = trick == PetEmote.EAT ? new float[]{0.2f, 0.4f, 0.5f, 0.7f}
                        : trick == PetEmote.BOOM ? new float[]{0.35f, 0.7f, 0.8f, 0.93f}
                        : new float[]{0.4f};
                schedule(2, client -> setScreen(client, new PetPreviewScreen(-60)));
                // Tracks the offset, from the startMove action, of the last queued shot, because
                // every schedule delay is relative to the previous entry.
                int fired = 0;
                schedule(4, client -> CosmeticRenderer.getLocalData().animator.startMove(pet, trick));
                for (float fraction : fractions) {
                    String trickShot = "lormeren_" + pet.id() + "_trick_" + trick.id()
                            + (fractions.length > 1 ? "_" + Math.round(fraction * 100) : "") + ".png";
                    int moment = Math.round(trick.duration * fraction);
                    // In the EAT example above, the queued delays are 8, 8, 4 and 8.
                    schedule(moment - fired, client -> takeScreenshot(client, trickShot));
                    fired = moment;
                }
                // An empty action used as a pause so the trick can finish: 40 - 28 + 5 = 17 more
                // ticks in the EAT example.
                schedule(trick.duration - fired + 5, c -> {});
            }
        }

        // Selected-pets mode: a menu shot, a world scene for each known pet, then a pet reload and
        // a second preview of each selected id, and then the client stops.
        if (selectedPets != null) {
            schedule(2, client -> setScreen(client, new CosmeticScreen()));
            schedule(20, client -> takeScreenshot(client, "lormeren_menu.png"));

            for (String petId : selectedPets) {
                // Unknown ids are skipped because runWorldScene dereferences the registry result;
                // the reload pass below does not skip them.
                if (PetRegistry.getPet(petId) == null) continue;
                runWorldScene(petId);
            }

            // Zum Schluss Pets neu laden und die gewaehlten noch einmal aufnehmen
            schedule(5, client -> { setScreen(client, null); CosmeticClientMod.reloadPets(); });
            for (String petId : selectedPets) {
                schedule(2, client -> {
                    CosmeticConfig.getInstance().outfit.petType = petId;
                    setScreen(client, new PetPreviewScreen(-60, true));
                });
                schedule(10, client -> takeScreenshot(client, "lormeren_" + petId + "_reloaded.png"));
            }
            schedule(20, Minecraft::stop);
            return;
        }

        // Default tail, reached only without LORMEREN_ONLY: a menu shot, then world follow scenes
        // with the dragon, ghost and penguin.
        schedule(2, client -> {
            CosmeticConfig.getInstance().outfit.petType = "dragon";
            setScreen(client, new CosmeticScreen());
        });
        schedule(20, client -> takeScreenshot(client, "lormeren_menu.png"));

        // Menue zu, Kamera hinter den Spieler, Spieler auf die Oberflaeche
        schedule(5, client -> {
            setScreen(client, null);
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Puts each player on the surface at their column, facing yaw 0 and pitch 10.
            runCommand(client, "execute as @a at @s positioned over world_surface run tp @s ~ ~ ~ 0 10");
        });

        // Drache: Idle, dann mehrere Emotes nacheinander
        schedule(60, client -> takeScreenshot(client, "lormeren_follow_dragon_idle.png"));
        for (String command : new String[]{"fire", "roar", "loop", "dash"}) {
            PetEmote emote = PetEmote.fromName(command);
            schedule(10, client -> CosmeticRenderer.getLocalData().animator.startMove(PetRegistry.getPet("dragon"), emote));
            // Each emote waits 10 ticks, starts, is shot at 45% of its duration (for example 18
            // ticks when the duration is 40), and then waits the full duration.
            schedule(Math.round(emote.duration * 0.45f), client -> takeScreenshot(client, "lormeren_follow_dragon_" + command + ".png"));
            schedule(emote.duration, c -> {});
        }

        // Laufbewegung per Teleport in kleinen Schritten
        for (int i = 0; i < 30; i++) {
            schedule(1, client -> runCommand(client, "execute as @a at @s positioned ^ ^ ^0.4 positioned over motion_blocking_no_leaves run tp @s ~ ~ ~"));
        }
        // A delay of 0 takes this shot in the same tick as the last step.
        schedule(0, client -> takeScreenshot(client, "lormeren_follow_dragon_moving.png"));

        // Ego-Perspektive
        schedule(60, client -> {
            client.options.setCameraType(CameraType.FIRST_PERSON);
            // Turns the player 180 degrees so the pet comes into view from first person; the ghost
            // step below turns back by -180.
            runCommand(client, "execute as @a at @s run tp @s ~ ~ ~ ~180 15");
        });
        schedule(30, client -> takeScreenshot(client, "lormeren_follow_dragon_firstperson.png"));

        // Gespenst: Idle und Loop
        schedule(5, client -> {
            CosmeticConfig.getInstance().outfit.petType = "ghost";
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            runCommand(client, "execute as @a at @s run tp @s ~ ~ ~ ~-180 10");
        });
        schedule(60, client -> takeScreenshot(client, "lormeren_follow_ghost_idle.png"));
        schedule(5, client -> CosmeticRenderer.getLocalData().animator.startMove(PetRegistry.getPet("ghost"), PetEmote.LOOP));
        schedule(25, client -> takeScreenshot(client, "lormeren_follow_ghost_loop.png"));

        // Pinguin auf der Schulter watschelt
        schedule(40, client -> CosmeticConfig.getInstance().outfit.petType = "penguin");
        schedule(5, client -> CosmeticRenderer.getLocalData().animator.startMove(PetRegistry.getPet("penguin"), PetEmote.WADDLE));
        schedule(20, client -> takeScreenshot(client, "lormeren_shoulder_penguin_waddle.png"));

        schedule(20, Minecraft::stop);
    }

    /**
     * Weltkamera-Photos fuer ein Tier: Idle und Fressen von hinten, von vorn,
     * in Bewegung und aus der Ego-Sicht — bei Tag und bei Nacht.
     */
    private static void runWorldScene(String petId) {
        schedule(5, client -> {
            setScreen(client, null);
            CosmeticConfig.getInstance().outfit.petType = petId;
            runCommand(client, "time set noon");
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            runCommand(client, "execute as @a at @s positioned over world_surface run tp @s ~ ~ ~ 0 10");
        });
        schedule(60, client -> takeScreenshot(client, "lormeren_world_" + petId + "_idle.png"));
        // Non-null is guaranteed by the check before the only call.
        if (PetRegistry.getPet(petId).tricks().contains(PetEmote.EAT)) {
            // Fressen, nur wenn das Tier den Trick kann
            schedule(5, client -> CosmeticRenderer.getLocalData().animator.startMove(PetRegistry.getPet(petId), PetEmote.EAT));
            // The shot is taken at 30% of the EAT duration, and then the full duration is waited
            // out.
            schedule(Math.round(PetEmote.EAT.duration * 0.3f),
                    client -> takeScreenshot(client, "lormeren_world_" + petId + "_eat.png"));
            schedule(PetEmote.EAT.duration, c -> {});
        }
        // von vorn
        schedule(5, client -> client.options.setCameraType(CameraType.THIRD_PERSON_FRONT));
        schedule(30, client -> takeScreenshot(client, "lormeren_world_" + petId + "_front.png"));
        schedule(5, client -> client.options.setCameraType(CameraType.THIRD_PERSON_BACK));
        // Bewegung von hinten
        for (int i = 0; i < 30; i++) {
            schedule(1, client -> runCommand(client,
                    "execute as @a at @s positioned ^ ^ ^0.3 positioned over motion_blocking_no_leaves run tp @s ~ ~ ~"));
        }
        schedule(0, client -> takeScreenshot(client, "lormeren_world_" + petId + "_moving.png"));
        // dieselbe Bewegung von vorn
        schedule(5, client -> client.options.setCameraType(CameraType.THIRD_PERSON_FRONT));
        for (int i = 0; i < 20; i++) {
            schedule(1, client -> runCommand(client,
                    "execute as @a at @s positioned ^ ^ ^0.25 positioned over motion_blocking_no_leaves run tp @s ~ ~ ~"));
        }
        schedule(0, client -> takeScreenshot(client, "lormeren_world_" + petId + "_moving_front.png"));
        schedule(5, client -> client.options.setCameraType(CameraType.THIRD_PERSON_BACK));
        // Ego-Sicht
        schedule(60, client -> {
            client.options.setCameraType(CameraType.FIRST_PERSON);
            runCommand(client, "execute as @a at @s run tp @s ~ ~ ~ ~180 15");
        });
        schedule(30, client -> takeScreenshot(client, "lormeren_world_" + petId + "_firstperson.png"));
        // Nacht
        schedule(10, client -> runCommand(client, "time set midnight"));
        schedule(30, client -> takeScreenshot(client, "lormeren_world_" + petId + "_night.png"));
    }

    /**
     * Script code must open screens through this method; a screen opened directly on client.gui
     * would be replaced on the next tick.
     */
    static void setScreen(Minecraft client, Screen screen) {
        scriptScreen = screen;
        client.gui.setScreen(screen);
    }

    /**
     * Sprech-Szene: wenig Leben, Level-Aufstiege, Tod und zweiter Tod.
     */
    private static void runSpeechScene() {
        schedule(5, client -> {
            CosmeticConfig.getInstance().outfit.petType = "dino";
            CosmeticConfig.getInstance().speech = true;
            setScreen(client, null);
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            runCommand(client, "gamemode survival @a");
            runCommand(client, "xp set @a 3 levels");
            runCommand(client, "execute as @a at @s positioned over world_surface run tp @s ~ ~ ~ 0 10");
        });
        // Deals damage to bring the player to low health, and waits 15 ticks before the shot.
        schedule(60, client -> runCommand(client, "damage @p 15"));
        schedule(15, client -> takeScreenshot(client, "lormeren_say_low_health.png"));
        schedule(100, client -> runCommand(client, "effect give @a instant_health 1 3"));
        schedule(10, client -> runCommand(client, "xp add @a 1 levels"));
        schedule(15, client -> takeScreenshot(client, "lormeren_say_level_up.png"));
        // Level-Aufstieg aus der Ego-Sicht
        schedule(90, client -> {
            client.options.setCameraType(CameraType.FIRST_PERSON);
            runCommand(client, "xp add @a 1 levels");
        });
        schedule(15, client -> takeScreenshot(client, "lormeren_say_level_up_firstperson.png"));
        schedule(90, client -> {
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            CosmeticConfig.getInstance().outfit.petType = "dragon";
            runCommand(client, "xp set @a 9 levels");
        });
        schedule(60, client -> runCommand(client, "xp add @a 1 levels")); // Meilenstein bei 10
        schedule(15, client -> takeScreenshot(client, "lormeren_say_level_milestone.png"));
        // Tod, Respawn, zweiter Tod
        schedule(90, client -> runCommand(client, "kill @a"));
        // While scriptScreen is null, the tick hook closes the death screen, so the respawn is
        // requested directly.
        schedule(20, client -> client.player.respawn());
        schedule(45, client -> takeScreenshot(client, "lormeren_say_death.png"));
        schedule(90, client -> runCommand(client, "kill @a"));
        schedule(20, client -> client.player.respawn());
        schedule(45, client -> takeScreenshot(client, "lormeren_say_death_again.png"));
        schedule(20, Minecraft::stop);
    }

    /**
     * Appends to the end of the queue; afterTicks counts from when the previous entry in the list
     * ran.
     */
    static void schedule(int afterTicks, Consumer<Minecraft> action) {
        scheduled.add(new ScheduledAction(afterTicks, action));
    }

    /**
     * Wartet, bis der Updater eine Version meldet oder die Zeit abgelaufen ist,
     * und nimmt dann das Update-Banner auf.
     */
    private static void runLiveScene(int remaining) {
        if (remaining > 0 && LormeRenUpdater.getPendingVersion() == null) {
            // in 10-Tick-Schritten erneut pruefen
            scheduleNext(10, client -> runLiveScene(remaining - 10));
            return;
        }
        // The three scheduleNext calls get subSteps 0, 1 and 2, so they run in the order written.
        scheduleNext(40, client -> takeScreenshot(client, "lormeren_update_live.png"));
        scheduleNext(10, client -> CosmeticClientMod.LOGGER.info("UPDATE fetched={} told={}",
                LormeRenUpdater.getPendingVersion(), UpdateNotifier.getLatestVersion()));
        scheduleNext(5, Minecraft::stop);
    }

    /**
     * Fuegt eine Aktion direkt hinter der gerade laufenden ein, also VOR dem bereits
     * eingeplanten Rest; subStep haelt die Reihenfolge mehrerer solcher Aufrufe.
     */
    static void scheduleNext(int afterTicks, Consumer<Minecraft> action) {
        scheduled.add(cursor + subStep++, new ScheduledAction(afterTicks, action));
    }

    /**
     * The tick counter advances only while a player exists, so every scheduled delay counts from
     * the moment the world is loaded.
     */
    private static void onClientTick(Minecraft client) {
        if (client.player == null) return;
        if (!started) {
            started = true;
            runScenario();
        }

        client.options.pauseOnLostFocus = false; // Spiel darf unfokussiert weiterlaufen

        // Fremd geoeffnete Screens durch den zuletzt selbst gesetzten ersetzen
        Screen screen = client.gui.screen();
        // With scriptScreen null, any screen the game opens, such as the pause or death screen, is
        // closed again.
        if (screen != null && screen != scriptScreen) client.gui.setScreen(scriptScreen);

        tick++;
        // One-time setup at tick 20, before the first action at tick 40.
        if (tick == 20) {
            runCommand(client, "time set noon");
            runCommand(client, "weather clear");
            runCommand(client, "gamerule send_command_feedback false");
        }

        // Runs every action that is due. After each one, nextTick comes from the following entry's
        // delay: a delay of 0 runs in the same tick and a positive delay stops the loop. For
        // example, with delays [x, 0, 10], the first two entries run at tick 40 and the third at
        // tick 50.
        while (cursor < scheduled.size() && tick >= nextTick) {
            ScheduledAction next = scheduled.get(cursor++);
            subStep = 0;
            next.action().accept(client);
            // Once the queue is exhausted, nextTick is left as it is and the loop does nothing
            // more.
            if (cursor < scheduled.size()) {
                nextTick = tick + scheduled.get(cursor).delay;
                if (scheduled.get(cursor).delay > 0) break;
            }
        }
    }

    /**
     * The command is handed to the integrated server's task queue, so it runs on the server thread
     * and not inside this call; without a single-player server, nothing happens.
     */
    static void runCommand(Minecraft client, String command) {
        IntegratedServer server = client.getSingleplayerServer();
        if (server != null) {
            server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
        }
    }

    static void takeScreenshot(Minecraft client, String fileName) {
        // Saves the main render target under the given file name in the game directory, and logs
        // the resulting chat message through the callback.
        Screenshot.grab(client.gameDirectory, fileName, client.gameRenderer.mainRenderTarget(), 1, component -> {
            CosmeticClientMod.LOGGER.info("Dev screenshot: {}", component.getString());
        });
    }

    /**
     * Large, centered preview for development screenshots.
     */
    private static final class PetPreviewScreen extends Screen {
        private final float angle;
        private final boolean closeUp;

        PetPreviewScreen(float angle) {
            this(angle, false);
        }

        PetPreviewScreen(float angle, boolean closeUp) {
            super(Component.literal("Pet preview"));
            this.angle = angle;
            this.closeUp = closeUp;
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
            super.extractRenderState(context, mouseX, mouseY, delta);
            if (minecraft.player == null) return;
            int size = (int) (height / (closeUp ? 1.3f : 2.6f));
            EntityPreview.drawEntity(context, 0, 0, width, height, size, closeUp ? 2.2f : 2.0f, angle, 0f, minecraft.player, true);
        }

        /**
         * Returning false keeps the integrated game running while this screen is open, so
         * animations and queued commands keep advancing.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }
}
