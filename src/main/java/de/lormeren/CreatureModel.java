/*
 * Poses a data-driven pet model each frame from a PetDefinition and an AnimState. The constructor
 * binds each defined part to its baked ModelPart by name and records the wave bindings. It also
 * builds two root-first transform chains: one ending at the jaw or head, used to place the snack,
 * and one ending at a chosen anchor part, whose top point and footprint it measures for
 * applyCrownTransform. setupAnim then applies, in order, waves, the looping idle clip, wings,
 * strap scale, string sway, the walk, stand and idle poses, the current move and the snack. Parts
 * are looked up by fixed names and any missing name is skipped, so bodies with or without legs,
 * feet, wings, necks or tails share this code.
 */
package de.lormeren;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Model whose render state is AnimState; the render type is picked once from the definition before
 * any field is set.
 */
public class CreatureModel extends Model<CreatureModel.AnimState> {

    /** Per-frame animation inputs. */
    public static final class AnimState {
        /**
         * Animation clock. setupAnim divides it by 20 to get seconds for keyframed clips, and uses
         * it unscaled as the phase for waves and procedural wobbles.
         */
        public float time;
        public PetEmote action;
        /**
         * Fraction of the current move. It is multiplied by the clip span for keyframed tricks and
         * compared against fixed fractions, such as 0.52 for hiding the snack.
         */
        public float actionProgress;
        /**
         * Blend weight for the walk cycle: below 0.005 the cycle is skipped, and above 1 it is
         * capped at 1 by both walkCycle and the wave damping.
         */
        public float walkAmount;
        /**
         * Stride phase in radians, fed to sin and cos; one stride is a 2π step.
         */
        public float walkPhase;
        /**
         * Blend weight for the crouched stand pose, skipped below 0.005 and capped at 1.
         */
        public float standAmount;
        /**
         * Blend weight for the relaxed pose; unlike walk and stand it is not capped, so values
         * above 1 exaggerate every idle offset and the wave damping.
         */
        public float idleAmount;
        /**
         * Drives the flash overlay once above 0.01.
         */
        public float hurtAmount;
        /** Wing-pose sample for this frame; may be {@code null}. */
        WingAnimator.WingPose flight;
        /** Scale applied to the "straps" part. */
        float scale = 1f;
        /** Sway applied to the string and balloon parts. */
        float pitch;
        /**
         * Sideways sway, applied to zRot with the same weights as pitch.
         */
        float roll;

        /** Builds the state from the pet's current move and timing. */
        public static AnimState create(CompanionController controller, float time, float partialTick) {
            // Only time, action, progress, idleAmount and hurtAmount are filled here; walk, stand,
            // flight, scale, pitch and roll keep their defaults (0, null or 1).
            AnimState state = new AnimState();
            state.time = time;
            state.action = controller.getCurrentMove();
            state.actionProgress = controller.getMoveProgress(partialTick);
            state.idleAmount = controller.getHurtLerp(partialTick);
            // Non-zero only during the BOOM move, so the hurt overlay flashes for nothing else.
            state.hurtAmount = state.action == PetEmote.BOOM
                    ? PetEmote.boomFlash(state.actionProgress) : 0f;
            return state;
        }
    }

    private final PetDefinition definition;

    /**
     * Ties one wave definition to the ModelPart it moves, so setupAnim needs no name lookup per
     * wave.
     */
    private record WaveBinding(ModelPart part, PetDefinition.WaveDef wave) {}

    /**
     * One entry per WaveDef across all parts, in definition order.
     */
    private final List<WaveBinding> waves = new ArrayList<>();
    /**
     * Each defined part's baked ModelPart under its definition name; every pose helper looks parts
     * up here by fixed names.
     */
    private final Map<String, ModelPart> partsByName = new HashMap<>();
    /**
     * Root-first chain ending at the jaw, or at the head when there is no jaw; empty when neither
     * exists.
     */
    private final List<ModelPart> headChain = new ArrayList<>();
    /** Root-to-part chain of the anchor part. */
    private final List<ModelPart> neckChain = new ArrayList<>();
    /**
     * Anchor point in model pixels; applyCrownTransform divides it by 16.
     */
    private float centerX;
    private float centerY;
    private float centerZ;
    /**
     * Footprint width at the anchor; left at 0 when no anchor is found, which makes
     * applyCrownTransform return 0.
     */
    private float anchorScale;
    /**
     * Only the front-left and back-left legs are checked; either one marks the model as legged.
     */
    private final boolean hasLegs;
    private final boolean hasFeet;

