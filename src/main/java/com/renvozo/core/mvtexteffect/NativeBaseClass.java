/*
 * Passes a fixed list of library names to Logger2.load when the class is first initialized, and
 * again whenever a call wrapped in trySyncRunNativeMethod throws UnsatisfiedLinkError, so
 * subclasses can run native calls through that helper.
 */
package com.renvozo.core.mvtexteffect;

import android.util.Log;

import app.log.Logger2;

public class NativeBaseClass
{
    public static void loadMvEffectLibrary()
    {
        // The two runtime loads sit in separate try blocks, so a failure of the first does not
        // stop the second from being tried.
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
        // These five share one try block, so the first one that throws skips the rest, and the
        // error is only logged.
        try {
	        Logger2.load("ARKernelInterface");
	        Logger2.load("yuv");
	        Logger2.load("mttypes");
            Logger2.load("mtmvcore");
            Logger2.load("MvEffects");
	    } catch (Throwable e) {
	        Log.w("native", "Load error: " + e);
	    }
    }

    static {
        // Runs once, on first use of this class or any subclass, before any subclass constructor
        // body.
        loadMvEffectLibrary();
    }

    public static void trySyncRunNativeMethod(Runnable runnable)
    {
        try {
            runnable.run();
        } catch (UnsatisfiedLinkError t) {
            loadMvEffectLibrary();
            // Retried only once after reloading; a second UnsatisfiedLinkError reaches the caller.
            runnable.run();
        }
    }
}
