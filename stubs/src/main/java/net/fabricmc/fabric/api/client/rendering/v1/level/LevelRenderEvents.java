package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.main.Main;

/**
 * Stand-in for the Fabric API's LevelRenderEvents, not the real class: COLLECT_SUBMITS runs from the
 * launcher's {@link Main#LEVEL_RENDER_HOOKS} each frame, after the players were submitted.
 */
public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(listeners -> context -> {
        for (CollectSubmits listener : listeners) listener.collectSubmits(context);
    });

    static {
        Main.LEVEL_RENDER_HOOKS.add(context -> COLLECT_SUBMITS.invoker().collectSubmits(context));
    }

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
