package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/** Stand-in for the host game's LivingEntity, written from the mod's calls; not the real class. */
public abstract class LivingEntity extends Entity {
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    private float health = 20.0F;

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, 20.0F));
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public boolean isAlive() {
        return !isDeadOrDying();
    }

    /** Nobody in the stand-in world wears armour. */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    // The stand-in world has neither elytra flight nor ladders.
    public boolean isFallFlying() {
        return false;
    }

    public boolean onClimbable() {
        return false;
    }
}
