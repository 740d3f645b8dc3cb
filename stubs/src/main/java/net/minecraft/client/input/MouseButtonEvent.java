package net.minecraft.client.input;

/** Stand-in for the host game's MouseButtonEvent, written from the mod's calls; not the real class. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
