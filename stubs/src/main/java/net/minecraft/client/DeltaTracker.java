package net.minecraft.client;

/** Stand-in for the host game's DeltaTracker: how far the frame is between two ticks; not the real class. */
public class DeltaTracker {
    /** The stand-in launcher draws one frame at the end of each tick, so frames show the tick's own state. */
    public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) {
        return 1.0F;
    }
}
