package de.lormeren;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * Procedural wing motion of a player: updated once per tick and sampled
 * with interpolation per frame.
 */
final class WingAnimator {
    /** Until this {@link Util#getMillis()} time the wings beat at least at gust strength. */
    static long lastGustEnd;
    private static final float FLUTTER_BASE = 0.63F;
    /** Steady-phase radians per tick on the ground. */
    static final float PHASE_STEP = 0.31415927F;
    /** Extra fraction of {@link #PHASE_STEP} when fully airborne. */
    private static final float PHASE_BOOST = 0.35F;
    record WingPose(WingStyle style,
            float cycle, float power, float spread, float lift, float drag, float turn,
            float time, float flurry, float flurryCycle, float steady,
            float airBlend) {
        /** A pose of the style at the given time, without a live entity. */
        static WingPose ofStyle(WingStyle style, float time) {
            // Without an entity there is no tick history: cycle runs at 0.13 rad per time unit
            // times the rate, and steady at half of PHASE_STEP.
            return new WingPose(style, time * 0.13f * style.rate(), 0.5f, 0.9f,
                    0, 0, 0, time, 0, 0, time * PHASE_STEP * 0.5f % (float) (Math.PI * 2), -2f);
        }
    }

    private double flapPhase;
    private double prevFlapPhase;
    private float stroke = 0.14F;
    // Values from the previous tick are lerped in sampleFlight().
    private float power = 0.42F;
    private float prevPower = 0.42F;
    private float spread = 0.7F;
    private float prevSpread = 0.7F;
    private float lift;
    private float prevLift;
    /** Spring velocity of the lift pose: strikes overshoot and settle. */
    private float liftVelocity;

    private float drag;
    private float prevDrag;
    private float turn;
    private float prevTurn;
    private float yawSpeed;
    /** Burst target set on take-off and landing, and its smoothed value. */
    private float flurryBurst;
    private float flurry;
    private float prevFlurry;
    private double flurryPhase;
    private double prevFlurryPhase;
    /** Cycle phase that advances at a steady rate. */
    private double steadyPhase;
    private double prevSteadyPhase;
    /** Smoothed airborne 0/1; speeds up {@code steadyPhase} in flight. */
    private float airBlend;
    private float prevAirBlend;
    /** Ground state of the last tick and ticks spent airborne; the latter gates the landing burst. */
    private boolean wasOnGround = true;
    private int airTicks;
    private float prevBodyYaw;
    private double prevX;
    private double prevY;
    private double prevZ;
    private boolean initialized;

