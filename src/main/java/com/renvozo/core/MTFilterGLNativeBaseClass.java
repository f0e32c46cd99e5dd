/*
 * Loads the filter GL native libraries when the class is first initialized and offers a helper
 * that retries a native call once after reloading them.
 */
package com.renvozo.core;

import android.util.Log;

import app.log.Logger2;

public class MTFilterGLNativeBaseClass {

    static {
        loadFilterGLLibrary();
    }

    /**
     * Each of the two shared C++ runtimes is tried separately, so a missing one does not stop the
     * rest. In the third block, a failure on any library skips those after it. All errors are only
     * logged.
     */
    protected static void loadFilterGLLibrary() {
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
            Logger2.load("filtergl");
        } catch (Throwable e) {
            Log.w("native", "Load error: " + e);
        }
    }

    /**
     * Runs the task at most twice. A second UnsatisfiedLinkError, after the libraries are
     * reloaded, propagates to the caller.
     */
    public static void trySyncRunNativeMethod(Runnable runnable) {
        try {
            runnable.run();
        } catch (UnsatisfiedLinkError e) {
            loadFilterGLLibrary();
            runnable.run();
        }
    }
}
