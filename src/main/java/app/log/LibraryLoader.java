package app.log;

/** Loads a native library through Logger2's loader (the app's context once Logger2 is set up). */
public class LibraryLoader {
    public static void load(String soName) {
        Logger2.load(soName);
    }
}
