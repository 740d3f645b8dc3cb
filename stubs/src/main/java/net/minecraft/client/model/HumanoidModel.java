package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;

/** Stand-in for the host game's HumanoidModel, written from the mod's calls; not the real class. */
public class HumanoidModel<T extends HumanoidRenderState> extends Model<T> {
    public final ModelPart head;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    /** The root must hold parts named head, body, right_arm, left_arm, right_leg and left_leg. */
    public HumanoidModel(ModelPart root) {
        super(root, RenderTypes::entityCutout);
        head = root.getChild("head");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }
}
