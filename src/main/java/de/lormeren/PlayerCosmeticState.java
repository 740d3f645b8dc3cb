package de.lormeren;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;

/** Per-player cosmetic state: the worn loadout plus everything that animates it between ticks. */
final class PlayerCosmeticState {
    final UUID playerId;
    /** The loadout shown for this player; swapped when a new profile arrives. */
    PetLoadout loadout;
    final boolean localPlayer;
    /** The player entity, or null until the player is seen in the world. */
    AbstractClientPlayer clientPlayer;
    /** The skin the cape-stripped {@link #skin} was made from. */
    PlayerSkin defaultSkin;
    PlayerSkin skin;
    /** Position at the last tick. */
    double lastX, lastY, lastZ;
    /** Body yaw at the last tick. */
    float lastBodyYaw;
    int tickCount;
    final CompanionController animator;
    final WingAnimator wingAnimator = new WingAnimator();
    final CapePhysics capePhysics = new CapePhysics();

    // Balloon sway: pitch and roll with their velocities.
    float balloonPitch, prevBalloonPitch;
    float balloonRoll, prevBalloonRoll;
    float balloonPitchVelocity, balloonRollVelocity;

    // Emote: the running emote, the tick it started and the tick it was stopped (-1 while playing).
    Emote emote;
    int emoteStartTick;
    int emoteStopTick = -1;

    /** Footprints still on the ground, oldest first. */
    final List<FootstepRenderer.Footstep> footsteps = new ArrayList<>();
    /** Side of the next footprint. */
    boolean nextStepLeft;

    PlayerCosmeticState(UUID playerId, PetLoadout loadout, boolean localPlayer) {
        this.playerId = playerId;
        this.loadout = loadout;
        this.localPlayer = localPlayer;
        this.animator = new CompanionController(this);
    }
}
