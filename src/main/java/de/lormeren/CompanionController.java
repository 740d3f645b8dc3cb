/*
 * Runs one player's pet companion on the client. Each tick it advances an age counter, eases a
 * low-health stress value, starts and plays tricks with their sounds and particles, and moves the
 * pet toward a follow point beside and behind the owner. tick() is the entry point and calls
 * tickHurtParticles, tickMoveState and updateFollow in that order, so hurtAmount and currentMove
 * are already updated when the follow code reads them. Flying pets spring toward a drifting point.
 * Ground pets walk, step, leap and fall, using block collision shapes probed by findGroundHeight
 * and findClearGroundHeight. Position, rotation and walk values keep a previous-tick copy, so
 * render() and the getters can interpolate with partialTick.
 */
package de.lormeren;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Holds the mutable follow and trick state of one owner's pet. The species, options and player are
 * read again from the owner's loadout on every call rather than cached.
 */
final class CompanionController {
    /**
     * Fraction of the player's bounding-box height used as the anchor height when the pet is not
     * drawn in the world.
     */
    private static final double chestRatio = 0.90;

    /**
     * Base sideways offset of a flying pet; its sign comes from the loadout side.
     */
    private static final double unit = 1.0;

    /**
     * Gaussian spread of ambient particles whose spawn height is at most 0.9 of the body height.
     */
    private static final double particleJitter = 0.15;

    /**
     * Distance a ground pet trails behind the owner's movement heading.
     */
    private static final double followDistance = 1.30;

    /**
     * Sideways distance of a ground pet from the owner.
     */
    private static final double lateralFactor = 0.70;

    /**
     * Serves both as the amplitude of a flying pet's sideways drift and as the chest-height
     * fraction of the body used for particles.
     */
    private static final double halfFactor = 0.50;

    /**
     * Breath particles leave the mouth at between this speed and this plus breathSpeedRange blocks
     * per tick, so 0.12 to 0.18.
     */
    private static final double breathSpeedBase = 0.12;

    private static final double heightOffset = 0.045;

    private static final double breathSpeedRange = 0.06;

    private static final float smallSpread = 0.2F;

    /**
     * Highest rise a ground pet walks onto without leaping. It is also the deepest drop it steps
     * down and the height of the band findClearGroundHeight keeps free.
     */
    private static final double stepHeight = 0.6;

    /**
     * Obstacle probes start this far above the floor, so column tops up to 2.3 blocks higher can
     * be seen.
     */
    private static final double clearanceHeight = 2.3;

    private static final double minStep = 0.08;

    private static final double hoverHeight = 0.45;

    /**
     * Depth a flying pet sinks at full hurtAmount.
     */
    private static final double hurtSink = 0.35;

    /**
     * Extra render scale for a ground pet while it is shown.
     */
    private static final float groundPetScale = 1.40F;

    /**
     * A pet farther than this from its target, horizontally or vertically, is snapped onto the
     * target instead of moving toward it.
     */
    private static final double flyingMaxRange = 24.0;

    private static final double groundMaxRange = 12.0;

    /**
     * Number of ticks the owner may be without ground below before a ground pet is hidden.
     */
    private static final int groundedTimeout = 20;

    /**
     * The owner counts as threatened at this health or lower.
     */
    private static final float lowHealthThreshold = 6.0F;

    // --- Move cadence ---
    private static final int cooldownTicks = 240;
    /**
     * Static, so every controller draws from the same generator.
     */
    private static final RandomSource random = RandomSource.create();

    private final PlayerCosmeticState owner;

    /** Follow state (client-interpolated). */
    private boolean active;
    /**
     * Compared with the client level each tick; a different level forces a reset of the position.
     */
    private ClientLevel level;
    /**
     * Advances only on ticks where the pet actually follows. It drives the flying drift waves and
     * the render animation time.
     */
    private int tickCount;
    private double posX, posY, posZ;
    private double prevPosX, prevPosY, prevPosZ;
    private float yaw, prevYaw;
    private float pitch, prevPitch;
    /**
     * Estimated heading of the owner's movement, built from position changes rather than the
     * player's rotation.
     */
    private float bodyYaw;
    private double lastPlayerX, lastPlayerZ;
    /**
     * Starts true. For ground pets it turns false once airTicks passes groundedTimeout.
     */
    private boolean onGround = true;
    private int airTicks;
    /**
     * Horizontal distance walked per tick by a ground pet, kept between 0 and the remaining
     * travel.
     */
    private double speed;
    private int idleTicks;
    private float walkAmount, prevWalkAmount;
    /**
     * Leg cycle angle in radians, wrapped at 2π in updateFollow.
     */
    private float walkPhase, prevWalkPhase;
    /**
     * Covers both real leaps and falls from ledges; a fall has leapStride 0.
     */
    private boolean leaping;
    private double verticalVelocity;
    /**
     * Horizontal distance per tick while airborne in a leap, set by checkLeapTarget.
     */
    private double leapStride;
    private double leapDirX, leapDirZ;
    /**
     * Eases toward 1 while leaping and toward 0 otherwise; render uses it as the stand pose
     * amount.
     */
    private float leapBlend, prevLeapBlend;

    /** Running tick age of the player's pet. */
    private int age;

    /** Current move, age at which it started, species id it was started for. */
    private PetEmote currentMove;
    /**
     * Age at which the move began. Progress and the cue ticks are measured from it.
     */
    private int moveStartAge;
    /**
     * Species the move was started for; tick cancels the move when the loadout species differs.
     */
    private String companionId;
    /**
     * Remembered so pickMove can try to avoid playing the same move twice in a row.
     */
    private PetEmote lastMove;
    /**
     * The first automatic trick can start no earlier than age 200.
     */
    private int nextMoveTime = 200;

    /** Low-health stress: 0‥1, 0 when healthy. */
    private float hurtAmount, prevHurtAmount;

    CompanionController(PlayerCosmeticState owner) {
        this.owner = owner;
    }

    PetEmote getCurrentMove() {
        return this.currentMove;
    }

    /**
     * Elapsed ticks plus the partial tick, divided by the duration. Example: started at age 100,
     * now age 110, partialTick 0.5 and duration 40 give 10.5 / 40 = 0.2625. The float partialTick
     * keeps the division from being an integer division.
     */
    float getMoveProgress(float partialTick) {
        return this.currentMove == null
                ? 0F
                : Mth.clamp((this.age - this.moveStartAge + partialTick) / this.currentMove.duration,
                0F, 1F);
    }

