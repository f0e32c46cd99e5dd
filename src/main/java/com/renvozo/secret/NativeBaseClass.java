/*
 * Loads the native library with System.loadLibrary. If that throws anything, it retries through
 * NativeLibraryLoader using MTCryptConfig.mContext. A failure of the first load and an
 * UnsatisfiedLinkError from the retry are logged, not rethrown.
 */
package com.renvozo.secret;

import android.content.Context;
import android.util.Log;

import loader.NativeLibraryLoader;

/**
 * Native层基类，用于加载mtcrypt库
 */
public class NativeBaseClass {

    public static void loadSecretLibrary() {
        try {
            System.loadLibrary("mtcrypt");
        } catch (Throwable error) {
            Log.e("loadSecretLibrary", " System load mtcrypt error");
            error.printStackTrace();

            // The retry depends on a Context stored beforehand. Without one, the library stays
            // unloaded and only a log line records the failure.
            Context context = MTCryptConfig.mContext;
            if (context != null) {
                try {
                    NativeLibraryLoader.loadLibrary(context, "mtcrypt");
                } catch (UnsatisfiedLinkError mLinkError) {
                    Log.e("loadSecretLibrary", "ReLinker load mtcrypt error");
                    mLinkError.printStackTrace();
                }
            } else {
                Log.e("MtSecret", "loadSecretLibrary, mContext == null");
            }
        }
    }
}
