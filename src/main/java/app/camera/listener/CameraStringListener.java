/*
 * Receives the non-null string for a saved picture file (a path, per its doc) or for a saved video
 * file.
 */
package app.camera.listener;

import androidx.annotation.NonNull;

import app.callback.AnalyticsWrapper;

public interface CameraStringListener extends AnalyticsWrapper {

    /**
     * 数据回调
     *
     * @param value 保存成功时地址 :path
     */
    void onPictureFileSaved(@NonNull String value);

    /**
     * 数据回调
     */
    void onVideoFileSaved(@NonNull String value);
}
