/*
 * Bridges a StateCamera and the listener nodes of a NodesServer. The constructor registers this
 * object for the base camera's state, error, picture, focus and shutter callbacks, then registers
 * a NodeDispatcher for picture and focus only. Most callbacks first run the subclass's matching
 * hook and then walk the nodes, calling every listener interface a node implements. A node that
 * implements several interfaces therefore gets several calls for one step. The subclass supplies
 * the nodes and the camera's behavior through the abstract methods.
 */
package com.renvozo.library.camera;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.camera.basecamera.CameraController;
import com.renvozo.library.camera.basecamera.StateCamera;

import java.util.ArrayList;
import java.util.List;

import app.callback.CallbackListener;
import app.camera.listener.CameraEventListener;
import app.camera.listener.CameraOpenListener;
import app.camera.listener.CameraPreviewRectListener;
import app.camera.listener.CameraReleaseListener;
import app.camera.listener.FragmentSwitcher;
import app.player.base.NodesServer;
import recording.RecordingSession;

/**
 * The camera between the base camera and the listener nodes: it hears the base camera's callbacks,
 * turns them into the camera's own steps (opened, preview ready, started, stopped, closed,
 * released), and tells the listener nodes. The picture and focus steps reach the nodes after the
 * camera has handled them.
 */
