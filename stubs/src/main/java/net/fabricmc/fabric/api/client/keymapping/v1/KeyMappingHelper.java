package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

/**
 * Stand-in for the Fabric API's KeyMappingHelper, not the real class. The launcher has no keyboard:
 * a mapping is pressed and released through {@link KeyMapping#setDown}.
 */
public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        return keyMapping;
    }
}
