package com.mojang.blaze3d.platform;

/** Stand-in for the host game's Lighting, written from the mod's calls; not the real class. Does nothing. */
public class Lighting {
    public enum Entry { ENTITY_IN_UI }

    public void setupFor(Entry entry) {
    }
}
