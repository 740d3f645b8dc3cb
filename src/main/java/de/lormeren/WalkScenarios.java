/*
 * Runs a scripted walking test for the pet. It builds a stone course around the player, moves the
 * player to a start point, then queues timed segments that press movement keys and append one CSV
 * row per tick describing the player and the pet. The rows are written to the game directory
 * before the client stops. Tasks are queued in call order through ClientTasks.schedule. The static
 * fields are shared by those tasks, so teleportTarget must be set by the first task before any
 * later task reads it.
 */
package de.lormeren;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.util.LightCoordsUtil;

/** Scripted walking sequences that log the player's and the pet's state to a CSV file. */
final class WalkScenarios {
    /**
     * Header with 15 columns. Each row from logWalkState fills them in the same order, and the
     * list is mutable so rows can be appended for the whole run.
     */
    private static final List<String> walkLog = new ArrayList<>(List.of(
            "segment,tick,player_x,player_y,player_z,pet_x,pet_y,pet_z,pet_yaw,walk_phase,walk_amount,"
                    + "following,airborne,sky_light,buried"));
    /**
     * Start point as {x, z}. It is filled in by the setup task and read inside later tasks only
     * when they run, which is why it can still be null while startScenario is queuing them.
     */
    private static double[] teleportTarget;
    /**
     * Consecutive ticks in which the animator reports a leap; it drops back to 0 on the first tick
     * without one.
     */
    private static int airborneTicks;
    /**
     * Numbers the jump screenshots and is raised at the third airborne tick of each jump.
     */
    private static int jumpCount;

    private WalkScenarios() {}

