package net.minecraft.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.pipeline.RenderTarget;

/** Stand-in for the host game's GameRenderer, written from the mod's calls; not the real class. */
public class GameRenderer {
    private final Lighting lighting = new Lighting();
    private final RenderTarget mainRenderTarget = new RenderTarget();

    public Lighting lighting() {
        return lighting;
    }

    /** The frame the launcher draws into, which screenshots read. */
    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
