/*
 * Gives fragments a one-call storage permission request. A permission that is already granted runs
 * the granted callback at once; otherwise a PermissionRequester is built, which issues the system
 * request, and is kept until the result arrives. onRequestPermissionsResult hands results carrying
 * request code 6666 to that requester and then drops it, so each requester serves one round.
 */
package com.renvozo.toolcollection.videoeditor;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import base.BaseFragment;

/**
 * 请求权限
 *
 */
public abstract class PermissionFragment extends BaseFragment {
    /**
     * Holds the pending request between asking and the result; a second request made before the
     * first result replaces it.
     */
    private PermissionRequester permissionRequester;

    private void requestPermissionInternal(String permission, @Nullable Runnable grantedAction, @Nullable Runnable deniedAction) {
        if (ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            if (grantedAction != null) {
                grantedAction.run();
            }
        } else {
            permissionRequester = new PermissionRequester.PermissionRequesterBuilder(this)
                    .setRequestCode(6666)
                    .addPermission(permission, grantedAction, deniedAction)
                    .build();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 6666) {
            if (permissionRequester != null) {
                permissionRequester.dispatchResult(requestCode, permissions, grantResults);
                // Cleared after dispatch, so a later result with the same code finds no requester
                // and is ignored.
                permissionRequester = null;
            }
        }
    }

    /**
     * 请求对外存储进行读写操作
     *
     * @param grantedAction 如果有权限会执行到这里
     * @param deniedAction  如果没有权限了，会执行到这里
     */
    public void requestStoragePermission(@Nullable Runnable grantedAction, @Nullable Runnable deniedAction) {
        requestPermissionInternal(Manifest.permission.WRITE_EXTERNAL_STORAGE, grantedAction, deniedAction);
    }
}
