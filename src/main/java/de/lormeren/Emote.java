/*
 * Defines a fixed catalogue of emotes, each carrying a length in ticks, a move-stop flag and a
 * rarity, and turns each one into a procedural body pose for a given moment. Identifiers are the
 * lowercase constant names; fromId searches by them, and the same string builds the translation
 * key and the asset path. applyPose reads an elapsed time t in ticks and writes angles and offsets
 * into a Pose2 that the caller supplies. Each emote writes only the fields it uses and nothing is
 * cleared first, so the caller must call Pose2.reset before applyPose or values from an earlier
 * frame or emote carry over.
 */
package de.lormeren;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The declaration order of the constants sets ordinal() and the order values() returns, which is
 * the order fromId searches.
 */
enum Emote {
    /**
     * Arguments are the length in ticks, the move-stop flag and the rarity. Where a timed emote
     * fades its pose in applyPose, the fade ends at or before this length: SHRUG lasts 44 ticks
     * and its pose reaches zero at t = 44.
     */
    WAVE(64, false, CosmeticRarity.COMMON),
    CLAP(60, false, CosmeticRarity.COMMON),
    POINT(50, false, CosmeticRarity.COMMON),
    SALUTE(50, false, CosmeticRarity.COMMON),
    SHRUG(44, false, CosmeticRarity.COMMON),
    FACEPALM(70, false, CosmeticRarity.RARE),
    THINK(0, false, CosmeticRarity.RARE),
    BOW(56, true, CosmeticRarity.RARE),
    CHEER(76, true, CosmeticRarity.RARE),
    TPOSE(0, false, CosmeticRarity.RARE),
    SIT(0, true, CosmeticRarity.EPIC),
    DAB(46, true, CosmeticRarity.EPIC),
    ZOMBIE(0, false, CosmeticRarity.EPIC),
    HEADBANG(0, true, CosmeticRarity.EPIC),
    DANCE(0, true, CosmeticRarity.LEGENDARY),
    DISCO(0, true, CosmeticRarity.LEGENDARY),
    FLOSS(0, true, CosmeticRarity.LEGENDARY),
    VICTORY(60, false, CosmeticRarity.COMMON),
    LOOKOUT(0, false, CosmeticRarity.COMMON),
    SURRENDER(0, false, CosmeticRarity.COMMON),
    LAUGH(64, true, CosmeticRarity.RARE),
    CRY(0, true, CosmeticRarity.RARE),
    STOMP(56, true, CosmeticRarity.RARE),
    JUMPINGJACK(0, true, CosmeticRarity.RARE),
    CHICKEN(0, true, CosmeticRarity.EPIC),
    ROBOT(0, true, CosmeticRarity.EPIC),
    PUSHUP(0, true, CosmeticRarity.EPIC),
    LAY(0, true, CosmeticRarity.LEGENDARY),
    NOD(40, false, CosmeticRarity.COMMON),
    NO(44, false, CosmeticRarity.COMMON),
    STRETCH(72, true, CosmeticRarity.COMMON),
    CROSSARMS(0, false, CosmeticRarity.COMMON),
    FLEX(70, true, CosmeticRarity.RARE),
    KISS(46, false, CosmeticRarity.RARE),
    PHONE(0, false, CosmeticRarity.RARE),
    SHIVER(0, true, CosmeticRarity.RARE),
    KICK(34, true, CosmeticRarity.EPIC),
    BOXING(0, true, CosmeticRarity.EPIC),
    MEDITATE(0, true, CosmeticRarity.EPIC),
    HELICOPTER(0, true, CosmeticRarity.EPIC),
    DRUMS(0, true, CosmeticRarity.EPIC),
    SWING(0, true, CosmeticRarity.LEGENDARY),
    SHUFFLE(0, true, CosmeticRarity.LEGENDARY);
    /**
     * Length in ticks; exactly 0 makes the emote endless.
     */
    final int durationTicks;
    final boolean stopsOnMove;
    final CosmeticRarity rarity;

    Emote(int durationTicks, boolean stopsOnMove, CosmeticRarity rarity) {
        this.durationTicks = durationTicks;
        this.stopsOnMove = stopsOnMove;
        this.rarity = rarity;
    }

    String getId() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Checks every constant in a linear scan, lowercasing each name on every call. Matching is
     * exact and case-sensitive, so "Wave" fails. An unknown id returns null, and so does a null id
     * because equals(null) is false, so callers must check the result.
     */
    static Emote fromId(String id) {
        for (var value : values()) {
            if (value.getId().equals(id)) {
                return value;
            }
        }
        return null;
    }

    Component getDisplayName() {
        // Builds a translatable key such as "lormeren.emote.wave"; the text is looked up from
        // language data when the component is shown, not here.
        return Component.translatable("lormeren.emote." + getId());
    }

    String getAssetPath() {
        // Gives a bare relative path such as "emote/wave" and adds no namespace or file extension.
        return "emote/" + getId();
    }

