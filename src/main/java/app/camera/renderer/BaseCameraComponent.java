/*
 * Abstract base giving empty implementations of the face-data, detection, camera-session and rect
 * callbacks, so a subclass overrides only the ones it needs. It keeps the NodesServer passed to
 * setRenderServer and reports itself as listening.
 */
package app.camera.renderer;

import app.player.base.NodesServer;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import app.camera.listener.CameraRectsListener;
import app.camera.listener.CameraDetectListener;
import app.camera.listener.CameraSessionLifecycle;

import com.renvozo.library.camera.CameraSettings;

import face.detect.FaceDataListener;

public abstract class BaseCameraComponent implements FaceDataListener, CameraDetectListener,
        CameraSessionLifecycle, CameraRectsListener {

    /**
     * Null until setRenderServer is called; each later call replaces the previous value.
     */
    private NodesServer engine;

    @Override
    public void setRenderServer(NodesServer engine) {
        this.engine = engine;
    }

    @Override
    public boolean isListening() {
        // Fixed at true here; only a subclass override can change it.
        return true;
    }

    @Override
    public void onDetectStart() {

    }

    @Override
    public void onCameraCreated(CameraSettings cameraConfig, Bundle savedInstanceState) {

    }

    @Override
    public void onCameraResumed(CameraSettings cameraConfig) {

    }

    @Override
    public void onCameraSuspended(CameraSettings cameraConfig) {

    }

    @Override
    public void onCameraInitialized(CameraSettings cameraConfig) {

    }

    @Override
    public void onDetectEnd() {

    }

    @Override
    public void onCameraReset(CameraSettings cameraConfig) {

    }

    @Override
    public void onCameraPaused(CameraSettings cameraConfig) {

    }

    /**
     * Empty like every other callback here, so rect updates are ignored unless a subclass
     * overrides this.
     */
    @Override
    public void onRectsChanged(RectF cameraRectOnView, boolean isNeedZoomOut, Rect detectRoi, boolean isFlip, Rect previewRect) {

    }
}
