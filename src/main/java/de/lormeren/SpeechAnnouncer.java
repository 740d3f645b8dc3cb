package de.lormeren;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Pets "speak" with short quips above their head: when you drop to low health, die (and die again soon after),
 * or level up. Every event gets its own phrase pool, and a phrase never repeats back to back. Each bubble has its
 * own color, and the pet's voice sound plays with it.
 *
 * <p>Lines live in {@code lang} as {@code lormeren.say.<event>.<n>}; to reword or translate them, edit the
 * language file. Triggers are tracked from player state here. State is per-session (not saved).</p>
 */
public final class SpeechAnnouncer {

    /** How long a quip stays up. */
    private static final int SPEECH_DURATION_TICKS = 80;

    /** Health (points) at or below which the low-health quip may fire. */
    private static final float LOW_HEALTH_THRESHOLD = 6.0F;

    /** The low-health quip won't fire again inside this many ticks (30 s). */
    private static final int LOW_HEALTH_COOLDOWN_TICKS = 600;

    /** Deaths this soon after the last count as the "die-back-to-back" nag. */
    private static final int DEATH_REPEAT_WINDOW_TICKS = 3600;

    /** Picking which variant of a phrase to show. */
    private static final RandomSource RANDOM = RandomSource.create();

    // Events, each with its own randomized phrase pool and bubble color.
    enum SpeechTrigger {
        LOW_HEALTH("low_health", ChatFormatting.RED),
        DEATH("death", ChatFormatting.GRAY),
        DEATH_AGAIN("death_again", ChatFormatting.GRAY),
        LEVEL_UP("level_up", ChatFormatting.GREEN),
        LEVEL_MILESTONE("level_milestone", ChatFormatting.GOLD);

        /** Lang-key segment: {@code lormeren.say.<key>.1}, {@code .2}, ... */
        final String key;
        final ChatFormatting color;

        SpeechTrigger(String key, ChatFormatting color) {
            this.key = key;
            this.color = color;
        }
    }

    /** Last variant shown per event, so shuffling never repeats twice in a row. */
    private static final Map<SpeechTrigger, Integer> lastPhraseIndex = new EnumMap<>(SpeechTrigger.class);

    private static int tick;
    /** Current bubble text, or {@code null} if nothing is shown. */
    private static Component currentMessage;
    private static int messageStartTick;

    // Previous-tick snapshot for edge detection, reset whenever the player (world) changes.
    private static LocalPlayer lastPlayer;
    private static int playerSeenTick;
    private static float lastHealth;
    private static int lastLevel = -1;

    private static int lastLevelUpTick = -1000;
    private static int lastLowHealthTick = -LOW_HEALTH_COOLDOWN_TICKS;
    private static boolean wasDead;
    /** After a death, speak shortly after the player is alive again. */
    private static boolean respawnPending;
    private static boolean deathAgain;
    private static int respawnDeadline;
    private static int lastDeathTick = -DEATH_REPEAT_WINDOW_TICKS;

    /** Ticks to just sync (not trigger) after the player appears, so joins never fire a spurious level-up. */
    private static final int JOIN_GRACE_TICKS = 60;

    private SpeechAnnouncer() {
    }

    /** Whether a quip is currently showing. */
    static boolean hasMessage() {
        return currentMessage != null;
    }

    /** Shows the pet saying one of {@code trigger}'s phrases. Extra args fill the line's {@code %s} slots. */
    static void say(SpeechTrigger trigger, Object... args) {
        // Does nothing, not even the repeat bookkeeping, unless a pet is equipped and speech is
        // enabled in the config.
        PetDefinition pet = PetRegistry.getPet(CosmeticRenderer.getLocalData().loadout.petType);
        if (pet == null || !CosmeticConfig.getInstance().speech) {
            return;
        }
        // Variants are stored as lormeren.say.<key>.1, .2, ...; detect how many exist.
        int variants = 0;
        // Counting stops at the first missing number, so a gap ends the pool: keys .1, .2 and .4
        // give two variants.
        while (Language.getInstance().has("lormeren.say." + trigger.key + "." + (variants + 1))) {
            variants++;
        }
        // An event with no lines stays silent: no bubble, no voice, and its last pick is left
        // unchanged.
        if (variants == 0) {
            return;
        }
        // Never repeat a phrase back to back: bump the pick past the last one if it collides.
        int last = lastPhraseIndex.getOrDefault(trigger, -1);
        int index = RANDOM.nextInt(variants);
        if (index == last && variants > 1) {
            // The offset runs from 1 to variants - 1, so the result is any index except the last
            // one. With 3 variants and last = 1: 1 + 1 + {0, 1} gives 2 or 3, and mod 3 turns that
            // into 2 or 0.
            index = (index + 1 + RANDOM.nextInt(variants - 1)) % variants;
        }
        lastPhraseIndex.put(trigger, index);

        // Lang keys are 1-based while index is 0-based. The bubble is set before the voice plays,
        // so it still shows when the sound lookup fails.
        currentMessage = Component.translatable("lormeren.say." + trigger.key + "." + (index + 1), args)
                .withStyle(trigger.color);
        messageStartTick = tick;
        // Low health raises the pitch by 20%, so the fallback 1.4 becomes 1.68.
        playVoice(pet, trigger == SpeechTrigger.LOW_HEALTH ? 1.2F : 1.0F);
    }

