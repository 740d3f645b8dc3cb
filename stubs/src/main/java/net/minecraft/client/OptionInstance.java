package net.minecraft.client;

/** Stand-in for the host game's OptionInstance: one option's value; not the real class. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
