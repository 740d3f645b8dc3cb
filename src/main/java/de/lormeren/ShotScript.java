package de.lormeren;

import net.minecraft.client.CameraType;

/** Scripted screenshot scenes for wings: idle, side and jump shots for every wing, plus
 *  sprint, sneak and fall shots when only one wing is given. */
final class ShotScript {
	private ShotScript() {}

	/** Equips the given comma-separated wings one after another, taking several shots of each.
	 *  Closes the client after the last one. */
	static void runWingSequence(String wingSequence) {
		// Not trimmed. Trailing empty entries are dropped: "a,b," gives two wings, while an empty
		// string gives one wing named "".
		String[] wings = wingSequence.split(",");
		// Reset the scene: survival with resistance, third-person camera with a narrow FOV,
		// hidden HUD, and the player placed on a stone floor.
		ClientTasks.schedule(5, mc -> {
			ClientTasks.setScreen(mc, null);
			ClientTasks.runCommand(mc, "gamemode survival @a");
			ClientTasks.runCommand(mc, "effect give @a resistance 120 4 true");
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			mc.options.fov().set(30);
			// toggle flips the state, so it is only called when the HUD is still visible.
			if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
			ClientTasks.runCommand(mc, "execute as @a at @s run fill ~-24 199 ~-24 ~24 199 ~24 minecraft:smooth_stone");
			ClientTasks.runCommand(mc, "execute as @a at @s run tp @s ~ 200 ~ 0 12");
		});

		for (String wing : wings) {
			ClientTasks.schedule(5, mc -> {
				PetLoadout loadout = CosmeticConfig.getInstance().outfit;
				// Clear items and pet so only the current wing appears in the shots.
				loadout.items.clear();
				loadout.petType = null;
				loadout.items.put(PetLoadout.ItemSlot.WINGS, new PetLoadout.EquippedItem(wing));
			});

			// A single wing gets 6 idle shots; a list gets 3 per wing.
			queueFlapFrames(wing, wings.length == 1 ? 6 : 3);

			if (wings.length != 1) continue; // movement shots only for a single wing
			queueMovementFrames(wing);
		}

		ClientTasks.schedule(20, mc -> {
			ClientTasks.runCommand(mc, "gamemode creative @a");
			mc.options.fov().set(70);
			if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
			// Restores the camera and HUD before closing the client.
			mc.stop();
		});
	}

	/** Idle shots, side shots after turning the player, and a jump arc for one wing. */
	private static void queueFlapFrames(String wing, int shotCount) {
		for (int shot = 0; shot < shotCount; shot++) {
			final int shotIndex = shot;
			// Integer spacing: 48/6 = 8 ticks for 6 shots, 48/3 = 16 for 3.
			ClientTasks.schedule(shot == 0 ? 60 : 48 / shotCount, mc -> ClientTasks.takeScreenshot(mc, "lormeren_wing_" + wing + "_idle_" + shotIndex + ".png"));
		}
		// Turn the player so the wing is seen from the side.
		ClientTasks.schedule(2, mc -> mc.player.setYRot(48));
		// 6 idle shots give 4 side shots; 3 give the minimum of 2.
		for (int angle = 0; angle < Math.max(2, shotCount - 2); angle++) {
			final int angleIndex = angle;
			ClientTasks.schedule(angle == 0 ? 6 : 11, mc -> ClientTasks.takeScreenshot(mc, "lormeren_wing_" + wing + "_side_" + angleIndex + ".png"));
		}
		// One jump, captured every second tick.
		ClientTasks.schedule(4, mc -> mc.options.keyJump.setDown(true));
		for (int frame = 0; frame < 10; frame++) {
			final int frameIndex = frame;
			ClientTasks.schedule(2, mc -> {
				// Released on the first frame, so the jump is a single press and not a repeated
				// hop.
				mc.options.keyJump.setDown(false);
				ClientTasks.takeScreenshot(mc, "lormeren_wing_" + wing + "_jump_" + frameIndex + ".png");
			});
		}
		// Restore the yaw so the next wing starts facing forward.
		ClientTasks.schedule(12, mc -> mc.player.setYRot(0));
	}

	/** Sprint shots (with a short jump in between), a sneak shot, then a drop from
	 *  7 blocks up captured while falling. */
	private static void queueMovementFrames(String wing) {
		int sprintFrames = 36;
		for (int sprint = 0; sprint < sprintFrames; sprint++) {
			final int sprintTick = sprint;
			ClientTasks.schedule(1, mc -> {
				mc.options.keyUp.setDown(true);
				mc.options.keySprint.setDown(true);
				// Jump is held only on sprint ticks 18 and 19.
				mc.options.keyJump.setDown(sprintTick >= 18 && sprintTick < 20);
				// Captures on ticks 5, 11, …, 35, named sprint_0 to sprint_5.
				if (sprintTick % 6 == 5) ClientTasks.takeScreenshot(mc, "lormeren_wing_" + wing + "_sprint_" + sprintTick / 6 + ".png");
			});
		}
		// Release the movement keys before sneaking so the player stands still for the sneak shot.
		ClientTasks.schedule(1, mc -> {
			mc.options.keyUp.setDown(false);
			mc.options.keySprint.setDown(false);
			mc.options.keyJump.setDown(false);
		});
		// Hold sneak long enough for the pose to settle before the capture.
		for (int settle = 0; settle < 16; settle++) ClientTasks.schedule(1, mc -> mc.options.keyShift.setDown(true));
		ClientTasks.schedule(1, mc -> ClientTasks.takeScreenshot(mc, "lormeren_wing_" + wing + "_sneak.png"));
		ClientTasks.schedule(1, mc -> mc.options.keyShift.setDown(false));

		// Lift the player 7 blocks and capture the fall.
		ClientTasks.schedule(20, mc -> ClientTasks.runCommand(mc, "execute as @a at @s run tp @s ~ ~7 ~"));
		for (int frame = 0; frame < 8; frame++) {
			final int frameIndex = frame;
			ClientTasks.schedule(frame == 0 ? 5 : 3, mc -> ClientTasks.takeScreenshot(mc, "lormeren_wing_" + wing + "_fall_" + frameIndex + ".png"));
		}
	}
}