    /** Schedules the course setup, every walking segment, the CSV export and the game shutdown. */
    static void startScenario(String pet) {
        ClientTasks.schedule(5, mc -> {
            // Falls back to "dino" when the registry does not know the requested pet.
            CosmeticConfig.getInstance().outfit.petType = PetRegistry.getPet(pet) != null ? pet : "dino";
            CosmeticConfig.getInstance().outfit.follow = true;
            ClientTasks.setScreen(mc, null);
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            mc.options.autoJump().set(true);
            ClientTasks.runCommand(mc, "gamemode creative @a");
            // The floor at y 199 spans offsets -56 to 56, a 113 by 113 square, so every segment
            // walks on a flat surface at y 200.
            ClientTasks.runCommand(mc, "execute as @a at @s run fill ~-56 199 ~-56 ~56 199 ~56 minecraft:smooth_stone");
            ClientTasks.runCommand(mc, "execute as @a at @s run fill ~-3 200 ~30 ~3 200 ~33 minecraft:smooth_stone");

            // Centers x in its block and puts z 0.65 in, e.g. x 12.3 and z -4.7 give 12.5 and
            // -4.35.
            teleportTarget = new double[]{Math.floor(mc.player.getX()) + 0.5, Math.floor(mc.player.getZ()) + 0.65};
            String pos = "execute positioned " + teleportTarget[0] + " 200 " + teleportTarget[1] + " run ";
            // Obstacles sit one block to the side of the start line and rise stepwise along +x. A
            // one-high wall is followed by a two-step block, a slab, three stairs, then a two-high
            // and a three-high wall.
            ClientTasks.runCommand(mc, pos + "fill ~8 ~ ~1 ~10 ~ ~1 minecraft:smooth_stone");
            ClientTasks.runCommand(mc, pos + "fill ~16 ~ ~1 ~18 ~ ~1 minecraft:smooth_stone");
            ClientTasks.runCommand(mc, pos + "fill ~17 ~1 ~1 ~18 ~1 ~1 minecraft:smooth_stone");
            ClientTasks.runCommand(mc, pos + "fill ~24 ~ ~1 ~25 ~ ~1 minecraft:smooth_stone_slab");
            // Stairs climbing east from ~30 to ~32
            ClientTasks.runCommand(mc, pos + "setblock ~30 ~ ~1 minecraft:stone_stairs[facing=east]");
            ClientTasks.runCommand(mc, pos + "setblock ~31 ~ ~1 minecraft:smooth_stone");
            ClientTasks.runCommand(mc, pos + "setblock ~31 ~1 ~1 minecraft:stone_stairs[facing=east]");
            ClientTasks.runCommand(mc, pos + "fill ~32 ~ ~1 ~32 ~1 ~1 minecraft:smooth_stone");
            ClientTasks.runCommand(mc, pos + "setblock ~32 ~2 ~1 minecraft:stone_stairs[facing=east]");
            ClientTasks.runCommand(mc, pos + "fill ~36 ~ ~1 ~36 ~1 ~1 minecraft:smooth_stone");
            ClientTasks.runCommand(mc, pos + "fill ~44 ~ ~1 ~44 ~2 ~1 minecraft:smooth_stone");
        });
        ClientTasks.schedule(10, mc -> {
            // Yaw 0, pitch 15. Flying is turned off so creative mode does not keep the player
            // hovering.
            ClientTasks.runCommand(mc, "tp @a " + teleportTarget[0] + " 200 " + teleportTarget[1] + " 0 15");
            mc.player.getAbilities().flying = false;
            mc.player.onUpdateAbilities();
        });
        // The empty task only contributes its 40-tick delay.
        ClientTasks.schedule(40, mc -> { });
        scheduleSequence("stand", 40, 0, (mc, tick) -> { });
        scheduleSequence("walk", 100, 0, (mc, tick) -> mc.options.keyUp.setDown(true));
        // NaN skips the reset teleport, so the player coasts on from where "walk" ended and the
        // slowdown is logged.
        scheduleSequence("walk_stop", 40, Float.NaN, (mc, tick) -> { });
        scheduleSequence("sprint", 70, 0, (mc, tick) -> { mc.options.keyUp.setDown(true); mc.options.keySprint.setDown(true); });
        scheduleSequence("sprint_stop", 40, Float.NaN, (mc, tick) -> { });
        scheduleSequence("sneak", 100, 0, (mc, tick) -> { mc.options.keyUp.setDown(true); mc.options.keyShift.setDown(true); });
        scheduleSequence("sneak_stop", 40, Float.NaN, (mc, tick) -> { });
        // Yaw grows 4 degrees per tick, one full turn every 90 ticks, 480 degrees over the
        // segment.
        scheduleSequence("circle", 120, 0, (mc, tick) -> { mc.options.keyUp.setDown(true); mc.player.setYRot(tick * 4f); });
        // Integer division switches every 15 ticks: ticks 0 to 14 use 45, 15 to 29 use -45, giving
        // eight legs.
        scheduleSequence("zigzag", 120, 0, (mc, tick) -> { mc.options.keyUp.setDown(true); mc.player.setYRot((tick / 15) % 2 == 0 ? 45f : -45f); });
        // Left for ticks 0 to 19, right for 20 to 39, and so on.
        scheduleSequence("strafe", 80, 0, (mc, tick) -> ((tick / 20) % 2 == 0 ? mc.options.keyLeft : mc.options.keyRight).setDown(true));
        // Forward is held for six ticks, released for six.
        scheduleSequence("stop_and_go", 100, 0, (mc, tick) -> mc.options.keyUp.setDown((tick / 6) % 2 == 0));
        scheduleSequence("turn_around", 80, 0, (mc, tick) -> { mc.options.keyUp.setDown(true); mc.player.setYRot(tick < 40 ? 0f : 180f); });
        scheduleSequence("step", 190, 0, (mc, tick) -> mc.options.keyUp.setDown(true));
        scheduleSequence("jump", 250, 180, (mc, tick) -> { mc.options.keyRight.setDown(true); checkJumpScreenshot(mc); });
        scheduleSequence("jump_sprint", 190, -90, (mc, tick) -> { mc.options.keyUp.setDown(true); mc.options.keySprint.setDown(true); });
        scheduleSequence("teleport", 60, 0, (mc, tick) -> {
            // Ticks 0 to 9 are logged before the jump and 10 to 59 after it.
            if (tick == 10) {
                // Teleport 70 blocks ahead onto the highest surface there
                ClientTasks.runCommand(mc, "execute as @a at @s positioned ~ ~ ~70 positioned over motion_blocking_no_leaves run tp @s ~ ~ ~");
            }
        });
        // Turns a quarter to the right every 120 ticks.
        scheduleSequence("terrain", 480, Float.NaN, (mc, tick) -> {
            mc.options.keyUp.setDown(true);
            // Integer division gives 0 to 3, e.g. tick 250 gives 2 and yaw 180.
            mc.player.setYRot((tick / 120) * 90f);
        });

        ClientTasks.schedule(1, mc -> {
            try {
                // Files.write truncates any earlier file and writes the header plus every row.
                Files.write(mc.gameDirectory.toPath().resolve("lormeren_walk.csv"), walkLog);
            } catch (IOException e) {
                PetRegistry.LOGGER.error("Could not write the walking log", e);
            }
        });
        ClientTasks.schedule(5, Minecraft::stop);
    }