    /**
     * The definition must list a parent before its children, since the parent's ModelPart is
     * fetched from partsByName while the child is bound.
     */
    public CreatureModel(ModelPart root, PetDefinition definition) {
        super(root, chooseRenderType(definition));
        this.definition = definition;
        // Parts can be nested; the parent map is kept because ModelPart
        // provides no parent lookup.
        Map<String, String> parents = new HashMap<>();
        for (PetDefinition.PartDef part : definition.parts()) {
            parents.put(part.name(), part.parent());
            ModelPart attachTo = part.parent() == null ? root
                    : partsByName.get(part.parent());
            // The baked root must hold a child of the same name under the same parent, or getChild
            // fails.
            ModelPart bound = attachTo.getChild(part.name());
            partsByName.put(part.name(), bound);
            for (PetDefinition.WaveDef wave : part.waves()) {
                waves.add(new WaveBinding(bound, wave));
            }
        }
        // Root-to-part chain of the jaw (or head), used to place the snack.
        String head = partsByName.containsKey("jaw") ? "jaw" : "head";
        // Stops at a root part, whose recorded parent is null.
        while (head != null && partsByName.containsKey(head)) {
            headChain.add(0, partsByName.get(head));
            head = parents.get(head);
        }
        this.hasLegs = partsByName.containsKey("leg_fl") || partsByName.containsKey("leg_bl");
        this.hasFeet = partsByName.containsKey("foot_l") || partsByName.containsKey("foot_r");
        // Anchor part: a shaped "crown" part wins, else a shaped "head" part,
        // else the first shaped root part.
        PetDefinition.PartDef anchor = null;
        // Example: with parts body (root), head and crown in that order, body is picked first,
        // head replaces it, and crown replaces head and ends the search. A later root part never
        // replaces an earlier pick.
        for (PetDefinition.PartDef part : definition.parts()) {
            // A part counts as shaped if it has at least one box or quad; empty grouping parts are
            // passed over.
            boolean shaped = !(part.boxes().isEmpty() && part.quads().isEmpty());
            if (part.name().equals("crown") && shaped) {
                anchor = part;
                break;
            }
            if (shaped && (part.name().equals("head")
                    || (anchor == null && part.parent() == null))) {
                anchor = part;
            }
        }
        if (anchor != null) {
            // Walks parent links upward like the head chain and prepends each part, so the list
            // runs from the root to the anchor.
            for (String chained = anchor.name();
                    chained != null && partsByName.containsKey(chained);
                    chained = parents.get(chained)) {
                neckChain.add(0, partsByName.get(chained));
            }
            computeAnchor(anchor);
        }
    }

    /**
     * Measures the anchor point and footprint from the part's largest box, or
     * from its quads when it has no boxes.
     */
    private void computeAnchor(PetDefinition.PartDef anchor) {
        // Compares volumes; on a tie the earlier box is kept.
        PetDefinition.CubeDef largest = null;
        for (PetDefinition.CubeDef box : anchor.boxes()) {
            if (largest == null || box.size()[0] * box.size()[1] * box.size()[2]
                    > largest.size()[0] * largest.size()[1] * largest.size()[2]) {
                largest = box;
            }
        }
        if (largest != null) {
            // Top face of the box (inflate included), centred on its footprint.
            centerX = largest.from()[0] + largest.size()[0] / 2f;
            centerY = largest.from()[1] - largest.inflate();
            centerZ = largest.from()[2] + largest.size()[2] / 2f;
            anchorScale = Math.min(largest.size()[0], largest.size()[2])
                    + 2 * largest.inflate();
            return;
        }
        // The anchor is shaped, so when it has no boxes it has at least one quad and these bounds
        // get real values.
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (PetDefinition.QuadDef quad : anchor.quads()) {
            float[] corners = quad.corners();
            // Corners are consecutive x, y, z triples.
            for (int i = 0; i < 12; i++) {
                min[i % 3] = Math.min(min[i % 3], corners[i]);
                max[i % 3] = Math.max(max[i % 3], corners[i]);
            }
        }
        centerX = (min[0] + max[0]) / 2f;
        // Sits 5% of the height in from the minimum y rather than on the exact edge.
        centerY = min[1] + 0.05f * (max[1] - min[1]);
        centerZ = (min[2] + max[2]) / 2f;
        float extent = Math.min(max[0] - min[0], max[2] - min[2]);
        // A crown part keeps its full footprint; other parts are trimmed.
        anchorScale = (anchor.name().equals("crown") ? 1f : 0.55f) * extent;
    }

    /**
     * Applies the anchor part's chain of transforms, then translates to the
     * measured anchor point. Returns the anchor scale, or 0 when the model has
     * no usable anchor.
     */
    float applyCrownTransform(PoseStack stack) {
        // A model with no anchor leaves the stack untouched and returns 0.
        if (neckChain.isEmpty() || anchorScale <= 0f) return 0f;
        for (ModelPart ancestor : neckChain) {
            ancestor.translateAndRotate(stack);
        }
        // Centre values are in model pixels; dividing by 16 converts them to the block units of
        // the pose stack.
        stack.translate(centerX / 16f, centerY / 16f, centerZ / 16f);
        return anchorScale;
    }

    /** White flash overlay while {@code hurtAmount} is set. */
    public static int hurtOverlay(AnimState state) {
        // Below the 0.01 threshold no overlay is packed; above it, the overlay u coordinate
        // follows hurtAmount.
        return state.hurtAmount > 0.01F
                ? OverlayTexture.pack(OverlayTexture.u(state.hurtAmount), 10)
                : OverlayTexture.NO_OVERLAY;
    }

    /**
     * An emissive overlay in the painting wins over the translucent flag; otherwise the model is
     * cutout.
     */
    private static Function<Identifier, RenderType> chooseRenderType(PetDefinition definition) {
        if (definition.painting() != null && definition.painting().hasOverlay()) {
            return RenderTypes::entityTranslucentEmissive;
        }
        return definition.translucent() ? RenderTypes::entityTranslucent : RenderTypes::entityCutout;
    }

