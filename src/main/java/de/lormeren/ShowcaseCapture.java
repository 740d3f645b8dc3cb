/*
 * Queues scripted steps with `ClientTasks.schedule` that build a flat stage, equip capes, save
 * screenshots and finally stop the client. Each public method queues its whole sequence up front
 * and relies on the steps running in the order they are queued. All three share a setup step and a
 * closing step. The setup clears the outfit, closes any screen, sets a third-person back camera
 * with a narrowed field of view and hides the HUD. It then lays a 49 by 49 smooth stone floor at y
 * 199 and teleports players onto it. The closing step restores a field of view of 70 and the HUD;
 * the outfit is left as the last step set it.
 */
package de.lormeren;

import net.minecraft.client.CameraType;

/** Screenshot sequences scheduled through {@link ClientTasks}. */
final class ShowcaseCapture {
  private ShowcaseCapture() {}

  /** Captures every given cape id in every cape cut. */
  static void renderCutScenes(String ids) {
    ClientTasks.schedule(5, client -> {
      PetLoadout loadout = CosmeticConfig.getInstance().outfit;
      // Clearing every item and the pet leaves the cape as the only cosmetic in the screenshots.
      loadout.items.clear();
      loadout.petType = null;
      ClientTasks.setScreen(client, null);
      ClientTasks.runCommand(client, "gamemode creative @a");
      client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
      client.options.fov().set(40);
      if (!client.gui.hud.isHidden()) {
        client.gui.hud.toggle();
      }
      ClientTasks.runCommand(
          client, "execute as @a at @s run fill ~-24 199 ~-24 ~24 199 ~24 minecraft:smooth_stone");
      // At y 200 players stand on the floor laid at y 199; the trailing 0 28 sets yaw 0 and pitch
      // 28.
      ClientTasks.runCommand(client, "execute as @a at @s run tp @s ~ 200 ~ 0 28");
    });
    // Ids are comma separated; `split` keeps empty middle entries, so "a,,b" yields an empty id,
    // but drops trailing ones.
    String[] names = ids.split(",");
    for (String id : names) {
      for (HemShape shape : HemShape.values()) {
        // Each cut gets an equip step followed by a screenshot step; the lambdas capture this id
        // and shape.
        ClientTasks.schedule(3, client -> {
          PetLoadout.EquippedItem entry = new PetLoadout.EquippedItem(id);
          entry.cut = shape;
          // An unset LORMEREN_TEXT counts as an empty string; the variable is read when the step
          // runs, not when it is scheduled.
          entry.text = PetLoadout.sanitizeItemText(
              System.getenv("LORMEREN_TEXT") == null ? "" : System.getenv("LORMEREN_TEXT"));
          // `put` replaces whatever cape the previous step equipped.
          CosmeticConfig.getInstance().outfit.items.put(PetLoadout.ItemSlot.CAPE, entry);
        });
        // STRAIGHT waits longer before its screenshot than the other cuts.
        ClientTasks.schedule(shape == HemShape.STRAIGHT ? 50 : 12, client -> ClientTasks
            .takeScreenshot(client, "lormeren_cut_" + id + "_" + shape.getSerializedName() + ".png"));
      }
    }
    // Stopping the client ends the run once every screenshot step has been queued ahead of it.
    ClientTasks.schedule(10, client -> {
      client.options.fov().set(70);
      if (client.gui.hud.isHidden()) {
        client.gui.hud.toggle();
      }
      client.stop();
    });
  }

  /** Captures three screenshots of every given cape id. */
  static void renderCapes(String ids) {
    ClientTasks.schedule(5, client -> {
      PetLoadout loadout = CosmeticConfig.getInstance().outfit;
      loadout.items.clear();
      loadout.petType = null;
      ClientTasks.setScreen(client, null);
      ClientTasks.runCommand(client, "gamemode creative @a");
      client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
      client.options.fov().set(40);
      if (!client.gui.hud.isHidden()) {
        client.gui.hud.toggle();
      }
      ClientTasks.runCommand(
          client, "execute as @a at @s run fill ~-24 199 ~-24 ~24 199 ~24 minecraft:smooth_stone");
      ClientTasks.runCommand(client, "execute as @a at @s run tp @s ~ 200 ~ 0 28");
    });
    for (String id : ids.split(",")) {
      // These capes are equipped without setting a cut or text.
      ClientTasks.schedule(3, client -> CosmeticConfig.getInstance().outfit.items
          .put(PetLoadout.ItemSlot.CAPE, new PetLoadout.EquippedItem(id)));
      for (int shot = 0; shot < 3; shot++) {
        // The copy into `frame` is needed because a lambda can only capture an effectively final
        // variable; files are numbered 0 to 2.
        final int frame = shot;
        ClientTasks.schedule(shot == 0 ? 40 : 20, client -> ClientTasks
            .takeScreenshot(client, "lormeren_capes_" + id + "_" + frame + ".png"));
      }
    }
    ClientTasks.schedule(10, client -> {
      client.options.fov().set(70);
      if (client.gui.hud.isHidden()) {
        client.gui.hud.toggle();
      }
      client.stop();
    });
  }

