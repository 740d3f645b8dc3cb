package net.minecraft.client.model.geom;

/** Stand-in for the host game's PartPose, written from the mod's calls; not the real class. Offsets in model pixels, angles in radians. */
public record PartPose(float x, float y, float z, float xRot, float yRot, float zRot) {
    public static PartPose offset(float x, float y, float z) {
        return new PartPose(x, y, z, 0F, 0F, 0F);
    }

    public static PartPose offsetAndRotation(float x, float y, float z, float xRot, float yRot, float zRot) {
        return new PartPose(x, y, z, xRot, yRot, zRot);
    }
}
