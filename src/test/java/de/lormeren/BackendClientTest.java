/*
 * Runs BackendClient against a BackendServer started once for the class, with a client whose user
 * is Tester under the SELF id. Each test changes the server through admin, carries the change over
 * with sync and checks what the client made of it. The server, client, config and registries are
 * static and shared by every test, so tests reset or read a value before relying on it and put
 * back any level they swap out.
 */
package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.backend.BackendServer;

/** BackendClient against the stand-in backend on a free loopback port; each exchange is run by hand. */
class BackendClientTest {
    /**
     * The local user's id; the server treats it and the name Tester as the same player, as the
     * wings grant by id shows.
     */
    private static final UUID SELF = UUID.fromString("b0b0b0b0-0000-4000-8000-0000000000a1");
    private static BackendServer server;
    private static Minecraft mc;

    @BeforeAll
    static void startBackend() throws Exception {
        Path dir = Files.createTempDirectory("lormeren-backend");
        new FabricLoader(dir);
        mc = new Minecraft(dir.toFile(), new User("Tester", SELF, "0", Optional.empty(), Optional.empty()), 320, 240);
        // Puppets join this level; a player missing from the current level loses their state on
        // the next sync.
        mc.level = new ClientLevel();
        // The admin key given here must match the X-Admin-Key header that admin sends.
        server = new BackendServer(0, "key", null, null);
        BackendClient.backend = server.getSite();
    }

    @AfterAll
    static void stopBackend() {
        server.stop();
    }

    /** One exchange, as the tick hook runs it, with its reply applied at once. */
    private static void sync() {
        // Server-side changes reach the client only through this call, so tests sync after every
        // admin op before asserting.
        BackendClient.apply(mc, BackendClient.exchange("/v1/sync", BackendClient.request(mc)));
    }

