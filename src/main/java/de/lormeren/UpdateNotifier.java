package de.lormeren;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * The update notice on the menu's CAPES and SETTINGS tabs: a newer release the server announced,
 * or the version the mod was just updated to. What was told is kept in
 * {@link CosmeticConfig#lastVersion}.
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

    /** Draws the notice as a bar at x, y of the given width when there is one; the menu calls it. */
    static void render(GuiGraphicsExtractor graphics, Font font, int x, int y, int width) {
        String remote = remoteVersion;
        String version = remote != null ? remote : localVersionRequested ? LormeRenUpdater.localVersion() : null;
        if (version == null) return;
        graphics.fill(x, y, x + width, y + font.lineHeight + 4, 0xC0202830);
        graphics.centeredText(font, UiPainter.ellipsize(font, Component.translatable(remote != null
                ? "lormeren.update.available" : "lormeren.update.done", version).getString(), width - 4), x + width / 2, y + 2, 0xFFFFD75E);
        latestVersion = version;
        CosmeticConfig config = CosmeticConfig.getInstance();
        // Saved only when the told version changes, not on every frame.
        if (!version.equals(config.lastVersion)) {
            config.lastVersion = version;
            config.save();
        }
    }
}
