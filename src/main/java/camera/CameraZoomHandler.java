/*
 * Turns pinch-scale gestures into camera zoom steps and receives camera lifecycle and gesture
 * callbacks, most of which it ignores. Camera info events store the camera and its config and
 * unblock zoom; a camera failure or a saved picture blocks it, and a started preview clears the
 * accumulated scale. isGestureEnabled decides whether a pinch may start and tells the listener.
 * onScaleChanged multiplies incoming scale factors and applies a clamped zoom once the change
 * exceeds 5%.
 */
package camera;

import android.graphics.PointF;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import app.camera.listener.CameraEventListener;
import app.camera.listener.CameraGestureListener;
import app.player.base.NodesServer;

import com.renvozo.library.camera.MTCamera;

public class CameraZoomHandler implements CameraEventListener, CameraGestureListener {

    private ZoomListener zoomListener;

    /**
     * Product of scale factors since the last zoom step; 1 means no pending change.
     */
    private float zoomScale = 1;

    /**
     * While set, onScaleChanged still computes a zoom value but does not apply it; only
     * onCameraInfoAvailable clears it.
     */
    private boolean zoomBlocked = false;

    private boolean zoomEnabled = true;

    private MTCamera camera;

    private MTCamera.CameraConfig cameraParameters;
    /**
     * When false, a front-facing camera never gets zoom gestures.
     */
    private boolean allowFrontZoom;

    public CameraZoomHandler(ZoomListener listener) {
        // By default front-facing zoom is not allowed.
        this(listener, false);
    }

    public CameraZoomHandler(ZoomListener listener, boolean allowFrontZoom) {
        this.zoomListener = listener;
        this.allowFrontZoom = allowFrontZoom;
    }


    @Override
    public void onPreviewStarted() {
        // A new preview discards any scale accumulated before it.
        zoomScale = 1.0f;
    }

    @Override
    public void onCameraFailed() {
        zoomBlocked = true;
    }

    @Override
    public void onCameraInfoAvailable(MTCamera camera, MTCamera.CameraConfig parameters) {
        this.camera = camera;
        cameraParameters = parameters;
        // New camera info lifts a block left by a failure or a saved picture.
        zoomBlocked = false;
    }

    @Override
    public void onPreviewSizeSet(MTCamera.CameraConfig parameters) {

    }

    @Override
    public void onPictureSaved(String path) {
        zoomBlocked = true;
    }

    @Override
    public void onPreviewStopped() {

    }

    @Override
    public void onFocusStart() {

    }

    @Override
    public void onFocusEnd() {

    }

    @Override
    public void onFaceDetected() {

    }

    @Override
    public void onMessage(String msg) {

    }

    @Override
    public void onTakePictureStart() {

    }

    @Override
    public void onTakePictureEnd() {

    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.AspectRatio ratio) {

    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio old, @NonNull MTCamera.AspectRatio newRatio) {

    }

    @Override
    public void onSurfaceDestroyed() {

    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onTap(MotionEvent originalMotionEvent, MotionEvent editedMotionEvent) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent originalMotionEvent, MotionEvent editedMotionEvent1, MotionEvent editedMotionEvent2) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onMajorScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onLongPress(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFlingFromLeftToRight(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onFlingFromRightToLeft(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onFlingFromTopToBottom(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onFlingFromBottomToTop(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onCancel(PointF location, MotionEvent event) {

    }

    @Override
    public void onGestureEnded(MotionEvent e1, MotionEvent e2, boolean isConfirm) {

    }

    @Override
    public boolean onMajorFingerDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onMajorFingerUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onMinorFingerDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onMinorFingerUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onLongPressUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean isGestureEnabled() {
        // Zoom is allowed only when it is enabled, config has arrived and zoom is supported;
        // front-facing cameras also need allowFrontZoom. onZoomBegin fires only on the true path,
        // so this check has a side effect.
        if (isZoomEnabled() && cameraParameters != null && cameraParameters.isZoomSupported()) {
            if ("FRONT_FACING".equals(cameraParameters.getFacing()) && !allowFrontZoom) {
                return false;
            }
            if (zoomListener != null) {
                zoomListener.onZoomBegin();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onGestureReset() {
        if (zoomListener != null) {
            // Only notifies the listener; zoomScale is not reset here.
            zoomListener.onZoomReset();
        }
    }

    @Override
    public void onScaleChanged(float scale) {
        // Copies the fields into locals so one call works with a single camera and config even if
        // new info replaces them.
        final MTCamera camera = this.camera;
        final MTCamera.CameraConfig parameters = this.cameraParameters;
        if (parameters != null && parameters.isZoomSupported()) {
            final float maxZoom = parameters.getMaxZoom();
            final float zoom = parameters.getCurrentZoom();
            final float minZoom = parameters.getMinZoom();
            // Factors multiply: 1.02 then 1.04 gives about 1.061, which passes the 0.05 threshold.
            zoomScale *= scale;
            float current = zoomScale - 1;
            float deltaAbs = Math.abs(current);
            // Smaller changes keep accumulating; once past the threshold, zoomScale returns to 1
            // even if the camera refuses the zoom.
            if (deltaAbs > 0.05f) {
                zoomScale = 1.0f;
                // The relative change is taken as a fraction of maxZoom: current zoom 2, max 10
                // and accumulated 1.1 give 2 + 0.1 × 10 = 3, then the value is clamped to
                // [minZoom, maxZoom].
                current = zoom + current * maxZoom;
                current = Math.min(maxZoom, current);
                current = Math.max(minZoom, current);
                // The listener hears only values the camera accepted, and nothing is set while the
                // camera is blocked or busy.
                if (!zoomBlocked && !camera.isCameraBusy() && camera.setZoom2(current)) {
                    if (zoomListener != null) {
                        zoomListener.onZoomChanged(current);
                    }
                }
            }
        }
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    private NodesServer controller;

    @Override
    public void setNodesServer(NodesServer nodesServer) {
        this.controller = nodesServer;
    }

    /**
     * Receives the start of a pinch, the gesture reset, and each zoom value the camera accepted.
     */
    public interface ZoomListener {

        /**
         * 当开始缩放
         */
        void onZoomBegin();

        /**
         * 当结束缩放
         */
        void onZoomReset();

        /**
         * 当缩放值发生变化时
         *
         * @param scale 缩放值
         */
        void onZoomChanged(float scale);
    }
}
