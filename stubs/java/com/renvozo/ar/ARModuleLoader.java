package com.renvozo.ar;

import android.content.Context;

import java.io.File;

/**
 * Stand-in for the AR kernel's module loader (its native libraries are not packaged here): a
 * downloaded module loads when its folder is there; no native code is loaded.
 */
public class ARModuleLoader {

    private ARModuleLoader() {
    }

    public static ARModuleLoader with(Context context) {
        return new ARModuleLoader();
    }

    /** True when the module's folder is there. */
    public boolean loadModule(String modulePath) {
        return modulePath != null && new File(modulePath).isDirectory();
    }
}
