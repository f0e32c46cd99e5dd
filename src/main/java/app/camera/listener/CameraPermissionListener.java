package app.camera.listener;

import androidx.annotation.NonNull;

import app.callback.AnalyticsWrapper;

public interface CameraPermissionListener extends AnalyticsWrapper {

    /**
     * @param requestCode  请求标签
     * @param permissions  请求权限
     * @param grantResults 请求结果
     */
    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
