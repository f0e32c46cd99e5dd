/*
 * Drives one device camera through the legacy android.hardware.Camera API and reports each state
 * change through the BaseCamera callback hooks. Callers open a camera by id, attach a surface and
 * queue settings with a ParameterEditorImpl. Once an applied preview size and a surface are both
 * present, the prepared callback fires and startPreview is accepted. Open, close, preview start
 * and stop, capture and one-off parameter writes are posted with runOnCameraThread, while every
 * read-modify-write of Camera.Parameters is serialized on parametersLock. A static
 * ConditionVariable makes a timed open wait until the previous camera has closed or failed to
 * open, and preview frames arrive in three reused byte buffers.
 */
package com.renvozo.library.camera.basecamera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.CameraUtils;

import camera.focus.FocusController;
import device.compat.DeviceBlacklist;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is also the AutoFocusListener, so the focus controller below hands this object back as
 * the listener, and the onAutoFocus methods keep the autoFocusing flag in step with the camera.
 */
@SuppressWarnings("deprecation")
public class LegacyCameraImpl extends BaseCamera implements CameraController.AutoFocusListener
{
    private static final String TAG = "BaseCameraImpl";

    /**
     * Static, so every instance shares it: open means no camera held through this class is open.
     * It starts open so the first timed open passes at once. The timed openCamera closes it for a
     * non-empty id, and onCameraClosedInternal and handleOpenFailure open it again.
     */
    private final static ConditionVariable cameraOpenLock = new ConditionVariable(true);

    /**
     * Volatile because open and close write it on the camera thread, while checks such as isOpened
     * and the editor setters read it without being posted there.
     */
    private volatile Camera         camera;
    /**
     * The last surface given to the camera is kept so that passing the same object again skips the
     * camera call.
     */
    private          SurfaceTexture previewTexture;
    private          SurfaceHolder  previewDisplay;
    /**
     * True from a successful startPreview until stopPreview; stopPreview and takeJpegPicture
     * return at once while it is false.
     */
    private          boolean        previewing;
    /**
     * Set when an applied editor carried a preview size. Together with surfaceSet it decides when
     * the prepared callback fires, and startPreview refuses to run without it.
     */
    private          boolean        previewSizeSet;
    private          boolean        surfaceSet;
    /**
     * Guards tryNotifyPrepared so the prepared callback fires once. It is cleared when the surface
     * is removed or the camera closes.
     */
    private          boolean        previewPrepared;
    /**
     * True from onAutoFocusStart until success, failure or cancel; cancelPendingAutoFocus calls
     * the camera only while it is set.
     */
    private          boolean        autoFocusing;
    /**
     * Copied from the latest takeJpegPicture call. It decides whether a shutter callback is passed
     * and whether the ringer is silenced around the capture.
     */
    private          boolean        shutterSoundEnabled;
    /**
     * The ringer mode is read in beforeTakePicture and written back in afterTakePicture, so every
     * capture path must run those two as a pair.
     */
    private          int            savedRingerMode;

    /**
     * Tells whether the buffered preview callback and its buffers are registered. It is reset on
     * preview start and stop so each preview session registers buffers for its own size.
     */
    private volatile boolean previewCallbackAdded;

    /**
     * Each writer fetches the whole parameter set, changes part of it and writes all of it back,
     * so two unsynchronized writers could overwrite each other's changes. Java monitors are
     * reentrant, so getCameraParameters may be called by code that already holds this lock.
     */
    private final Object parametersLock = new Object();

    /**
     * The time at which the capture was requested; it is used only to log how long the JPEG took.
     */
    private long pictureStartTime = 0;

    /**
     * Serializes listener add and remove with registering or removing the buffered preview
     * callback, so the check for remaining listeners matches what is installed on the camera.
     */
    private final Object listenerLock2 = new Object();


    private Context context;
    private int activityOrientation = Configuration.ORIENTATION_PORTRAIT;


    /**
     * Bridge that the focus logic uses to turn focus areas into Camera.Area lists, write focus and
     * metering settings, and run Camera.autoFocus with a timeout fallback.
     */
    private FocusController focusExposureControl = new FocusController()
    {
        // The fallback runnable posted on the camera handler; it is null when no auto focus is
        // waiting.
        private Runnable focusTimeoutRunnable;

        // Returns null for a null or empty list. Passing null to setFocusAreas or setMeteringAreas
        // lets the camera driver choose the areas itself. Otherwise each rect and weight is copied
        // into a Camera.Area, keeping the list order.
        private List<Camera.Area> toCameraAreas(List<MTCamera.FocusArea> focusAreas)
        {
            if (focusAreas == null || focusAreas.isEmpty())
            {
                return null;
            }
            List<Camera.Area> cameraAreas = new ArrayList<>();
            for (MTCamera.FocusArea focusArea : focusAreas)
            {
                cameraAreas.add(new Camera.Area(focusArea.rect, focusArea.weight));
            }
            return cameraAreas;
        }

        // Removes the pending fallback so it cannot complete a request that was cancelled or
        // already answered by the camera.
        private void cancelFocusTimeout()
        {
            if (focusTimeoutRunnable != null)
            {
                getCameraHandler().removeCallbacks(focusTimeoutRunnable);
            }
            focusTimeoutRunnable = null;
        }

        @Override
        public void cancelAutoFocus()
        {
            // The fallback is dropped first so it does not report success for the cancelled
            // request.
            cancelFocusTimeout();
            camera.cancelAutoFocus();
        }

        @Override
        public CameraController.AutoFocusListener getAutoFocusListener()
        {
            return LegacyCameraImpl.this;
        }

        @Override
        public void onTriggerAutoFocusError()
        {
            onCameraError("TRIGGER_AUTO_FOCUS_ERROR");
        }

        // Writes only the parts whose update flag is true, all in one setParameters call under
        // parametersLock. A focus mode is written only when applyFocusMode is true and the string
        // is non-empty. An empty area list becomes null, which hands area choice back to the
        // driver. Returns false when the parameters cannot be read or the camera rejects them.
        @Override
        public boolean updateFocusAndExposureParameters(boolean updateFocusMode,
                                                        boolean updateFocusAreas,
                                                        List<MTCamera.FocusArea> focusAreas,
                                                        boolean updateMeteringAreas,
                                                        List<MTCamera.FocusArea> meteringAreas,
                                                        boolean applyFocusMode,
                                                        String focusMode)
        {
            synchronized (parametersLock)
            {
                Camera.Parameters parameters = getCameraParameters();
                if (parameters == null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed to trigger auto focus for camera parameters is null.");
                    }
                    return false;
                }
                if (updateFocusAreas)
                {
                    parameters.setFocusAreas(toCameraAreas(focusAreas));
                }
                if (updateMeteringAreas)
                {
                    parameters.setMeteringAreas(toCameraAreas(meteringAreas));
                }
                if (applyFocusMode && !TextUtils.isEmpty(focusMode))
                {
                    parameters.setFocusMode(focusMode);
                }
                return applyParameters(parameters);
            }
        }

