/*
 * Checks a runtime permission on an activity. When it is missing, the method starts the system
 * request with request code 1 and returns false at once. The user's answer arrives later through
 * the activity's permission result callback, so callers must handle that callback rather than rely
 * on the returned value.
 */
package utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 权限工具类
 */
public class PermissionUtils {
    /**
     * 判断网络权限，如果没有则请求权限
     */
    public static boolean checkInternetPermission(Activity activity) {
        return checkOrRequestPermission(activity, Manifest.permission.INTERNET);
    }

    /**
     * 检查或请求权限
     *
     * @param activity   用于发起请求的activity
     * @param permission 要检查的权限
     * @return true表示有权限，false表示没有权限
     */
    public static boolean checkOrRequestPermission(Activity activity, String permission) {
        boolean permissionGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        if (permissionGranted) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{permission},
                1);
        return false;
    }
}
