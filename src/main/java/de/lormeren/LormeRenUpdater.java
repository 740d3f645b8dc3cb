package de.lormeren;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Asks the backend in the background for the newest release. Only a release whose signature
 * verifies and that is newer than the running mod is fetched; it waits as pending in
 * {@code mods/.lormeren-update/} for the next start.
 */
final class LormeRenUpdater {
    private static Thread updateThread;
    private static volatile String pendingVersion;

    private LormeRenUpdater() {
    }

    /** Called from the entrypoint: starts the check when auto-update is on and the backend is known. */
    static void start() {
        String backend = BackendClient.backend;
        if (!CosmeticConfig.getInstance().autoUpdate || backend == null) return;
        updateThread = new Thread(() -> check(backend), "lormeren-updater");
        updateThread.setDaemon(true);
        updateThread.start();
    }

    /** Waits for the update thread; returns at once when none runs. */
    static void awaitUpdateThread() {
        Thread thread = updateThread;
        if (thread == null) return;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The fetched version, or null. */
    static String getPendingVersion() {
        return pendingVersion;
    }

    /** The running mod's version, from its fabric.mod.json. */
    static String localVersion() {
        return FabricLoader.getInstance().getModContainer("lormeren")
                .orElseThrow().getMetadata().getVersion().getFriendlyString();
    }

    private static void check(String backend) {
        try {
            HttpClient http = HttpClient.newHttpClient();
            HttpResponse<String> answer = http.send(HttpRequest.newBuilder(URI.create(backend + "/v1/release")).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (answer.statusCode() != 200) return; // no release
            JsonObject release = JsonParser.parseString(answer.body()).getAsJsonObject();
            String version = release.get("version").getAsString();
            // The signature covers uuid, tag and meta; meta names the file's hash, so the fetched
            // bytes are bound to the signature as well.
            String meta = release.get("meta").getAsString();
            if (!(release.get("signature") instanceof JsonPrimitive signature) || !PetSignatures.verifySignature(PetSignatures.updatePayload(
                    release.get("uuid").getAsString(), release.get("tag").getAsString(), meta), signature.getAsString())) {
                CosmeticClientMod.LOGGER.warn("Update {} refused: its signature does not verify", version);
                return;
            }
            // From here on only what is signed counts: the version is read again from meta.
            JsonObject signedMeta = JsonParser.parseString(meta).getAsJsonObject();
            version = signedMeta.get("version").getAsString();
            if (!isNewer(version, localVersion())) return;
            UpdateNotifier.remoteVersion = version;
            byte[] file = http.send(HttpRequest.newBuilder(URI.create(release.get("url").getAsString())).build(),
                    HttpResponse.BodyHandlers.ofByteArray()).body();
            if (!PetSignatures.sha256Hex(file).equalsIgnoreCase(signedMeta.get("sha256").getAsString())) {
                CosmeticClientMod.LOGGER.warn("Update {} refused: the file does not match its signed hash", version);
                return;
            }
            Path dir = Files.createDirectories(FabricLoader.getInstance().getGameDir().resolve("mods/.lormeren-update"));
            Files.write(dir.resolve("lormeren.jar"), file);
            pendingVersion = version;
            CosmeticClientMod.LOGGER.info("Update {} fetched to {}", version, dir);
        } catch (IOException | RuntimeException e) {
            CosmeticClientMod.LOGGER.warn("Update check failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Compares the numeric parts in order, so "1.10" is newer than "1.9"; other parts count as 0. */
    private static boolean isNewer(String remote, String local) {
        String[] a = remote.split("[.+-]"), b = local.split("[.+-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = part(a, i), y = part(b, i);
            if (x != y) return x > y;
        }
        return false;
    }

    private static int part(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d{1,9}") ? Integer.parseInt(parts[i]) : 0;
    }
}
