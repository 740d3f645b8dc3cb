/*
 * Runs an end-to-end check of the cosmetic client against a backend whose address and admin key
 * come from environment variables. runSyncScenario queues a long chain of delayed tasks through
 * ClientTasks.schedule, in the order written: each task either changes rights, coins, links or
 * looks through the admin endpoint, or reads the client's state back and logs the outcome through
 * check. The checks look at what CosmeticRenderer shows, what CosmeticConfig holds in memory and
 * on disk, and at a RemotePlayer puppet spawned into the world, and screenshots are taken along
 * the way. State passes between steps through the static puppetPlayer, a captured one-element
 * array for the coin count, and CosmeticScreen.clickTarget, and the last step stops the client.
 */
package de.lormeren;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
final class CosmeticSyncTest {
    /**
     * Fixed identity of the puppet, used both in its GameProfile and in every admin request about
     * it, so the look the backend sends for this UUID is matched to the entity in the world.
     */
    private static final UUID puppetUuid = UUID
            .fromString("b0b0b0b0-0000-4000-8000-0000000000b0");
    /**
     * Account swapped in at step 12; the check after the swap compares the renderer's local player
     * id against this value.
     */
    private static final UUID altAccountUuid = UUID
            .fromString("b0b0b0b0-0000-4000-8000-0000000000c2");
    /**
     * Assigned to CosmeticScreen.clickTarget while menus are photographed, and set back to null
     * before shots of the world.
     */
    private static final int[] offscreenClickTarget = {-100, -100};

    /**
     * Set when the puppet is spawned in step 5 and read by every later step through getId and
     * turnPuppet, so those steps depend on the spawning step having run first.
     */
    private static RemotePlayer puppetPlayer;

    private CosmeticSyncTest() {
    }

    /**
     * Sends {"op": op, "args": parsed args} as a POST to the backend's /v1/admin path with the
     * admin key header, and returns the parsed reply; a reply with "ok" missing or false is logged
     * as SYNC FAILED but still returned, so callers can inspect "result" themselves.
     */
    private static JsonObject sendAdminRequest(final String op, final String args) {
        try {
            final JsonObject req = new JsonObject();
            req.addProperty("op", op);
            // The args string is parsed as JSON, so it is sent as a nested object rather than as
            // an escaped string; malformed args throw here and end in the catch below.
            req.add("args", JsonParser.parseString(args));
            final HttpRequest request =
                    HttpRequest.newBuilder(
                                    URI.create(System.getenv("LORMEREN_BACKEND")
                                            + "/v1/admin"))
                            .header("Content-Type", "application/json")
                            .header("X-Admin-Key", System.getenv("LORMEREN_ADMINKEY"))
                            .POST(HttpRequest.BodyPublishers.ofString(req.toString()))
                            .build();
            // A new HttpClient is built for each call, and send blocks until the reply arrives, so
            // the scheduled task that calls this waits on the network.
            final HttpResponse<String> response =
                    HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
            // The body must be a JSON object; any other body throws from getAsJsonObject and is
            // handled by the catch.
            final JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            if (!json.has("ok") || !json.get("ok").getAsBoolean()) {
                CosmeticClientMod.LOGGER.error("SYNC FAILED: {} {} -> {}",
                        new Object[] {op, args, response.body()});
            }
            return json;
        } catch (final Exception e) {
            CosmeticClientMod.LOGGER.error("SYNC FAILED: {} {}", new Object[] {op, args, e});
            // Every failure, whether a bad URI, network error or unparsable reply, yields an empty
            // object, so callers' has("result") tests come out false instead of throwing.
            return new JsonObject();
        }
    }

    /**
     * Only logs the outcome and never throws, so a failed check does not stop the scenario and
     * every later step still runs.
     */
    private static void check(final boolean ok, final String what) {
        if (ok) {
            CosmeticClientMod.LOGGER.info("SYNC ok: {}", what);
        } else {
            CosmeticClientMod.LOGGER.error("SYNC FAILED: {}", what);
        }
    }

    /** Whether the local player wears the item with this id in the slot. */
    private static boolean isWorn(final PetLoadout.ItemSlot slot, final String id) {
        // getItem gives null for an empty slot, which the null test catches before the ids are
        // compared.
        final PetLoadout.EquippedItem item = CosmeticRenderer.getLocalData().loadout.getItem(slot);
        return item != null && item.itemId.equals(id);
    }

