/*
 * Drives one camera through the camera2 API behind the BaseCamera contract. It lists the devices
 * when constructed, opens one through OpenCameraTask on the camera thread, and binds a preview
 * surface. On startPreview it builds a capture session holding that surface plus a one-image JPEG
 * reader. Shared ValueHolder fields feed the repeating preview request, so ParameterBuilder and
 * the focus interface change settings by writing a holder and re-submitting that request. The
 * static cameraOpenLock gates opening. The expected call order is openCamera, setSurface,
 * startPreview, then edits, focus or pictures, then stopPreview and closeCamera.
 */
package com.renvozo.library.camera.basecamera.v2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ImageReader;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.basecamera.BaseCamera;
import com.renvozo.library.camera.basecamera.CameraController;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.CameraUtils;

import request.CaptureRequestBuilder;
import request.RequestSession;
import capture.ZoomController;
import camera.focus.FocusController;
import picture.PictureCapture;
import picture.PictureController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Each AutoFocusListener method forwards to the matching BaseCamera callback, and the focus
 * interface hands this object out as its listener.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BaseCameraImpl2 extends BaseCamera implements CameraController.AutoFocusListener {
    static final String TAG = "BaseCameraImpl2";

    /**
     * Static, so it serialises opening across all instances. It starts open and the timed
     * openCamera closes it once acquired. It stays closed while a device is open, until
     * closeCamera's cleanup, handleOpenFailed, a retry, or an open that lands after onStop reopens
     * it.
     */
    static final ConditionVariable cameraOpenLock = new ConditionVariable(true);

    Context context;

    /**
     * Single-thread executor created in onOpened and handed to the picture controller and the AF
     * scheduler; request re-submits also run on it.
     */
    ExecutorService cameraExecutor;
    CameraManager cameraManager;
    CameraDevice cameraDevice;
    /**
     * Latched by checkCameraPrepared so callbackOnCameraPrepared fires once per surface binding;
     * cleared when the surface is removed, when a new open starts and on close.
     */
    boolean cameraPrepared;
    private boolean surfaceReady;
    private boolean previewStarted;
    /**
     * Volatile because onStart and onStop write it while the camera thread and the device
     * callbacks read it to decide whether an open is kept or dropped.
     */
    volatile boolean stopped;

    private SurfaceHolder surfaceHolder;
    private android.graphics.SurfaceTexture surfaceTexture;

    /**
     * Wraps surfaceTexture and is created only by setSurface(SurfaceTexture); released whenever
     * the texture is replaced, cleared or the camera closes.
     */
    private Surface surface;
    private ImageCapture.ReaderHolder imageReaderHolder;
    private RequestSession captureSession;
    private CaptureRequestBuilder captureRequest;
    /**
     * Created in OpenStateCallback.onOpened and prepared with the new session on each successful
     * startPreview, which takeJpegPicture depends on.
     */
    PictureController pictureController;

    private ZoomController zoomController;

    /**
     * The holders are handed to the preview request builders, so writing one and re-submitting the
     * repeating request changes a setting without rebuilding the session. Focus mode starts as
     * continuous-picture, exposure as 0 and stabilization as off.
     */
    ValueHolder<String> flashModeHolder = new ValueHolder<>(null);
    private ValueHolder<String> focusModeHolder = new ValueHolder<>("continuous-picture");
    private ValueHolder<MeteringRectangle[]> focusAreaHolder = new ValueHolder<>(null);
    private ValueHolder<MeteringRectangle[]> exposureAreaHolder = new ValueHolder<>(null);
    private ValueHolder<Integer> exposureHolder = new ValueHolder<>(0);
    private ValueHolder<Boolean> stabilizationHolder = new ValueHolder<>(false);
    private AfScanScheduler autoFocusHelper;

    private FocusController.AutoFocusCallback autoFocusCallback;
    /**
     * True from the start of a focus scan until its result is handled on the camera handler;
     * closeCamera uses it to report a cancel for a scan still in flight.
     */
    private boolean autoFocusPending;

    /**
     * Counts CameraAccessException retries in OpenCameraTask; only closeCamera resets it, so the
     * limit of three spans every open attempt until the camera is closed.
     */
    int openRetryCount = 0;
    /**
     * Pending delayed reopen; OpenCameraTask and closeCamera remove it from the camera thread
     * first, so a stale retry does not run after a new open or a close.
     */
    Runnable retryOpenTask;

    /**
     * Guards the preview-frame listener list in the add and remove overrides.
     */
    private final Object previewFrameLock = new Object();

    public BaseCameraImpl2(Context context) {
        this.context = context;
        // Camera infos are gathered here, so the front and back defaults exist before any open.
        initCameraInfos();
    }

    @Override
    public int getCameraApiLevel() {
        return 2;
    }

    @Override
    public boolean isOpened() {
        // Open means onOpened delivered a device that close, disconnect or error has not yet
        // cleared.
        return this.cameraDevice != null;
    }

    @Override
    public void tryOpenPreviewCallbackWithBuffer() {
    }

    @Override
    public void tryClosePreviewCallbackWithBuffer() {
    }

    @Override
    public void autoFocus(int orientation, int displayOrientation,
                          Rect srcRect, int Width, int Height,
                          boolean autofocus, boolean livePhoto) {

    }

    @Override
    public void autoMetering(int orientation, int displayOrientation,
                             Rect srcRect, int Width, int Height,
                             boolean autofocus) {

    }

    @Override
    public FocusController getFocusExposureInterface() {
        return focusExposureInterface;
    }

    @Override
    public void onAutoFocusStart() {
        callbackOnAutoFocusStart();
    }

    @Override
    public void onAutoFocusSuccess() {
        callbackOnAutoFocusSuccess();
    }

    @Override
    public void onAutoFocusFailed() {
        callbackOnAutoFocusFailed();
    }

    @Override
    public void onAutoFocusCanceled() {
        callbackOnAutoFocusCanceled();
    }

    @Override
    public CameraController.ParameterEditor editParameters() {
        return this.createParameterBuilder();
    }

    @Override
    public void closeCamera() {
        // Reported on the calling thread before the close is queued, so a waiting focus caller
        // hears of the cancel; the scan's own result is later dropped because cameraDevice is null
        // by then.
        if (autoFocusPending) {
            callbackOnAutoFocusCanceled();
        }

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "closeCamera");
                }

                // Resetting the budget and cancelling the scheduled reopen makes a close win over
                // any pending retry.
                openRetryCount = 0;
                if (retryOpenTask != null) {
                    removeAtCameraThread(retryOpenTask);
                    retryOpenTask = null;
                }

                if (captureSession != null) {
                    captureSession.close();
                }
                try {
                    if (cameraDevice != null) {
                        cameraDevice.close();
                    }
                } catch (Exception e) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.printStackTrace(TAG, e);
                    }
                    onCameraError("CLOSE_CAMERA_ERROR");
                } finally {
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "On camera closed.");
                    }
                    if (pictureController != null) {
                        pictureController.release();
                    }
                    if (cameraExecutor != null) {
                        cameraExecutor.shutdown();
                    }
                    // The executor is shut down and dropped; the next onOpened creates a new one.
                    cameraExecutor = null;
                    cameraDevice = null;
                    captureRequest = null;
                    if (getOpenedCameraInfo() != null) {
                        getOpenedCameraInfo().reset();
                    }
                    // After this getOpenedCameraInfo returns null, so setDisplayOrientation and
                    // setDisplayRotation need the next open to succeed first.
                    mOpenedCameraInfo = null;

                    surfaceReady = false;
                    cameraPrepared = false;
                    autoFocusPending = false;
                    surfaceHolder = null;
                    surfaceTexture = null;
                    if (surface != null) {
                        surface.release();
                    }
                    surface = null;

                    // Regions, exposure and stabilization go back to their defaults; the flash and
                    // focus mode holders are left alone and are overwritten from the camera info
                    // at the next preview start.
                    exposureAreaHolder.set(null);
                    focusAreaHolder.set(null);
                    exposureHolder.set(0);
                    stabilizationHolder.set(false);

                    callbackOnCameraClosed();

                    // Released last so a timed openCamera waiting on it only proceeds after all
                    // the state above has been cleared.
                    cameraOpenLock.open();
                }
            }
        });
    }

    /**
     * The first call that sees surfaceReady with cameraPrepared false fires
     * callbackOnCameraPrepared and latches the flag. Later calls do nothing until a surface clear,
     * a close or a new open resets it. It is called from both setSurface variants, onOpened and
     * ParameterBuilder.apply.
     */
    final void checkCameraPrepared() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "checkCameraPrepared : " + surfaceReady + "/" + cameraPrepared);
        }

        boolean allReady = surfaceReady;
        if (allReady && !cameraPrepared) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "ok now let's start preivew.");
            }
            callbackOnCameraPrepared();
            cameraPrepared = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Opens that complete after this are closed at once by OpenStateCallback, and a scheduled
        // RetryOpenTask does nothing.
        stopped = true;
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "setDisplayOrientation");
        }
        // Needs an opened camera; the value is only stored on the camera info here, not sent to
        // the device.
        getOpenedCameraInfo().displayOrientation = orientation;
    }

    @Override
    public void setActivityOrientation(int orientation) {
    }

    @Override
    public void setDisplayRotation(int rotation) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "setDisplayRotation");
        }
        getOpenedCameraInfo().previewRotation = rotation;
    }

    /**
     * Queues the open without touching cameraOpenLock; the timed overload acquires the lock and
     * then calls this from the camera thread.
     */
    @MainThread
    public void openCamera(String cameraId) {

        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "openCamera : " + cameraId);
        }

        runOnCameraThread(new OpenCameraTask(this, cameraId));
    }

    /**
     * Blocks the camera thread for up to timeout ms while the previous camera finishes closing. On
     * timeout it fires both the open-failed and the general error callback with
     * OPEN_CAMERA_TIMEOUT, and opens nothing.
     */
    @MainThread
    @Override
    public void openCamera(final String cameraId, final long timeout) {

        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "openCamera : " + cameraId + "/" + timeout);
        }

        runOnCameraThread(new Runnable() {
            public void run() {
                long closeStartTime = System.currentTimeMillis();
                if (!cameraOpenLock.block(timeout)) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.error(TAG, "Open camera timeout.");
                    }
                    callbackOnCameraOpenFailed("OPEN_CAMERA_TIMEOUT");
                    onCameraError("OPEN_CAMERA_TIMEOUT");
                    return;
                }
                // Taking the lock holds off any other timed open until this camera is closed or
                // its open fails.
                cameraOpenLock.close();

                // The wait is logged as close time; if block returns after 120 ms, the warning
                // reports 120 ms.
                long closeTime = System.currentTimeMillis() - closeStartTime;
                if (closeTime > 0 && CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "It takes " + closeTime + "ms to close previous camera.");
                }
                openCamera(cameraId);
            }
        });
    }

    /**
     * A new texture replaces and releases the old Surface, marks the surface ready and may
     * announce preparedness. Passing the same texture again does nothing, and null unbinds it and
     * clears both readiness flags. An open device is required.
     */
    @Override
    public void setSurface(SurfaceTexture surfaceTexture) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "setSurface SurfaceTexture");
        }
        if (cameraDevice == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "You must open camera before set surface.");
            }
            return;
        }

        if (surfaceTexture != null && surfaceTexture != this.surfaceTexture) {
            try {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "Set camera preview surface.");
                }
                this.surfaceTexture = surfaceTexture;
                if (this.surface != null) {
                    this.surface.release();
                }
                // Built once and reused by getPreviewSurface for every session until the texture
                // changes.
                this.surface = new Surface(this.surfaceTexture);
                this.surfaceReady = true;
                checkCameraPrepared();
            } catch (Exception e) {
                if (CameraLog.isEnabled()) {
                    CameraLog.printStackTrace(TAG, e);
                    CameraLog.error(TAG, "Failed to set preview surface texture.");
                }
                onCameraError("SET_SURFACE_ERROR");
            }
        } else if (null == surfaceTexture) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "Clear camera preview surface.");
            }
            this.surfaceTexture = null;
            if (this.surface != null) {
                this.surface.release();
            }
            this.surface = null;
            this.surfaceReady = false;
            this.cameraPrepared = false;
        }
    }

    /**
     * Same rules as the texture variant, except no Surface is created here; getPreviewSurface
     * takes it from the holder when a session is built.
     */
    @MainThread
    @Override
    public void setSurface(SurfaceHolder surfaceHolder) {

        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "setSurface SurfaceHolder");
        }
        if (null == cameraDevice) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "You must open camera before set surface.");
            }
            return;
        }

        if (surfaceHolder != null && surfaceHolder != this.surfaceHolder) {
            try {
                if (CameraLog.isEnabled()) {
                    CameraLog.debug(TAG, "Set camera preview surface.");
                }
                this.surfaceHolder = surfaceHolder;
                this.surfaceReady = true;
                checkCameraPrepared();
            } catch (Exception e) {
                if (CameraLog.isEnabled()) {
                    CameraLog.errorWithCause(TAG, "Failed to set preview surface holder.", e);
                }
                onCameraError("SET_SURFACE_ERROR");
            }
        } else if (null == surfaceHolder) {
            this.surfaceHolder = null;
            this.surfaceReady = false;
            this.cameraPrepared = false;
        }
    }

    /**
     * Checks the device and surface on the caller's thread, then rebuilds the whole capture
     * session on the camera thread. Calling it again while previewing closes the old session and
     * starts over, which picks up new preview and picture sizes.
     */
    @Override
    public void startPreview() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "startPreview");
        }

        if (cameraDevice == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "You must open camera before start preview.");
            }
            return;
        }
        if (!surfaceReady) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "You must set surface before start preview.");
            }
            return;
        }

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The earlier session is closed first, since the device keeps only one active
                    // session and a new one is created below.
                    if (captureSession != null) {
                        captureSession.close();
                    }

                    callbackBeforeCameraStartPreview();

                    // Sizing precedes session creation because output buffer sizes are taken from
                    // the surfaces when the session is configured; a 1280x720 preview size is
                    // applied to the holder or texture here.
                    updateSurfaceSize();
                    // A fresh JPEG reader is made every time so it matches the current picture
                    // size.
                    createImageReader();

                    final Surface previewSurface = getPreviewSurface();

                    // The outputs are the preview surface and the JPEG reader surface; a null
                    // handler makes the framework deliver these state callbacks on the calling
                    // thread's looper.
                    cameraDevice.createCaptureSession(
                            Arrays.asList(previewSurface, imageReaderHolder.getSurface()),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(@NonNull CameraCaptureSession session) {
                                    if (CameraLog.isEnabled()) {
                                        CameraLog.debug(TAG, "startPreview createCaptureSession success.");
                                    }
                                    // Replaced before the request is built so the AF scheduler and
                                    // the picture controller below receive the new session.
                                    captureSession = new RequestSession(getCameraHandler(), session);

                                    try {
                                        // Builds captureRequest targeting only the preview
                                        // surface; it must exist before the AF scheduler and the
                                        // picture builder, which both take it.
                                        buildPreviewRequest(previewSurface);

                                        autoFocusHelper = new AfScanScheduler(cameraExecutor, captureSession, captureRequest,
                                                focusAreaHolder, exposureAreaHolder, captureCallback);

                                        // A separate builder layered on the preview request,
                                        // targeting the JPEG reader as well as the preview, used
                                        // for still capture.
                                        CaptureRequestBuilder builder = new CaptureRequestBuilder(captureRequest);
                                        builder.addTarget(imageReaderHolder.getSurface());
                                        builder.addTarget(previewSurface);

                                        // JPEG bytes from the reader are wrapped in JpegData and
                                        // passed to the picture-taken callback.
                                        ImageCapture.JpegCapture capture = new ImageCapture.JpegCapture(
                                                getCameraHandler(),
                                                imageReaderHolder,
                                                new ImageCapture.JpegCapture.Callback() {
                                                    @Override
                                                    public void onJpegTaken(byte[] rgba) {
                                                        MTCamera.JpegData jpegData = new MTCamera.JpegData();
                                                        jpegData.data = rgba;
                                                        callbackOnJpegPictureTaken(jpegData);
                                                    }
                                                });

                                        pictureController.prepare(captureSession, builder, captureRequest,
                                                capture, pictureCallback);

                                        // Flash, focus mode, zoom, fps and exposure chosen through
                                        // ParameterBuilder are kept on the camera info and
                                        // restored here; a zoom of 2.0 recorded while no session
                                        // existed is applied now. Without an opened info none are
                                        // restored and zoomController is not rebuilt.
                                        if (getOpenedCameraInfo() != null) {
                                            flashModeHolder.set(getOpenedCameraInfo().currentFlashMode);
                                            focusModeHolder.set(getOpenedCameraInfo().currentFocusMode);
                                            Rect rect = getOpenedCameraInfo().characteristics
                                                    .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                                            // Must be assigned before the submit below, because
                                            // the preview request's configure reads the crop region
                                            // from zoomController each time it is applied. The
                                            // zoom returned by setZoom is written back as
                                            // currentZoom.
                                            zoomController = new ZoomController(rect, getOpenedCameraInfo().getMaxZoom());
                                            getOpenedCameraInfo().currentZoom = zoomController.setZoom(getOpenedCameraInfo().currentZoom);
                                            // The fps range is set only when the stored range has
                                            // exactly two entries.
                                            applyFpsRange(getOpenedCameraInfo().currentFpsRange, captureRequest);

                                            // Restores the exposure value that
                                            // ParameterBuilder.apply stored in the camera info's
                                            // previewFormat field.
                                            exposureHolder.set(getOpenedCameraInfo().previewFormat);
                                        }

                                        // Starts the repeating preview; later setting changes
                                        // re-submit captureRequest through startRepeatingRequest.
                                        captureSession.setRepeating(1, captureRequest);

                                        if (CameraLog.isEnabled()) {
                                            CameraLog.error(TAG, "Success to start preview.");
                                        }
                                    } catch (Exception e) {
                                        if (CameraLog.isEnabled()) {
                                            CameraLog.printStackTrace(TAG, e);
                                        }
                                        // On a build or submit failure previewStarted stays false,
                                        // so stopPreview and takeJpegPicture refuse afterwards.
                                        onCameraError("START_PREVIEW_ERROR");
                                        return;
                                    }
                                    previewStarted = true;
                                    callbackAfterCameraStartPreview();
                                }

                                @Override
                                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                                    if (CameraLog.isEnabled()) {
                                        CameraLog.error(TAG, "Failed to start preview.");
                                    }
                                    onCameraError("START_PREVIEW_ERROR");
                                }
                            }, null);
                } catch (Exception e) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.printStackTrace(TAG, e);
                    }
                    onCameraError("START_PREVIEW_ERROR");
                } finally {
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Start preview.");
                    }
                }
            }
        });
    }

    /**
     * Only allowed after a successful start; previewStarted is cleared in finally, so a failed
     * stopRepeating still ends in the stopped state with the after-stop callback.
     */
    @Override
    public void stopPreview() {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "stopPreview");
        }
        if (!previewStarted) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "You must start preview before stop preview.");
            }
            return;
        }

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Stop preview.");
                    }
                    callbackBeforeCameraStopPreview();
                    // Only the repeating request stops; the session stays open until the next
                    // startPreview or closeCamera closes it.
                    captureSession.stopRepeating();
                } catch (Exception e) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.error(TAG, "Failed to stop preview: " + e.getMessage());
                    }
                    onCameraError("STOP_PREVIEW_ERROR");
                } finally {
                    previewStarted = false;
                    callbackAfterCameraStopPreview();
                }
            }
        });
    }

    /**
     * The capture runs through the picture controller on the camera thread, and its outcome comes
     * back through pictureCallback.
     */
    @Override
    public void takeJpegPicture(final int rotation, boolean mirror, final boolean takeLive) {
        if (CameraLog.isEnabled()) {
            CameraLog.debug(TAG, "takeJpegPicture Params: " + rotation + "/" + mirror + "/" + takeLive);
        }
        if (!previewStarted) {
            if (CameraLog.isEnabled()) {
                CameraLog.error(TAG, "You must start preview before take picture.");
            }
            return;
        }

        runOnCameraThread(new Runnable() {
            @Override
            public void run() {
                pictureController.takePicture(rotation, takeLive);
            }
        });
    }

    @Override
    public void addOnPreviewFrameListener(CameraController.PreviewFrameListener onPreviewFrameListener) {
        synchronized (previewFrameLock) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "addOnPreviewFrameListener");
            }
            super.addOnPreviewFrameListener(onPreviewFrameListener);
        }
    }

    @Override
    public boolean removeOnPreviewFrameListener(CameraController.PreviewFrameListener onPreviewFrameListener) {
        synchronized (previewFrameLock) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "removeOnPreviewFrameListener");
            }
            return super.removeOnPreviewFrameListener(onPreviewFrameListener);
        }
    }

    /**
     * Each call returns a new, empty editor; nothing changes until its apply runs.
     */
    public ParameterBuilder createParameterBuilder() {
        return new ParameterBuilder();
    }

    /**
     * Chains the builders: flash settings, then metering over the focus mode, region, exposure and
     * stabilization holders, then an anonymous subclass that adds the zoom crop region. The
     * holders themselves are passed in, so later writes to them reach the builders.
     */
    private void buildPreviewRequest(Surface surface) {
        FlashModeRequestBuilder flashModeBridge = new FlashModeRequestBuilder(cameraDevice, flashModeHolder);
        MeteringRequestBuilder meteringBuilder = new MeteringRequestBuilder(flashModeBridge);
        meteringBuilder.setSuppliers(focusModeHolder, focusAreaHolder, exposureAreaHolder, exposureHolder, stabilizationHolder);

        captureRequest = new CaptureRequestBuilder(meteringBuilder) {
            @Override
            protected void configure(CaptureRequest.Builder builder) {
                super.configure(builder);

                // zoomController must be set whenever the request is configured; onConfigured
                // assigns it before the first submit.
                builder.set(CaptureRequest.SCALER_CROP_REGION, zoomController.getCropRegion());
            }
        };
        // Auto control mode is set on the request itself, alongside whatever the chained builders
        // add.
        captureRequest.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);

        captureRequest.addTarget(surface);
    }

    /**
     * Closes any earlier reader, then makes a single-image JPEG reader sized to the current
     * picture size with callbacks on the camera handler; a 4000x3000 picture size gives a
     * 4000x3000 reader. Needs an opened camera info.
     */
    private void createImageReader() {
        if (imageReaderHolder != null) {
            imageReaderHolder.close();
            imageReaderHolder = null;
        }

        ImageReader reader = ImageReader.newInstance(mOpenedCameraInfo.getCurrentPictureSize().width,
                mOpenedCameraInfo.getCurrentPictureSize().height, ImageFormat.JPEG, 1);
        imageReaderHolder = new ImageCapture.ReaderHolder(reader, getCameraHandler());
    }

    /**
     * Pushes the current preview size onto whichever surface source is bound, so the session
     * outputs at that size.
     */
    private void updateSurfaceSize() {
        if (surfaceHolder != null) {
            surfaceHolder.setFixedSize(getOpenedCameraInfo().previewSize.width,
                    getOpenedCameraInfo().previewSize.height);
        }
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(getOpenedCameraInfo().previewSize.width,
                    getOpenedCameraInfo().previewSize.height);
        }
    }

    /**
     * The holder wins when both are set; null comes back only when neither is bound, which
     * startPreview's surfaceReady check rules out.
     */
    private Surface getPreviewSurface() {
        if (surfaceHolder != null) {
            return surfaceHolder.getSurface();
        }
        if (surfaceTexture != null) {
            return surface;
        }

        return null;
    }

    /**
     * Ignores a null builder and any array that is not exactly a pair; {15, 30} becomes an AE
     * target range of 15 to 30 fps.
     */
    private void applyFpsRange(int[] fps, CaptureRequestBuilder builder) {
        if (fps == null || fps.length != 2 || builder == null) {
            return;
        }
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range.create(fps[0], fps[1]));
    }

    private void applyVideoStabilization(Boolean enable, CaptureRequestBuilder builder) {
        if (builder != null && captureRequest == null) {
            captureRequest.set(
                    CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                    enable != null && enable ? CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON : CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        }
    }

    /**
     * Returns null when no camera is open, for example after closeCamera.
     */
    private CameraInfoImpl2 getOpenedCameraInfo() {
        return (CameraInfoImpl2) mOpenedCameraInfo;
    }

    /**
     * Registers every camera the manager reports and keeps the first front-facing and first
     * back-facing one as defaults; others are registered but never chosen as defaults. Any failure
     * stops the scan and is reported as FAILED_TO_GET_CAMERA_INFO.
     */
    private void initCameraInfos() {
        try {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = cameraManager.getCameraIdList();

            if (null != cameraIds) {
                for (String cameraId : cameraIds) {

                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    CameraInfoImpl2 cameraInfo = new CameraInfoImpl2(cameraId, characteristics);
                    addCameraInfo(cameraInfo);

                    if ("FRONT_FACING".equals(cameraInfo.getFacing())) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.debug(TAG, "init Front Camera.");
                        }
                        if (!this.hasFrontFacingCamera()) {
                            this.setFrontFacingCameraInfo(cameraInfo);
                        }
                    } else if ("BACK_FACING".equals(cameraInfo.getFacing())) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.debug(TAG, "init Back Camera.");
                        }
                        if (!this.hasBackFacingCamera()) {
                            this.setBackFacingCameraInfo(cameraInfo);
                        }
                    } else {
                        if (CameraLog.isEnabled()) {
                            CameraLog.debug(TAG, "not support Ext Camera.");
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (CameraLog.isEnabled()) {
                CameraLog.printStackTrace(TAG, e);
            }
            onCameraError("FAILED_TO_GET_CAMERA_INFO");
        }
    }

    /**
     * Shared failure path for an open: closes any half-opened device, releases cameraOpenLock so
     * later opens are not blocked, then reports the open failure and a camera error with the same
     * code.
     */
    final void handleOpenFailed(@NonNull String error){
        if (CameraLog.isEnabled()) {
            CameraLog.warn(TAG, "Failed to open camera.");
        }
        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cameraOpenLock.open();
        callbackOnCameraOpenFailed(error);
        onCameraError(error);
    }

    /**
     * Re-submits captureRequest on the camera executor so current holder values take effect; a
     * failure is only logged with the action name, and the caller has already moved on.
     */
    private void startRepeatingRequest(final String action){
        cameraExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    captureSession.setRepeating(1, captureRequest);

                } catch (Exception e) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.error(TAG, "setRepeatingRequest Exception In Action : " + action);
                        CameraLog.printStackTrace(TAG, e);
                    }
                }
            }
        });
    }

    /**
     * The scan result is moved onto the camera handler. The pending flag is always cleared there;
     * the caller's callback runs only if the camera is still open and is then dropped, so one scan
     * reports once.
     */
    private AfScanCommand.AfScanCallback captureCallback = new AfScanCommand.AfScanCallback() {
        @Override
        public void onResult(final boolean success) {
            Handler handler = getCameraHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        autoFocusPending = false;
                        if (autoFocusCallback != null && cameraDevice != null && getCameraHandler() != null) {
                            autoFocusCallback.onComplete(success);
                        }
                        autoFocusCallback = null;
                    }
                });
            }
        }
    };

    /**
     * Before and after notifications are re-posted to the camera thread; a failed capture reports
     * the failure first and then the after-capture callback.
     */
    private PictureCapture.Callback pictureCallback = new PictureCapture.Callback() {
        @Override
        public void onCaptureStarted() {
        }

        @Override
        public void onBeforeCapture() {
            runOnCameraThread(new Runnable() {
                @Override
                public void run() {
                    callbackBeforeTakePicture();
                }
            });
        }

        @Override
        public void onAfterCapture(boolean success) {
            runOnCameraThread(new Runnable() {
                @Override
                public void run() {
                    if (!success) {
                        callbackTakePictureFailed();
                    }
                    callbackAfterTakePicture();
                }
            });
        }
    };

    private FocusController focusExposureInterface = new FocusController() {
        @Override
        public boolean updateFocusAndExposureParameters(boolean continuousPicture, boolean forFocus, List<MTCamera.FocusArea> focusAreas,
                                                        boolean forExposure, List<MTCamera.FocusArea> exposureAreas,
                                                        boolean forFocusMode, String focusMode) {
            // Regions are written only when the camera reports AF or AE region support; a null or
            // empty list clears them to null.
            if (forFocus && getOpenedCameraInfo().hasAfRegions()) {
                MeteringRectangle[] af = toMeteringRectangles(focusAreas);
                focusAreaHolder.set(af);
            }

            if (forExposure && getOpenedCameraInfo().hasAeRegions()) {
                MeteringRectangle[] ae = toMeteringRectangles(exposureAreas);
                exposureAreaHolder.set(ae);
            }

            if (forFocusMode) {
                focusModeHolder.set(focusMode);
            }

            // The request is re-submitted only when continuousPicture is false; otherwise the new
            // holder values wait for the next submit.
            if (!continuousPicture) {
                startRepeatingRequest("resetFocusAndMetering");
            }
            return true;
        }

        // With no focus mode or a fixed one, success is reported at once and the request is
        // re-submitted. Otherwise the callback is kept, the pending flag set and the AF scheduler
        // started, and the result arrives through captureCallback.
        @Override
        public void autoFocus(FocusController.AutoFocusCallback callback) {
            String currentFocusMode = focusModeHolder.get();
            boolean canFocus = currentFocusMode != null && !"fixed".equals(currentFocusMode);

            if (!canFocus) {
                callback.onComplete(true);
                startRepeatingRequest("autoFocus");
                return;
            }

            autoFocusPending = true;
            autoFocusCallback = callback;
            // Needs a started preview, since autoFocusHelper is only created in onConfigured.
            autoFocusHelper.start();
        }

        @Override
        public void cancelAutoFocus() {
        }

        @Override
        public CameraController.AutoFocusListener getAutoFocusListener() {
            return BaseCameraImpl2.this;
        }

        @Override
        public void onTriggerAutoFocusError() {
            onCameraError("TRIGGER_AUTO_FOCUS_ERROR");
        }

        // Each area becomes a MeteringRectangle with the same rect and weight, in order; null or
        // empty input gives null so the holder clears.
        private MeteringRectangle[] toMeteringRectangles(List<MTCamera.FocusArea> areas) {
            if (areas == null || areas.isEmpty()) {
                return null;
            }

            MeteringRectangle[] rects = new MeteringRectangle[areas.size()];
            int index = 0;
            for (MTCamera.FocusArea area : areas) {
                rects[index] = new MeteringRectangle(area.rect, area.weight);
                index++;
            }
            return rects;
        }
    };

    /**
     * Setters check the camera is open and leave a field null or -1 for values that are
     * unsupported or equal to the current one, so apply skips them. apply pushes collected values
     * into the holders, re-submits the preview request, then records them on the camera info and
     * fires callbacks.
     */
    public class ParameterBuilder implements CameraController.ParameterEditor {
        private String flashMode = null;
        private String focusMode = null;
        private MTCamera.PreviewSize previewSize = null;
        private MTCamera.PictureSize pictureSize = null;
        /**
         * -1 means no zoom requested, so a request of exactly -1 counts as unset.
         */
        private float zoomValue = -1f;
        private int[] previewFps = null;
        private Integer exposureValue = null;
        private Boolean oisEnabled = null;
        private Boolean videoStabilization = null;
        private int[] fpsRange = null;
        private int beautyLevel = -1;
        /**
         * Tells apply whether to fire the flash-mode-changed callback; setFlashMode always asks
         * for it.
         */
        private boolean notifyFlashChange;

        private ParameterBuilder() {
        }

        @Override
        public CameraController.ParameterEditor setPreviewSize(MTCamera.PreviewSize previewSize) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setPreviewSize : " + previewSize);
            }
            if (null == previewSize) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Preview size must not be null on set preview size.");
                }
                return this;
            }
            if (cameraDevice == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "You must open camera before set preview size.");
                }
                return this;
            }
            // An equal size leaves the field null, so asking again for the current 1920x1080
            // changes nothing and fires no callback.
            MTCamera.CameraSize currentSize = getOpenedCameraInfo().getCurrentPreviewSize();
            if (null == currentSize || !currentSize.equals(previewSize)) {
                this.previewSize = previewSize;
            }
            return this;
        }

        @Override
        public CameraController.ParameterEditor setPictureSize(MTCamera.PictureSize pictureSize) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setPictureSize : " + pictureSize);
            }

            if (cameraDevice == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "You must open camera before set picture size.");
                }
                return this;
            }
            if (null == pictureSize) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Picture size must not be null.");
                }
                return this;
            }
            // Same rule as preview size: only a size different from the current one is kept.
            MTCamera.CameraSize currentSize = getOpenedCameraInfo().getCurrentPictureSize();
            if (null == currentSize || !currentSize.equals(pictureSize)) {
                this.pictureSize = pictureSize;
            }
            return this;
        }

        @Override
        public CameraController.ParameterEditor setFlashMode(String flashMode) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setFlashMode : " + flashMode);
            }
            applyFlashModeIfSupported(flashMode, true);
            return this;
        }

        /**
         * Unsupported modes are dropped with a warning, and a mode equal to the current one is
         * also dropped, so no change callback fires.
         */
        private CameraController.ParameterEditor applyFlashModeIfSupported(String flashMode, boolean notify) {
            if (cameraDevice == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "You must open camera before set flash mode.");
                }
                return this;
            }
            boolean isFlashModeSupported = CameraUtils.isSupported(flashMode,
                    getOpenedCameraInfo().getSupportedFlashModes());
            if (!isFlashModeSupported) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "Flash mode [" + flashMode + "] is not supported.");
                }
                return this;
            }
            String currentFlashMode = getOpenedCameraInfo().getCurrentFlashMode();
            if (null == currentFlashMode || !currentFlashMode.equals(flashMode)) {
                this.flashMode = flashMode;
                this.notifyFlashChange = notify;
            }
            return this;
        }

        @Override
        public CameraController.ParameterEditor setFocusMode(String focusMode) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setFocusMode : " + focusMode);
            }

            if (cameraDevice == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "You must open camera before set focus mode.");
                }
                return this;
            }
            boolean isFocusModeSupported = CameraUtils.isSupported(
                    focusMode, getOpenedCameraInfo().getSupportedFocusModes());
            if (!isFocusModeSupported) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "Focus mode [" + focusMode + "] is not supported.");
                }
                return this;
            }

            String currentFocusMode = getOpenedCameraInfo().getCurrentFocusMode();
            if (null == currentFocusMode || !currentFocusMode.equals(focusMode)) {
                this.focusMode = focusMode;
            }
            return this;
        }

        @Override
        public CameraController.ParameterEditor setZoom(float zoom) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setZoom : " + zoom);
            }

            if (cameraDevice == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "You must open camera before set zoom.");
                }
                return this;
            }

            // Stored without a range check; it reaches the device through ZoomController.setZoom
            // in updateParameters or at the next preview start.
            this.zoomValue = zoom;
            return this;
        }

        @Override
        public CameraController.ParameterEditor setPreviewFps(int[] previewFps) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setPreviewFps : ");
            }
            if (cameraDevice == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "You must open camera before setPreviewFps.");
                }
                return this;
            }
            // Stored as given; only a two-element array is applied to the request, and apply just
            // logs a shorter one.
            this.previewFps = previewFps;
            return this;
        }

        @Override
        public CameraController.ParameterEditor setExposure(int exposure) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setExposure : " + exposure);
            }

            if (cameraDevice == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "You must open camera before set Exposure value.");
                }
                return this;
            }

            // Kept only when compensation is supported and the value lies in the inclusive min to
            // max range; with a range of -4 to 4, 4 is kept and 5 is dropped without a warning.
            if (getOpenedCameraInfo().isExposureCompensationSupported() &&
                    exposure <= getOpenedCameraInfo().getMaxExposure() &&
                    exposure >= getOpenedCameraInfo().getMinExposure()) {
                this.exposureValue = exposure;
            }
            return this;
        }

        @Override
        public CameraController.ParameterEditor setMeiosOisEnabled(boolean enable) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setMeiosOisEnabled : " + enable);
            }

            if (cameraDevice == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "You must open camera before setMeiosOisEnabled.");
                }
                return this;
            }
            // Only on devices whose manufacturer string matches the checked name, ignoring case;
            // elsewhere the call does nothing.
            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER)) {
                return this;
            }
            // Stored only when the opened camera is not back-facing.
            if (!"BACK_FACING".equals(getOpenedCameraInfo().getFacing())) {
                oisEnabled = enable;
            }
            return this;
        }

        @Override
        public CameraController.ParameterEditor setMeiosBeautyLevel(int level) {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "setMeiosBeautyLevel : " + level);
            }

            if (cameraDevice == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "You must open camera before setMeiosBeautyLevel.");
                }
                return this;
            }

            if (!"Meitu".equalsIgnoreCase(Build.MANUFACTURER)) {
                return this;
            }

            // Negative levels are ignored, leaving the -1 default.
            if (level < 0) {
                return this;
            }

            this.beautyLevel = level;
            return this;
        }

        /**
         * Accepted for the interface; the value is not used in this implementation.
         */
        @Override
        public CameraController.ParameterEditor setZsl(Boolean enabled) {
            return this;
        }

        /**
         * Accepted for the interface; the value is not used in this implementation.
         */
        @Override
        public CameraController.ParameterEditor setZsd(Boolean enabled) {
            return this;
        }

        /**
         * Runs updateParameters, then on success records each set value on the camera info and
         * fires its callback. On failure it logs each value and reports
         * INIT_CAMERA_PARAMETERS_ERROR. updateParameters returns true even with no session, so
         * values recorded then are restored by the next startPreview.
         */
        @Override
        public boolean apply() {
            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "apply");
            }

            boolean success = updateParameters();

            CameraInfoImpl2 cameraInfo = getOpenedCameraInfo();
            if (!success && CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "apply but success is false.");
            }
            if (null == cameraInfo && CameraLog.isEnabled()) {
                CameraLog.warn(TAG, "apply but camerainfo is null.");
            }

            // The record on the camera info is what lets startPreview restore flash, focus mode,
            // zoom and exposure into a new session.
            if (success && cameraInfo != null) {
                if (flashMode != null) {
                    cameraInfo.currentFlashMode = flashMode;
                    if (notifyFlashChange) {
                        callbackOnFlashModeChanged(flashMode);
                    }

                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set flash mode: " + flashMode);
                    }
                }
                if (focusMode != null) {
                    cameraInfo.currentFocusMode = focusMode;
                    callbackOnFocusModeChanged(focusMode);

                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set focus mode: " + focusMode);
                    }
                }
                if (null != previewSize) {
                    cameraInfo.previewSize = previewSize;
                    // A new preview size reaches the surfaces only at the next startPreview,
                    // through updateSurfaceSize.
                    checkCameraPrepared();
                    callbackOnPreviewSizeChanged(previewSize);

                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set preview size: " + previewSize);
                    }
                }
                if (null != pictureSize) {
                    // The picture size takes effect when startPreview next builds the JPEG reader.
                    cameraInfo.pictureSize = pictureSize;
                    callbackOnPictureSizeChanged(pictureSize);

                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set picture size: " + pictureSize);
                    }
                }
                if (zoomValue != -1f) {
                    cameraInfo.currentZoom = zoomValue;

                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set zoom value: " + zoomValue);
                    }
                }
                // Fps is only logged here; updateParameters has already applied the range to the
                // request.
                if (previewFps != null) {
                    if (previewFps.length > 1) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.debug(TAG, "Set preview fps: " + previewFps[0] + "-" + previewFps[1]);
                        }
                    } else {
                        if (CameraLog.isEnabled()) {
                            CameraLog.debug(TAG, "Set preview fps error params.");
                        }
                    }
                }
                if (null != exposureValue) {
                    // Exposure is kept in the previewFormat field, which onConfigured reads back
                    // into the exposure holder.
                    cameraInfo.previewFormat = exposureValue;

                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set exposure value: " + exposureValue);
                    }
                }
                if (videoStabilization != null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.debug(TAG, "Set video stabilization: " + videoStabilization);
                    }

                }

            } else {
                if (flashMode != null && CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to set flash mode: " + flashMode);
                }
                if (focusMode != null && CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to set focus mode: " + focusMode);
                }
                if (previewSize != null && CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to set preview size: " + previewSize);
                }
                if (pictureSize != null && CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to set picture size: " + pictureSize);
                }
                if (zoomValue != -1f && CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to set zoom value: " + zoomValue);
                }
                if (null != exposureValue && CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed to set exposure value: " + exposureValue);
                }
                if (null != videoStabilization && CameraLog.isEnabled()) {
                    CameraLog.error(TAG, "Failed Set video stabilization: " + videoStabilization);
                }

                onCameraError("INIT_CAMERA_PARAMETERS_ERROR");
            }

            return success;
        }

        /**
         * Pushes collected values into the shared holders, the zoom controller and the preview
         * request, then queues one re-submit on the camera executor. Without a device, session or
         * request it returns true at once and touches nothing, so apply still records the values
         * for the next preview.
         */
        private boolean updateParameters() {

            if (CameraLog.isEnabled()) {
                CameraLog.debug(TAG, "updateParameters");
            }

            if (cameraDevice == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "updateParameters but Device is Null.");                }
                return true;
            }

            if (captureSession == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "updateParameters but Session is Null.");
                }
                return true;
            }

            if (captureRequest == null) {
                if (CameraLog.isEnabled()) {
                    CameraLog.warn(TAG, "updateParameters but Request is Null.");
                }
                return true;
            }

            if (flashMode != null) {
                flashModeHolder.set(flashMode);
            }

            if (focusMode != null) {
                focusModeHolder.set(focusMode);
            }

            // zoomController exists only once a preview has started; before that, apply's record
            // on the camera info is the only place the zoom is kept.
            if (zoomValue != -1f) {
                if (zoomController != null) {
                    zoomController.setZoom(zoomValue);
                }
            }

            if (previewFps != null) {
                applyFpsRange(previewFps, captureRequest);
            }
            if (exposureValue != null) {
                exposureHolder.set(exposureValue);
            }
            if (null != fpsRange) {
                int len = fpsRange.length;
            }
            if (null != videoStabilization) {
                applyVideoStabilization(videoStabilization, captureRequest);
            }
            // A single re-submit carries every change made above.
            startRepeatingRequest("updateParameters");
            return true;
        }
    }

    /**
     * Delayed reopen scheduled by OpenCameraTask after a camera access error; it does nothing if
     * the camera was stopped meanwhile, and it uses the untimed openCamera, so it does not wait on
     * cameraOpenLock.
     */
    class RetryOpenTask implements Runnable {
        private String cameraId;

        public RetryOpenTask(String cameraId) {
            this.cameraId = cameraId;
        }

        @Override
        public void run() {
            CameraLog.debug(TAG, "retry open camera " + stopped);
            if (!stopped) {
                openCamera(cameraId);
            }
        }
    }
}