    @Override
    public void setupAnim(AnimState state) {
        // Most later steps add to part rotations, positions or scales with +=, so they build on
        // whatever pose this call leaves.
        super.setupAnim(state);

        // Wave amplitude drops while walking or idle; spin waves are unaffected.
        float motionDamp = (1f - 0.7f * Mth.clamp(state.walkAmount, 0f, 1f))
                * (1f - 0.6f * state.idleAmount);
        for (WaveBinding binding : waves) {
            PetDefinition.WaveDef wave = binding.wave();
            // Spin waves add an angle that grows without bound with time and are not damped by
            // motion.
            if (wave.axis() == 'S') {
                // 'S' spins the part continuously around y.
                binding.part().yRot += state.time * wave.speed() + wave.phase();
                continue;
            }
            float swing = wave.amp() * motionDamp
                    * Mth.sin(state.time * wave.speed() + wave.phase());
            // Any axis other than 'x', 'y' or 'S' rotates about z.
            switch (wave.axis()) {
                case 'x' -> binding.part().xRot += swing;
                case 'y' -> binding.part().yRot += swing;
                default -> binding.part().zRot += swing;
            }
        }
        // Ticks to seconds, assuming 20 ticks per second.
        double animSeconds = state.time / 20.0;
        Animation idle = definition.idle();
        if (idle != null) {
            // Wraps over the idle's length when it has one.
            idle.apply(partsByName,
                    idle.length() > 0f ? animSeconds % idle.length() : animSeconds,
                    animSeconds);
        }
        // No wing pose this frame means the wings keep their wave and idle offsets.
        if (state.flight != null) flapWings(state.flight);
        ModelPart straps = partsByName.get("straps");
        if (straps != null) {
            // Scale is set outright here, not multiplied, so it replaces any scale from earlier
            // steps.
            straps.xScale = state.scale;
            straps.yScale = state.scale;
            straps.zScale = state.scale;
        }
        ModelPart string = partsByName.get("string");
        if (string != null) {
            // The strings sway with the burst; the balloon tilts the opposite way.
            string.xRot += state.pitch * 0.6f;
            string.zRot += state.roll * 0.6f;
            ModelPart stringFore = partsByName.get("string2");
            if (stringFore != null) {
                stringFore.xRot += state.pitch * 0.4f;
                stringFore.zRot += state.roll * 0.4f;
            }
            ModelPart gas = partsByName.get("balloon");
            if (gas != null) {
                gas.xRot -= state.pitch * 0.7f;
                gas.zRot -= state.roll * 0.7f;
            }
        }
        // Walk, stand and idle poses stack when several weights are non-zero.
        if (state.walkAmount > 0.005f) walkCycle(state.walkPhase, Math.min(state.walkAmount, 1f));
        if (state.standAmount > 0.005f) applyStandPose(Math.min(state.standAmount, 1f));
        if (state.idleAmount > 0.005f) applyIdlePose(state.idleAmount, state.time);

        if (state.action != null) {
            // A keyframed clip for the move takes priority over the procedural pose.
            Animation trick = definition.trickAnimations().get(state.action);
            if (trick != null) {
                // A move with its own animation plays it over its length (or the
                // move's duration); other moves use the procedural pose.
                float spanSeconds = trick.length() > 0f ? trick.length()
                        : state.action.duration / 20f;
                trick.apply(partsByName, state.actionProgress * spanSeconds, animSeconds);
            } else {
                // edgeFade of the progress becomes the weight t that scales most procedural
                // offsets.
                applyActionPose(state.action, state.actionProgress, PetEmote.edgeFade(state.actionProgress), state.time);
            }
        }
        ModelPart snack = partsByName.get("snack");
        if (snack != null) {
            // Hidden at 0.52, the same point where applySnackPose finishes shrinking it.
            snack.visible = state.action == PetEmote.EAT && state.actionProgress < 0.52f;
            // Runs last, so the snack reads the head chain after the move's pose has been applied.
            if (snack.visible) applySnackPose(snack, state.actionProgress, state.time);
        }
    }

    /**
     * Animates two wing bones per side: bone 0 drives wing and tip parts, bone 1 drives wing2 and
     * tip2, each with an _l or _r suffix.
     */
    private void flapWings(WingAnimator.WingPose pose) {
        WingStyle style = pose.style();
        if (style.classic()) {
            glideWings(pose);
            return;
        }
        // The style's idle value sets a floor, so the wings keep beating even when the pose
        // reports less power.
        float power = Math.max(pose.power(), style.idle());
        float flurry = pose.flurry() * style.flutter();
        float shimmer = style.flicker()
                * (Mth.sin(pose.time() * 0.31f) + Mth.sin(pose.time() * 0.53f + 1f) * 0.6f);
        float fold = 1f - pose.spread();
        // Example: spread 0.7 or more gives 0, spread 0.35 gives 0.5 and spread 0 gives 1, bending
        // the tips when the wings are closed.
        float braked = Mth.clamp((0.7f - pose.spread()) / 0.7f, 0f, 1f);
        float hover = Math.max(0f, pose.lift());
        for (int bone = 0; bone < 2; bone++) {
            // The second bone lags the first by 0.9 rad on both the slow and the fast cycle.
            float slow = pose.cycle() - bone * 0.9f;
            float fast = pose.flurryCycle() - bone * 0.9f;
            float spread = wobble(slow) * power + wobble(fast) * flurry;
            float rise = wobble(slow + Mth.HALF_PI) * power
                    + wobble(fast + Mth.HALF_PI) * flurry;
            float roll = pose.lift() * style.give()
                    + style.stroke() * spread
                    + shimmer;
            float pitch = fold * style.fold()
                    + pose.drag() * style.give()
                    + style.open() * rise
                    + shimmer * 0.5f;
            float tilt = style.tilt() * (spread + pose.drag() * 2f);
            float tipMin = -style.bend() * 0.85f;
            float tipFor = style.flex() * (power * (0.5f + 0.5f * Mth.cos(slow - 0.4f))
                    + flurry * (0.5f + 0.5f * Mth.cos(fast - 0.4f)));
            float tipVal = tipFor + fold * style.bend() * 0.9f
                    + braked * 0.75f - hover * style.bend() * 0.6f;
            // Clamps the tip bend from below at 85% of the style's bend.
            if (tipVal < tipMin) tipVal = tipMin;
            float tipBinding = style.curl() * (
                    wobble(slow + Mth.HALF_PI - style.lag()) * power
                    + wobble(fast + Mth.HALF_PI - style.lag()) * flurry)
                    + pose.drag() * 0.3f
                    + (hover * 0.8f + braked * 0.5f) * style.kink();
            // Soft-limits the tip curl around its rest value.
            float tipRest = style.kink() - 0.4f;
            // Example: kink 0.4 makes the rest 0, and a raw value of 2 becomes 0.85 × tanh(2.35) ≈
            // 0.83. The result stays within 0.85 of the rest value.
            tipBinding = tipRest + 0.85f * (float) Math.tanh((tipBinding - tipRest) / 0.85f);
            // right = +1 selects the _l parts and -1 the _r parts, so the sign mirrors the yaw,
            // roll and tip angles between sides.
            for (int right = -1; right <= 1; right += 2) {
                String tag = (bone == 0 ? "" : "2") + (right > 0 ? "_l" : "_r");
                ModelPart arm = partsByName.get("wing" + tag);
                if (arm != null) {
                    arm.xRot += tilt;
                    arm.yRot += pose.turn() - right * pitch;
                    arm.zRot -= right * roll;
                }
                ModelPart tip = partsByName.get("tip" + tag);
                if (tip != null) {
                    tip.zRot += right * tipVal;
                    tip.yRot -= right * tipBinding;
                }
            }
        }
    }

