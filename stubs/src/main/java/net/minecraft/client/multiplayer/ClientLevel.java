package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Stand-in for the host game's ClientLevel, written from the mod's calls; not the real class. A flat
 * world: every block below y = 64 is solid, everything above is open to the sky. Entities are kept by
 * id; particles and sounds are recorded in {@link #particles} and {@link #sounds}.
 */
public class ClientLevel implements BlockGetter {
    public static final int GROUND_Y = 64;

    public record Particle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
    }

    public record Sound(double x, double y, double z, SoundEvent event, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
    }

    public final List<Particle> particles = new ArrayList<>();
    public final List<Sound> sounds = new ArrayList<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();

    public void addEntity(Entity entity) {
        entities.put(entity.getId(), entity);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player && player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity entity : entities.values()) if (entity instanceof AbstractClientPlayer player) players.add(player);
        return players;
    }

    public Collection<Entity> entities() {
        return entities.values();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < GROUND_Y ? BlockState.SOLID : BlockState.AIR;
    }

    /** Sky light is full in the open and none inside the ground; nothing gives off block light. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        return layer == LightLayer.SKY && pos.getY() >= GROUND_Y ? 15 : 0;
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particle(options, x, y, z, dx, dy, dz));
    }

    public void playLocalSound(double x, double y, double z, SoundEvent event, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        sounds.add(new Sound(x, y, z, event, source, volume, pitch, distanceDelay));
    }
}
