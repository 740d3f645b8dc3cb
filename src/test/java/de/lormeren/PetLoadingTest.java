/*
 * Checks that pets load at start-up from a Blockbench model placed in the config folder and that
 * pet addons are screened on load. start writes the WIGGLE model before launching, because the
 * loader reads the folder only at start, and it captures System.err during the launch into log.
 * The first test drives the loaded model's idle animation through setupAnim, and the second checks
 * the registry and the captured log for a refused addon.
 */
package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.client.model.geom.ModelPart;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pets from the user's folder and from addon mods, loaded by the launcher's start. */
class PetLoadingTest {
    /** One cube in the group "body"; the idle tilts it 45 degrees (a Molang value) over one second. */
    private static final String WIGGLE = """
            {"name": "Wiggle",
             "elements": [{"uuid": "c1", "from": [-2, 0, -2], "to": [2, 4, 2]}],
             "outliner": [{"name": "body", "uuid": "g1", "origin": [0, 0, 0], "children": ["c1"]}],
             "animations": [{"name": "idle", "length": 2, "animators": {"g1": {"name": "body", "type": "bone",
               "keyframes": [{"channel": "rotation", "time": 0, "data_points": [{"x": 0, "y": 0, "z": 0}]},
                             {"channel": "rotation", "time": 1, "data_points": [{"x": "math.sin(90) * 45", "y": 0, "z": 0}]}]}}}]}
            """;

    /**
     * Standard error from the launch, used as an assertion message and searched for the addon
     * warning.
     */
    private static String log;

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config/lormeren"));
        Files.writeString(gameDir.resolve("config/lormeren/Wiggle.bbmodel"), WIGGLE);
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Error output is captured because the addon refusal is checked only by its logged
        // message; finally restores the real stream, and the text is echoed so it still shows in
        // the test output.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            Main.run(new String[]{"--gameDir", gameDir.toString(), "--ticks", "1"});
        } finally {
            System.setErr(err);
        }
        log = captured.toString(StandardCharsets.UTF_8);
        err.print(log);
    }

    @Test
    void bbmodelInPetFolderLoadsAndItsIdleMovesThePart() {
        PetDefinition pet = PetRegistry.getPet("wiggle");
        // log is the failure message, so a parse error for the model shows up when the pet is
        // missing.
        assertNotNull(pet, log);
        CreatureModel model = PetRegistry.getModel(pet);
        // The child name comes from the outliner group "body" in WIGGLE.
        ModelPart body = model.root().getChild("body");
        CreatureModel.AnimState state = new CreatureModel.AnimState();
        model.setupAnim(state);
        assertEquals(0f, body.xRot, 1e-6f);
        // The expected value is the linear midpoint of 0 and 45 degrees, 22.5, with its sign
        // reversed on the x axis.
        state.time = 10f; // half a second: halfway to the 45-degree keyframe
        model.setupAnim(state);
        assertEquals(Math.toRadians(-22.5), body.xRot, 1e-4);
    }

    @Test
    void addonWithBadSignatureIsRefused() {
        assertFalse(PetRegistry.isRegistered("unsigned_pet"));
        assertTrue(log.contains("Skipping pet addon unsigned_pet_addon: it is not signed"), log);
    }
}