    /**
     * Sends one admin op; args is pasted in as raw JSON, so callers pass an object literal, and
     * the op's result object is returned.
     */
    private static JsonObject admin(String op, String args) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(server.getSite() + "/v1/admin"))
                .header("X-Admin-Key", "key")
                .POST(HttpRequest.BodyPublishers.ofString("{\"op\":\"" + op + "\",\"args\":" + args + "}"))
                .build();
        JsonObject reply = JsonParser.parseString(HttpClient.newHttpClient()
                .send(request, HttpResponse.BodyHandlers.ofString()).body()).getAsJsonObject();
        // A refused op fails the test here, with the whole reply as the message.
        assertTrue(reply.get("ok").getAsBoolean(), reply.toString());
        return reply.getAsJsonObject("result");
    }

    /** A player standing in the level, with a pet that knows tricks registered for their looks. */
    private static RemotePlayer puppet(UUID uuid, int id) {
        // Registration keeps the first pet under an id, so calling puppet again leaves the
        // registered pet as it is.
        PetRegistry.register(CreatureCatalog.buildModel(CreatureCatalog.SPECIES.get(0)));
        RemotePlayer player = new RemotePlayer(mc.level, new GameProfile(uuid, "Bob" + id));
        player.setId(id);
        mc.level.addEntity(player);
        return player;
    }

    @Test
    void rightsGrantedAndRevokedChangeWhatIsAllowed() throws Exception {
        sync();
        admin("revoke_all", "{\"player\":\"Tester\"}");
        sync();
        assertEquals(BackendClient.State.ONLINE, BackendClient.getState());
        assertFalse(AllowList.isActive());
        // An inactive list still refuses this RARE item; the last assertion shows a COMMON item
        // allowed in the same state.
        assertFalse(AllowList.isAllowed("cape/wolf", CosmeticRarity.RARE));
        admin("grant", "{\"player\":\"Tester\",\"what\":\"cape/wolf\"}");
        sync();
        assertTrue(AllowList.isAllowed("cape/wolf", CosmeticRarity.RARE));
        assertFalse(AllowList.isAllowed("wings/nemoo", CosmeticRarity.RARE));
        // Granted by id rather than name; the wildcard lets wings/nemoo through.
        admin("grant", "{\"player\":\"" + SELF + "\",\"what\":\"wings/*\"}");
        sync();
        assertTrue(AllowList.isAllowed("wings/nemoo", CosmeticRarity.RARE));
        // Only cape/wolf is revoked; the wings grant stays until revoke_all.
        admin("revoke", "{\"player\":\"Tester\",\"what\":\"cape/wolf\"}");
        sync();
        assertFalse(AllowList.isAllowed("cape/wolf", CosmeticRarity.RARE));
        admin("revoke_all", "{\"player\":\"Tester\"}");
        sync();
        assertFalse(AllowList.isActive());
        assertTrue(AllowList.isAllowed("hat/top_hat", CosmeticRarity.COMMON));
    }

    @Test
    void coinsAndLinkCodeArrive() throws Exception {
        sync();
        // Coins persist across tests, so the check is relative: from 50 the sync must show 1284.
        int before = BackendClient.getCoins();
        admin("coins_add", "{\"player\":\"Tester\",\"amount\":1234,\"reason\":\"test\"}");
        sync();
        assertEquals(before + 1234, BackendClient.getCoins());
        assertTrue(BackendClient.getOnlineSite().startsWith("http"));

        BackendClient.requestLink();
        // The link request runs in the background; this waits up to 100 polls of 50 ms, five
        // seconds in all.
        for (int i = 0; i < 100 && BackendClient.getLinkCode() == null; i++) Thread.sleep(50);
        String code = BackendClient.getLinkCode();
        assertNotNull(code);
        assertEquals(9, code.length());
        assertEquals(BackendClient.getOnlineSite() + "/link?code=" + code, BackendClient.openedUrl);
        // Completes the link on the server side with the code the client got; the reply names the
        // linked player.
        JsonObject linked = admin("puppet_link", "{\"uuid\":\"" + SELF + "\",\"code\":\"" + code + "\"}");
        assertEquals("Tester", linked.get("name").getAsString());
    }

    @Test
    void websiteLookBecomesTheConfigs() throws Exception {
        CosmeticConfig config = CosmeticConfig.getInstance();
        config.outfit = new PetLoadout();
        config.outfit.petType = "nemoo";
        config.outfit.petName = "Rex";
        sync();
        // The sync sent the local outfit up, so the server's look now names nemoo.
        assertEquals("nemoo", admin("player", "{\"player\":\"Tester\"}").getAsJsonObject("look").get("pet").getAsString());

        // The site look is the local outfit's JSON with only the pet replaced, so Rex is expected
        // to survive the sync.
        JsonObject site = config.outfit.toJson();
        site.addProperty("pet", "dragon");
        admin("puppet_site_look", "{\"uuid\":\"" + SELF + "\",\"look\":" + site + "}");
        sync();
        assertEquals("dragon", config.outfit.petType);
        assertEquals("Rex", config.outfit.petName);
        // The game does not send its older look back over the website's.
        sync();
        assertEquals("dragon", admin("player", "{\"player\":\"Tester\"}").getAsJsonObject("look").get("pet").getAsString());
    }

    @Test
    void anotherPlayersLookEmoteAndTrickArrive() throws Exception {
        UUID uuid = UUID.fromString("b0b0b0b0-0000-4000-8000-0000000000b1");
        RemotePlayer player = puppet(uuid, -4201);
        // The grant of everything comes first so the look applied below is not stripped of its
        // items.
        admin("grant", "{\"player\":\"" + uuid + "\",\"what\":\"*\"}");
        admin("puppet_look", "{\"uuid\":\"" + uuid + "\",\"name\":\"Bob\",\"look\":{\"pet\":\"nemoo\","
                + "\"items\":{\"cape\":{\"id\":\"wolf\"},\"wings\":{\"id\":\"dragon\",\"color\":16724787}}}}");
        sync();
        PlayerCosmeticState state = CosmeticRenderer.getDataByEntityId(player.getId());
        assertNotNull(state);
        assertFalse(state.localPlayer);
        assertEquals("nemoo", state.loadout.petType);
        assertEquals("wolf", state.loadout.getItem(PetLoadout.ItemSlot.CAPE).itemId);
        assertEquals(16724787, state.loadout.getItem(PetLoadout.ItemSlot.WINGS).color);

        admin("puppet_emote", "{\"uuid\":\"" + uuid + "\",\"id\":\"dab\"}");
        sync();
        assertEquals(Emote.DAB, EmoteAnimator.currentEmote(state));
        admin("puppet_emote", "{\"uuid\":\"" + uuid + "\"}");
        sync();
        assertNull(EmoteAnimator.currentEmote(state));

        // Sends the move's own id, so the assertion compares against the same PetEmote.
        PetEmote move = CompanionController.getAvailableMoves(PetRegistry.getPet("nemoo")).get(0);
        admin("puppet_trick", "{\"uuid\":\"" + uuid + "\",\"id\":\"" + move.id() + "\"}");
        sync();
        assertEquals(move, state.animator.getCurrentMove());

        // What is taken from them is no longer seen on them.
        admin("revoke", "{\"player\":\"" + uuid + "\",\"what\":\"*\"}");
        sync();
        assertNull(CosmeticRenderer.getDataByEntityId(player.getId()).loadout.petType);

        // Out of range: dropped.
        ClientLevel level = mc.level;
        mc.level = new ClientLevel();
        sync();
        // The shared level is put back for later tests, after the sync that saw the empty one.
        mc.level = level;
        assertNull(CosmeticRenderer.getDataByEntityId(player.getId()));
    }

    @Test
    void aBlockedPlayerWearsNothing() throws Exception {
        UUID uuid = UUID.fromString("b0b0b0b0-0000-4000-8000-0000000000b2");
        RemotePlayer player = puppet(uuid, -4202);
        admin("puppet_look", "{\"uuid\":\"" + uuid + "\",\"name\":\"Bob\",\"look\":{\"items\":{\"hat\":{\"id\":\"crown\"}}}}");
        sync();
        assertNotNull(CosmeticRenderer.getDataByEntityId(player.getId()));
        // While blocked the player's state is removed altogether, not just emptied.
        admin("block", "{\"player\":\"" + uuid + "\"}");
        sync();
        assertNull(CosmeticRenderer.getDataByEntityId(player.getId()));
        admin("block", "{\"player\":\"" + uuid + "\",\"on\":false}");
        sync();
        assertNotNull(CosmeticRenderer.getDataByEntityId(player.getId()));
    }

    @Test
    void ownIdAmongThePlayersAroundGetsNoSecondState() throws Exception {
        ClientLevel level = mc.level;
        // An empty level holding only a puppet with the local user's id.
        mc.level = new ClientLevel();
        RemotePlayer self = puppet(SELF, -4203);
        CosmeticRenderer.tick(mc);
        // Two syncs with an emote pending still must not create a state for the puppet that shares
        // the local id.
        BackendClient.sendEmote(Emote.DAB);
        sync();
        sync();
        PlayerCosmeticState state = CosmeticRenderer.getDataByEntityId(self.getId());
        // The level is put back before asserting, so a failure does not leave the empty level for
        // other tests.
        mc.level = level;
        assertNull(state);
    }

    @Test
    void ownEmoteAndTrickReachTheServer() throws Exception {
        BackendClient.sendEmote(Emote.DAB);
        BackendClient.sendTrick(PetEmote.FLIP);
        // This sync carries both to the server, which records them on the player along with
        // last_seen.
        sync();
        JsonObject self = admin("player", "{\"player\":\"Tester\"}").getAsJsonObject("player");
        assertEquals("dab", self.get("emote").getAsString());
        assertEquals("flip", self.get("trick").getAsString());
        assertFalse(self.get("last_seen").isJsonNull());
        BackendClient.sendEmote(null);
        sync();
        assertTrue(admin("player", "{\"player\":\"Tester\"}").getAsJsonObject("player").get("emote").isJsonNull());
    }
}
