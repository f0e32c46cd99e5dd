/*
 * Checks single runtime permissions and asks for the two storage permissions together when either
 * one is missing.
 */
package com.renvozo.mtcpweb.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Permission checks of the web component. */
public class PermissionUtil {

    /**
     * The request code the activity's onRequestPermissionsResult receives for the storage request,
     * to tell it from its other requests.
     */
    public static final int REQUEST_CODE_STORAGE = 1683;

    public static boolean lackPermission(Context context, String permission) {
        // Any state other than PERMISSION_GRANTED counts as lacking.
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the storage permissions that the page's downloads and pictures need, if lacking. */
    public static void applyStoragePermission(Activity activity) {
        if (lackPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || lackPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Both permissions are asked for even when only one is missing.
            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_STORAGE);
        }
    }
}
