package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for the host game's Entity, written from the mod's calls; not the real class. Position,
 * rotation (yaw 0 faces +Z) and the previous tick's values for interpolation.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public double xo;
    public double yo;
    public double zo;
    public float yRotO;
    public int tickCount;
    protected double x;
    protected double y;
    protected double z;
    protected float yRot;
    protected boolean onGround;
    protected boolean crouching;
    protected UUID uuid = UUID.randomUUID();
    private int id = NEXT_ID.getAndIncrement();

    /** One game tick: the current position and rotation become the previous ones. */
    public void tick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        tickCount++;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Sets the position; the previous position stays for interpolation. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The position between the last tick's and this tick's. */
    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (x - xo) * partialTick, yo + (y - yo) * partialTick, zo + (z - zo) * partialTick);
    }

    public double distanceToSqr(double x, double y, double z) {
        return new Vec3(this.x, this.y, this.z).distanceToSqr(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(float partialTick) {
        return yRotO + (yRot - yRotO) * partialTick;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isCrouching() {
        return crouching;
    }

    /** Sneaking hides the name; the stand-in ties it to crouching. */
    public boolean isDiscrete() {
        return crouching;
    }

    public Pose getPose() {
        return crouching ? Pose.CROUCHING : Pose.STANDING;
    }

    public float getBbHeight() {
        return crouching ? 1.5F : 1.8F;
    }

    public double getEyeY() {
        return y + (crouching ? 1.27 : 1.62);
    }

    public EntityAttachments getAttachments() {
        return new EntityAttachments(getBbHeight());
    }

    // The stand-in world has no invisibility, vehicles, water or spectators.
    public boolean isInvisible() {
        return false;
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isInWater() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public abstract Component getName();

    public Component getDisplayName() {
        return getName();
    }
}
