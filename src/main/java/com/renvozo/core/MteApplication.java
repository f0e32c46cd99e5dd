package com.renvozo.core;

import android.content.Context;

/**
 * The imaging core's hold on the app: the application context that the engines read
 * (getContext) and the loading of the core's native libraries.
 */
public class MteApplication {
    private static final MteApplication INSTANCE = new MteApplication();

    private Context context;

    private MteApplication() {
    }

    public static MteApplication getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() {
        return context;
    }

    /** Loads the core's image libraries (a missing one is logged). */
    public void loadLibrary() {
        NativeBaseClass.loadImageEffectsLibrary();
    }
}