    // Simpler steady flap for classic-style wings.
    private void glideWings(WingAnimator.WingPose pose) {
        WingStyle style = pose.style();
        // airBlend raises the flap amplitude by up to 15% per unit of blend.
        float level = 1f + 0.15f * pose.airBlend();
        float swing = Mth.sin(pose.steady()) * 0.4f * level
                + pose.drag() * style.give();
        // The beat runs a quarter cycle out of phase with the sideways swing, since it uses cos
        // where the swing uses sin.
        float beat = -Mth.cos(pose.steady()) * 0.2f * level;
        // The tip trails the arm by 2 rad of phase with a larger amplitude.
        float tipTrail = Mth.sin(pose.steady() + 2f) * 0.75f * level;
        float rise = pose.lift() * style.give();
        for (int right = -1; right <= 1; right += 2) {
            String tag = right > 0 ? "_l" : "_r";
            ModelPart arm = partsByName.get("wing" + tag);
            if (arm != null) {
                arm.xRot += beat;
                arm.yRot += pose.turn() * 0.5f - right * swing;
                arm.zRot -= right * rise;
            }
            ModelPart tip = partsByName.get("tip" + tag);
            if (tip != null) {
                tip.yRot += right * tipTrail;
            }
        }
    }

    /** Sine with its phase skewed by 0.4 * sin(phase), for an uneven beat. */
    private static float wobble(float phase) {
        // At phase π/2 this gives sin(π/2 - 0.4) ≈ 0.92, while at 0 and π the skew is 0; the zero
        // crossings stay put and only the shape inside each half-wave changes.
        return Mth.sin(phase - 0.4f * Mth.sin(phase));
    }

    /**
     * Legs and feet are handled separately, so a model with both gets both sets of offsets on
     * shared parts such as body, head and tail.
     */
    private void walkCycle(float phase, float amount) {
        float strideForward = Mth.sin(phase);
        float strideBack = Mth.cos(phase);
        if (!hasLegs && !hasFeet) {
            // Models without legs or feet bob and squash the whole body.
            float hop = Math.abs(Mth.sin(phase * 0.5f));
            lowerPart("body", hop * 4.5f * amount);
            // Example: at the top of the hop (1) the body scales by y ×1.144 and x, z ×0.914 at
            // full amount; at the bottom (0) the signs flip.
            squashBody((hop - 0.4f) * 0.24f * amount);
            return;
        }
        if (hasLegs) {
            // Diagonal leg pairs swing together.
            swingLeg("leg_fl", strideBack, strideForward, amount);
            swingLeg("leg_br", strideBack, strideForward, amount);
            swingLeg("leg_fr", -strideBack, -strideForward, amount);
            swingLeg("leg_bl", -strideBack, -strideForward, amount);
            float undulation = strideForward * 0.03f * amount;
            // abs(cos) peaks twice per stride, once under each diagonal pair.
            lowerPart("body", Math.abs(strideBack) * 0.7f * amount);
            rotatePart("body", 0f, 0f, undulation);
            // The head counters the neck and body roll; tail segments trail with
            // increasing lag and amplitude.
            float neckOuter = Mth.sin(phase * 2f - 0.6f) * 0.035f * amount;
            float neckInner = Mth.sin(phase * 2f - 1.3f) * 0.03f * amount;
            rotatePart("neck", neckOuter, 0f, 0f);
            rotatePart("neck2", neckInner, 0f, 0f);
            // The head cancels 80% of the combined neck pitch and all of the body roll.
            rotatePart("head", -(neckOuter + neckInner) * 0.8f, 0f, -undulation);
            rotatePart("tail", 0f, Mth.sin(phase - 0.6f) * 0.140f * amount, 0f);
            rotatePart("tail2", 0f, Mth.sin(phase - 1.3f) * 0.170f * amount, 0f);
            rotatePart("tail3", 0f, Mth.sin(phase - 2.0f) * 0.200f * amount, 0f);
        }
        if (hasFeet) {
            // Waddle: the body rolls side to side while the feet step in turn and
            // the arms counter-swing.
            float bodyUndulation = strideForward * 0.11f * amount;
            // abs(sin) peaks twice per stride, once for each foot's step.
            float hopLift = Math.abs(strideForward) * 0.45f * amount;
            lowerPart("body", hopLift);
            rotatePart("body", 0f, strideBack * 0.06f * amount, bodyUndulation);
            swingFoot("foot_r", strideBack, strideForward, bodyUndulation, hopLift, amount);
            // The left foot gets the negated stride so the two feet alternate.
            swingFoot("foot_l", -strideBack, -strideForward, bodyUndulation, hopLift, amount);
            // The head partly counters the body's roll.
            rotatePart("head", 0f, -strideBack * 0.05f * amount, -bodyUndulation * 0.75f);
            rotatePart("flipper_l", 0f, 0f, (-0.28f - strideForward * 0.12f) * amount);
            // The flippers hold a constant 0.28 splay in opposite directions, plus a swing shared
            // by both.
            rotatePart("flipper_r", 0f, 0f, (0.28f - strideForward * 0.12f) * amount);
            rotatePart("arm_l", strideBack * 0.45f * amount, 0f, 0f);
            rotatePart("arm_r", -strideBack * 0.45f * amount, 0f, 0f);
            rotatePart("tail", 0f, Mth.sin(phase - 0.6f) * 0.120f * amount, 0f);
        }
    }

