/*
 * Keeps an application Context in a static field so native code can obtain an AssetManager.
 * getAssetManager falls back to the MteApplication context until ndkInit has stored one.
 */
package com.renvozo.core.mvFilterEffect;

import android.content.Context;
import android.content.res.AssetManager;

import com.renvozo.core.MteApplication;
import com.renvozo.core.mvtexteffect.NativeBaseClass;

public class MvFilterEffectJNI extends NativeBaseClass {
    private static Context applicationContext;

    /**
     * Stores the application context rather than the caller's, so an Activity passed in is not
     * retained. A null argument leaves any earlier context in place, and the method returns false
     * in every case.
     */
    public static boolean ndkInit(Context context) {
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
        return false;
    }

    /**
     * Lookup order: the stored context first, then the MteApplication context, otherwise null.
     */
    public static AssetManager getAssetManager() {
        if (applicationContext == null) {
            if (MteApplication.getInstance().getContext() == null) {
                return null;
            }
            return MteApplication.getInstance().getContext().getAssets();
        }
        return applicationContext.getAssets();
    }
}
