package com.renvozo.mtlab.arkernelinterface.core;

import android.content.Context;

/**
 * Stand-in for the AR kernel's global settings (the kernel is a native renderer, not rebuilt
 * here): it keeps the settings; with no kernel there is no sound service to start.
 */
public class ARKernelGlobalInterfaceJNI {
    private static Context context;
    private static int logLevel;
    private static String builtinDirectory;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static void setInternalLogLevel(int level) {
        logLevel = level;
    }

    public static void setBuiltinDirectory(String directory) {
        builtinDirectory = directory;
    }

    public static boolean startSoundService() {
        return false;
    }

    public static void stopSoundService() {
    }
}
