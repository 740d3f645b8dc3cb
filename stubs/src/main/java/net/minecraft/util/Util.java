package net.minecraft.util;

/** Stand-in for the host game's Util, written from the mod's calls; not the real class. */
public class Util {
    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    private static final OS PLATFORM = new OS();

    public static OS getPlatform() {
        return PLATFORM;
    }

    /** The platform's browser: the stand-in records each address it is asked to open. */
    public static final class OS {
        public final java.util.List<String> opened = new java.util.ArrayList<>();

        public void openUri(String uri) {
            opened.add(uri);
        }
    }
}