    /**
     * With no move running it returns the ZERO pose, so callers never need a null check.
     */
    PetEmote.PetPose getMovePose(float partialTick, float time, boolean animate) {
        return this.currentMove == null
                ? PetEmote.PetPose.ZERO
                : this.currentMove.pose(getMoveProgress(partialTick), time, animate);
    }

    /** Hurt stress amount, smoothed toward the threat state. */
    float getHurtLerp(float partialTick) {
        return Mth.lerp(partialTick, this.prevHurtAmount, this.hurtAmount);
    }

    /** Whether the pet is rendered (and spawns particles) this frame. */
    boolean shouldShow(PetDefinition pet) {
        // Flying pets are shown whenever follow is on. Ground pets also need onGround, which turns
        // false after the owner has been without ground for more than groundedTimeout ticks.
        return pet != null && this.owner.loadout.follow && (pet.flying() || this.onGround);
    }

    boolean isActive() {
        return this.active;
    }

    /** True while the world companion is drawn for this pet, so the layer does not draw it twice. */
    boolean isHidden(PetDefinition pet) {
        // Also requires active, which is false when follow is off, when a ground pet has lost the
        // ground, or when tick returned early.
        return shouldShow(pet) && isActive();
    }

    /** Render scale; a shown ground pet is drawn larger. */
    float getScale(PetDefinition pet) {
        // Example: species scale 0.5 and petSize 1.0 give 0.5 × 1.0 × 1.4 = 0.7 for a shown ground
        // pet, and 0.5 for a flying one.
        return pet.scale() * this.owner.loadout.petSize * (shouldShow(pet) && !pet.flying() ? groundPetScale : 1F);
    }

    /** Rendered body height in blocks. */
    float getBodyHeight(PetDefinition pet) {
        // Dividing by the species scale leaves the species height times petSize and the ground
        // factor. Example: height 0.6 and scale 0.5 with a shown ground pet give 0.6 × 0.7 / 0.5 =
        // 0.84.
        return pet.height() * getScale(pet) / pet.scale();
    }

    /** Interpolated follow position. */
    Vec3 getInterpolatedPos(float partialTick) {
        return new Vec3(
                Mth.lerp(partialTick, this.prevPosX, this.posX),
                Mth.lerp(partialTick, this.prevPosY, this.posY),
                Mth.lerp(partialTick, this.prevPosZ, this.posZ));
    }

    /** Current follow pose: x, y, z, yaw. */
    double[] getSavedPos() {
        // Holds the current-tick values without interpolation. The fourth entry is the facing yaw,
        // not bodyYaw.
        return new double[]{this.posX, this.posY, this.posZ, this.yaw};
    }

    /** Current walk cycle: phase, amount. */
    float[] getSavedAnim() {
        return new float[]{this.walkPhase, this.walkAmount};
    }

    /** True while this companion is in a leap. */
    boolean isLeaping() {
        return this.active && this.leaping;
    }

    /** True while a collision surface lies slightly above the pet's feet. */
    boolean hasGroundBelow() {
        // The probe starts 1.2 above the feet and reaches 1.2 down, so only surfaces between the
        // feet and 1.2 above them count. An inactive pet always gives false.
        Double ground = this.active ? findGroundHeight(this.level, this.posX, this.posY + 1.2, this.posZ, 1.2) : null;
        return ground != null && ground > this.posY + 0.05;
    }

    // --- Move selection ---

    /** All moves playable on a species: its own tricks, then the generic standard set. */
    static List<PetEmote> getAvailableMoves(PetDefinition pet) {
        // The species' tricks come first in their own order. Standard moves are appended when they
        // are not already present and allowedFor accepts the species' flying flag.
        List<PetEmote> moves = new ArrayList<>(pet.tricks());
        for (PetEmote move : PetEmote.STANDARD) {
            if (!moves.contains(move) && move.allowedFor(pet.flying())) {
                moves.add(move);
            }
        }
        return moves;
    }

    /** Every available move, filtered by the owner's loadout (no trick list = the species' own tricks). */
    static List<PetEmote> getFilteredMoves(PetDefinition pet, PetLoadout loadout) {
        // A null trick list means no filter, and only the species' own tricks are returned, not
        // the standard set. A non-null empty list filters everything out, so pickMove then returns
        // null.
        if (loadout.tricks == null) {
            return pet.tricks();
        }
        // The order follows getAvailableMoves, and toList gives an unmodifiable list.
        return getAvailableMoves(pet).stream()
                .filter(move -> loadout.tricks.contains(move.id()))
                .toList();
    }

    /**
     * Tries to start a move — either their favourite, or a pool-drawn one.
     */
    void tryStartMove() {
        PetDefinition pet = PetRegistry.getPet(this.owner.loadout.petType);
        // A running move is never interrupted.
        if (pet == null || this.currentMove != null) {
            return;
        }
        // The favourite is checked against every move available to the species, not against the
        // loadout filter. When it is valid, each call plays the favourite instead of a random
        // draw.
        PetEmote favorite = PetEmote.fromName(this.owner.loadout.favorite);
        if (favorite != null && getAvailableMoves(pet).contains(favorite)) {
            startMove(pet, favorite);
        } else {
            startMove(pet, pickMove(pet));
        }
    }

    /**
     * Draws uniformly from the filtered pool and redraws once if the draw repeats lastMove.
     * Example: pool [A, B] with last move A; a first draw of A is redrawn and can still give A
     * with a chance of one in two.
     */
    private PetEmote pickMove(PetDefinition pet) {
        List<PetEmote> moves = getFilteredMoves(pet, this.owner.loadout);
        if (moves.isEmpty()) {
            return null;
        }
        PetEmote move = moves.get(random.nextInt(moves.size()));
        if (move == this.lastMove && moves.size() > 1) {
            move = moves.get(random.nextInt(moves.size()));
        }
        return move;
    }

    /**
     * A null move, such as one from an empty pool, changes nothing, including nextMoveTime.
     * tickMoveState covers that case by pushing the timer itself.
     */
    void startMove(PetDefinition pet, PetEmote move) {
        if (move == null || pet == null) {
            return;
        }
        this.currentMove = move;
        this.lastMove = move;
        this.moveStartAge = this.age;
        // Recorded so tick can drop the move if the loadout switches species while it runs.
        this.companionId = pet.id();
        // Example: a 40-tick move sets the next automatic trick between 40 + 240 = 280 and 519
        // ticks after the start.
        this.nextMoveTime = this.age + move.duration + cooldownTicks + random.nextInt(240);
        // Cues for tick 0 are played here, because tickMoveState only plays cues for elapsed ticks
        // above 0.
        playMoveSounds(Minecraft.getInstance(), pet, move, 0);
        // Only the controller of the local player reports the trick to BackendClient.
        if (this.owner.localPlayer) {
            BackendClient.sendTrick(move);
        }
    }

