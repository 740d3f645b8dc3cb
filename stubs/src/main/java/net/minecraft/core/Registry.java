package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Stand-in for the host game's registries: values kept by id; not the real class. */
public class Registry<T> {
    private final Map<Identifier, T> values = new HashMap<>();

    public void register(Identifier id, T value) {
        values.put(id, value);
    }

    /** The value registered under this id, or null. */
    public T getValue(Identifier id) {
        return values.get(id);
    }
}
