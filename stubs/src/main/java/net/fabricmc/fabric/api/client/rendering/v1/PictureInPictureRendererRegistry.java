package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.main.Main;

/**
 * Stand-in for the Fabric API's PictureInPictureRendererRegistry, not the real class: each renderer
 * is made at once and joins the launcher's {@link Main#PIP_RENDERERS}.
 */
public final class PictureInPictureRendererRegistry {
    private PictureInPictureRendererRegistry() {
    }

    public static void register(Factory factory) {
        Main.PIP_RENDERERS.add(factory.create(new Context() {}));
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> create(Context context);
    }

    public interface Context {
    }
}
