/*
 * Reports new integer zoom and exposure values from the camera.
 */
package app.camera.listener;

import app.callback.AnalyticsWrapper;

public interface CameraIntSettingListener extends AnalyticsWrapper {

    void onZoomChanged(int zoom);

    void onExposureChanged(int exposure);
}
