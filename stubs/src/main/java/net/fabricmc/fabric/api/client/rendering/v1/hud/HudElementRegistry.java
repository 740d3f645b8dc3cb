package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;

/** Stand-in for the Fabric API's HudElementRegistry, not the real class: elements join the launcher's {@link Main#HUD_HOOKS}. */
public final class HudElementRegistry {
    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        Main.HUD_HOOKS.add(element::extractRenderState);
    }
}
