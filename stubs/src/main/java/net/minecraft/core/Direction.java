package net.minecraft.core;

/** Stand-in for the host game's Direction, written from the mod's calls; not the real class. */
public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    public enum Axis {
        X, Y, Z
    }
}
