/*
 * Drives scripted screenshot runs for cosmetics, emotes, capes and pets by queueing a chain of
 * tasks through ClientTasks.schedule; the existing comment on walking "each tick" shows each delay
 * is a tick count after the previous queued step, so a whole run is laid out in order before any
 * of it runs. The queued tasks change the shared outfit in CosmeticConfig, open one of two private
 * preview screens, issue game commands, set the camera and then take a screenshot under a fixed
 * file name. World phases stand the player on a built stone platform or on the terrain surface.
 * Every run ends by stopping the client, and the cosmetic-shot and pet runs first reset FOV,
 * camera and HUD.
 */
package de.lormeren;

import java.util.List;
import java.util.Locale;

import de.lormeren.PetLoadout.ItemSlot;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/** Scripted screenshot runs for cosmetics, emotes and pets. */
final class CosmeticCapture {
    private CosmeticCapture() {
    }
    /**
     * Takes a comma-separated list of "slot:cosmetic" pairs. Each pair gets a shot on a preview
     * screen, and the list is then walked a second time to shoot the same pairs worn in the world.
     */
    static void captureCosmeticShots(String spec) {
        // Starts from an empty outfit with no pet, so items left over from an earlier run cannot
        // show up in the first shot.
        ClientTasks.schedule(5, client -> {
            PetLoadout outfit = CosmeticConfig.getInstance().outfit;
            outfit.items.clear();
            outfit.petType = null;
        });
        for (String part : spec.split(",")) {
            // The text before the colon is upper-cased and looked up as an ItemSlot constant, so
            // "hat:crown" gives HAT and "crown". A part with no colon or an unknown slot name
            // throws here while the run is still being queued.
            ItemSlot slot = ItemSlot.valueOf(part.substring(0, part.indexOf(':')).toUpperCase(Locale.ROOT));
            String cosmetic = part.substring(part.indexOf(':') + 1);
            ClientTasks.schedule(2, client -> {
                // Three columns seen from 20, 110 and 200 degrees on a dark background. The size
                // flags are set before the screen is shown, and each pair gets a fresh screen.
                CosmeticsScreen screen = new CosmeticsScreen(0xFF20242C, 20F, 110F, 200F);
                screen.large = slot == ItemSlot.HAT || slot == ItemSlot.BAND;
                screen.compact = slot == ItemSlot.BALLOON;
                screen.yaw = slot == ItemSlot.AURA || slot == ItemSlot.STEPS ? 14F : 0F;
                ClientTasks.setScreen(client, screen);
                // Clearing first keeps each pair on its own instead of adding it to the cosmetics
                // equipped before it.
                CosmeticConfig.getInstance().outfit.items.clear();
                equipCosmetic(slot, cosmetic, 1F, -1, -1);
            });
            // Gives the preview 14 ticks to settle before the shot. The file name is built from
            // the slot key and the cosmetic id.
            ClientTasks.schedule(14, client -> ClientTasks.takeScreenshot(client, "lormeren_show_" + slot.toKey() + "_" + cosmetic + ".png"));
            // The lookup happens while queueing. An id the registry does not know still gets its
            // main shot but no "_later" frame.
            CosmeticEntry entry = CosmeticRegistry2.findCosmetic(slot, cosmetic);
            if (entry != null && entry.animated()) {
                ClientTasks.schedule(11, client -> ClientTasks.takeScreenshot(client, "lormeren_show_" + slot.toKey() + "_" + cosmetic + "_later.png"));
            }
        }
        // The same cosmetics again, worn in the world.
        ClientTasks.schedule(5, client -> {
            ClientTasks.setScreen(client, null);
            ClientTasks.runCommand(client, "gamemode creative @a");
            // Camera, FOV and pitch are chosen from the whole spec text, not from each pair. A
            // spec with "steps:" gets a view from behind, 60 FOV and a pitch of 32.
            boolean steps = spec.contains("steps:");
            client.options.setCameraType(steps ? CameraType.THIRD_PERSON_BACK : CameraType.THIRD_PERSON_FRONT);
            client.options.fov().set(spec.contains("aura:") || spec.contains("balloon:") || steps ? 60 : 30);
            // The HUD stays visible when the spec holds "name:" or "tag:". Otherwise it is hidden
            // for the world shots.
            if (!client.gui.hud.isHidden() && !spec.contains("name:") && !spec.contains("tag:")) {
                client.gui.hud.toggle();
            }
            // Lays a 49 by 49 smooth stone floor at y 199 around the player. The teleport that
            // follows stands them on it at y 200, facing yaw 0, with a pitch of 32 for steps, 14
            // for aura and 4 otherwise.
            ClientTasks.runCommand(client, "execute as @a at @s run fill ~-24 199 ~-24 ~24 199 ~24 minecraft:smooth_stone");
            ClientTasks.runCommand(client, "execute as @a at @s run tp @s ~ 200 ~ 0 " + (steps ? 32 : spec.contains("aura:") ? 14 : 4));
        });
        for (String part : spec.split(",")) {
            ItemSlot slot = ItemSlot.valueOf(part.substring(0, part.indexOf(':')).toUpperCase(Locale.ROOT));
            String cosmetic = part.substring(part.indexOf(':') + 1);
            ClientTasks.schedule(2, client -> {
                CosmeticConfig.getInstance().outfit.items.clear();
                equipCosmetic(slot, cosmetic, 1F, -1, -1);
            });
            // Steps and balloons get a walking sequence: forward key held for 27 ticks with a shot
            // at tick 26, then release and a second shot 9 ticks later. A teleport then moves the
            // player back 6 on z at the platform height.
            if (slot == ItemSlot.STEPS || slot == ItemSlot.BALLOON) {
                // Walk forward for a while, then shoot again once stopped.
                ClientTasks.schedule(4, client -> client.options.keyUp.setDown(true));
                ClientTasks.schedule(26, client -> ClientTasks.takeScreenshot(client, "lormeren_world_" + slot.toKey() + "_" + cosmetic + ".png"));
                ClientTasks.schedule(1, client -> client.options.keyUp.setDown(false));
                ClientTasks.schedule(9, client -> ClientTasks.takeScreenshot(client, "lormeren_world_" + slot.toKey() + "_" + cosmetic + "_stopped.png"));
                ClientTasks.schedule(2, client -> ClientTasks.runCommand(client, "execute as @a at @s run tp @s ~ 200 ~-6"));
            } else {
                // Hats are shot after 14 ticks. Every other slot waits 40 ticks.
                ClientTasks.schedule(slot == ItemSlot.HAT ? 14 : 40, client -> ClientTasks.takeScreenshot(client, "lormeren_world_" + slot.toKey() + "_" + cosmetic + ".png"));
            }
        }
        // Puts FOV, first-person view and the HUD back before the client is stopped.
        ClientTasks.schedule(10, client -> {
            client.options.fov().set(70);
            client.options.setCameraType(CameraType.FIRST_PERSON);
            if (client.gui.hud.isHidden()) {
                client.gui.hud.toggle();
            }
            client.stop();
        });
    }