    /**
     * Unless the yaw is NaN, resets the player to the start with that yaw and waits 30 ticks; then runs the step
     * once per tick for the given number of ticks, logging each, and finally releases all keys.
     */
    private static void scheduleSequence(String name, int ticks, float stepYaw, BiConsumer<Minecraft, Integer> step) {
        if (!Float.isNaN(stepYaw)) {
            ClientTasks.schedule(1, mc -> {
                releaseAllKeys(mc);
                // Reset to the start with the segment's yaw, followed by 30 idle ticks so the pet
                // can settle.
                ClientTasks.runCommand(mc, "tp @a " + teleportTarget[0] + " 200 " + teleportTarget[1] + " " + stepYaw + " 15");
            });
            ClientTasks.schedule(30, mc -> { });
        }
        for (int i = 0; i < ticks; i++) {
            // A per-iteration copy, since the lambda cannot capture the changing loop variable.
            final int tick = i;
            ClientTasks.schedule(1, mc -> {
                // Keys are cleared before every step, so a key stays down only while the step
                // presses it again. This lets strafe switch sides without both keys being held.
                releaseAllKeys(mc);
                step.accept(mc, tick);
                logWalkState(name, tick, mc);
            });
        }
        // Clears keys after the last tick so they do not carry into the next segment.
        ClientTasks.schedule(1, WalkScenarios::releaseAllKeys);
    }

    /** Takes a screenshot on the 3rd and on the 8th consecutive airborne tick of each jump. */
    private static void checkJumpScreenshot(Minecraft mc) {
        airborneTicks = CosmeticRenderer.getLocalData().animator.isLeaping() ? airborneTicks + 1 : 0;
        if (airborneTicks == 3) {
            // Pre-increment numbers the first jump 1; the matching down shot reuses that number. A
            // jump with fewer than eight airborne ticks gets no down shot.
            ClientTasks.takeScreenshot(mc, "lormeren_jump_" + (++jumpCount) + "_up.png");
        } else if (airborneTicks == 8) {
            ClientTasks.takeScreenshot(mc, "lormeren_jump_" + jumpCount + "_down.png");
        }
    }

    private static void releaseAllKeys(Minecraft mc) {
        // The jump key is not among these six keys.
        for (KeyMapping key : new KeyMapping[]{mc.options.keyUp, mc.options.keyDown, mc.options.keyLeft,
                mc.options.keyRight, mc.options.keySprint, mc.options.keyShift}) {
            key.setDown(false);
        }
    }

    private static void logWalkState(String name, int tick, Minecraft mc) {
        // pos[0..2] is the pet position and pos[3] its yaw; anim[0] and anim[1] are walk phase and
        // amount, matching the header.
        double[] pos = CosmeticRenderer.getLocalData().animator.getSavedPos();
        float[] anim = CosmeticRenderer.getLocalData().animator.getSavedAnim();
        PetDefinition pet = PetRegistry.getPet(CosmeticConfig.getInstance().outfit.petType);
        // Light is sampled at the pet's position using its body height, and only the sky part is
        // logged.
        int light = CompanionController.getLightCoords(mc.level, mc.player, pos[0], pos[1], pos[2],
                CosmeticRenderer.getLocalData().animator.getBodyHeight(pet));
        // Locale.ROOT keeps '.' as the decimal mark so numbers never add commas inside a CSV
        // field.
        walkLog.add(String.format(Locale.ROOT,
                "%s,%d,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%.2f,%.4f,%.4f,%s,%s,%d,%s", name, tick,
                mc.player.getX(), mc.player.getY(), mc.player.getZ(),
                pos[0], pos[1], pos[2], pos[3],
                anim[0], anim[1],
                CosmeticRenderer.getLocalData().animator.isActive(),
                CosmeticRenderer.getLocalData().animator.isLeaping(),
                LightCoordsUtil.sky(light),
                CosmeticRenderer.getLocalData().animator.hasGroundBelow()));
    }
}
