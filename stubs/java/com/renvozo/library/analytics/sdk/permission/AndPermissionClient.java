package com.renvozo.library.analytics.sdk.permission;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the outside analytics SDK's permission helper: asks the system whether the app
 * holds a permission.
 */
public class AndPermissionClient {
    public static boolean isPermissionEnable(Context context, String permission) {
        return context != null
                && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
