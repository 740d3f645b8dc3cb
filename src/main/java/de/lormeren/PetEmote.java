package de.lormeren;

import java.util.List;
import java.util.Locale;

import net.minecraft.util.Mth;

public enum PetEmote {
    FLIP(26),
    SPIN(20),
    HOP(22),
    BARREL_ROLL(24),
    WADDLE(56),
    ROAR(40),
    FIRE(50),
    WAVE(40),
    TAIL_WAG(40),
    LOOP(60),
    DASH(50),
    EAT(70),
    BACKFLIP(26),
    DANCE(64),
    NOD(30),
    SHAKE(30),
    CHEER(44),
    SIT(70),
    PLAY_DEAD(80),
    CHASE_TAIL(56),
    SNEEZE(26),
    BOOM(64);

    /** Regular tricks. */
    public static final List<PetEmote> STANDARD = List.of(
            HOP, SPIN, FLIP, BACKFLIP, DANCE, NOD, SHAKE, CHEER, SIT, PLAY_DEAD, CHASE_TAIL, SNEEZE);

    /** Stationary emotes (sit / lie down), refused by {@link #allowedFor} for a flying pet. */
    private static final List<PetEmote> STATIONARY = List.of(SIT, PLAY_DEAD);

    public final int duration;

    PetEmote(int duration) {
        this.duration = duration;
    }

