package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Stand-in for the host game's LocalPlayer, written from the mod's calls; not the real class. Each
 * tick it walks by the movement keys of {@link Options} over the level's blocks: walk, sprint,
 * sneak, jump with gravity, or fly while {@code getAbilities().flying}.
 */
public class LocalPlayer extends AbstractClientPlayer {
    private double motionY;

    public LocalPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }

    @Override
    public void tick() {
        super.tick();
        Options options = Minecraft.getInstance().options;
        float forward = (options.keyUp.isDown() ? 1 : 0) - (options.keyDown.isDown() ? 1 : 0);
        float strafe = (options.keyLeft.isDown() ? 1 : 0) - (options.keyRight.isDown() ? 1 : 0);
        boolean flying = getAbilities().flying;
        crouching = options.keyShift.isDown() && !flying;
        double speed = crouching ? 0.065 : options.keySprint.isDown() && forward > 0 ? 0.28 : 0.216;
        double length = Math.sqrt(forward * forward + strafe * strafe);
        if (length > 0) {
            // Yaw 0 faces +Z; left of it is +X.
            float yaw = yRot * Mth.DEG_TO_RAD;
            double moveX = (-Mth.sin(yaw) * forward + Mth.cos(yaw) * strafe) / length * speed;
            double moveZ = (Mth.cos(yaw) * forward + Mth.sin(yaw) * strafe) / length * speed;
            x += moveX;
            z += moveZ;
            yBodyRot = yRot;
        } else {
            yBodyRot = yRot + Mth.clamp(Mth.wrapDegrees(yBodyRot - yRot), -50.0F, 50.0F);
        }
        yHeadRot = yRot;
        if (flying) {
            motionY = (options.keyJump.isDown() ? 0.375 : 0) - (options.keyShift.isDown() ? 0.375 : 0);
        } else {
            if (onGround && options.keyJump.isDown()) motionY = 0.42;
            motionY = (motionY - 0.08) * 0.98;
        }
        double nextY = y + motionY;
        BlockPos below = new BlockPos(Mth.floor(x), Mth.floor(nextY), Mth.floor(z));
        onGround = motionY <= 0 && !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
        if (onGround) {
            nextY = below.getY() + 1;
            motionY = 0;
        }
        y = nextY;
    }

    /** Back to life after death, at full health where the player stands. */
    public void respawn() {
        setHealth(20.0F);
    }

    /** Sends the abilities to the server; the stand-in has no connection. */
    public void onUpdateAbilities() {
    }
}
