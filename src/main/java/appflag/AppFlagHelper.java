package appflag;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * The flag that tells this app apart among its maker's apps: the int meta-data "app_flag" of the
 * application in the manifest, 0 when it has none.
 */
public final class AppFlagHelper {

    private AppFlagHelper() {
    }

    public static int getAppFlag(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getInt("app_flag", 0) : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
