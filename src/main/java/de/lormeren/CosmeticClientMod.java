package de.lormeren;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client entrypoint: takes over old config, loads the pets and cosmetics and joins the
 * mod's parts to the game.
 */
public final class CosmeticClientMod implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("lormeren");

    private static KeyMapping emotesKey;

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        ConfigMigration.migrate(loader.getConfigDir(), loader.getGameDir(), LOGGER);
        CosmeticConfig.getInstance();
        reloadPets();
        CosmeticRegistry2.loadCosmetics();
        BackendClient.start();
        // B opens the emote wheel.
        emotesKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.lormeren.emotes", 66, "key.categories.lormeren"));
        // P opens the cosmetics menu.
        KeyMapping menuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.lormeren.open", 80, "key.categories.lormeren"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            CosmeticRenderer.tick(client);
            SpeechAnnouncer.tick(client);
            // A key still held opens the wheel in hold mode (release picks); a tap opens it in toggle mode.
            while (emotesKey.consumeClick()) client.gui.setScreen(new WheelScreen(emotesKey.isDown()));
            while (menuKey.consumeClick()) client.gui.setScreen(new CosmeticScreen());
        });
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> {
            CosmeticRenderer.renderCosmetics(context);
            SpeechAnnouncer.renderNameTag(context);
        });
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("lormeren", "speech"), SpeechAnnouncer::renderHud);
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("lormeren", "update"), UpdateNotifier::renderHud);
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, renderer, helper, context) -> {
            if (renderer instanceof AvatarRenderer avatar) {
                helper.register(new PlayerCosmeticLayer(avatar, context));
                helper.register(new PetLayer(avatar));
            }
        });
        PictureInPictureRendererRegistry.register(context -> new PlayerPreview.PlayerPreviewRenderer());
        PictureInPictureRendererRegistry.register(context -> new PetPictureState.PetPictureRenderer());
        UpdateNotifier.checkRunningVersion();
        LormeRenUpdater.start();
        ClientTasks.startDevShots();
    }

    /** The pets in load order: bundled, procedural, the user's folder, then addons. */
    static List<PetDefinition> getPets() {
        return PetRegistry.getAll();
    }

    static KeyMapping getEmotesKey() {
        return emotesKey;
    }

    /** Loads every pet source again into the registry. */
    static void reloadPets() {
        PetRegistry.clear();
        int builtIn = registerAll(PetLoader.loadBuiltInPets());
        List<PetDefinition> species = new ArrayList<>();
        for (CreatureCatalog.Species s : CreatureCatalog.SPECIES) species.add(CreatureCatalog.buildModel(s));
        int procedural = registerAll(species);
        Path folder = FabricLoader.getInstance().getConfigDir().resolve("lormeren");
        int user = registerAll(PetLoader.loadPetFolder(folder));
        int before = PetRegistry.getAll().size();
        PetAddons.loadAddons(Minecraft.getInstance());
        LOGGER.info("Pets loaded: {} built in, {} procedural, {} from {}, {} from addons",
                builtIn, procedural, user, folder, PetRegistry.getAll().size() - before);
    }

    private static int registerAll(List<PetDefinition> loaded) {
        int count = 0;
        for (PetDefinition pet : loaded) if (PetRegistry.register(pet)) count++;
        return count;
    }
}
