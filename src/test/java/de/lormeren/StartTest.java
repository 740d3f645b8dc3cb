/*
 * Runs the launcher for three ticks in a fresh directory that holds only config/petmod.json, then
 * checks that run returns 3, that the config now lives at config/lormeren.json with the old file
 * gone, and that pets were loaded.
 */
package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void launcherFindsEntrypointAndMigratesConfig(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/petmod.json"), "{\"autoUpdate\": false}");
        assertEquals(3, Main.run(new String[]{"--gameDir", gameDir.toString(), "--ticks", "3"}));
        assertTrue(Files.exists(gameDir.resolve("config/lormeren.json")));
        assertFalse(Files.exists(gameDir.resolve("config/petmod.json")));
        assertFalse(CosmeticClientMod.getPets().isEmpty());
    }
}
