package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the host game's Screenshot, written from the mod's calls; not the real class.
 * Writes the newest GUI frame ({@link GuiGraphicsExtractor#currentFrame()}) as a PNG.
 */
public final class Screenshot {
    private Screenshot() {
    }

    /** Writes {@code <gameDirectory>/screenshots/<name>} and hands the outcome to {@code callback}. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        try {
            if (GuiGraphicsExtractor.currentFrame() == null) throw new IOException("no frame drawn yet");
            file.getParentFile().mkdirs();
            ImageIO.write(GuiGraphicsExtractor.currentFrame(), "png", file);
            callback.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
