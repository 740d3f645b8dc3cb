package net.minecraft.client.renderer.entity;

/** Stand-in for the host game's RenderLayerParent, written from the mod's calls; not the real class. */
public interface RenderLayerParent<S, M> {
    M getModel();
}