    /**
     * Multiplies rather than sets, so repeated calls in one frame compound. Example: amount 0.16
     * scales y by 1.16 and x, z by 0.904.
     */
    private void squashBody(float amount) {
        ModelPart body = partsByName.get("body");
        if (body != null) {
            body.yScale *= 1f + amount;
            body.xScale *= 1f - amount * 0.6f;
            body.zScale *= 1f - amount * 0.6f;
        }
    }

    /** Crouched standing pose. */
    private void applyStandPose(float amount) {
        // The leg, foot and flipper rotations below still run; parts that don't exist are skipped.
        if (!hasLegs && !hasFeet) {
            // Models without legs or feet squash the whole body instead.
            squashBody(0.16f * amount);
        }
        rotatePart("leg_fl", -0.6f * amount, 0f, 0f);
        rotatePart("leg_fr", -0.6f * amount, 0f, 0f);
        rotatePart("leg_bl", 0.6f * amount, 0f, 0f);
        rotatePart("leg_br", 0.6f * amount, 0f, 0f);
        rotatePart("foot_l", 0.45f * amount, 0f, 0f);
        rotatePart("foot_r", 0.45f * amount, 0f, 0f);
        rotatePart("flipper_l", 0f, 0f, -0.8f * amount);
        rotatePart("flipper_r", 0f, 0f, 0.8f * amount);
        // Arms fold only on models with feet, not on legged or legless ones.
        if (hasFeet) {
            rotatePart("arm_l", 0f, 0f, -0.9f * amount);
            rotatePart("arm_r", 0f, 0f, 0.9f * amount);
        }
    }

    /** Relaxed pose with an occasional slow bob of the neck and head. */
    private void applyIdlePose(float amount, float time) {
        // Both sines are clipped at 0, so the bob only appears while the slow 0.045 envelope is
        // positive, about half of each roughly 140-tick period. Its peak is 0.12 × amount.
        float chest = Math.max(0f, Mth.sin(time * 0.35f))
                * Math.max(0f, Mth.sin(time * 0.045f)) * 0.12f * amount;
        rotatePart("neck", 0.28f * amount + chest, 0f, 0f);
        rotatePart("neck2", 0.2f * amount, 0f, 0f);
        // With a neck, the head tilts less because the neck already adds its own 0.28.
        rotatePart("head", (partsByName.containsKey("neck") ? 0.3f : 0.38f) * amount + chest, 0f, 0.06f * amount);
        rotatePart("tail", 0.35f * amount, 0f, 0f);
        rotatePart("tail2", 0.2f * amount, 0f, 0f);
        rotatePart("wing_l", 0.25f * amount, 0f, 0.3f * amount);
        rotatePart("wing_r", 0.25f * amount, 0f, -0.3f * amount);
        rotatePart("flipper_l", 0f, 0f, 0.18f * amount);
        rotatePart("flipper_r", 0f, 0f, -0.18f * amount);
        rotatePart("arm_l", 0f, 0f, 0.3f * amount);
        rotatePart("arm_r", 0f, 0f, -0.3f * amount);
        rotatePart("antenna_l", 0.5f * amount, 0f, 0f);
        rotatePart("antenna_r", 0.5f * amount, 0f, 0f);
        rotatePart("leaf_l", 0f, 0f, 0.7f * amount);
        rotatePart("leaf_r", 0f, 0f, -0.7f * amount);
        rotatePart("ear_l", 0.2f * amount, 0f, 0.9f * amount);
        rotatePart("ear_r", 0.2f * amount, 0f, -0.9f * amount);
        rotatePart("fuse", 0f, 0f, 0.6f * amount);
        // Models without a head stretch the body slightly instead.
        if (!partsByName.containsKey("head")) {
            // Negative amount: at full idle y scales by 0.86 and x, z by 1.084.
            squashBody(-0.14f * amount);
        }
    }

    // The leg swings about its hip and shifts up on the forward half of the stride.
    private void swingLeg(String name, float forward, float strideForward, float amount) {
        // forward is passed the stride's cosine, so the swing leads the lift by a quarter cycle.
        rotatePart(name, forward * 0.5f * amount, 0f, 0f);
        // Only the positive half of the stride applies, up to 1.1 pixels at full amount.
        lowerPart(name, Math.max(0f, strideForward) * 1.1f * amount);
    }

    // Feet step forward and back, lift on the forward half of the stride and
    // counter the body's roll.
    private void swingFoot(String name, float strideBack, float strideForward, float bodyUndulation, float hopLift, float amount) {
        ModelPart foot = partsByName.get(name);
        if (foot != null) {
            // Positive only during the forward half of the stride; it sets both the offset and the
            // toe tilt.
            float strikeExtension = Math.max(0f, strideForward);
            foot.z += strideBack * 1.3f * amount;
            // hopLift is added here while the body's y is reduced by the same value.
            foot.y += hopLift - strikeExtension * 1.0f * amount;
            foot.xRot -= strikeExtension * 0.300f * amount;
            // Rolling the foot by the body's undulation in the other direction keeps it level.
            foot.zRot -= bodyUndulation;
        }
    }

