package de.lormeren;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.client.Minecraft;

/**
 * Loading of pet addon mods.
 *
 * <p>An addon is a normal Fabric mod whose {@code fabric.mod.json} has the custom value
 * {@code lormeren:pet} (or the older {@code petmod:pet}) set to the path of a manifest:
 * <pre>{@code
 * {
 *   "format": 1, "id": "example_pet", "name": "Example Pet",
 *   "owner": "*", "owner_name": "", "signature": "...",
 *   "model": "models/example_pet.json",
 *   "settings": "models/example_pet.settings.json"
 * }
 * }</pre>
 * The file paths are relative to the manifest. {@code owner} is {@code "*"} for everyone or the
 * UUID of the one account that sees the pet. Addons whose signature does not match are skipped.
 */
final class PetAddons {

    private PetAddons() {
    }

    /** Custom value key in fabric.mod.json that points to the manifest. */
    static final String PET_KEY = "lormeren:pet";
    /** Older key, still accepted. */
    private static final String LEGACY_PET_KEY = "petmod:pet";
    /** Largest addon file that is read. */
    private static final long MAX_FILE_SIZE = 32 * 1024 * 1024;

    /** Ids of pets loaded from personal addons. */
    private static final Set<String> loadedPetIds = new HashSet<>();

    /** Was this pet loaded from a personal addon? */
    static boolean isLoaded(String id) {
        // This holds only ids from personal addons that were actually registered.
        return loadedPetIds.contains(id);
    }

    /** Loads all addon pets visible to this account and registers them with {@link PetRegistry#register}. */
    static void loadAddons(Minecraft minecraft) {
        UUID self = minecraft.getUser().getProfileId();
        List<LoadedAddon> addons = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            ModMetadata metadata = mod.getMetadata();
            // If both keys are set, the current key wins.
            String key = metadata.containsCustomValue(PET_KEY) ? PET_KEY
                    : metadata.containsCustomValue(LEGACY_PET_KEY) ? LEGACY_PET_KEY : null;
            if (key == null) continue;
            try {
                // Missing required manifest keys throw a NullPointerException here. The catch
                // below handles it, and only this addon is skipped.
                LoadedAddon addon = loadAddon(mod, metadata.getCustomValue(key).getAsString(), self);
                if (addon != null) addons.add(addon);
            } catch (IOException | RuntimeException | StackOverflowError e) {
                // StackOverflowError: a malformed model can nest too deeply; one broken addon must not stop the rest
                CosmeticClientMod.LOGGER.error("Skipping pet addon {}: {}", metadata.getId(), e.toString());
            }
        }
        // Personal addons first, then by name
        addons.sort(Comparator.comparing((LoadedAddon a) -> !a.personal())
                .thenComparing(a -> a.pet().name(), String.CASE_INSENSITIVE_ORDER));
        for (LoadedAddon addon : addons) {
            String id = addon.pet().id();
            // An id that is already taken is not replaced
            if (PetRegistry.getPet(id) != null) {
                CosmeticClientMod.LOGGER.warn("Skipping pet addon {}: there already is a pet with the id {}", addon.source(), id);
                continue;
            }
            if (PetRegistry.register(addon.pet())) {
                // An id is only recorded when registration succeeds.
                if (addon.personal()) loadedPetIds.add(id);
                CosmeticClientMod.LOGGER.info("Loaded pet {} from {}{}", id, addon.source(), addon.personal() ? " (personal)" : "");
            }
        }
    }

    private record LoadedAddon(PetDefinition pet, boolean personal, String source) {
    }

    /** Returns the pet when the addon can be seen, {@code null} otherwise (with a log line). */
    private static LoadedAddon loadAddon(ModContainer mod, String manifestPath, UUID self) throws IOException {
        String addonId = mod.getMetadata().getId();
        JsonObject manifest = JsonParser.parseString(new String(readFile(mod, manifestPath), StandardCharsets.UTF_8)).getAsJsonObject();
        if (manifest.get("format").getAsInt() != 1) throw new IllegalArgumentException("unknown manifest format " + manifest.get("format"));
        // Model and settings paths are relative to the manifest's folder
        String base = manifestPath.contains("/") ? manifestPath.substring(0, manifestPath.lastIndexOf('/') + 1) : "";
        String id = manifest.get("id").getAsString();
        String name = manifest.get("name").getAsString();
        String owner = manifest.get("owner").getAsString();
        String ownerName = getStringOrEmpty(manifest.get("owner_name"));
        byte[] model = readFile(mod, base + manifest.get("model").getAsString());
        String settingsPath = getStringOrEmpty(manifest.get("settings"));
        byte[] settings = settingsPath.isEmpty() ? null : readFile(mod, base + settingsPath);
        String modelHash = PetSignatures.sha256Hex(model);
        // "-" is the value signed when there is no settings file. The hashes tie the signature to
        // the exact model and settings bytes.
        String settingsHash = settings == null ? "-" : PetSignatures.sha256Hex(settings);
        String signature = manifest.get("signature").getAsString();
        // The signed payload covers id, owner, name and both hashes. Changing any of them, or
        // either file, makes both checks fail.
        boolean signed = PetSignatures.verifySignature(PetSignatures.petPayload(id, owner, name, modelHash, settingsHash), signature)
                // The legacy payload form is accepted as well
                || PetSignatures.verifySignature(PetSignatures.legacyPetPayload(id, owner, name, modelHash, settingsHash), signature);
        if (!signed) {
            CosmeticClientMod.LOGGER.warn("Skipping pet addon {}: it is not signed with the LormeRen key, or it was changed afterwards", addonId);
            return null;
        }
        boolean personal = !"*".equals(owner);
        // UUID.toString is lower-case, so an owner UUID written in upper case still matches.
        if (personal && !owner.equalsIgnoreCase(self.toString())) {
            CosmeticClientMod.LOGGER.info("Pet {} from {} belongs to {} ({}), not to this account - not shown", id, addonId, ownerName, owner);
            return null;
        }
        // The model is only built once the signature and owner checks have passed.
        PetDefinition pet = PetLoader.buildPetFromBytes(id, model, settings);
        return new LoadedAddon(withName(pet, name), personal, addonId);
    }

    /** Same pet under the name from the manifest. */
    private static PetDefinition withName(PetDefinition pet, String name) {
        // Every PetDefinition field must be passed on here. A field left out would be lost from
        // addon pets.
        return new PetDefinition(
                pet.id(), name, pet.scale(), pet.translucent(), pet.flying(), pet.glow(),
                pet.textureWidth(), pet.textureHeight(),
                pet.parts(), pet.tricks(), pet.effects(), pet.height(),
                pet.ambient(), pet.texturePng(), pet.idle(), pet.trickAnimations(), pet.voice(),
                pet.painting());
    }

    /** Reads a file from the addon mod and checks the size limit first. */
    private static byte[] readFile(ModContainer mod, String relativePath) throws IOException {
        Path file = mod.findPath(relativePath).orElseThrow(() -> new IOException("missing file " + relativePath));
        // The size is checked before reading, so a file over 33,554,432 bytes is never loaded into
        // memory.
        if (Files.size(file) > MAX_FILE_SIZE) throw new IOException(relativePath + " is bigger than 32 MB");
        return Files.readAllBytes(file);
    }

    private static String getStringOrEmpty(JsonElement element) {
        // A missing or JSON-null value gives "". For "settings" this means no settings file.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }
}