    /**
     * Takes "all" or a comma-separated list of emote ids. Emotes are shot in the order of
     * Emote.values(), not the order of the list, and an id that matches no emote is ignored.
     */
    static void captureEmotes(String which) {
        ClientTasks.schedule(5, client -> {
            PetLoadout outfit = CosmeticConfig.getInstance().outfit;
            outfit.items.clear();
            outfit.petType = null;
            // One preview screen stays open for every emote. The emote state lives on the local
            // render data, not on the screen.
            ClientTasks.setScreen(client, new CosmeticsScreen(0xFF20242C, 20F, 110F, 200F));
        });
        for (Emote emote : Emote.values()) {
            if (!which.equals("all") && !List.of(which.split(",")).contains(emote.getId())) {
                continue;
            }
            // For each emote the steps are: start, a shot 11 ticks later, a "_later" shot 7 ticks
            // after that, then a stop 1 tick later so the next emote starts fresh.
            ClientTasks.schedule(8, client -> EmoteAnimator.startEmote(CosmeticRenderer.getLocalData(), emote));
            ClientTasks.schedule(11, client -> ClientTasks.takeScreenshot(client, "lormeren_emote_" + emote.getId() + ".png"));
            ClientTasks.schedule(7, client -> ClientTasks.takeScreenshot(client, "lormeren_emote_" + emote.getId() + "_later.png"));
            ClientTasks.schedule(1, client -> EmoteAnimator.stopEmote(CosmeticRenderer.getLocalData()));
        }
        ClientTasks.schedule(10, Minecraft::stop);
    }

