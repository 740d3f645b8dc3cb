package net.minecraft.client;

import net.minecraft.client.input.KeyEvent;

/** Stand-in for the host game's KeyMapping, written from the mod's calls; not the real class. */
public class KeyMapping {
    private final int key;
    private boolean down;
    private int clicks;

    public KeyMapping(String name, int key, String category) {
        this.key = key;
    }

    public boolean matches(KeyEvent event) {
        return event.key() == key;
    }

    /** A press (up to down) counts one click for {@link #consumeClick}. */
    public void setDown(boolean down) {
        if (down && !this.down) clicks++;
        this.down = down;
    }

    public boolean isDown() {
        return down;
    }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }
}
