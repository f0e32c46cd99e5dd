package com.renvozo.library.uxkit.context;

import androidx.annotation.NonNull;

/**
 * 权限申请回调接口（附带两个标记）
 */
public interface PermissionResultWithFlagsCallback {
    /**
     * 权限申请回调
     *
     * @param permissions 申请的权限列表
     * @param resultCodes 返回的授权结果
     * @param shouldShowRequestPermissionRationale 是否应该弹出权限申请说明
     * @param readSettings 是否应该弹出引导去系统设置授权
     */
    void onRequestPermissionsResultWithFlags(@NonNull String[] permissions, @NonNull int[] resultCodes,
            boolean shouldShowRequestPermissionRationale, boolean readSettings);
}