    /**
     * Matching ignores case via Locale.ROOT, which avoids locale-specific upper-casing. Null or
     * unknown names return null instead of throwing. fromName(e.id()) returns e.
     */
    public static PetEmote fromName(String name) {
        try {
            return name == null ? null : PetEmote.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether this emote may be used; stationary emotes are refused for a flying pet. */
    public boolean allowedFor(boolean flying) {
        // With flying false every emote is allowed; with it true, SIT and PLAY_DEAD are
        // refused.
        return !flying || !STATIONARY.contains(this);
    }

    /** Pose offsets applied to a pet during a trick. */
    public record PetPose(float hop, float pitch, float yaw, float roll, float side) {
        public static final PetPose ZERO = new PetPose(0f, 0f, 0f, 0f, 0f);
    }

    /**
     * Ramps 0→1 over the first sixth of the trick and back down over the last sixth, and is 1 in
     * between, e.g. t = 0.1 gives 0.6. Values of t outside [0,1] clamp to 0.
     */
    public static float edgeFade(float t) {
        return Mth.clamp(Math.min(t, 1F - t) * 6F, 0F, 1F);
    }

    /**
     * A 0–1 arc that is non-zero only inside {@code [start, end]} — staggers trick beats across the timeline.
     */
    public static float pulse(float t, float start, float end) {
        // With strict bounds the endpoints return 0, and start == end always returns here, so the
        // division below never divides by zero. Example: pulse(0.45, 0.3, 0.6) = sin(π/2) = 1.
        if (t <= start || t >= end) {
            return 0F;
        }
        return Mth.sin((t - start) / (end - start) * Mth.PI);
    }

    /** Smoothstep: eases 0→1 with zero slope at both ends. */
    private static float smoothStep(float t) {
        // No clamp is applied, so t must already be in [0,1]. Example: smoothStep(0.5) = 0.5.
        return t * t * (3F - 2F * t);
    }

    /**
     * Trick transform at progress {@code t} ∈[0,1]. {@code time} is a continuous tick clock for the small
     * continuous gags ({@link #ROAR}, {@link #WAVE}, {@link #TAIL_WAG}, {@link #BOOM}).
     */
    public PetPose pose(float t, float time, boolean reverse) {
        PetPose p;
        // arc is 0 at both ends and peaks at 1 when t = 0.5, so hops land back at rest.
        float arc = Mth.sin(t * Mth.PI);
        float fade = edgeFade(t);
        switch (this) {
            case FLIP -> p = new PetPose(arc * 0.35F, -360F * smoothStep(t), 0F, 0F, 0F);
            case SPIN -> p = new PetPose(arc * 0.12F, 0F, 360F * smoothStep(t), 0F, 0F);
            case HOP -> {
                float bounce = Mth.abs(Mth.sin(t * Mth.PI * 2F)) * 0.28F * (1F - t * 0.3F);
                p = new PetPose(bounce, 0F, 0F, 0F, 0F);
            }
            case BARREL_ROLL -> p = new PetPose(arc * 0.1F, 0F, 0F, 360F * smoothStep(t), arc * 0.15F);
            case WADDLE -> p = new PetPose(Mth.abs(Mth.sin(t * Mth.PI * 8F)) * 0.03F * fade, 0F,
                    Mth.sin(t * Mth.PI * 4F) * 15F * fade, Mth.sin(t * Mth.PI * 8F) * 12F * fade,
                    Mth.sin(t * Mth.PI * 4F) * 0.12F * fade);
            case ROAR -> p = new PetPose(0.04F * fade, -12F * fade, Mth.sin(time * 2.2F) * 3F * fade, 0F, 0F);
            case FIRE -> p = new PetPose(0F, 6F * fade, 0F, 0F, 0F);
            case WAVE -> p = new PetPose(0.05F * fade, 0F, 0F, Mth.sin(time * 0.6F) * 6F * fade, 0F);
            case TAIL_WAG -> p = new PetPose(Mth.abs(Mth.sin(time * 0.5F)) * 0.04F * fade, 0F,
                    Mth.sin(time * 0.55F) * 8F * fade, 0F, 0F);
            // Reverse turns the loop at a constant rate (linear t) and drops the hop.
            case LOOP -> p = reverse ? new PetPose(0F, -360F * t, 0F, 0F, 0F)
                    : new PetPose(arc * 0.2F, -360F * smoothStep(t), 0F, 0F, 0F);
            case DASH -> p = reverse ? new PetPose(0F, 0F, 0F, Mth.cos(t * Mth.PI * 4F) * 35F * fade, 0F)
                    : new PetPose(0F, 0F, 0F, Mth.cos(t * Mth.PI * 4F) * 20F * fade, Mth.sin(t * Mth.PI * 4F) * 0.15F);
            // The final hop covers the last 15% of the trick, peaking at 0.12 when t = 0.925.
            case EAT -> p = new PetPose(t > 0.85F ? Mth.sin((t - 0.85F) / 0.15F * Mth.PI) * 0.12F : 0F,
                    pulse(t, 0.3F, 0.6F) * 14F, 0F, 0F, 0F);
            case BACKFLIP -> p = new PetPose(arc * 0.4F, 360F * smoothStep(t), 0F, 0F, 0F);
            case DANCE -> p = new PetPose(Mth.abs(Mth.sin(t * Mth.PI * 8F)) * 0.1F * fade, 0F,
                    Mth.sin(t * Mth.PI * 4F) * 25F * fade, Mth.sin(t * Mth.PI * 8F) * 13F * fade,
                    Mth.sin(t * Mth.PI * 4F) * 0.1F * fade);
            case NOD -> p = new PetPose(0F, Mth.sin(t * Mth.PI * 6F) * 7F * fade, 0F, 0F, 0F);
            case SHAKE -> p = new PetPose(0F, 0F, Mth.sin(t * Mth.PI * 8F) * 9F * fade, 0F, 0F);
            case CHEER -> p = new PetPose(Mth.abs(Mth.sin(t * Mth.PI * 3F)) * 0.3F * fade, -8F * fade, 0F, 0F, 0F);
            case SIT -> p = new PetPose(0.02F * fade, -20F * fade, 0F, 0F, 0F);
            // The roll reaches 180 degrees within the first seventh, holds, and returns to 0 over
            // the last seventh.
            case PLAY_DEAD -> p = new PetPose(pulse(t, 0F, 0.25F) * 0.12F, 0F, 0F,
                    180F * Mth.clamp(Math.min(t, 1F - t) * 7F, 0F, 1F), 0F);
            case CHASE_TAIL -> p = new PetPose(Mth.abs(Mth.sin(t * Mth.PI * 6F)) * 0.05F * fade, 0F,
                    720F * smoothStep(t), Mth.sin(t * Mth.PI * 2F) * 8F, 0F);
            // The two pulses overlap between 0.5 and 0.55, so the lean back blends into the
            // forward jerk.
            case SNEEZE -> p = new PetPose(pulse(t, 0.5F, 0.85F) * 0.08F,
                    -12F * pulse(t, 0F, 0.55F) + 22F * pulse(t, 0.5F, 0.85F), 0F, 0F, 0F);
            // Until BOOM_PEAK the roll shakes, and its amplitude grows linearly up to 5 degrees.
            // After that the only motion is a hop that starts at BOOM_SETTLE.
            case BOOM -> p = t < BOOM_PEAK
                    ? new PetPose(0F, 0F, 0F, Mth.sin(time * 2.8F) * 5F * t / BOOM_PEAK, 0F)
                    : new PetPose(pulse(t, BOOM_SETTLE, 1F) * 0.2F, 0F, 0F, 0F, 0F);
            // Reached only by a constant that has no case of its own.
            default -> p = PetPose.ZERO;
        }
        return p;
    }

    /** Progress at which {@link #BOOM}'s build-up ends. */
    public static final float BOOM_PEAK = 0.78F;
    private static final float BOOM_SETTLE = 0.87F;

    /** On/off flash factor during {@link #BOOM}'s build-up; zero from the peak on. */
    public static float boomFlash(float t) {
        if (t >= BOOM_PEAK) {
            return 0F;
        }
        // The phase grows with x², so the on/off beats speed up toward the peak. While on, the
        // factor rises from 0.3 to nearly 1, e.g. 0.65 at x = 0.5.
        float x = t / BOOM_PEAK;
        // Beats get faster as the build-up goes on.
        return Mth.sin(x * x * 46F) > 0F ? 0.3F + 0.7F * x : 0F;
    }

    /** Scale during {@link #BOOM}: swells up to the peak, is zero until settling, then pops back. */
    public static float squashScale(float t) {
        if (t < BOOM_PEAK) {
            float x = t / BOOM_PEAK;
            // Cubic growth plus small beats.
            return 1F + 0.07F * Math.max(0F, Mth.sin(x * x * 46F)) * x + 0.28F * x * x * x;
        }
        if (t < BOOM_SETTLE) {
            // Scale 0 from BOOM_PEAK to BOOM_SETTLE, so the pet is not drawn in that gap.
            return 0F;
        }
        // r runs from 0 to 1 over the settle. The clamped ramp reaches 1 at r ≈ 0.56, and the
        // bounce term overshoots to about 1.09 there. That term is 0 at r = 1, so the scale ends
        // at exactly 1.
        float r = (t - BOOM_SETTLE) / (1F - BOOM_SETTLE);
        return Mth.clamp(r * 1.8F, 0F, 1F) + 0.2F * Mth.sin(r * Mth.PI) * (1F - r);
    }

    /** Small body-offset tweens for the trick. */
    public double[] positionOffset(float t) {
        // Every call returns a fresh three-element array. All offsets are zero at t = 0 and t = 1.
        // LOOP's middle component peaks at 1.8 when t = 0.5.
        return switch (this) {
            case BARREL_ROLL -> new double[]{Math.sin(t * Math.PI * 2D) * 0.6D, 0D, 0D};
            case LOOP -> new double[]{0D, (1D - Math.cos(t * Math.PI * 2D)) * 0.9D, Math.sin(t * Math.PI * 2D) * 1.3D};
            case DASH -> new double[]{Math.sin(t * Math.PI * 4D) * 1.6D * edgeFade(t), 0D, 0D};
            default -> new double[]{0D, 0D, 0D};
        };
    }

    /** A trick's particle effect and sounds, or null when it has none. */
    public PetDefinition.TrickEffect particles() {
        // Callers must handle null, which most emotes return. HOP passes a null particle and keeps
        // only its sound.
        return switch (this) {
            // Each sound's last argument is its timing value; the four chimes are spaced 0.25
            // apart at rising pitch.
            case DANCE -> particleEffect("note", "burst",
                    soundStep("block.note_block.chime", 0.5F, 1.0F, 0.02F),
                    soundStep("block.note_block.chime", 0.5F, 1.26F, 0.27F),
                    soundStep("block.note_block.chime", 0.5F, 1.5F, 0.52F),
                    soundStep("block.note_block.chime", 0.5F, 2.0F, 0.77F));
            case CHEER -> particleEffect("heart", "burst",
                    soundStep("entity.experience_orb.pickup", 0.35F, 1.3F, 0.1F),
                    soundStep("entity.experience_orb.pickup", 0.35F, 1.6F, 0.45F));
            case PLAY_DEAD -> particleEffect("poof", "burst",
                    soundStep("entity.chicken.egg", 0.4F, 0.7F, 0.12F));
            case SNEEZE -> particleEffect("sneeze", "burst",
                    soundStep("entity.panda.sneeze", 0.5F, 1.6F, 0.5F));
            case HOP -> particleEffect(null, "burst",
                    soundStep("entity.slime.jump_small", 0.4F, 1.5F, 0F));
            default -> null;
        };
    }

    private static PetDefinition.TrickEffect particleEffect(String particle, String kind,
                                                            PetDefinition.SoundEffect... sounds) {
        // List.of copies the varargs array and rejects null sounds.
        return new PetDefinition.TrickEffect(List.of(sounds), particle, kind);
    }

    private static PetDefinition.SoundEffect soundStep(String id, float volume, float pitch, float at) {
        return new PetDefinition.SoundEffect(id, volume, pitch, at);
    }
}
