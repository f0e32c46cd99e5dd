package app.camera.listener;

import androidx.annotation.NonNull;

import app.callback.AnalyticsWrapper;

import com.renvozo.library.camera.MTCamera;

/**
 * 相机打开状态监听器
 */
public interface CameraOpenListener extends AnalyticsWrapper {

    /**
     * 相机打开完成时调用
     */
    void onCameraOpenedState(@NonNull MTCamera mtCamera);

    /**
     * 相机关闭完成时调用
     */
    void onCameraClosedState(@NonNull MTCamera mtCamera);

    /**
     * 相机view状态创建完成时调用
     */
    void onCameraStarted(@NonNull MTCamera mtCamera);

    /**
     * 相机view状态销毁时调用
     */
    void onCameraStopped(@NonNull MTCamera mtCamera);
}
