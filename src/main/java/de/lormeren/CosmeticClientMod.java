package de.lormeren;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client entrypoint: takes over old config, loads the pets and cosmetics and joins the
 * mod's parts to the game.
 */
public final class CosmeticClientMod implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("lormeren");

    /** The pets in load order: bundled, procedural, the user's folder, then addons. */
    private static final List<PetDefinition> pets = new ArrayList<>();
    private static KeyMapping emotesKey;

    @Override
    public void onInitializeClient() {
        FabricLoader loader = FabricLoader.getInstance();
        ConfigMigration.migrate(loader.getConfigDir(), loader.getGameDir(), LOGGER);
        CosmeticConfig.getInstance();
        reloadPets();
        CosmeticRegistry2.loadCosmetics();
        BackendClient.start();
        LormeRenUpdater.start();
        // ClientTasks.startDevShots(); -- once ClientTasks compiles
    }

    static List<PetDefinition> getPets() {
        return pets;
    }

    static KeyMapping getEmotesKey() {
        return emotesKey;
    }

    /** Loads every pet source again into the registry. */
    static void reloadPets() {
        PetRegistry.clear();
        pets.clear();
        int builtIn = registerAll(PetLoader.loadBuiltInPets());
        List<PetDefinition> species = new ArrayList<>();
        for (CreatureCatalog.Species s : CreatureCatalog.SPECIES) species.add(CreatureCatalog.buildModel(s));
        int procedural = registerAll(species);
        Path folder = FabricLoader.getInstance().getConfigDir().resolve("lormeren");
        int user = registerAll(PetLoader.loadPetFolder(folder));
        int before = PetRegistry.getAll().size();
        PetAddons.loadAddons(Minecraft.getInstance());
        pets.addAll(PetRegistry.getAll());
        LOGGER.info("Pets loaded: {} built in, {} procedural, {} from {}, {} from addons",
                builtIn, procedural, user, folder, pets.size() - before);
    }

    private static int registerAll(List<PetDefinition> loaded) {
        int count = 0;
        for (PetDefinition pet : loaded) if (PetRegistry.register(pet)) count++;
        return count;
    }
}
