package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;

/**
 * Stand-in for the host game's VoxelShape, written from the mod's calls; not the real class.
 * A box inside the unit block (empty when {@code min > max}).
 */
public class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(1, 1, 1, 0, 0, 0);
    public static final VoxelShape BLOCK = new VoxelShape(0, 0, 0, 1, 1, 1);

    private final double[] min;
    private final double[] max;

    public VoxelShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.min = new double[] {minX, minY, minZ};
        this.max = new double[] {maxX, maxY, maxZ};
    }

    public boolean isEmpty() {
        return min[0] > max[0] || min[1] > max[1] || min[2] > max[2];
    }

    /** The highest extent along {@code axis} over the column at the other two coordinates (a box: its top). */
    public double max(Direction.Axis axis, double first, double second) {
        return isEmpty() ? Double.NEGATIVE_INFINITY : max[axis.ordinal()];
    }

    public double min(Direction.Axis axis, double first, double second) {
        return isEmpty() ? Double.POSITIVE_INFINITY : min[axis.ordinal()];
    }
}