    /** Per-tick: fire the speech triggers from changes in the player's state (death, health, level). */
    static void tick(Minecraft mc) {
        tick++;
        // A bubble started at tick s is cleared at tick s + 81, so it stays up for ticks s through
        // s + 80.
        if (currentMessage != null && tick - messageStartTick > SPEECH_DURATION_TICKS) {
            currentMessage = null;
        }

        LocalPlayer player = mc.player;
        // With no player, forget the old one so the next player gets a fresh snapshot.
        if (player == null) {
            lastPlayer = null;
            return;
        }
        // New world/player: just snapshot state, so joining or re-entering never reads as an event.
        if (player != lastPlayer) {
            lastPlayer = player;
            playerSeenTick = tick;
            lastHealth = player.getHealth();
            lastLevel = player.experienceLevel;
            wasDead = player.isDeadOrDying();
        }

        boolean dead = player.isDeadOrDying();
        // During the grace ticks the snapshot is overwritten with current values, so the health
        // and level edge checks below can't pass.
        boolean settling = tick - playerSeenTick < JOIN_GRACE_TICKS;
        if (settling) {
            // Just resync numbers still loading after join (level) without triggering on them.
            lastHealth = player.getHealth();
            lastLevel = player.experienceLevel;
        }
        // Death: stash it (and whether it's a repeat), clear the bubble, and start waiting for respawn.
        if (dead && !wasDead) {
            respawnPending = true;
            // A death counts as a repeat if the previous one was under 3600 ticks earlier. The
            // initial lastDeathTick of -3600 keeps the first death from counting, since tick is at
            // least 1 here.
            deathAgain = tick - lastDeathTick < DEATH_REPEAT_WINDOW_TICKS;
            lastDeathTick = tick;
            // 0 means the respawn countdown hasn't started yet.
            respawnDeadline = 0;
            currentMessage = null;
        }
        wasDead = dead;
        // Once alive again, wait 20 ticks before speaking.
        if (respawnPending && !dead) {
            if (respawnDeadline == 0) {
                // The countdown starts on the first alive tick, and the quip plays 20 ticks later.
                respawnDeadline = tick + 20;
            } else if (tick >= respawnDeadline) {
                respawnPending = false;
                say(deathAgain ? SpeechTrigger.DEATH_AGAIN : SpeechTrigger.DEATH);
            }
        }

        // Low health: crossing down into the danger zone, but not while you're invulnerable.
        float health = player.getHealth();
        boolean invulnerable = player.getAbilities().invulnerable;
        // Fires only on the tick health crosses from above 6 to 6 or below, and at most once per
        // 600 ticks. Staying low never repeats it. health > 0 leaves dying to the death quip.
        if (!dead && !invulnerable && health > 0 && health <= LOW_HEALTH_THRESHOLD
                && lastHealth > LOW_HEALTH_THRESHOLD && tick - lastLowHealthTick > LOW_HEALTH_COOLDOWN_TICKS) {
            lastLowHealthTick = tick;
            say(SpeechTrigger.LOW_HEALTH);
        }
        // Updated every tick, even when nothing fired, so the next quip needs health to climb
        // above 6 first.
        lastHealth = health;

        // Level up: on every level gained; a milestone (10, 20, 30, ...) gets its own phrases.
        int level = player.experienceLevel;
        // lastLevel >= 0 skips the initial -1. Levels gained within 40 ticks of the last quip are
        // dropped, not deferred, because lastLevel still advances below. Several levels gained in
        // one tick give one quip.
        if (level > lastLevel && lastLevel >= 0 && !dead && tick - lastLevelUpTick > 40) {
            lastLevelUpTick = tick;
            // Only the new level is tested, so jumping from 8 to 12 counts as a plain level-up.
            if (level % 10 == 0) {
                say(SpeechTrigger.LEVEL_MILESTONE, level);
            } else {
                say(SpeechTrigger.LEVEL_UP);
            }
            playCheer();
        }
        lastLevel = level;
    }

