package com.renvozo.library.uxkit.context;

import androidx.annotation.NonNull;

/**
 * 权限申请回调接口
 */
public interface PermissionResultCallback {
    /**
     * 权限申请回调
     */
    void onRequestPermissionsResult(@NonNull String[] permissions, @NonNull int[] resultCodes);
}
