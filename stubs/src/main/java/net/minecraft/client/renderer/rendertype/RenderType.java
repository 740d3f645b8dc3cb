package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** Stand-in for the host game's RenderType, written from the mod's calls; not the real class. Names the kind and the texture. */
public record RenderType(String name, Identifier texture) {
}