    boolean isEndless() {
        // Only an exact 0 means endless. A negative length would return false here.
        return durationTicks == 0;
    }

    /**
     * A quarter turn in radians, stored as a float to match the Pose2 fields. The arm setters take
     * it directly, for example in TPOSE.
     */
    private static final float HALF_PI = (float) (Math.PI / 2.0D);

    /**
     * A mutable set of pose values for one frame, filled by applyPose and reused through reset.
     * The limb setters also raise leftArmSet, rightArmSet or legsSet to 1.0, so after a reset
     * those fields show which limbs this frame's emote wrote. The head has no such flag; its
     * strength comes from headWeight.
     */
    static final class Pose2 {
        float bodyLift;
        float kneeBend;
        float hipHeight;
        float torsoTwist;
        float shoulderRoll;
        float headTilt;
        float headWeight;
        float headPitch;
        float headYaw;
        float headRoll;
        float leftArmSet;
        float leftArmX;
        float leftArmY;
        float leftArmZ;
        float rightArmSet;
        float rightArmX;
        float rightArmY;
        float rightArmZ;
        float legsSet;
        float leftLegX;
        float leftLegY;
        float leftLegZ;
        float rightLegX;
        float rightLegY;
        float rightLegZ;

        /**
         * Sets every field back to zero, the three set flags included. applyPose writes only part
         * of the pose, so this must run before each call on a reused instance.
         */
        void reset() {
            bodyLift = 0;
            kneeBend = 0;
            hipHeight = 0;
            torsoTwist = 0;
            shoulderRoll = 0;
            headTilt = 0;
            headWeight = 0;
            headPitch = 0;
            headYaw = 0;
            headRoll = 0;
            leftArmSet = 0;
            leftArmX = 0;
            leftArmY = 0;
            leftArmZ = 0;
            rightArmSet = 0;
            rightArmX = 0;
            rightArmY = 0;
            rightArmZ = 0;
            legsSet = 0;
            leftLegX = 0;
            leftLegY = 0;
            leftLegZ = 0;
            rightLegX = 0;
            rightLegY = 0;
            rightLegZ = 0;
        }

        /**
         * Writes the flag and all three rotations together, so an emote cannot set the arm angles
         * without also marking the arm as set.
         */
        void setLeftArm(float x, float y, float z) {
            leftArmSet = 1.0F;
            leftArmX = x;
            leftArmY = y;
            leftArmZ = z;
        }

        void setRightArm(float x, float y, float z) {
            rightArmSet = 1.0F;
            rightArmX = x;
            rightArmY = y;
            rightArmZ = z;
        }

        /**
         * Unlike the limb setters, this raises no flag; the weight argument is stored instead.
         * SHRUG passes weight 0 and still writes a roll, while NO passes 0.85.
         */
        void setHead(float weight, float pitch, float yaw, float roll) {
            headWeight = weight;
            headPitch = pitch;
            headYaw = yaw;
            headRoll = roll;
        }

        /**
         * One flag covers both legs, so they are always set as a pair; an emote that moves only
         * one leg passes zeros for the other, as KICK does.
         */
        void setLegs(float leftX, float leftY, float leftZ,
                     float rightX, float rightY, float rightZ) {
            legsSet = 1.0F;
            leftLegX = leftX;
            leftLegY = leftY;
            leftLegZ = leftZ;
            rightLegX = rightX;
            rightLegY = rightY;
            rightLegZ = rightZ;
        }
    }

    /**
     * The sine of t in radians, ranging from -1 to 1. wave(t * k) repeats every 2π/k ticks; k =
     * 0.5 gives about 12.6 ticks.
     */
    private static float wave(float t) {
        return Mth.sin(t);
    }

