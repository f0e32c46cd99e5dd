package loader;

/**
 * Stand-in for the loader of the native video and GL engine libraries, which are not part of
 * this build: there is nothing to load, so load only records that it was asked.
 */
public class NativeLibLoader {
    private static volatile boolean loaded;

    public static void load() {
        loaded = true;
    }
}
