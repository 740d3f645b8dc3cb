package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for the host game's BlockState: the stand-in world has only air and full solid blocks; not the real class. */
public class BlockState {
    public static final BlockState AIR = new BlockState(false);
    public static final BlockState SOLID = new BlockState(true);

    private final boolean solid;

    private BlockState(boolean solid) {
        this.solid = solid;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return solid ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    /** How much light the block takes away: 15 for a solid block, 0 for air. */
    public int getLightDampening() {
        return solid ? 15 : 0;
    }
}
