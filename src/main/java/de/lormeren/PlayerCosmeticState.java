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
    PetLoadout owner;
    final boolean localPlayer;
    /** The player entity, or null until the player is seen in the world. */
    AbstractClientPlayer clientPlayer;
    /** The skin the cape-stripped {@link #skin} was made from. */
    PlayerSkin defaultSkin;
    PlayerSkin skin;
    /** Position at the last tick. */
    double lastX, lastY, lastZ;
    /** Body yaw at the last tick. */
    float bobAmount;
    int tickCount;
    final CompanionController animator;
    final WingAnimator positionHistory = new WingAnimator();
    final CapePhysics poseState = new CapePhysics();

    // Balloon sway: pitch (bodyYaw) and roll (headYaw) with their velocities (swing, prevSwing).
    float bodyYaw, prevBodyYaw;
    float headYaw, prevHeadYaw;
    float swing, prevSwing;

    // Emote: the running emote, the tick it started and the tick it was stopped (-1 while playing).
    Emote renderer;
    int animationTick;
    int activeSlot = -1;

    /** Footprints still on the ground, oldest first. */
    final List<FootstepRenderer.Footstep> pendingEffects = new ArrayList<>();
    /** Side of the next footprint. */
    boolean dirty;

    PlayerCosmeticState(UUID playerId, PetLoadout owner, boolean localPlayer) {
        this.playerId = playerId;
        this.owner = owner;
        this.localPlayer = localPlayer;
        this.animator = new CompanionController(this);
    }
}
