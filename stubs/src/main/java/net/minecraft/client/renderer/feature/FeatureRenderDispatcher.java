package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.SubmitNodeStorage;

/** Stand-in for the host game's FeatureRenderDispatcher, written from the mod's calls; not the real class. Draws nothing. */
public class FeatureRenderDispatcher {
    /** Takes the storage's nodes, as drawing would, leaving it empty for the next frame. */
    public void renderAllFeatures(SubmitNodeStorage storage) {
        storage.nodes.clear();
    }
}
