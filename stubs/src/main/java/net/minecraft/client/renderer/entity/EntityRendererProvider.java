package net.minecraft.client.renderer.entity;

/** Stand-in for the host game's EntityRendererProvider, written from the mod's calls; not the real class. */
public class EntityRendererProvider {
    public static class Context {
    }
}
