package net.minecraft.client.model.geom.builders;

/** Stand-in for the host game's CubeDeformation, written from the mod's calls; not the real class. Growth per axis in model pixels. */
public record CubeDeformation(float growX, float growY, float growZ) {
}