    /** Fires the cheer move if a pet is equipped, auto tricks are on, and no other move is playing. */
    private static void playCheer() {
        PetLoadout loadout = CosmeticRenderer.getLocalData().loadout;
        PetDefinition pet = PetRegistry.getPet(loadout.petType);
        CompanionController controller = CosmeticRenderer.getLocalData().animator;
        if (pet == null || !loadout.autoTricks || controller.getCurrentMove() != null) {
            return;
        }
        controller.startMove(pet, PetEmote.CHEER);
    }

    /** Plays the pet's voice sound at the pet when it speaks. */
    private static void playVoice(PetDefinition pet, float pitchScale) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }
        PetDefinition.SoundEffect voice = pet.voice();
        // A pet without a voice falls back to an allay sound at volume 0.5 and pitch 1.4.
        String id = voice != null ? voice.sound() : "entity.allay.ambient_without_item";
        float volume = voice != null ? voice.volume() : 0.5F;
        float pitch = (voice != null ? voice.pitch() : 1.4F) * pitchScale;
        SoundEvent event = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.tryParse(id));
        // An id with no registered sound plays nothing.
        if (event == null) {
            return;
        }
        double[] anchor = CosmeticRenderer.getLocalData().animator.getAnchorPos(pet);
        mc.level.playLocalSound(anchor[0], anchor[1], anchor[2], event, SoundSource.NEUTRAL, volume, pitch, false);
    }

    /** Renders the quip as a floating name tag above the active pet, in world space. */
    static void renderNameTag(LevelRenderContext context) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        PetLoadout loadout = CosmeticRenderer.getLocalData().loadout;
        PetDefinition pet = PetRegistry.getPet(loadout.petType);
        if (currentMessage == null || pet == null || player == null || player.isSpectator() || player.isInvisible()) {
            return;
        }
        // In first person the HUD shows the quip instead.
        if (mc.options.getCameraType().isFirstPerson()) {
            return;
        }

        float deltaTicks = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        CompanionController controller = CosmeticRenderer.getLocalData().animator;
        Vec3 anchorPos;
        // Without a visible, active companion, the tag is placed beside the player: 0.62 blocks to
        // the left or right along the body yaw, at 90% of the bounding-box height.
        if (controller.shouldShow(pet) && controller.isActive()) {
            anchorPos = controller.getInterpolatedPos(deltaTicks);
        } else {
            Vec3 playerPos = player.getPosition(deltaTicks);
            // Degrees to radians (pi / 180).
            double radians = player.yBodyRot * 0.017453292F;
            double side = loadout.leftSide ? 0.62 : -0.62;
            anchorPos = new Vec3(playerPos.x + Math.cos(radians) * side, playerPos.y + player.getBbHeight() * 0.9,
                    playerPos.z + Math.sin(radians) * side);
        }

        Vec3 cam = context.levelState().cameraRenderState.pos;
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        // The pose stack is camera-relative, so the world position is shifted by the camera
        // position.
        poseStack.translate(anchorPos.x - cam.x, anchorPos.y - cam.y, anchorPos.z - cam.z);
        // Sit it above the pet's head.
        Vec3 offset = new Vec3(0.0, controller.getBodyHeight(pet) - 0.25, 0.0);
        // Full-bright packed light.
        context.submitNodeCollector().submitNameTag(poseStack, offset, 0, currentMessage, true,
                15728880, context.levelState().cameraRenderState);
        poseStack.popPose();
    }

    /** Draws the quip as a sticky toast just above the action bar in first person, where nametags are hidden. */
    static void renderHud(GuiGraphicsExtractor graphics, DeltaTracker tickCounter) {
        Minecraft mc = Minecraft.getInstance();
        PetLoadout loadout = CosmeticRenderer.getLocalData().loadout;
        PetDefinition pet = PetRegistry.getPet(loadout.petType);
        if (currentMessage == null || pet == null || mc.player == null) {
            return;
        }
        // In third person the floating name tag already shows it; only hijack the screen in first person.
        if (!mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        // The pet's name is prefixed in white, while the quip keeps its trigger color.
        MutableComponent line = Component.empty()
                .append(pet.displayName().copy().withStyle(ChatFormatting.WHITE))
                .append(": ")
                .append(currentMessage);
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Horizontally centered, 84 GUI pixels above the bottom edge.
        graphics.centeredText(mc.font, line, width / 2, height - 84, 0xFFFFFFFF);
    }
}
