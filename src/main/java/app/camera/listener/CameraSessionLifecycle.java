package app.camera.listener;

import android.os.Bundle;

import app.callback.AnalyticsWrapper;

import com.renvozo.library.camera.CameraSettings;

/**
 * The steps of a camera session that a pipeline node may hear; each is optional, so a node
 * overrides only the steps it acts on.
 */
public interface CameraSessionLifecycle extends AnalyticsWrapper {

    default void onCameraCreated(CameraSettings cameraSettings, Bundle bundle) {
    }

    default void onCameraResumed(CameraSettings cameraSettings) {
    }

    default void onCameraSuspended(CameraSettings cameraSettings) {
    }

    default void onCameraInitialized(CameraSettings cameraSettings) {
    }

    default void onCameraRecovered(CameraSettings cameraSettings, Bundle bundle) {
    }

    default void onCameraReset(CameraSettings cameraSettings) {
    }

    default void onCameraPaused(CameraSettings cameraSettings) {
    }
}
