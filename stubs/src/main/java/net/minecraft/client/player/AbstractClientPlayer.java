package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

/** Stand-in for the host game's AbstractClientPlayer, written from the mod's calls; not the real class. */
public abstract class AbstractClientPlayer extends Player {
    /** Every stand-in player wears the same default skin, without cape or elytra. */
    private static final PlayerSkin DEFAULT_SKIN = new PlayerSkin(
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png"), null, null, "wide", false);

    protected final ClientLevel level;

    protected AbstractClientPlayer(ClientLevel level, GameProfile gameProfile) {
        super(gameProfile);
        this.level = level;
    }

    public PlayerSkin getSkin() {
        return DEFAULT_SKIN;
    }
}
