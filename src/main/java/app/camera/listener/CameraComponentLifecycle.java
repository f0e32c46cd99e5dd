/*
 * Callbacks for each lifecycle step of a camera component, each given the current CameraSettings.
 * The restore and save steps also receive a Bundle.
 */
package app.camera.listener;

import android.os.Bundle;

import app.callback.AnalyticsWrapper;

import com.renvozo.library.camera.CameraSettings;

public interface CameraComponentLifecycle extends AnalyticsWrapper {

    void onCameraOpened(CameraSettings cameraSettings);

    void onCameraRestored(CameraSettings cameraSettings, Bundle bundle);

    void onCameraClosed(CameraSettings cameraSettings);

    void onCameraSaved(CameraSettings cameraSettings, Bundle bundle);

    void onCameraAttached(CameraSettings cameraSettings);

    void onCameraDetached(CameraSettings cameraSettings);

    void onCameraPrepared(CameraSettings cameraSettings);
}
