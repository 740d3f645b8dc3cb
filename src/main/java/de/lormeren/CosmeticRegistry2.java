/*
 * Builds a catalogue of cosmetic entries grouped by slot, answers lookups into it, and runs each
 * player's per-tick cosmetic update. loadCosmetics fills the catalogue from built-in preset lists,
 * from enum values, and from JSON models listed in index.json. It then copies some HAT and AURA
 * entries into the pet slots. getEquipped turns a loadout's stored item id into a catalogue entry,
 * and the rest of the code looks entries up through it. updatePlayerState compares the player's
 * position with the one it stored on the previous call, feeds that motion to the wing, cape,
 * emote, balloon and footstep state, spawns particle effects, and then stores the new position.
 * Before loadCosmetics has run, every lookup finds nothing.
 */
package de.lormeren;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Items;

final class CosmeticRegistry2 {
    /**
     * One list per slot, kept in insertion order; findCosmetic returns the first entry with a
     * matching id, so for a duplicate id the source loaded earlier in loadCosmetics wins.
     */
    private static final Map<PetLoadout.ItemSlot, List<CosmeticEntry>> cosmeticsBySlot = new EnumMap<>(PetLoadout.ItemSlot.class);

    private CosmeticRegistry2() {
    }

    /**
     * Each preset builder runs inside its own try, so a preset that throws is logged and skipped
     * and the others still load. Because every list is replaced at the start, running this again
     * rebuilds the catalogue instead of adding to it.
     */
    static void loadCosmetics() {
        // Every slot gets a list before anything is added, so the later get(slot).add calls never
        // meet a null list, and slots that no source fills stay empty instead of missing.
        for (PetLoadout.ItemSlot slot : PetLoadout.ItemSlot.values()) {
            cosmeticsBySlot.put(slot, new ArrayList<>());
        }

        for (WingPresets.Preset preset : WingPresets.presets) {
            try {
                cosmeticsBySlot.get(PetLoadout.ItemSlot.WINGS).add(WingPresets.buildModel(preset));
            } catch (RuntimeException exception) {
                CosmeticClientMod.LOGGER.error("Skipping wings {}", preset.id(), exception);
            }
        }

        for (HatModels.HatStyle style : HatModels.HATS) {
            try {
                cosmeticsBySlot.get(PetLoadout.ItemSlot.HAT).add(HatModels.build(style));
            } catch (RuntimeException exception) {
                CosmeticClientMod.LOGGER.error("Skipping hat {}", style.id(), exception);
            }
        }

        for (AuraShapes.AuraPreset preset : AuraShapes.PRESETS) {
            try {
                cosmeticsBySlot.get(PetLoadout.ItemSlot.AURA).add(AuraShapes.buildAura(preset));
            } catch (RuntimeException exception) {
                CosmeticClientMod.LOGGER.error("Skipping aura {}", preset.id(), exception);
            }
        }

        for (CosmeticRegistry.ItemDef item : CosmeticRegistry.ITEMS) {
            try {
                cosmeticsBySlot.get(PetLoadout.ItemSlot.BACK).add(CosmeticRegistry.build(item));
            } catch (RuntimeException exception) {
                CosmeticClientMod.LOGGER.error("Skipping back item {}", item.id(), exception);
            }
        }

        for (BandStyles.BandEntry headband : BandStyles.BANDS) {
            try {
                cosmeticsBySlot.get(PetLoadout.ItemSlot.BAND).add(BandStyles.buildBand(headband));
            } catch (RuntimeException exception) {
                CosmeticClientMod.LOGGER.error("Skipping headband {}", headband.id(), exception);
            }
        }

        for (BalloonFactory.BalloonType balloon : BalloonFactory.BALLOON_TYPES) {
            try {
                cosmeticsBySlot.get(PetLoadout.ItemSlot.BALLOON).add(BalloonFactory.createBalloon(balloon));
            } catch (RuntimeException exception) {
                CosmeticClientMod.LOGGER.error("Skipping balloon {}", balloon.id(), exception);
            }
        }

        for (CosmeticTypes.CosmeticDef cosmetic : CosmeticTypes.COSMETICS) {
            try {
                cosmeticsBySlot.get(PetLoadout.ItemSlot.STEPS).add(CosmeticTypes.buildModel(cosmetic));
            } catch (RuntimeException exception) {
                CosmeticClientMod.LOGGER.error("Skipping footprints {}", cosmetic.id(), exception);
            }
        }

        // Name styles and tags are built directly, without a try, so an exception thrown here ends
        // loadCosmetics instead of skipping one entry.
        for (TextStyle textStyle : TextStyle.values()) {
            cosmeticsBySlot.get(PetLoadout.ItemSlot.NAME).add(new CosmeticEntry(
                PetLoadout.ItemSlot.NAME,
                textStyle.keyName(),
                textStyle.primaryColor,
                textStyle.secondaryColor,
                textStyle.mode,
                null,
                null,
                false,
                null,
                null,
                null,
                textStyle.animated,
                null,
                textStyle,
                false,
                textStyle.rarity
            ));
        }

        for (CosmeticTags.CosmeticTag tag : CosmeticTags.TAGS) {
            cosmeticsBySlot.get(PetLoadout.ItemSlot.TAG).add(new CosmeticEntry(
                PetLoadout.ItemSlot.TAG,
                tag.id(),
                tag.color(),
                tag.color2(),
                tag.colors(),
                null,
                null,
                false,
                null,
                null,
                null,
                tag.letters().animated,
                null,
                null,
                false,
                tag.rarity(),
                tag
            ));
        }

        // Reading the index is outside any try: if the file cannot be read or is not an array, the
        // exception leaves loadCosmetics. A failure inside one entry only skips that entry.
        JsonElement indexJson = PetLoader.readCosmeticFile("index.json");
        for (JsonElement element : indexJson.getAsJsonArray()) {
            JsonObject cosmeticJson = element.getAsJsonObject();
            // The id is read before the try so that the error log below can name the entry that
            // failed.
            String id = cosmeticJson.get("id").getAsString();

            try {
                // The slot text is upper-cased with Locale.ROOT so that "wings" always maps to
                // WINGS whatever the default locale is. An unknown slot makes valueOf throw, and
                // the entry is skipped. The model file name is built from the slot key and the id,
                // joined by an underscore.
                PetLoadout.ItemSlot slot = PetLoadout.ItemSlot.valueOf(cosmeticJson.get("slot").getAsString().toUpperCase(Locale.ROOT));
                JsonObject modelJson = PetLoader.readCosmeticFile(slot.toKey() + "_" + id + ".json").getAsJsonObject();
                PetDefinition definition = PetLoader.parseModel(modelJson);
                // A missing color, color2 or colors field throws while this entry is being built
                // and is caught below. The wing style is parsed only for the WINGS slot; every
                // other slot passes null.
                cosmeticsBySlot.get(slot).add(new CosmeticEntry(
                    slot,
                    id,
                    cosmeticJson.get("color").getAsInt(),
                    cosmeticJson.get("color2").getAsInt(),
                    cosmeticJson.get("colors").getAsInt(),
                    new CreatureModel(definition.buildModel(), definition),
                    definition,
                    definition.glow(),
                    null,
                    null,
                    slot == PetLoadout.ItemSlot.WINGS ? WingStyle.fromJson(modelJson.get("wing")) : null,
                    false,
                    null
                ));
            } catch (RuntimeException exception) {
                CosmeticClientMod.LOGGER.error("Skipping cosmetic {}", id, exception);
            }
        }

        // Each cape pattern becomes a CAPE entry that carries the pattern itself; the pattern's
        // allowTrim flag fills the boolean argument.
        for (CosmeticPattern pattern : CosmeticPattern.values()) {
            cosmeticsBySlot.get(PetLoadout.ItemSlot.CAPE).add(new CosmeticEntry(
                PetLoadout.ItemSlot.CAPE,
                pattern.lowerName(),
                pattern.primary,
                pattern.accent,
                pattern.colorCount,
                null,
                null,
                false,
                pattern,
                null,
                null,
                pattern.allowTrim,
                null
            ));
        }

        // Particles are filed under their own category, not under a fixed slot. One particle enum
        // can therefore fill AURA, TRAIL and other slots. Its single colour is passed as both the
        // primary and the secondary colour.
        for (CosmeticParticle particle : CosmeticParticle.values()) {
            cosmeticsBySlot.get(particle.category).add(new CosmeticEntry(
                particle.category,
                particle.key,
                particle.color,
                particle.color,
                particle.colorCount,
                null,
                null,
                false,
                null,
                particle,
                null,
                false,
                null
            ));
        }

        // This runs after every HAT source, including the hats from index.json, so each of those
        // hats except "snorkel" also becomes a pet hat through withSlot.
        for (CosmeticEntry hatEntry : cosmeticsBySlot.get(PetLoadout.ItemSlot.HAT)) {
            if (!hatEntry.id().equals("snorkel")) {
                cosmeticsBySlot.get(PetLoadout.ItemSlot.PETHAT).add(hatEntry.withSlot(PetLoadout.ItemSlot.PETHAT));
            }
        }

        // Only auras that have a particle effect are copied to PETAURA; auras that are only models
        // are left out. The copy must come after the particle loop, because that loop is what adds
        // the effect auras.
        for (CosmeticEntry auraEntry : cosmeticsBySlot.get(PetLoadout.ItemSlot.AURA)) {
            if (auraEntry.effect() != null) {
                cosmeticsBySlot.get(PetLoadout.ItemSlot.PETAURA).add(auraEntry.withSlot(PetLoadout.ItemSlot.PETAURA));
            }
        }

        // The log shows one size per slot, because every slot was given a list at the start.
        Map<PetLoadout.ItemSlot, Integer> counts = new EnumMap<>(PetLoadout.ItemSlot.class);
        cosmeticsBySlot.forEach((slot, entries) -> counts.put(slot, entries.size()));
        CosmeticClientMod.LOGGER.info("Cosmetics loaded per slot: {}", counts);
    }

