/*
 * Loads the real-time effect core libraries when the class is initialized and starts the native
 * side with a Context and its assets. The application context is cached in a static field. ndkInit
 * fills it, and getAssetManager falls back to reflection when it is empty. Log levels reach native
 * code as enum ordinals.
 */
package com.renvozo.core;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.Keep;

import app.log.Logger2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import loader.NativeLibraryLoader;

@Keep
public class MTRtEffectConfigJNI {
    private static Context applicationContext = null;
    /**
     * Sends each message to Log.d under the tag "relinker".
     */
    public static NativeLibraryLoader.Logger logger = new NativeLibraryLoader.Logger() {
        @Override
        public void log(String s) {
            Log.d("relinker", s);
        }
    };

    static {
        loadLibrary();
    }

    private static native boolean nInit(Context context, AssetManager assetManager);

    /**
     * When no context is cached, calls a static getApplication method on a class looked up by name
     * and caches that application's base context. Any reflection failure is ignored, leaving the
     * cache empty, so the method returns null.
     */
    public static AssetManager getAssetManager() {
        if (applicationContext == null) {
            try {
                Class<?> clazz = Class.forName("com.renvozo.library.application.BaseApplication");
                try {
                    Method m = clazz.getMethod("getApplication");
                    if (m != null) {
                        Application application = (Application) m.invoke(null);
                        if (application != null) {
                            applicationContext = application.getBaseContext();
                        }
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    // reflection failures are ignored
                }
            } catch (ClassNotFoundException e) {
                // application class is not present
            }
        }
        return applicationContext == null ? null : applicationContext.getAssets();
    }

    /**
     * Failures loading the two C++ runtimes are only printed. A failure loading yuv or
     * mtrteffectcore propagates, and when it happens during the static initializer, class
     * initialization fails.
     */
    public static void loadLibrary() {
        try {
            Logger2.load("gnustl_shared");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        try {
            Logger2.load("c++_shared");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        Logger2.load("yuv");
        Logger2.load("mtrteffectcore");
    }


    /**
     * Caches the application context before calling native code. An Exception from the first nInit
     * triggers a reload and one more attempt. A null context returns false without any native
     * call.
     */
    public static boolean ndkInit(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
            try {
                return nInit(context, context.getAssets());
            } catch (Exception e) {
                loadLibrary();
                return nInit(context, context.getAssets());
            }
        }
        return false;
    }

    public static void setLogLevel(MTRtEffectLogLevel level) {
        // The level is sent as its ordinal, for example WARN is 4 and OFF is 7.
        nSetLogLevel(level.ordinal());
    }

    private static native void nSetLogLevel(int level);

    /**
     * Declaration order defines the native codes, so reordering the constants changes the values
     * sent.
     */
    public enum MTRtEffectLogLevel {
        MTRTEFFECT_LOG_LEVEL_ALL,
        MTRTEFFECT_LOG_LEVEL_VERBOSE,
        MTRTEFFECT_LOG_LEVEL_DEBUG,
        MTRTEFFECT_LOG_LEVEL_INFO,
        MTRTEFFECT_LOG_LEVEL_WARN,
        MTRTEFFECT_LOG_LEVEL_ERROR,
        MTRTEFFECT_LOG_LEVEL_FATAL,
        MTRTEFFECT_LOG_LEVEL_OFF,
    }
}