public abstract class CameraBase extends MTCamera implements CameraController.CameraStateListener,
        CameraController.CameraErrorListener, CameraController.TakePictureListener,
        CameraController.AutoFocusListener, CameraController.ShutterListener, CameraController.PreviewFrameListener {

    public CameraBase(StateCamera baseCamera) {
        baseCamera.addOnCameraStateChangedListener(this);
        baseCamera.addOnCameraErrorListener(this);
        baseCamera.addOnTakeJpegPictureListener(this);
        baseCamera.addOnAutoFocusListener(this);
        baseCamera.addOnShutterListener(this);
        // Registered after this object's own picture and focus registrations, so it is the second
        // listener for those steps; the shutter goes only to this object.
        NodeDispatcher dispatcher = new NodeDispatcher();
        baseCamera.addOnTakeJpegPictureListener(dispatcher);
        baseCamera.addOnAutoFocusListener(dispatcher);
    }

    /** The camera's nodes; the listener nodes hear its steps. */
    protected abstract NodesServer getNodesServer();

    /**
     * Copies the nodes on each call, so a node that changes the list while being notified does not
     * disturb the current loop; with no server yet the list is empty and dispatches do nothing.
     */
    private List<CallbackListener> listeners() {
        NodesServer server = getNodesServer();
        return server == null ? new ArrayList<CallbackListener>() : new ArrayList<>(server.getListenerNodes());
    }

    // The camera's state and requests, answered by the implementation.

    @Nullable
    public abstract MTCamera.CameraConfig getCurrentCameraInfo();

    public abstract MTCamera.PreviewParams getPreviewParams();

    public abstract boolean setPreviewParams(MTCamera.PreviewParams previewParams);

    @Deprecated
    public abstract void setPreviewSize2(MTCamera.PreviewSize previewSize);

    public abstract boolean isBackCameraOpened();

    public abstract boolean isFrontCameraOpened();

    public abstract boolean isFirstFrameAvailable();

    public abstract boolean isPreviewing();

    public abstract boolean canTakePicture();

    public abstract boolean switchCamera();

    public abstract boolean setFlashMode2(String flashMode);

    public abstract boolean setFocusMode2(String focusMode);

    public abstract void setPreviewDisplayEnabled(boolean enabled);

    public abstract void openPreviewFrameCallback();

    public abstract void takeJpegPicture(boolean isContinuous, boolean sourceIsForwardCamera);

    public abstract void restartPreviewIfNeeded();

    public abstract void dispatchFirstFrame();

    public abstract RecordingSession createRecordingSession(@NonNull RecordingSession.Listener listener);

    public abstract RecordingSession createAlternateRecordingSession(@NonNull RecordingSession.Listener listener);

    // The container's lifecycle.

    public abstract void onCreateCamera(@Nullable Bundle savedInstanceState);

    public abstract void onViewCreated(View view, @Nullable Bundle savedInstanceState);

    public abstract void onStartCamera();

    public abstract void onResumeCamera();

    public abstract void onPauseCamera();

    public abstract void onStopCamera();

    public abstract void onDestroyCamera();

    public abstract void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    // The camera's steps, as the implementation handles them.

    public abstract void onCameraOpened(CameraController camera, @NonNull MTCamera.CameraConfig cameraInfo);

    public abstract void onCameraOpenError(CameraController camera, @NonNull String errorMsg);

    public abstract void onCameraPreviewReady(CameraController camera);

    public abstract void beforeCameraStartPreview(CameraController camera);

    public abstract void afterCameraStartPreview(CameraController camera);

    public abstract void onCameraReleased(CameraController camera);

    public abstract void onCameraUnused();

    @Override
    public abstract void onPreviewSizeChanged(@NonNull MTCamera.PreviewSize previewSize);

    /** The preview area on screen moved or resized; the rect nodes hear it. */
    public abstract void onPreviewAreaChanged(RectF previewAreaRect, boolean isMarginChanged, Rect visibleRect, boolean isHorizontal, Rect displayRect);

    /**
     * Only CameraPreviewRectListener nodes hear it; this class does nothing else with the rect.
     */
    public void onPreviewRectChanged(RectF previewRect) {
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraPreviewRectListener) {
                ((CameraPreviewRectListener) node).onPreviewRectChanged(previewRect);
            }
        }
    }

    public void setDisplayOrientation(int displayOrientation) {
    }

    /** The camera failed (an error code of the base camera): the event nodes hear it. */
    public void onCameraFailed(String errorCode) {
        // Nodes are told only that the camera failed; the error code is not passed on.
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraEventListener) {
                ((CameraEventListener) node).onCameraFailed();
            }
        }
    }

    /** Preview stopped at the camera's request: the event nodes hear it before the camera stops. */
    protected void notifyPreviewStopped() {
        // Protected so the subclass can call it, and nothing in this class does, so its timing
        // before the stop is up to the caller.
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraEventListener) {
                ((CameraEventListener) node).onPreviewStopped();
            }
        }
    }

    /** The base camera stopped its preview. */
    public void onCameraStopped(CameraController camera) {
        // Reached from onAfterCameraStopPreview, so nodes learn of the stop after the preview has
        // stopped.
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraOpenListener) {
                ((CameraOpenListener) node).onCameraStopped(this);
            }
        }
    }

    /** The base camera closed: the nodes hear it, then the camera is released for what comes next. */
    @Override
    public void onCameraClosed(CameraController camera) {
        // A node implementing both interfaces hears onCameraClosedState before onCloseSuccess.
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraOpenListener) {
                ((CameraOpenListener) node).onCameraClosedState(this);
            }
            if (node instanceof app.camera.listener.CameraStateListener) {
                ((app.camera.listener.CameraStateListener) node).onCloseSuccess(this);
            }
        }
        // The subclass releases between the two node passes, so CameraReleaseListener nodes hear
        // onReleased only after onCameraReleased has finished.
        onCameraReleased(camera);
        // A fresh copy of the nodes is taken here, so nodes added or removed during the close pass
        // are reflected in the release pass.
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraReleaseListener) {
                ((CameraReleaseListener) node).onReleased();
            }
        }
    }

    // The base camera's callbacks.

    @Override
    public void onCameraOpenSuccess(CameraController controller, @NonNull MTCamera.CameraConfig cameraInfo) {
        // The subclass handles the new config before any node hears of the open.
        onCameraOpened(controller, cameraInfo);
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraEventListener) {
                ((CameraEventListener) node).onCameraInfoAvailable(this, cameraInfo);
            }
            if (node instanceof CameraOpenListener) {
                ((CameraOpenListener) node).onCameraOpenedState(this);
            }
            if (node instanceof app.camera.listener.CameraStateListener) {
                ((app.camera.listener.CameraStateListener) node).onOpenSuccess(this);
            }
        }
    }

    @Override
    public void onCameraOpenFailed(CameraController controller, @NonNull String error) {
        // An open failure takes the same node path as a runtime error: the subclass's hook runs,
        // then onCameraFailed tells the event nodes.
        onCameraOpenError(controller, error);
        onCameraFailed(error);
    }

    @Override
    public void onCameraPrepared(CameraController controller) {
        // Preview readiness goes only to the subclass; no node is told.
        onCameraPreviewReady(controller);
    }

    /**
     * Returning to the opened state is not forwarded to the subclass or to nodes.
     */
    @Override
    public void onCameraBackToOpened() {
    }

    @Override
    public void onBeforeCameraStartPreview(CameraController controller) {
        beforeCameraStartPreview(controller);
    }

    @Override
    public void onAfterCameraStartPreview(CameraController controller) {
        // Nodes hear of the start only after the subclass's afterCameraStartPreview; a node with
        // both interfaces gets onPreviewStarted before onCameraStarted.
        afterCameraStartPreview(controller);
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraEventListener) {
                ((CameraEventListener) node).onPreviewStarted();
            }
            if (node instanceof CameraOpenListener) {
                ((CameraOpenListener) node).onCameraStarted(this);
            }
        }
    }

    @Override
    public void onBeforeCameraStopPreview(CameraController controller) {
    }

    @Override
    public void onAfterCameraStopPreview(CameraController controller) {
        // The base camera's after-stop callback is the only caller of onCameraStopped in this
        // class.
        onCameraStopped(controller);
    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.PictureSize pictureSize) {
        // Nodes get the current aspect ratio from the config, not the pictureSize passed in; with
        // no config or no ratio, no node is told.
        MTCamera.CameraConfig info = getCurrentCameraInfo();
        if (info == null || info.getCurrentAspectRatio() == null) {
            return;
        }
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraEventListener) {
                ((CameraEventListener) node).onPictureSizeChanged(info.getCurrentAspectRatio());
            }
        }
    }

    /**
     * Flash and focus mode changes are not forwarded to nodes.
     */
    @Override
    public void onFlashModeChanged(@NonNull String flashMode) {
    }

    @Override
    public void onFocusModeChanged(@NonNull String focusMode) {
    }

    @Override
    public void onCameraError(String error) {
        onCameraFailed(error);
    }

    @Override
    public void onShutter() {
        // Only FragmentSwitcher nodes hear the shutter, and only through this object, since the
        // dispatcher is not registered for it.
        for (CallbackListener node : listeners()) {
            if (node instanceof FragmentSwitcher) {
                ((FragmentSwitcher) node).onShutter();
            }
        }
    }

    @Override
    public void onBeforeTakePicture() {
        // The start of a picture reaches nodes from here, since the dispatcher's
        // onBeforeTakePicture is empty.
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraEventListener) {
                ((CameraEventListener) node).onTakePictureStart();
            }
        }
    }

    @Override
    public void onTakePictureFailed() {
        // A failure ends the picture for nodes from here, and the dispatcher's failure callback is
        // empty, so onTakePictureEnd is sent once whether the picture succeeds or fails.
        for (CallbackListener node : listeners()) {
            if (node instanceof CameraEventListener) {
                ((CameraEventListener) node).onTakePictureEnd();
            }
        }
    }

    @Override
    public void onAfterTakePicture() {
        // On success this object only restarts the preview if needed; the nodes' onTakePictureEnd
        // comes from the dispatcher's onAfterTakePicture.
        restartPreviewIfNeeded();
    }

    /**
     * Heard after the camera itself: the picture, with the rotation and rect the camera gave it,
     * and the focus steps go to the nodes.
     */
    private class NodeDispatcher implements CameraController.TakePictureListener, CameraController.AutoFocusListener {

        /**
         * Empty because the outer camera already forwards this step, so nodes don't hear it twice.
         */
        @Override
        public void onBeforeTakePicture() {
        }

        @Override
        public void onTakePictureFailed() {
        }

        @Override
        public void onJpegPictureTaken(MTCamera.JpegData jpegData) {
            // The JPEG data reaches only CameraStateListener nodes; no other node type hears the
            // picture.
            for (CallbackListener node : listeners()) {
                if (node instanceof app.camera.listener.CameraStateListener) {
                    ((app.camera.listener.CameraStateListener) node).onCameraSwitched(CameraBase.this, jpegData);
                }
            }
        }

        @Override
        public void onAfterTakePicture() {
            for (CallbackListener node : listeners()) {
                if (node instanceof CameraEventListener) {
                    ((CameraEventListener) node).onTakePictureEnd();
                }
            }
        }

        @Override
        public void onAutoFocusStart() {
            for (CallbackListener node : listeners()) {
                if (node instanceof CameraEventListener) {
                    ((CameraEventListener) node).onFocusStart();
                }
            }
        }

        @Override
        public void onAutoFocusSuccess() {
            // Success, failure and cancellation all end in focusEnded, so nodes hear onFocusEnd
            // without learning the outcome.
            focusEnded();
        }

        @Override
        public void onAutoFocusFailed() {
            focusEnded();
        }

        @Override
        public void onAutoFocusCanceled() {
            focusEnded();
        }

        /**
         * Shared by the three focus outcomes; it reads the nodes afresh on each call.
         */
        private void focusEnded() {
            for (CallbackListener node : listeners()) {
                if (node instanceof CameraEventListener) {
                    ((CameraEventListener) node).onFocusEnd();
                }
            }
        }
    }
}