    /**
     * Returns the live list held in the catalogue. The immutable empty default only applies before
     * loadCosmetics has run.
     */
    static List<CosmeticEntry> getCosmetics(PetLoadout.ItemSlot slot) {
        return cosmeticsBySlot.getOrDefault(slot, List.of());
    }

    /**
     * Linear scan with a case-sensitive id match; returns null when no entry in the slot has that
     * id.
     */
    static CosmeticEntry findCosmetic(PetLoadout.ItemSlot slot, String id) {
        for (CosmeticEntry entry : getCosmetics(slot)) {
            if (entry.id().equals(id)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Null either when nothing is equipped in the slot or when the stored id is no longer in the
     * catalogue, for example after a preset failed to build.
     */
    static CosmeticEntry getEquipped(PetLoadout loadout, PetLoadout.ItemSlot slot) {
        PetLoadout.EquippedItem item = loadout.getItem(slot);
        return item == null ? null : findCosmetic(slot, item.itemId);
    }

    /**
     * Only the chest armour slot is checked.
     */
    static boolean hasElytra(AbstractClientPlayer player) {
        return player.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA);
    }

    // Damped spring that sways the balloon against the player's local movement and body turning
    private static void updateBalloonPhysics(PlayerCosmeticState state, double deltaX, double deltaZ) {
        // This runs every tick, so deltaYaw is always measured against the previous tick, even
        // while no balloon is worn.
        float bodyYaw = state.clientPlayer.yBodyRot;
        // lastBodyYaw holds last tick's body yaw, so this is the turn since then, wrapped into ±180
        // degrees.
        float deltaYaw = Mth.wrapDegrees(bodyYaw - state.lastBodyYaw);
        state.lastBodyYaw = bodyYaw;
        // The previous angles are saved before any change so that the renderer can blend from them
        // to the new angles using the partial tick.
        state.prevBalloonPitch = state.balloonPitch;
        state.prevBalloonRoll = state.balloonRoll;

        // With no balloon, the sway is reset to rest. Yaw and the previous angles have already
        // been updated, so a balloon equipped later starts level with no jump.
        if (getEquipped(state.loadout, PetLoadout.ItemSlot.BALLOON) == null) {
            state.balloonRollVelocity = 0.0F;
            state.balloonPitchVelocity = 0.0F;
            state.balloonRoll = 0.0F;
            state.balloonPitch = 0.0F;
            return;
        }

        // The world X/Z motion is rotated into the body's frame. At yaw 0, localDeltaX equals
        // deltaZ and localDeltaZ equals deltaX.
        double yawRadians = bodyYaw * Mth.DEG_TO_RAD;
        float localDeltaX = (float)(-deltaX * Math.sin(yawRadians) + deltaZ * Math.cos(yawRadians));
        float localDeltaZ = (float)(deltaX * Math.cos(yawRadians) + deltaZ * Math.sin(yawRadians));
        // Movement pushes the balloon the other way, scaled by 2.7. Moving 0.2 blocks a tick gives
        // -0.54; any motion above about 0.352 blocks a tick saturates at ±0.95.
        float targetX = Mth.clamp(-localDeltaX * 2.7F, -0.95F, 0.95F);
        float targetZ = Mth.clamp(-localDeltaZ * 2.7F, -0.95F, 0.95F);
        float yawLag = Mth.clamp(deltaYaw, -40.0F, 40.0F);
        // Turning adds a roll impulse on top of the spring: a 40-degree turn, the clamp limit,
        // adds 0.18.
        state.balloonRollVelocity += yawLag * 0.0045F;
        // The spring pulls toward the target by 0.11 of the gap, then damping keeps 87% of the
        // velocity. From rest with a target of -0.54, the first tick gives a velocity of -0.0517
        // and a pitch of -0.0517.
        state.balloonPitchVelocity = (state.balloonPitchVelocity + (targetX - state.balloonPitch) * 0.11F) * 0.87F;
        state.balloonRollVelocity = (state.balloonRollVelocity + (targetZ - state.balloonRoll) * 0.11F) * 0.87F;
        // The ±1.2 bound is wider than the ±0.95 target, so the balloon can overshoot a little but
        // never without limit.
        state.balloonPitch = Mth.clamp(state.balloonPitch + state.balloonPitchVelocity, -1.2F, 1.2F);
        state.balloonRoll = Mth.clamp(state.balloonRoll + state.balloonRollVelocity, -1.2F, 1.2F);
    }

    /**
     * The deltas are measured against the position stored at the end of the previous call, so each
     * call sees one tick of motion.
     */
    static void updatePlayerState(Minecraft minecraft, PlayerCosmeticState state) {
        AbstractClientPlayer player = state.clientPlayer;
        double deltaX = player.getX() - state.lastX;
        double deltaY = player.getY() - state.lastY;
        double deltaZ = player.getZ() - state.lastZ;
        // Moves of more than 8 blocks in one tick are treated as teleports, not motion
        boolean teleport = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ > 64.0;
        // Speed is the 3D distance per tick, capped at 1 block. It is 0 after a teleport and is
        // only used for the trail threshold below.
        float speed = teleport ? 0.0F : (float)Math.min(1.0, Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ));

        state.wingAnimator.recordPosition(player);
        state.capePhysics.recordPose(player);
        EmoteAnimator.tickEmote(state);
        // After a teleport, the balloon and the footsteps get zero motion, so a jump in position
        // does not count as a swing or a stride. Footsteps use horizontal distance only.
        updateBalloonPhysics(state, teleport ? 0.0 : deltaX, teleport ? 0.0 : deltaZ);
        FootstepRenderer.recordStep(state, getEquipped(state.loadout, PetLoadout.ItemSlot.STEPS), teleport ? 0.0F : (float)Math.sqrt(deltaX * deltaX + deltaZ * deltaZ));

        // Effects are skipped for invisible players and spectators, but the position is still
        // stored at the end, so motion stays one tick wide when they become visible again.
        if (!player.isInvisible() && !player.isSpectator()) {
            CosmeticEntry aura = getEquipped(state.loadout, PetLoadout.ItemSlot.AURA);
            if (aura != null && aura.effect() != null) {
                PetLoadout.EquippedItem auraItem = state.loadout.getItem(PetLoadout.ItemSlot.AURA);
                aura.effect().renderForPlayer(minecraft, state, auraItem.size, aura.primaryColor(auraItem));
            }

            CosmeticEntry trail = getEquipped(state.loadout, PetLoadout.ItemSlot.TRAIL);
            // The trail only spawns while the player moves more than 0.04 blocks per tick.
            if (trail != null && speed > 0.04F) {
                PetLoadout.EquippedItem trailItem = state.loadout.getItem(PetLoadout.ItemSlot.TRAIL);
                trail.effect().renderForPlayer(minecraft, state, trailItem.size, trail.primaryColor(trailItem));
            }

            CosmeticEntry petAura = getEquipped(state.loadout, PetLoadout.ItemSlot.PETAURA);
            PetDefinition pet = PetRegistry.getPet(state.loadout.petType);
            if (petAura != null && petAura.effect() != null && pet != null && state.animator.isVisibleToPlayer(minecraft, pet)) {
                PetLoadout.EquippedItem petAuraItem = state.loadout.getItem(PetLoadout.ItemSlot.PETAURA);
                double[] petPosition = state.animator.getAnchorPos(pet);
                // The height has a minimum of 0.3: a pet of height 0.6 at pet size 0.4 gives 0.24,
                // which is raised to 0.3. The next size argument, height / 1.5, is clamped to
                // 0.3..1, so a height of 0.9 gives 0.6.
                float height = Math.max(0.3F, pet.height() * state.loadout.petSize);
                petAura.effect().renderParticles(
                    minecraft,
                    new CosmeticParticle.PlayerState(
                        petPosition[0],
                        petPosition[1],
                        petPosition[2],
                        height,
                        Mth.clamp(height / 1.5F, 0.3F, 1.0F),
                        state.tickCount,
                        false,
                        0.0,
                        petPosition[0],
                        petPosition[1],
                        petPosition[2]
                    ),
                    petAuraItem.size,
                    petAura.primaryColor(petAuraItem)
                );
            }
        }

        // The position is stored last, after every use of the old one above.
        state.lastX = player.getX();
        state.lastY = player.getY();
        state.lastZ = player.getZ();
    }
}
