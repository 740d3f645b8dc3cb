package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;

/** Stand-in for the host game's RenderLayer, written from the mod's calls; not the real class. */
public abstract class RenderLayer<S, M> {
    private final RenderLayerParent<S, M> parent;

    protected RenderLayer(RenderLayerParent<S, M> parent) {
        this.parent = parent;
    }

    public M getParentModel() {
        return parent.getModel();
    }

    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, S state,
            float xAngle, float yAngle);
}