    /** Puts a category on screen, waits, and takes the picture of it. */
    private static void scheduleCategory(final Minecraft minecraft, final String tab,
            final String name) {
        // The screen is opened by the first task and photographed by the second, whose larger
        // delay gives the menu time to appear before the picture.
        ClientTasks.schedule(4, m -> {
            CosmeticScreen.setTab(tab);
            ClientTasks.setScreen(m, new CosmeticScreen());
        });
        ClientTasks.schedule(24, m -> ClientTasks.takeScreenshot(m, "lormeren_sync_" + name + ".png"));
    }

    /**
     * Drives the client through the backend sync checks: the admin API plays the website, every
     * step is logged as "SYNC ok" or "SYNC FAILED", and screenshots are taken along the way.
     */
    static void runSyncScenario() {
        // Captured once before step 12 swaps the account, so every request naming the player uses
        // the original name, and the request after the swap names the new account literally.
        final String player = Minecraft.getInstance().getUser().getName();

        // A tidy start: an outfit is picked, and every right of the player is taken away.
        ClientTasks.schedule(5, m -> {
            final CosmeticConfig cfgInit = CosmeticConfig.getInstance();
            // A fresh PetLoadout is used so that leftovers from an earlier run cannot make the
            // later checks pass or fail.
            cfgInit.outfit = new PetLoadout();
            cfgInit.setPet("nemoo");
            cfgInit.outfit.petName = "Rex";
            cfgInit.setItem(PetLoadout.ItemSlot.CAPE, "wolf");
            cfgInit.setItem(PetLoadout.ItemSlot.WINGS, "nemoo");
            cfgInit.setItem(PetLoadout.ItemSlot.HAT, "top_hat");
            cfgInit.setItem(PetLoadout.ItemSlot.TAG, "breach");
            // The text is set on the TAG item that setItem just created; it is expected back
            // unchanged in step 3.
            cfgInit.outfit.getItem(PetLoadout.ItemSlot.TAG).text = "own words";
            cfgInit.setItem(PetLoadout.ItemSlot.NAME, "fire");
            CosmeticScreen.clickTarget = offscreenClickTarget;
            // Rights are revoked after the outfit is picked, so step 1 sees picked items the
            // backend no longer allows.
            sendAdminRequest("revoke_all", "{\"player\":\"" + player + "\"}");
        });

        // 1. Nothing is granted: what is locked is not worn.
        ClientTasks.schedule(80, m -> {
            check(BackendClient.getState() == BackendClient.State.ONLINE,
                    "online: " + BackendClient.getState());
            // This is the loadout the renderer shows, which differs from CosmeticConfig's outfit;
            // step 1 checks both to show that rights filter what is seen, not what is picked.
            final PetLoadout shown = CosmeticRenderer.getLocalData().loadout;
            check(shown.petType == null && shown.getItem(PetLoadout.ItemSlot.CAPE) == null
                            && shown.getItem(PetLoadout.ItemSlot.WINGS) == null,
                    "what is locked is not worn");
            // With no rights at all, the top hat is still expected to be worn while the picked tag
            // "breach" is expected to be hidden.
            check(isWorn(PetLoadout.ItemSlot.HAT, "top_hat")
                            && shown.getItem(PetLoadout.ItemSlot.TAG) == null,
                    "what is everybody's is worn");
            // The pet name "Rex" was picked, but with no rights the shown loadout is expected to
            // carry an empty name.
            check(shown.petName.isEmpty(), "no words without the right to write");
            // What the player picked is kept - only what is seen follows the rights.
            check(CosmeticConfig.getInstance().outfit.getItem(PetLoadout.ItemSlot.CAPE) != null,
                    "what was picked stays picked");
        });
        // Five tabs are photographed in turn in their locked state.
        scheduleCategory(null, "CAPES", "capes_locked");
        scheduleCategory(null, "PETS", "pets_locked");
        scheduleCategory(null, "EMOTES", "emotes_locked");
        scheduleCategory(null, "TAGS", "tags_locked");
        scheduleCategory(null, "WINGS", "wings_locked");

        // 2. One cape is granted: it is worn at once, and nothing else.
        ClientTasks.schedule(4, m -> {
            CosmeticScreen.setTab("CAPES");
            ClientTasks.setScreen(m, new CosmeticScreen());
        });
        // The grant is sent while the capes screen is open, so the next step's check and
        // screenshot show the cape unlocked.
        ClientTasks.schedule(10, m ->
                sendAdminRequest("grant", "{\"player\":\"" + player + "\",\"what\":\"cape/wolf\"}"));
        ClientTasks.schedule(30, m -> {
            check(isWorn(PetLoadout.ItemSlot.CAPE, "wolf"),
                    "a cape given is worn at once");
            // Wings were picked as well, so a null here shows the grant for one cape unlocked
            // nothing besides it.
            check(CosmeticRenderer.getLocalData().loadout
                            .getItem(PetLoadout.ItemSlot.WINGS) == null,
                    "and nothing else");
            ClientTasks.takeScreenshot(m, "lormeren_sync_capes_one.png");
        });

        // 3. Everything is granted: everything picked is worn.
        ClientTasks.schedule(4, m ->
                sendAdminRequest("grant", "{\"player\":\"" + player + "\",\"what\":\"*\"}"));
        ClientTasks.schedule(30, m -> {
            final PetLoadout shown = CosmeticRenderer.getLocalData().loadout;
            // Every item picked at the start, including the pet, wings and tag, is expected once
            // everything is granted.
            check("nemoo".equals(shown.petType)
                            && isWorn(PetLoadout.ItemSlot.WINGS, "nemoo")
                            && isWorn(PetLoadout.ItemSlot.TAG, "breach"),
                    "with everything given, everything picked is worn");
            check(shown.petName.equals("Rex")
                            && shown.getItem(PetLoadout.ItemSlot.TAG).text.equals("own words"),
                    "and written");
            // While the mod draws a cape, the skin's own cape is left out.
            final PlayerSkin original = m.player.getSkin();
            // A skin is built whose cape is its body texture, so there is a cape for overrideSkin
            // to remove; the check expects the cape cleared while the body is the same object.
            final PlayerSkin local = new PlayerSkin(original.body(), original.body(),
                    original.elytra(), original.model(), original.secure());
            check(CapeApi.overrideSkin(m.player, local).cape() == null
                            && CapeApi.overrideSkin(m.player, local).body() == local.body(),
                    "the player's own cape is out of the way of the mod's");
            ClientTasks.takeScreenshot(m, "lormeren_sync_capes_all.png");
        });
        scheduleCategory(null, "TAGS", "tags_all");
        scheduleCategory(null, "PETS", "pets_all");

        // 4. Coins and linking, done as the website would do them.
        final int[] coinsBefore = new int[1];
        ClientTasks.schedule(4, m -> {
            check(BackendClient.getOnlineSite() != null
                            && BackendClient.getOnlineSite().startsWith("http"),
                    "the server names its website: " + BackendClient.getOnlineSite());
            // The balance is read before coins are added, so the next check compares only the
            // difference; a balance of 500 must become 1734.
            coinsBefore[0] = BackendClient.getCoins();
            sendAdminRequest("coins_add",
                    "{\"player\":\"" + player + "\",\"amount\":1234,\"reason\":\"test\"}");
            check(BackendClient.getLinkCode() == null,
                    "no code before one is asked for");
            // A code is asked for only after checking that none exists; the next step expects a
            // 9-character code and the opened page site + "/link?code=" + code.
            BackendClient.requestLink();
        });
        ClientTasks.schedule(20, m -> {
            check(BackendClient.getCoins() == coinsBefore[0] + 1234,
                    "coins given show in the game at once: " + BackendClient.getCoins());
            final String code = BackendClient.getLinkCode();
            check(code != null && code.length() == 9,
                    "a code to link with: " + code);
            check(BackendClient.openedUrl != null
                            && BackendClient.openedUrl.equals(
                                    BackendClient.getOnlineSite() + "/link?code=" + code),
                    "and the page that takes it: " + BackendClient.openedUrl);

            // The website takes the code for this account.
            final JsonObject linked = sendAdminRequest("puppet_link", "{\"uuid\":\""
                    + m.getUser().getProfileId() + "\",\"code\":\"" + code + "\"}");
            check(linked.has("result") && linked.getAsJsonObject("result").get("name")
                            .getAsString().equals(player),
                    "the website takes the code for this account");

            // The outfit is changed on the website.
            final JsonObject site = CosmeticRenderer.getLocalData().loadout.toJson();
            site.addProperty("pet", "dragon");
            sendAdminRequest("puppet_site_look",
                    "{\"uuid\":\"" + m.getUser().getProfileId() + "\",\"look\":" + site + "}");
        });
        ClientTasks.schedule(20, m -> {
            // Both the config outfit and the shown loadout must carry the site's pet.
            check("dragon".equals(CosmeticConfig.getInstance().outfit.petType)
                            && "dragon".equals(CosmeticRenderer.getLocalData().loadout.petType),
                    "an outfit changed on the website is the game's own at once");
            check(isWorn(PetLoadout.ItemSlot.WINGS, "nemoo")
                            && CosmeticRenderer.getLocalData().loadout.petName.equals("Rex"),
                    "with everything else as it was");
            // configContains reads the file on disk, so this confirms the change was saved; the
            // match depends on the exact spacing written in the file.
            check(configContains("\"pet\": \"dragon\""),
                    "and kept for the next start");
        });
        scheduleCategory(null, "SETTINGS", "site");
        ClientTasks.schedule(4, m -> {
            // The backend's own record of the player is read back, and its result.look.pet must
            // also be dragon.
            final JsonObject asked = sendAdminRequest("player",
                    "{\"player\":\"" + player + "\"}");
            check(asked.has("result") && asked.getAsJsonObject("result")
                            .getAsJsonObject("look").get("pet").getAsString().equals("dragon"),
                    "the server and the game agree on it");
            // The shop button opens the website's shop.
            MenuScenarios.clickLabel(m, "lormeren.site.shop");
            check((BackendClient.getOnlineSite() + "/shop").equals(BackendClient.openedUrl),
                    "the button for the shop opens it: " + BackendClient.openedUrl);
        });

        // 5. Another player, as a puppet in the world.
        ClientTasks.schedule(5, m -> {
            ClientTasks.setScreen(m, null);
            CosmeticScreen.clickTarget = null;
            // Creative mode for all players, first-person view and a narrow field of view for the
            // shots of the puppet.
            ClientTasks.runCommand(m, "gamemode creative @a");
            m.options.setCameraType(CameraType.FIRST_PERSON);
            m.options.fov().set(40);
            // A floor to stand on, high above the world.
            ClientTasks.runCommand(m,
                    "execute as @a at @s run fill ~-24 199 ~-24 ~24 199 ~24"
                            + " minecraft:smooth_stone");
            ClientTasks.runCommand(m, "execute as @a at @s run tp @s ~ 200 ~ 0 2");
        });
        ClientTasks.schedule(30, m -> {
            // A team with prefix and suffix, and a score below the name, for the puppet and the
            // player.
            for (final String line : new String[] {
                "team add ffa",
                "team modify ffa color gray",
                "team modify ffa prefix {\"text\":\"[65] \",\"color\":\"aqua\"}",
                "team modify ffa suffix {\"text\":\" FFA King\",\"color\":\"aqua\",\"bold\":true}",
                "team join ffa Bob",
                "team join ffa " + player,
                "scoreboard objectives add hp dummy \"Health\"",
                "scoreboard objectives setdisplay below_name hp",
                "scoreboard players set Bob hp 20",
                "scoreboard players set " + player + " hp 20"}) {
                // The commands target the name Bob, which the puppet's profile carries, so its
                // display name picks up the team's prefix and suffix once it is in the world.
                ClientTasks.runCommand(m, line);
            }
            // The puppet is built with the fixed UUID and the name Bob and kept in the static
            // field for the later steps.
            puppetPlayer = new RemotePlayer(m.level, new GameProfile(puppetUuid, "Bob"));
            // A fixed entity id, which every later step uses to look the puppet up through
            // getDataByEntityId.
            puppetPlayer.setId(-4242);
            // Placed 4.5 blocks along Z from the player, in view of the first-person camera.
            puppetPlayer.setPos(m.player.getX(), m.player.getY(), m.player.getZ() + 4.5);
            turnPuppet(180f); // facing the camera
            m.level.addEntity(puppetPlayer);
            sendAdminRequest("puppet_look", "{\"uuid\":\"" + puppetUuid + "\",\"name\":\"Bob\","
                    + "\"look\":{}}");
            // block with on set to false unblocks the puppet; step 10 sends the same op without
            // "on" to block it.
            sendAdminRequest("block", "{\"player\":\"" + puppetUuid + "\",\"on\":false}");
            sendAdminRequest("grant", "{\"player\":\"" + puppetUuid + "\",\"what\":\"*\"}");
            // The full look is sent after the unblock and the grant, so it arrives with the rights
            // already in place. 16724787 is 0xFF3333, and the check below compares it exactly.
            sendAdminRequest("puppet_look", "{\"uuid\":\"" + puppetUuid + "\",\"name\":\"Bob\","
                    + "\"look\":{\"pet\":\"dragon\",\"petSize\":1.2,\"petName\":\"Smaug\","
                    + "\"items\":{\"cape\":{\"id\":\"wolf\"},"
                    + "\"wings\":{\"id\":\"dragon\",\"color\":16724787},"
                    + "\"hat\":{\"id\":\"crown\"},\"aura\":{\"id\":\"runes\"},"
                    + "\"band\":{\"id\":\"text\",\"text\":\"BOB\"},\"balloon\":{\"id\":\"heart\"},"
                    + "\"tag\":{\"id\":\"ez\"},\"name\":{\"id\":\"fire\"}}}}");
        });
        ClientTasks.schedule(50, m -> {
            final PlayerCosmeticState state =
                    CosmeticRenderer.getDataByEntityId(puppetPlayer.getId());
            // The puppet's state must carry the dragon pet, a cape and wings with exactly the
            // color that was sent.
            check(state != null && "dragon".equals(state.loadout.petType)
                            && state.loadout.getItem(PetLoadout.ItemSlot.CAPE) != null
                            && state.loadout.getItem(PetLoadout.ItemSlot.WINGS).color == 16724787,
                    "what somebody else wears is known");
            // The state must belong to the puppet entity itself and not be marked as the local
            // player.
            check(state != null && !state.localPlayer && state.clientPlayer == puppetPlayer,
                    "and they are found in the world");
            // The team's words around the name, and the name replaced inside them.
            check(puppetPlayer.getDisplayName().getString().equals("[65] Bob FFA King"),
                    "the server's words around their name: "
                            + puppetPlayer.getDisplayName().getString());
            // replaceText must find "Bob" inside the composed name and swap in the new component
            // while keeping the prefix and suffix around it.
            final Component rebuilt = CosmeticRenderer.replaceText(puppetPlayer.getDisplayName(),
                    "Bob", Component.literal("B-O-B"));
            check(rebuilt.getString().equals("[65] B-O-B FFA King"),
                    "stay around the name written their way: " + rebuilt.getString());
            final Component unchanged = puppetPlayer.getDisplayName();
            // An identity comparison: when the text is not found, the same Component object must
            // come back, not a copy.
            check(CosmeticRenderer.replaceText(unchanged, "Nobody", rebuilt) == unchanged,
                    "and a name that is not in there is left alone");
            ClientTasks.takeScreenshot(m, "lormeren_sync_other_front.png");
        });

        // 6. Zoomed in on the other player's name.
        ClientTasks.schedule(4, m -> m.options.fov().set(30));
        ClientTasks.schedule(12, m -> ClientTasks.takeScreenshot(m, "lormeren_sync_other_name.png"));
        // 7. The own player in the third-person view, first without and then with the game
        // showing the own name.
        ClientTasks.schedule(2, m -> {
            m.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
            m.options.fov().set(50);
        });
        ClientTasks.schedule(12, m -> {
            // Before nameTagsEnabled is set, the renderer is expected not to report the game
            // showing the own name.
            check(!CosmeticRenderer.isRecentlyActive(),
                    "the game does not show the player their own name");
            ClientTasks.takeScreenshot(m, "lormeren_sync_own_fallback.png");
        });
        // Setting this static flag should make isRecentlyActive report true after the next wait;
        // it is set back to false two steps later.
        ClientTasks.schedule(2, m -> CosmeticRenderer.nameTagsEnabled = true);
        ClientTasks.schedule(12, m -> {
            check(CosmeticRenderer.isRecentlyActive(),
                    "a game that shows the player their own name is noticed");
            ClientTasks.takeScreenshot(m, "lormeren_sync_own_name.png");
        });
        // Back to the first-person view, with the puppet seen from behind.
        ClientTasks.schedule(2, m -> {
            CosmeticRenderer.nameTagsEnabled = false;
            m.options.setCameraType(CameraType.FIRST_PERSON);
            m.options.fov().set(40);
        });
        // Yaw 0 turns the puppet away from the camera, so the next picture shows its back.
        ClientTasks.schedule(4, m -> turnPuppet(0f));
        ClientTasks.schedule(20, m -> ClientTasks.takeScreenshot(m, "lormeren_sync_other_back.png"));

        // 8. An emote and a pet trick of the other player.
        ClientTasks.schedule(4, m -> {
            turnPuppet(180f);
            // The puppet is turned to face the camera again before its emote is sent.
            sendAdminRequest("puppet_emote", "{\"uuid\":\"" + puppetUuid + "\",\"id\":\"dab\"}");
        });
        ClientTasks.schedule(14, m -> {
            final PlayerCosmeticState state =
                    CosmeticRenderer.getDataByEntityId(puppetPlayer.getId());
            check(state != null && EmoteAnimator.currentEmote(state) == Emote.DAB,
                    "an emote of theirs is seen");
            ClientTasks.takeScreenshot(m, "lormeren_sync_other_emote.png");
        });
        // An emote request without an id is expected to end the running emote, which the next step
        // checks.
        ClientTasks.schedule(4, m ->
                sendAdminRequest("puppet_emote", "{\"uuid\":\"" + puppetUuid + "\"}"));
        ClientTasks.schedule(10, m -> {
            final PlayerCosmeticState state =
                    CosmeticRenderer.getDataByEntityId(puppetPlayer.getId());
            check(state != null && EmoteAnimator.currentEmote(state) == null, "and its end");
            sendAdminRequest("puppet_trick", "{\"uuid\":\"" + puppetUuid + "\",\"id\":\"flip\"}");
        });
        ClientTasks.schedule(10, m -> {
            final PlayerCosmeticState state =
                    CosmeticRenderer.getDataByEntityId(puppetPlayer.getId());
            // The pet's current move is compared by identity with the move named flip.
            check(state != null && state.animator.getCurrentMove() == PetEmote.fromName("flip"),
                    "a trick of their pet is seen");
        });

        // 9. Everything is taken from the other player: it is no longer worn.
        ClientTasks.schedule(30, m -> {
            // Everything is revoked from the puppet; the next step expects its pet, cape and wings
            // gone.
            sendAdminRequest("revoke", "{\"player\":\"" + puppetUuid + "\",\"what\":\"*\"}");
        });
        ClientTasks.schedule(30, m -> {
            final PlayerCosmeticState state =
                    CosmeticRenderer.getDataByEntityId(puppetPlayer.getId());
            check(state != null && state.loadout.petType == null
                            && state.loadout.getItem(PetLoadout.ItemSlot.CAPE) == null
                            && state.loadout.getItem(PetLoadout.ItemSlot.WINGS) == null,
                    "what was taken from them is no longer worn");
            ClientTasks.takeScreenshot(m, "lormeren_sync_other_taken.png");
        });

        // 10. A blocked player wears nothing anybody sees.
        ClientTasks.schedule(4, m ->
                sendAdminRequest("block", "{\"player\":\"" + puppetUuid + "\"}"));
        // A blocked player is expected to have no cosmetic state at all, not just an empty
        // loadout.
        ClientTasks.schedule(20, m ->
                check(CosmeticRenderer.getDataByEntityId(puppetPlayer.getId()) == null,
                        "somebody blocked wears nothing anybody sees"));

        // 11. Everything is taken from the own player: the base layer returns, and the skin's own
        // cape as well.
        ClientTasks.schedule(4, m ->
                sendAdminRequest("revoke_all", "{\"player\":\"" + player + "\"}"));
        ClientTasks.schedule(30, m -> {
            final PetLoadout shown = CosmeticRenderer.getLocalData().loadout;
            check(shown.petType == null && shown.getItem(PetLoadout.ItemSlot.CAPE) == null
                            && shown.getItem(PetLoadout.ItemSlot.WINGS) == null
                            && isWorn(PetLoadout.ItemSlot.HAT, "top_hat"),
                    "what was taken from the player is no longer worn");
            // The same skin with its cape set to the body texture is built again; with no mod cape
            // now, overrideSkin must return this very object.
            final PlayerSkin original = m.player.getSkin();
            final PlayerSkin local = new PlayerSkin(original.body(), original.body(),
                    original.elytra(), original.model(), original.secure());
            check(CapeApi.overrideSkin(m.player, local) == local,
                    "and without a cape of the mod, the player's own is back");
        });

        // 12. The signed-in account is changed while the game runs.
        ClientTasks.schedule(4, m -> {
            try {
                // The field is looked up by name, so this only works where the runtime field is
                // called "user". Otherwise the catch logs a failure, and the check after the wait shows that as
                // the account never changing.
                final Field userField = Minecraft.class.getDeclaredField("user");
                userField.setAccessible(true);
                // The client's user is replaced directly; the next step expects the mod to be
                // online again as this account after the wait.
                userField.set(m,
                        new User("PetTester2", altAccountUuid, "0", Optional.empty(), Optional.empty()));
            } catch (final ReflectiveOperationException | RuntimeException e) {
                CosmeticClientMod.LOGGER.error("SYNC FAILED: could not change the account", e);
            }
        });
        ClientTasks.schedule(70, m -> {
            // Being online alone is not enough: the local player id must also be the swapped-in
            // UUID.
            check(BackendClient.getState() == BackendClient.State.ONLINE
                            && CosmeticRenderer.getLocalData().playerId.equals(altAccountUuid),
                    "after the account changed the mod is online again: "
                            + BackendClient.getState());
            final JsonObject info = sendAdminRequest("player",
                    "{\"player\":\"PetTester2\"}");
            // A last_seen that is not JSON null shows the backend saw the new account.
            check(info.has("result") && !info.getAsJsonObject("result").getAsJsonObject("player")
                            .get("last_seen").isJsonNull(),
                    "as the new account");
            final PetLoadout shown = CosmeticRenderer.getLocalData().loadout;
            // The new account has no rights, so its cape is expected hidden while the top hat is
            // still worn.
            check(shown.getItem(PetLoadout.ItemSlot.CAPE) == null
                            && isWorn(PetLoadout.ItemSlot.HAT, "top_hat"),
                    "with what the new account may have");
        });

        // 13. Auto-update is switched off in the settings.
        ClientTasks.schedule(10, m -> {
            // The offscreen click target is set again, because menus are photographed in this
            // step.
            CosmeticScreen.clickTarget = offscreenClickTarget;
            CosmeticScreen.setTab("SETTINGS");
            ClientTasks.setScreen(m, new CosmeticScreen());
        });
        ClientTasks.schedule(10, m -> {
            // Auto-update is expected on at this point, before the switch is clicked.
            check(CosmeticConfig.getInstance().autoUpdate, "the mod updates itself unless "
                    + "that is switched off");
            // The click turns the option off at once, and it is checked in the same task with no
            // wait.
            MenuScenarios.clickLabel(m, "lormeren.option.update");
            check(!CosmeticConfig.getInstance().autoUpdate,
                    "the switch in the settings turns it off");
        });
        ClientTasks.schedule(15, m ->
                ClientTasks.takeScreenshot(m, "lormeren_sync_updates_off.png"));
        ClientTasks.schedule(2, m -> ClientTasks.setScreen(m, null));

        // The config file keeps the switch; afterwards it is set back on.
        ClientTasks.schedule(5, m -> {
            check(configContains("\"autoUpdate\": false"),
                    "and the config file says so, for the next start");
            // The setting is turned back on and saved, and the file is checked again, so later
            // runs start with auto-update on.
            CosmeticConfig.getInstance().autoUpdate = true;
            CosmeticConfig.getInstance().save();
            check(configContains("\"autoUpdate\": true"), "and on again");
            CosmeticScreen.clickTarget = null;
        });

        // The last step restores the field of view and the PETS tab and then stops the client,
        // which ends the run.
        ClientTasks.schedule(10, m -> {
            m.options.fov().set(70);
            CosmeticScreen.setTab("PETS");
            m.stop();
        });
    }

    /** Reads the config file back from disk, not what is held in memory. */
    private static boolean configContains(final String text) {
        try {
            final java.nio.file.Path config = FabricLoader.getInstance().getConfigDir()
                    .resolve("lormeren.json");
            return java.nio.file.Files.readString(config).contains(text);
        } catch (final java.io.IOException e) {
            return false;
        }
    }

    /**
     * Sets both the current and the previous value of the body, head and view yaw, so the
     * renderer, which blends between previous and current values, shows the new facing at once
     * instead of a turn.
     */
    private static void turnPuppet(final float yaw) {
        puppetPlayer.setYRot(yaw);
        puppetPlayer.yRotO = yaw;
        puppetPlayer.yBodyRot = yaw;
        puppetPlayer.yBodyRotO = yaw;
        puppetPlayer.yHeadRot = yaw;
        puppetPlayer.yHeadRotO = yaw;
    }
}