    // --- Move effects ---

    /** The move's trick effect — the species entry wins, falling back to the move default. */
    private static PetDefinition.TrickEffect lookupEffect(PetDefinition pet, PetEmote move) {
        // A species entry keyed by the move overrides the move's own default effect.
        PetDefinition.TrickEffect effect = pet.effects().get(move);
        return effect != null ? effect : move.particles();
    }

    /**
     * A cue fires on the tick where round(at × duration) equals tick; for example at 0.5 and
     * duration 30 it fires on tick 15. Cues that round to the same tick all play. tick clears the
     * move when elapsed reaches duration, so a cue that rounds to duration or later never plays.
     */
    private void playMoveSounds(Minecraft minecraft, PetDefinition pet, PetEmote move, int tick) {
        PetDefinition.TrickEffect effect = lookupEffect(pet, move);
        if (effect == null || minecraft.level == null) {
            return;
        }
        // Required because the fallback anchor in getAnchorPos reads the player.
        if (this.owner.clientPlayer == null) {
            return;
        }
        for (PetDefinition.SoundEffect cue : effect.sounds()) {
            if (Math.round(cue.at() * move.duration) != tick) {
                continue;
            }
            SoundEvent soundEvent = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.tryParse(cue.sound()));
            // A cue whose id gives no sound event is skipped.
            if (soundEvent != null) {
                double[] anchor = getAnchorPos(pet);
                // The last argument turns off the distance delay of playLocalSound, so the sound
                // starts on this tick.
                minecraft.level.playLocalSound(anchor[0], anchor[1], anchor[2], soundEvent, SoundSource.NEUTRAL, cue.volume(), cue.pitch(), false);
            }
        }
    }

    /**
     * Called on each tick of a running move with the elapsed tick count. The mode string of the
     * effect picks the spawn pattern, and any unknown mode falls to the default burst.
     */
    private void spawnMoveParticles(Minecraft minecraft, PetDefinition pet, PetEmote move, int tick) {
        PetDefinition.TrickEffect effect = lookupEffect(pet, move);
        if (effect == null || effect.particle() == null) {
            return;
        }
        if (!isVisibleToPlayer(minecraft, pet)) {
            return;
        }
        ParticleType<?> particleType = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.tryParse(effect.particle()));
        // Only particle types that are themselves ParticleOptions pass; types that need parameters
        // are skipped.
        if (!(particleType instanceof ParticleOptions options)) {
            return;
        }
        ClientLevel level = minecraft.level;
        // Spawn from where the pet body is.
        double[] anchor = getAnchorPos(pet);
        // Turns the yaw into a forward unit vector: yaw 0 gives (0, 1) along +Z, and yaw 90 gives
        // (-1, 0).
        double facing = anchor[3] * Mth.DEG_TO_RAD;
        double fx = -Math.sin(facing);
        double fz = Math.cos(facing);
        float size = getBodyHeight(pet);
        double chest = anchor[1] + size * halfFactor;
        switch (effect.mode()) {
            case "breath" -> {
                // No breath during the first 8 ticks or the last 5; with a 40-tick move it runs on
                // ticks 8 through 34.
                if (tick < 8 || tick > move.duration - 6) {
                    break;
                }
                // The mouth point sits 0.55 body heights forward and 0.8 body heights up.
                double mx = anchor[0] + fx * size * 0.55;
                double my = anchor[1] + size * 0.8;
                double mz = anchor[2] + fz * size * 0.55;
                for (int i = 0; i < 3; i++) {
                    double speed = breathSpeedBase + random.nextDouble() * breathSpeedRange;
                    level.addParticle(options, mx, my, mz,
                            fx * speed + random.nextGaussian() * 0.02,
                            random.nextGaussian() * 0.015,
                            fz * speed + random.nextGaussian() * 0.02);
                }
            }
            case "trail" -> {
                // One motionless particle at chest height every second tick.
                if (tick % 2 == 0) {
                    level.addParticle(options, anchor[0], chest, anchor[2], 0.0, 0.0, 0.0);
                }
            }
            case "blast" -> {
                // The apex falls at 78% of the duration, so a 50-tick move gives tick 39. Smoke
                // rises every third tick before the apex, the explosion and 14 species particles
                // fire on the apex, and nothing spawns after it.
                int apex = Math.round(move.duration * 0.78F);
                if (tick < apex && tick % 3 == 0) {
                    level.addParticle(ParticleTypes.SMOKE, anchor[0], anchor[1] + size, anchor[2], 0.0, 0.03, 0.0);
                } else if (tick == apex) {
                    level.addParticle(ParticleTypes.EXPLOSION, anchor[0], chest, anchor[2], 0.0, 0.0, 0.0);
                    for (int i = 0; i < 14; i++) {
                        level.addParticle(options,
                                anchor[0] + random.nextGaussian() * 0.15,
                                chest + random.nextGaussian() * 0.15,
                                anchor[2] + random.nextGaussian() * 0.15,
                                random.nextGaussian() * 0.12,
                                Math.abs(random.nextGaussian()) * 0.1,
                                random.nextGaussian() * 0.12);
                    }
                }
            }
            default -> {
                // A single burst of 8 particles at half the duration, using integer division, so a
                // 25-tick move bursts on tick 12.
                int burst = move.duration / 2;
                if (tick == burst) {
                    for (int i = 0; i < 8; i++) {
                        level.addParticle(options,
                                anchor[0] + random.nextGaussian() * 0.2,
                                chest + random.nextGaussian() * 0.2,
                                anchor[2] + random.nextGaussian() * 0.2,
                                random.nextGaussian() * 0.03, 0.05, random.nextGaussian() * 0.03);
                    }
                }
            }
        }
    }

    /** Whether effects around the pet can be seen: the pet is shown, or the camera is not first person. */
    boolean isVisibleToPlayer(Minecraft minecraft, PetDefinition pet) {
        // In a third-person view, effects spawn at the fallback anchor beside the player even when
        // the pet itself is not shown.
        return shouldShow(pet) || !minecraft.options.getCameraType().isFirstPerson();
    }

    /**
     * Where the pet body sits this frame: x, y, z, body yaw.
     * Falls back to a spot beside the player when the pet is not shown or not active.
     */
    double[] getAnchorPos(PetDefinition pet) {
        // Fallback: 0.62 blocks to one side along the body's sideways axis at chest height. At
        // body yaw 0, cos is 1, so the offset lies along X. This branch reads clientPlayer, so
        // callers reach it only after checking the player is present.
        if (!shouldShow(pet) || !this.active) {
            AbstractClientPlayer player = this.owner.clientPlayer;
            float bodyYaw = player.yBodyRot;
            double yawRad = bodyYaw * Mth.DEG_TO_RAD;
            double side = this.owner.loadout.leftSide ? 0.62 : -0.62;
            return new double[]{
                    player.getX() + Math.cos(yawRad) * side,
                    player.getY() + player.getBbHeight() * chestRatio,
                    player.getZ() + Math.sin(yawRad) * side,
                    bodyYaw};
        }
        // The active, shown pet's own position and facing for the current tick, without
        // interpolation.
        double[] saved = getSavedPos();
        return new double[]{saved[0], saved[1], saved[2], saved[3]};
    }

    void tick(Minecraft minecraft) {
        // The age always advances, even when the rest of the tick is skipped, so move timing and
        // the cooldown keep running.
        this.age++;
        AbstractClientPlayer player = this.owner.clientPlayer;

        PetDefinition pet = PetRegistry.getPet(this.owner.loadout.petType);

        // The && binds tighter than the ||. A missing species clears the move, and so does a
        // running move whose species no longer matches.
        if (pet == null || this.currentMove != null && !pet.id().equals(this.companionId)) {
            this.currentMove = null;
        }
        // A move started at age 100 with duration 40 is cleared at age 140, so elapsed never
        // reaches the duration in tickMoveState.
        if (this.currentMove != null && this.age - this.moveStartAge >= this.currentMove.duration) {
            this.currentMove = null;
        }

        // Saved before the early return so interpolation always has a previous value. When the
        // tick bails out, the stress drops straight to 0.
        this.prevHurtAmount = this.hurtAmount;
        if (pet == null || player == null || minecraft.level == null) {
            this.active = false;
            this.hurtAmount = 0F;
            return;
        }
        // Order matters: stress is updated before the move state reads it, and both come before
        // the follow step that uses them.
        tickHurtParticles(minecraft, player, pet);
        tickMoveState(minecraft, pet);
        updateFollow(minecraft, player, pet);
    }

    /**
     * Threatened means alive, at or below lowHealthThreshold, and neither creative nor spectator.
     */
    private void tickHurtParticles(Minecraft minecraft, AbstractClientPlayer player, PetDefinition pet) {
        boolean threatened = player.isAlive()
                && player.getHealth() <= lowHealthThreshold
                && !player.isCreative()
                && !player.isSpectator();
        // Moves 12% of the remaining gap each tick. Starting from 0 while threatened, it gives
        // 0.12 after one tick and 1 − 0.88⁴ ≈ 0.400 after four, which is just above the 0.4
        // particle threshold.
        this.hurtAmount += ((threatened ? 1F : 0F) - this.hurtAmount) * 0.12F;
        // Snaps to 0 so that the decay finishes exactly instead of approaching zero forever.
        if (this.hurtAmount < 0.01F && !threatened) {
            this.hurtAmount = 0F;
        }
        if (this.hurtAmount > 0.4F && isVisibleToPlayer(minecraft, pet) && !player.isInvisible()) {
            // Particles above the pet's head.
            double[] anchor = getAnchorPos(pet);
            double facing = anchor[3] * Mth.DEG_TO_RAD;
            float size = getBodyHeight(pet);
            // The head point sits 0.25 body heights forward of the anchor.
            double headX = anchor[0] - Math.sin(facing) * size * 0.25;
            double headZ = anchor[2] + Math.cos(facing) * size * 0.25;
            // The particles sit 0.45 above the top of the body.
            double crown = anchor[1] + size + 0.45;
            // Grey dust every third tick and falling water every fifth.
            if (this.age % 3 == 0) {
                minecraft.level.addParticle(
                        new DustParticleOptions(ARGB.color(126, 136, 156), 1.3F),
                        headX + random.nextGaussian() * 0.16,
                        crown + random.nextGaussian() * 0.04,
                        headZ + random.nextGaussian() * 0.16,
                        0.0, 0.0, 0.0);
            }
            if (this.age % 5 == 0) {
                minecraft.level.addParticle(
                        ParticleTypes.FALLING_WATER,
                        headX + random.nextGaussian() * 0.14,
                        crown - 0.1,
                        headZ + random.nextGaussian() * 0.14,
                        0.0, 0.0, 0.0);
            }
        }
    }

    private void tickMoveState(Minecraft minecraft, PetDefinition pet) {
        // Auto tricks run only for the local player and only while no screen is open
        if (this.currentMove == null
                && this.owner.localPlayer
                && this.owner.loadout.autoTricks
                && this.age >= this.nextMoveTime
                && minecraft.gui.screen() == null) {
            // At a stress of 0.3 or more no trick starts, but the timer below is still pushed
            // back.
            if (this.hurtAmount < 0.3F) {
                startMove(pet, pickMove(pet));
            }
            // The max keeps the later time that startMove set. When nothing started, for example
            // from high stress or an empty pool, the next check waits at least cooldownTicks: at
            // age 500 it becomes 740.
            this.nextMoveTime = Math.max(this.nextMoveTime, this.age + cooldownTicks);
        }

        // Ambient particle effect of the species.
        PetDefinition.AmbientEffect ambient = pet.ambient();
        // every() must be positive, or the modulo throws.
        if (ambient != null && this.age % ambient.every() == 0 && isVisibleToPlayer(minecraft, pet)) {
            ParticleType<?> particleType = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.tryParse(ambient.particle()));
            if (particleType instanceof ParticleOptions options) {
                double[] anchor = getAnchorPos(pet);
                // Spawn points higher than 0.9 body heights get a tight 0.03 spread; lower ones
                // use particleJitter.
                double spread = ambient.height() > 0.9F ? 0.03 : particleJitter;
                minecraft.level.addParticle(options,
                        anchor[0] + random.nextGaussian() * spread,
                        anchor[1] + getBodyHeight(pet) * ambient.height(),
                        anchor[2] + random.nextGaussian() * spread,
                        random.nextGaussian() * 0.01, 0.02, random.nextGaussian() * 0.01);
            }
        }

        // Sounds and particles of the running move
        if (this.currentMove != null) {
            int elapsed = this.age - this.moveStartAge;
            // Cues for tick 0 are played by startMove, so only later ticks are cued here.
            // Particles run on every elapsed tick.
            if (elapsed > 0) {
                playMoveSounds(minecraft, pet, this.currentMove, elapsed);
            }
            spawnMoveParticles(minecraft, pet, this.currentMove, elapsed);
        }
    }

    /**
     * Moves the pet one tick toward a point derived from the owner's heading. It snaps into place
     * on the first active tick, on a level change or when out of range.
     */
    private void updateFollow(Minecraft minecraft, AbstractClientPlayer player, PetDefinition pet) {
        if (!this.owner.loadout.follow) {
            this.active = false;
            return;
        }

        // Ground pets hide once the owner has been off the ground for a while
        if (!pet.flying()) {
            // Ground counts as below the owner when they are not flying in creative (checked only
            // for the local player), not gliding, and a collision top lies within 3 blocks below a
            // point 0.5 above their feet.
            boolean groundBelow = !(player instanceof LocalPlayer localPlayer && localPlayer.getAbilities().flying)
                    && !player.isFallFlying()
                    && findGroundHeight(minecraft.level, player.getX(), player.getY() + 0.5, player.getZ(), 3.0) != null;
            // Gives hysteresis: the pet hides only after more than 20 ground-less ticks in a row,
            // and the first tick with ground shows it again.
            this.airTicks = groundBelow ? 0 : this.airTicks + 1;
            if (groundBelow) {
                this.onGround = true;
            } else if (this.airTicks > groundedTimeout) {
                this.onGround = false;
            }
            if (!this.onGround) {
                this.active = false;
                // Returns before lastPlayer and tickCount are updated. Because active is false,
                // the next active tick snaps the pet onto its target.
                return;
            }
        }

        this.tickCount++;
        // The owner's horizontal movement since the previous follow tick.
        double dx = player.getX() - this.lastPlayerX;
        double dz = player.getZ() - this.lastPlayerZ;
        this.lastPlayerX = player.getX();
        this.lastPlayerZ = player.getZ();
        if (dx * dx + dz * dz > 0.05 * 0.05) {    // ~5 cm/tick
            // The turn is limited to 15 degrees per tick. atan2(-dx, dz) makes movement along +Z
            // yaw 0.
            this.bodyYaw = Mth.approachDegrees(this.bodyYaw,
                    (float) (Mth.atan2(-dx, dz) * Mth.RAD_TO_DEG), 15.0F);
        }

        float yawRad = this.bodyYaw * Mth.DEG_TO_RAD;
        // Left or right side in the owner's frame of reference
        double side = this.owner.loadout.leftSide ? -unit : unit;
        double forward;
        double right;
        double hover = 0.0;
        if (pet.flying()) {
            // Drift sideways, in depth and in height around the trailing spot
            right = side * (unit + Mth.sin((float) this.tickCount * 0.035F) * halfFactor);
            // Forward distance ranges from 0.55 to 1.25, and hover from −0.05 to 0.35.
            forward = 0.9 + Mth.sin((float) this.tickCount * 0.05F) * 0.35;
            hover = 0.15 + Mth.sin((float) this.tickCount * 0.07F) * 0.2;
            if (this.currentMove != null) {
                // The running move shifts the target point
                double[] offset = this.currentMove.positionOffset(getMoveProgress(0F));
                right += offset[0] * side;
                hover += offset[1];
                forward -= offset[2];
            }
            // Full stress lowers the flying point by hurtSink.
            hover -= this.hurtAmount * hurtSink;
        } else {
            right = lateralFactor * side;
            forward = followDistance;
        }
        // With yaw 0 and side +1, a ground pet's target is x − 0.70, z − 1.30: behind the owner's
        // movement and offset along −X.
        double targetX = player.getX() + (double) Mth.sin(yawRad) * forward - (double) Mth.cos(yawRad) * right;
        double targetZ = player.getZ() - (double) Mth.cos(yawRad) * forward - (double) Mth.sin(yawRad) * right;
        // Target height is 0.8 of the owner's height plus hover. Ground pets only use it for the
        // range check; their height comes from the ground probes.
        double targetY = player.getY() + player.getBbHeight() * 0.8 + hover;

        double toX = targetX - this.posX;
        double toZ = targetZ - this.posZ;
        double toY = targetY - this.posY;
        double horizontalDistance = Math.sqrt(toX * toX + toZ * toZ);

        double maxRange = pet.flying() ? flyingMaxRange : groundMaxRange;
        // Snap conditions: not yet active, level changed, or target beyond maxRange horizontally
        // or vertically.
        if (!this.active || this.level != minecraft.level || horizontalDistance > maxRange || Math.abs(toY) > maxRange) {
            this.active = true;
            this.level = minecraft.level;
            this.prevPosX = this.posX = targetX;
            this.prevPosZ = this.posZ = targetZ;
            if (pet.flying()) {
                this.prevPosY = this.posY = targetY;
            } else {
                // Ground pets start on the surface below the target
                Double groundY = findGroundHeight(minecraft.level, targetX, player.getY() + 1.0, targetZ, 4.0);
                this.prevPosY = this.posY = groundY != null ? groundY : player.getY();
            }
            this.bodyYaw = player.getYRot();
            this.prevYaw = this.yaw = player.getYRot();
            this.prevPitch = this.pitch = 0F;
            // Reset leap and walk state
            this.leapStride = 0.0;
            this.verticalVelocity = 0.0;
            this.speed = 0.0;
            this.leaping = false;
            this.idleTicks = 0;
            this.prevWalkAmount = this.walkAmount = 0F;
            this.prevLeapBlend = this.leapBlend = 0F;
            // The walk phase is kept, but its previous value is synced so interpolation does not
            // jump.
            this.prevWalkPhase = this.walkPhase;
            // Re-seeded so the next tick's dx and dz do not include the snap.
            this.lastPlayerX = player.getX();
            this.lastPlayerZ = player.getZ();
            // No movement on the snap tick.
            return;
        }

        // Previous values are copied before any change so render can interpolate across this tick.
        this.prevPosX = this.posX;
        this.prevPosY = this.posY;
        this.prevPosZ = this.posZ;
        this.prevYaw = this.yaw;
        this.prevPitch = this.pitch;
        this.prevWalkAmount = this.walkAmount;
        this.prevWalkPhase = this.walkPhase;
        this.prevLeapBlend = this.leapBlend;

        double stepX;
        double stepZ;

        if (pet.flying()) {
            // Spring toward the target point
            double gain = Mth.clamp(
                    0.08 + Math.sqrt(horizontalDistance * horizontalDistance + toY * toY) * 0.06,
                    0.08, 0.5);
            stepX = toX * gain;
            stepZ = toZ * gain;
            this.posX += stepX;
            this.posY += toY * gain;
            this.posZ += stepZ;
            // Pitch follows climb and horizontal speed
            float sweep = (float) Mth.clamp(Math.sqrt(stepX * stepX + stepZ * stepZ) * 90.0, 0.0, 30.0);
            // A rise in the target gives a negative term: toY 1 with gain 0.2 gives −16 before the
            // sweep is added.
            float targetPitch = (float) (-toY * gain * 80.0) + sweep;
            // Eases 20% toward the target pitch per tick, kept between −25 and 35.
            this.pitch = Mth.clamp(
                    this.pitch + (targetPitch - this.pitch) * 0.20F,
                    -25.0F, 35.0F);
        } else {
            // Walk toward the target, speeding up and slowing down gradually
            double travel = Math.max(0.0, horizontalDistance - 0.12);
            // Cruise speed is the smallest of 0.5, half the travel and √(0.09 × travel). Travel 1
            // gives 0.3; travel 0.1 gives 0.05.
            double cruise = Math.min(0.5, Math.min(travel * 0.5, Math.sqrt(0.18 * 0.5 * travel)));
            // Speeds up by at most 0.06 and slows by at most 0.0675 per tick, and never exceeds
            // the remaining travel, so it cannot overshoot.
            this.speed = Mth.clamp(this.speed + Mth.clamp(cruise - this.speed, -0.135 / 2.0, 0.06), 0.0, travel);
            // Unit direction to the target, or zero when the pet is already on it.
            double directionX = horizontalDistance > 0.0001 ? toX / horizontalDistance : 0.0;
            double directionZ = horizontalDistance > 0.0001 ? toZ / horizontalDistance : 0.0;
            // Skipped while airborne. floorY never drops below the current height.
            Double groundY = this.leaping ? null
                    : findGroundHeight(minecraft.level, this.posX, this.posY + 1.2, this.posZ, 4.0);
            double floorY = groundY != null ? Math.max(this.posY, groundY) : this.posY;
            // Check whether to leap onto an obstacle ahead
            if (!this.leaping && this.speed > 0.0) {
                checkLeapTarget(minecraft.level, directionX, directionZ, floorY, travel,
                        Math.max(0.0, dx * directionX + dz * directionZ));
            }
            // Only real leaps carry a stride and a locked direction. Falls have a stride of 0 and
            // keep the walk speed toward the target.
            boolean airborne = this.leaping && this.leapStride > 0.0;
            double stride = airborne ? Math.max(this.speed, this.leapStride) : this.speed;
            double stepDirectionX = airborne ? this.leapDirX : directionX;
            double stepDirectionZ = airborne ? this.leapDirZ : directionZ;
            stepX = stepDirectionX * stride;
            stepZ = stepDirectionZ * stride;
            Double clearY = findClearGroundHeight(minecraft.level,
                    this.posX + stepX, floorY + clearanceHeight, this.posZ + stepZ);
            // Blocked when the next column's clear ground is more than 0.6 above the floor (or 0.1
            // above the pet in the air). Example: floor 64 and a full block top at 65 gives 65 >
            // 64.6, which blocks; a slab top at 64.5 can be walked onto. A null column never
            // blocks.
            if (clearY != null && clearY > (this.leaping ? this.posY + 0.1 : floorY + stepHeight)) {
                // Blocked ahead: stop
                stepX = stepZ = 0.0;
                if (!this.leaping) {
                    // A blocked walk loses its speed. A leap keeps its speed and only loses this
                    // tick's horizontal step.
                    this.speed = 0.0;
                }
            }
            this.posX += stepX;
            this.posZ += stepZ;
            if (this.leaping) {
                Double landY = findGroundHeight(minecraft.level, this.posX, this.posY + 0.01, this.posZ, 4.0);
                // Rises by the velocity minus a half-step of 0.04, then loses 0.08 of velocity,
                // down to −1. Example: velocity 0.5 gives +0.46 this tick and 0.42 next.
                double nextY = this.posY + this.verticalVelocity - 0.04;
                this.verticalVelocity = Math.max(this.verticalVelocity - 0.08, -1.0);
                // Lands only while descending, once the next height would reach ground found
                // within 4 blocks below.
                if (this.verticalVelocity < 0.0 && landY != null && nextY <= landY) {
                    this.posY = landY;
                    this.leaping = false;
                    this.leapStride = 0.0;
                    this.verticalVelocity = 0.0;
                } else {
                    this.posY = nextY;
                }
            } else {
                // Follow the ground: step up or down, fall off deeper drops
                Double lowGroundY = findGroundHeight(minecraft.level, this.posX, this.posY + 1.2, this.posZ, 4.0);
                // With no ground found, the owner's height is used.
                double nextY = lowGroundY != null ? lowGroundY : player.getY();
                if (nextY >= this.posY) {
                    // Climbs at least 0.25 or 60% of the gap per tick, without passing the ground.
                    // A 0.5 gap gives a 0.3 climb.
                    this.posY = Math.min(nextY, this.posY + Math.max(0.25, (nextY - this.posY) * 0.6));
                } else if (this.posY - nextY <= stepHeight) {
                    // Drops of up to stepHeight are walked down at 0.25 per tick.
                    this.posY = Math.max(nextY, this.posY - 0.25);
                } else {
                    // Drop too deep: fall
                    this.leaping = true;
                    this.leapStride = 0.0;
                    this.verticalVelocity = 0.0;
                }
            }
            // Moves halfway toward the leap state each tick.
            this.leapBlend += ((this.leaping ? 1F : 0F) - this.leapBlend) * 0.5F;
            // Gait is the speed relative to 0.2. walkAmount eases 30% toward 1.5 × gait, clamped
            // to 1, so speeds of about 0.133 and above reach full.
            float gait = this.leaping ? 0F : (float) this.speed / 0.2F;
            this.walkAmount += (Mth.clamp(gait * 1.5F, 0.0F, 1.0F) - this.walkAmount) * 0.3F;
            if (this.walkAmount > 0.01F) {
                // Legs move slower when hurt
                this.walkPhase += (0.4F + 0.34F * Math.min(gait, 2.0F)) * (1F - 0.25F * this.hurtAmount);
                if (this.walkPhase > 6.2831855F) {
                    this.walkPhase -= 6.2831855F;
                    // The previous phase is shifted by the same amount so interpolation does not
                    // spin backward across the wrap.
                    this.prevWalkPhase -= 6.2831855F;
                }
            }
            // Counts the ticks spent at speed 0.03 or below.
            this.idleTicks = this.speed > 0.03 ? 0 : this.idleTicks + 1;
            // Pitch follows vertical speed while leaping
            this.pitch += ((this.leaping ? (float) Mth.clamp(this.verticalVelocity * 45.0, -18.0, 18.0) : 0.0F) - this.pitch) * 0.5F;
        }

        // Face the direction of travel, or the owner when standing
        float yawToPlayer = (float) (Mth.atan2(-(player.getX() - this.posX), player.getZ() - this.posZ) * Mth.RAD_TO_DEG);
        float stepYaw = (float) (Mth.atan2(-stepX, stepZ) * Mth.RAD_TO_DEG);
        if (pet.flying()) {
            double stepLength = Math.sqrt(stepX * stepX + stepZ * stepZ);
            // FIRE and ROAR face the owner's look direction. Otherwise the pet faces its step when
            // it moves more than 0.06 per tick, and the owner when it moves less, turning up to 12
            // degrees per tick.
            float facing = this.currentMove == PetEmote.FIRE || this.currentMove == PetEmote.ROAR ? player.getYRot()
                    : stepLength > 0.06 ? stepYaw : yawToPlayer;
            this.yaw = Mth.approachDegrees(this.yaw, facing, 12.0F);
        } else {
            // When the pet has walked this tick it faces its step. For 1 to 10 idle ticks it keeps
            // its yaw, and after that it turns toward the owner.
            boolean bracing = this.idleTicks == 0 && stepX * stepX + stepZ * stepZ > 1.0e-6;
            float facing = this.currentMove == PetEmote.FIRE || this.currentMove == PetEmote.ROAR ? player.getYRot()
                    : bracing ? stepYaw : this.idleTicks > 10 ? yawToPlayer : this.yaw;
            // Turns 35% of the wrapped difference, up to 25 degrees per tick; a 100-degree gap
            // gives 35, clamped to 25.
            this.yaw = Mth.wrapDegrees(this.yaw
                    + Mth.clamp(Mth.wrapDegrees(facing - this.yaw) * 0.35F, -25.0F, 25.0F));
        }
    }

    /**
     * Scans ahead for the first obstacle too high to step onto and starts a leap
     * when the jump arc can reach it in time.
     */
    private void checkLeapTarget(ClientLevel level, double dirX, double dirZ,
                                 double floorY, double travel, double ownerSpeed) {
        // Reach grows with speed, 5.5 × speed + 0.65, up to 3.5 blocks, and is sampled every 0.2
        // blocks.
        double reach = Math.min(this.speed * 5.5 + 0.45 + 0.2, 3.5);
        double rampY = floorY;
        for (double s = 0.2; s <= reach; s += 0.2) {
            Double colY = findClearGroundHeight(level, this.posX + dirX * s, floorY + clearanceHeight, this.posZ + dirZ * s);
            // A column with no clear ground is skipped.
            if (colY == null) {
                continue;
            }
            // A sample is walkable when it lies within stepHeight of the previous walkable sample
            // or of the floor, so a run of single steps reads as a ramp and never triggers a leap.
            if (colY <= rampY + stepHeight || colY <= floorY + stepHeight) {
                rampY = colY;
                continue;
            }
            double rise = colY - this.posY;
            // Chosen so that, with 0.08 gravity per tick, the apex vy² / 0.16 lands 0.25 above the
            // obstacle. A rise of 1 gives vy = √0.2 ≈ 0.447.
            double vy = Math.sqrt(0.16 * (rise + 0.25));
            double sqrt = Math.sqrt(vy * vy - 0.16 * rise);
            // Roots of 0.04t² − vy·t + rise = 0: the ticks at which the arc passes obstacle height
            // going up and coming down. A rise of 1 gives about 3.09 and 8.09.
            double tRise = (vy - sqrt) / 0.08;
            double tFall = (vy + sqrt) / 0.08;
            // Leaps only if the obstacle is no farther than the walk covers by tRise plus 0.45,
            // and if the target plus the owner's progress lies at least 0.35 past it. The stride
            // spreads s + 0.35 over tFall: with s 0.6, 0.95 / 8.09 ≈ 0.117 per tick.
            if (s <= this.speed * tRise + 0.45 && travel + ownerSpeed * tFall >= s + 0.35) {
                this.leaping = true;
                this.verticalVelocity = vy;
                this.leapStride = (s + 0.35) / tFall;
                this.leapDirX = dirX;
                this.leapDirZ = dirZ;
            }
            // Stops at the first obstacle whether or not a leap started.
            return;
        }
    }

    /**
     * Downward scan for solid ground under a point: the first collision top found
     * within {@code reach} blocks at or below {@code probeY}, using the blocks' collision shapes.
     */
    private static Double findGroundHeight(ClientLevel level, double x, double probeY, double z, double reach) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only the single block column containing the point is scanned, top down, with both ends
        // included.
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        for (int y = Mth.floor(probeY); y >= Mth.floor(probeY - reach); y--) {
            pos.set(blockX, y, blockZ);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                // The shape's top at the point's position within the block. A non-finite result,
                // or a top above the probe, is skipped, so the scan goes on downward past shapes
                // that reach above probeY.
                double top = y + shape.max(Direction.Axis.Y, z - blockZ, x - blockX);
                if (Double.isFinite(top) && top <= probeY + 0.01) {
                    return top;
                }
            }
        }
        return null;
    }

    /**
     * Ground height when the stretch from {@code ground + 0.05} to {@code ground + stepHeight}
     * is free of solids — otherwise null.
     */
    private static Double findClearGroundHeight(ClientLevel level, double x, double probeY, double z) {
        // Searches 3.3 blocks below the probe.
        Double ground = findGroundHeight(level, x, probeY, z, 3.3);
        if (ground == null) {
            return null;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // Any solid overlapping the band from 0.05 to stepHeight above the ground gives null.
        // Example: ground 64.0 with a shape spanning 64.0 to 65.0 in the same column overlaps
        // 64.05 to 64.6.
        for (int y = Mth.floor(ground + 0.05); y <= Mth.floor(ground + stepHeight); y++) {
            pos.set(blockX, y, blockZ);
            VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
            if (!shape.isEmpty()
                    && y + shape.max(Direction.Axis.Y, z - blockZ, x - blockX) > ground + 0.05
                    && y + shape.min(Direction.Axis.Y, z - blockZ, x - blockX) < ground + stepHeight) {
                return null;
            }
        }
        return ground;
    }

    // --- Rendering ---

    /** Pack light for the pet; falls back to the player when the spot blocks all light (solid blocks, deep water). */
    static int getLightCoords(ClientLevel level, AbstractClientPlayer player, double x, double y, double z, float sizeBlocks) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Probes at 0.3 above the feet, at 60% of the body height and 0.2 above the top; the first
        // spot that dampens light by less than 15 supplies the light.
        double[] probes = {0.3, sizeBlocks * 0.6, sizeBlocks + 0.2};
        for (double probe : probes) {
            pos.set(x, y + probe, z);
            if (level.getBlockState(pos).getLightDampening() < 15) {
                return LightCoordsUtil.pack(
                        level.getBrightness(LightLayer.BLOCK, pos),
                        level.getBrightness(LightLayer.SKY, pos));
            }
        }
        // Falls back to the light at the player's eyes.
        pos.set(player.getX(), player.getEyeY(), player.getZ());
        return LightCoordsUtil.pack(
                level.getBrightness(LightLayer.BLOCK, pos),
                level.getBrightness(LightLayer.SKY, pos));
    }

    void render(LevelRenderContext worldRenderContext, Minecraft minecraft, float partialTick) {
        AbstractClientPlayer player = this.owner.clientPlayer;
        PetDefinition pet = PetRegistry.getPet(this.owner.loadout.petType);
        // Drawn only while active and shown, with a player present who is neither spectating nor
        // invisible.
        if (!this.active || player == null || !shouldShow(pet) || player.isSpectator() || player.isInvisible()) {
            return;
        }

        CreatureModel model = PetRegistry.getModel(pet);
        if (model == null) {
            return;
        }

        double x = Mth.lerp(partialTick, this.prevPosX, this.posX);
        double y = Mth.lerp(partialTick, this.prevPosY, this.posY);
        double z = Mth.lerp(partialTick, this.prevPosZ, this.posZ);
        // Drawing is relative to the camera, so the camera position is subtracted from the world
        // position.
        Vec3 cameraPos = worldRenderContext.levelState().cameraRenderState.pos;

        float size = getBodyHeight(pet);
        // Glowing species use a fixed light value instead of the sampled one.
        int light = pet.glow() ? 0xF000F0 : getLightCoords(minecraft.level, player, x, y, z, size);

        PoseStack poseStack = worldRenderContext.poseStack();
        // The outer push carries only the translation, which the name tag reuses. The inner push
        // adds rotations and scale for the model and hat.
        poseStack.pushPose();
        poseStack.translate(x - cameraPos.x(), y - cameraPos.y(), z - cameraPos.z());

        poseStack.pushPose();
        // rotLerp interpolates across the ±180 wrap. The 180 offset turns the model to face along
        // the yaw.
        poseStack.mulPose(Axis.YP.rotationDegrees(180F - Mth.rotLerp(partialTick, this.prevYaw, this.yaw)));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, this.prevPitch, this.pitch)));
        PetEmote.PetPose pose = getMovePose(partialTick, this.tickCount + partialTick, true);
        float modelScale = getScale(pet);
        float half = size * 0.5F;
        // Shifting up by half the body before the pose rotations and back afterward makes them
        // pivot around the body centre, lifted by the hop.
        poseStack.translate(0.0F, pose.hop() + half, 0.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(pose.yaw()));
        poseStack.mulPose(Axis.XP.rotationDegrees(pose.pitch()));
        poseStack.mulPose(Axis.ZP.rotationDegrees(pose.roll()));
        poseStack.translate(0.0F, -half, 0.0F);
        poseStack.scale(modelScale, modelScale, modelScale);
        // The flip and offset used for vanilla entity models, which are built upside down around a
        // 1.5-block origin.
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);

        CreatureModel.AnimState state = CreatureModel.AnimState.create(this, this.tickCount + partialTick, partialTick);
        state.walkAmount = Mth.lerp(partialTick, this.prevWalkAmount, this.walkAmount);
        state.walkPhase = Mth.lerp(partialTick, this.prevWalkPhase, this.walkPhase);
        // Leap pose, for ground pets only
        state.standAmount = pet.flying() ? 0.0F : Mth.lerp(partialTick, this.prevLeapBlend, this.leapBlend);

        // The texture is recoloured with the loadout's two pet colours. The overlay comes from the
        // animation state and the tint from the hurt stress.
        worldRenderContext.submitNodeCollector().submitModel(model, state, poseStack,
                model.renderType(CosmeticTextures.recolourPet(
                        pet, this.owner, this.owner.loadout.petColor, this.owner.loadout.petColor2)),
                light, CreatureModel.hurtOverlay(state), getTintColor(partialTick),
                null, 0, null);

        // Drawn with the same pose and light before the inner pop, so the hat follows the model.
        PetModelRenderer.renderHat(worldRenderContext.submitNodeCollector(), poseStack, model, state, this.owner.loadout, this.owner, light, getTintColor(partialTick));
        poseStack.popPose();

        // The name shows only within 7 blocks of the camera (7² = 49) and while SpeechAnnouncer
        // has no message. It uses the outer pose, so the tag ignores the body rotation.
        if (!this.owner.loadout.petName.isEmpty()
                && cameraPos.distanceToSqr(x, y, z) < 49.0
                && !SpeechAnnouncer.hasMessage()) {
            worldRenderContext.submitNodeCollector().submitNameTag(poseStack, new Vec3(0.0, size - 0.25, 0.0),
                    0, Component.literal(this.owner.loadout.petName), false,
                    0xF000F0, worldRenderContext.levelState().cameraRenderState);
        }

        poseStack.popPose();
    }

    /** Tint that shifts toward a pale blue-grey as the low-health stress rises. */
    int getTintColor(float partialTick) {
        // At full stress the blend factor is 0.45, so the tint never reaches the blue-grey
        // endpoint fully.
        float hit = getHurtLerp(partialTick) * 0.45F;
        return ARGB.srgbLerp(hit, 0xFFFFFFFF, 0xFF8FA3C8);
    }
}
