/*
 * Camera status callbacks: failure, camera info, preview start, stop and size, surface loss,
 * focus, face detection, picture taking and saving, and free-form messages. Size changes are
 * reported as aspect ratios, not pixel sizes.
 */
package app.camera.listener;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

import app.callback.AnalyticsWrapper;

import com.renvozo.library.camera.MTCamera;

/**
 * 相机状态监听器
 */
public interface CameraEventListener extends AnalyticsWrapper {

    void onCameraFailed();

    void onCameraInfoAvailable(MTCamera mtCamera, MTCamera.CameraConfig cameraConfig);

    void onPreviewStarted();

    void onPreviewStopped();

    void onPreviewSizeSet(MTCamera.CameraConfig size);

    /**
     * May be called on any thread, so implementations must not assume they run on the main thread.
     */
    @AnyThread
    void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio previousRatio, @NonNull MTCamera.AspectRatio currentRatio);

    void onSurfaceDestroyed();

    void onPictureSaved(String fileName);

    void onFocusStart();

    void onFocusEnd();

    void onFaceDetected();

    void onMessage(String message);

    void onTakePictureStart();

    void onTakePictureEnd();

    void onPictureSizeChanged(@NonNull MTCamera.AspectRatio aspectRatio);
}
