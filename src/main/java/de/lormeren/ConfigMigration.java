package de.lormeren;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Takes over the config file, folder and key bindings left by Pet Mod under the names this
 * mod uses, never overwriting anything that already exists.
 */
final class ConfigMigration {

    private ConfigMigration() {}

    /** Pet Mod's name, used for its config file and folder. */
    static final String petModFolder = "petmod";

    private static final String cosmeticFolder = "lormeren";

    /** Former and current id of the clownfish set. */
    private static final String oldNemooName = "nemood";
    private static final String nemooName = "nemoo";

    /**
     * Carries what is found under the other name over, never overwriting anything.
     *
     * @param configDir the configuration directory holding the config file and folder
     * @param gameDir the game directory holding the options file
     */
    static void migrate(Path configDir, Path gameDir, Logger logger) {
        // Each step logs its own failure and never stops the next. The file is moved before
        // renameNemooSet runs, so an old file is renamed first and then rewritten under the new
        // name.
        moveIfAbsent(configDir.resolve("petmod.json"), configDir.resolve("lormeren.json"), logger);
        moveIfAbsent(configDir.resolve(petModFolder), configDir.resolve(cosmeticFolder), logger);
        try {
            renameNemooSet(configDir.resolve("lormeren.json"), logger);
        } catch (IOException | RuntimeException e) {
            logger.info("Could not carry over what was chosen of the clownfish set: {}", e.toString());
        }
        // Key bindings live in the game's options file; ours are stored under a name of their own there.
        try {
            migrateKeyBindings(gameDir.resolve("options.txt"), logger);
        } catch (IOException | RuntimeException e) {
            logger.info("Could not take over the keys chosen for Pet Mod: {}", e.toString());
        }
    }

    private static void moveIfAbsent(Path from, Path to, Logger logger) {
        try {
            // Files.move without REPLACE_EXISTING also refuses a target created after this check.
            if (Files.exists(from) && !Files.exists(to)) {
                Files.move(from, to);
                logger.info("Taken over from Pet Mod: {} is now {}", from.getFileName(), to.getFileName());
            }
        } catch (IOException | RuntimeException e) {
            logger.info("Could not take over {} from Pet Mod: {}", from.getFileName(), e.toString());
        }
    }

    /** Replaces the clownfish set's old id in the config file with its current one. */
    private static void renameNemooSet(Path mainFile, Logger logger) throws IOException {
        if (!Files.isRegularFile(mainFile)) return;
        String text = Files.readString(mainFile, StandardCharsets.UTF_8);
        // Only whole quoted ids and ids ending a slash path inside a string are replaced, so a
        // longer id that merely starts with the old one stays untouched.
        String replaced = text.replace("\"" + oldNemooName + "\"", "\"" + nemooName + "\"")
                .replace("/" + oldNemooName + "\"", "/" + nemooName + "\"");
        // An unchanged file is not rewritten.
        if (replaced.equals(text)) return;
        // Written to a side file first, then moved over the original.
        Path tmp = mainFile.resolveSibling(mainFile.getFileName() + ".part");
        Files.writeString(tmp, replaced, StandardCharsets.UTF_8);
        Files.move(tmp, mainFile, StandardCopyOption.REPLACE_EXISTING);
        logger.info("The clownfish set is called Nemoo now: what was chosen of it stays chosen");
    }

    private static void migrateKeyBindings(Path optionsFile, Logger logger) throws IOException {
        if (!Files.isRegularFile(optionsFile)) return;
        String oldPrefix = "key_key.petmod.";
        String newPrefix = "key_key.lormeren.";
        List<String> lines = Files.readAllLines(optionsFile, StandardCharsets.UTF_8);
        // Holds everything before the first ':', such as "key_key.lormeren.open".
        Set<String> taken = new HashSet<>(); // Keys already set under our own name.
        for (String line : lines)
            if (line.startsWith(newPrefix) && line.contains(":"))
                taken.add(line.substring(0, line.indexOf(':')));
        List<String> result = new ArrayList<>();
        int moved = 0;
        for (String line : lines) {
            if (line.startsWith(oldPrefix) && line.contains(":")) {
                // For example, "key_key.petmod.open:key.keyboard.p" becomes
                // "key_key.lormeren.open:key.keyboard.p" at the same position.
                String converted = newPrefix + line.substring(oldPrefix.length());
                // The add fails for a key that is already set, including one converted from an
                // earlier old line, so the first binding wins.
                if (taken.add(converted.substring(0, converted.indexOf(':')))) {
                    result.add(converted);
                    moved++;
                }
                // An old binding whose key is already set under our name is dropped.
            } else result.add(line);
        }
        // Equal only when no old-prefix line exists, since every old line is either renamed or
        // dropped.
        if (result.equals(lines)) return;
        Path tmp = optionsFile.resolveSibling(optionsFile.getFileName() + ".lormeren.part");
        Files.write(tmp, result, StandardCharsets.UTF_8);
        Files.move(tmp, optionsFile, StandardCopyOption.REPLACE_EXISTING);
        logger.info("Taken over from Pet Mod: {} of the keys chosen in the options", moved);
    }
}
