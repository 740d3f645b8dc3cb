package de.lormeren;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

/**
 * Flag-in-the-wind: motion picks a wave speed and amplitude, which animate as eased
 * springs; the rendered bend is amplitude-scaled plus a droop term, clamped so the
 * cloth never folds back past its root.
 */
final class CapePhysics {
    private static final float BASE_PHASE_SPEED = 0.075f;
    private static final float WAVE_AMPLITUDE = 0.2f;
    private static final float SWAY_AMPLITUDE = 0.02f;
    /** Resting bend scale. */
    private static final float BASE_SCALE = 1f;

    private double phase;
    private double prevPhase;
    private float phaseSpeed = BASE_PHASE_SPEED;
    private float amplitude = BASE_SCALE;
    private float prevAmplitude = BASE_SCALE;
    private double lastX;
    private double lastY;
    private double lastZ;
    private boolean initialized;

    void recordPose(final AbstractClientPlayer player) {
        // Previous values are saved before updating so fillCapeState can interpolate between ticks by
        // alpha.
        prevPhase = phase;
        prevAmplitude = amplitude;

        double dx = player.getX() - lastX;
        double dy = player.getY() - lastY;
        double dz = player.getZ() - lastZ;
        lastX = player.getX();
        lastY = player.getY();
        lastZ = player.getZ();
        // Teleports/respawns: snap instead of flapping.
        if (!initialized || (dx * dx + dy * dy + dz * dz) > 64.0) {
            initialized = true;
            dx = dy = dz = 0;
        }

        final float speed = (float) Math.min(0.4, Math.sqrt(dx * dx + dz * dz));
        // Only falling counts: dy is negated and then clamped to the range 0 to 0.6.
        final float verticalSpeed = (float) Mth.clamp(-dy, 0.0, 0.6);
        final float targetSpeed = BASE_PHASE_SPEED + speed * 0.75f + verticalSpeed * 0.35f;
        // At both caps (speed 0.4, fall 0.6) the targets are 0.585 phase speed and 2.78 amplitude.
        final float targetAmplitude =
            BASE_SCALE + speed * 2.2f + verticalSpeed * 1.5f;

        // Eased spring convergence on speed and amplitude alike.
        phaseSpeed += (targetSpeed - phaseSpeed) * 0.1f;
        amplitude += (targetAmplitude - amplitude) * 0.1f;
        phase += phaseSpeed;
    }

    void fillCapeState(final CapeModel.CapeState state, final float alpha, final float droop, final float secondaryYaw) {
        final double animated = Mth.lerp(alpha, prevPhase, phase);
        // Wrapping to 2π keeps float precision as phase grows without bound, and the sines come
        // out the same.
        final float timePrimary = (float) (animated % (2.0 * Math.PI));
        final float timeSecondary = (float) ((animated * 1.9) % (2.0 * Math.PI));
        final float timeTwist = (float) ((animated * 0.6) % (2.0 * Math.PI));
        final float scale = Mth.lerp(alpha, prevAmplitude, amplitude);
        float previousX = 0f;
        for (int strip = 0; strip < CapeModel.STRIP_COUNT; strip++) {
            final float progress = (strip + 0.5f) / CapeModel.STRIP_COUNT;
            // A broad bend grows toward the free edge; fine ripples ride on top,
            // plus the droop term.
            final float bend = WAVE_AMPLITUDE * scale * (float) Math.pow(progress, 0.8);
            float bendX = droop * (0.55f + progress * 0.6f)
                + bend * 0.55f
                + bend * (Mth.sin(timePrimary - progress * 5f)
                    + 0.3f * Mth.sin(timeSecondary - progress * 8.5f + 1.3f));
            // Cap the tilt below a right angle.
            bendX = Math.min(bendX, 1.4f);
            // previousX never drops below 0. When this strip would carry it negative, asin picks
            // the angle whose sine is exactly -previousX, and min keeps asin's argument at most 1.
            if (previousX + 1f * Mth.sin(bendX) < 0f) {
                // Clamp so the accumulated offset never crosses back past the root.
                bendX = (float) -Math.asin(Math.min(1f, previousX / 1f));
            }
            previousX += 1f * Mth.sin(bendX);
            state.bendAngles[strip] = bendX;
            state.twistAngles[strip] =
                SWAY_AMPLITUDE * scale * progress * Mth.sin(timeTwist - progress * 2.5f + 2f);
        }
        state.rootYaw = secondaryYaw;
    }
}
