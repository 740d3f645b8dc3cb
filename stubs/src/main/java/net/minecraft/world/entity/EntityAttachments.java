package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Stand-in for the host game's EntityAttachments: points on an entity relative to its feet; not the real class. */
public record EntityAttachments(float height) {
    /** The name tag sits half a block above the head. */
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return attachment == EntityAttachment.NAME_TAG && index == 0 ? new Vec3(0.0, height + 0.5, 0.0) : null;
    }
}
