package app.camera.listener;

import android.os.Bundle;

import app.callback.AnalyticsWrapper;

import app.camera.settings.CameraSettings;

public interface CameraSessionLifecycle extends AnalyticsWrapper {

    void onCameraCreated(CameraSettings cameraSettings, Bundle bundle);

    void onCameraResumed(CameraSettings cameraSettings);

    void onCameraSuspended(CameraSettings cameraSettings);

    void onCameraInitialized(CameraSettings cameraSettings);

    void onCameraRecovered(CameraSettings cameraSettings, Bundle bundle);

    void onCameraReset(CameraSettings cameraSettings);

    void onCameraPaused(CameraSettings cameraSettings);
}