  /** Captures a cape in idle, movement, sneak and fall frames. */
  static void renderClothWalk(String id) {
    ClientTasks.schedule(5, client -> {
      PetLoadout loadout = CosmeticConfig.getInstance().outfit;
      loadout.items.clear();
      loadout.petType = null;
      PetLoadout.EquippedItem entry = new PetLoadout.EquippedItem(id);
      // LORMEREN_CUT is read when this step runs, not when `renderClothWalk` is called.
      entry.cut = HemShape.fromSerializedName(System.getenv("LORMEREN_CUT"));
      loadout.items.put(PetLoadout.ItemSlot.CAPE, entry);
      ClientTasks.setScreen(client, null);
      ClientTasks.runCommand(client, "gamemode survival @a");
      // Survival mode lets the player fall and take fall damage; Resistance at amplifier 4 for 120
      // seconds, with hidden particles, keeps that fall from doing harm.
      ClientTasks.runCommand(client, "effect give @a resistance 120 4 true");
      client.options.setCameraType(CameraType.THIRD_PERSON_BACK);
      client.options.fov().set(48);
      if (!client.gui.hud.isHidden()) {
        client.gui.hud.toggle();
      }
      ClientTasks.runCommand(
          client, "execute as @a at @s run fill ~-24 199 ~-24 ~24 199 ~24 minecraft:smooth_stone");
      ClientTasks.runCommand(client, "execute as @a at @s run tp @s ~ 200 ~ 0 24");
    });
    // Idle frames with the player turned sideways.
    ClientTasks.schedule(40, client -> client.player.setYRot(49.0F));
    for (int shot = 0; shot < 6; shot++) {
      final int frame = shot;
      ClientTasks.schedule(shot == 0 ? 20 : 14,
          client -> ClientTasks.takeScreenshot(client, "lormeren_cloth_" + id + "_idle_" + frame + ".png"));
    }
    // Yaw returns to 0 so the walk heads straight away from the camera.
    ClientTasks.schedule(2, client -> client.player.setYRot(0.0F));
    // Sixty single steps: a screenshot is taken when `frame % 6` is 5, that is at frames 5, 11, up
    // to 59, which writes `move_0` through `move_9`. Jump is held only for frames 44 and 45.
    for (int tick = 0; tick < 60; tick++) {
      final int frame = tick;
      ClientTasks.schedule(1, client -> {
        // Walk, sprint from tick 24, jump at tick 44; a screenshot every sixth tick.
        client.options.keyUp.setDown(true);
        client.options.keySprint.setDown(frame >= 24);
        client.options.keyJump.setDown(frame >= 44 && frame < 46);
        if (frame % 6 == 5) {
          ClientTasks.takeScreenshot(client, "lormeren_cloth_" + id + "_move_" + (frame / 6) + ".png");
        }
      });
    }
    // Releasing all three keys keeps movement from carrying into the sneak frames.
    ClientTasks.schedule(1, client -> {
      client.options.keyUp.setDown(false);
      client.options.keySprint.setDown(false);
      client.options.keyJump.setDown(false);
    });
    // Hold sneak for 14 ticks, then capture the crouch.
    for (int shot = 0; shot < 14; shot++) {
      // Setting shift down in each of the 14 steps keeps sneak held across the whole stretch.
      ClientTasks.schedule(1, client -> client.options.keyShift.setDown(true));
    }
    ClientTasks.schedule(1, client -> ClientTasks.takeScreenshot(client, "lormeren_cloth_" + id + "_sneak.png"));
    ClientTasks.schedule(1, client -> client.options.keyShift.setDown(false));
    // Teleport seven blocks up and capture frames of the fall.
    ClientTasks.schedule(20, client -> ClientTasks.runCommand(client, "execute as @a at @s run tp @s ~ ~7 ~"));
    for (int shot = 0; shot < 5; shot++) {
      final int frame = shot;
      ClientTasks.schedule(shot == 0 ? 5 : 3,
          client -> ClientTasks.takeScreenshot(client, "lormeren_cloth_" + id + "_fall_" + frame + ".png"));
    }
    ClientTasks.schedule(20, client -> {
      // Creative mode is restored before the client stops.
      ClientTasks.runCommand(client, "gamemode creative @a");
      client.options.fov().set(70);
      if (client.gui.hud.isHidden()) {
        client.gui.hud.toggle();
      }
      client.stop();
    });
  }
}