    void recordPosition(AbstractClientPlayer player) {
        // Previous values are saved before any update, so sampleFlight() interpolates between the last
        // two ticks.
        prevFlapPhase = flapPhase;
        prevPower = power;
        prevSpread = spread;
        prevLift = lift;
        prevDrag = drag;
        prevTurn = turn;
        prevFlurry = flurry;
        prevFlurryPhase = flurryPhase;
        prevSteadyPhase = steadyPhase;
        prevAirBlend = airBlend;
        double dx = player.getX() - prevX;
        double dy = player.getY() - prevY;
        double dz = player.getZ() - prevZ;
        float yawDelta = Mth.wrapDegrees(player.yBodyRot - prevBodyYaw);
        prevX = player.getX();
        prevY = player.getY();
        prevZ = player.getZ();
        prevBodyYaw = player.yBodyRot;
        // On the first tick or after a jump of more than 8 blocks (64 = 8²), movement counts as
        // zero, so teleports cause no speed or flurry spike.
        if (!initialized || dx * dx + dy * dy + dz * dz > 64.0) {
            initialized = true;
            dx = 0;
            dy = 0;
            dz = 0;
            yawDelta = 0;
        }
        float speed = (float) Math.sqrt(dx * dx + dz * dz);
        float verticalSpeed = (float) dy;
        boolean onGround = player.onGround();
        // Swimming, climbing and riding do not count as flying even off the ground.
        boolean flying = !onGround && !player.isInWater() && !player.onClimbable() && !player.isPassenger();
        boolean sneaking = player.isCrouching();
        // Crouching folds the wings; in the air they beat at full power.
        float powerTarget = sneaking ? 0.12f : flying ? 1.0f : Mth.clamp(0.42f + speed * 1.4f, 0.42f, 0.75f);
        float strokeTarget = flying ? 0.42f : 0.14f + Math.min(speed, 0.35f) * 0.45f;
        float spreadTarget = sneaking ? 0.2f : flying ? 1.0f : 0.7f + Math.min(speed, 0.3f) * 0.6f;
        // While a gust is active the wings beat at least this hard, unless crouching.
        if (Util.getMillis() < lastGustEnd && !sneaking) {
            powerTarget = Math.max(powerTarget, 0.65f);
            strokeTarget = Math.max(strokeTarget, 0.16f);
            spreadTarget = Math.max(spreadTarget, 0.92f);
        }
        // A burst on leaving the ground upwards, a smaller one on landing
        // after more than six airborne ticks; both decay.
        if (wasOnGround && !onGround && verticalSpeed > 0.15f) {
            flurryBurst = 1.0f;
        } else if (!wasOnGround && onGround && airTicks > 6) {
            flurryBurst = Math.max(flurryBurst, 0.25f);
        }
        // Updated after the landing test, so that test still sees the length of the flight that
        // just ended.
        airTicks = onGround ? 0 : airTicks + 1;
        wasOnGround = onGround;
        // A take-off burst of 1.0 falls to about 0.22 after ten ticks (0.86^10).
        flurryBurst *= 0.86f;
        flurry += (flurryBurst - flurry) * 0.30f;
        flurryPhase += FLUTTER_BASE;
        power += (powerTarget - power) * 0.20f;
        stroke += (strokeTarget - stroke) * 0.25f;
        spread += (spreadTarget - spread) * 0.15f;
        // Vertical speed in flight raises or lowers the wings, clamped.
        float liftTarget = flying ? Mth.clamp(-verticalSpeed * 1.4f, -0.45f, 0.8f) : 0.0f;
        // Damped spring: the velocity gains 18% of the error, then keeps 60% of itself, which
        // gives a small overshoot.
        liftVelocity = (liftVelocity + (liftTarget - lift) * 0.18f) * 0.6f;
        lift += liftVelocity;
        // Horizontal speed drags the wings back; turning banks them.
        drag += (Mth.clamp(speed * 1.3f, 0, 0.45f) - drag) * 0.20f;
        yawSpeed += (yawDelta - yawSpeed) * 0.30f;
        // yawSpeed is in degrees per tick; the ±0.3 bank limit is reached at about 16.7 degrees
        // per tick.
        turn += (Mth.clamp(yawSpeed * 0.018f, -0.3f, 0.3f) - turn) * 0.16f;
        flapPhase += stroke;
        airBlend += ((flying ? 1.0f : 0.0f) - airBlend) * 0.15f;
        // Steady cycle, faster in the air.
        steadyPhase += PHASE_STEP * (1.0f + PHASE_BOOST * airBlend);
    }

    WingPose sampleFlight(WingStyle style, float partialTicks, float time) {
        // Interpolation runs on the unwrapped, ever-growing phases. Wrapping first would make a
        // frame between ticks that straddle 2π sweep backwards.
        double cyclePhase = Mth.lerp(partialTicks, prevFlapPhase, flapPhase);
        // Wrap the phases so the float values keep their precision.
        final double cycle = (cyclePhase * style.rate()) % (Math.PI * 2.0);
        final double flurryCycle = Mth.lerp(partialTicks, prevFlurryPhase, flurryPhase) % (Math.PI * 2.0);
        return new WingPose(style, (float) cycle,
                Mth.lerp(partialTicks, prevPower, power),
                Mth.lerp(partialTicks, prevSpread, spread),
                Mth.lerp(partialTicks, prevLift, lift),
                Mth.lerp(partialTicks, prevDrag, drag),
                Mth.lerp(partialTicks, prevTurn, turn),
                time, Mth.lerp(partialTicks, prevFlurry, flurry),
                (float) flurryCycle, (float) ((Mth.lerp(partialTicks, prevSteadyPhase, steadyPhase)) % (Math.PI * 2.0)),
                Mth.lerp(partialTicks, prevAirBlend, airBlend));
    }
}
