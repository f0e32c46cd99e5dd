package com.renvozo.library.uxkit.context;

import androidx.annotation.NonNull;

/**
 * <p>权限回调
 */
@Deprecated
public interface LegacyPermissionCallback {
    /**
     * <p>当权限被拒绝时，通过这里的返回值来决定是否处理
     */
    boolean shouldHandleDenied();

    /**
     * 权限申请结果回调
     *
     * @param permissions 本次申请的权限列表
     * @param grantResults 本次申请的权限返回的结果
     */
    void onPermissionsResult(@NonNull String[] permissions, @NonNull int[] grantResults);

    /**
     * 当权限被拒绝时回调
     *
     * @param permissions 被拒绝的权限列表
     */
    boolean onPermissionDenied(@NonNull String[] permissions);

    /**
     * 当本次申请的所需权限都通过时回调
     *
     * @param permissions 本次申请的权限列表
     */
    void onAllRequiredPermissionsGranted(@NonNull String[] permissions);

    /**
     * 当本次申请的权限都通过时回调
     *
     * @param permissions 本次申请的权限列表
     */
    void onAllGranted(@NonNull String[] permissions);
}
