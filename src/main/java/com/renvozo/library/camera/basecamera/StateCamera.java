/*
 * Wraps another CameraController and tracks its lifecycle as a string state machine that is driven
 * by the listener callbacks it registers on that controller. Open, close, change, start and stop
 * preview, release and the preview-callback toggles become CameraAction objects. They are queued
 * and then run one at a time on the camera handler by ActionExecutor. Each action runs only once
 * its isEnabled check passes against the current state, or is dropped after it times out. Focus,
 * metering, picture, surface and orientation calls skip the queue and are either forwarded
 * directly or guarded by a state check. The state lives in an AtomicReference and most accessors
 * are synchronized, because callbacks and callers can arrive on different threads.
 */
package com.renvozo.library.camera.basecamera;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;

import camera.focus.FocusController;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class StateCamera implements CameraController, CameraController.AutoFocusListener,
        CameraController.CameraErrorListener, CameraController.CameraStateListener,
        CameraController.TakePictureListener {

    /**
     * Each state is a plain string, compared with equals against the value held in the state
     * field.
     */
    private static final String IDLE = "IDLE";

    // Open Camera state
    private static final String OPENING = "OPENING";
    private static final String OPENED = "OPENED";

    // Prepare state
    private static final String PREPARED = "PREPARED";

    // Preview state
    private static final String STARTING_PREVIEW = "STARTING_PREVIEW";
    private static final String PREVIEWING = "PREVIEWING";
    private static final String STOPPING_PREVIEW = "STOPPING_PREVIEW";

    // Focus state
    private static final String FOCUSING = "FOCUSING";

    // Take picture state
    private static final String CAPTURING = "CAPTURING";

    // Close Camera state
    private static final String CLOSING = "CLOSING";

    /**
     * Only the head of this deque is examined on each executor pass, so a head that is not yet
     * enabled holds back every later action until it runs or times out.
     */
    private ConcurrentLinkedDeque<CameraAction> actions = new ConcurrentLinkedDeque<>();

    /**
     * A single executor is shared by all enqueued actions; its running flag says whether a pass is
     * already scheduled on the handler.
     */
    private ActionExecutor executor = new ActionExecutor();

    /**
     * The wrapped controller; ChangeCameraAction swaps it through attachCamera.
     */
    private CameraController camera;
    /**
     * Starts at IDLE; setState overwrites it without checking the transition, so the callers are
     * the ones that check the state they come from.
     */
    private volatile AtomicReference<String> state = new AtomicReference<>(IDLE);

    public StateCamera(CameraController camera) {
        attachCamera(camera);
    }

    /**
     * Registers this object for error, state, JPEG and autofocus callbacks, which are the only
     * source of transitions such as OPENED, PREPARED and PREVIEWING.
     */
    private void attachCamera(CameraController camera) {
        this.camera = camera;
        this.camera.addOnCameraErrorListener(this);
        this.camera.addOnCameraStateChangedListener(this);
        this.camera.addOnTakeJpegPictureListener(this);
        this.camera.addOnAutoFocusListener(this);
    }

    /**
     * Returns true only in PREVIEWING or FOCUSING; it is the enable check for
     * tryOpenPreviewCallbackWithBuffer.
     */
    private synchronized boolean isPreparedOrPreviewing() {
        return isPreviewOrFocusing();
    }

    private synchronized boolean canClosePreviewCallback() {
        return isPreviewOrFocusing();

    }

    /**
     * Posts the action to the camera handler, where it is queued and the executor is started if idle.
     *
     * @param action The action to execute.
     */
    private void enqueueAction(final CameraAction action) {
        // With no handler the action is dropped without being queued.
        Handler handler = getCameraHandler();
        if (handler == null) {
            return;
        }
        // The queue add and the executor start both happen on the handler thread, so actions only
        // ever execute there.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug("StateCamera", "addCameraAction :" + action.toString());
                }
                actions.add(action);
                // If a pass is already scheduled, its reposting loop picks up the new action;
                // otherwise the first pass runs inline inside this runnable.
                if (!executor.running.get()) {
                    executor.running.set(true);
                    executor.run();
                }
            }
        });
    }

    private void setState(String newState) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug("StateCamera", "Camera state change from " + state.get() + " to " + newState);
        }
        state.set(newState);
    }

    public synchronized boolean isFocusable() {
        return isInState(PREVIEWING, FOCUSING);
    }

    /**
     * True in every state except IDLE, OPENING and CLOSING, e.g. OPENED, PREPARED, PREVIEWING or
     * CAPTURING.
     */
    public synchronized boolean canCloseCamera() {
        return isNotInStates(IDLE, OPENING, CLOSING);
    }

    public synchronized boolean isPreviewOrFocusing() {
        return isInState(PREVIEWING, FOCUSING);
    }

    public synchronized boolean isPrepared() {
        return isInState(PREPARED);
    }

    public synchronized boolean canTakePicture() {
        return isPreviewOrFocusing();
    }

    /**
     * Removes every pending post on the camera handler, including executor reposts and not-yet-run
     * enqueue runnables, then clears the queue and the running flag so the next enqueueAction
     * starts a fresh pass; getCameraHandler must be non-null here.
     */
    public synchronized void reset() {
        getCameraHandler().removeCallbacksAndMessages(null);
        actions.clear();
        executor.running.set(false);
    }

    public synchronized boolean canStopPreview() {
        return isPreviewOrFocusing();
    }

    public synchronized boolean canSetSurface() {
        return isNotInStates(IDLE, OPENING, CLOSING);
    }

    /**
     * True in every state except IDLE and OPENING.
     */
    public synchronized boolean canOpenCamera() {
        return isNotInStates(IDLE, OPENING);
    }

    /**
     * Excludes IDLE, OPENING, PREPARED and CLOSING; setDisplayOrientation is forwarded only in
     * these states.
     */
    public synchronized boolean isCameraActive() {
        return isInState(OPENED, STARTING_PREVIEW, PREVIEWING, CAPTURING, FOCUSING, STOPPING_PREVIEW);
    }

    public synchronized boolean isPreviewReady() {
        return isInState(OPENED, PREPARED, PREVIEWING, FOCUSING);
    }

    /**
     * Matches the same four states as isPreviewReady: OPENED, PREPARED, PREVIEWING and FOCUSING.
     */
    public synchronized boolean isPreparedOrPreviewing2() {
        return isInState(OPENED, PREPARED) || isPreviewOrFocusing();
    }

    public String getState() {
        return state.get();
    }

    @Override
    public synchronized void onBeforeTakePicture() {

    }

    /**
     * A failed start returns to PREPARED, which re-enables StartPreviewAction; a failed stop
     * returns to PREVIEWING. Any other error string leaves the state unchanged.
     */
    @Override
    public synchronized void onCameraError(String state) {
        switch (state) {
            case "START_PREVIEW_ERROR":
                setState(PREPARED);
                break;
            case "STOP_PREVIEW_ERROR":
                setState(PREVIEWING);
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void addOnAutoFocusListener(AutoFocusListener listener) {
        camera.addOnAutoFocusListener(listener);
    }

    @Override
    public synchronized void addOnCameraErrorListener(CameraErrorListener listener) {
        camera.addOnCameraErrorListener(listener);
    }

    @Override
    public synchronized void addOnCameraStateChangedListener(CameraStateListener listener) {
        camera.addOnCameraStateChangedListener(listener);
    }

    @Override
    public void addOnPreviewFrameListener(PreviewFrameListener listener) {
        camera.addOnPreviewFrameListener(listener);
    }

    @Override
    public void addOnShutterListener(ShutterListener listener) {
        this.camera.addOnShutterListener(listener);
    }

    @Override
    public synchronized void addOnTakeJpegPictureListener(TakePictureListener listener) {
        camera.addOnTakeJpegPictureListener(listener);
    }

    /**
     * The focusable check runs when the posted runnable executes, not at call time, so a state
     * change in between drops the request.
     */
    @Override
    public void autoFocus(final int x, final int y, final Rect r, final int width, final int height, final boolean autoExposure, final boolean autoWhiteBalance) {
        postToCameraHandler(new Runnable() {
            @Override
            public void run() {
                if (StateCamera.this.isFocusable()) {
                    StateCamera.this.camera.autoFocus(x, y, r, width, height, autoExposure, autoWhiteBalance);
                }
            }
        });
    }

    @Override
    public void autoMetering(final int x, final int y, final Rect r, final int width, final int height, final boolean autoWhiteBalance) {
        postToCameraHandler(new Runnable() {
            @Override
            public void run() {
                if (StateCamera.this.isFocusable()) {
                    StateCamera.this.camera.autoMetering(x, y, r, width, height, autoWhiteBalance);
                }
            }
        });
    }

    @Override
    public synchronized void onTakePictureFailed() {
    }

    /**
     * Runs only once the state reaches IDLE, so it is normally queued after closeCamera.
     */
    public synchronized void changeCamera(CameraController newCamera, Runnable callback) {
        enqueueAction(new ChangeCameraAction(newCamera, callback));
    }

    @Override
    public void onFlashModeChanged(@NonNull String flashMode) {

    }

    /**
     * Ends a capture by moving back from CAPTURING to PREVIEWING.
     */
    @Override
    public synchronized void onAfterTakePicture() {
        setState(PREVIEWING);
    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.PreviewSize previewSize) {

    }

    @Override
    public synchronized void closeCamera() {
        enqueueAction(new CloseCameraAction());
    }

    /**
     * A failed open returns to IDLE, which also makes a queued ChangeCameraAction runnable.
     */
    @Override
    public synchronized void onCameraOpenFailed(CameraController controller, @NonNull String error) {
        setState(IDLE);
    }

    @Override
    public ParameterEditor editParameters() {
        return camera.editParameters();
    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.PictureSize pictureSize) {

    }

    @Nullable
    @Override
    public synchronized String getBackFacingCameraId() {
        return camera.getBackFacingCameraId();
    }

    @Override
    public int getCameraApiLevel() {
        return camera.getCameraApiLevel();
    }

    @Override
    public Handler getCameraHandler() {
        return camera.getCameraHandler();
    }

    @Override
    public FocusController getFocusExposureInterface() {
        return camera.getFocusExposureInterface();
    }

    @Nullable
    @Override
    public synchronized String getFrontFacingCameraId() {
        return camera.getFrontFacingCameraId();
    }

    @Override
    public synchronized void onCameraPrepared(CameraController controller) {
        setState(PREPARED);
    }

    @Override
    public synchronized boolean hasBackFacingCamera() {
        return camera.hasBackFacingCamera();
    }

    @Override
    public synchronized boolean hasFrontFacingCamera() {
        return camera.hasFrontFacingCamera();
    }

    @Override
    public synchronized void onAfterCameraStartPreview(CameraController controller) {
        setState(PREVIEWING);
    }

    @Override
    public synchronized boolean isBackFacingCameraOpened() {
        return camera.isBackFacingCameraOpened();
    }

    @Override
    public synchronized boolean isFrontFacingCameraOpened() {
        return camera.isFrontFacingCameraOpened();
    }

    @Override
    public synchronized boolean isOpened() {
        return camera.isOpened();
    }

    @Override
    public synchronized void onBeforeCameraStartPreview(CameraController controller) {

    }

    /**
     * Only PREPARED may fall back to OPENED; in any other state the call is logged and ignored.
     */
    @Override
    public void onCameraBackToOpened() {
        if (isInState(PREPARED)) {
            setState(OPENED);
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.warn("StateCamera", "try to back to opened,but current state is " + this.state.get());
            }
        }
    }

    /**
     * Moves to PREPARED only when a stop was started through StopPreviewAction, i.e. the state is
     * STOPPING_PREVIEW.
     */
    @Override
    public synchronized void onAfterCameraStopPreview(CameraController controller) {
        if (STOPPING_PREVIEW.equals(state.get())) {
            setState(PREPARED);
        }
    }

    @Override
    public synchronized void onJpegPictureTaken(MTCamera.JpegData data) {
    }

    @Override
    public void onFocusModeChanged(@NonNull String focusMode) {

    }

    @Override
    public synchronized void onAutoFocusCanceled() {
        if (FOCUSING.equals(state.get())) {
            setState(PREVIEWING);
        }
    }

    @Override
    public synchronized void onAutoFocusFailed() {
        if (FOCUSING.equals(state.get())) {
            setState(PREVIEWING);
        }
    }

    /**
     * Focus cycles PREVIEWING to FOCUSING here, and the success, failure and cancel callbacks move
     * FOCUSING back to PREVIEWING.
     */
    @Override
    public synchronized void onAutoFocusStart() {
        if (PREVIEWING.equals(this.state.get())) {
            setState(FOCUSING);
        }
    }

    @Override
    public synchronized void onAutoFocusSuccess() {
        if (FOCUSING.equals(state.get())) {
            setState(PREVIEWING);
        }
    }

    @Override
    public void onStart() {
        if (camera != null) {
            camera.onStart();
        }
    }

    @Override
    public void onStop() {
        if (camera != null) {
            camera.onStop();
        }
    }

    /**
     * The open action is always enabled, so it executes as soon as it reaches the head of the
     * queue.
     */
    @Override
    public synchronized void openCamera(final String cameraId, final long skippedFrameTime) {
        this.enqueueAction(new OpenCameraAction(cameraId, skippedFrameTime));
    }

    @Override
    public synchronized void onBeforeCameraStopPreview(CameraController controller) {

    }

    @Override
    public synchronized void onCameraOpenSuccess(CameraController controller, @NonNull MTCamera.CameraConfig cameraConfig) {
        setState(OPENED);
    }

    @Override
    public synchronized void onCameraClosed(CameraController controller) {
        setState(IDLE);
    }

    @Override
    public synchronized void release() {
        this.enqueueAction(new ReleaseCameraAction());
    }

    @Override
    public boolean removeOnPreviewFrameListener(PreviewFrameListener listener) {
        return camera.removeOnPreviewFrameListener(listener);
    }

    /**
     * With no handler the runnable is silently discarded.
     */
    protected void postToCameraHandler(final Runnable r) {
        Handler cameraHandler = getCameraHandler();
        if (cameraHandler != null) {
            cameraHandler.post(r);
        }
    }

    @Override
    public void setActivityOrientation(int orientation) {
        camera.setActivityOrientation(orientation);
    }

    @Override
    public synchronized void setDisplayOrientation(int displayOrientation) {
        if (isCameraActive()) {
            camera.setDisplayOrientation(displayOrientation);
        }
    }

    @Override
    public void setDisplayRotation(int rotation) {
        camera.setDisplayRotation(rotation);
    }

    /**
     * Allowed outside IDLE, OPENING and CLOSING. Clearing the surface while PREPARED drops back to
     * OPENED, so a queued StartPreviewAction waits until the camera is prepared again.
     */
    @SuppressLint("WrongThread")
    @Override
    public synchronized void setSurface(final SurfaceTexture surfaceTexture) {
        if (canSetSurface()) {
            camera.setSurface(surfaceTexture);
            if (surfaceTexture == null && isInState(PREPARED)) {
                setState(OPENED);
            }
        }
    }

    @SuppressLint("WrongThread")
    @Override
    public synchronized void setSurface(final SurfaceHolder surfaceHolder) {
        if (canSetSurface()) {
            camera.setSurface(surfaceHolder);
            if (surfaceHolder == null && isInState(PREPARED)) {
                setState(OPENED);
            }
        }
    }

    @Override
    public void startPreview() {
        enqueueAction(new StartPreviewAction());
    }

    @Override
    public synchronized void stopPreview() {
        enqueueAction(new StopPreviewAction());
    }

    /**
     * startTime is taken when the action object is constructed, which happens before it is posted
     * to the handler.
     */
    private abstract class CameraAction {
        private long startTime = System.currentTimeMillis();

        public abstract boolean isEnabled();

        public abstract void execute();

        // An action that stays disabled for more than a second is dropped from the queue.
        public boolean isTimeout() {
            // Example: an action created at t=5000 that is still disabled at a pass at t=6001
            // gives 1001 > 1000 and is removed, while at t=6000 it is kept.
            return System.currentTimeMillis() - startTime > 1000;
        }
    }

    /**
     * Returns true if the current state equals any argument; with no arguments it returns false.
     */
    public boolean isInState(String... stateMap) {
        boolean isInState = false;
        for (String state : stateMap) {
            if (this.state.get().equals(state)) {
                isInState = true;
                break;
            }
        }
        return isInState;
    }

    @Override
    public synchronized void takeJpegPicture(int viewOrientation, boolean recordLocation, boolean playSound) {
        // Picture capture is not queued; CAPTURING is set before the call, so isBusy reports true
        // while the capture runs.
        if (canTakePicture()) {
            setState(CAPTURING);
            camera.takeJpegPicture(viewOrientation, recordLocation, playSound);
        }
    }

    @Override
    public void tryClosePreviewCallbackWithBuffer() {
        // isTimeout always returns true, so if the state is not PREVIEWING or FOCUSING on its
        // first pass this action is dropped instead of waiting.
        enqueueAction(new CameraAction() {
            @Override
            public boolean isEnabled() {
                return canClosePreviewCallback();
            }

            @Override
            public void execute() {
                camera.tryClosePreviewCallbackWithBuffer();
            }

            @Override
            public boolean isTimeout() {
                return true;
            }

            @Override
            public String toString() {
                return "tryClosePreviewCallbackWithBuffer";
            }
        });
    }

    @Override
    public void tryOpenPreviewCallbackWithBuffer() {
        // Unlike the close variant this keeps the default one-second timeout, so it can wait for a
        // preview to start.
        enqueueAction(new CameraAction() {
            @Override
            public boolean isEnabled() {
                return isPreparedOrPreviewing();
            }

            @Override
            public void execute() {
                camera.tryOpenPreviewCallbackWithBuffer();
            }
        });
    }

    /**
     * Returns false if the current state equals any argument; with no arguments it returns true.
     */
    public boolean isNotInStates(String... currentState) {
        boolean isNotInStates = true;
        for (String state : currentState) {
            if (state.equals(this.state.get())) {
                isNotInStates = false;
                break;
            }
        }
        return isNotInStates;
    }

    /**
     * The transitional states, in which a controller call is still in progress.
     */
    public synchronized boolean isBusy() {
        return isInState(OPENING, STARTING_PREVIEW, STOPPING_PREVIEW, CAPTURING, CLOSING);
    }

    /**
     * Always enabled, and it leaves the tracked state unchanged.
     */
    private class ReleaseCameraAction extends CameraAction {

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void execute() {
            camera.release();
        }

        @Override
        public String toString() {
            return "Release Camera";
        }
    }

    /**
     * Always enabled; it sets OPENING first, then onCameraOpenSuccess moves to OPENED or
     * onCameraOpenFailed back to IDLE.
     */
    private class OpenCameraAction extends CameraAction {

        private String cameraId;
        private long saveFrameMills;

        public OpenCameraAction(String id, long milliseconds) {
            this.cameraId = id;
            this.saveFrameMills = milliseconds;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void execute() {
            setState(OPENING);
            camera.openCamera(cameraId, saveFrameMills);
        }

        @Override
        public String toString() {
            return "Open Camera";
        }
    }

    /**
     * Enabled outside IDLE, OPENING and CLOSING; onCameraClosed then sets IDLE.
     */
    private class CloseCameraAction extends CameraAction {

        @Override
        public boolean isEnabled() {
            return canCloseCamera();
        }

        @Override
        public void execute() {
            if (CameraLog.isEnabled()) {
                CameraLog.debug("StateCamera", "Execute close camera action.");
            }
            setState(CLOSING);
            camera.closeCamera();
        }

        @Override
        public String toString() {
            return "Close Camera";
        }
    }

    /**
     * Enabled only in IDLE. The callback runs on the handler thread right after the new controller
     * gets the listeners.
     */
    private class ChangeCameraAction extends CameraAction {

        private Runnable callback;
        private CameraController newCamera;

        public ChangeCameraAction(CameraController newCamera, Runnable callback) {
            this.newCamera = newCamera;
            this.callback = callback;
        }

        @Override
        public boolean isEnabled() {
            return isInState(IDLE);
        }

        @Override
        public void execute() {
            if (CameraLog.isEnabled()) {
                CameraLog.debug("StateCamera", "Execute change baseCamera action.");
            }
            attachCamera(newCamera);
            if (callback != null) {
                callback.run();
            }
        }

        @Override
        public String toString() {
            return "Change BaseCamera";
        }
    }

    /**
     * Enabled only in PREPARED; it is followed by onAfterCameraStartPreview moving to PREVIEWING,
     * or a START_PREVIEW_ERROR returning to PREPARED.
     */
    private class StartPreviewAction extends CameraAction {

        @Override
        public boolean isEnabled() {
            return isPrepared();
        }

        @Override
        public void execute() {
            if (CameraLog.isEnabled()) {
                CameraLog.debug("StateCamera", "Execute start preview action.");
            }
            setState(STARTING_PREVIEW);
            camera.startPreview();
        }

        @Override
        public String toString() {
            return "Start Preview";
        }
    }

    private class StopPreviewAction extends CameraAction {

        @Override
        public boolean isEnabled() {
            return canStopPreview();
        }

        @Override
        public void execute() {
            if (CameraLog.isEnabled()) {
                CameraLog.debug("StateCamera", "Execute stop preview action.");
            }
            // The state can change through callbacks between isEnabled and execute, so
            // STOPPING_PREVIEW is set only if preview is still active; stopPreview is forwarded
            // either way.
            if (isPreviewOrFocusing()) {
                setState(STOPPING_PREVIEW);
            }
            camera.stopPreview();
        }

        @Override
        public String toString() {
            return "Stop Preview";
        }
    }

    /**
     * Runs the head of the action queue on the camera handler and reposts itself while actions remain.
     */
    private class ActionExecutor implements Runnable {

        /**
         * Set by enqueueAction when it starts a pass, and cleared by postNextOrIdle once the queue
         * is empty or there is no handler.
         */
        private volatile AtomicBoolean running = new AtomicBoolean(false);

        @Override
        public void run() {
            try {
                long startTime = System.currentTimeMillis();
                // The head is peeked rather than polled, so it stays queued while it executes and
                // is removed afterwards.
                CameraAction action = actions.peek();
                boolean enabled = false;
                if (action != null) {
                    enabled = action.isEnabled();
                    if (CameraLog.isEnabled() && enabled) {
                        CameraLog.debug("StateCamera", "check camera action:" + action.toString() + " enabled is " + enabled);
                    }
                    if (enabled) {
                        action.execute();
                        // reset can empty the queue during execute, and removeFirst throws on an
                        // empty deque, so the head is removed only while the action is still
                        // queued.
                        if (actions.contains(action)) {
                            actions.removeFirst();
                        }
                    } else if (action.isTimeout()) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.error("StateCamera", "Action[" + action + "] timeout.");
                        }
                        if (actions.contains(action)) {
                            actions.removeFirst();
                        }
                    }
                }
                // Reposts after every pass while any action remains, including a disabled head, so
                // that head is rechecked on each handler turn until it is enabled or times out.
                postNextOrIdle();
                if (CameraLog.isEnabled() && enabled) {
                    CameraLog.debug("StateCamera", "run ActionExecutor action name:" + action + " cost time:" + (System.currentTimeMillis() - startTime));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A throwing action is dropped so that it cannot stall the queue, and the loop
                // continues with the next one.
                actions.poll();
                postNextOrIdle();
            }
        }

        /**
         * If the queue is empty or there is no handler, the running flag is cleared so the next
         * enqueueAction starts a new pass inline.
         */
        private void postNextOrIdle() {
            Handler handler = getCameraHandler();
            if (handler != null && !actions.isEmpty()) {
                handler.post(this);
            } else {
                running.set(false);
            }
        }
    }
}
