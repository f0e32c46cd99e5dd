package com.renvozo.core.obvavik;

import android.content.Context;

/**
 * Stand-in for the magic-pen engine's native set-up (the engine is not rebuilt here): it keeps
 * the template directory it is given; no native library is loaded.
 */
public class ObvaVikJNIConfig {
    private static final ObvaVikJNIConfig INSTANCE = new ObvaVikJNIConfig();
    private String templateDirectory;

    public static ObvaVikJNIConfig instance() {
        return INSTANCE;
    }

    public void ndkInit(Context context, String templateDirectory) {
        this.templateDirectory = templateDirectory;
    }

    public String getTemplateDirectory() {
        return templateDirectory;
    }

    /** The software pen blends with plain min/max, so every pen that needs it is supported. */
    public static boolean checkBlendMaxMinSupport() {
        return true;
    }
}
