/*
 * Hands each FrameBundle of face data to the listener. The detect start and end callbacks are
 * deprecated.
 */
package app.camera.listener;

import app.callback.AnalyticsWrapper;

import renderframe.FrameBundle;

public interface CameraDetectListener extends AnalyticsWrapper {

    /**
     * 检测开始
     */
    @Deprecated
    void onDetectStart();


    /**
     * 检测结束
     */
    @Deprecated
    void onDetectEnd();

    /**
     * 人脸检测
     */
    void onFaceDataUpdated(FrameBundle frameBundle);
}
