package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

/** Stand-in for the host game's MeshDefinition, written from the mod's calls; not the real class. */
public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.offset(0F, 0F, 0F));

    public PartDefinition getRoot() {
        return root;
    }
}
