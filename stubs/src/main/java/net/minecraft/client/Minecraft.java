package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/**
 * Stand-in for the host game's Minecraft (the client singleton), written from the mod's calls; not
 * the real class. The launcher ({@code net.minecraft.client.main.Main}) creates it and drives it.
 */
public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    private final User user;
    private final Window window;
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final Thread gameThread = Thread.currentThread();
    private IntegratedServer singleplayerServer;
    private InputType lastInputType = InputType.MOUSE;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory, User user, int width, int height) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.window = new Window(width, height);
        this.window.setGuiScale(options.guiScale().get());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    /** The entity the camera follows: the local player. */
    public Entity getCameraEntity() {
        return player;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** Opens a world: the level, its local player and the integrated server that runs it. */
    public void setLevel(ClientLevel level, LocalPlayer player) {
        this.level = level;
        this.player = player;
        this.singleplayerServer = new IntegratedServer();
        level.addEntity(player);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    public void setLastInputType(InputType lastInputType) {
        this.lastInputType = lastInputType;
    }

    public InputType getLastInputType() {
        return lastInputType;
    }

    /** Applies the GUI scale option and lays the open screen out again at the new size. */
    public void resizeGui() {
        window.setGuiScale(options.guiScale().get());
        if (gui.screen() != null) {
            gui.setScreen(gui.screen());
        }
    }

    /** Asks the game to end; the launcher stops after the current tick. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
