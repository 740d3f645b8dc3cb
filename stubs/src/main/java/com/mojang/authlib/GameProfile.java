package com.mojang.authlib;

import java.util.UUID;

/** Stand-in for authlib's GameProfile, written from the mod's calls; not the real class. */
public record GameProfile(UUID id, String name) {
}
