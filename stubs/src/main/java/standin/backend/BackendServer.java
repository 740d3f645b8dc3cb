package standin.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the mod's backend, not the real server: a small HTTP server on the loopback address
 * that keeps each player's rights, coins, look, emote and pet trick in memory and answers the mod's
 * {@code BackendClient} from them. Players start with nothing; only {@code POST /v1/admin} (header
 * {@code X-Admin-Key}) grants, and it also plays the website and other players.
 *
 * <p>{@code java -cp <classes>:<gson.jar> standin.backend.BackendServer <port> <adminKey> [releaseVersion releaseFile]}
 *
 * <ul>
 * <li>{@code POST /v1/sync} {@code {uuid, name, rev, look, around: [uuid], emote?: id|null, trick?: id}} answers
 *     {@code {uuid, site, coins, rights: [..], restricted: [..], rev, look, players: [{uuid, look|null, rights,
 *     emote, trick, trickSeq}]}}. The game's look is taken unless the website changed it since {@code rev}
 *     ({@code rev} -1: always taken); players are listed only when known, a blocked one with look null.</li>
 * <li>{@code POST /v1/link} {@code {uuid}} answers {@code {code}}, 9 characters, for the website to take.</li>
 * <li>{@code GET /v1/release} answers {@code {version, uuid, tag, meta, signature, url}} for the release given at
 *     the start, {@code GET /v1/release/file} its bytes. There is no private key: the signature is empty.</li>
 * </ul>
 */
public final class BackendServer {
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static final class Player {
        final UUID uuid;
        String name;
        /** The look as the game or the website last set it; {@link #rev} counts the changes. */
        JsonObject look;
        int rev;
        final Set<String> rights = new LinkedHashSet<>();
        int coins;
        boolean blocked;
        boolean linked;
        String emote;
        String trick;
        int trickSeq;
        /** Milliseconds of the last sync, or null for a player the game never sent (a puppet). */
        Long lastSeen;

        Player(UUID uuid) {
            this.uuid = uuid;
        }
    }

    private interface Handler {
        JsonObject handle(HttpExchange exchange, JsonObject body) throws IOException;
    }

    private final Map<UUID, Player> players = new HashMap<>();
    /** Link codes handed out and not yet taken, with the account each belongs to. */
    private final Map<String, UUID> codes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String adminKey;
    private final String releaseVersion;
    private final Path releaseFile;
    private final HttpServer server;
    private final String site;

