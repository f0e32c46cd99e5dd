package com.renvozo.makeup.core;

import android.content.Context;

/**
 * Stand-in for the makeup engine's native setup (the native makeup renderer is not rebuilt): keeps
 * the context, the makeup and material folders. Encrypted material files are not read: the
 * engine's decryption isn't rebuilt, so decryptFile gives null.
 */
public class MakeupJNIConfig {
    private static final MakeupJNIConfig INSTANCE = new MakeupJNIConfig();

    private Context context;
    private String makeupPath;
    private String materialDir;

    public static MakeupJNIConfig instance() {
        return INSTANCE;
    }

    public void ndkInit(Context context, String makeupPath) {
        this.context = context;
        this.makeupPath = makeupPath;
    }

    public void setMaterialDir(String materialDir) {
        this.materialDir = materialDir;
    }

    public String decryptFile(String path) {
        return null;
    }
}
