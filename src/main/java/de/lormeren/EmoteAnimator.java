package de.lormeren;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Pose;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/** Blends emote poses into the humanoid player model. */
public final class EmoteAnimator {
    private EmoteAnimator() {}

    /**
     * Both in ticks: fade-in ramps over the first 4 ticks of an emote, fade-out over 5 ticks after
     * a stop or before a timed emote ends.
     */
    private static final float FADE_IN_TIME  = 4.0F;
    private static final float FADE_OUT_TIME = 5.0F;

    // Reused pose scratch buffer to avoid per-frame allocations during animated rendering.
    private static final Emote.Pose2 POSE_BUFFER = new Emote.Pose2();

    // Reusable scratch for the rotation/offset in applyPose.
    private static final Matrix3f ROTATION = new Matrix3f();
    private static final Vector3f OFFSET   = new Vector3f();

    /** A fixed emote and animation time attached to a render state, e.g. for a preview. */
    record EmoteState(Emote emote, float time) {
    }

    /** Start {@code type} for a player; null, or re-selecting the running endless emote, stops it. */
    static void startEmote(PlayerCosmeticState state, Emote type) {
        // Re-selecting the same endless emote while it plays toggles it off; a timed one, or one
        // already fading out, restarts instead.
        if (type == null || (state.emote == type && state.emoteStopTick < 0 && type.isEndless())) {
            stopEmote(state);
            return;
        }
        state.emote = type;
        // animationTick anchors the animation time; activeSlot -1 marks playing, and any value >=
        // 0 is the tick fade-out began.
        state.emoteStartTick = state.tickCount;
        state.emoteStopTick = -1;
        if (state.localPlayer) BackendClient.sendEmote(type);
    }

    static void stopEmote(PlayerCosmeticState state) {
        // Only the first stop records a fade-out start, so repeated calls while fading do not
        // restart the fade.
        if (state.emote != null && state.emoteStopTick < 0) {
            state.emoteStopTick = state.tickCount;
            if (state.localPlayer) BackendClient.sendEmote(null);
        }
    }

    /** The emote a state should actually render right now, or null if nothing should. */
    static Emote currentEmote(PlayerCosmeticState state) {
        // Fading-out emotes still render in applyToModel but count as no current emote here.
        return state.emoteStopTick < 0 ? state.emote : null;
    }

    static void tickEmote(PlayerCosmeticState state) {
        Emote emote = state.emote;
        if (emote == null) return;

        if (state.emoteStopTick >= 0) {
            // Cleared once FADE_OUT_TIME ticks have passed since the stop, e.g. stopped at tick
            // 100, cleared at tick 105.
            if (state.tickCount - state.emoteStopTick >= FADE_OUT_TIME) state.emote = null;
            return;
        }

        // Timed emotes run for emote.durationTicks ticks, then end at once; applyToModel has already
        // faded them over the last FADE_OUT_TIME ticks.
        if (!emote.isEndless() && state.tickCount - state.emoteStartTick >= emote.durationTicks) {
            state.emote = null;
            return;
        }

        // Only the local player's own movement or pose cancels its emote here.
        if (state.clientPlayer != null && state.localPlayer) {
            AbstractClientPlayer player = state.clientPlayer;
            double dx = player.getX() - state.lastX;
            double dz = player.getZ() - state.lastZ;
            // 4.0E-4 is 0.02 blocks of horizontal travel since the last position squared; being
            // airborne also counts as moving.
            boolean moving = dx * dx + dz * dz > 4.0E-4D || !player.onGround();
            if (player.getPose() != Pose.STANDING
                    || player.isPassenger()
                    || player.isSpectator()
                    || (emote.stopsOnMove && moving)) {
                stopEmote(state);
            }
        }
    }

