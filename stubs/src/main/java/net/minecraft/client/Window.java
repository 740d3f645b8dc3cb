package net.minecraft.client;

/** Stand-in for the host game's window: its pixel size and the GUI scale; not the real class. */
public class Window {
    private final int width;
    private final int height;
    private int guiScale = 1;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getGuiScale() {
        return guiScale;
    }

    /** The chosen scale, or for 0 the largest that leaves a GUI of at least 320 x 240. */
    public void setGuiScale(int chosen) {
        int auto = Math.max(1, Math.min(width / 320, height / 240));
        guiScale = chosen <= 0 ? auto : Math.min(chosen, auto);
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
