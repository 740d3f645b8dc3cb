package net.fabricmc.api;

/** Stand-in for Fabric's ClientModInitializer: a mod's "client" entrypoint; not the real interface. */
public interface ClientModInitializer {
    void onInitializeClient();
}