    /** Subtracts the amount from the part's y position. */
    private void lowerPart(String name, float amount) {
        ModelPart part = partsByName.get(name);
        if (part != null) {
            part.y -= amount;
        }
    }

    // Reach for the snack, snap and chew, then swish the tail.
    private void applyEatPose(float progress, float time) {
        // Three overlapping phases of the move from PetEmote.pulse: lift over 0 to 0.45, arch over
        // 0.3 to 0.6, and lower over 0.55 to 1.
        float lift = PetEmote.pulse(progress, 0f, 0.45f);
        float arch = PetEmote.pulse(progress, 0.3f, 0.6f);
        float lower = PetEmote.pulse(progress, 0.55f, 1f);
        rotatePart("neck", 0.35f * lift + 0.7f * arch - 0.2f * lower, 0f, 0f);
        rotatePart("neck2", 0.2f * lift + 0.35f * arch, 0f, 0f);
        rotatePart("head", 0.25f * lift + 0.3f * arch - 0.3f * lower, 0f, 0f);
        // Before 0.52 the jaw snaps with one pulse; from 0.52 to 0.85 it chews rhythmically at up
        // to 0.35; after that it closes.
        float chew = progress < 0.52f
                ? PetEmote.pulse(progress, 0.2f, 0.54f) * 0.9f
                : progress < 0.85f ? Math.abs(Mth.sin(time * 1.6f)) * 0.35f : 0f;
        rotatePart("jaw", chew, 0f, 0f);
        rotatePart("tail", 0f, Mth.sin(time * 1.2f) * 0.5f * lower, 0f);
        rotatePart("tail2", 0f, Mth.sin(time * 1.2f - 0.8f) * 0.5f * lower, 0f);
    }

    // The snack arcs toward the snout until 0.48 of the move and shrinks
    // between 0.4 and 0.52.
    private void applySnackPose(ModelPart snack, float progress, float time) {
        // Uses the head chain's current rotations, so the target follows the jaw pose already set
        // for this frame.
        Vector3f target = getSnackPosition();
        // Example: progress 0.24 gives flight 0.5, halfway from the current position with the arc
        // at its peak of 10 pixels subtracted from y.
        float flight = Mth.clamp(progress / 0.48f, 0f, 1f);
        // Lerping from the part's current position each frame means the start point is whatever
        // position the snack had before this call.
        snack.setPos(Mth.lerp(flight, snack.x, target.x()),
                Mth.lerp(flight, snack.y, target.y()) - Mth.sin(flight * Mth.PI) * 10f,
                Mth.lerp(flight, snack.z, target.z()));
        snack.xRot = Mth.sin(time * 0.9f) * 0.3f;
        snack.zRot = Mth.sin(time * 1.3f) * 0.25f;
        // Optional wing and leg parts of the snack; missing parts are skipped.
        rotatePart("snack_wing_l", 0f, 0f, -0.6f - Mth.sin(time * 2.5f) * 0.6f);
        rotatePart("snack_wing_r", 0f, 0f, 0.6f + Mth.sin(time * 2.5f) * 0.6f);
        rotatePart("snack_leg_l", Mth.sin(time * 2f) * 0.8f, 0f, 0f);
        rotatePart("snack_leg_r", -Mth.sin(time * 2f) * 0.8f, 0f, 0f);
        // Example: progress 0.4 keeps full size, 0.46 gives 0.7, and 0.52 onward gives 0.4.
        float shrink = 1f - 0.6f * Mth.clamp((progress - 0.4f) / 0.12f, 0f, 1f);
        snack.xScale = shrink;
        snack.yScale = shrink;
        snack.zScale = shrink;
    }

    /** Snout position in model pixels, through the head chain's current transforms. */
    private Vector3f getSnackPosition() {
        // A fresh stack starts from identity, so the result is in root model space; an empty head
        // chain returns the snout offset itself.
        PoseStack pose = new PoseStack();
        for (ModelPart part : headChain) {
            part.translateAndRotate(pose);
        }
        // Offset (0, 1, -6) pixels in the local space of the last chain part, written in block
        // units to match the pose stack.
        Vector3f snout = new Vector3f(0f, 1f / 16f, -6f / 16f);
        pose.last().pose().transformPosition(snout);
        // Back from block units to pixels to match ModelPart positions.
        return snout.mul(16f);
    }

