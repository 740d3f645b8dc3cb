package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

/** Stand-in for the host game's EntityType, not the real class: names a kind of entity; the launcher only knows players. */
public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>();

    private EntityType() {
    }
}
