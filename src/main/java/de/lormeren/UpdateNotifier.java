package de.lormeren;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The update banner, in the HUD and on the menu's CAPES and SETTINGS tabs: a newer release the
 * server announced, or the version the mod was just updated to. The version that ran last is kept
 * in {@link CosmeticConfig#lastVersion}.
 */
final class UpdateNotifier {
    /** The newest version the server announced, or null. */
    static volatile String remoteVersion;
    /** The "just updated" state: the notice names the running version. */
    static volatile boolean localVersionRequested;
    private static volatile String latestVersion;

    private UpdateNotifier() {
    }

    /** The version the player was told about, or null while nothing was told. */
    static String getLatestVersion() {
        return latestVersion;
    }

    /**
     * Called from the entrypoint: a running version other than the one that ran last was just
     * updated to (a first start tells nothing); from now on the running version is the last one.
     */
    static void checkRunningVersion() {
        CosmeticConfig config = CosmeticConfig.getInstance();
        String running = LormeRenUpdater.localVersion();
        if (running.equals(config.lastVersion)) return;
        localVersionRequested = !config.lastVersion.isEmpty();
        config.lastVersion = running;
        config.save();
    }

    /** Draws the banner, 200 wide, centred at the top of the HUD while there is something to tell. */
    static void renderHud(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        render(graphics, Minecraft.getInstance().font, graphics.guiWidth() / 2 - 100, 4, 200);
    }

    /** Draws the notice as a bar at x, y of the given width when there is one, its words wrapped to fit. */
    static void render(GuiGraphicsExtractor graphics, Font font, int x, int y, int width) {
        String remote = remoteVersion;
        String version = remote != null ? remote : localVersionRequested ? LormeRenUpdater.localVersion() : null;
        if (version == null) return;
        String text = Component.translatable(remote != null ? "lormeren.update.available" : "lormeren.update.done", version).getString();
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(longer) > width - 4) {
                lines.add(line);
                longer = word;
            }
            line = longer;
        }
        lines.add(line);
        graphics.fill(x, y, x + width, y + lines.size() * (font.lineHeight + 1) + 3, 0xC0202830);
        for (int i = 0; i < lines.size(); i++) {
            graphics.centeredText(font, lines.get(i), x + width / 2, y + 2 + i * (font.lineHeight + 1), 0xFFFFD75E);
        }
        latestVersion = version;
    }
}