    /**
     * Takes a comma-separated list of pet ids. Each pet is shot on a screen with four turned
     * views, then all of them again in the world.
     */
    static void capturePets(String which) {
        for (String id : which.split(",")) {
            ClientTasks.schedule(4, client -> {
                CosmeticConfig.getInstance().outfit.items.clear();
                // Items are cleared before the optional pet hat and pet aura are applied from the
                // environment. What is set for the last id is still equipped during the world
                // phase, which does not clear items.
                CosmeticConfig.getInstance().setPet(id);
                if (System.getenv("LORMEREN_PETHAT") != null) {
                    CosmeticConfig.getInstance().setItem(ItemSlot.PETHAT, System.getenv("LORMEREN_PETHAT"));
                }
                if (System.getenv("LORMEREN_PETAURA") != null) {
                    CosmeticConfig.getInstance().setItem(ItemSlot.PETAURA, System.getenv("LORMEREN_PETAURA"));
                }
                // The pet is looked up while the task runs. An unknown id gives a null definition,
                // and the screen then draws only its background.
                ClientTasks.setScreen(client, new PetScreen(PetRegistry.getPet(id)));
            });
            ClientTasks.schedule(14, client -> ClientTasks.takeScreenshot(client, "lormeren_pet_" + id + ".png"));
        }
        ClientTasks.schedule(5, client -> {
            ClientTasks.setScreen(client, null);
            ClientTasks.runCommand(client, "gamemode creative @a");
            client.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            client.options.fov().set(40);
            if (!client.gui.hud.isHidden()) {
                client.gui.hud.toggle();
            }
            ClientTasks.runCommand(client, "execute as @a at @s run fill ~-24 199 ~-24 ~24 199 ~24 minecraft:smooth_stone");
            // Same stone platform as the cosmetic run, with the player at yaw 0 and pitch 6. FOV
            // is 40 and the view is from the front.
            ClientTasks.runCommand(client, "execute as @a at @s run tp @s ~ 200 ~ 0 6");
        });

        // Each pet again, in the world.
        for (String id : which.split(",")) {
            ClientTasks.schedule(3, client -> CosmeticConfig.getInstance().setPet(id));
            // Each pet gets 45 ticks in the world before its shot.
            ClientTasks.schedule(45, client -> ClientTasks.takeScreenshot(client, "lormeren_petworld_" + id + ".png"));
        }
        ClientTasks.schedule(10, client -> {
            client.options.fov().set(70);
            client.options.setCameraType(CameraType.FIRST_PERSON);
            if (client.gui.hud.isHidden()) {
                client.gui.hud.toggle();
            }
            client.stop();
        });
    }

