/*
 * Provides the shared plumbing for focus and exposure targets: camera events store the camera and
 * its config, and parameter updates, focus triggers, cancels and error reports go to the
 * FocusController given in registerCallback. Focus lifecycle notifications go to the controller's
 * AutoFocusListener when one exists. After each parameter update the controller accepts, the
 * applied areas go to every AreaListener. runOnCameraThread posts work to the camera's handler and
 * drops it when the camera or handler is missing, and onCameraFailed clears camera state and
 * reports both area kinds as null.
 */
package camera.focus;

import android.graphics.Rect;
import android.os.Handler;

import androidx.annotation.NonNull;

import app.camera.listener.CameraEventListener;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;

import java.util.ArrayList;
import java.util.List;

/**
 * desc: focus and exposure basic manager
 */
public abstract class BaseFocusExposure implements FocusTarget, CameraEventListener {

    /**
     * Config of the open camera, set by onCameraInfoAvailable and cleared by onCameraFailed;
     * subclasses read it directly.
     */
    protected MTCamera.CameraConfig cameraInfo;
    private ArrayList<AreaListener> listeners = new ArrayList<>();
    /**
     * Must be set through registerCallback before any parameter update, focus trigger, cancel or
     * error report, since those call it without a null check.
     */
    private FocusController controller;
    /**
     * Cached from the controller once in registerCallback; the notify methods skip silently while
     * it is null.
     */
    private com.renvozo.library.camera.basecamera.CameraController.AutoFocusListener autoFocusListener;
    protected MTCamera camera;

    @Override
    public void onCameraFailed() {
        camera = null;
        cameraInfo = null;
        // Listeners then see both kinds of area reported as null, and later requests are dropped
        // until onCameraInfoAvailable runs again.
        notifyAreasSet(true, null, true, null);
    }

    @Override
    public void onPreviewStarted() {

    }

    @Override
    public void onPreviewStopped() {

    }

    @Override
    public void onCameraInfoAvailable(MTCamera camera, MTCamera.CameraConfig info) {
        this.camera = camera;
        this.cameraInfo = info;
    }

    @Override
    public void onPreviewSizeSet(MTCamera.CameraConfig info) {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.AspectRatio size) {

    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio oldSize, @NonNull MTCamera.AspectRatio newSize) {

    }

    @Override
    public void onPictureSaved(String picturePath) {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onTakePictureStart() {
    }

    @Override
    public void onTakePictureEnd() {

    }

    @Override
    public void onFaceDetected() {

    }

    protected boolean updateFocusAndExposure(boolean shouldRepeat, boolean setFocusAreas, List<MTCamera.FocusArea> focusAreas, boolean setMeteringAreas, List<MTCamera.FocusArea> meteringAreas, boolean cancelAutoFocus, String focusMode) {
        boolean isSet = controller.updateFocusAndExposureParameters(shouldRepeat, setFocusAreas, focusAreas, setMeteringAreas, meteringAreas, cancelAutoFocus, focusMode);
        // Listeners hear only about updates the controller accepted, and only for the kinds whose
        // set flag was true.
        if (isSet) {
            notifyAreasSet(setFocusAreas, focusAreas, setMeteringAreas, meteringAreas);
        }
        return isSet;
    }

    protected void triggerAutoFocus(FocusController.AutoFocusCallback callback) {
        controller.autoFocus(callback);
    }

    protected void notifyAreasSet(boolean focusing, List<MTCamera.FocusArea> mfocusAreas, boolean metering, List<MTCamera.FocusArea> mmeterAreas) {
        if (!listeners.isEmpty()) {
            // The focus list is delivered to onMeteringAreasChanged and the metering list to
            // onFocusAreasChanged, matching the interface's own callback descriptions.
            for (AreaListener listener : listeners) {
                if (focusing) {
                    listener.onMeteringAreasChanged(mfocusAreas);
                }
                if (metering) {
                    listener.onFocusAreasChanged(mmeterAreas);
                }
            }
        }
    }

    @Override
    public void onFocusStart() {

    }

    @Override
    public void onFocusEnd() {

    }

    /**
     * Listeners are called in the order added, and one added twice is called twice.
     */
    public void addListener(AreaListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void registerCallback(FocusController controller) {
        // Replaces any earlier controller, and its AutoFocusListener is read once at this point.
        this.controller = controller;
        this.autoFocusListener = controller.getAutoFocusListener();
    }

    protected void notifyAutoFocusCanceled() {
        if (autoFocusListener != null) {
            autoFocusListener.onAutoFocusCanceled();
        }
    }

    protected List<MTCamera.FocusArea> calculateFocusAreas(int surfaceX, int surfaceY, Rect surfaceRect, int focusWidth,
                                                     int focusHeight, int weight, MTCamera.CameraConfig config) {
        // config must be the camera library's CameraCapabilities. Any other CameraConfig implementation throws
        // ClassCastException here.
        com.renvozo.library.camera.basecamera.CameraCapabilities info = (com.renvozo.library.camera.basecamera.CameraCapabilities) config;
        return info.calculateFocusMeteringAreas(surfaceX, surfaceY, surfaceRect, focusWidth, focusHeight, weight);
    }

    protected void notifyAutoFocusFailed() {
        if (autoFocusListener != null) {
            autoFocusListener.onAutoFocusFailed();
        }
    }

    protected void notifyAutoFocusStart() {
        if (autoFocusListener != null) {
            autoFocusListener.onAutoFocusStart();
        }
    }

    protected void notifyAutoFocusSuccess() {
        if (autoFocusListener != null) {
            autoFocusListener.onAutoFocusSuccess();
        }
    }

    protected void runOnCameraThread(Runnable runnable) {
        // The field is copied to a local so that a concurrent onCameraFailed cannot null it
        // between the check and getCameraHandler.
        MTCamera camera = this.camera;
        if (camera == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(getLogTag(), "runOnCameraThread camera is null");
            }
            return;
        }
        Handler handler = camera.getCameraHandler();
        if (handler == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(getLogTag(), "runOnCameraThread cameraHandler is null");
            }
            return;
        }
        // The runnable runs later on the handler's thread; nothing is awaited or returned.
        handler.post(runnable);
    }

    protected abstract String getLogTag();

    /**
     * Cancel auto focus in progress.
     */
    protected void cancelAutoFocus() {
        controller.cancelAutoFocus();
    }

    protected void handleAutoFocusError() {
        controller.onTriggerAutoFocusError();
    }

    /**
     * Interface for event callback of focusing areas.
     */
    public interface AreaListener {

        /**
         * Callback with the metering areas that were set.
         *
         * @param areas The metering areas.
         */
        void onFocusAreasChanged(List<MTCamera.FocusArea> areas);

        /**
         * Callback with the focus areas that were set.
         *
         * @param areas The focus areas.
         */
        void onMeteringAreasChanged(List<MTCamera.FocusArea> areas);
    }
}
