/*
 * Reports camera open, close, lens switch and release, each with a non-null MTCamera. The switch
 * callback also gets JpegData, which is not marked non-null.
 */
package app.camera.listener;

import androidx.annotation.NonNull;

import app.callback.AnalyticsWrapper;

import com.renvozo.library.camera.MTCamera;

public interface CameraStateListener extends AnalyticsWrapper {
    void onOpenSuccess(@NonNull MTCamera mtCamera);

    void onCloseSuccess(@NonNull MTCamera mtCamera);

    /**
     * 切换镜头成功
     */
    void onCameraSwitched(@NonNull MTCamera mtCamera, MTCamera.JpegData jpegData);

    /**
     * 释放
     */
    void onCameraReleased(@NonNull MTCamera camera);
}