    static void captureAllCosmetics() {
        // A value of exactly "capes" switches to the cape-only run. Any other value carries on
        // with the full showcase below.
        if ("capes".equals(System.getenv("LORMEREN_COSMETICS"))) {
            captureCapes();
            return;
        }
        ClientTasks.schedule(5, client -> {
            // Show every cosmetic on a clean slate.
            PetLoadout outfit = CosmeticConfig.getInstance().outfit;
            outfit.items.clear();
            outfit.petType = null;
            // Three columns at 0, 125 and 180 degrees on a light background.
            ClientTasks.setScreen(client, new CosmeticsScreen(0xFFCFDDEB, 0F, 125F, 180F));
        });
        // Each wing, cape and hat on its own, with a later frame for animated ones.
        for (ItemSlot slot : new ItemSlot[]{ItemSlot.WINGS, ItemSlot.CAPE, ItemSlot.HAT}) {
            for (CosmeticEntry entry : CosmeticRegistry2.getCosmetics(slot)) {
                // Putting the item in the same slot replaces the previous entry, so each wing,
                // cape or hat is shown alone. The slot is removed after its last entry so the next
                // slot starts bare.
                ClientTasks.schedule(2, client -> equipCosmetic(slot, entry.id(), 1F, -1, -1));
                ClientTasks.schedule(6, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_" + slot.toKey() + "_" + entry.id() + ".png"));
                if (entry.animated()) {
                    ClientTasks.schedule(15, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_" + slot.toKey() + "_" + entry.id() + "_later.png"));
                }
            }
            ClientTasks.schedule(1, client -> CosmeticConfig.getInstance().outfit.items.remove(slot));
        }
        // Custom colours, then the largest and smallest scales.
        ClientTasks.schedule(2, client -> {
            // Colours are passed as 0xRRGGBB pairs. The default equips pass -1 for both colours
            // instead.
            equipCosmetic(ItemSlot.WINGS, "angel", 1F, 0x7C4DFF, 0x18FFFF);
            equipCosmetic(ItemSlot.CAPE, "star", 1F, 0x0B3D2E, 0xFF5252);
            equipCosmetic(ItemSlot.HAT, "wizard_hat", 1F, 0x1565C0, 0xFFFFFF);
        });
        ClientTasks.schedule(6, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_all_colors.png"));
        ClientTasks.schedule(2, client -> {
            // Each slot's own scale limits are used, so the "big" and "small" shots show every
            // item at its allowed maximum and minimum.
            equipCosmetic(ItemSlot.WINGS, "dragon", ItemSlot.WINGS.maxScale, -1, -1);
            equipCosmetic(ItemSlot.CAPE, "plain", ItemSlot.CAPE.maxScale, -1, -1);
            equipCosmetic(ItemSlot.HAT, "crown", ItemSlot.HAT.maxScale, -1, -1);
        });
        ClientTasks.schedule(6, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_all_big.png"));
        ClientTasks.schedule(2, client -> {
            equipCosmetic(ItemSlot.WINGS, "dragon", ItemSlot.WINGS.minScale, -1, -1);
            equipCosmetic(ItemSlot.CAPE, "plain", ItemSlot.CAPE.minScale, -1, -1);
            equipCosmetic(ItemSlot.HAT, "crown", ItemSlot.HAT.minScale, -1, -1);
        });
        ClientTasks.schedule(6, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_all_small.png"));

        // In the world: the phoenix, northern and halo set from behind and in front,
        // then every aura and every trail.
        ClientTasks.schedule(5, client -> {
            ClientTasks.setScreen(client, null);
            equipCosmetic(ItemSlot.WINGS, "phoenix", 1F, -1, -1);
            equipCosmetic(ItemSlot.CAPE, "northern", 1F, -1, -1);
            equipCosmetic(ItemSlot.HAT, "halo", 1F, -1, -1);
            ClientTasks.runCommand(client, "gamemode creative @a");
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            // Teleports the player to the top of the terrain where they stand, with a pitch of 10.
            // The following 50-tick wait leaves time for the move and for the chunks to show.
            ClientTasks.runCommand(client, "execute as @a at @s positioned over world_surface run tp @s ~ ~ ~ 0 10");
        });
        ClientTasks.schedule(50, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_world_back.png"));
        ClientTasks.schedule(2, client -> client.options.setCameraType(CameraType.THIRD_PERSON_FRONT));
        ClientTasks.schedule(20, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_world_front.png"));
        for (CosmeticEntry entry : CosmeticRegistry2.getCosmetics(ItemSlot.AURA)) {
            ClientTasks.schedule(2, client -> equipCosmetic(ItemSlot.AURA, entry.id(), 1F, -1, -1));
            // Each aura replaces the one before it in the AURA slot and gets 45 ticks before its
            // shot.
            ClientTasks.schedule(45, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_aura_" + entry.id() + ".png"));
        }
        ClientTasks.schedule(2, client -> {
            CosmeticConfig.getInstance().outfit.items.remove(ItemSlot.AURA);
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
        for (CosmeticEntry entry : CosmeticRegistry2.getCosmetics(ItemSlot.TRAIL)) {
            ClientTasks.schedule(2, client -> equipCosmetic(ItemSlot.TRAIL, entry.id(), 1F, -1, -1));
            // Walk forward a little each tick so the trail lays out along a path.
            for (int step = 0; step < 24; step++) {
                // Each of the 24 steps moves the player 0.25 forward along their view and drops
                // them onto the ground below, so every trail is drawn over 6 blocks before its
                // shot.
                ClientTasks.schedule(1, client -> ClientTasks.runCommand(client,
                        "execute as @a at @s positioned ^ ^ ^0.25 positioned over motion_blocking_no_leaves run tp @s ~ ~ ~"));
            }
            ClientTasks.schedule(1, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_trail_" + entry.id() + ".png"));
        }
        ClientTasks.schedule(2, client -> CosmeticConfig.getInstance().outfit.items.clear());

        // A pet in the world — big, shrunk, shoulder, and watching you take a hit.
        String pet = System.getenv("LORMEREN_COSMETICS").length() > 1
            ? System.getenv("LORMEREN_COSMETICS") : "dino";
        ClientTasks.schedule(2, client -> {
            PetLoadout outfit = CosmeticConfig.getInstance().outfit;
            outfit.petType = pet;
            outfit.follow = true;
            outfit.petSize = 1.6F;
            outfit.petColor = 0x2979FF;
            outfit.petColor2 = 0xFFD54F;
            outfit.petName = "Rex";
            // Keeps position and yaw and sets a pitch of 25 so the pet is in view.
            ClientTasks.runCommand(client, "execute as @a at @s run tp @s ~ ~ ~ ~ 25");
        });
        ClientTasks.schedule(50, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_pet_big.png"));
        ClientTasks.schedule(2, client -> {
            PetLoadout outfit = CosmeticConfig.getInstance().outfit;
            outfit.petSize = 0.6F;
            outfit.petColor = 0xFF4FA3;
            // -1 for the second colour matches the value the default cosmetic equips pass.
            outfit.petColor2 = -1;
        });
        ClientTasks.schedule(20, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_pet_small.png"));
        ClientTasks.schedule(2, client -> {
            PetLoadout outfit = CosmeticConfig.getInstance().outfit;
            outfit.petSize = 1F;
            outfit.petColor = -1;
            // With follow off the pet is shot as the "shoulder" frame, at normal size and with
            // colour -1.
            outfit.follow = false;
        });
        ClientTasks.schedule(20, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_pet_shoulder.png"));
        ClientTasks.schedule(2, client -> {
            CosmeticConfig.getInstance().outfit.follow = true;
            // Speech is turned off for the damage shot and the trick shots, and turned back on
            // just before the client stops.
            CosmeticConfig.getInstance().speech = false;
            ClientTasks.runCommand(client, "gamemode survival @a");
        });
        // The damage is dealt in survival mode 10 ticks after the switch, and the "sad" shot
        // follows 22 ticks later.
        ClientTasks.schedule(10, client -> ClientTasks.runCommand(client, "damage @p 17"));
        ClientTasks.schedule(22, client -> ClientTasks.takeScreenshot(client, "lormeren_cos_pet_sad.png"));
        ClientTasks.schedule(2, client -> {
            ClientTasks.runCommand(client, "gamemode creative @a");
            // Instant health for 1 second at amplifier 5 restores the player after the hit, and
            // creative mode stops further damage.
            ClientTasks.runCommand(client, "effect give @a instant_health 1 5");
            client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });

        // Every trick the pet can do, each caught part-way through.
        PetDefinition held = PetRegistry.getPet(pet);
        if (held != null) {
            int at = 60;
            // Tricks the pet cannot do, judged by whether it flies, are skipped. Each trick is
            // shot 45% of the way through, and the next starts after the remaining 55% plus 6
            // ticks. For a duration of 40 the shot comes 18 ticks after the start and the next
            // trick 28 ticks later; the first trick waits 60 ticks.
            for (PetEmote trick : PetEmote.STANDARD) {
                if (!trick.allowedFor(held.flying())) {
                    continue;
                }
                ClientTasks.schedule(at, client -> CosmeticRenderer.getLocalData().animator.startMove(held, trick));
                ClientTasks.schedule(Math.round(trick.duration * 0.45F), client ->
                    ClientTasks.takeScreenshot(client, "lormeren_cos_trick_" + trick.id() + ".png"));
                at = Math.round(trick.duration * 0.55F) + 6;
            }
        }
        ClientTasks.schedule(60, client -> {
            CosmeticConfig.getInstance().speech = true;
            client.stop();
        });
    }

    /** One shot per cape, optionally limited by LORMEREN_CAPES, plus extra frames for animated capes. */
    private static void captureCapes() {
        ClientTasks.schedule(5, client -> {
            PetLoadout outfit = CosmeticConfig.getInstance().outfit;
            outfit.items.clear();
            outfit.petType = null;
            ClientTasks.setScreen(client, new CosmeticsScreen(0xFFCFDDEB, 180F));
        });
        // Unset means every cape. Otherwise only the listed ids are shot, and ids that match no
        // cape are ignored.
        List<String> only = System.getenv("LORMEREN_CAPES") == null ? null
                : List.of(System.getenv("LORMEREN_CAPES").split(","));
        for (CosmeticEntry entry : CosmeticRegistry2.getCosmetics(ItemSlot.CAPE)) {
            if (only != null && !only.contains(entry.id())) {
                continue;
            }
            ClientTasks.schedule(2, client -> equipCosmetic(ItemSlot.CAPE, entry.id(), 1F, -1, -1));
            // Capes that allow trim wait 14 ticks before their shot. All others wait 4.
            ClientTasks.schedule(entry.cape().allowTrim ? 14 : 4, client -> ClientTasks.takeScreenshot(client, "lormeren_cape_" + entry.id() + ".png"));
            if (entry.animated()) {
                // Animated capes get extra numbered frames: STORM gets frames 2 to 11, 5 ticks
                // apart, and the rest get frames 2 and 3, 9 ticks apart. The final copy of the
                // frame number is needed because a lambda can only capture effectively final
                // locals.
                for (int frame = 2; frame <= (entry.cape() == CosmeticPattern.STORM ? 11 : 3); frame++) {
                    final int shot = frame;
                    ClientTasks.schedule(entry.cape() == CosmeticPattern.STORM ? 5 : 9,
                            client -> ClientTasks.takeScreenshot(client, "lormeren_cape_" + entry.id() + "_" + shot + ".png"));
                }
            }
        }
        ClientTasks.schedule(10, Minecraft::stop);
    }

    /**
     * Builds a new equipped item and puts it in the shared outfit under the slot, replacing
     * anything already in that slot. A colour of -1 is what every uncoloured equip here passes.
     */
    private static void equipCosmetic(ItemSlot slot, String id, float scale, int color, int color2) {
        PetLoadout.EquippedItem item = new PetLoadout.EquippedItem(id);
        item.size = scale;
        item.color = color;
        item.color2 = color2;
        CosmeticConfig.getInstance().outfit.items.put(slot, item);
    }

    private static final class PetScreen extends Screen {
        private final PetDefinition pet;
        /**
         * The creation time is used as time zero for the pet animation. Dividing elapsed
         * milliseconds by 50 turns them into ticks, since 20 ticks take 1000 ms.
         */
        private final long zeroTime = Util.getMillis();

        PetScreen(PetDefinition pet) {
            super(Component.literal("Pet"));
            this.pet = pet;
        }

        @Override
        public boolean isPauseScreen() {
            // Returning false keeps the game running under the screen, which the scripted ticks
            // and animations need.
            return false;
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, 0xFF20242C);
            CreatureModel model = pet == null ? null : PetRegistry.getModel(pet);
            if (model == null) {
                return;
            }
            // Four views of the pet side by side, each turned a further 90 degrees.
            PetPictureState.ModelBounds bounds = PetPictureState.boundsOf(model);
            // Splits the width into four tiles at yaw 25, 115, 205 and 295. On an 800-wide screen
            // each tile is 200, and the pet is fitted within 172 by 70% of the height.
            int tile = width / 4;
            float fit = bounds.fitScale(tile * 0.86F, height * 0.7F, 13F);
            for (int face = 0; face < 4; face++) {
                CreatureModel.AnimState anim = new CreatureModel.AnimState();
                // A fresh anim state per view, all at the same time, so the four views stay in
                // step.
                anim.time = (Util.getMillis() - zeroTime) / 50F;
                PetPictureState.submitPet(graphics, pet, CosmeticConfig.getInstance().outfit, anim,
                    PetEmote.PetPose.ZERO, 25F + face * 90F, 13F, fit, 0, 0, 1F, face * tile, 0, (face + 1) * tile, height);
            }
        }
    }

    /** Shows the local player once per given angle, in columns across the screen. */
    private static final class CosmeticsScreen extends Screen {
        private final int background;
        /**
         * One column per angle. The number of angles passed to the constructor sets how many views
         * are drawn.
         */
        private final float[] angles;
        /**
         * These three are set by the caller before the screen is shown. large is for hats and
         * bands, compact is for balloons, and yaw is a turn applied to every view.
         */
        boolean large;
        boolean compact;
        float yaw;

        CosmeticsScreen(int background, float... angles) {
            super(Component.literal("Cosmetics"));
            this.background = background;
            this.angles = angles;
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, width, height, background);
            // With no player loaded only the background is drawn.
            if (minecraft.player == null) {
                return;
            }
            int column = width / angles.length;
            // The size is the smaller of a height limit and a column limit. With height 480 and
            // 300-wide columns, the default gives min(165.5, 115.4) = 115, large gives min(384,
            // 272.7) = 273 and compact gives min(109.1, 115.4) = 109.
            int size = Math.round(large ? Math.min(height / 1.25F, column / 1.1F)
                    : compact ? Math.min(height / 4.4F, column / 2.6F) : Math.min(height / 2.9F, column / 2.6F));
            for (int index = 0; index < angles.length; index++) {
                EntityPreview.drawEntityWithPitch(graphics, index * column, 0, (index + 1) * column, height, size,
                        large ? 1.82F : compact ? 1.9F : 1.05F, angles[index], 0F, yaw, minecraft.player, false);
            }
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

}
