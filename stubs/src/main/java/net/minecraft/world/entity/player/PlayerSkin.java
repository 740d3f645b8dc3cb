package net.minecraft.world.entity.player;

import net.minecraft.resources.Identifier;

/** Stand-in for the host game's PlayerSkin, written from the mod's calls; not the real class. */
public record PlayerSkin(Identifier body, Identifier cape, Identifier elytra, String model, boolean secure) {
}
