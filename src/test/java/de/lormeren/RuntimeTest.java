/*
 * Runs the whole client through the launcher with a saved outfit that fills every slot and a dino
 * pet, then steps the game tick by tick to check what the mod adds at run time. start writes the
 * outfit and grants every item before launch, and registers a level-render listener that keeps the
 * latest frame's submits in frame. run advances one tick and one frame at a time, so each check
 * reads the frame that matches the current tick. All tests share one player and one game, so a
 * test that changes the outfit puts it back in finally.
 */
package de.lormeren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The run-time joins in the launcher, with an outfit in every slot and a dino; the mixin jobs through their bridges. */
class RuntimeTest {
    /**
     * One equipped item for every slot, in the same JSON layout the config file uses, so the
     * launch loads it as the current outfit.
     */
    private static final String OUTFIT = """
            {"outfit": {"pet": "dino", "items": {
              "wings": {"id": "dragon"}, "cape": {"id": "nemoo"}, "back": {"id": "backpack"},
              "hat": {"id": "mage_hat"}, "band": {"id": "classic"}, "balloon": {"id": "heart"},
              "aura": {"id": "runes"}, "trail": {"id": "flame"}, "steps": {"id": "prints"},
              "name": {"id": "fade"}, "tag": {"id": "ez"}, "pethat": {"id": "straw_hat"}, "petaura": {"id": "hearts"}}}}
            """;

