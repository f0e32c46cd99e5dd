/*
 * Loads the cutout engine's native libraries when the class is first initialized, and offers a
 * helper that reloads them and reruns a native task after a link failure.
 */
package com.renvozo.core.cutoutengine;

import android.util.Log;

import app.log.LibraryLoader;

public class CutoutNativeBaseClass {

    static String TAG = "Cutout-" + CutoutNativeBaseClass.class.getSimpleName();

    static {
        loadCommonLibrary();
    }

    /**
     * Each C++ runtime load is caught and logged on its own, so one missing runtime does not stop
     * the rest; the six engine libraries share one try, so the first failure skips the later ones.
     */
    protected static void loadCommonLibrary() {

        try {
            LibraryLoader.load("gnustl_shared");
        } catch (Throwable e) {
            Log.w(TAG, "Load error : " + e);
        }

        try {
            LibraryLoader.load("c++_shared");
        } catch (Throwable e) {
            Log.w(TAG, "Load error : " + e);
        }

        try {
            LibraryLoader.load("mttypes");
            LibraryLoader.load("aicodec");
            LibraryLoader.load("mtmvcore");
            LibraryLoader.load("MTAiInterface");
            LibraryLoader.load("ARKernelInterface");
            LibraryLoader.load("mtCutoutEffect");
        } catch (Throwable e) {
            Log.w(TAG, "Load error : " + e);
        }
    }

    public static void trySyncRunNativeMethod(Runnable nativeMethodTask) {
        try {
            // Runs on the calling thread; a second UnsatisfiedLinkError is not caught.
            nativeMethodTask.run();
        } catch (UnsatisfiedLinkError error) {
            loadCommonLibrary();
            nativeMethodTask.run();
        }
    }


}