    /**
     * With edge1 < edge0 the ramp runs downward, which the timed fade-out relies on; equal edges
     * would divide by zero.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    public static void applyToModel(HumanoidModel<?> model, HumanoidRenderState state) {
        if (!(state instanceof AvatarRenderState avatarState)) return;
        // A preview's emote wins; otherwise use the player's tracked emote.
        EmoteState preview = avatarState.getData(EntityPreview.EMOTE_KEY);
        Emote emote;
        float animationTime;
        float blend;
        if (preview != null) {
            emote = preview.emote();
            animationTime = preview.time();
            blend = 1.0F;
        } else {
            PlayerCosmeticState cosmeticState = CosmeticRenderer.getDataByEntityId(avatarState.id);
            emote = cosmeticState == null ? null : cosmeticState.emote;
            if (emote == null) return;
            // The partial tick keeps fades and animation smooth between ticks.
            float totalTime = cosmeticState.tickCount
                    + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
            animationTime = totalTime - cosmeticState.emoteStartTick;
            blend = smoothstep(0.0F, FADE_IN_TIME, animationTime);
            if (cosmeticState.emoteStopTick >= 0) {
                blend *= 1.0F - smoothstep(0.0F, FADE_OUT_TIME, totalTime - cosmeticState.emoteStopTick);
            } else if (!emote.isEndless()) {
                // Reversed edges: 1 until durationTicks - 5 ticks, 0 at durationTicks. With 40, full at 35
                // and gone at 40.
                blend *= smoothstep(emote.durationTicks, emote.durationTicks - FADE_OUT_TIME, animationTime);
            }
        }
        // Below 0.001 the emote would not show, so the vanilla pose is left untouched.
        if (emote == null || blend <= 0.001F) return;

        // Shared buffer: reset so nothing from the previous model carries over; not usable from
        // more than one thread.
        POSE_BUFFER.reset();
        emote.applyPose(Math.max(0.0F, animationTime), POSE_BUFFER);
        applyPose(model, POSE_BUFFER, blend);
    }

    private static void applyPose(HumanoidModel<?> model, Emote.Pose2 pose, float blend) {
        float tilt = pose.headTilt * blend;
        float roll = pose.shoulderRoll * blend;
        float turn = pose.torsoTwist * blend;
        float rise = pose.hipHeight * blend;
        float lean = pose.kneeBend * blend;

        // Rotation order Z, Y, X; the body swings about a point 12 units below its pivot. At zero
        // rotation OFFSET is (0, -12, 0), giving bodyX = lean, bodyY = rise, depth = 0.
        ROTATION.identity().rotateZ(roll).rotateY(turn).rotateX(tilt);
        ROTATION.transform(OFFSET.set(0, -12, 0));
        float bodyX = lean + OFFSET.x;
        float bodyY = 12.0F + rise + OFFSET.y;
        float depth = OFFSET.z;

        model.body.x += bodyX;
        model.body.y += bodyY;
        model.body.z += depth;
        model.body.xRot += tilt;
        model.body.yRot += turn;
        model.body.zRot += roll;

        ModelPart head = model.head;
        head.x += bodyX; head.y += bodyY; head.z += depth;
        // headWeight * blend of 1 fully replaces the vanilla head rotation; 0 keeps it and only adds
        // the pose.
        float retain = 1.0F - pose.headWeight * blend;
        head.xRot = head.xRot * retain + pose.headPitch * blend + tilt;
        head.yRot = head.yRot * retain + pose.headYaw  * blend;
        head.zRot = head.zRot * retain + pose.headRoll * blend + roll;

        applyArm(model.rightArm, -5.0F, pose.leftArmSet * blend,  pose.leftArmX,  pose.leftArmY,  pose.leftArmZ,  pose.bodyLift * blend, lean, rise, turn, roll);
        applyArm(model.leftArm,   5.0F, pose.rightArmSet * blend, pose.rightArmX, pose.rightArmY, pose.rightArmZ, pose.bodyLift * blend, lean, rise, turn, roll);
        applyLeg(model.rightLeg,        pose.legsSet * blend, pose.leftLegX,  pose.leftLegY,  pose.leftLegZ,  lean, rise);
        applyLeg(model.leftLeg,         pose.legsSet * blend, pose.rightLegX, pose.rightLegY, pose.rightLegZ, lean, rise);
    }

    private static void applyArm(ModelPart arm, float side, float amount, float x, float y, float z,
                                 float lift, float lean, float rise, float turn, float roll) {
        // Reuses ROTATION as set in applyPose, so this must run after it. At zero rotation and
        // lift the offsets cancel, leaving arm.x += lean and arm.y += rise.
        ROTATION.transform(OFFSET.set(side, -10 - lift, 0));
        arm.x += lean + OFFSET.x - side;
        arm.y += 12 + rise + OFFSET.y - 2.0F;
        arm.z += OFFSET.z;
        // xRot blends toward an absolute angle; yRot and zRot also follow the body's turn and
        // roll.
        arm.xRot = Mth.lerp(amount, arm.xRot, x);
        arm.yRot = Mth.lerp(amount, arm.yRot, y) + turn;
        arm.zRot = Mth.lerp(amount, arm.zRot, z) + roll;
    }

    private static void applyLeg(ModelPart leg, float amount, float x, float y, float z,
                                 float lean, float rise) {
        leg.x += lean;
        leg.y += rise;
        leg.xRot = Mth.lerp(amount, leg.xRot, x);
        leg.yRot = Mth.lerp(amount, leg.yRot, y);
        // Leg roll follows lean: a lean of 1.2 adds 0.1 rad.
        leg.zRot = Mth.lerp(amount, leg.zRot, z) + lean / 12.0F;
    }
}
