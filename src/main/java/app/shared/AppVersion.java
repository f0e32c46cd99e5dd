/*
 * Reads the installed package's version code once, at first class load, into a constant; the other
 * two codes are plain shared fields with no logic here.
 */
package app.shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.renvozo.library.application.BaseApplication;

/**
 * The app's version code, and the codes of this and the last run (AppTools sets them on start).
 */
public final class AppVersion {

    public static final int versionCode = readVersionCode();
    public static int currentVersionCode;
    public static int lastVersionCode;

    private AppVersion() {
    }

    /**
     * Yields 0 when no application exists yet or the package is not found, so an early class load
     * keeps versionCode at 0 for the whole process.
     */
    private static int readVersionCode() {
        Context context = BaseApplication.getApplication();
        if (context == null) {
            return 0;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int getVersionCode() {
        return versionCode;
    }
}