    /**
     * A Hermite ease on x after clamping it to [0, 1] between the edges; the two edges must
     * differ. If edge0 is greater than edge1 the curve falls, which gives a fade-out:
     * smoothstep(44, 30, t) is 1 up to t = 30 and 0 from t = 44. For example, smoothstep(0, 7,
     * 3.5) gives t = 0.5 and returns 0.5.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    // ROBOT keyframes: left arm x/z, right arm x/z, head roll, torso twist
    private static final float[][] robotPoses = {
            {-HALF_PI, 0.1F, 0.0F, -0.15F, 0.5F, 0.2F},
            {-3.0F, 0.1F, -HALF_PI, -0.1F, 0.0F, 0.0F},
            {-HALF_PI, 0.1F, -3.0F, -0.1F, -0.5F, -0.2F},
            {0.0F, HALF_PI, 0.0F, -HALF_PI, 0.0F, 0.0F},
            {0.0F, 0.15F, -HALF_PI, -0.1F, 0.5F, -0.2F},
            {-HALF_PI, 0.1F, -HALF_PI, -0.1F, -0.5F, 0.2F},
    };

    /**
     * The switch has one case for every constant, so each emote writes its own subset of fields. t
     * is in ticks, the same unit as durationTicks, and may be fractional. Fields an emote does not
     * touch keep whatever the Pose2 already held.
     */
    void applyPose(float t, Pose2 pose) {
        switch (this) {
            case WAVE -> {
                // The left arm Z angle swings around 2.5 rad by ±0.36, one full swing every
                // 2π/0.62 ≈ 10.1 ticks.
                pose.setLeftArm(0.0F, 0.0F, 2.5F + 0.36F * wave(t * 0.62F));
                pose.setHead(0.0F, 0.0F, 0.0F, -0.07F);
                pose.shoulderRoll = -0.03F;
            }
            case CLAP -> {
                // Maps the sine to the range 0..1, so the arm Y angles move between ∓0.3 and ∓0.6
                // as mirror images.
                float bend = 0.5F + 0.5F * wave(t * 1.25F);
                pose.setLeftArm(-1.25F, -0.3F - 0.3F * bend, 0.0F);
                pose.setRightArm(-1.25F, 0.3F + 0.3F * bend, 0.0F);
            }
            case POINT -> {
                pose.setLeftArm(-HALF_PI + 0.04F * wave(t * 0.4F), 0.04F, 0.0F);
                pose.torsoTwist = 0.08F;
            }
            case SALUTE -> {
                pose.setLeftArm(-2.71F, -0.58F, 0.0F);
                pose.setHead(0.5F, -0.06F, 0.0F, 0.0F);
                pose.headTilt = -0.04F;
            }
            case SHRUG -> {
                // A fade-in over ticks 0–7 times a fade-out over ticks 30–44. The product is 1
                // from t = 7 to t = 30. At t = 37 the second factor has x = (37-44)/(30-44) = 0.5
                // and gives 0.5. Every value is scaled by f, so the pose starts and ends at zero.
                float f = smoothstep(0.0F, 7.0F, t) * smoothstep(44.0F, 30.0F, t);
                pose.setLeftArm(-0.50F * f, 0.35F * f, 0.72F * f);
                pose.setRightArm(-0.50F * f, -0.35F * f, -0.72F * f);
                pose.bodyLift = 1.3F * f;
                pose.setHead(0.0F, 0.0F, 0.0F, 0.16F * f);
            }
            case FACEPALM -> {
                pose.setLeftArm(-2.30F, -0.86F, 0.0F);
                // The head yaw shake only fades in between ticks 18 and 26; before that the head
                // holds a pitch with no yaw.
                pose.setHead(1.0F, 0.42F, 0.13F * wave(t * 0.42F) * smoothstep(18.0F, 26.0F, t), 0.0F);
                pose.headTilt = 0.07F;
            }
            case THINK -> {
                pose.setLeftArm(-2.06F, -0.78F, 0.0F);
                pose.setRightArm(-0.55F, 0.75F, 0.0F);
                // THINK is endless, so it has no fade. Only the pitch drifts, with a period of
                // 2π/0.12 ≈ 52 ticks.
                pose.setHead(0.7F, -0.14F + 0.03F * wave(t * 0.12F), 0.18F, 0.15F);
            }
            case BOW -> {
                // The shared envelope rises over ticks 0–12 and falls over 42–56, matching the
                // 56-tick length. The left arm X works out to 0.15·f and the right arm X to
                // 1.45·f.
                float f = smoothstep(0.0F, 12.0F, t) * smoothstep(56.0F, 42.0F, t);
                pose.headTilt = 0.95F * f;
                pose.setLeftArm(-0.75F * f + 0.9F * f, -0.95F * f, 0.0F);
                pose.setRightArm(0.55F * f + 0.9F * f, 0.55F * f, 0.0F);
                pose.setHead(0.6F * f, 0.15F * f, 0.0F, 0.0F);
            }
            case CHEER -> {
                float loop = t * 0.42F;
                pose.setLeftArm(-3.0F + 0.14F * wave(loop * 2.0F), 0.0F, 0.3F);
                pose.setRightArm(-3.0F - 0.14F * wave(loop * 2.0F), 0.0F, -0.3F);
                // The absolute sine bounces on every half period, π/0.42 ticks, which is the same
                // period as the arm wave at twice the frequency, so there is one arm pump per
                // bounce. hipHeight is never positive here.
                pose.hipHeight = -3.4F * Math.abs(wave(loop));
                pose.setHead(0.4F, -0.2F, 0.0F, 0.0F);
                pose.setLegs(0.12F, 0.0F, 0.06F, 0.12F, 0.0F, -0.06F);
            }
            case TPOSE -> {
                pose.setLeftArm(0.0F, 0.0F, HALF_PI);
                pose.setRightArm(0.0F, 0.0F, -HALF_PI);
                pose.setHead(1.0F, 0.0F, 0.0F, 0.0F);
            }
            case SIT -> {
                // A static seated pose with only a slight head bob; since SIT is endless nothing
                // fades.
                pose.hipHeight = 10.0F;
                pose.headTilt = -0.08F;
                pose.setLegs(-1.47F, 0.30F, 0.0F, -1.47F, -0.30F, 0.0F);
                pose.setLeftArm(-0.72F, 0.18F, 0.0F);
                pose.setRightArm(-0.72F, -0.18F, 0.0F);
                pose.setHead(0.0F, 0.02F * wave(t * 0.08F), 0.0F, 0.0F);
            }
            case DAB -> {
                pose.setRightArm(0.2F, 0.0F, -2.2F);
                pose.setLeftArm(-1.8F, -1.05F, 0.0F);
                pose.setHead(1.0F, 0.6F, -0.45F, 0.0F);
                pose.shoulderRoll = 0.13F;
                pose.torsoTwist = -0.16F;
                pose.setLegs(0.0F, 0.0F, 0.16F, 0.0F, 0.0F, -0.1F);
            }
            case ZOMBIE -> {
                pose.setLeftArm(-1.45F + 0.06F * wave(t * 0.21F), 0.08F, 0.0F);
                pose.setRightArm(-1.50F - 0.06F * wave(t * 0.17F), -0.08F, 0.0F);
                pose.setHead(0.3F, 0.08F, 0.0F, 0.24F);
                pose.shoulderRoll = 0.04F * wave(t * 0.12F);
            }
            case HEADBANG -> {
                float s = t * 0.95F;
                pose.setHead(1.0F, 0.3F + 0.6F * wave(s), 0.0F, 0.0F);
                // The tilt follows the same sine as the head pitch, shifted back by 0.5 rad, so
                // the body trails the head. hipHeight below stays within 0..1.
                pose.headTilt = 0.2F + 0.13F * wave(s - 0.5F);
                pose.setRightArm(-1.0F, 0.45F, -0.55F);
                pose.setLeftArm(-0.7F + 0.3F * wave(s * 2.0F), -0.55F, 0.0F);
                pose.setLegs(0.0F, 0.0F, 0.20F, 0.0F, 0.0F, -0.20F);
                pose.hipHeight = 0.5F + 0.5F * wave(s);
            }
            case DANCE -> {
                float s = t * 0.50F;
                pose.hipHeight = -1.7F * Math.abs(wave(s));
                pose.torsoTwist = 0.3F * wave(s);
                pose.kneeBend = 1.2F * wave(s);
                pose.setLeftArm(-1.9F + 0.95F * wave(s * 2.0F), 0.0F, 0.34F);
                pose.setRightArm(-1.9F - 0.95F * wave(s * 2.0F), 0.0F, -0.34F);
                // Max(0, ±wave) lifts the left leg only while the sine is positive and the right
                // leg only while it is negative, so the legs alternate and never rise together.
                pose.setLegs(-0.55F * Math.max(0.0F, wave(s)), 0.0F, 0.06F,
                        -0.55F * Math.max(0.0F, -wave(s)), 0.0F, -0.06F);
                pose.setHead(0.3F, 0.08F * wave(s * 2.0F), 0.0F, 0.1F * wave(s));
            }
            case DISCO -> {
                float cycle = t * 0.30F;
                // Scaling the sine by 2.6 and then clamping makes sw rest at 0 or 1 for most of
                // the cycle and switch quickly between them. When wave ≥ 1/2.6 ≈ 0.385, sw is 1;
                // when wave is 0.2, sw is 0.76. The lerps below blend two fixed poses by sw, and
                // kneeBend runs from +1.6 to -1.6.
                float sw = 0.5F + 0.5F * Mth.clamp(wave(cycle) * 2.6F, -1.0F, 1.0F);
                pose.setLeftArm(Mth.lerp(sw, -0.8F, 0.0F), Mth.lerp(sw, -1.05F, 0.0F),
                        Mth.lerp(sw, 0.0F, 2.45F));
                pose.setRightArm(0.12F, 0.0F, -0.55F);
                pose.kneeBend = 1.6F * (1.0F - 2.0F * sw);
                pose.shoulderRoll = -0.07F * (1.0F - 2.0F * sw);
                pose.hipHeight = -0.9F * Math.abs(wave(cycle * 2.0F));
                pose.setHead(0.8F, Mth.lerp(sw, 0.3F, -0.26F), Mth.lerp(sw, -0.4F, 0.55F), 0.0F);
                pose.setLegs(0.0F, 0.0F, 0.1F, 0.0F, 0.0F, -0.1F);
            }
            case FLOSS -> {
                float s = t * 0.62F;
                float w = wave(s);
                // Runs at half the arm frequency with a 0.8 rad phase offset, and the ×3 clamp
                // pushes it close to a square wave, so the arm X sway holds at each side between
                // switches.
                float sway = Mth.clamp(wave(s * 0.5F + 0.8F) * 3.0F, -1.0F, 1.0F);
                pose.setLeftArm(-0.48F * sway, 0.0F, 0.60F * w + 0.22F);
                pose.setRightArm(0.48F * sway, 0.0F, 0.60F * w - 0.22F);
                pose.kneeBend = 1.9F * w;
                pose.shoulderRoll = -0.07F * w;
                pose.setHead(0.3F, 0.0F, 0.0F, -0.05F * w);
            }
            case VICTORY -> {
                pose.setLeftArm(-2.9F + 0.28F * wave(t * 0.9F), 0.0F, 0.25F);
                // The absolute sine gives a hip bounce every π/0.45 ≈ 7 ticks, while the arm waves
                // every 2π/0.9 ≈ 7 ticks.
                pose.hipHeight = -1.1F * Math.abs(wave(t * 0.45F));
                pose.setHead(0.4F, -0.16F, 0.0F, 0.0F);
            }
            case LOOKOUT -> {
                // A single slow sine drives both the head yaw and the torso twist, with opposite
                // signs, so the head turns further than the torso.
                float s = wave(t * 0.08F);
                pose.setLeftArm(-2.55F, -0.72F, 0.0F);
                pose.setHead(1.0F, -0.06F, 0.55F * s, 0.0F);
                pose.torsoTwist = -0.22F * s;
                pose.headTilt = 0.08F;
            }
            case SURRENDER -> {
                pose.setLeftArm(-2.7F, 0.0F, 0.45F);
                pose.setRightArm(-2.7F, 0.0F, -0.45F);
                pose.setHead(0.5F, 0.2F, 0.0F, 0.0F);
                // A tiny, fast shoulder tremble (amplitude 0.015) on top of a held pose.
                pose.shoulderRoll = 0.015F * wave(t * 1.9F);
            }
            case LAUGH -> {
                // One sine drives the tilt, the pitch and the bounce. The abs keeps hipHeight
                // within 0..0.5 and makes it bounce twice per sine period.
                float s = wave(t * 1.6F);
                pose.headTilt = -0.22F + 0.06F * s;
                pose.setHead(1.0F, -0.32F + 0.08F * s, 0.0F, 0.0F);
                pose.setLeftArm(-0.9F, -0.8F, 0.0F);
                pose.setRightArm(-0.9F, 0.8F, 0.0F);
                pose.hipHeight = 0.5F * Math.abs(s);
            }
            case CRY -> {
                // bodyLift uses the absolute sine, so it stays within 0..0.5 and pulses twice per
                // sine period.
                float s = wave(t * 1.4F);
                pose.setLeftArm(-2.25F, -0.62F, 0.0F);
                pose.setRightArm(-2.25F, 0.62F, 0.0F);
                pose.setHead(1.0F, 0.5F, 0.06F * s, 0.0F);
                pose.headTilt = 0.24F;
                pose.bodyLift = 0.5F * Math.abs(s);
            }
            case STOMP -> {
                float s = wave(t * 0.7F);
                // Alternates the legs the same way DANCE does: each leg's X angle reaches -0.75
                // only on its own half of the sine.
                pose.setLegs(-0.75F * Math.max(0.0F, s), 0.0F, 0.04F,
                        -0.75F * Math.max(0.0F, -s), 0.0F, -0.04F);
                pose.setLeftArm(0.3F, 0.0F, 0.34F + 0.08F * wave(t * 2.1F));
                pose.setRightArm(0.3F, 0.0F, -0.34F - 0.08F * wave(t * 2.1F + 1.0F));
                pose.setHead(0.6F, 0.15F, 0.22F * wave(t * 1.1F), 0.0F);
                pose.headTilt = 0.12F;
                pose.bodyLift = 0.8F;
            }
            case JUMPINGJACK -> {
                // 0.5 - 0.5·cos gives 0 at t = 0 and 1 at t = 2π ≈ 6.3 ticks, so the emote starts
                // with the arms at 0.12 rad and the legs together. The hip dip from the abs sine
                // peaks when s is 0.5, halfway through the motion.
                float s = 0.5F - 0.5F * Mth.cos(t * 0.5F);
                pose.setLeftArm(0.0F, 0.0F, Mth.lerp(s, 0.12F, 2.85F));
                pose.setRightArm(0.0F, 0.0F, -Mth.lerp(s, 0.12F, 2.85F));
                pose.setLegs(0.0F, 0.0F, 0.40F * s, 0.0F, 0.0F, -0.40F * s);
                pose.hipHeight = -2.2F * Math.abs(wave(t * 0.5F));
            }
            case CHICKEN -> {
                float s = wave(t * 1.1F);
                pose.setLeftArm(0.25F, 0.0F, 0.95F + 0.5F * s);
                pose.setRightArm(0.25F, 0.0F, -0.95F - 0.5F * s);
                pose.hipHeight = 1.5F * (0.5F + 0.5F * wave(t * 0.55F));
                pose.headTilt = 0.22F;
                pose.setHead(0.8F, -0.10F + 0.28F * s, 0.0F, 0.0F);
                pose.torsoTwist = 0.2F * wave(t * 0.275F);
                pose.setLegs(-0.3F, 0.0F, 0.12F, -0.3F, 0.0F, -0.12F);
            }
            case ROBOT -> {
                // Each keyframe row gets an 8-tick slot. frac eases over the first 2.5 ticks of
                // the slot from the previous row b to the current row a, then holds. floorMod
                // wraps around the six rows, so step 0 blends in from row 5. Columns 4 and 5 feed
                // the head yaw argument and torsoTwist. At t = 17, step is 2 and the local time is
                // 1, so x = 0.4 and frac = 0.16·2.2 = 0.352. At t = 19, frac is 1 and row 2 holds.
                int step = (int) (t / 8.0F);
                float frac = smoothstep(0.0F, 2.5F, t - step * 8.0F);
                float[] a = robotPoses[Math.floorMod(step, robotPoses.length)];
                float[] b = robotPoses[Math.floorMod(step - 1, robotPoses.length)];
                pose.setLeftArm(Mth.lerp(frac, b[0], a[0]), 0.0F, Mth.lerp(frac, b[1], a[1]));
                pose.setRightArm(Mth.lerp(frac, b[2], a[2]), 0.0F, Mth.lerp(frac, b[3], a[3]));
                pose.setHead(1.0F, 0.0F, Mth.lerp(frac, b[4], a[4]), 0.0F);
                pose.torsoTwist = Mth.lerp(frac, b[5], a[5]);
                pose.setLegs(0.0F, 0.0F, 0.1F, 0.0F, 0.0F, -0.1F);
            }
            case PUSHUP -> {
                // s moves smoothly between 0 and 1, so hipHeight runs from 3.7 to 6.5. It has to
                // be set before the acos line reads it.
                float s = 0.5F - 0.5F * Mth.cos(t * 0.3F);
                pose.hipHeight = 3.7F + 2.8F * s;
                pose.headTilt = 1.4F;
                // The leg angle is derived from hipHeight. The argument stays within 0.46..0.69,
                // so acos is defined: h = 3.7 gives acos(0.692) ≈ 0.81 and h = 6.5 gives
                // acos(0.458) ≈ 1.10.
                float a = (float) Math.acos((12.0F - pose.hipHeight) / 12.0F);
                pose.setLegs(a, 0.0F, 0.02F, a, 0.0F, -0.02F);
                pose.setLeftArm(0.0F, 0.0F, 0.12F + 0.8F * s);
                pose.setRightArm(0.0F, 0.0F, -0.12F - 0.8F * s);
                pose.setHead(1.0F, -1.05F, 0.0F, 0.0F);
            }
            case LAY -> {
                // A static lying pose in which only the head pitch drifts slowly, about every 90
                // ticks.
                pose.hipHeight = 10.0F;
                pose.headTilt = -1.5F;
                pose.setLegs(-1.5F, 0.16F, 0.0F, -1.5F, -0.16F, 0.0F);
                pose.setLeftArm(1.9F, 0.55F, 0.0F);
                pose.setRightArm(1.9F, -0.55F, 0.0F);
                pose.setHead(1.0F, 0.22F + 0.03F * wave(t * 0.07F), 0.0F, 0.0F);
            }
            // Clipping the sine at zero means the head pitches down only during half of each
            // period and rests during the other half.
            case NOD -> pose.setHead(0.7F, 0.34F * Math.max(0.0F, wave(t * 0.55F)), 0.0F, 0.0F);
            case NO -> {
                // The yaw shake fades out over ticks 34–44, ending exactly at the emote's 44-tick
                // length, and has no fade-in.
                pose.setHead(0.85F, 0.04F, 0.50F * wave(t * 0.58F) * smoothstep(44.0F, 34.0F, t), 0.0F);
            }
            case STRETCH -> {
                // Fades in over ticks 0–16 and out over 54–72, matching the 72-tick length; every
                // field below is scaled by f.
                float f = smoothstep(0.0F, 16.0F, t) * smoothstep(72.0F, 54.0F, t);
                pose.setLeftArm(-3.05F * f, 0.0F, 0.32F * f);
                pose.setRightArm(-3.05F * f, 0.0F, -0.32F * f);
                pose.headTilt = -0.16F * f;
                pose.setHead(0.8F * f, -0.30F * f, 0.0F, 0.0F);
                pose.hipHeight = -0.7F * f;
                pose.bodyLift = 0.6F * f;
            }
            case CROSSARMS -> {
                pose.setLeftArm(-0.92F, -1.00F, 0.0F);
                pose.setRightArm(-0.98F, 1.00F, 0.0F);
                // Mostly static. The only moving value is the head pitch, which sways with a
                // period of about 105 ticks.
                pose.shoulderRoll = 0.035F;
                pose.kneeBend = 0.5F;
                pose.setHead(0.3F, 0.03F * wave(t * 0.06F), 0.0F, 0.09F);
                pose.setLegs(0.0F, 0.0F, 0.02F, 0.0F, 0.0F, -0.14F);
            }
            case FLEX -> {
                // The envelope rises over ticks 0–8 and falls over 60–70, matching the 70-tick
                // length. flex pulses between 0 and 1 about every 12.6 ticks, and every value is
                // also scaled by f.
                float f = smoothstep(0.0F, 8.0F, t) * smoothstep(70.0F, 60.0F, t);
                float flex = 0.5F + 0.5F * wave(t * 0.5F);
                pose.setLeftArm(-0.2F * flex * f, 0.0F, (1.75F + 0.5F * flex) * f);
                pose.setRightArm(-0.2F * flex * f, 0.0F, -(1.75F + 0.5F * flex) * f);
                pose.torsoTwist = 0.3F * wave(t * 0.125F) * f;
                pose.headTilt = -0.06F * f;
                pose.bodyLift = 0.9F * flex * f;
                pose.setLegs(0.0F, 0.0F, 0.2F * f, 0.0F, 0.0F, -0.2F * f);
            }
            case KISS -> {
                // Blends between two held poses during ticks 14–24; before that the first pose
                // holds and after it the second. There is no fade-out, so the second pose lasts
                // until tick 46.
                float s = smoothstep(14.0F, 24.0F, t);
                pose.setLeftArm(Mth.lerp(s, -2.35F, -1.35F), Mth.lerp(s, -0.72F, 0.30F), Mth.lerp(s, 0.0F, 0.25F));
                pose.setHead(0.6F, Mth.lerp(s, 0.1F, -0.12F), 0.0F, -0.08F);
                pose.headTilt = Mth.lerp(s, 0.04F, -0.06F);
                pose.setRightArm(0.1F, 0.0F, -0.12F);
            }
            case PHONE -> {
                // A held pose with small movements: an arm wobble every 7 ticks, a head drift and
                // a very slow kneeBend of about 140 ticks.
                pose.setLeftArm(-1.02F + 0.03F * wave(t * 0.9F), -0.45F, 0.0F);
                pose.setRightArm(-0.5F, 0.4F, 0.0F);
                pose.setHead(1.0F, 0.52F + 0.02F * wave(t * 0.07F), -0.12F, 0.0F);
                pose.headTilt = 0.07F;
                pose.kneeBend = 0.4F * wave(t * 0.045F);
            }
            case SHIVER -> {
                // A fast tremor with a period of 2π/2.3 ≈ 2.7 ticks, shared by the shoulder, the
                // knees and the head yaw.
                float s = wave(t * 2.3F);
                pose.setLeftArm(-0.72F, -1.05F, 0.0F);
                pose.setRightArm(-0.78F, 1.05F, 0.0F);
                pose.headTilt = 0.1F;
                pose.bodyLift = 1.2F;
                pose.shoulderRoll = 0.014F * s;
                pose.kneeBend = 0.14F * s;
                pose.setHead(0.7F, 0.16F, 0.03F * s, 0.0F);
                pose.setLegs(0.0F, 0.0F, -0.05F, 0.0F, 0.0F, 0.05F);
            }
            case KICK -> {
                // Rises over ticks 4–11 and falls over 19–30. The length is 34, so the first 4 and
                // the last 4 ticks are neutral.
                float f = smoothstep(4.0F, 11.0F, t) * smoothstep(30.0F, 19.0F, t);
                pose.setLegs(-1.55F * f, 0.0F, 0.02F, 0.12F * f, 0.0F, -0.02F);
                pose.headTilt = -0.3F * f;
                pose.setLeftArm(0.55F * f, 0.0F, 0.55F * f);
                pose.setRightArm(-0.85F * f, 0.0F, -0.5F * f);
                pose.setHead(0.4F, 0.2F * f, 0.0F, 0.0F);
            }
            case BOXING -> {
                float s = t * 0.42F;
                // Cubing the clipped sine turns each half cycle into a short, sharp peak; wave =
                // 0.5 gives 0.125. p1 and p2 are never both above zero, so the punches alternate,
                // and torsoTwist changes sign with them.
                float p1 = (float) Math.pow(Math.max(0.0F, wave(s)), 3.0D);
                float p2 = (float) Math.pow(Math.max(0.0F, -wave(s)), 3.0D);
                pose.setLeftArm(Mth.lerp(p1, -1.15F, -1.58F), Mth.lerp(p1, -0.55F, 0.05F), 0.0F);
                pose.setRightArm(Mth.lerp(p2, -1.15F, -1.58F), Mth.lerp(p2, 0.55F, -0.05F), 0.0F);
                pose.torsoTwist = 0.32F * (p2 - p1);
                pose.hipHeight = -0.9F * Math.abs(wave(s * 2.0F));
                pose.headTilt = 0.1F;
                pose.setHead(0.5F, 0.06F, 0.0F, 0.0F);
                pose.setLegs(-0.22F, 0.0F, 0.1F, 0.24F, 0.0F, -0.1F);
            }
            case MEDITATE -> {
                // The hip drifts between 1.9 and 4.5 on the same slow sine that moves the head
                // pitch, so both rise and fall together.
                pose.hipHeight = 3.2F - 1.3F * wave(t * 0.07F);
                pose.setLegs(-1.4F, 0.62F, 0.0F, -1.4F, -0.62F, 0.0F);
                pose.setLeftArm(-0.68F, 0.30F, 0.22F);
                pose.setRightArm(-0.68F, -0.30F, -0.22F);
                pose.headTilt = -0.05F;
                pose.setHead(1.0F, 0.07F + 0.03F * wave(t * 0.07F), 0.0F, 0.0F);
            }
            case HELICOPTER -> {
                float s = wave(t * 0.34F);
                pose.setLeftArm(0.0F, 0.0F, HALF_PI);
                pose.setRightArm(0.0F, 0.0F, -HALF_PI);
                pose.torsoTwist = 1.15F * s;
                pose.setHead(1.0F, 0.0F, -0.75F * s, 0.0F);
                // Uses the cosine of the same angle as the twist, so the hip dips most when the
                // twist passes through zero and rises at each end of the turn.
                pose.hipHeight = -1.4F * Math.abs(Mth.cos(t * 0.34F));
                pose.setLegs(0.0F, 0.0F, 0.18F, 0.0F, 0.0F, -0.18F);
            }
            case DRUMS -> {
                float s = t * 0.85F;
                // hipHeight is fixed, and the sticks alternate like the legs in DANCE: the left
                // arm moves on the positive half of the sine and the right arm on the negative
                // half.
                pose.hipHeight = 6.4F;
                pose.setLegs(-1.25F, 0.34F, 0.0F, -1.25F, -0.34F, 0.0F);
                pose.setLeftArm(-1.05F - 0.5F * Math.max(0.0F, wave(s)), -0.20F, 0.0F);
                pose.setRightArm(-1.05F - 0.5F * Math.max(0.0F, -wave(s)), 0.20F, 0.0F);
                pose.setHead(0.7F, 0.10F + 0.12F * Math.abs(wave(s)), 0.0F, 0.07F * wave(s * 0.5F));
                pose.headTilt = 0.06F + 0.03F * Math.abs(wave(s));
            }
            case SWING -> {
                float s = t * 0.36F;
                float w = wave(s);
                // One sine drives the arms, knees, shoulders and torso together. Both arm Y angles
                // share the same sign, so the arms swing to the same side.
                pose.setLeftArm(-0.55F - 0.20F * Math.abs(w), 0.30F * w, 0.42F * w + 0.25F);
                pose.setRightArm(-0.55F - 0.20F * Math.abs(w), 0.30F * w, 0.42F * w - 0.25F);
                pose.kneeBend = -1.5F * w;
                pose.shoulderRoll = 0.06F * w;
                pose.torsoTwist = 0.2F * w;
                pose.hipHeight = 0.7F * Math.abs(Mth.cos(s));
                pose.setHead(0.5F, 0.05F, 0.0F, -0.1F * w);
                pose.setLegs(-0.30F * Math.max(0.0F, w), 0.0F, 0.08F,
                        -0.30F * Math.max(0.0F, -w), 0.0F, -0.08F);
            }
            case SHUFFLE -> {
                float s = t * 0.70F;
                float w = wave(s);
                // On its own half of the sine each leg's X angle goes up to -0.70, and on the
                // other half up to +0.30; the two legs are in opposite phase.
                pose.setLegs(-0.70F * Math.max(0.0F, w) + 0.30F * Math.max(0.0F, -w), 0.0F, 0.05F,
                        -0.70F * Math.max(0.0F, -w) + 0.30F * Math.max(0.0F, w), 0.0F, -0.05F);
                pose.setLeftArm(0.75F * w - 0.40F, 0.0F, 0.20F);
                pose.setRightArm(-0.75F * w - 0.40F, 0.0F, -0.20F);
                // The hip dips with the absolute cosine, lowest when w crosses zero. kneeBend and
                // head roll run at half frequency, so they complete one cycle per two steps.
                pose.hipHeight = -1.2F * Math.abs(Mth.cos(s));
                pose.torsoTwist = 0.16F * w;
                pose.kneeBend = 0.9F * wave(s * 0.5F);
                pose.headTilt = 0.08F;
                pose.setHead(0.4F, 0.0F, 0.0F, 0.06F * wave(s * 0.5F));
            }
        }
    }
}
