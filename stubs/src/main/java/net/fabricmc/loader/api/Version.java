package net.fabricmc.loader.api;

/** Stand-in for Fabric loader's Version, not the real interface: a mod's version as written. */
public interface Version {
    String getFriendlyString();
}
