/*
 * Drives CosmeticScreen through scripted menu runs that set up config state, simulate clicks,
 * scrolls and typing, save PNG screenshots and finally stop the client. runScenarios picks one of
 * three sequences by the LORMEREN_MENU variable, and each sequence only queues lambdas with
 * ClientTasks.schedule, so all real work happens later, in queue order. The tasks share static
 * state (CosmeticScreen.clickTarget, its tab and search, and the CosmeticConfig singleton), and
 * each assumes the screen opened or changed by earlier tasks. The input helpers find widgets among
 * the current screen's children, by translated label or by widgetKey class name, and send events
 * scaled by CosmeticScreen.pixelScale. StepCycleScreen draws one pet's walk cycle for the step
 * screenshots.
 */
package de.lormeren;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.InputType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/** Scripted menu runs that drive {@link CosmeticScreen} and take screenshots. */
final class MenuScenarios {
    /** Click target that points nowhere. */
    private static final int[] NO_TARGET = {-1, -1};

    private MenuScenarios() {}

    /** The LORMEREN_MENU behaviors specific to the menu screen. */
    static void runScenarios() {
        // Only the exact, case-sensitive values "quick" and "colorback" pick the short runs. Any
        // other value falls through to the full run below. That run queues every task before
        // returning, so nothing in it runs until ClientTasks works through the queue.
        if ("quick".equals(System.getenv("LORMEREN_MENU"))) {
            runQuick();
            return;
        }
        if ("colorback".equals(System.getenv("LORMEREN_MENU"))) {
            runColorBack();
            return;
        }

        // The first task resets shared state: a new outfit with the dragon pet, every saved-outfit
        // slot set to null so that the later save and wear clicks start from empty slots, and no
        // click target. setTab is called before the screen is constructed, the same order every
        // screen opening in this class uses.
        ClientTasks.schedule(5, minecraft -> {
            CosmeticConfig config = CosmeticConfig.getInstance();
            config.outfit = new PetLoadout();
            config.outfit.petType = "dragon";
            Arrays.fill(config.saved, null);
            CosmeticScreen.clickTarget = NO_TARGET;
            CosmeticScreen.setTab("PETS");
            ClientTasks.setScreen(minecraft, new CosmeticScreen());
        });
        ClientTasks.schedule(25, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu.png"));

        // Aim at the fox button.
        ClientTasks.schedule(1, minecraft -> aimAt(minecraft, "lormeren.pet.fox"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_hover.png"));

        // Click the fox button.
        ClientTasks.schedule(1, minecraft -> {
            clickLabel(minecraft, "lormeren.pet.fox");
            // The aimAt task above left the target on the fox button. Resetting it right after the
            // click means the next screenshot is taken with no target set.
            CosmeticScreen.clickTarget = NO_TARGET;
        });
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_fox.png"));

        // Click the slider, the hue bar and the shade square, pick a swatch of the
        // second color, then type a name.
        ClientTasks.schedule(1, minecraft -> {
            // The order matters inside this task. The slider, hue bar and shade square are pressed
            // while the first color is selected, and only the color2 click switches the swatch
            // press that follows to the second color. Indexes are zero-based: Swatch 4 is the
            // fifth Swatch among the children and EditBox 1 the second EditBox.
            clickFraction(minecraft, findWidget(minecraft, "Slider"), 0.9f, 0.5f);
            clickFraction(minecraft, findWidget(minecraft, "HueBar"), 0.5f, 0.6f);
            clickFraction(minecraft, findWidget(minecraft, "ShadeSquare"), 0.8f, 0.15f);
            clickLabel(minecraft, "lormeren.option.color2");
            clickFraction(minecraft, findNthWidget(minecraft, "Swatch", 4), 0.5f, 0.5f);
            clickFraction(minecraft, findNthWidget(minecraft, "EditBox", 1), 0.5f, 0.5f);
            // The characters go to the screen's charTyped, so they reach whichever child the
            // EditBox click above left focused, not the box directly.
            for (char c : "Foxy".toCharArray()) {
                minecraft.gui.screen().charTyped(new CharacterEvent(c));
            }
        });
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_fox_changed.png"));

        // The view tabs.
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.view.walk"));
        ClientTasks.schedule(12, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_walk.png"));
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.view.player"));
        ClientTasks.schedule(12, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_player.png"));
        ClientTasks.schedule(1, minecraft -> {
            clickLabel(minecraft, "lormeren.view.pet");
            clickLabel(minecraft, "lormeren.pet.none");
        });
        ClientTasks.schedule(12, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_none.png"));

        // Scroll with the mouse over the dino button.
        ClientTasks.schedule(1, minecraft -> {
            // The dino button is looked up by its translated label. The wheel event is sent 5 menu
            // pixels in from its top-left corner, converted by toGuiPixels, with -50 as the
            // vertical amount.
            var dino = findButton(minecraft, Component.translatable("lormeren.pet.dino").getString());
            minecraft.gui.screen().mouseScrolled(
                    toGuiPixels(dino.getX() + 5), toGuiPixels(dino.getY() + 5), 0.0, -50.0);
        });
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_scrolled.png"));

        // Click the last pet of the list.
        ClientTasks.schedule(1, minecraft -> clickNthWidgetNamed(minecraft,
                CosmeticClientMod.getPets().getLast().displayName().getString(), 0));
        ClientTasks.schedule(12, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_last.png"));
        // The task before this clicks the last entry of CosmeticClientMod.getPets() by its display
        // name. This one then sets the robot pet straight in the config, without any click in the
        // menu.
        ClientTasks.schedule(1, minecraft -> CosmeticConfig.getInstance().setPet("robot"));

        ClientTasks.schedule(2, minecraft -> clickLabel(minecraft, "lormeren.tab.tricks"));
        ClientTasks.schedule(12, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_tricks.png"));
        ClientTasks.schedule(1, minecraft -> {
            // Clicks on the dance and wave buttons, using the instances found here.
            var dance = findButton(minecraft, Component.translatable("lormeren.trick.dance").getString());
            // All four clicks and the final target use coordinates read from the dance and wave
            // widgets found at the start of this task. They stay fixed even if an earlier click
            // changes the screen's children. Dance is pressed 20 and 6 pixels in from its right
            // edge, wave 20 in from its right edge, then dance 20 in from its left edge, and the
            // target stays on dance's right-hand point.
            clickAt(minecraft, dance.getRight() - 20, dance.getY() + 5);
            clickAt(minecraft, dance.getRight() - 6, dance.getY() + 5);
            var wave = findButton(minecraft, Component.translatable("lormeren.trick.wave").getString());
            clickAt(minecraft, wave.getRight() - 20, wave.getY() + 5);
            clickAt(minecraft, dance.getX() + 20, dance.getY() + 5);
            CosmeticScreen.clickTarget = new int[]{dance.getRight() - 6, dance.getY() + 5};
        });
        // The screenshot delay is 40% of the dance duration, rounded: a duration of 50 gives 20.
        // The target is cleared one full duration after that.
        ClientTasks.schedule(Math.round(PetEmote.DANCE.duration * 0.4f),
                minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_trick.png"));
        ClientTasks.schedule(PetEmote.DANCE.duration, minecraft -> CosmeticScreen.clickTarget = NO_TARGET);

        // Wings: none picked, then ember.
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.tab.wings"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_wings_none.png"));
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.wings.ember"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_wings.png"));
        // Swatches of both colors, then the two sliders.
        ClientTasks.schedule(1, minecraft -> {
            // Swatch 7 is pressed for the first color, and after the color2 switch Swatch 10 is
            // pressed for the second. The first Slider is pressed at fx 1.0, which clickFraction
            // maps to its last pixel column, and the second Slider at 0.9.
            clickFraction(minecraft, findNthWidget(minecraft, "Swatch", 7), 0.5f, 0.5f);
            clickLabel(minecraft, "lormeren.option.color2");
            clickFraction(minecraft, findNthWidget(minecraft, "Swatch", 10), 0.5f, 0.5f);
            clickFraction(minecraft, findWidget(minecraft, "Slider"), 1.0f, 0.5f);
            clickFraction(minecraft, findNthWidget(minecraft, "Slider", 1), 0.9f, 0.5f);
        });
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_wings_changed.png"));
        ClientTasks.schedule(1, minecraft -> aimAt(minecraft, "lormeren.wings.dragon"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_wings_hover.png"));
        ClientTasks.schedule(1, minecraft -> CosmeticScreen.clickTarget = NO_TARGET);

        // Three screenshots of the wings in motion, three ticks apart.
        for (int frame = 0; frame < 3; frame++) {
            // frame is copied to f because a lambda can capture only effectively final locals.
            // Each task then writes its own file, with 0, 1 or 2 in the name.
            final int f = frame;
            ClientTasks.schedule(3, minecraft -> ClientTasks.takeScreenshot(
                    minecraft, "lormeren_menu_wings_motion_" + f + ".png"));
        }
        // Page through the wing cards, with a screenshot right after each scroll and one a bit later.
        for (int page = 0; page < 4; page++) {
            final int pageIdx = page;
            // Pages 0 to 2 scroll the middle card by -4 each, and page 3 by -50. Each page gets
            // one screenshot right after the scroll and one a few ticks later.
            ClientTasks.schedule(1, minecraft -> scrollCardMiddle(minecraft, pageIdx < 3 ? -4.0 : -50.0));
            ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(
                    minecraft, "lormeren_menu_wings_page_" + pageIdx + ".png"));
            ClientTasks.schedule(3, minecraft -> ClientTasks.takeScreenshot(
                    minecraft, "lormeren_menu_wings_page_" + pageIdx + "_later.png"));
        }
        ClientTasks.schedule(1, minecraft -> scrollCardMiddle(minecraft, 50.0)); // back to the top
        // After the scroll back up, the dragon wings are picked by label, then chroma is clicked
        // without a screenshot of its own.
        ClientTasks.schedule(12, minecraft -> clickLabel(minecraft, "lormeren.wings.dragon"));
        ClientTasks.schedule(20, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_wings_dragon.png"));
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.wings.chroma"));

        // Capes.
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.tab.capes"));
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.cape.turtle"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_capes.png"));
        // Scroll with the mouse over the turtle cape button.
        ClientTasks.schedule(1, minecraft -> {
            var turtle = findButton(minecraft, Component.translatable("lormeren.cape.turtle").getString());
            minecraft.gui.screen().mouseScrolled(
                    toGuiPixels(turtle.getX() + 5), toGuiPixels(turtle.getY() + 5), 0.0, -50.0);
        });
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_capes_scrolled.png"));
        // selectCosmetic sets the cape in the config and opens a fresh screen on CAPES, so no
        // button lookup is involved for these four capes.
        ClientTasks.schedule(1, minecraft -> selectCosmetic(minecraft, PetLoadout.ItemSlot.CAPE, "rainbow", "CAPES"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_capes_fixed.png"));
        ClientTasks.schedule(1, minecraft -> selectCosmetic(minecraft, PetLoadout.ItemSlot.CAPE, "matrix", "CAPES"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_capes_animated.png"));
        ClientTasks.schedule(1, minecraft -> selectCosmetic(minecraft, PetLoadout.ItemSlot.CAPE, "pool", "CAPES"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_capes_hq.png"));
        // Text cape: pick the cut, then type the text.
        ClientTasks.schedule(1, minecraft -> selectCosmetic(minecraft, PetLoadout.ItemSlot.CAPE, "banner", "CAPES"));
        // A few ticks after the banner screen opens, the swallow cut is clicked, the second
        // EditBox is focused and the text is typed. The target is then left on the bat cut button
        // until the task at 186 clears it.
        ClientTasks.schedule(3, minecraft -> {
            clickLabel(minecraft, "lormeren.cut.swallow");
            clickFraction(minecraft, findNthWidget(minecraft, "EditBox", 1), 0.5f, 0.5f);
            for (char c : "raid ez".toCharArray()) {
                minecraft.gui.screen().charTyped(new CharacterEvent(c));
            }
            aimAt(minecraft, "lormeren.cut.bat");
        });
        ClientTasks.schedule(25, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_capes_text.png"));
        ClientTasks.schedule(1, minecraft -> CosmeticScreen.clickTarget = NO_TARGET);

        // Hats.
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.tab.hats"));
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.hat.wizard_hat"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_hats.png"));

        // Auras: orbit, then storm.
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.tab.auras"));
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.aura.orbit"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_auras.png"));
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.aura.storm"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_auras_storm.png"));

        // Trails.
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.tab.trails"));
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.trail.rainbow"));
        ClientTasks.schedule(25, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_trails.png"));
        ClientTasks.schedule(45, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_trails_turned.png"));

        // Settings: the outfit controls.
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.tab.settings"));
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_settings.png"));
        ClientTasks.schedule(1, minecraft -> {
            // The save buttons share one label, so clickNthLabel tells them apart by their order
            // among the children: index 0 saves the current outfit, then after the random click
            // index 1 saves the new one.
            clickNthLabel(minecraft, "lormeren.outfit.save", 0);
            clickLabel(minecraft, "lormeren.outfit.random");
            clickNthLabel(minecraft, "lormeren.outfit.save", 1);
            aimAt(minecraft, "lormeren.option.follow");
        });
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_settings_random.png"));
        ClientTasks.schedule(1, minecraft -> {
            CosmeticScreen.clickTarget = NO_TARGET;
            // The target is cleared first, then the first wear button is clicked, the left side is
            // picked and follow is clicked.
            clickNthLabel(minecraft, "lormeren.outfit.wear", 0);
            clickLabel(minecraft, "lormeren.side.left");
            clickLabel(minecraft, "lormeren.option.follow");
        });
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_settings_worn.png"));
        ClientTasks.schedule(1, minecraft -> {
            clickLabel(minecraft, "lormeren.outfit.clear");
            clickLabel(minecraft, "lormeren.side.right");
            clickLabel(minecraft, "lormeren.option.follow");
        });
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_settings_cleared.png"));

        // Keyboard navigation.
        ClientTasks.schedule(1, minecraft -> clickLabel(minecraft, "lormeren.tab.pets"));
        ClientTasks.schedule(2, minecraft -> {
            // The input type is set to keyboard before any key is sent. The 13 Tab presses then
            // move focus through the screen's tab order, and the arrow keys and Enter act on
            // whatever element has focus after the last Tab.
            minecraft.setLastInputType(InputType.KEYBOARD_TAB);
            for (int i = 0; i < 13; i++) {
                minecraft.gui.screen().keyPressed(new KeyEvent(258, 0, 0)); // Tab
            }
            // Right and down arrows, then Enter.
            for (int key : new int[]{262, 264, 257}) {
                minecraft.gui.screen().keyPressed(new KeyEvent(key, 0, 0));
            }
        });
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_keyboard.png"));
        // And back to the mouse.
        ClientTasks.schedule(1, minecraft -> {
            // The input type goes back to mouse before the next click, so the later tasks run with
            // mouse input.
            minecraft.setLastInputType(InputType.MOUSE);
            clickLabel(minecraft, "lormeren.pet.dragon");
        });

        // The same menu under each GUI scale listed in LORMEREN_SCALES, comma separated.
        if (System.getenv("LORMEREN_SCALES") != null) {
            // LORMEREN_SCALES is read here, while the tasks are queued. Entries are split on
            // commas without trimming, so each must be a bare integer such as "2,3"; an entry like
            // " 3" makes parseInt throw when its task runs. scale and tab are loop variables
            // captured by the lambdas, giving files such as lormeren_menu_scale2_wings.png.
            for (String scale : System.getenv("LORMEREN_SCALES").split(",")) {
                for (String tab : new String[]{"PETS", "TRICKS", "WINGS", "SETTINGS"}) {
                    // Each opening forces phoenix wings, applies the scale, resizes the GUI and
                    // then builds a new screen, so the screen is laid out at the new scale.
                    ClientTasks.schedule(2, minecraft -> {
                        CosmeticScreen.clickTarget = NO_TARGET;
                        CosmeticConfig.getInstance().setItem(PetLoadout.ItemSlot.WINGS, "phoenix");
                        minecraft.options.guiScale().set(Integer.parseInt(scale));
                        minecraft.resizeGui();
                        CosmeticScreen.setTab(tab);
                        ClientTasks.setScreen(minecraft, new CosmeticScreen());
                    });
                    ClientTasks.schedule(20, minecraft -> ClientTasks.takeScreenshot(minecraft,
                            "lormeren_menu_scale" + scale + "_" + tab.toLowerCase(Locale.ROOT) + ".png"));
                }
            }
            ClientTasks.schedule(1, minecraft -> {
                // After the last scale, the GUI scale option is set to 0 and the GUI is resized
                // again before the step screens.
                minecraft.options.guiScale().set(0);
                minecraft.resizeGui();
            });
        }

        // The step cycles of every pet that does not fly.
        ClientTasks.schedule(1, minecraft -> {
            // clickTarget is set to null here, not to NO_TARGET, and the tab is reset to PETS
            // before the step screens replace the menu.
            CosmeticScreen.clickTarget = null;
            CosmeticScreen.setTab("PETS");
        });
        // Flying pets are skipped. Every other pet gets two fresh screens, at yaw 90 and then 30,
        // each saved as lormeren_steps_<id>_<yaw>.png.
        for (PetDefinition pet : CosmeticClientMod.getPets()) {
            if (pet.flying()) {
                continue;
            }
            for (int yaw : new int[]{90, 30}) {
                // The enhanced for variables pet and yaw are effectively final, so each task
                // captures its own pet and yaw. Each yaw gets a fresh screen.
                ClientTasks.schedule(2, minecraft -> ClientTasks.setScreen(minecraft, new StepCycleScreen(pet, yaw)));
                ClientTasks.schedule(8, minecraft -> ClientTasks.takeScreenshot(
                        minecraft, "lormeren_steps_" + pet.id() + "_" + yaw + ".png"));
            }
        }

        // Queued last, so the client stops after the final step screenshot.
        ClientTasks.schedule(10, Minecraft::stop);
    }

    /** The LORMEREN_MENU=colorback run: resets the colors of a cosmetic and logs the result. */
    private static void runColorBack() {
        // The colorback run starts from an outfit holding only the angel wings, with both colors,
        // size and height set to known values, and opens the menu on the WINGS tab.
        ClientTasks.schedule(5, minecraft -> {
            CosmeticConfig config = CosmeticConfig.getInstance();
            config.outfit = new PetLoadout();
            config.setItem(PetLoadout.ItemSlot.WINGS, "angel");
            var wings = config.outfit.getItem(PetLoadout.ItemSlot.WINGS);
            wings.color = 0xff2020;
            wings.color2 = 0x20c0ff;
            wings.size = 1.3f;
            wings.height = 0.5f;
            CosmeticScreen.clickTarget = NO_TARGET;
            CosmeticScreen.setTab("WINGS");
            ClientTasks.setScreen(minecraft, new CosmeticScreen());
        });
        ClientTasks.schedule(20, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_color_set.png"));
        ClientTasks.schedule(1, minecraft -> {
            // wings is fetched once, and every later read and check uses this same object after
            // the clicks.
            var wings = CosmeticConfig.getInstance().outfit.getItem(PetLoadout.ItemSlot.WINGS);
            String before = Integer.toHexString(wings.color) + "/" + Integer.toHexString(wings.color2)
                    + " size " + wings.size + " height " + wings.height;
            clickLabel(minecraft, "lormeren.option.color.reset"); // first color: back to white
            String banded = Integer.toHexString(wings.color) + "/" + Integer.toHexString(wings.color2);
            // bandCleared records that the first reset set color to -1 while color2 kept 0x20c0ff.
            // It is taken before the switch to the second color.
            boolean bandCleared = wings.color == -1 && wings.color2 == 0x20c0ff;
            clickLabel(minecraft, "lormeren.option.color2"); // to the second color
            clickLabel(minecraft, "lormeren.option.color.reset");
            // The exact float compares hold because size and height are checked against the same
            // literals that were assigned. Any change made by a reset turns ok false.
            boolean ok = bandCleared
                    && wings.color == -1 && wings.color2 == -1
                    && wings.size == 1.3f && wings.height == 0.5f;
            // The log shows ok or FAILED, then the values before, after the first reset and at the
            // end. Integer.toHexString(-1) prints ffffffff.
            CosmeticClientMod.LOGGER.info("COLOR BACK {}: {} -> {} -> {}", ok ? "ok" : "FAILED", before, banded,
                    Integer.toHexString(wings.color) + "/" + Integer.toHexString(wings.color2)
                            + " size " + wings.size + " height " + wings.height);
        });
        ClientTasks.schedule(15, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_menu_color_back.png"));
        ClientTasks.schedule(10, Minecraft::stop);
    }

    /** The LORMEREN_MENU=quick run: every tab once, for a fast visual once-over. */
    private static void runQuick() {
        // An outfit with an item in every slot.
        ClientTasks.schedule(5, minecraft -> {
            // The quick run's first task builds an outfit with the nemoo pet and an item in each
            // slot listed, toggles three favorites and clears the target. The config is a
            // singleton, so this outfit carries into every tab below.
            CosmeticConfig config = CosmeticConfig.getInstance();
            config.outfit = new PetLoadout();
            config.setPet("nemoo");
            for (PetLoadout.ItemSlot slot : new PetLoadout.ItemSlot[]{PetLoadout.ItemSlot.WINGS, PetLoadout.ItemSlot.CAPE}) {
                config.setItem(slot, "nemoo");
            }
            config.setItem(PetLoadout.ItemSlot.HAT, "snorkel");
            config.setItem(PetLoadout.ItemSlot.AURA, "runes");
            config.setItem(PetLoadout.ItemSlot.TRAIL, "rainbow");
            config.setItem(PetLoadout.ItemSlot.BAND, "text");
            config.setItem(PetLoadout.ItemSlot.BALLOON, "nemoo");
            config.setItem(PetLoadout.ItemSlot.STEPS, "flames");
            // ...name tags...
            config.setItem(PetLoadout.ItemSlot.NAME, "fire");
            config.setItem(PetLoadout.ItemSlot.TAG, "breach");
            // ...pet hats and auras.
            config.setItem(PetLoadout.ItemSlot.PETHAT, "royal_crown");
            config.setItem(PetLoadout.ItemSlot.PETAURA, "hearts");
            // And a few favorites.
            config.toggleFavorite("wings/nemoo");
            config.toggleFavorite("wings/galaxy");
            config.toggleFavorite("emote/dab");
            CosmeticScreen.clickTarget = NO_TARGET;
        });

        // LORMEREN_TABS restricts the run to the listed tabs.
        String tabsEnv = System.getenv("LORMEREN_TABS");
        // The 17 tabs open in this fixed order, each with a fresh screen and a screenshot.
        // LORMEREN_TABS is read once, while the tasks are queued, and matched exactly
        // (case-sensitive, no trimming): "PETS,WINGS" keeps two tabs, and an unset variable keeps
        // them all.
        for (String tab : new String[]{"PETS", "TRICKS", "PETHATS", "PETAURAS", "WINGS", "CAPES", "BACKS", "HATS",
                "BANDS", "BALLOONS", "AURAS", "TRAILS", "STEPS", "EMOTES", "NAMES", "TAGS", "SETTINGS"}) {
            if (tabsEnv != null && !List.of(tabsEnv.split(",")).contains(tab)) {
                continue;
            }
            ClientTasks.schedule(4, minecraft -> {
                // BACKS removes the wings and cape and puts on the guitar. These changes stay in
                // the shared config, so every tab after BACKS opens without wings or cape.
                if (tab.equals("BACKS")) {
                    CosmeticConfig.getInstance().setItem(PetLoadout.ItemSlot.WINGS, null);
                    CosmeticConfig.getInstance().setItem(PetLoadout.ItemSlot.CAPE, null);
                    CosmeticConfig.getInstance().setItem(PetLoadout.ItemSlot.BACK, "guitar");
                }
                if (tab.equals("EMOTES")) {
                    // The dab emote is started on the local render data before the EMOTES tab
                    // opens.
                    EmoteAnimator.startEmote(CosmeticRenderer.getLocalData(), Emote.DAB);
                }
                CosmeticScreen.setTab(tab);
                ClientTasks.setScreen(minecraft, new CosmeticScreen());
            });
            ClientTasks.schedule(24, minecraft -> ClientTasks.takeScreenshot(minecraft,
                    "lormeren_quick_" + tab.toLowerCase(Locale.ROOT) + ".png"));
        }

        // The search box.
        ClientTasks.schedule(4, minecraft -> {
            // The search screenshot uses dragon wings with color2 set to -2, the WINGS tab and the
            // search text "leg".
            CosmeticConfig.getInstance().setItem(PetLoadout.ItemSlot.WINGS, "dragon");
            CosmeticConfig.getInstance().outfit.getItem(PetLoadout.ItemSlot.WINGS).color2 = -2;
            CosmeticScreen.setTab("WINGS");
            CosmeticScreen.setSearch("leg");
            ClientTasks.setScreen(minecraft, new CosmeticScreen());
        });
        ClientTasks.schedule(24, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_quick_search.png"));

        // Emote wheel, opened while the dance emote plays.
        ClientTasks.schedule(4, minecraft -> {
            // The search is cleared first, so the capes screens built later open without it. The
            // dance emote is then started and the wheel opened.
            CosmeticScreen.setSearch("");
            EmoteAnimator.startEmote(CosmeticRenderer.getLocalData(), Emote.DANCE);
            ClientTasks.setScreen(minecraft, new WheelScreen(false));
        });
        ClientTasks.schedule(24, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_quick_wheel.png"));

        // Stop the emote.
        ClientTasks.schedule(2, minecraft -> EmoteAnimator.stopEmote(CosmeticRenderer.getLocalData()));

        // The capes tab with the shield cut.
        ClientTasks.schedule(4, minecraft -> {
            // The shield cut is set before the capes screen opens, and the task at 408 puts back
            // the straight cut after the screenshot.
            CosmeticConfig.getInstance().setCapeCut(HemShape.SHIELD);
            CosmeticScreen.setTab("CAPES");
            ClientTasks.setScreen(minecraft, new CosmeticScreen());
        });
        ClientTasks.schedule(40, minecraft -> ClientTasks.takeScreenshot(minecraft, "lormeren_quick_capes_cut.png"));
        ClientTasks.schedule(2, minecraft -> CosmeticConfig.getInstance().setCapeCut(HemShape.STRAIGHT));

        // Scroll the capes list to its end, then back up step by step.
        ClientTasks.schedule(4, minecraft -> {
            CosmeticScreen.setTab("CAPES");
            ClientTasks.setScreen(minecraft, new CosmeticScreen());
        });
        // The capes card is scrolled by -400, then each loop pass takes a screenshot and scrolls
        // back up by 4. state 0 shows the list at that end, and states 1 to 3 follow 4, 8 and 12
        // of scrolling back.
        ClientTasks.schedule(6, minecraft -> scrollCard(minecraft, -400.0));
        for (int end = 0; end < 4; end++) {
            final int state = end;
            ClientTasks.schedule(22, minecraft -> ClientTasks.takeScreenshot(
                    minecraft, "lormeren_quick_capes_end" + state + ".png"));
            ClientTasks.schedule(2, minecraft -> scrollCard(minecraft, 4.0));
        }
        ClientTasks.schedule(10, minecraft -> {
            // The last task leaves clickTarget null and the tab on PETS, then stops the client in
            // the same step.
            CosmeticScreen.clickTarget = null;
            CosmeticScreen.setTab("PETS");
            minecraft.stop();
        });
    }

    private static void selectCosmetic(Minecraft minecraft, PetLoadout.ItemSlot slot, String itemId, String tab) {
        // The item is set in the config first and the screen is built afterwards, so the new
        // CosmeticScreen opens on the given tab with that item already set.
        CosmeticConfig.getInstance().setItem(slot, itemId);
        CosmeticScreen.setTab(tab);
        ClientTasks.setScreen(minecraft, new CosmeticScreen());
    }

    /** Finds a menu button by its displayed label. */
    private static AbstractWidget findButton(Minecraft minecraft, String label) {
        return findNthButton(minecraft, label, 0);
    }

    /** Finds the n-th button with a given displayed label. */
    private static AbstractWidget findNthButton(Minecraft minecraft, String label, int n) {
        // Children are walked in the screen's order and compared with the exact displayed text. n
        // is zero-based: with n = 1, the first match compares 0 to 1 and moves on, and the second
        // compares 1 to 1 and is returned. With fewer than n + 1 matches it throws.
        int found = 0;
        for (var listener : minecraft.gui.screen().children()) {
            if (listener instanceof AbstractWidget widget
                    && widget.getMessage().getString().equals(label)) {
                if (found++ == n) {
                    return widget;
                }
            }
        }
        throw new IllegalStateException("No button " + label + " (" + n + ") in the menu");
    }

    /** Original class names by obfuscated class name, read from LORMEREN_MAPPINGS. */
    private static Map<String, String> mappingNames;

    /**
     * Returns the name a widget is known by in the scenarios: the mapped name from
     * LORMEREN_MAPPINGS when the runtime class is listed, else the runtime simple name.
     */
    private static String widgetKey(Object widget) {
        // The mapping file is loaded on the first call only: after that mappingNames is never
        // null, and it stays empty when LORMEREN_MAPPINGS is unset. A read error becomes an
        // IllegalStateException.
        if (mappingNames == null) {
            mappingNames = new HashMap<>();
            String mappings = System.getenv("LORMEREN_MAPPINGS");
            if (mappings != null) {
                try {
                    for (String line : Files.readAllLines(Path.of(mappings))) {
                        if (!line.startsWith(" ") && !line.startsWith("#") && line.contains(" -> ")) {
                            // Only lines that do not start with a space or "#" and that contain "
                            // -> " are used. The text right of the first arrow is the key and the
                            // text left of it the value: "pkg.Menu$HueBar -> ab" maps "ab" to
                            // "pkg.Menu$HueBar".
                            mappingNames.put(line.substring(line.indexOf(" -> ") + 4).strip(),
                                    line.substring(0, line.indexOf(" -> ")).strip());
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Could not read " + mappings, e);
                }
            }
        }
        // The lookup uses the runtime binary name, with "$" for nested classes. A mapped name
        // keeps only the part after its last '.' or '$', so "pkg.Menu$HueBar" gives "HueBar". With
        // neither present, max(-1, -1) + 1 is 0 and the whole name is kept.
        String named = mappingNames.get(widget.getClass().getName());
        return named == null ? widget.getClass().getSimpleName()
                : named.substring(Math.max(named.lastIndexOf('.'), named.lastIndexOf('$')) + 1);
    }

    /** Finds a custom-rendered widget by its simple class name. */
    private static AbstractWidget findWidget(Minecraft minecraft, String key) {
        return findNthWidget(minecraft, key, 0);
    }

    /** Finds the n-th custom-rendered widget with a given simple class name. */
    private static AbstractWidget findNthWidget(Minecraft minecraft, String key, int n) {
        // Counts like findNthButton but compares widgetKey exactly, so "Slider" does not match a
        // class key such as "SliderBar". Throws when fewer than n + 1 widgets match.
        int found = 0;
        for (var listener : minecraft.gui.screen().children()) {
            if (listener instanceof AbstractWidget widget && widgetKey(listener).equals(key)) {
                if (found++ == n) {
                    return widget;
                }
            }
        }
        throw new IllegalStateException("No " + key + " (" + n + ") in the menu");
    }

    /** Scrolls the card whose region sits in the middle band of the menu. */
    private static void scrollCardMiddle(Minecraft minecraft, double scroll) {
        // The first card lying fully inside the middle third of the screen is picked, measured in
        // scaled pixels with integer division. With a height of 240, its top must be below 80 and
        // its bottom above 160. The scroll goes 5 pixels inside its top-left corner, and the
        // method throws if no card fits.
        Screen screen = minecraft.gui.screen();
        for (var listener : screen.children()) {
            if (listener instanceof AbstractWidget widget && widgetKey(listener).endsWith("Card")
                    && toGuiPixels(widget.getY()) > screen.height / 3
                    && toGuiPixels(widget.getBottom()) < screen.height * 2 / 3) {
                screen.mouseScrolled(toGuiPixels(widget.getX() + 5), toGuiPixels(widget.getY() + 5), 0, scroll);
                return;
            }
        }
        throw new IllegalStateException("No card in the middle of the menu");
    }

    /** Scrolls the menu's first card with the mouse over it. */
    private static void scrollCard(Minecraft minecraft, double scroll) {
        // The first child whose key ends in "Card" gets the scroll, 5 pixels in from its left edge
        // at the screen's vertical middle, whatever its own height. If no card exists it returns
        // without doing anything.
        Screen screen = minecraft.gui.screen();
        for (var listener : screen.children()) {
            if (listener instanceof AbstractWidget widget && widgetKey(listener).endsWith("Card")) {
                screen.mouseScrolled(toGuiPixels(widget.getX() + 5), screen.height / 2.0, 0, scroll);
                return;
            }
        }
    }

    /** Sets the click target to the center of a named button. */
    private static void aimAt(Minecraft minecraft, String key) {
        // The target is the button's center in menu pixels, not converted by toGuiPixels, with
        // integer halves: a button at x 100 with width 41 gives 120.
        AbstractWidget button = findButton(minecraft, Component.translatable(key).getString());
        CosmeticScreen.clickTarget =
                new int[]{button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2};
    }

    /** Clicks a named button via the screen's own input pipeline. */
    static void clickLabel(Minecraft minecraft, String key) {
        clickNthLabel(minecraft, key, 0);
    }

    /** Clicks the n-th button with a given translation key. */
    private static void clickNthLabel(Minecraft minecraft, String key, int n) {
        clickNthWidgetNamed(minecraft, Component.translatable(key).getString(), n);
    }

    /** Clicks the n-th menu button with a given displayed label. */
    private static void clickNthWidgetNamed(Minecraft minecraft, String label, int n) {
        // The press lands on the button's center, found with integer division, so an odd width or
        // height rounds down toward the top-left.
        var button = findNthButton(minecraft, label, n);
        clickAt(minecraft, button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
    }

    /** Presses a custom widget at a fraction of its width and height. */
    private static void clickFraction(Minecraft minecraft, AbstractWidget widget, float fx, float fy) {
        // Using width - 1 keeps fx 1.0 on the last pixel inside the widget: with x 10 and width
        // 101, fx 0.9 gives round(90.0) = 90, a press at 100.
        clickAt(minecraft, widget.getX() + Math.round((widget.getWidth() - 1) * fx),
                widget.getY() + Math.round((widget.getHeight() - 1) * fy));
    }

    /** Scales menu pixels by the menu's pixel scale, as input events carry them. */
    private static double toGuiPixels(int physicalPixels) {
        // The menu pixel value is multiplied by CosmeticScreen.pixelScale as it is when the call
        // runs: with a scale of 0.5, 100 becomes 50.0.
        return (double) physicalPixels * CosmeticScreen.pixelScale;
    }

    /** Presses and releases the left mouse button at menu-pixel coordinates. */
    private static void clickAt(Minecraft minecraft, int x, int y) {
        // One event, button 0 with no modifiers, is used for both the press and the release. Each
        // call goes to the screen that is current at that moment.
        var event = new MouseButtonEvent(
                toGuiPixels(x), toGuiPixels(y), new MouseButtonInfo(0, 0));
        minecraft.gui.screen().mouseClicked(event, false);
        minecraft.gui.screen().mouseReleased(event);
    }

    /**
     * The walk cycle of one pet in eight phases on a grid, each with a ground
     * line, drawn through {@link PetPictureState}.
     */
    private static final class StepCycleScreen extends Screen {
        /**
         * pet and yaw are fixed at construction, so each StepCycleScreen shows one pet from one
         * yaw. The callers pass an int yaw, which is stored as a float.
         */
        private final PetDefinition pet;
        private final float yaw;

        StepCycleScreen(PetDefinition pet, float yaw) {
            super(Component.literal("Step cycle"));
            this.pet = pet;
            this.yaw = yaw;
        }

        /**
         * The screen is split into a 4 by 2 grid of eight cells, one per walk phase. With a size
         * of 480 by 240, each cell is 120 by 120.
         */
        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, 0xffcfddeb);

            CreatureModel model = PetRegistry.getModel(pet);
            // Without a registered model, only the background fill is drawn.
            if (model == null) {
                return;
            }
            PetPictureState.ModelBounds bounds = PetPictureState.boundsOf(model);
            int cellWidth = width / 4;
            int cellHeight = height / 2;
            // One scale is fitted from the model bounds to 90% of the cell width and 80% of its
            // height. The same scale is used for all eight phases, so the frames can be compared
            // directly.
            float scale = bounds.fitScale(cellWidth * 0.9f, cellHeight * 0.8f, 0.0f);

            for (int i = 0; i < 8; i++) {
                // Cell i is in column i % 4 and row i / 4: i = 5 sits in column 1 of row 1, at
                // (120, 120) for 120-pixel cells.
                int x0 = (i % 4) * cellWidth;
                int y0 = (i / 4) * cellHeight;
                // The eight phases step by pi/4 from 0 to 7pi/4, one full walk cycle.
                float phase = i * (float) Math.PI / 4.0f;

                // The ground line, for proportion.
                int groundY = Math.round(y0 + cellHeight / 2.0f + (1.5f - bounds.cy()) * scale);
                // The ground line is one pixel high and inset 4 pixels on each side. Its y comes
                // from the cell's vertical middle, shifted by (1.5 - bounds.cy()) scaled the same
                // way as the model.
                graphics.fill(x0 + 4, groundY, x0 + cellWidth - 4, groundY + 1, 0xff6b7a8c);

                // Each cell gets a new AnimState at full walk amount, so its phase is not shared
                // with the other cells.
                CreatureModel.AnimState anim = new CreatureModel.AnimState();
                anim.walkAmount = 1.0f;
                anim.walkPhase = phase;

                PetPictureState.submitPetAt(graphics, pet, -1, -1, anim, PetEmote.PetPose.ZERO,
                        this.yaw, 0.0f, scale, 0.0f, 0.0f, 1.0f, x0, y0, x0 + cellWidth, y0 + cellHeight);
                // The "i/8" label in each cell's top-left corner shows which phase the cell draws.
                graphics.text(font, i + "/8", x0 + 4, y0 + 4, 0xff33414f, false);
            }
        }

        /**
         * The background step draws nothing, since the render pass above already fills the whole
         * screen.
         */
        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Left empty: the render pass fills the whole screen itself.
        }

        /**
         * Returns false, so this screen does not count as a pause screen.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }
}
