/*
 * Runs touch focus on the camera thread. A touch point becomes focus and metering areas, the focus
 * mode is switched to AUTO for one focus run, and after a successful run the AUTO mode stays in
 * place until a phone shake or a stable-face event restores the mode saved before the switch. The
 * flags focusing, focusPending and resetPending are the state these paths share: focusing spans
 * start to result, focusPending marks a successful focus awaiting restore, and resetPending blocks
 * a second queued restore. Preview start and stop turn the shake detector on and off, and camera
 * failure clears the saved state.
 */
package camera.focus;

import app.player.base.NodesServer;
import sensor.ShakeDetector;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;

import androidx.annotation.Nullable;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraUtils;
import com.renvozo.library.camera.util.CameraLog;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShakeFocusController extends BaseFocusExposure
        implements FaceFocusExposure.FaceStableListener {
    private static final String TAG = "ShakenClearFocusExposureOne";

    /**
     * Set true on each successful focus and cleared once the saved mode is restored; volatile
     * because it is checked before restore work is posted to the camera thread and changed inside
     * that work.
     */
    private volatile boolean focusPending;
    /**
     * Focus mode in use before the switch to AUTO, kept across repeated touches so a later restore
     * returns to it rather than to AUTO.
     */
    private String savedFocusMode;
    private NodesServer listener;
    private ShakeDetector shakeDetector;
    /**
     * Guards against queueing a second restore while one posted from a shake or face event has not
     * yet run.
     */
    private volatile boolean resetPending;
    private boolean meteringDisabled;
    private boolean previewStarted = false;
    /**
     * True from notifyAutoFocusStart until a result, cancel or error; while true, shake and face
     * events do not restore the mode.
     */
    private boolean focusing;
    /**
     * Whether the last focus request had focus areas; passed to resumeFocusMode as its supported
     * flag.
     */
    private boolean focusAllowed = true;
    /**
     * Wall-clock time of the last successful focus, -1 when none; used for the two-second grace
     * period in onShakeMove.
     */
    private long lastFocusTime = -1L;
    /**
     * Wraps this controller weakly so the detector does not keep it alive.
     */
    private ShakeDetector.ShakeListener focusCallback = new WeakFocusListener(this);

    public ShakeFocusController(Context context) {
        shakeDetector = new ShakeDetector(context.getApplicationContext(), focusCallback);
        shakeDetector.setThreshold(0.299f);
    }

    /**
     * Called with the shake distance from the detector; queues a restore of the saved focus mode
     * only after a successful focus, when no focus is running and no restore is already queued.
     */
    private void onShakeMove(float distance) {
        if (focusing) {
            return;
        }
        if (!focusPending) {
            return;
        }
        //已经在进行上一次reset了
        if (resetPending) {
            return;
        }
        //在聚焦后2秒内如果震动不大，就不reset
        if (distance < 0.799f && System.currentTimeMillis() - lastFocusTime < 2000L) {
            return;
        }
        if (distance > 0.799f) {
            CameraLog.debug(TAG, "onPhoneShakeCheckFocusState move threshold hard");
        }
        CameraLog.debug(TAG, "onPhoneShakeCheckFocusState reset " + distance);
        // Set before posting so further shakes arriving before the runnable runs are ignored.
        resetPending = true;
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new focus may have started between posting and running, and restoring now
                    // would undo it.
                    if (focusing) {
                        return;
                    }
                    resumeFocusMode(savedFocusMode, focusAllowed);
                } finally {
                    // Cleared in finally so an exception or early return does not block every
                    // later restore.
                    resetPending = false;
                }
            }
        });
    }

    /**
     * Cancels any running autofocus, then reapplies focusMode with no focus or metering areas;
     * supported is the caller's focusAllowed flag.
     */
    private void resumeFocusMode(String focusMode, boolean supported) {
        try {
            cancelAutoFocus();
        } catch (Exception e) {
            if (CameraLog.isEnabled()) {
                CameraLog.printStackTrace(TAG, e);
            }
        }
        MTCamera.CameraConfig cameraInfo = this.cameraInfo;
        // Returns before focusPending is cleared, so the next shake or face event tries again.
        if (cameraInfo == null) {
            return;
        }
        // Example: restoring continuous-picture with supported true gives true; restoring auto
        // gives false, so no mode change is requested.
        boolean clearAreas = !Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) && supported;
        boolean focusSupported = cameraInfo.isFocusSupported() && supported;
        boolean meteringSupported = cameraInfo.isMeteringSupported();
        if (updateFocusAndExposure(false, focusSupported,
                null, meteringSupported,
                null, clearAreas,
                focusMode)) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG,
                        "Resume to " + focusMode + " mode and clear areas, focus and metering support : "
                                + focusSupported + " " + meteringSupported + " " + supported);
            }
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG,
                        "Failed to resume to " + focusMode + " mode, focus and metering support : "
                                + focusSupported + " " + meteringSupported + " " + supported);
            }
        }
        // Cleared whether or not the update succeeded, so later shakes do not retry a failed
        // restore.
        focusPending = false;
    }

    private void startShakeDetector() {
        shakeDetector.start();
    }

    private void stopShakeDetector() {
        shakeDetector.stop();
    }

    /**
     * Builds the final area lists from device support, remembers the mode to restore, switches to
     * AUTO when possible and starts one autofocus run whose callback is routed to
     * onAutoFocusResult.
     */
    private void performAutoFocus(final MTCamera.CameraConfig cameraInfo, List<MTCamera.FocusArea> focusAreaList,
                                  @Nullable List<MTCamera.FocusArea> meteringAreaList) {
        final List<MTCamera.FocusArea> newFocusAreas = cameraInfo.isFocusSupported() ? focusAreaList : null;
        final List<MTCamera.FocusArea> newMeteringAreas = meteringDisabled || !cameraInfo.isMeteringSupported() ?
                null : meteringAreaList;

        final String currentFocusMode = cameraInfo.getCurrentFocusMode();
        // When this controller's earlier focus already left the mode in AUTO, the saved mode is
        // kept; otherwise a second touch would save AUTO and the later restore would not return to
        // the original mode.
        if (!((focusPending || focusing) && Camera.Parameters.FOCUS_MODE_AUTO.equals(currentFocusMode))) {
            savedFocusMode = currentFocusMode;
        }
        // Captured in a final local so the callback restores the mode saved for this run even if
        // savedFocusMode changes before it fires.
        final String restoreFocusMode = savedFocusMode;

        final List<String> supportedFocusMode = cameraInfo.getSupportedFocusModes();
        final AtomicBoolean shouldChangeModeToAuto = new AtomicBoolean(false);
        final boolean changeModeToAuto = !Camera.Parameters.FOCUS_MODE_AUTO.equals(currentFocusMode)
                && CameraUtils.isSupported(Camera.Parameters.FOCUS_MODE_AUTO, supportedFocusMode);
        if (changeModeToAuto) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "Switch to AUTO mode to trigger focus.");
            }
            shouldChangeModeToAuto.set(true);
        }
        //如果不支持area 就不要认为要改为auto模式
        shouldChangeModeToAuto.set(shouldChangeModeToAuto.get() && newFocusAreas != null);

        focusAllowed = newFocusAreas != null;
        try {
            // Cancels a run still in progress and reports it canceled, which clears focusing
            // before the new run begins.
            cancelPendingFocus();
            boolean updated = updateFocusAndExposure(true, newFocusAreas != null, newFocusAreas,
                    newMeteringAreas != null, newMeteringAreas, shouldChangeModeToAuto.get(),
                    Camera.Parameters.FOCUS_MODE_AUTO);
            // Start is notified only when the parameters were applied, so focusing is not left
            // true after a failed update.
            if (updated) {
                notifyAutoFocusStart();
                triggerAutoFocus(new FocusController.AutoFocusCallback() {
                    @Override
                    public void onComplete(boolean focusSuccess) {
                        onAutoFocusResult(cameraInfo, restoreFocusMode, focusSuccess);
                    }
                });
            } else {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to trigger auto focus for unable to apply camera parameters.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to trigger auto focus: " + e.getMessage());
                }
                // focusing is only true here when the exception came after notifyAutoFocusStart,
                // for example from triggerAutoFocus; that run is then reported failed and
                // canceled.
                handleAutoFocusError();
                if (focusing) {
                    notifyAutoFocusFailed();
                    focusing = false;
                    cancelAutoFocus();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Applies only metering areas and leaves focus untouched; a null list is passed for a reset.
     */
    private void triggerAutoMetering(MTCamera.CameraConfig cameraInfo, @Nullable List<MTCamera.FocusArea> meteringAreaList) {
        if (!cameraInfo.isMeteringSupported()) {
            return;
        }
        try {
            boolean updated = updateFocusAndExposure(false, false, null, true,
                    meteringAreaList, false, null);
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "trigger auto metering is " + updated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks preview, camera info, device support and a known focus mode before performAutoFocus;
     * each failing check only logs and returns.
     */
    private void focusWithAreas(List<MTCamera.FocusArea> focusAreaList, @Nullable List<MTCamera.FocusArea> meteringAreaList) {
        if (!previewStarted) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "You must start preview before trigger focus.");
            }
            return;
        }
        MTCamera.CameraConfig cameraInfo = this.cameraInfo;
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
        if (cameraInfo.getCurrentFocusMode() == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "Failed to auto focus for current focus mode is null.");
            }
            return;
        }
        performAutoFocus(cameraInfo, focusAreaList, meteringAreaList);
    }

    private void cancelPendingFocus() {
        if (focusing) {
            cancelAutoFocus();
            notifyAutoFocusCanceled();
        }
    }

    /**
     * currentFocusMode is the mode saved before this run. A false result counts as failure only
     * when the device supports focus; on metering-only devices it is treated as success, which
     * also sets lastFocusTime and focusPending.
     */
    private void onAutoFocusResult(MTCamera.CameraConfig cameraInfo, String currentFocusMode, boolean result) {
        CameraLog.debug(TAG, "onAutoFocus callback " + result);
        try {
            if (!result && cameraInfo.isFocusSupported()) {
                notifyAutoFocusFailed();
            } else {
                lastFocusTime = System.currentTimeMillis();
                notifyAutoFocusSuccess();
            }
            focusing = false;
        } catch (Exception e) {
            focusing = false;
            if (CameraLog.isEnabled()) {
                CameraLog.printStackTrace(TAG, e);
            }
        } finally {
            // The restore sits in finally so a failure still returns to the saved mode even if
            // notifying listeners threw; after a success the mode stays AUTO until a shake or face
            // event.
            if (!result && cameraInfo.isFocusSupported()) {
                resumeFocusMode(currentFocusMode, focusAllowed);
            }
        }
    }

    @Override
    public void onPreviewStarted() {
        super.onPreviewStarted();
        // The flag gates focusWithAreas, and shakes are only watched while preview runs.
        previewStarted = true;
        startShakeDetector();
    }

    @Override
    public void onCameraFailed() {
        super.onCameraFailed();
        stopShakeDetector();
        // Clears the saved mode and focus bookkeeping so the next camera starts with no pending
        // restore or grace period.
        savedFocusMode = null;
        focusPending = false;
        lastFocusTime = -1L;
        focusAllowed = true;
    }

    @Override
    public void onPreviewStopped() {
        super.onPreviewStopped();
        previewStarted = false;
        stopShakeDetector();
    }

    /**
     * Checks camera state on the caller's thread, then computes areas on the camera thread.
     * Example: touch at (600, 900) in a rect with left 0 and top 100, focusAreaWidth and
     * focusAreaHeight 200, gives the point (600, 800), focus half-size 100 and metering half-size
     * 150.
     */
    @Override
    public void autoFocus(final int focusX, final int focusY, final Rect displayRect,
                          final int focusAreaWidth, final int focusAreaHeight, final boolean enableFocus,
                          final boolean enableMetering) {
        final MTCamera camera = this.camera;
        if (this.cameraInfo == null || camera == null) {
            return;
        }
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                int relativeX = focusX - displayRect.left;
                int relativeY = focusY - displayRect.top;
                int width = focusAreaWidth / 2;
                int height = focusAreaHeight / 2;
                // A disabled focus or metering flag gives a null list, which performAutoFocus
                // treats like unsupported hardware.
                List<MTCamera.FocusArea> newFocusAreas = enableFocus ?
                        calculateFocusAreas(relativeX, relativeY, displayRect, width, height,
                                1, cameraInfo) : null;
                List<MTCamera.FocusArea> newMeteringAreas = enableMetering ?
                        calculateFocusAreas(relativeX, relativeY, displayRect, (int) (width * 1.5f),
                                (int) (height * 1.5f), 1, cameraInfo) : null;
                focusWithAreas(newFocusAreas, newMeteringAreas);
            }
        });
    }

    /**
     * A reset sends a null metering list; otherwise the point is made relative to displayRect with
     * halved sizes, and nothing is done while metering is disabled.
     */
    @Override
    public void autoMetering(final int relativeX, final int relativeY, final Rect displayRect,
                             final int areaWidth, final int areaHeight, final boolean resetMetering) {
        final MTCamera camera = this.camera;
        if (camera == null) {
            return;
        }
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                if (resetMetering) {
                    triggerAutoMetering(cameraInfo, null);
                } else if (!meteringDisabled) {
                    int focusX = relativeX - displayRect.left;
                    int focusY = relativeY - displayRect.top;
                    List<MTCamera.FocusArea> areaList = calculateFocusAreas(focusX, focusY, displayRect,
                            areaWidth / 2, areaHeight / 2, 1, cameraInfo);
                    triggerAutoMetering(cameraInfo, areaList);
                }
            }
        });
    }

    /**
     * Same guard and queued restore as onShakeMove, without the distance and grace-period checks.
     */
    @Override
    public void onFaceStable() {
        if (focusing) {
            return;
        }
        if (!focusPending) {
            return;
        }
        //已经在进行上一次reset了
        if (resetPending) {
            return;
        }
        CameraLog.debug(TAG, "reset auto focus on face move");
        resetPending = true;
        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (focusing) {
                        return;
                    }
                    resumeFocusMode(savedFocusMode, focusAllowed);
                } finally {
                    resetPending = false;
                }
            }
        });
    }

    @Override
    public void setNodesServer(NodesServer listener) {
        this.listener = listener;
    }

    /**
     * focusing is cleared before the base notification runs, so anything it triggers sees no focus
     * in progress.
     */
    @Override
    protected void notifyAutoFocusCanceled() {
        focusing = false;
        super.notifyAutoFocusCanceled();
    }

    @Override
    protected void notifyAutoFocusStart() {
        focusing = true;
        super.notifyAutoFocusStart();

    }

    /**
     * Marks a restore as pending only after the base notification has run.
     */
    @Override
    protected void notifyAutoFocusSuccess() {
        super.notifyAutoFocusSuccess();
        focusPending = true;
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Forwards shake events while the controller is still reachable and drops them once it is
     * collected; onShakeEnd is ignored.
     */
    private static class WeakFocusListener implements ShakeDetector.ShakeListener {
        private WeakReference<ShakeFocusController> controller;

        public WeakFocusListener(ShakeFocusController controller) {
            this.controller = new WeakReference<>(controller);
        }

        @Override
        public void onShake(float res) {
            ShakeFocusController c = controller.get();
            if (c != null) {
                c.onShakeMove(res);
            }
        }

        @Override
        public void onShakeEnd() {
        }
    }
}
