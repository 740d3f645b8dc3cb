package net.minecraft.client.renderer.feature;

import java.util.List;

import net.minecraft.client.renderer.SubmitNodeStorage;

/** Stand-in for the host game's FeatureRenderDispatcher, written from the mod's calls; not the real class. Draws nothing. */
public class FeatureRenderDispatcher {
    /** The nodes taken by the last {@link #renderAllFeatures} call. */
    public List<SubmitNodeStorage.Node> rendered = List.of();

    /** Takes the storage's nodes, as drawing would, leaving it empty for the next frame. */
    public void renderAllFeatures(SubmitNodeStorage storage) {
        rendered = List.copyOf(storage.nodes);
        storage.nodes.clear();
    }
}
