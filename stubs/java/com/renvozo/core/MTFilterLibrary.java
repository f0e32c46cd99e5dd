/*
 * Stand-in for the filter engine's native library entry (no native code runs here): ndkInit keeps
 * the application context that the filter renderers' native side would be set up with.
 */
package com.renvozo.core;

import android.content.Context;

public final class MTFilterLibrary {
    private static Context applicationContext;

    private MTFilterLibrary() {
    }

    public static void ndkInit(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
