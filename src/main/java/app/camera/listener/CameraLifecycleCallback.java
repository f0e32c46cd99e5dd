package app.camera.listener;

import app.callback.AnalyticsWrapper;

/**
 * 相机生命周期
 */
public interface CameraLifecycleCallback extends AnalyticsWrapper {

    /**
     * 系统相机准备好了
     */
    void onCameraReady();

    /**
     * 系统相机的第一帧绘制在屏幕上
     */
    void onFirstFrame();

    /**
     * 系统相机在屏幕上绘制吧
     */
    void onFrameDrawn();

    /**
     * 系统相机预览暂停
     */
    void onPreviewPause();

    /**
     * 系统相机预览停止
     */
    void onPreviewStop();
}
