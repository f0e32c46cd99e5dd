/*
 * Receives the camera's new rotation angle whenever the orientation changes.
 */
package app.camera.listener;

import app.callback.AnalyticsWrapper;

public interface CameraOrientationListener extends AnalyticsWrapper {

    /**
     * 相机方向改变
     * @param rotate 角度
     */
    void onOrientationChanged(int rotate);
}