    /**
     * Most cases scale every offset by t; EAT and SNEEZE use progress windows, and BOOM uses
     * progress and time without t.
     */
    private void applyActionPose(PetEmote action, float progress, float t, float time) {
        switch (action) {
            case EAT -> applyEatPose(progress, time);
            case ROAR -> {
                rotatePart("neck", -0.25f * t, 0f, 0f);
                rotatePart("head", -0.55f * t, 0f, 0f);
                rotatePart("jaw", 0.75f * t, 0f, 0f);
                spreadWings(0.55f * t);
                rotatePart("tail", 0f, Mth.sin(time * 1.3f) * 0.4f * t, 0f);
            }
            case FIRE -> {
                rotatePart("neck", 0.15f * t, 0f, 0f);
                rotatePart("head", 0.1f * t, Mth.sin(time * 0.4f) * 0.15f * t, 0f);
                rotatePart("jaw", 0.6f * t, 0f, 0f);
                spreadWings(0.3f * t);
            }
            case WAVE -> {
                rotatePart("arm_r", 0f, 0f, (2.4f + Mth.sin(time * 1.2f) * 0.4f) * t);
                rotatePart("head", 0f, 0f, 0.18f * t);
            }
            case TAIL_WAG -> {
                rotatePart("tail", 0f, Mth.sin(time * 1.1f) * 0.55f * t, 0f);
                rotatePart("tail2", 0f, Mth.sin(time * 1.1f - 0.8f) * 0.55f * t, 0f);
                rotatePart("tail3", 0f, Mth.sin(time * 1.1f - 1.6f) * 0.55f * t, 0f);
                rotatePart("head", 0f, Mth.sin(time * 0.55f) * 0.25f * t, 0f);
            }
            case WADDLE -> {
                float gait = Mth.sin(time * 0.9f);
                rotatePart("foot_l", gait * 0.6f * t, 0f, 0f);
                rotatePart("foot_r", -gait * 0.6f * t, 0f, 0f);
                rotatePart("flipper_l", 0f, 0f, (-0.6f + gait * 0.25f) * t);
                rotatePart("flipper_r", 0f, 0f, (0.6f + gait * 0.25f) * t);
                rotatePart("head", 0f, 0f, gait * 0.12f * t);
                // Diagonal leg pairs swing together on four-legged models.
                rotatePart("leg_fl", gait * 0.5f * t, 0f, 0f);
                rotatePart("leg_br", gait * 0.5f * t, 0f, 0f);
                rotatePart("leg_fr", -gait * 0.5f * t, 0f, 0f);
                rotatePart("leg_bl", -gait * 0.5f * t, 0f, 0f);
            }
            case DANCE -> {
                // Four full beats over the move; NOD below uses three and SHAKE four.
                float beat = Mth.sin(progress * Mth.PI * 8f);
                rotatePart("flipper_l", 0f, 0f, (-0.9f - beat * 0.5f) * t);
                rotatePart("flipper_r", 0f, 0f, (0.9f - beat * 0.5f) * t);
                rotatePart("arm_l", 0f, 0f, (-1.2f - beat * 0.7f) * t);
                rotatePart("arm_r", 0f, 0f, (1.2f - beat * 0.7f) * t);
                spreadWings((0.3f + Math.abs(beat) * 0.25f) * t);
                rotatePart("leg_fl", beat * 0.45f * t, 0f, 0f);
                rotatePart("leg_br", beat * 0.45f * t, 0f, 0f);
                rotatePart("leg_fr", -beat * 0.45f * t, 0f, 0f);
                rotatePart("leg_bl", -beat * 0.45f * t, 0f, 0f);
                // Each foot lifts only on its own half of the beat.
                rotatePart("foot_l", Math.max(0f, beat) * -0.5f * t, 0f, 0f);
                rotatePart("foot_r", Math.max(0f, -beat) * -0.5f * t, 0f, 0f);
                rotatePart("head", 0f, 0f, beat * 0.2f * t);
                rotatePart("tail", 0f, beat * 0.45f * t, 0f);
                rotatePart("tail2", 0f, Mth.sin(progress * Mth.PI * 8f - 0.8f) * 0.45f * t, 0f);
            }
            case NOD -> {
                float nod = Mth.sin(progress * Mth.PI * 6f) * t;
                rotatePart("neck", nod * 0.12f, 0f, 0f);
                rotatePart("head", nod * 0.35f + 0.1f * t, 0f, 0f);
            }
            case SHAKE -> {
                float shake = Mth.sin(progress * Mth.PI * 8f) * t;
                rotatePart("neck", 0f, shake * 0.2f, 0f);
                rotatePart("head", 0f, shake * 0.5f, 0f);
            }
            case CHEER -> {
                rotatePart("flipper_l", 0f, 0f, (-1.7f + Mth.sin(time * 1.3f) * 0.25f) * t);
                rotatePart("flipper_r", 0f, 0f, (1.7f - Mth.sin(time * 1.3f) * 0.25f) * t);
                rotatePart("arm_l", 0f, 0f, (-2.3f + Mth.sin(time * 1.3f) * 0.3f) * t);
                rotatePart("arm_r", 0f, 0f, (2.3f - Mth.sin(time * 1.3f) * 0.3f) * t);
                spreadWings(0.7f * t);
                rotatePart("head", -0.3f * t, 0f, 0f);
                rotatePart("jaw", 0.45f * t, 0f, 0f);
                rotatePart("tail", 0f, Mth.sin(time * 1.2f) * 0.5f * t, 0f);
                rotatePart("leg_fl", -0.4f * t, 0f, 0f);
                rotatePart("leg_fr", -0.4f * t, 0f, 0f);
            }
            case SIT -> {
                // Legs fold under: hind legs the most, fore legs partly, feet tilt
                // (rotations only).
                rotatePart("leg_bl", -1.25f * t, 0f, 0f);
                rotatePart("leg_br", -1.25f * t, 0f, 0f);
                rotatePart("leg_fl", -0.35f * t, 0f, 0f);
                rotatePart("leg_fr", -0.35f * t, 0f, 0f);
                rotatePart("neck", 0.2f * t, 0f, 0f);
                rotatePart("head", 0.15f * t, Mth.sin(time * 0.18f) * 0.3f * t, 0f);
                rotatePart("tail", 0.3f * t, Mth.sin(time * 0.5f) * 0.3f * t, 0f);
                rotatePart("foot_l", -0.5f * t, 0f, 0f);
                rotatePart("foot_r", -0.5f * t, 0f, 0f);
            }
            case PLAY_DEAD -> {
                // Limbs splay out and twitch.
                float twitch = Mth.sin(time * 0.9f) * 0.18f * t;
                rotatePart("leg_fl", -0.5f * t + twitch, 0f, 0f);
                rotatePart("leg_fr", -0.5f * t - twitch, 0f, 0f);
                rotatePart("leg_bl", 0.5f * t - twitch, 0f, 0f);
                rotatePart("leg_br", 0.5f * t + twitch, 0f, 0f);
                rotatePart("foot_l", (-0.7f + twitch) * t, 0f, 0f);
                rotatePart("foot_r", (-0.7f - twitch) * t, 0f, 0f);
                rotatePart("flipper_l", 0f, 0f, -1.1f * t);
                rotatePart("flipper_r", 0f, 0f, 1.1f * t);
                rotatePart("arm_l", 0f, 0f, -1.1f * t);
                rotatePart("arm_r", 0f, 0f, 1.1f * t);
                spreadWings(0.6f * t);
                rotatePart("jaw", 0.5f * t, 0f, 0f);
                rotatePart("neck", -0.25f * t, 0f, 0f);
                rotatePart("tail", -0.2f * t, 0f, 0f);
            }
            case CHASE_TAIL -> {
                // Head and tail turn toward each other while the legs scramble.
                rotatePart("neck", 0f, -0.35f * t, 0f);
                rotatePart("head", 0f, -0.5f * t, 0f);
                rotatePart("jaw", Math.abs(Mth.sin(time * 0.8f)) * 0.4f * t, 0f, 0f);
                rotatePart("tail", 0f, -0.6f * t, 0f);
                rotatePart("tail2", 0f, -0.5f * t, 0f);
                rotatePart("tail3", 0f, -0.4f * t, 0f);
                float spin = Mth.sin(time * 1.4f) * 0.6f * t;
                rotatePart("leg_fl", spin, 0f, 0f);
                rotatePart("leg_br", spin, 0f, 0f);
                rotatePart("leg_fr", -spin, 0f, 0f);
                rotatePart("leg_bl", -spin, 0f, 0f);
                rotatePart("foot_l", spin * 0.6f, 0f, 0f);
                rotatePart("foot_r", -spin * 0.6f, 0f, 0f);
            }
            case SNEEZE -> {
                // Draw back, then thrust forward for the sneeze.
                float pull = PetEmote.pulse(progress, 0f, 0.55f);
                float thrust = PetEmote.pulse(progress, 0.5f, 0.85f);
                rotatePart("neck", -0.25f * pull + 0.3f * thrust, 0f, 0f);
                rotatePart("head", -0.4f * pull + 0.45f * thrust, 0f, 0f);
                rotatePart("jaw", 0.6f * thrust, 0f, 0f);
                spreadWings(0.4f * thrust);
                rotatePart("flipper_l", 0f, 0f, -0.7f * thrust);
                rotatePart("flipper_r", 0f, 0f, 0.7f * thrust);
            }
            case BOOM -> {
                // The body swells, the arms rise and the fuse wiggles.
                ModelPart body = partsByName.get("body");
                if (body != null) {
                    // The floor keeps the scale from reaching zero or going negative.
                    float swell = Math.max(0.001f, PetEmote.squashScale(progress));
                    body.xScale *= swell;
                    body.yScale *= swell;
                    body.zScale *= swell;
                }
                // The arms reach full height at 0.78 of the move and hold there.
                float hold = Math.min(1f, progress / 0.78f);
                rotatePart("arm_l", 0f, 0f, -1.9f * hold);
                rotatePart("arm_r", 0f, 0f, 1.9f * hold);
                rotatePart("fuse", 0f, 0f, Mth.sin(time * 1.7f) * 0.4f);
            }
            case HOP, FLIP, BACKFLIP, SPIN -> {
                // Flippers, arms and wings spread wide; the legs tuck in.
                rotatePart("flipper_l", 0f, 0f, -0.9f * t);
                rotatePart("flipper_r", 0f, 0f, 0.9f * t);
                rotatePart("arm_l", 0f, 0f, -0.9f * t);
                rotatePart("arm_r", 0f, 0f, 0.9f * t);
                spreadWings(0.35f * t);
                rotatePart("leg_fl", -0.5f * t, 0f, 0f);
                rotatePart("leg_fr", -0.5f * t, 0f, 0f);
                rotatePart("leg_bl", 0.5f * t, 0f, 0f);
                rotatePart("leg_br", 0.5f * t, 0f, 0f);
            }
            // bank has opposite signs on the two sides, and the second pair gets 60% of it.
            case LOOP, DASH, BARREL_ROLL -> {
                // Counter-phased wing roll plus tail and arms.
                float bank = Mth.sin(time * 1.4f) * 0.5f * t;
                rotatePart("wing_l", 0f, 0f, bank);
                rotatePart("wing_r", 0f, 0f, -bank);
                rotatePart("wing2_l", 0f, 0f, bank * 0.6f);
                rotatePart("wing2_r", 0f, 0f, -bank * 0.6f);
                rotatePart("tail", -0.2f * t, 0f, 0f);
                rotatePart("arm_l", 0f, 0f, -0.6f * t);
                rotatePart("arm_r", 0f, 0f, 0.6f * t);
            }
            // Moves without a case here leave the pose unchanged.
            default -> {
            }
        }
    }

    // Wings spread sideways by the given roll angle; the second pair by half.
    private void spreadWings(float angle) {
        // Positive angle rolls the left wings by a negative z and the right wings by a positive z.
        rotatePart("wing_l", 0f, 0f, -angle);
        rotatePart("wing_r", 0f, 0f, angle);
        rotatePart("wing2_l", 0f, 0f, -angle * 0.5f);
        rotatePart("wing2_r", 0f, 0f, angle * 0.5f);
    }

    /**
     * Adds to the existing rotation so calls stack; a name with no part is ignored.
     */
    private void rotatePart(String name, float x, float y, float z) {
        ModelPart part = partsByName.get(name);
        if (part != null) {
            part.xRot += x;
            part.yRot += y;
            part.zRot += z;
        }
    }
}
