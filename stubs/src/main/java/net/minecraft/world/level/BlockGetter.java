package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the host game's BlockGetter: what holds blocks; not the real class. */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
}
