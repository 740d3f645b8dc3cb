package net.minecraft.client;

import java.util.Optional;
import java.util.UUID;

/** Stand-in for the host game's User (the signed-in account), written from the mod's calls; not the real class. */
public class User {
    private final String name;
    private final UUID profileId;

    public User(String name, UUID profileId, String accessToken, Optional<String> xuid, Optional<String> clientId) {
        this.name = name;
        this.profileId = profileId;
    }

    public String getName() {
        return name;
    }

    public UUID getProfileId() {
        return profileId;
    }
}