    /** Starts serving at once; port 0 takes a free one. */
    public BackendServer(int port, String adminKey, String releaseVersion, Path releaseFile) throws IOException {
        this.adminKey = adminKey;
        this.releaseVersion = releaseVersion;
        this.releaseFile = releaseFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        route("/v1/sync", this::sync);
        route("/v1/link", (exchange, body) -> link(body));
        route("/v1/admin", this::admin);
        route("/v1/release", (exchange, body) -> release(exchange));
        server.createContext("/v1/release/file", exchange -> {
            try (exchange) {
                if (releaseFile == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] bytes = Files.readAllBytes(releaseFile);
                exchange.getResponseHeaders().set("Content-Type", "application/java-archive");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: BackendServer <port> <adminKey> [releaseVersion releaseFile]");
            System.exit(2);
        }
        BackendServer backend = new BackendServer(Integer.parseInt(args[0]), args[1],
                args.length > 2 ? args[2] : null, args.length > 2 ? Path.of(args[3]) : null);
        System.out.println("Stand-in backend at " + backend.getSite());
    }

    /** The server's own address, which it also names as the website. */
    public String getSite() {
        return site;
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request is read as JSON and answered as JSON, one at a time; a fault answers 400. */
    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try (exchange) {
                JsonObject reply;
                int status = 200;
                try {
                    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                    synchronized (this) {
                        reply = handler.handle(exchange, body);
                    }
                    if (reply.has("status")) status = reply.remove("status").getAsInt();
                } catch (RuntimeException | IOException e) {
                    reply = new JsonObject();
                    reply.addProperty("ok", false);
                    reply.addProperty("error", String.valueOf(e.getMessage()));
                    status = 400;
                }
                byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        });
    }

    private Player player(UUID uuid) {
        return players.computeIfAbsent(uuid, Player::new);
    }

    /** A player named by UUID (made when new) or by the name the game last sent. */
    private Player find(String id) {
        if (id.length() == 36) return player(UUID.fromString(id));
        for (Player p : players.values()) {
            if (id.equalsIgnoreCase(p.name)) return p;
        }
        throw new IllegalArgumentException("unknown player " + id);
    }

    private static JsonArray strings(Set<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    private static String optString(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private JsonObject sync(HttpExchange exchange, JsonObject in) {
        Player p = player(UUID.fromString(in.get("uuid").getAsString()));
        p.name = in.get("name").getAsString();
        p.lastSeen = System.currentTimeMillis();
        int rev = in.get("rev").getAsInt();
        if (in.has("look") && (rev < 0 || rev == p.rev) && !in.get("look").equals(p.look)) {
            p.look = in.getAsJsonObject("look");
            p.rev++;
        }
        if (in.has("emote")) p.emote = optString(in, "emote");
        if (in.has("trick")) {
            p.trick = in.get("trick").getAsString();
            p.trickSeq++;
        }
        JsonObject out = new JsonObject();
        out.addProperty("uuid", p.uuid.toString());
        out.addProperty("site", site);
        out.addProperty("coins", p.coins);
        out.add("rights", strings(p.rights));
        // Ids hidden from everybody not granted them: no admin op restricts any.
        out.add("restricted", new JsonArray());
        out.addProperty("rev", p.rev);
        out.add("look", p.look == null ? new JsonObject() : p.look);
        JsonArray around = new JsonArray();
        for (JsonElement e : in.getAsJsonArray("around")) {
            Player o = players.get(UUID.fromString(e.getAsString()));
            if (o == null) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("uuid", o.uuid.toString());
            entry.add("look", o.blocked ? JsonNull.INSTANCE : o.look == null ? new JsonObject() : o.look);
            entry.add("rights", strings(o.rights));
            entry.addProperty("emote", o.emote);
            entry.addProperty("trick", o.trick);
            entry.addProperty("trickSeq", o.trickSeq);
            around.add(entry);
        }
        out.add("players", around);
        return out;
    }

    private JsonObject link(JsonObject in) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 9; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        codes.put(code.toString(), UUID.fromString(in.get("uuid").getAsString()));
        JsonObject out = new JsonObject();
        out.addProperty("code", code.toString());
        return out;
    }

    private JsonObject release(HttpExchange exchange) throws IOException {
        JsonObject out = new JsonObject();
        if (releaseVersion == null) {
            out.addProperty("error", "no release");
            out.addProperty("status", 404);
            return out;
        }
        byte[] bytes = Files.readAllBytes(releaseFile);
        JsonObject meta = new JsonObject();
        meta.addProperty("version", releaseVersion);
        meta.addProperty("file", releaseFile.getFileName().toString());
        meta.addProperty("size", bytes.length);
        try {
            meta.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        out.addProperty("version", releaseVersion);
        out.addProperty("uuid", UUID.nameUUIDFromBytes(("release/" + releaseVersion).getBytes(StandardCharsets.UTF_8)).toString());
        out.addProperty("tag", "v" + releaseVersion);
        out.addProperty("meta", meta.toString());
        // Without the private key nothing can be signed: the release is served unsigned.
        out.addProperty("signature", "");
        out.addProperty("url", site + "/v1/release/file");
        return out;
    }

    private JsonObject admin(HttpExchange exchange, JsonObject in) {
        JsonObject out = new JsonObject();
        if (!adminKey.equals(exchange.getRequestHeaders().getFirst("X-Admin-Key"))) {
            out.addProperty("ok", false);
            out.addProperty("error", "wrong admin key");
            out.addProperty("status", 403);
            return out;
        }
        String op = in.get("op").getAsString();
        JsonObject args = in.getAsJsonObject("args");
        JsonElement result;
        switch (op) {
            case "revoke_all" -> {
                Player p = find(args.get("player").getAsString());
                p.rights.clear();
                result = record(p);
            }
            case "grant" -> {
                Player p = find(args.get("player").getAsString());
                p.rights.add(args.get("what").getAsString());
                result = record(p);
            }
            case "revoke" -> {
                Player p = find(args.get("player").getAsString());
                p.rights.remove(args.get("what").getAsString());
                result = record(p);
            }
            case "coins_add" -> {
                Player p = find(args.get("player").getAsString());
                p.coins += args.get("amount").getAsInt();
                result = record(p);
            }
            case "puppet_link" -> {
                UUID uuid = UUID.fromString(args.get("uuid").getAsString());
                if (!uuid.equals(codes.get(args.get("code").getAsString()))) {
                    throw new IllegalArgumentException("no such code for " + uuid);
                }
                codes.remove(args.get("code").getAsString());
                Player p = player(uuid);
                p.linked = true;
                result = record(p);
            }
            case "puppet_site_look", "puppet_look" -> {
                Player p = player(UUID.fromString(args.get("uuid").getAsString()));
                if (args.has("name")) p.name = args.get("name").getAsString();
                p.look = args.getAsJsonObject("look");
                p.rev++;
                result = record(p);
            }
            case "puppet_emote" -> {
                Player p = player(UUID.fromString(args.get("uuid").getAsString()));
                p.emote = optString(args, "id");
                result = record(p);
            }
            case "puppet_trick" -> {
                Player p = player(UUID.fromString(args.get("uuid").getAsString()));
                p.trick = args.get("id").getAsString();
                p.trickSeq++;
                result = record(p);
            }
            case "block" -> {
                Player p = find(args.get("player").getAsString());
                p.blocked = !args.has("on") || args.get("on").getAsBoolean();
                result = record(p);
            }
            case "player" -> {
                Player p = find(args.get("player").getAsString());
                JsonObject info = new JsonObject();
                info.add("look", p.look == null ? JsonNull.INSTANCE : p.look);
                info.add("player", record(p));
                result = info;
            }
            default -> throw new IllegalArgumentException("unknown op " + op);
        }
        out.addProperty("ok", true);
        out.add("result", result);
        return out;
    }

    private static JsonObject record(Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", p.uuid.toString());
        o.addProperty("name", p.name);
        o.addProperty("coins", p.coins);
        o.add("rights", strings(p.rights));
        o.addProperty("blocked", p.blocked);
        o.addProperty("linked", p.linked);
        o.addProperty("emote", p.emote);
        o.addProperty("trick", p.trick);
        o.addProperty("last_seen", p.lastSeen);
        return o;
    }
}
