/*
 * Wraps another CameraController and tracks its lifecycle in a State value, so that calls reach it
 * in a workable order. openCamera, closeCamera, startPreview, stopPreview and release become
 * CameraAction objects in a FIFO queue. ActionRunner drains that queue on the wrapped camera's
 * handler, runs the head once its canExecute check passes, and drops it after one second of
 * waiting. setSurface, setDisplayOrientation, setFocusAreas and takeJpegPicture run at once, and
 * only when the current state allows them. Executed actions move the state forward, and the
 * wrapped camera's callbacks, which the constructor registers this object for, settle it.
 */
package com.renvozo.library.account.camera.library.basecamera;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.account.util.AccountSdkLog;

import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 具有状态的相机，保证调用顺序的合理性。
 * <p>
 * State模式，管理相机状态，并且还会维护操作列表。
 * <p>
 * 使用装饰器模式，包装CameraController的实现类，确保方法的顺序执行。
 */
public class StateCamera implements CameraController, CameraController.CameraStateCallback,
        CameraController.ErrorCallback, CameraController.CameraListener, CameraController.AutoFocusCallback {

    /**
     * Queued actions enter OPENING, CLOSING, STARTING_PREVIEW and STOPPING_PREVIEW,
     * takeJpegPicture enters CAPTURING, and callbacks from the wrapped camera set the other
     * states.
     */
    public enum State {
        IDLE, // 初始状态和停止状态
        OPENING, // 开启中
        OPENED, // 相机已打开，但是未设置Surface
        PREPARED, // 相机已打开，并且Surface已设置。
        STARTING_PREVIEW, // 开启预览中
        PREVIEWING, // 预览中
        STOPPING_PREVIEW, // 关闭预览中
        CAPTURING, // 拍照中
        FOCUSING, // 聚焦中
        CLOSING, // 关闭相机中
    }

    /**
     * 封装可以执行的相机动作。
     */
    static abstract class CameraAction {
        /**
         * Stamped when the action object is built, which is right before it is enqueued, so the
         * timeout measures time spent waiting in the queue.
         */
        private long createdTime = System.currentTimeMillis();

        /**
         * Called on the camera handler's thread by ActionRunner, directly after canExecute
         * returned true.
         */
        public abstract void execute();

        /**
         * Checked each time the action is at the head of the queue; while it returns false, every
         * action behind it waits too.
         */
        public abstract boolean canExecute();

        // 创建超过1秒仍无法执行则视为超时
        public boolean isTimedOut() {
            // Example: created at 10000 ms and checked at 11001 ms gives 1001 > 1000, so it has
            // timed out; checked at exactly 11000 ms it has not.
            return System.currentTimeMillis() - createdTime > 1000L;
        }
    }

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only the head is ever examined, so a blocked head holds up all later actions.
     */
    private ArrayDeque<CameraAction> actionQueue = new ArrayDeque<>();

    private ActionRunner actionRunner = new ActionRunner();

    private CameraController camera;

    /**
     * Every write goes through changeState; every read uses get().
     */
    private volatile AtomicReference<State> state = new AtomicReference<>(State.IDLE);

    public StateCamera(CameraController camera) {
        this.camera = camera;
        // These registrations let the state follow the wrapped camera; without them, actions that
        // wait for OPENED, PREPARED or PREVIEWING could only time out.
        this.camera.setErrorCallback(this);
        this.camera.setCameraListener(this);
        this.camera.setStateCallback(this);
        this.camera.setAutoFocusCallback(this);
    }

    /**
     * 编队相机操作。
     *
     * @param action
     */
    private void enqueue(CameraAction action) {
        // The queue runs on the wrapped camera's handler; when that is null, for example after
        // ThreadedCamera has stopped its thread, the action is discarded without being queued.
        Handler handler = getCameraHandler();
        if (handler != null) {
            actionQueue.add(action);

            // The flag keeps a single runner post outstanding; the runner clears it once it finds
            // the queue empty.
            if (!actionRunner.scheduled.get()) {
                actionRunner.scheduled.set(true);
                handler.post(actionRunner);
            }
        }
    }

    /**
     * 状态修改
     *
     * @param state
     */
    private void changeState(State state) {
        AccountSdkLog.debug("Camera state change from " + this.state.get() + " to " + state);
        this.state.set(state);
    }

    public synchronized boolean canUpdateFocusAreas() {
        return isInState(State.PREVIEWING,
                State.FOCUSING);
    }

    public synchronized boolean canClose() {
        // A close requested while OPENING stays queued until the open reaches OPENED or the action
        // times out.
        return isNotInState(State.IDLE, State.OPENING, State.CLOSING);
    }

    public synchronized boolean canOpen() {
        return isNotInState(State.IDLE, State.OPENING);
    }

    public synchronized boolean canSetDisplayOrientation() {
        // Orientation can only change after the open completes and before PREPARED is reached.
        return isInState(State.OPENED);
    }

    public synchronized boolean isOpenedOrPreviewing() {
        return isInState(State.OPENED, State.PREPARED, State.PREVIEWING);
    }

    public synchronized boolean canSetSurface() {
        return isNotInState(State.IDLE, State.OPENING, State.CLOSING);
    }

    public synchronized boolean isPrepared() {
        return isInState(State.PREPARED);
    }

    public synchronized boolean canStopPreview() {
        return isPreviewingOrFocusing();
    }

    public synchronized boolean canTakePicture() {
        return isPreviewingOrFocusing();
    }

    public synchronized void clearActions() {
        // Drops every pending action and every callback or message on the camera handler, a posted
        // runner included, then resets the flag so the next enqueue posts a new runner.
        actionQueue.clear();
        getCameraHandler().removeCallbacksAndMessages(null);
        actionRunner.scheduled.set(false);
    }

    public State getState() {
        return state.get();
    }

    public synchronized boolean isBusy() {
        return isInState(State.OPENING,
                State.STARTING_PREVIEW,
                State.STOPPING_PREVIEW,
                State.CAPTURING,
                State.CLOSING);
    }

    public synchronized boolean isPreviewingOrFocusing() {
        return isInState(State.PREVIEWING,
                State.FOCUSING);
    }

    //=======================//
    //---相机状态---------------//
    //=======================//
    public boolean isInState(State... states) {
        // With no arguments this returns false, while isNotInState returns true.
        for (State state : states) {
            if (this.state.get() == state) {
                return true;
            }
        }

        return false;
    }

    public boolean isNotInState(State... states) {
        for (State state : states) {
            if (this.state.get() == state) {
                return false;
            }
        }

        return true;
    }

    @Override
    public synchronized void setStateCallback(CameraStateCallback cb) {
        // Forwards to the wrapped controller, so the given callback receives its events directly,
        // not through this wrapper.
        camera.setStateCallback(cb);
    }

    @Override
    public synchronized void onError(MTCamera.CameraError error) {
        // A failed stop returns to PREVIEWING and a failed start to PREPARED, so the same action
        // can pass its check again; other errors leave the state as it is.
        switch (error) {
            case STOP_PREVIEW_ERROR:
                changeState(State.PREVIEWING);
                break;
            case START_PREVIEW_ERROR:
                changeState(State.PREPARED);
                break;
            default:
                break;
        }
    }

    @Override
    public synchronized void onCameraOpened() {
        // ThreadedCamera.notifyCameraReady delivers this; forcing PREVIEWING lets the stopPreview
        // queued next pass canStopPreview.
        changeState(State.PREVIEWING);
        stopPreview();
    }

    @Override
    public synchronized void closeCamera() {
        AccountSdkLog.debug("Add camera action: closeCamera");

        enqueue(new CameraAction() {
            @Override
            public void execute() {
                AccountSdkLog.debug("Execute close camera action.");

                // CLOSING is set before the wrapped call so that a second queued close fails
                // canClose; onCameraPaused or onCameraError later returns the state to IDLE.
                changeState(State.CLOSING);
                camera.closeCamera();
            }

            @Override
            public boolean canExecute() {
                return canClose();
            }

            @Override
            public String toString() {
                return "Close Camera";
            }
        });
    }

    @Override
    public synchronized void onCameraError(CameraController camera, @NonNull MTCamera.CameraError error) {
        // Delivered by ThreadedCamera.notifyCameraClosedWithError; in IDLE, openCamera and release
        // are the only queued actions whose check passes.
        changeState(State.IDLE);
    }

    @Override
    public synchronized void onPreviewConfigured(final MTCamera.PictureSize previewSize) {
    }

    @Override
    public ParameterEditor editParameters() {
        return camera.editParameters();
    }

    @Override
    public synchronized void onCameraOpened(CameraController camera) {
        // Delivered by ThreadedCamera.notifyPreviewStarted; completes STARTING_PREVIEW.
        changeState(State.PREVIEWING);
    }

    @Override
    @Nullable
    public synchronized String getBackFacingCameraId() {
        return camera.getBackFacingCameraId();
    }

    @Override
    public Handler getCameraHandler() {
        // The action queue runs on this handler, and with ThreadedCamera it is null once the
        // camera thread is stopped.
        return camera.getCameraHandler();
    }

    @Override
    @Nullable
    public synchronized String getFrontFacingCameraId() {
        return camera.getFrontFacingCameraId();
    }

    @Override
    public synchronized void onCameraClosed(CameraController camera) {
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
    public synchronized void onPreviewStarted(CameraController camera) {
        // Delivered by ThreadedCamera.notifyPreviewStopped; it completes only a stop this wrapper
        // began, and other states are left untouched.
        if (state.get() == State.STOPPING_PREVIEW) {
            changeState(State.PREPARED);
        }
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
    public synchronized void onCameraClosed() {
    }

    @Override
    public synchronized void setCameraListener(CameraListener listener) {
        camera.setCameraListener(listener);
    }

    @Override
    public synchronized void onPreviewStopped(CameraController camera) {
    }

    @Override
    public void setFocusAreas(List<MTCamera.FocusArea> focusAreas, List<MTCamera.FocusArea> meteringAreas) {
        // Not synchronized itself, but the guard is; updates are dropped unless the state is
        // PREVIEWING or FOCUSING.
        if (canUpdateFocusAreas()) {
            camera.setFocusAreas(focusAreas, meteringAreas);
        }
    }

    @Override
    public synchronized void onAutoFocusCanceled() {
        if (state.get() == State.FOCUSING) {
            changeState(State.PREVIEWING);
        }
    }

    @Override
    public synchronized void onAutoFocusFailed() {
        if (state.get() == State.FOCUSING) {
            changeState(State.PREVIEWING);
        }
    }

    @Override
    public synchronized void onAutoFocusStart() {
        // Focusing begins only from PREVIEWING, and the cancel, failure and success callbacks each
        // return FOCUSING to PREVIEWING, so focus events in any other state change nothing.
        if (state.get() == State.PREVIEWING) {
            changeState(State.FOCUSING);
        }
    }

    @Override
    public synchronized void onAutoFocusSuccess() {
        if (state.get() == State.FOCUSING) {
            changeState(State.PREVIEWING);
        }
    }

    @Override
    public synchronized void openCamera(final String cameraId, final long delayMillis) {
        AccountSdkLog.debug("Add camera action: openCamera");
        enqueue(new CameraAction() {
            @Override
            public void execute() {
                // The check always passes, so an open never waits; OPENING then blocks closeCamera
                // and setSurface until onCameraInfoReady sets OPENED.
                changeState(State.OPENING);
                camera.openCamera(cameraId, delayMillis);
            }

            @Override
            public boolean canExecute() {
                return true;
            }

            @Override
            public String toString() {
                return "Open Camera";
            }
        });
    }

    @Override
    public synchronized void onPreviewStopped() {
    }

    @Override
    public synchronized void onCameraPaused(CameraController camera) {
        // Delivered by ThreadedCamera.notifyCameraClosed after a normal close.
        changeState(State.IDLE);
    }

    @Override
    public void onFlashModeChanged(@NonNull MTCamera.FlashMode flashMode) {
    }

    @Override
    public synchronized void setAutoFocusCallback(AutoFocusCallback cb) {
        camera.setAutoFocusCallback(cb);
    }

    @Override
    public synchronized void release() {
        enqueue(new CameraAction() {
            @Override
            public void execute() {
                // Leaves the state unchanged; with ThreadedCamera this also stops the camera
                // thread, after which getCameraHandler returns null and later enqueues are
                // dropped.
                camera.release();
            }

            @Override
            public boolean canExecute() {
                return true;
            }

            @Override
            public String toString() {
                return "Release Camera";
            }
        });
    }

    @Override
    public synchronized void onCameraResumed(CameraController camera) {
        // Delivered by ThreadedCamera.notifyPreviewPrepared; besides onError and onPreviewStarted,
        // this is the only way into PREPARED, which startPreview waits for.
        changeState(State.PREPARED);
    }

    @Override
    public synchronized void setDisplayOrientation(int orientation) {
        if (canSetDisplayOrientation()) {
            camera.setDisplayOrientation(orientation);
        }
    }

    @Override
    public synchronized void setSurface(SurfaceHolder holder) {
        if (canSetSurface()) {
            camera.setSurface(holder);

            // Removing the surface drops the state back to OPENED; a non-null surface leaves it
            // alone, since PREPARED arrives later through onCameraResumed.
            if (holder == null) {
                changeState(State.OPENED);
            }
        }
    }

    @Override
    public synchronized void startPreview() {
        AccountSdkLog.debug("Add camera action: startPreview");

        enqueue(new CameraAction() {
            @Override
            public void execute() {
                AccountSdkLog.debug("Execute start preview action.");

                changeState(State.STARTING_PREVIEW);
                camera.startPreview();
            }

            @Override
            public boolean canExecute() {
                // Waits for PREPARED; a start still waiting after one second is dropped with a
                // warning.
                return isPrepared();
            }

            @Override
            public String toString() {
                return "Start Preview";
            }
        });
    }

    @Override
    public synchronized void stopPreview() {
        AccountSdkLog.debug("Add camera action: stopPreview");

        enqueue(new CameraAction() {
            @Override
            public void execute() {
                AccountSdkLog.debug("Execute stop preview action.");

                // Entering STOPPING_PREVIEW is what lets onPreviewStarted recognise this stop and
                // move to PREPARED.
                if (isPreviewingOrFocusing()) {
                    changeState(State.STOPPING_PREVIEW);
                }

                camera.stopPreview();
            }

            @Override
            public boolean canExecute() {
                return canStopPreview();
            }

            @Override
            public String toString() {
                return "Stop Preview";
            }
        });
    }

    @Override
    public synchronized void setErrorCallback(ErrorCallback errorCallback) {
        camera.setErrorCallback(errorCallback);
    }

    @Override
    public synchronized void takeJpegPicture(int degress, boolean mirror, boolean keepPreviewFrame) {
        // Runs at once, not through the queue; the call is ignored unless the state is PREVIEWING
        // or FOCUSING, and CAPTURING is set before the wrapped camera is asked.
        if (canTakePicture()) {
            changeState(State.CAPTURING);
            camera.takeJpegPicture(degress, mirror, keepPreviewFrame);
        }
    }

    @Override
    public synchronized void setJpegCallback(JpegCallback cb) {
        camera.setJpegCallback(cb);
    }

    @Override
    public void setShutterCallback(ShutterCallback shutterCallback) {
        camera.setShutterCallback(shutterCallback);
    }

    @Override
    public synchronized void onCameraInfoReady(CameraController camera, @NonNull CameraInfoImpl cameraInfo) {
        // Delivered by ThreadedCamera.notifyCameraOpened; completes OPENING.
        changeState(State.OPENED);
    }

    @Override
    public synchronized void setSurface(SurfaceTexture surface) {
        if (canSetSurface()) {
            camera.setSurface(surface);

            // Same rule as the SurfaceHolder overload: only a null surface changes the state.
            if (surface == null) {
                changeState(State.OPENED);
            }
        }
    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.Resolution previewSize) {
    }

    @Override
    public void onFocusModeChanged(@NonNull MTCamera.FocusMode focusMode) {
    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.CameraSize pictureSize) {
    }

    private class ActionRunner implements Runnable {
        /**
         * Set by enqueue when it posts the runner, cleared by postNextOrIdle or clearActions.
         */
        private volatile AtomicBoolean scheduled = new AtomicBoolean(false);

        @Override
        public void run() {
            try {
                // peek leaves the action queued while it is checked and run.
                CameraAction nextAction = actionQueue.peek();
                if (nextAction != null) {
                    if (nextAction.canExecute()) {
                        nextAction.execute();

                        // Removed only if still queued, since clearActions can empty the queue
                        // meanwhile; removeFirst takes the head, which is expected to be this
                        // action.
                        if (actionQueue.contains(nextAction)) {
                            actionQueue.removeFirst();
                        }
                    } else {
                        // A blocked action that has not timed out stays at the head and the runner
                        // posts itself again, so the check repeats on each handler pass until the
                        // state allows it or one second has passed.
                        if (nextAction.isTimedOut()) {
                            AccountSdkLog.warn("Action[" + nextAction + "] timeout.");

                            if (actionQueue.contains(nextAction)) {
                                actionQueue.removeFirst();
                            }
                        }
                    }
                }

                postNextOrIdle();
            } catch (Exception e) {
                e.printStackTrace();
                // Dropping the head keeps a throwing action from being retried on every pass.
                actionQueue.poll();
                postNextOrIdle();
            }
        }

        private void postNextOrIdle() {
            Handler handler = getCameraHandler();
            // The runner keeps reposting while work remains and goes idle when the queue is empty
            // or the handler is gone.
            if (handler != null && !actionQueue.isEmpty()) {
                handler.post(this);
            } else {
                scheduled.set(false);
            }
        }
    }
}
