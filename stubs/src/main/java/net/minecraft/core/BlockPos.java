package net.minecraft.core;

/** Stand-in for the host game's BlockPos, written from the mod's calls; not the real class. The flat stand-in world reads only the height. */
public class BlockPos {
    protected int y;

    public BlockPos(int x, int y, int z) {
        this.y = y;
    }

    public int getY() {
        return y;
    }

    /** A block position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.y = y;
            return this;
        }

        /** The block containing this point. */
        public MutableBlockPos set(double x, double y, double z) {
            return set((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }
    }
}
