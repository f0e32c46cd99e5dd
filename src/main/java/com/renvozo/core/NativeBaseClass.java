package com.renvozo.core;

import android.util.Log;

import app.log.Logger2;

/**
 * Base of the core's JNI classes: loads the image libraries once, each runtime in its own try so
 * a missing one is only logged, and retries a native call once after loading again.
 */
public class NativeBaseClass {

    static {
        loadImageEffectsLibrary();
    }

    public static void loadImageEffectsLibrary() {
        try {
            Logger2.load("gnustl_shared");
        } catch (Throwable e) {
            Log.w("native", "Load error: " + e);
        }
        try {
            Logger2.load("c++_shared");
        } catch (Throwable e) {
            Log.w("native", "Load error: " + e);
        }
        try {
            Logger2.load("yuv");
            Logger2.load("mttypes");
            Logger2.load("mtimageloader");
            Logger2.load("mtimage");
        } catch (Throwable e) {
            Log.w("native", "Load error: " + e);
        }
    }

    public static void trySyncRunNativeMethod(Runnable runnable) {
        try {
            runnable.run();
        } catch (UnsatisfiedLinkError t) {
            loadImageEffectsLibrary();
            runnable.run();
        }
    }
}
