package com.renvozo.library.optimus.apm.File;

/**
 * Stand-in for the outside APM SDK's file-report switches (the APM service is not rebuilt): keeps
 * the log switch and whether file reports are on.
 */
public class ApmFileConfig {
    private static boolean logEnabled;
    private static boolean enabled;

    public static void setLogEnabled(boolean on) {
        logEnabled = on;
    }

    public static void enable() {
        enabled = true;
    }
}
