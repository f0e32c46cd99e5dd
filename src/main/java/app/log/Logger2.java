/*
 * Loads a native library by name. After init with a context, it goes through NativeLibraryLoader
 * and sends the loader's messages to Logcat under TAG when debugMode is set.
 */
package app.log;

import android.content.Context;
import android.util.Log;

import loader.NativeLibraryLoader;

public class Logger2 {

    static {
        TAG = "a";
    }

    private static boolean debugMode;
    private static Context appContext;
    private static final String TAG;

    public static void load(String soName) {
        Context c = appContext;

        if (c != null) {
            if (debugMode) {
                NativeLibraryLoader.withLogger(new NativeLibraryLoader.LogCallback() {
                    @Override
                    public void log(final String msg) {
                        Log.d(TAG, msg);
                    }
                }).load(appContext, soName);
            } else {
                NativeLibraryLoader.load(c, soName);
            }

        } else {
            // With no context from init, the plain system loader is used.
            System.loadLibrary(soName);
        }
    }

    public static void init(Context context) {
        appContext = context;
    }


}
