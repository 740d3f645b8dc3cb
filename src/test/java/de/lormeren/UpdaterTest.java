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

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The updater against a tiny release server on a free loopback port, and the notice's states. */
class UpdaterTest {
    private static final byte[] FILE = "not a real jar".getBytes(StandardCharsets.UTF_8);
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private static Path gameDir;
    private static HttpServer server;

    @BeforeAll
    static void serve() throws Exception {
        gameDir = Files.createTempDirectory("lormeren-update");
        new FabricLoader(gameDir);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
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
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        server.start();
        BackendClient.backend = site;
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void reset() {
        requests.clear();
        UpdateNotifier.remoteVersion = null;
        UpdateNotifier.localVersionRequested = false;
    }

    @Test
    void releaseThatDoesNotVerifyIsRefusedAndNotFetched() {
        CosmeticConfig.getInstance().autoUpdate = true;
        LormeRenUpdater.start();
        LormeRenUpdater.awaitUpdateThread();
        assertEquals(List.of("/v1/release"), requests);
        assertNull(LormeRenUpdater.getPendingVersion());
        assertNull(UpdateNotifier.remoteVersion);
        assertFalse(Files.exists(gameDir.resolve("mods/.lormeren-update")));
    }

    @Test
    void autoUpdateOffAsksNothing() {
        CosmeticConfig.getInstance().autoUpdate = false;
        LormeRenUpdater.start();
        LormeRenUpdater.awaitUpdateThread();
        assertTrue(requests.isEmpty());
        assertNull(LormeRenUpdater.getPendingVersion());
        CosmeticConfig.getInstance().autoUpdate = true;
    }

    @Test
    void noticeFollowsRemoteAndLocalVersion() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(320, 240);
        UpdateNotifier.render(graphics, new Font(), 10, 10, 200);
        assertTrue(graphics.calls.isEmpty(), "nothing to tell, nothing drawn");

        UpdateNotifier.remoteVersion = "9.9.9";
        UpdateNotifier.render(graphics, new Font(), 10, 10, 200);
        assertFalse(graphics.calls.isEmpty());
        assertEquals("9.9.9", UpdateNotifier.getLatestVersion());
        assertEquals("9.9.9", CosmeticConfig.getInstance().lastVersion);

        UpdateNotifier.remoteVersion = null;
        UpdateNotifier.localVersionRequested = true;
        UpdateNotifier.render(graphics, new Font(), 10, 10, 200);
        String running = LormeRenUpdater.localVersion();
        assertEquals(running, UpdateNotifier.getLatestVersion());
        assertEquals(running, CosmeticConfig.getInstance().lastVersion);
    }
}
