package com.renvozo.library.optimus.apm.File;

/**
 * Stand-in for the outside APM SDK's file helper (the APM service is not rebuilt): keeps the
 * debug switch.
 */
public class ApmFileHelper {
    private static boolean debug;

    public static void enableDebug() {
        debug = true;
    }

    public static boolean isDebug() {
        return debug;
    }
}
