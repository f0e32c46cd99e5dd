/*
 * Turns a point on the preview surface into focus and metering areas and applies them on the
 * camera's handler thread through the base class's controller. autoFocus computes the areas, and
 * startFocus checks that preview is running and that the camera supports focus or metering.
 * triggerFocusAndMetering then switches to auto mode when needed, applies the areas, notifies
 * start and triggers focus. The completion callback runs resumeFocusMode, which notifies the
 * outcome and restores the earlier focus mode. autoFocusInProgress links these steps, so a new
 * request first cancels a pending one and errors report failure only after a start; autoMetering
 * applies or clears metering alone, and onCameraInfoAvailable and registerCallback must come
 * first.
 */
package camera.focus;

import app.player.base.NodesServer;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;

import java.util.List;

/**
 * desc:基本的对焦测光设置。
 *
 */

public class AutoFocusExposure extends BaseFocusExposure {

    /**
     * Used for every CameraLog call here and returned by getLogTag, so the base class's
     * runOnCameraThread messages carry it too.
     */
    private static final String TAG = "DefaultManualFocusExposure";

    private NodesServer player;
    /**
     * True only between onPreviewStarted and onPreviewStopped; startFocus refuses to touch the
     * camera while it is false.
     */
    private boolean previewStarted = false;
    /**
     * When true, touch metering in autoMetering is dropped and triggerFocusAndMetering sends no
     * metering areas, but an explicit clear request still goes through.
     */
    private boolean meteringDisabled = false;
    /**
     * 是否正在自动对焦中。
     */
    private boolean autoFocusInProgress;

    @Override
    public void onPreviewStarted() {
        super.onPreviewStarted();
        previewStarted = true;
    }

    @Override
    public void onPreviewStopped() {
        super.onPreviewStopped();
        previewStarted = false;
    }

