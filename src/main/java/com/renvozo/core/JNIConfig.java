/*
 * Sets up and queries a native image-effects library from Java through a lazily created shared
 * instance that holds the Android Context. Each native call is tried once and, if it throws
 * UnsatisfiedLinkError, is retried after loadImageEffectsLibrary(), so the library can be loaded
 * on demand. ndkInit reads the package manager from the stored Context, so setContext must be
 * called first. It then passes the assets, the installed package path and a temp directory to
 * nInit. setMaterialDir and the version queries can be called on their own.
 */
package com.renvozo.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.renvozo.core.types.NDebug;

import java.io.File;

public class JNIConfig extends NativeBaseClass {
    private static final String TAG = "JNIConfig";

    /**
     * Created on the first instance() call and returned by every later call.
     */
    private static JNIConfig makeupJNIConfig = null;

    public static JNIConfig instance() {
        if (makeupJNIConfig == null)
            makeupJNIConfig = new JNIConfig();
        return makeupJNIConfig;
    }

    private static native boolean nInit(Context context, AssetManager assetManager, String apkFilePath, String tempPath);

    private static native boolean nCheckDebug(Context context);

    private static native boolean nSetMaterialDir(String materialPath);

    private static native boolean nCheckSecurity();

    private static native boolean nCheckLite();

    private static native String nGetNativeVersion();

    public static AssetManager getAssetManager() {
        return MteApplication.getInstance().getContext().getAssets();
    }

    /**
     * The result comes straight from nCheckSecurity. A second UnsatisfiedLinkError after the
     * reload is not caught and reaches the caller.
     */
    public static boolean isApplicationLegal() {
        boolean value;
        try {
            value = nCheckSecurity();
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            value = nCheckSecurity();
        }
        return value;
    }


    /**
     * Uses the same load-and-retry-once pattern as isApplicationLegal, returning whatever
     * nCheckLite reports.
     */
    public static boolean checkLite() {
        boolean value;
        try {
            value = nCheckLite();
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            value = nCheckLite();
        }
        return value;
    }

    public static final String NATIVE_VERSION = "1.1";
    public static final String NATIVE_MIN_REVISION_VERSION = "1";

    private Context mContext = null;

    /**
     * Expects a version string with three '|' separated fields: major.minor, revision, and a tag.
     * For example, "1.1|2|abc" passes because "1.1" matches NATIVE_VERSION and 2 >= 1, while
     * "1.1|0|abc" throws. A null version skips the check entirely.
     */
    private static void checkNativeVersion() {
        String version = null;
        try {
            version = nGetNativeVersion();
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            version = nGetNativeVersion();
        }
        if (version != null) {
            String[] versions = version.split("\\|");
            boolean compatible = (versions[0]).equals(NATIVE_VERSION) &&
                    (Integer.parseInt(versions[1]) >= Integer.parseInt(NATIVE_MIN_REVISION_VERSION));
            if (!compatible) {
                throw new RuntimeException("Native Version ERROR:" +
                        "require min version:"
                        + NATIVE_VERSION
                        + "." + NATIVE_MIN_REVISION_VERSION
                        + " ,current is " + versions[0]
                        + "." + versions[1]
                        + "[" + versions[2] + "]");
            } else {
                NDebug.i(NDebug.TAG, "Native Version: " + versions[0] + "." + versions[1] + "[" + versions[2] + "]");
            }
        }
    }

    /**
     * Runs the legality check before tempPath is validated, so it happens even when ndkInit then
     * throws for a null tempPath.
     */
    public boolean ndkInit(String tempPath) {
        AssetManager assetManager = null;
        if (mContext != null) {
            assetManager = mContext.getAssets();
        } else {
            NDebug.e(TAG, "ndkInit error: context is null");
        }

        boolean applicationLegal = isApplicationLegal();
        // Only when the legality check fails is nCheckDebug called. Any Throwable it raises is
        // swallowed, so initialization still continues.
        if (!applicationLegal) {
            try {
                nCheckDebug(mContext);
            } catch (Throwable e) {
                // failures of the debug check are ignored
            }
        }

        if (tempPath == null) {
            throw new RuntimeException("ndkInit error: tempPath is null");
        }

        // mkdirs also creates any missing parent directories. An existing directory is left as it
        // is.
        File file = new File(tempPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        PackageManager manager = mContext.getPackageManager();
        String apkFilePath = null;
        try {
            ApplicationInfo info =
                    manager.getApplicationInfo(mContext.getPackageName(), 0);
            // If getApplicationInfo returns null, apkFilePath stays null and is passed to nInit as
            // null.
            if (info != null)
                apkFilePath = info.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Failing to find the app's own package stops initialization with an unchecked
            // exception.
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        boolean bool;
        try {
            bool = nInit(mContext, assetManager, apkFilePath, tempPath);
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            bool = nInit(mContext, assetManager, apkFilePath, tempPath);
        }
        return bool;
    }

    /**
     * Makes sure the directory exists before handing the path to native code. A null path throws
     * before any native call.
     */
    public boolean setMaterialDir(String dir) {
        if (dir == null) {
            throw new RuntimeException("ndkInit error: dir is null");
        }
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        boolean bool;
        try {
            bool = nSetMaterialDir(dir);
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            bool = nSetMaterialDir(dir);
        }
        return bool;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns the raw native string, which may be null. Unlike checkNativeVersion, it performs no
     * compatibility check.
     */
    public String getNativeVersion() {
        String version = null;
        try {
            version = nGetNativeVersion();
        } catch (UnsatisfiedLinkError e) {
            loadImageEffectsLibrary();
            version = nGetNativeVersion();
        }
        return version;
    }
}
