package net.minecraft.client.renderer;

/** Stand-in for the host game's SubmitNodeCollector, written from the mod's calls; not the real class. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    OrderedSubmitNodeCollector order(int order);
}