        // Any earlier fallback is cancelled, then a fallback that reports success after 3000 ms is
        // posted and Camera.autoFocus is started. If the driver answers after 800 ms, its callback
        // removes the runnable and reports the real success value. If the driver never answers,
        // the runnable reports success at 3000 ms.
        @Override
        public void autoFocus(final FocusController.AutoFocusCallback callback)
        {
            cancelFocusTimeout();
            // Fallback in case the camera never reports the auto focus result
            focusTimeoutRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.debug(TAG, "Execute custom autoFocus callback.");
                    }
                    callback.onComplete(true);
                }
            };
            // Posted before autoFocus starts, so the runnable already exists and can be removed
            // even when the result arrives at once.
            getCameraHandler().postDelayed(focusTimeoutRunnable, 3000);
            camera.autoFocus(new Camera.AutoFocusCallback()
            {
                @Override
                public void onAutoFocus(boolean success, Camera camera)
                {
                    // Removes the fallback before reporting, so the fallback does not complete the
                    // same request a second time.
                    cancelFocusTimeout();
                    callback.onComplete(success);
                }
            });
        }
    };

    /**
     * Each frame is forwarded and then its array is queued again for the camera to refill.
     * Listeners must copy the bytes if they keep them after the call returns, because a later
     * frame overwrites the same array.
     */
    private class PreviewCallbackImpl implements Camera.PreviewCallback
    {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            dispatchPreviewFrame(data);
            camera.addCallbackBuffer(data);
        }
    }

    /**
     * Collects settings and writes them to the camera in one setParameters call on apply. A field
     * left at null or -1 means that setting is left unchanged. Each setter returns this for
     * chaining, and most of them drop the value when no camera is open. Size and mode setters also
     * drop a value equal to the cached current one. Create an editor with newParameterEditor or
     * editParameters, chain setters, then call apply.
     */
    public class ParameterEditorImpl implements CameraController.ParameterEditor
    {
        private String flashMode  = null;
        private String focusMode  = null;
        private MTCamera.PreviewSize previewSize = null;
        private MTCamera.PictureSize pictureSize = null;
        private float zoom        = -1F;
        private int[] previewFpsRange = null;
        private Integer exposureCompensation = null;
        private Boolean oisEnabled           = null;
        private int[] fpsRange = null;
        private int beautyLevel = -1;
        private Boolean videoStabilization = null;
        private Boolean zsl = null;
        private Boolean zsd = null;

        /**
         * Tells whether apply should fire the flash-mode listener; it is set only when a flash
         * mode is actually queued.
         */
        private boolean flashModeChanged;

        private ParameterEditorImpl()
        {
        }

        /**
         * Shared by setFlashMode, which notifies listeners, and closeCamera, which turns the torch
         * off without notifying. A mode that is not supported, or that is already current, is
         * dropped, so apply leaves the flash untouched.
         */
        private CameraController.ParameterEditor queueFlashMode(String flashMode, boolean notify)
        {
            if (camera == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "You must open camera before set flash mode.");
                }
                return this;
            }
            CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
            assert cameraCapabilities != null : "Opened camera info must not be null on set flash mode.";

            if (!CameraUtils.isSupported(flashMode, cameraCapabilities.getSupportedFlashModes()))
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.info(TAG, "Flash mode [" + flashMode + "] is not supported.");
                }
                return this;
            }
            String currentFlashMode = cameraCapabilities.getCurrentFlashMode();
            if (currentFlashMode == null || !currentFlashMode.equals(flashMode))
            {
                this.flashMode = flashMode;
                this.flashModeChanged = notify;
            }
            return this;
        }

        /**
         * Fetches a fresh parameter set, overlays each queued value and writes the set back with
         * applyParameters, all while holding parametersLock. Returns false when the parameters
         * cannot be read or the write fails.
         */
        private boolean applyToCamera()
        {
            synchronized (parametersLock)
            {
                Camera.Parameters parameters = getCameraParameters();
                if (parameters != null)
                {
                    if (flashMode != null)
                    {
                        parameters.setFlashMode(flashMode);
                    }
                    if (focusMode != null)
                    {
                        parameters.setFocusMode(focusMode);
                    }
                    if (pictureSize != null)
                    {
                        parameters.setPictureSize(pictureSize.width, pictureSize.height);
                        // A picture size always brings JPEG as the picture format, which matches
                        // the JPEG-only capture in takeJpegPicture.
                        parameters.setPictureFormat(ImageFormat.JPEG);
                    }
                    if (previewSize != null)
                    {
                        parameters.setPreviewSize(previewSize.width, previewSize.height);
                    }
                    // -1 is the unset marker. Any other value is truncated to an int index, so a
                    // zoom of 2.7 is written as 2.
                    if (zoom != -1)
                    {
                        parameters.setZoom((int) zoom);
                    }
                    if (previewFpsRange != null)
                    {
                        parameters.setPreviewFpsRange(previewFpsRange[0], previewFpsRange[1]);
                    }
                    if (exposureCompensation != null)
                    {
                        parameters.setExposureCompensation(exposureCompensation);
                    }
                    if (oisEnabled != null)
                    {
                        // Vendor-specific key, written as 1 for enabled and 0 for disabled.
                        parameters.set("meitu-ois-onoff", oisEnabled ? 1 : 0);
                    }
                    if (fpsRange != null && fpsRange.length == 2)
                    {
                        parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                    }
                    if (beautyLevel != -1)
                    {
                        // Vendor-specific key, written only when setMeiosBeautyLevel queued a
                        // level of 0 or more.
                        parameters.set("face-beauty", beautyLevel);
                    }
                    if (videoStabilization != null)
                    {
                        parameters.setVideoStabilization(videoStabilization);
                    }
                    // These two are written on every apply, even when nothing was queued, so any
                    // apply resets JPEG quality to 100 and clears the recording hint.
                    parameters.setJpegQuality(100);
                    parameters.setRecordingHint(false);
                    // ZSL changes only when the camera lists zsl-values and reports
                    // zsl-hdr-supported as exactly "true"; otherwise the request is only logged. A
                    // switch happens only when the current value is the opposite one and the
                    // target appears in the list, matched as a substring. For example, with
                    // zsl-values "off,on" and zsl currently "off", a request of true writes "on";
                    // if zsl is already "on", nothing is written.
                    if (zsl != null)
                    {
                        String zslValues = parameters.get("zsl-values");
                        String hdrSupported = parameters.get("zsl-hdr-supported");

                        if (zslValues == null || !"true".equals(hdrSupported))
                        {
                            if (CameraLog.isEnabled())
                            {
                                CameraLog.debug(TAG, "turn off zsl, not support");
                            }
                        }
                        else
                        {
                            if (zsl)
                            {
                                if ("off".equals(parameters.get("zsl")) && zslValues.contains("on"))
                                {
                                    parameters.set("zsl", "on");
                                    if (CameraLog.isEnabled())
                                    {
                                        CameraLog.debug(TAG, "turn on zsl");
                                    }
                                }
                            }
                            else
                            {
                                if ("on".equals(parameters.get("zsl")) && zslValues.contains("off"))
                                {
                                    parameters.set("zsl", "off");
                                    if (CameraLog.isEnabled())
                                    {
                                        CameraLog.debug(TAG, "turn off zsl");
                                    }
                                }
                            }
                        }
                    }
                    // Same switch rules as ZSL, checked against zsd-mode-values and zsd-mode, but
                    // without any HDR-support check.
                    if (zsd != null)
                    {
                        String zsdValues = parameters.get("zsd-mode-values");
                        if (zsdValues != null)
                        {
                            if (zsd)
                            {
                                if (zsdValues.contains("on") && "off".equals(parameters.get("zsd-mode")))
                                {
                                    parameters.set("zsd-mode", "on");
                                    if (CameraLog.isEnabled())
                                    {
                                        CameraLog.debug(TAG, "turn on zsd");
                                    }
                                }
                            }
                            else
                            {
                                if (zsdValues.contains("off") && "on".equals(parameters.get("zsd-mode")))
                                {
                                    parameters.set("zsd-mode", "off");
                                    if (CameraLog.isEnabled())
                                    {
                                        CameraLog.debug(TAG, "turn off zsd");
                                    }
                                }
                            }
                        }
                    }

                    // setAntiBanding
                    if (DeviceBlacklist.isDeviceBlacklisted())
                    {
                        // On devices flagged by DeviceBlacklist, antibanding is forced to 50hz
                        // when it is not already set to that and the camera lists 50hz among its
                        // supported modes.
                        if (!"50hz".equals(parameters.getAntibanding()))
                        {
                            List<String> antibandingModeList = parameters.getSupportedAntibanding();
                            if (antibandingModeList != null
                                    && antibandingModeList.size() > 0
                                    && antibandingModeList.contains("50hz"))
                            {
                                parameters.setAntibanding("50hz");
                            }
                        }
                    }
                    return applyParameters(parameters);
                }
            }
            return false;
        }

        /**
         * Writes to the camera first. Only if the write succeeds does it update the cached
         * capabilities and fire the change callbacks, so listeners never hear about a value the
         * camera refused. On failure every queued value is logged and INIT_CAMERA_PARAMETERS_ERROR
         * is reported, whichever setting caused it.
         */
        @Override
        public boolean apply()
        {
            boolean applied = applyToCamera();
            CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
            if (applied)
            {
                synchronized (parametersLock)
                {
                    if (cameraCapabilities != null)
                    {
                        if (flashMode != null)
                        {
                            cameraCapabilities.setCurrentFlashMode(flashMode);
                            if (flashModeChanged)
                            {
                                callbackOnFlashModeChanged(flashMode);
                            }
                            if (CameraLog.isEnabled())
                            {
                                CameraLog.debug(TAG, "Set flash mode: " + flashMode);
                            }
                        }
                        if (focusMode != null)
                        {
                            cameraCapabilities.setCurrentFocusMode(focusMode);
                            callbackOnFocusModeChanged(focusMode);
                            if (CameraLog.isEnabled())
                            {
                                CameraLog.debug(TAG, "Set focus mode: " + focusMode);
                            }
                        }
                        if (previewSize != null)
                        {
                            cameraCapabilities.setCurrentPreviewSize(previewSize);
                            // Marking the preview size as set can complete the prepared state. If
                            // a surface is already attached, tryNotifyPrepared fires the prepared
                            // callback here, before the size-changed callback.
                            previewSizeSet = true;
                            tryNotifyPrepared();
                            callbackOnPreviewSizeChanged(previewSize);
                            if (CameraLog.isEnabled())
                            {
                                CameraLog.debug(TAG, "Set preview size: " + previewSize);
                            }
                        }
                        if (pictureSize != null)
                        {
                            cameraCapabilities.setCurrentPictureSize(pictureSize);
                            callbackOnPictureSizeChanged(pictureSize);

                            if (CameraLog.isEnabled())
                            {
                                CameraLog.debug(TAG, "Set picture size: " + pictureSize);
                            }
                        }
                        if (zoom != -1)
                        {
                            cameraCapabilities.setCurrentZoom(zoom);
                            if (CameraLog.isEnabled())
                            {
                                CameraLog.debug(TAG, "Set zoom value: " + zoom);
                            }
                        }
                        if (previewFpsRange != null)
                        {
                            // The array is cached as given; only the log checks whether it has two
                            // entries.
                            cameraCapabilities.setFpsRange(previewFpsRange);
                            if (previewFpsRange.length > 1)
                            {
                                if (CameraLog.isEnabled())
                                {
                                    CameraLog.debug(TAG, "Set preview fps: " + previewFpsRange[0] + "-" + previewFpsRange[1]);
                                }
                            }
                            else
                            {
                                if (CameraLog.isEnabled())
                                {
                                    CameraLog.debug(TAG, "Set preview fps error params.");
                                }
                            }
                        }
                        if (exposureCompensation != null)
                        {
                            if (CameraLog.isEnabled())
                            {
                                CameraLog.debug(TAG, "Set exposure value: " + exposureCompensation);
                            }
                            cameraCapabilities.setExposureCompensation(exposureCompensation);
                        }
                        if (videoStabilization != null)
                        {
                            if (CameraLog.isEnabled())
                            {
                                CameraLog.debug(TAG, "Set video stabilization: " + videoStabilization);
                            }
                        }
                        if (zsl != null)
                        {
                            if (CameraLog.isEnabled())
                            {
                                CameraLog.debug(TAG, "Set zsl: " + zsl);
                            }
                        }

                        if (zsd != null)
                        {
                            if (CameraLog.isEnabled())
                            {
                                CameraLog.debug(TAG, "Set zsd: " + zsd);
                            }
                        }
                    }
                }
            }
            else
            {
                if (flashMode != null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed to set flash mode: " + flashMode);
                    }
                }
                if (focusMode != null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed to set focus mode: " + focusMode);
                    }
                }
                if (previewSize != null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed to set preview size: " + previewSize);
                    }
                }
                if (pictureSize != null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed to set picture size: " + pictureSize);
                    }
                }
                if (zoom != -1F)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed to set zoom value: " + zoom);
                    }
                }
                if (previewFpsRange != null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed to set preview fps: " + previewFpsRange[0] + "-" + previewFpsRange[1]);
                    }
                }
                if (exposureCompensation != null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed to set exposure value: " + exposureCompensation);
                    }
                }

                if (videoStabilization != null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed Set video stabilization: " + videoStabilization);
                    }
                }

                if (zsl != null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed Set zsl: " + zsl);
                    }
                }

                if (zsd != null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed Set zsd: " + zsd);
                    }
                }
                onCameraError("INIT_CAMERA_PARAMETERS_ERROR");
            }
            return applied;
        }

        /**
         * Queues the value only when the camera reports exposure support and the value lies within
         * the inclusive range. With a minimum of -12 and a maximum of 12, a value of 12 is queued
         * and 13 is dropped without a warning.
         */
        @Override
        public CameraController.ParameterEditor setExposure(int value)
        {
            if (camera == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "You must open camera before set Exposure value.");
                }
                return this;
            }

            CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
            assert cameraCapabilities != null : "Opened camera info must not be null on Exposure value";

            if (cameraCapabilities.isExposureSupported())
            {
                if (value <= cameraCapabilities.getMaxExposure() && value >= cameraCapabilities.getMinExposure())
                {
                    exposureCompensation = value;
                }
            }
            return this;
        }

        @Override
        public CameraController.ParameterEditor setFlashMode(String flashMode)
        {
            queueFlashMode(flashMode, true);
            return this;
        }

        @Override
        public CameraController.ParameterEditor setFocusMode(String focusMode)
        {
            if (camera == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "You must open camera before set focus mode.");
                }
                return this;
            }
            CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
            assert cameraCapabilities != null : "Opened camera info must not be null on set focus mode.";
            if (!CameraUtils.isSupported(focusMode, cameraCapabilities.getSupportedFocusModes()))
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.info(TAG, "Focus mode [" + focusMode + "] is not supported.");
                }
                return this;
            }
            // A running auto focus is cancelled as soon as a supported mode is requested. This
            // happens before apply, and even when the requested mode equals the current one.
            cancelPendingAutoFocus();
            String currentFocusMode = cameraCapabilities.getCurrentFocusMode();
            if (currentFocusMode == null || !currentFocusMode.equals(focusMode))
            {
                this.focusMode = focusMode;
            }
            return this;
        }

        /**
         * Queues a level only when Build.MANUFACTURER equals the literal string, ignoring case.
         * Negative levels are dropped, and 0 is accepted.
         */
        @Override
        public CameraController.ParameterEditor setMeiosBeautyLevel(int degree)
        {
            if (camera == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "You must open camera before setMeiosBeautyLevel.");
                }
                return this;
            }

            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER))
            {
                return this;
            }

            if (degree < 0)
            {
                return this;
            }
            else
            {
                beautyLevel = degree;
            }

            return this;
        }

        /**
         * Queues the flag only for that manufacturer, and only for a camera whose facing is not
         * BACK_FACING.
         */
        @Override
        public CameraController.ParameterEditor setMeiosOisEnabled(boolean enabled)
        {
            if (camera == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "You must open camera before setMeiosOisEnabled.");
                }
                return this;
            }
            CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
            assert cameraCapabilities != null : "Opened camera info must not be null on setMeiosOisEnabled";

            if ("Meitu".equalsIgnoreCase(Build.MANUFACTURER))
            {
                if (!"BACK_FACING".equals(cameraCapabilities.getFacing()))
                {
                    oisEnabled = enabled;
                }
            }
            return this;
        }

        /**
         * A null size is dropped with a warning. A size equal to the cached current one queues
         * nothing, so apply fires no picture-size callback for it.
         */
        @Override
        public CameraController.ParameterEditor setPictureSize(MTCamera.PictureSize pictureSize)
        {
            if (camera == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "You must open camera before set picture size.");
                }
                return this;
            }
            if (pictureSize == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "Picture size must not be null.");
                }
                return this;
            }
            CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
            assert cameraCapabilities != null : "Opened camera info must not be null on set picture size";
            MTCamera.Resolution currentPictureSize = cameraCapabilities.getCurrentPictureSize();
            if (currentPictureSize == null || !currentPictureSize.equals(pictureSize))
            {
                this.pictureSize = pictureSize;
            }
            return this;
        }

        /**
         * The array is neither checked nor copied. applyToCamera reads indexes 0 and 1, so it
         * needs two entries in the units setPreviewFpsRange uses, frames per second times 1000,
         * for example {15000, 30000}.
         */
        @Override
        public CameraController.ParameterEditor setPreviewFps(int[] fpsRange)
        {
            if (camera == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "You must open camera before setPreviewFps.");
                }
                return this;
            }
            previewFpsRange = fpsRange;
            return this;
        }

        /**
         * Preview size is the one setting that feeds the prepared state; startPreview is accepted
         * only after apply has stored one.
         */
        @Override
        public CameraController.ParameterEditor setPreviewSize(MTCamera.PreviewSize previewSize)
        {
            if (previewSize == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "Preview size must not be null on set preview size.");
                }
                return this;
            }
            if (camera == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "You must open camera before set preview size.");
                }
                return this;
            }
            CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
            assert cameraCapabilities != null : "Opened camera info must not be null on set preview size.";
            MTCamera.Resolution currentPreviewSize = cameraCapabilities.getCurrentPreviewSize();
            if (currentPreviewSize == null || !currentPreviewSize.equals(previewSize))
            {
                this.previewSize = previewSize;
            }
            return this;
        }

        /**
         * The value is queued without a range check against the camera's zoom limits.
         */
        @Override
        public CameraController.ParameterEditor setZoom(float zoomValue)
        {
            if (camera == null)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.warn(TAG, "You must open camera before set zoom.");
                }
                return this;
            }
            CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
            assert cameraCapabilities != null : "Opened camera info must not be null on set zoom";
            this.zoom = zoomValue;

            return this;
        }

        /**
         * A null value means no change is requested. Unlike the other setters, setZsl and setZsd
         * do not require an open camera.
         */
        @Override
        public CameraController.ParameterEditor setZsl(Boolean zsl)
        {
            this.zsl = zsl;
            return this;
        }


        @Override
        public CameraController.ParameterEditor setZsd(Boolean zsd)
        {
            this.zsd = zsd;
            return this;
        }
    }

    /**
     * Runs when the JPEG arrives. The data is delivered first, then afterTakePicture restores the
     * ringer and fires the after-capture callback.
     */
    private class PictureCallbackImpl implements Camera.PictureCallback
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            onJpegTaken(data);
            afterTakePicture();
        }
    }

    /**
     * Registered only when shutter sound is enabled; see takeJpegPicture.
     */
    private class ShutterCallbackImpl implements Camera.ShutterCallback
    {
        @Override
        public void onShutter()
        {
            callbackOnShutter();
        }
    }

    /**
     * Enumerates the device cameras during construction, so camera infos exist before any open.
     */
    public LegacyCameraImpl(Context context)
    {
        this.context = context;
        initCameraInfo();
    }

    private void onBeforeStartPreview()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "Before camera start preview.");
        }
        // Cleared first so that tryOpenPreviewCallbackWithBuffer registers buffers for this
        // preview, rather than trusting a flag left from an earlier session whose size may differ.
        previewCallbackAdded = false;
        tryOpenPreviewCallbackWithBuffer();
        callbackBeforeCameraStartPreview();
    }

    private void onAfterStartPreview()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "After camera start preview.");
        }
        // previewing becomes true only after the camera has accepted startPreview without
        // throwing.
        previewing = true;
        callbackAfterCameraStartPreview();
    }

    /**
     * Runs on the camera thread just before capture and cancels any running auto focus first.
     */
    @WorkerThread
    private void beforeTakePicture()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "Before take picture.");
        }
        cancelPendingAutoFocus();
        // Silence the ringer on older systems so the shutter makes no sound
        if (!shutterSoundEnabled && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
        {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
            {
                try
                {
                    savedRingerMode = audioManager.getRingerMode();
                    // The ringer is switched to silent only from another mode. Silent and vibrate
                    // are left as they are, and the saved value lets afterTakePicture put the
                    // ringer back.
                    if (savedRingerMode != AudioManager.RINGER_MODE_SILENT
                            && savedRingerMode != AudioManager.RINGER_MODE_VIBRATE)
                    {
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        callbackBeforeTakePicture();
    }

    @WorkerThread
    private void onTakePictureFailed()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "On take picture failed.");
        }
        callbackTakePictureFailed();
    }

    @WorkerThread
    private void afterTakePicture()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "After take picture.");
        }
        // Reverses beforeTakePicture under the same condition, writing the saved mode back only if
        // the current mode differs from it.
        if (!shutterSoundEnabled && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
        {
            AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null)
            {
                try
                {
                    int ringerMode = audioManager.getRingerMode();
                    if (ringerMode != savedRingerMode)
                    {
                        audioManager.setRingerMode(savedRingerMode);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        callbackAfterTakePicture();
    }

    private void beforeStopPreview()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "Before camera stop preview.");
        }
        // The buffered callback is removed before the stop, so no frame is delivered while the
        // preview is stopping.
        camera.setPreviewCallbackWithBuffer(null);
        callbackBeforeCameraStopPreview();
    }

    private void afterStopPreview()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "After camera stop preview.");
        }
        previewing = false;
        // Reset so that the next startPreview registers fresh buffers.
        previewCallbackAdded = false;
        callbackAfterCameraStopPreview();
    }

    /**
     * Fires the prepared callback once both a preview size and a surface are set. While
     * previewPrepared stays set, repeated calls from apply and setSurface do nothing.
     */
    private void tryNotifyPrepared()
    {
        if (previewSizeSet && surfaceSet && !previewPrepared)
        {
            notifyCameraPrepared();
            previewPrepared = true;
        }
    }

    /**
     * Fires only if the surface was cleared before the preview stopped, because clearing the
     * surface is what resets both surfaceSet and previewPrepared.
     */
    private void tryNotifyBackToOpened()
    {
        if (!surfaceSet && !previewPrepared)
        {
            notifyBackToOpened();
        }
    }

    private void notifyCameraPrepared()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "Camera is prepared to start preview.");
        }

        callbackOnCameraPrepared();
    }

    private void notifyBackToOpened()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "Camera is prepared to start preview.");
        }
        callbackOnCameraBackToOpened();
    }

    /**
     * Casts the base-class field; every caller here relies on the opened info being a
     * CameraCapabilities.
     */
    private CameraCapabilities getOpenedCameraInfo()
    {
        return (CameraCapabilities) mOpenedCameraInfo;
    }

    /**
     * Releases a partly opened camera and reopens cameraOpenLock, so a later timed open does not
     * wait for a close that will never come. It then reports the failure twice, once as an open
     * failure and once as a general camera error.
     */
    private void handleOpenFailure(@NonNull String errorCode)
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.info(TAG, "Failed to open camera.");
        }
        try
        {
            if (camera != null)
            {
                camera.release();
                camera = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        cameraOpenLock.open();

        callbackOnCameraOpenFailed(errorCode);
        onCameraError(errorCode);
    }

    private void onOpenSuccess(String cameraId, Camera openedCamera)
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "Camera has been opened success.");
        }

        callbackOnCameraOpenSuccess(mOpenedCameraInfo);
    }

    @WorkerThread
    private void dispatchPreviewFrame(byte[] data)
    {
        // Frame dimensions come from the cached current preview size, not from the data. If no
        // size is cached, the frame is dropped with a warning, while PreviewCallbackImpl still
        // returns its buffer.
        MTCamera.CameraConfig openedCameraInfo = getOpenedCameraInfo();
        MTCamera.Resolution previewSize = null == openedCameraInfo ? null : openedCameraInfo.getCurrentPreviewSize();
        if (null != previewSize)
        {
            callbackOnPreviewFrame(data, previewSize.width, previewSize.height);
        }
        else
        {
            CameraLog.warn(TAG, "onPreviewFrame previewSize is null!! un call onPreviewFrame");
        }
    }

    /**
     * The single place that calls setParameters. A null camera, null parameters or a rejected
     * write each return false instead of throwing.
     */
    private boolean applyParameters(Camera.Parameters parameters)
    {
        if (camera != null && parameters != null)
        {
            try
            {
                camera.setParameters(parameters);
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Logs the time since pictureStartTime, then hands the bytes to listeners wrapped in a
     * JpegData. Missing capabilities drop the picture.
     */
    @WorkerThread
    private void onJpegTaken(@NonNull byte[] data)
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "On JPEG picture taken.");
        }
        CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
        if (cameraCapabilities == null)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "Opened camera info must not be null on jpeg picture taken.");
            }
            return;
        }
        long takenTime = System.currentTimeMillis() - pictureStartTime;
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "It takes " + takenTime + "ms to take picture(" + cameraCapabilities.getCurrentPictureSize() + ").");
        }
        assert cameraCapabilities.getCurrentAspectRatio() != null : "Preview ratio must not be null on jpeg picture taken.";
        MTCamera.JpegData jpegData = new MTCamera.JpegData();
        jpegData.data = data;
        callbackOnJpegPictureTaken(jpegData);
    }

    /**
     * Creates one CameraCapabilities for each id from 0 to n-1 and registers it. The first
     * front-facing and the first back-facing camera become the defaults for their facing; later
     * cameras with the same facing are only registered. An exception stops the loop, keeps the
     * cameras already added and reports FAILED_TO_GET_CAMERA_INFO.
     */
    private void initCameraInfo()
    {
        try
        {
            int numOfCameras = Camera.getNumberOfCameras();
            if (CameraLog.isEnabled())
            {
                CameraLog.debug(TAG, "initCameraInfo numOfCameras:" + numOfCameras);
            }
            for (int cameraId = 0; cameraId < numOfCameras; ++cameraId)
            {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);
                CameraCapabilities cameraCapabilities = new CameraCapabilities(cameraId, cameraInfo);
                addCameraInfo(cameraCapabilities);
                if ("FRONT_FACING".equals(cameraCapabilities.getFacing()) && !hasFrontFacingCamera())
                {
                    setFrontFacingCameraInfo(cameraCapabilities);
                }
                else if ("BACK_FACING".equals(cameraCapabilities.getFacing()) && !hasBackFacingCamera())
                {
                    setBackFacingCameraInfo(cameraCapabilities);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            onCameraError("FAILED_TO_GET_CAMERA_INFO");
        }
    }

    /**
     * Acts only while an auto focus is running. The cancel path clears autoFocusing and notifies
     * listeners.
     */
    private void cancelPendingAutoFocus()
    {
        if (autoFocusing)
        {
            camera.cancelAutoFocus();
            onAutoFocusCanceled();
        }
    }

    /**
     * Runs on the camera thread after release. It resets all per-open state before reopening
     * cameraOpenLock, so a timed open waiting on the lock starts only after this camera's state is
     * cleared. The capabilities are reset and dropped, so the next open looks them up again by id.
     */
    private void onCameraClosedInternal()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "On camera closed.");
        }
        camera = null;
        getOpenedCameraInfo().reset();
        mOpenedCameraInfo = null;
        surfaceSet = false;
        previewSizeSet = false;
        previewPrepared = false;
        autoFocusing = false;
        previewing = false;
        previewDisplay = null;
        previewTexture = null;

        callbackOnCameraClosed();
        cameraOpenLock.open();

    }

    /**
     * Only records the listener. Buffers and the frame callback are registered in
     * tryOpenPreviewCallbackWithBuffer, for example when the next preview starts.
     */
    @Override
    public void addOnPreviewFrameListener(CameraController.PreviewFrameListener previewFrameListener)
    {
        synchronized (listenerLock2)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.debug(TAG, "addOnPreviewFrameListener");
            }
            super.addOnPreviewFrameListener(previewFrameListener);
        }
    }

    /**
     * Empty body: calling it changes no camera state.
     */
    @Override
    public void autoFocus(int ratioWidth, int ratioHeight, Rect renderScope, int offsetX, int offsetY, boolean autoFocus, boolean autoExposure)
    {
    }

    /**
     * Empty body: calling it changes no camera state.
     */
    @Override
    public void autoMetering(int ratioWidth, int ratioHeight, Rect renderScope, int offsetX, int offsetY, boolean autoExposure)
    {
    }

    /** The opened device camera, which the video recorder records from; null while none is open. */
    @Nullable
    public Camera getOpenedCamera()
    {
        return camera;
    }

    /**
     * Every successful read also refreshes the cached capabilities through updateParameters, so
     * each read keeps the cache in step with the camera. Returns null when no camera is open or
     * the read throws.
     */
    @Nullable
    public Camera.Parameters getCameraParameters()
    {
        synchronized (parametersLock)
        {
            if (camera != null)
            {
                try
                {
                    Camera.Parameters parameters = camera.getParameters();
                    getOpenedCameraInfo().updateParameters(parameters);
                    return parameters;
                }
                catch (Exception e)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.error(TAG, "Failed to get camera parameters for " + e.getMessage(), e);
                    }
                }
            }
            return null;
        }
    }

    @Override
    public boolean removeOnPreviewFrameListener(CameraController.PreviewFrameListener previewFrameListener)
    {
        synchronized (listenerLock2)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.debug(TAG, "removeOnPreviewFrameListener");
            }
            return super.removeOnPreviewFrameListener(previewFrameListener);
        }
    }

    /**
     * Works in two stages. On the calling thread, any auto focus is cancelled and the flash is
     * handled. The release is then posted to the camera thread, where onCameraClosedInternal
     * resets state and reopens cameraOpenLock. camera is checked again there because it can change
     * between posting and running.
     */
    @Override
    public void closeCamera()
    {
        if (camera == null)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "You must open camera before close it.");
            }
            return;
        }
        cancelPendingAutoFocus();
        // Turn the torch off before the camera is released
        if ("torch".equals(mOpenedCameraInfo.getCurrentFlashMode())
                && CameraUtils.isSupported("off", mOpenedCameraInfo.getSupportedFlashModes()))
        {
            // Passes notify as false, so the flash-mode listener is not told about this change
            // made while closing.
            newParameterEditor().queueFlashMode("off", false).apply();
        }

        runOnCameraThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (camera != null)
                {
                    try
                    {
                        camera.release();

                        onCameraClosedInternal();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        onCameraError("CLOSE_CAMERA_ERROR");
                    }
                }
            }
        });
    }

    @Override
    public CameraController.ParameterEditor editParameters()
    {
        return newParameterEditor();
    }

    @Override
    public int getCameraApiLevel()
    {
        // Identifies this implementation as the legacy camera API level.
        return 1;
    }

    @Override
    public FocusController getFocusExposureInterface()
    {
        return focusExposureControl;
    }

    @Override
    public boolean isOpened()
    {
        return camera != null;
    }

    public ParameterEditorImpl newParameterEditor()
    {
        return new ParameterEditorImpl();
    }

    @Override
    public void onAutoFocusCanceled()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "Cancel auto focus.");
        }
        autoFocusing = false;
        callbackOnAutoFocusCanceled();
    }

    /**
     * Ignored once the camera is closed, so a result arriving after close fires no listener.
     */
    @Override
    public void onAutoFocusFailed()
    {
        if (camera == null)
        {
            return;
        }
        autoFocusing = false;
        if (CameraLog.isEnabled())
        {
            CameraLog.warn(TAG, "Failed to auto focus.");
        }
        callbackOnAutoFocusFailed();
    }

    @Override
    public void onAutoFocusStart()
    {
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "Start auto focus.");
        }
        autoFocusing = true;
        callbackOnAutoFocusStart();
    }

    @Override
    public void onAutoFocusSuccess()
    {
        // Same late-result guard as onAutoFocusFailed.
        if (camera == null)
        {
            return;
        }
        autoFocusing = false;
        if (CameraLog.isEnabled())
        {
            CameraLog.debug(TAG, "Auto focus success.");
        }
        callbackOnAutoFocusSuccess();
    }

    /**
     * Runs on the camera thread and returns without change if a camera is already open or the id
     * is empty. The id is parsed as a number, so a non-numeric id throws NumberFormatException and
     * ends in OPEN_CAMERA_ERROR. The open counts as a success only when the parameters can also be
     * read, and that read fills the capabilities with the camera's values.
     */
    @MainThread
    public void openCamera(final String cameraId)
    {
        runOnCameraThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (camera != null)
                    {
                        if (CameraLog.isEnabled())
                        {
                            CameraLog.warn(TAG, "You must close current camera before open a new camera.");
                        }
                        return;
                    }
                    if (TextUtils.isEmpty(cameraId))
                    {
                        if (CameraLog.isEnabled())
                        {
                            CameraLog.warn(TAG, "Camera id must not be null or empty on open camera.");
                        }
                        return;
                    }
                    previewPrepared = false;
                    camera = Camera.open(Integer.parseInt(cameraId));
                    // Must be assigned before getCameraParameters, which writes the fetched values
                    // into the opened info.
                    mOpenedCameraInfo = getCameraInfo(cameraId);
                    Camera.Parameters parameters = getCameraParameters();
                    if (camera != null && parameters != null)
                    {
                        onOpenSuccess(cameraId, camera);
                    }
                    else
                    {
                        if (CameraLog.isEnabled())
                        {
                            CameraLog.warn(TAG, "Failed to open camera for camera parameters is null.");
                        }
                        handleOpenFailure("OPEN_CAMERA_ERROR");
                    }
                }
                catch (Exception e)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.error(TAG, "Failed to open camera for " + e.getMessage(), e);
                    }
                    handleOpenFailure("OPEN_CAMERA_ERROR");
                }
            }
        });
    }

    /**
     * Waits up to timeout milliseconds for cameraOpenLock and reports OPEN_CAMERA_TIMEOUT through
     * both the open-failed and error callbacks if it stays closed. Otherwise it continues with
     * openCamera(cameraId).
     */
    @Override
    @MainThread
    public void openCamera(final String cameraId, final long timeout)
    {
        runOnCameraThread(new Runnable()
        {
            @Override
            public void run()
            {
                long waitStartTime = System.currentTimeMillis();
                // Wait until the previously opened camera has been closed
                boolean opened = cameraOpenLock.block(timeout);
                if (!opened)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Open camera timeout.");
                    }
                    callbackOnCameraOpenFailed("OPEN_CAMERA_TIMEOUT");
                    onCameraError("OPEN_CAMERA_TIMEOUT");
                    return;
                }
                // Takes the lock for this camera. It stays closed until this camera is closed or
                // its open fails. An empty id opens no camera, so the lock is not taken for it.
                if (!TextUtils.isEmpty(cameraId))
                {
                    cameraOpenLock.close();
                }
                // The time spent waiting, logged only when it is above zero.
                long blockTime = System.currentTimeMillis() - waitStartTime;
                if (blockTime > 0)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.info(TAG, "It takes " + blockTime + "ms to close previous camera.");
                    }
                }
                openCamera(cameraId);
            }
        });
    }

    @Override
    public void setActivityOrientation(int orientation)
    {
        this.activityOrientation = orientation;
    }

    /**
     * Writes one raw key and string value on the camera thread. The camera reference is read once
     * into a local, so the whole update uses one camera even if the field changes meanwhile.
     * Parameters are read straight from the camera, so the cached capabilities are not refreshed.
     */
    @Override
    public void setCameraOneParameterAsync(final String parameterKey, final String parameterValue)
    {
        runOnCameraThread(new Runnable()
        {
            @Override
            public void run()
            {
                final Camera currentCamera = camera;
                if (currentCamera != null)
                {
                    synchronized (parametersLock)
                    {
                        Camera.Parameters parameters = currentCamera.getParameters();
                        if (parameters == null)
                        {
                            return;
                        }
                        parameters.set(parameterKey, parameterValue);
                        applyParameters(parameters);
                    }
                }
            }
        });
    }

    /**
     * The cached orientation is updated only after the camera accepts the value; an exception is
     * only logged.
     */
    @Override
    public void setDisplayOrientation(int orientation)
    {
        if (camera == null)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "You must open camera before set display orientation.");
            }
            return;
        }
        CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
        assert cameraCapabilities != null : "Opened camera info must not be null on set display orientation.";
        try
        {
            camera.setDisplayOrientation(orientation);
            cameraCapabilities.setDisplayOrientation(orientation);
        }
        catch (Exception e)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.error(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Only records the rotation in the capabilities; the camera itself is not called.
     */
    @Override
    public void setDisplayRotation(int rotation)
    {
        if (camera == null)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "You must open camera before set display rotation.");
            }
            return;
        }
        CameraCapabilities cameraCapabilities = getOpenedCameraInfo();
        assert cameraCapabilities != null : "Opened camera info must not be null on set display rotation.";
        cameraCapabilities.setDeviceRotation(rotation);
    }

    /**
     * A new texture is attached to the camera and may complete the prepared state; passing the
     * same texture again does nothing. Null only clears the local flags, so startPreview refuses
     * until a surface is set again. A failed attach keeps the previous flags and reports
     * SET_SURFACE_ERROR.
     */
    @Override
    public void setSurface(SurfaceTexture previewTexture)
    {
        if (camera == null)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "You must open camera before set surface.");
            }
            return;
        }
        if (previewTexture != null && previewTexture != this.previewTexture)
        {
            try
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.debug(TAG, "Set camera preview surface.");
                }
                camera.setPreviewTexture(previewTexture);
                this.previewTexture = previewTexture;
                surfaceSet = true;
                tryNotifyPrepared();
            }
            catch (Exception e)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.error(TAG, "Failed to set preview surface texture.", e);
                }
                onCameraError("SET_SURFACE_ERROR");
            }
        }
        else if (previewTexture == null)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.debug(TAG, "Clear camera preview surface.");
            }
            this.previewTexture = null;
            surfaceSet = false;
            previewPrepared = false;
        }
    }

    /**
     * Same rules as the SurfaceTexture overload, applied to a SurfaceHolder.
     */
    @Override
    public void setSurface(SurfaceHolder previewDisplay)
    {
        if (camera == null)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "You must open camera before set surface.");
            }
            return;
        }
        if (previewDisplay != null && previewDisplay != this.previewDisplay)
        {
            try
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.debug(TAG, "Set camera preview surface.");
                }
                camera.setPreviewDisplay(previewDisplay);
                this.previewDisplay = previewDisplay;
                surfaceSet = true;
                tryNotifyPrepared();
            }
            catch (Exception e)
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.error(TAG, "Failed to set preview surface holder.", e);
                }
                onCameraError("SET_SURFACE_ERROR");
            }
        }
        else if (previewDisplay == null)
        {
            this.previewDisplay = null;
            surfaceSet = false;
            previewPrepared = false;
        }
    }

    /**
     * Checks the three preconditions on the calling thread, then starts the preview on the camera
     * thread. There the preview buffers are reset and registered, the before-start callback fires,
     * the camera starts, and previewing is set before the after-start callback. An exception
     * reports START_PREVIEW_ERROR and leaves previewing false.
     */
    @Override
    public void startPreview()
    {
        if (camera == null)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "You must open camera before start preview.");
            }
            return;
        }
        if (!surfaceSet)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "You must set surface before start preview.");
            }
            return;
        }
        if (!previewSizeSet)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "You must set preview size before start preview.");
            }
            return;
        }
        runOnCameraThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    onBeforeStartPreview();

                    camera.startPreview();
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.debug(TAG, "Start preview.");
                    }
                    onAfterStartPreview();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.error(TAG, "Failed to start preview.", e);
                    }
                    onCameraError("START_PREVIEW_ERROR");
                }
            }
        });

    }

    /**
     * On the camera thread, the callback is removed, the camera stops, the flags are reset, and
     * the back-to-opened check runs last. An exception reports STOP_PREVIEW_ERROR.
     */
    @Override
    public void stopPreview()
    {
        if (!previewing)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "You must start preview before stop preview.");
            }
            return;
        }
        runOnCameraThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    beforeStopPreview();
                    camera.stopPreview();
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.debug(TAG, "Stop preview.");
                    }
                    afterStopPreview();
                    tryNotifyBackToOpened();
                }
                catch (Exception e)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.error(TAG, "Failed to stop preview: " + e.getMessage(), e);
                    }
                    onCameraError("STOP_PREVIEW_ERROR");
                }
            }
        });
    }

    /**
     * On the camera thread, the sound flag is stored, beforeTakePicture runs, the rotation is
     * written to the parameters, and takePicture starts. A failed rotation write is only logged,
     * and the capture still goes ahead. A shutter callback is passed only when shutter sound is
     * enabled, and no raw callback is passed. If anything throws, the failure callback runs and
     * afterTakePicture restores the ringer.
     */
    @Override
    public void takeJpegPicture(final int rotation, boolean muteShutter, final boolean shutterSoundEnabled)
    {
        if (!previewing)
        {
            if (CameraLog.isEnabled())
            {
                CameraLog.warn(TAG, "You must start preview before take picture.");
            }
            return;
        }
        runOnCameraThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LegacyCameraImpl.this.shutterSoundEnabled = shutterSoundEnabled;
                    beforeTakePicture();
                    synchronized (parametersLock)
                    {
                        Camera.Parameters parameters = getCameraParameters();
                        if (parameters != null)
                        {
                            parameters.setRotation(rotation);

                            getOpenedCameraInfo().setPreviewFormat(rotation);
                            if (applyParameters(parameters))
                            {
                                if (CameraLog.isEnabled())
                                {
                                    CameraLog.debug(TAG, "Set picture rotation: " + rotation);
                                }
                            }
                            else
                            {
                                if (CameraLog.isEnabled())
                                {
                                    CameraLog.warn(TAG, "Failed to set picture rotation before take picture.");
                                }
                            }
                        }
                        else
                        {
                            if (CameraLog.isEnabled())
                            {
                                CameraLog.warn(TAG, "Failed to set picture rotation for camera parameters is null.");
                            }
                        }
                    }
                    pictureStartTime = System.currentTimeMillis();
                    camera.takePicture(shutterSoundEnabled ? new ShutterCallbackImpl()
                            : null, null, new PictureCallbackImpl());
                }
                catch (Exception e)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.error(TAG, "Failed to take picture: " + e.getMessage(), e);
                    }
                    onTakePictureFailed();
                    afterTakePicture();
                }
            }
        });

    }

    /**
     * Removes the buffered callback only when no frame listener remains; otherwise the callback
     * stays so the other listeners keep receiving frames.
     */
    @Override
    public void tryClosePreviewCallbackWithBuffer()
    {
        synchronized (listenerLock2)
        {
            if (!hasOnPreviewFrameListener())
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.debug(TAG, "tryClosePreviewCallbackWithBuffer");
                }
                camera.setPreviewCallbackWithBuffer(null);
                previewCallbackAdded = false;
            }
            else
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.debug(TAG, "tryClosePreviewCallbackWithBuffer failed, it also has other preview frame listeners");
                }
            }
        }
    }

    /**
     * When at least one listener exists and no callback is registered yet, it queues three
     * frame-sized buffers and installs the callback; with no listener, it removes the callback.
     * The buffer size is width times height times bits per pixel, divided by 8. A 1280x720 preview
     * in a 12-bit-per-pixel format needs 1280*720*12/8 = 1382400 bytes per buffer. Three buffers
     * let the camera fill one while others are being handled.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    @Override
    public void tryOpenPreviewCallbackWithBuffer()
    {
        synchronized (listenerLock2)
        {
            final long start = System.currentTimeMillis();
            final boolean hasOnPreviewFrameListener = hasOnPreviewFrameListener();
            if (CameraLog.isEnabled())
            {
                CameraLog.debug(TAG, "tryOpenPreviewCallbackWithBuffer hasOnPreviewFrameListener:" + hasOnPreviewFrameListener + " mIsAddOnPreviewCallback:" + previewCallbackAdded);
            }
            if (hasOnPreviewFrameListener)
            {
                if (previewCallbackAdded)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.debug(TAG, "tryOpenPreviewCallbackWithBuffer mIsAddOnPreviewCallback was true");
                    }
                    return;
                }
                Camera.Parameters parameters = getCameraParameters();
                if (parameters != null)
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.debug(TAG, "addOnPreviewFrameListener");
                    }

                    // Uses the cached preview size, so a size must already have been applied.
                    // startPreview checks previewSizeSet before reaching this, which covers that
                    // path.
                    MTCamera.Resolution previewSize = mOpenedCameraInfo.getCurrentPreviewSize();
                    int previewWidth = previewSize.width;
                    int previewHeight = previewSize.height;
                    final int previewFormat = parameters.getPreviewFormat();
                    PixelFormat pixelFormat = new PixelFormat();
                    PixelFormat.getPixelFormatInfo(previewFormat, pixelFormat);
                    final int bitsPerPixel = pixelFormat.bitsPerPixel;
                    final int previewSizeInByte = previewWidth * previewHeight * bitsPerPixel / 8;
                    camera.addCallbackBuffer(new byte[previewSizeInByte]);
                    camera.addCallbackBuffer(new byte[previewSizeInByte]);
                    camera.addCallbackBuffer(new byte[previewSizeInByte]);
                    camera.setPreviewCallbackWithBuffer(new PreviewCallbackImpl());
                    previewCallbackAdded = true;
                }
                else
                {
                    if (CameraLog.isEnabled())
                    {
                        CameraLog.warn(TAG, "Failed to set preview buffer and listener for camera parameters is null.");
                    }
                }

                if (CameraLog.isEnabled())
                {
                    CameraLog.debug(TAG, "tryOpenPreviewCallbackWithBuffer cost time:" + (System.currentTimeMillis() - start));
                }
            }
            else
            {
                if (CameraLog.isEnabled())
                {
                    CameraLog.debug(TAG, "it's not need to set preview buffer , hasOnPreviewFrameListener is null");
                }
                camera.setPreviewCallbackWithBuffer(null);
                previewCallbackAdded = false;
            }
        }
    }
}