    @Override
    public void autoFocus(int surfaceX, int surfaceY, Rect surfaceRect, int focusWidth, int focusHeight, boolean focusMode, boolean meteringMode) {
        // Requests are dropped unless onCameraInfoAvailable has supplied both the camera and its
        // config.
        if (camera == null || cameraInfo == null || camera == null) {
            return;
        }
        // Areas are computed and applied later on the camera's handler thread, and
        // runOnCameraThread drops the work if that handler is missing.
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                List<MTCamera.FocusArea> focusAreas = null;
                List<MTCamera.FocusArea> meteringAreas = null;
                // Surface coordinates become offsets from the surface rect's top-left corner: a
                // touch at (540, 900) on a rect starting at (0, 100) gives a center of (540, 800).
                int centerX = surfaceX - surfaceRect.left;
                int centerY = surfaceY - surfaceRect.top;
                // Half of the requested size is passed on, so a 200 by 200 focus request gives 100
                // by 100 here.
                int width = focusWidth / 2;
                int height = focusHeight / 2;
                if (focusMode) {
                    focusAreas = calculateFocusAreas(centerX, centerY, surfaceRect, width, height, 1, cameraInfo);
                }
                if (meteringMode) {
                    // The metering area is 1.5 times the focus area in each dimension, so 100 by
                    // 100 becomes 150 by 150; a kind whose flag is false stays a null list.
                    meteringAreas = calculateFocusAreas(centerX, centerY, surfaceRect, (int) (width * 1.5f), (int) (height * 1.5f), 1,
                            cameraInfo);
                }
                startFocus(focusAreas, meteringAreas);
            }
        });
    }


    @Override
    public void autoMetering(int surfaceX, int surfaceY, Rect surfaceRect, int widthArea, int heightArea, boolean meteringDisable) {
        if (camera == null) {
            return;
        }
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                // A true flag skips the area math and sends a null metering list through
                // triggerAutoMetering.
                if (meteringDisable) {
                    triggerAutoMetering(cameraInfo, null);
                } else {
                    if (meteringDisabled) {
                        return;
                    }
                    int centerX = surfaceX - surfaceRect.left;
                    int centerY = surfaceY - surfaceRect.top;
                    // Same offset and halving as in autoFocus, but without the 1.5 scale.
                    List<MTCamera.FocusArea> meteringAreas = calculateFocusAreas(centerX, centerY, surfaceRect, widthArea / 2,
                            heightArea / 2, 1, cameraInfo);
                    triggerAutoMetering(cameraInfo, meteringAreas);
                }
            }
        });

    }

    @Override
    public void setNodesServer(NodesServer nodesServer) {
        this.player = nodesServer;
    }


    /**
     * 触发 对焦和测光。
     */
    private void triggerFocusAndMetering(final MTCamera.CameraConfig config, List<MTCamera.FocusArea> focusAreas, @Nullable final List<MTCamera.FocusArea> meteringAreas) {
        final List<MTCamera.FocusArea> mFocusAreas;
        final List<MTCamera.FocusArea> mMeteringAreas;
        // A missing capability turns its list into null, which later sends a false set flag for
        // that kind of area.
        if (config.isFocusSupported()) {
            mFocusAreas = focusAreas;
        } else {
            mFocusAreas = null;
        }
        if (!meteringDisabled && config.isMeteringSupported()) {
            mMeteringAreas = meteringAreas;
        } else {
            mMeteringAreas = null;
        }
        final String focusMode = config.getCurrentFocusMode();
        final List<String> supportedFocusModes = config.getSupportedFocusModes();
        final boolean useAutoMode;
        // Switches to auto only if the current mode is not auto and auto is among the supported
        // modes; focusMode keeps the prior value so resumeFocusMode can restore it.
        if (!"auto".equals(focusMode) && com.renvozo.library.camera.util.CameraUtils.isSupported("auto", supportedFocusModes)) {
            useAutoMode = true;
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "Switch to AUTO mode to trigger focus.");
            }
        } else {
            useAutoMode = false;
        }
        try {
            // Cancels any focus still running first, so its canceled notification comes before the
            // new start notification.
            cancelPendingFocus();
            // Repeat is requested, and each null list sends a false set flag, so listeners hear
            // only about the kinds actually set.
            boolean isSuccess = updateFocusAndExposure(true, mFocusAreas != null, mFocusAreas, mMeteringAreas != null, mMeteringAreas, useAutoMode, "auto");
            if (isSuccess) {
                // Start is notified before focus is triggered; this sets autoFocusInProgress, so a
                // later request or an error can cancel it.
                notifyAutoFocusStart();
                triggerAutoFocus(new FocusController.AutoFocusCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // Runs when the controller reports completion and restores the mode
                        // captured before any switch to auto.
                        resumeFocusMode(config, focusMode, success);
                    }
                });
            } else if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "Failed to trigger auto focus for unable to apply camera parameters.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Error handling is wrapped again so that an exception from the controller or listener
            // here is printed rather than thrown off the camera thread.
            try {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to trigger auto focus: " + e.getMessage());
                }
                // The controller hears of the error first, while the failure notification and the
                // cancel happen only if a start had already been notified.
                handleAutoFocusError();
                if (autoFocusInProgress) {
                    notifyAutoFocusFailed();
                    autoFocusInProgress = false;
                    cancelAutoFocus();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    private void triggerAutoMetering(MTCamera.CameraConfig config, @Nullable List<MTCamera.FocusArea> areas) {
        final List<MTCamera.FocusArea> mMeteringAreas;
        // Without metering support the list is null, yet the metering set flag below stays true.
        if (!config.isMeteringSupported()) {
            mMeteringAreas = null;
        } else {
            mMeteringAreas = areas;
        }
        try {
            // Sets metering only: no repeat, no focus areas and no mode change.
            boolean isSuccess = updateFocusAndExposure(false, false, null, true, mMeteringAreas, false, null);
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "trigger auto metering is " + isSuccess);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startFocus(List<MTCamera.FocusArea> focusAreas, @Nullable List<MTCamera.FocusArea> meteringAreas) {
        // Each check below logs and returns with no camera change: preview must be running, config
        // present, focus or metering supported, and a current focus mode known.
        if (!previewStarted) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "You must start preview before trigger focus.");
            }
            return;
        }
        if (cameraInfo == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "Opened camera info must not be null on auto focus.");
            }
            return;
        }
        if (!cameraInfo.isFocusSupported() && !cameraInfo.isMeteringSupported()) {
            if (CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "Camera device don't support focus or metering.");
            }
            return;
        }
        final String focusMode = cameraInfo.getCurrentFocusMode();
        if (focusMode == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "Failed to auto focus for current focus mode is null.");
            }
            return;
        }
        triggerFocusAndMetering(cameraInfo, focusAreas, meteringAreas);
    }

    private void cancelPendingFocus() {
        // Does nothing unless a start was notified and has not yet completed, failed or been
        // canceled.
        if (autoFocusInProgress) {
            cancelAutoFocus();
            notifyAutoFocusCanceled();
        }
    }

    /**
     * Camera back to the focus mode before the trigger auto focus.
     *
     * @param config    The camera info.
     * @param focusMode The focus mode to be resumed.
     */
    private void resumeFocusMode(final MTCamera.CameraConfig config, final String focusMode, boolean isSuccess) {
        try {
            // Returning here still runs the finally block, so the earlier focus mode is reapplied
            // even when the camera is gone.
            if (camera == null) {
                return;
            }
            cancelAutoFocus();
            // Failure is reported only when focus is supported, so on a metering-only device a
            // false result still reports success.
            if (!isSuccess && config.isFocusSupported()) {
                notifyAutoFocusFailed();
            } else {
                notifyAutoFocusSuccess();
            }
            autoFocusInProgress = false;
        } catch (Exception e) {
            autoFocusInProgress = false;
            if (CameraLog.isEnabled()) {
                CameraLog.printStackTrace(TAG, e);
            }
        } finally {
            // A prior mode of auto means no switch happened, so nothing is restored; any other
            // prior mode is reapplied with no areas set, whether or not a switch took place.
            if (!"auto".equals(focusMode)) {
                boolean isSet = updateFocusAndExposure(false, false, null, false, null, true, focusMode);
                if (isSet) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Resume to " + focusMode + " mode and clear areas.");
                    }
                } else if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to resume to " + focusMode + " mode.");
                }
            }
        }
    }

    @Override
    protected void notifyAutoFocusCanceled() {
        // Clearing the flag here covers every cancel path, including cancelPendingFocus.
        autoFocusInProgress = false;
        super.notifyAutoFocusCanceled();
    }

    @Override
    protected void notifyAutoFocusStart() {
        // autoFocusInProgress becomes true only here, while resumeFocusMode, the error path and
        // notifyAutoFocusCanceled clear it.
        autoFocusInProgress = true;
        super.notifyAutoFocusStart();
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }
}
