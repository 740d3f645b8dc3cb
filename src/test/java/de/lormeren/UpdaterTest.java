/*
 * Runs the updater against a loopback HTTP server that records each request path and answers
 * /v1/release with a newer release and a 64-byte signature, and any other path with a small fixed
 * body. A zero-tick launcher run first starts the mod with lastVersion 0.9.0 in its config, which
 * the banner test relies on. The backend is pointed at the server once; before each test the
 * request list and the announced remote version are cleared. The HUD is read through the hooks the
 * launcher registered.
 */
package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The updater against a tiny release server on a free loopback port, and the update banner's states. */
class UpdaterTest {
    /**
     * Served for every path but /v1/release; its SHA-256 goes into the release metadata, so the
     * hash would match if the file were fetched.
     */
    private static final byte[] FILE = "not a real jar".getBytes(StandardCharsets.UTF_8);
    /**
     * Copy-on-write because the server's handler thread adds to it while the test thread reads it.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static Path gameDir;
    private static HttpServer server;

    @BeforeAll
    static void serve() throws Exception {
        gameDir = Files.createTempDirectory("lormeren-update");
        // The mod ran last as 0.9.0: this start is the first after an update.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/lormeren.json"), "{\"lastVersion\": \"0.9.0\"}");
        Main.run(new String[]{"--gameDir", gameDir.toString(), "--ticks", "0"});
        // Port 0 lets the system pick a free loopback port; the real one is read back to build the
        // site URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // try-with-resources closes each exchange once its response is written.
            try (exchange) {
                requests.add(exchange.getRequestURI().getPath());
                byte[] body = FILE;
                if (exchange.getRequestURI().getPath().equals("/v1/release")) {
                    // A newer release with a well-formed signature that is not the mod's key's.
                    JsonObject meta = new JsonObject();
                    meta.addProperty("version", "99.0.0");
                    meta.addProperty("sha256", PetSignatures.sha256Hex(FILE));
                    JsonObject release = new JsonObject();
                    release.addProperty("version", "99.0.0");
                    release.addProperty("uuid", "5b7f3a52-0000-4000-8000-000000000001");
                    release.addProperty("tag", "v99.0.0");
                    release.addProperty("meta", meta.toString());
                    release.addProperty("signature", Base64.getEncoder().encodeToString(new byte[64]));
                    release.addProperty("url", site + "/v1/release/file");
                    body = release.toString().getBytes(StandardCharsets.UTF_8);
                }
                // The body length is sent with the headers, before the body itself.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        // Set only after Main.run has returned, so every recorded request comes from the tests.
        BackendClient.backend = site;
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        requests.clear();
        // remoteVersion is a public static, so a value a test sets would otherwise reach the next
        // test.
        UpdateNotifier.remoteVersion = null;
    }

    /** The HUD's calls for one frame, through the elements the entrypoint registered. */
    private static List<String> hud() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        // Each registered HUD element draws into one recording graphics object, whose calls are
        // returned as strings.
        for (var element : Main.HUD_HOOKS) element.accept(graphics, Minecraft.getInstance().getDeltaTracker());
        return graphics.calls;
    }

    @Test
    void releaseThatDoesNotVerifyIsRefusedAndNotFetched() {
        CosmeticConfig.getInstance().autoUpdate = true;
        LormeRenUpdater.start();
        LormeRenUpdater.awaitUpdateThread();
        // Only the release request was made: the file URL was never fetched, and nothing is
        // pending, announced or written under mods.
        assertEquals(List.of("/v1/release"), requests);
        assertNull(LormeRenUpdater.getPendingVersion());
        assertNull(UpdateNotifier.remoteVersion);
        assertFalse(Files.exists(gameDir.resolve("mods/.lormeren-update")));
    }

    @Test
    void autoUpdateOffAsksNothing() {
        // Restored to true at the end, since every test shares the one config instance.
        CosmeticConfig.getInstance().autoUpdate = false;
        LormeRenUpdater.start();
        LormeRenUpdater.awaitUpdateThread();
        assertTrue(requests.isEmpty());
        assertNull(LormeRenUpdater.getPendingVersion());
        CosmeticConfig.getInstance().autoUpdate = true;
    }

    @Test
    void hudBannerTellsTheUpdateAndTheAnnouncedVersion() throws Exception {
        String running = LormeRenUpdater.localVersion();
        // The banner's text ends a recorded draw call; the config file is then expected to hold
        // the running version as lastVersion.
        assertTrue(hud().stream().anyMatch(call -> call.endsWith(" LormeRen was updated to " + running)));
        assertEquals(running, UpdateNotifier.getLatestVersion());
        assertTrue(Files.readString(gameDir.resolve("config/lormeren.json")).contains("\"lastVersion\": \"" + running + "\""));

        UpdateNotifier.remoteVersion = "9.9.9";
        assertTrue(hud().stream().anyMatch(call -> call.endsWith(" LormeRen 9.9.9 is available")));
        assertEquals("9.9.9", UpdateNotifier.getLatestVersion());
        assertEquals(running, CosmeticConfig.getInstance().lastVersion, "an announced version never ran");
        // Too narrow for one line, as on the menu's tabs: the words wrap, none is cut.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        // Drawn at (10, 10) with width 110; text calls are picked by their "text " prefix, and
        // split(" ", 5)[4] keeps everything after the first four space-separated fields, the drawn
        // words.
        UpdateNotifier.render(graphics, new Font(), 10, 10, 110);
        assertEquals(List.of("LormeRen 9.9.9 is", "available"), graphics.calls.stream()
                .filter(call -> call.startsWith("text ")).map(call -> call.split(" ", 5)[4]).toList());

        // A second start of the same version, and a first start, tell nothing.
        UpdateNotifier.remoteVersion = null;
        // Cleared by hand so checkRunningVersion decides again; lastVersion now equals the running
        // version, so no banner is drawn.
        UpdateNotifier.localVersionRequested = false;
        UpdateNotifier.checkRunningVersion();
        assertTrue(hud().isEmpty(), "nothing to tell, nothing drawn");
        // With no last version stored, checkRunningVersion leaves localVersionRequested false but
        // still records the running version.
        CosmeticConfig.getInstance().lastVersion = "";
        UpdateNotifier.checkRunningVersion();
        assertFalse(UpdateNotifier.localVersionRequested);
        assertEquals(running, CosmeticConfig.getInstance().lastVersion);
    }
}
