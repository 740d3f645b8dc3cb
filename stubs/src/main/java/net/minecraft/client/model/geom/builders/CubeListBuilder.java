package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

/** Stand-in for the host game's CubeListBuilder, written from the mod's calls; not the real class. */
public class CubeListBuilder {
    private record Box(int u, int v, float x, float y, float z, float width, float height, float depth,
            CubeDeformation grow, Set<Direction> faces) {}

    private final List<Box> boxes = new ArrayList<>();
    private int u;
    private int v;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, Set<Direction> faces) {
        boxes.add(new Box(u, v, x, y, z, width, height, depth, new CubeDeformation(0F, 0F, 0F), faces));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float width, float height, float depth, CubeDeformation grow) {
        boxes.add(new Box(u, v, x, y, z, width, height, depth, grow, EnumSet.allOf(Direction.class)));
        return this;
    }

    List<ModelPart.Cube> bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> cubes = new ArrayList<>();
        for (Box box : boxes) {
            // Every box is baked with mirror set to false, since this stub has no mirror()
            // setting, unlike the game's CubeListBuilder, whose mirror flag swaps a box's x faces.
            cubes.add(new ModelPart.Cube(box.u, box.v, box.x, box.y, box.z, box.width, box.height, box.depth,
                    box.grow.growX(), box.grow.growY(), box.grow.growZ(), false, texWidth, texHeight, box.faces));
        }
        return cubes;
    }
}
