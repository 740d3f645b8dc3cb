package net.minecraft.client.main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game client's main class; not the real one. It does the host's part only: reads
 * the mods' {@code fabric.mod.json} from the class path, calls their "client" entrypoints, fires
 * CLIENT_STARTED, opens a flat world with a local player, then runs ticks and frames as fast as it
 * can (or, with {@code --tps <n>}, at most n a second, as the game does at 20: the backend sync's waits
 * count game ticks of real time) until {@link Minecraft#stop()} or the tick limit.
 *
 * <p>A tick: START_CLIENT_TICK, the entities (unless a pause screen is open), the open screen's
 * {@code tick()}, END_CLIENT_TICK. A frame after each tick: the players through the entity render
 * dispatcher (their render layers; not the camera's player in first person), then COLLECT_SUBMITS,
 * both into one {@link LevelRenderContext} whose camera sits at the player's eyes; then on a new GUI
 * frame {@link #HUD_HOOKS} (unless the HUD is hidden), the open screen and the queued pictures in
 * picture through {@link #PIP_RENDERERS}.
 *
 * <p>Arguments: {@code --gameDir <dir>} (default {@code run}), {@code --username <name>} (default
 * {@code Player}), {@code --ticks <n>} (default 12000, ten minutes of game time), {@code --camera
 * <CameraType>} (default {@code FIRST_PERSON}), {@code --walk <degrees>} (the player walks forward,
 * turning this many degrees each tick).
 *
 * <p>Tests may step a started client further with {@link #tick} and {@link #frame}.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");

    /** Called each frame while the HUD shows, with the GUI frame and the delta tracker (HUD callbacks). */
    public static final List<BiConsumer<GuiGraphicsExtractor, DeltaTracker>> HUD_HOOKS = new CopyOnWriteArrayList<>();
    /** The GUI's picture-in-picture renderers, each drawing the queued states of its class. */
    public static final List<PictureInPictureRenderer<?>> PIP_RENDERERS = new CopyOnWriteArrayList<>();
    private static final FeatureRenderDispatcher FEATURE_RENDER_DISPATCHER = new FeatureRenderDispatcher();

    private Main() {
    }

    public static void main(String[] args) {
        run(args);
        System.exit(0);
    }

    /** Starts the client and runs it to its end; returns the number of ticks run. */
    public static int run(String[] args) {
        String gameDir = option(args, "--gameDir", "run");
        String username = option(args, "--username", "Player");
        int tickLimit = Integer.parseInt(option(args, "--ticks", "12000"));
        String walk = option(args, "--walk", null);
        int tps = Integer.parseInt(option(args, "--tps", "0"));
        File directory = new File(gameDir).getAbsoluteFile();
        directory.mkdirs();
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));

        FabricLoader loader = new FabricLoader(directory.toPath());
        Minecraft minecraft = new Minecraft(directory, new User(username, uuid, "0", Optional.empty(), Optional.empty()),
                1280, 720);
        List<ClientModInitializer> entrypoints = loader.getEntrypoints("client", ClientModInitializer.class);
        for (ClientModInitializer entrypoint : entrypoints) {
            entrypoint.onInitializeClient();
        }
        LOGGER.info("{} mod(s) loaded, {} client entrypoint(s) run", loader.getAllMods().size(), entrypoints.size());
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(minecraft);

        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(level, new GameProfile(uuid, username));
        player.setPos(0.5, ClientLevel.GROUND_Y, 0.5);
        minecraft.setLevel(level, player);
        minecraft.options.setCameraType(CameraType.valueOf(option(args, "--camera", "FIRST_PERSON")));
        if (walk != null) {
            minecraft.options.keyUp.setDown(true);
            ClientTickEvents.START_CLIENT_TICK.register(client -> player.setYRot(player.getYRot() + Float.parseFloat(walk)));
        }

        int ticks = 0;
        while (minecraft.isRunning() && ticks < tickLimit) {
            long start = System.nanoTime();
            tick(minecraft);
            ticks++;
            if (minecraft.isRunning()) frame(minecraft);
            if (tps > 0) LockSupport.parkNanos(start + 1_000_000_000L / tps - System.nanoTime());
        }
        LOGGER.info("Stopped after {} ticks ({})", ticks, minecraft.isRunning() ? "tick limit" : "stop()");
        return ticks;
    }

    public static void tick(Minecraft minecraft) {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
        Screen screen = minecraft.gui.screen();
        if (minecraft.level != null && (screen == null || !screen.isPauseScreen())) {
            for (Entity entity : List.copyOf(minecraft.level.entities())) {
                entity.tick();
            }
        }
        if (screen != null) {
            screen.tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
    }

    public static void frame(Minecraft minecraft) {
        DeltaTracker deltaTracker = minecraft.getDeltaTracker();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        if (minecraft.level != null && minecraft.player != null) {
            LevelRenderState levelState = new LevelRenderState();
            Vec3 feet = minecraft.player.getPosition(partialTick);
            levelState.cameraRenderState.pos = new Vec3(feet.x, feet.y + minecraft.player.getEyeY() - minecraft.player.getY(), feet.z);
            levelState.cameraRenderState.orientation = new Quaternionf().rotationY((float) Math.toRadians(180.0F - minecraft.player.getYRot(partialTick)));
            LevelRenderContext context = new LevelRenderContext(levelState, new PoseStack(), new SubmitNodeStorage());
            EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
            Vec3 camera = levelState.cameraRenderState.pos;
            for (AbstractClientPlayer player : minecraft.level.players()) {
                if (player == minecraft.getCameraEntity() && minecraft.options.getCameraType().isFirstPerson()) continue;
                Vec3 at = player.getPosition(partialTick);
                dispatcher.submit(dispatcher.getRenderer(player).createRenderState(player, partialTick), levelState.cameraRenderState,
                        at.x - camera.x, at.y - camera.y, at.z - camera.z, context.poseStack(), context.submitNodeCollector());
            }
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context);
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
        if (!minecraft.gui.hud.isHidden()) {
            for (BiConsumer<GuiGraphicsExtractor, DeltaTracker> hook : HUD_HOOKS) {
                hook.accept(graphics, deltaTracker);
            }
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.extractBackground(graphics, -1, -1, partialTick);
            screen.extractRenderState(graphics, -1, -1, partialTick);
        }
        for (PictureInPictureRenderState state : List.copyOf(graphics.guiRenderState.picturesInPicture)) {
            for (PictureInPictureRenderer<?> renderer : PIP_RENDERERS) {
                if (renderer.getRenderStateClass().isInstance(state)) {
                    prepare(renderer, state, graphics.guiRenderState, minecraft.getWindow().getGuiScale());
                }
            }
        }
    }

    private static <T extends PictureInPictureRenderState> void prepare(PictureInPictureRenderer<T> renderer,
            PictureInPictureRenderState state, GuiRenderState guiState, int guiScale) {
        renderer.prepare(renderer.getRenderStateClass().cast(state), guiState, FEATURE_RENDER_DISPATCHER, guiScale);
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }
}
