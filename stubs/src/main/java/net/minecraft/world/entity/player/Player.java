package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** Stand-in for the host game's Player, written from the mod's calls; not the real class. */
public abstract class Player extends LivingEntity {
    public int experienceLevel;
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();

    protected Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public Abilities getAbilities() {
        return abilities;
    }

    /** The stand-in world is played in survival. */
    public boolean isCreative() {
        return false;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    /** The score shown under the name; the stand-in has no scoreboard. */
    public Component belowNameDisplay() {
        return null;
    }
}