    @TempDir
    static Path gameDir;
    private static Minecraft mc;
    private static LocalPlayer player;
    /** What the last frame's level render collected. */
    private static SubmitNodeStorage frame;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/lormeren.json"), OUTFIT);
        // Every item granted, as the backend would for an owner of them all.
        AllowList.apply(Set.of(), List.of("*"), Set.of());
        // Registered before the launch so the very first rendered frame is captured as well.
        LevelRenderEvents.COLLECT_SUBMITS.register(context -> frame = (SubmitNodeStorage) context.submitNodeCollector());
        Main.run(new String[]{"--gameDir", gameDir.toString(), "--ticks", "0", "--camera", "THIRD_PERSON_BACK"});
        mc = Minecraft.getInstance();
        player = mc.player;
        // Past the speech announcer's grace after joining.
        run(61);
    }

    /**
     * A tick followed by a frame, so frame always shows the state just after that tick.
     */
    private static void run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            Main.tick(mc);
            Main.frame(mc);
        }
    }

    private static PlayerCosmeticState data() {
        return CosmeticRenderer.getLocalData();
    }

    @Test
    void outfitSubmitsAModelForEachSlot() {
        run(1);
        for (PetLoadout.ItemSlot slot : List.of(PetLoadout.ItemSlot.WINGS, PetLoadout.ItemSlot.BACK, PetLoadout.ItemSlot.BAND,
                PetLoadout.ItemSlot.BALLOON, PetLoadout.ItemSlot.HAT, PetLoadout.ItemSlot.AURA)) {
            CosmeticEntry entry = CosmeticRegistry2.getEquipped(data().loadout, slot);
            // Matches by reference, so each slot must submit the exact model object its registry
            // entry holds.
            assertTrue(frame.nodes.stream().anyMatch(node -> node.model() == entry.model()), slot + " submitted");
        }
        CapeModel.CapeState cape = (CapeModel.CapeState) frame.nodes.stream()
                .filter(node -> node.state() instanceof CapeModel.CapeState).findFirst().orElseThrow().state();
        // The last cape strip must be bent, which shows the cape reacts to movement and is not
        // drawn flat.
        assertNotEquals(0.0F, cape.bendAngles[CapeModel.STRIP_COUNT - 1]);
    }

    @Test
    void petFollowsOverTheGroundAndPlaysATrick() {
        PetDefinition dino = PetRegistry.getPet("dino");
        int particles = mc.level.particles.size();
        // Forward is held for 60 ticks; the player must cover more than 10 blocks on z, and the
        // pet must stay within 3 blocks horizontally and at the player's height.
        mc.options.keyUp.setDown(true);
        run(60);
        mc.options.keyUp.setDown(false);
        double[] pet = data().animator.getAnchorPos(dino);
        assertTrue(player.getZ() > 10.0, "the player walked");
        assertTrue(Math.hypot(pet[0] - player.getX(), pet[2] - player.getZ()) < 3.0, "the pet kept up");
        assertEquals(player.getY(), pet[1], 0.01, "on the ground");
        assertFalse(data().footsteps.isEmpty(), "footsteps");
        // The particle count only has to grow, since both the trail and the pet aura add particles
        // while walking.
        assertTrue(mc.level.particles.size() > particles, "trail and pet aura particles");

        data().animator.startMove(dino, PetEmote.SPIN);
        run(PetEmote.SPIN.duration / 2);
        assertSame(PetEmote.SPIN, data().animator.getCurrentMove());
        assertNotEquals(PetEmote.PetPose.ZERO, data().animator.getMovePose(0.0F, 0.0F, false));
        // duration minus half of it makes the two runs add up to the full duration even when it is
        // odd, so the trick must end exactly on its last tick.
        run(PetEmote.SPIN.duration - PetEmote.SPIN.duration / 2);
        assertNull(data().animator.getCurrentMove());
    }

    /** The speech bubble shown above the pet in the last frame. */
    private static String speech() {
        // Takes the first submitted node whose text is a Component and returns null when none is,
        // for example when the pet is not speaking.
        return frame.nodes.stream().filter(node -> node.text() instanceof Component).map(node -> ((Component) node.text()).getString())
                .findFirst().orElse(null);
    }

    private static boolean isLine(String trigger, String text) {
        // Counts n up from 1 while the language still has the key trigger.n, so the lines for a
        // trigger must be numbered without gaps.
        for (int n = 1; Language.getInstance().has("lormeren.say." + trigger + "." + n); n++) {
            if (Language.getInstance().getOrDefault("lormeren.say." + trigger + "." + n, "").equals(text)) return true;
        }
        return false;
    }

    @Test
    void lowHealthDeathAndLevelUpEachSpeak() {
        // Health 6 must be low enough to make the pet speak after one tick.
        player.setHealth(6.0F);
        run(1);
        assertTrue(isLine("low_health", speech()), speech());

        player.setHealth(0.0F);
        run(1);
        // After death and respawn the death line only appears once 21 more ticks have run.
        player.respawn();
        run(21);
        assertTrue(isLine("death", speech()), speech());

        player.experienceLevel++;
        run(1);
        assertTrue(isLine("level_up", speech()), speech());
    }

    @Test
    void emotePosesTheModelAndEndsOnTime() {
        AvatarRenderer renderer = (AvatarRenderer) mc.getEntityRenderDispatcher().getRenderer(player);
        PlayerModel model = renderer.getModel();
        AvatarRenderState state = (AvatarRenderState) renderer.createRenderState(player, 1.0F);
        EmoteAnimator.startEmote(data(), Emote.WAVE);
        run(10);
        // setupAnim poses the model afresh, so the summed arm angles serve as the resting pose
        // before the emote is applied.
        model.setupAnim(state);
        float rest = model.rightArm.xRot + model.leftArm.xRot + model.rightArm.zRot + model.leftArm.zRot;
        EmoteAnimator.applyToModel(model, state);
        assertNotEquals(rest, model.rightArm.xRot + model.leftArm.xRot + model.rightArm.zRot + model.leftArm.zRot);

        // 10 ticks have already run, so duration minus 11 leaves the emote one tick short of its
        // end; the next tick must clear it.
        run(Emote.WAVE.durationTicks - 11);
        assertSame(Emote.WAVE, data().emote);
        run(1);
        assertNull(data().emote);
        model.setupAnim(state);
        EmoteAnimator.applyToModel(model, state);
        // With no emote, applyToModel must leave the arms exactly at rest.
        assertEquals(rest, model.rightArm.xRot + model.leftArm.xRot + model.rightArm.zRot + model.leftArm.zRot);
    }

    @Test
    void nameTagHookDrawsTheStyledNameAndTheTagLine() {
        AvatarRenderState state = (AvatarRenderState) mc.getEntityRenderDispatcher().getRenderer(player).createRenderState(player, 1.0F);
        state.nameTag = player.getDisplayName();
        state.nameTagAttachment = new Vec3(0.0, 2.3, 0.0);
        SubmitNodeStorage storage = new SubmitNodeStorage();
        // The hook must report that it drew the name tag itself; each node it adds carries one
        // line of text.
        assertTrue(AvatarRenderHook.submit(state, new PoseStack(), storage, new CameraRenderState()));

        List<Component> lines = new ArrayList<>();
        for (SubmitNodeStorage.Node node : storage.nodes) lines.add(((FormattedCharSequence) node.text()).text());
        Component name = lines.get(0);
        assertEquals(player.getName().getString(), name.getString());
        // The visitor stops at the first run with a colour set, so the name must have at least one
        // coloured part.
        assertTrue(name.visit((style, text) -> style.color() != null ? Optional.of(text) : Optional.empty(), Style.EMPTY)
                .isPresent(), "styled");
        CosmeticEntry tag = CosmeticRegistry2.getEquipped(data().loadout, PetLoadout.ItemSlot.TAG);
        // The expected tag line is built the same way for the equipped tag, with zero for the
        // numeric arguments.
        String tagLine = CosmeticTags.tagComponent(tag.tag(), tag.labelText(data().loadout.getItem(PetLoadout.ItemSlot.TAG)),
                0, 0, 0.0F).getString();
        assertTrue(lines.stream().anyMatch(line -> line.getString().equals(tagLine)), tagLine);
        assertFalse(tagLine.isBlank());
    }

    @Test
    void capeSkinIsStrippedOnlyWhileAModCapeShows() {
        PlayerSkin skin = new PlayerSkin(Identifier.fromNamespaceAndPath("minecraft", "steve"),
                Identifier.fromNamespaceAndPath("minecraft", "cape"), null, "wide", false);
        PlayerSkin worn = CapeApi.overrideSkin(player, skin);
        assertNull(worn.cape());
        assertEquals(skin.body(), worn.body());
        // A second call with the same skin must return the same object, so the stripped skin is
        // reused and not built anew.
        assertSame(worn, CapeApi.overrideSkin(player, skin));

        // With no cape equipped the original skin must come back untouched; finally puts the cape
        // back for the other tests.
        CosmeticConfig.getInstance().setItem(PetLoadout.ItemSlot.CAPE, null);
        try {
            assertSame(skin, CapeApi.overrideSkin(player, skin));
        } finally {
            CosmeticConfig.getInstance().setItem(PetLoadout.ItemSlot.CAPE, "nemoo");
        }
    }
}
