/*
 * Implements LegacyPermissionCallback by only logging each callback and the permissions it
 * receives through PugLog. It answers true to both shouldHandleDenied and onPermissionDenied, so
 * it can serve as a default or as a base whose methods are overridden selectively.
 */
package com.renvozo.library.uxkit.context;

import androidx.annotation.NonNull;

import com.renvozo.pug.core.PugLog;

/**
 * 简单实现权限回调接口
 *
 */

public class SimplePermissionResultAdapter implements LegacyPermissionCallback {
    @Override
    public void onPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        PugLog.recordLevel1("SimplePermissionResultAdapter", "SimplePermissionResultAdapter.onRequestPermissionsResult");
        // Entries are paired by index, so grantResults must be at least as long as permissions. An
        // empty permissions array logs only the header line.
        for(int i = 0; i < permissions.length; i++) {
            PugLog.recordLevel1("SimplePermissionResultAdapter", permissions[i] + " = " + grantResults[i]);
        }
    }

    @Override
    public boolean onPermissionDenied(@NonNull String[] deniedPermissions) {
        PugLog.recordLevel1("SimplePermissionResultAdapter", "SimplePermissionResultAdapter.onPermissionDenied");
        for (String deniedPermission : deniedPermissions) {
            PugLog.recordLevel1("SimplePermissionResultAdapter", "deniedPermission = " + deniedPermission);
        }
        // After logging every denied permission it reports true, the same answer
        // shouldHandleDenied gives.
        return true;
    }

    @Override
    public void onAllRequiredPermissionsGranted(@NonNull String[] allRequestedPermissions) {
        PugLog.recordLevel1("SimplePermissionResultAdapter", "SimplePermissionResultAdapter.onAllRequiredPermissionsGranted");
        // Logs each requested permission in turn; an empty array logs only the header line.
        for (String deniedPermission : allRequestedPermissions) {
            PugLog.recordLevel1("SimplePermissionResultAdapter", "deniedPermission = " + deniedPermission);
        }
    }

    @Override
    public void onAllGranted(@NonNull String[] allRequestedPermission) {
        PugLog.recordLevel1("SimplePermissionResultAdapter", "SimplePermissionResultAdapter.onAllGranted");
        for (String deniedPermission : allRequestedPermission) {
            PugLog.recordLevel1("SimplePermissionResultAdapter", "allRequestedPermission = " + deniedPermission);
        }
    }

    @Override
    public boolean shouldHandleDenied() {
        return true;
    }
}
