/*
 * Runs one camera session on top of a StateCamera. It opens the camera that the camera helper
 * picks, pushes picture size, preview size, flash, focus and related parameters into it, and
 * answers the base camera's callbacks by starting, restarting or reopening the preview. Multi-step
 * operations (switching camera, changing aspect ratio or preview size, swapping the base
 * controller) are spread across the stop, close, release and open callbacks. Atomic flags record
 * which operation is running so that each callback can choose the next step. A main-looper handler
 * carries cover and layout updates and a delayed check for a preview that delivers no frames,
 * while NodesServer nodes receive layouts, recording sessions, rects and focus requests.
 */
package com.renvozo.library.camera;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;
import androidx.annotation.XmlRes;
import androidx.core.content.ContextCompat;

import app.callback.CallbackListener;
import app.camera.listener.CameraLayoutProvider;
import app.camera.listener.CameraPictureCallback;
import app.player.base.Feature;
import app.player.base.NodesServer;
import camera.focus.FocusTarget;
import com.renvozo.library.camera.basecamera.CameraController;
import com.renvozo.library.camera.basecamera.StateCamera;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.library.camera.util.CameraInfoCache;
import com.renvozo.library.camera.util.CameraLog;
import com.renvozo.library.camera.util.CameraSoundHelper;
import com.renvozo.library.camera.util.CameraUtils;
import com.renvozo.library.camera.util.OrientationUpdater;
import com.renvozo.library.camera.util.PictureHelper;
import account.security.SecurityProgramParser;
import recording.AlternateRecordingSession;
import recording.RecordingSession;
import device.DeviceCapability;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera front end over StateCamera. It coordinates opening, preview params, aspect-ratio
 * changes, camera switching and base-camera changes through the atomic flags below, which
 * isCameraBusy reads together.
 */
public class MTCameraImpl extends CameraBase {

    private static final String TAG = "MTCameraImpl";
    /**
     * The only message the CameraHandler acts on; stopAndCloseCamera and onCameraClosed cancel it
     * by passing the literal 0 to removeMessages.
     */
    private static final int MT_CAMERA_MSG_CHECK_PERMISSION = 0;
    /**
     * Fallback focus modes in order of preference. The first one that the opened camera lists as
     * supported is used whenever the requested mode is null or unsupported.
     */
    private static final String[] FOCUS_MODES = new String[]{
            "continuous-picture",
            "auto",
            "fixed",
    };
    /**
     * XML list of security programs used after a camera failure; when it is 0, getSecurityPrograms
     * loads the library's default resource instead.
     */
    @XmlRes
    private int securityProgramsResId;
    private boolean fullScreenPreview = false;
    /**
     * When true, onCreateCamera sets the window brightness to 0.7 on the 0 to 1 scale of
     * WindowManager.LayoutParams.
     */
    private boolean highlightScreen;
    protected NodesServer mNodesServer;
    @Nullable
    private CallbackListener cameraCallback;
    private CameraSettings cameraContext;
    @Nullable
    private MTCamera.CameraConfig cameraInfo;
    private MTCameraLayout cameraLayout;
    private StateCamera baseCameraManager;
    @Nullable
    private SurfaceHolder surfaceHolder;
    @Nullable
    private SurfaceTexture surfaceTexture;
    /**
     * Set by openPreviewFrameCallback under frameLock. If the delayed permission check is also
     * pending, disablePreviewFrameIfPossible clears both flags and keeps the frame listener
     * registered.
     */
    private volatile boolean previewFrameCallbackOpen;
    /**
     * Raised by scheduleCameraPermissionCheck after the first preview of an open; read and cleared
     * together with previewFrameCallbackOpen.
     */
    private volatile boolean previewCallbackPending;
    private OrientationUpdater orientationUpdater;
    private CameraController baseCamera;
    private PreviewController previewController;
    private MTCamera.CameraHelper cameraHelper;
    private MTCamera.PreviewParams previewParams = new MTCamera.PreviewParams();
    private RecordingSession recordingSession;
    private List<MTCamera.SecurityProgram> securityPrograms = new ArrayList<>();
    private CameraHandler mainHandler;
    /**
     * Device orientation sampled when takeJpegPicture runs, so the picture carries the orientation
     * of the shutter moment rather than of its arrival.
     */
    private int captureOrientation;
    /**
     * Set by every onPreviewFrame and cleared in beforeCameraStartPreview. The delayed permission
     * check reads it to see whether the current preview delivered any frame.
     */
    private final AtomicBoolean previewFrameReceived = new AtomicBoolean(false);
    private final AtomicBoolean cameraPermissionGranted = new AtomicBoolean(false);
    private final AtomicBoolean switchingCamera = new AtomicBoolean(false);
    private final AtomicBoolean changingBaseCamera = new AtomicBoolean(false);
    private final AtomicBoolean changingAspectRatio = new AtomicBoolean(false);
    private final AtomicBoolean changingPreviewParams = new AtomicBoolean(false); // 正在改变PreviewParams(AspectRatio、PreviewSize、PictureSize)
    /**
     * One-shot gate: only the first dispatched frame after a stop posts onFirstFrameAvailable;
     * onCameraStopped re-arms it.
     */
    private final AtomicBoolean canDispatchFrame = new AtomicBoolean(true);
    /**
     * Master switch checked before the one-shot gate. onCameraOpened turns it off, so after an
     * open the first-frame path needs setFrameDispatchEnabled(true) or dispatchFirstFrame.
     */
    private final AtomicBoolean frameDispatchEnabled = new AtomicBoolean(true);
    /**
     * False from each open or preview start until the task posted by finishAspectRatioSwitch sets
     * it. Because isCameraBusy reports busy while it is false, most public operations are refused
     * until then.
     */
    private final AtomicBoolean firstFrameAvailable = new AtomicBoolean(false);
    /**
     * Raised by setPreviewSize2 and cleared once the new size is applied, either directly or in
     * afterCameraStartPreview.
     */
    private final AtomicBoolean previewSizeChanging = new AtomicBoolean(false);
    /**
     * Cleared only by pauseCamera. While it is false, callbackOnShowPreviewCover shows no cover;
     * stop, release and resume each set it back to true.
     */
    private final AtomicBoolean resumed = new AtomicBoolean(true);
    private MTCamera.AspectRatio realAspectRatio;  // 当前的真实比例 AspectRatios.FULL_SCREEN可能全面屏小于full时 需要用实际的比例
    private boolean previewCoverEnabled = true;
    /**
     * Set when onCreate has already started an open, so that onStartCamera does not open a second
     * time. An open error, stopAndCloseCamera or a release clears it.
     */
    private boolean cameraOpenPending = false;
    // Set when the camera is opened, cleared once the preview has started
    private boolean previewFrameEnabled;
    /**
     * Visible preview rect from onPreviewAreaChanged. calcNearestRealAspectRatio measures it when
     * no camera layout exists.
     */
    private Rect previewRect = new Rect();
    /**
     * Preview area from onPreviewAreaChanged; onJpegPictureTaken copies it, possibly transposed,
     * into the picture's rect.
     */
    private RectF previewRectF = new RectF();
    @Nullable
    private MTCamera.PreviewSize pendingPreviewSize;
    /**
     * Own open flag, set in onCameraOpened and cleared in onCameraReleased. isCameraOpened and the
     * facing checks require both this and the base camera's state.
     */
    private boolean cameraOpened;
    /**
     * Copied from takeJpegPicture's sourceIsForwardCamera; restartPreviewIfNeeded uses it to
     * decide whether to start preview again.
     */
    private boolean restartPreview;

    /**
     * Passed to the base camera as the activity orientation on every open. onJpegPictureTaken adds
     * 90 degrees to the picture rotation whenever this is not 1.
     */
    private int displayOrientation = 1; // Camera view display orientation
    /**
     * Guards openPreviewFrameCallback and disablePreviewFrameIfPossible, so registering and
     * removing the frame listener never interleave.
     */
    private final Object frameLock = new Object();
    /**
     * Camera id to open when the current camera has been released, either for a switch or for a
     * same-camera reopen after an aspect change. It is reset to null before each new choice.
     */
    private String otherCameraId;
    /**
     * Read once at construction. When true, an aspect change that alters picture or preview size
     * closes and reopens the camera instead of only restarting the preview.
     */
    private final boolean supportsSingleCameraSwitch;

    /**
     * cameraContext has to be assigned before the OrientationUpdater is built, because that
     * constructor reads its context; the handler and preview controller both take this instance.
     */
    public MTCameraImpl(StateCamera baseCamera, MTCamera.CameraParams cameraParams) {
        super(baseCamera);
        this.supportsSingleCameraSwitch = DeviceCapability.isSingleCameraSwitchSupported();
        this.cameraContext = cameraParams.cameraContext;
        this.mNodesServer = cameraParams.nodesServer;
        this.baseCameraManager = baseCamera;
        this.cameraHelper = cameraParams.cameraHelper;
        orientationUpdater = new OrientationUpdater(cameraContext.getContext(), new OrientationListener());
        mainHandler = new CameraHandler(this);
        securityProgramsResId = cameraParams.securityProgramsResId;
        highlightScreen = cameraParams.highlightScreen;
        previewCoverEnabled = cameraParams.previewCoverEnabled;
        fullScreenPreview = cameraParams.fullScreenPreview;
        previewController = new PreviewController(this);
    }

    /**
     * Runs from afterCameraStartPreview once the new controller previews. Nulling baseCamera stops
     * a later onCameraReleased from taking the change-base-camera branch a second time.
     */
    private void finishChangeBaseCamera() {
        changingBaseCamera.set(false);
        baseCamera = null;
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "Change base camera success.");
            CameraLog.d(TAG, "----------------------- Change Base Camera Finish ------------------------");
        }
    }

    /**
     * Returns false when no context is available, so opening is skipped instead of failing on a
     * null context.
     */
    private boolean hasCameraPermission() {
        Context context = cameraContext.getContext();
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Uses the first listener node that is a CameraLayoutProvider to build the layout around the
     * surface view. Later providers are ignored, and the result is null when there is none.
     */
    private MTCameraLayout createCameraLayout(MTSurfaceView surfaceView) {
        ArrayList<CallbackListener> listenerNodes = mNodesServer.getListenerNodes();
        for (int i = 0; i < listenerNodes.size(); i++) {
            if (listenerNodes.get(i) instanceof CameraLayoutProvider) {
                return ((CameraLayoutProvider) listenerNodes.get(i)).createCameraLayout(surfaceView);
            }
        }
        return null;
    }

    /**
     * Only logs an error when the two ratios differ by more than 0.05. For example, picture
     * 4000x3000 gives 1.333 and preview 1920x1080 gives 1.778; the difference of 0.444 is logged,
     * and nothing is changed.
     */
    @WorkerThread
    private void checkPictureAndPreviewRatio(MTCamera.CameraConfig cameraInfo) {
        if (cameraInfo != null) {
            MTCamera.CameraSize pictureSize = cameraInfo.getCurrentPictureSize();
            MTCamera.CameraSize previewSize = cameraInfo.getCurrentPreviewSize();
            if (pictureSize != null && previewSize != null) {
                float srcRatio = (float) pictureSize.width / pictureSize.height;
                float destRatio = (float) previewSize.width / previewSize.height;
                float fabs = Math.abs(srcRatio - destRatio);
                if (fabs > 0.05f) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.e(TAG, "Picture size ratio [" + pictureSize + ", " + srcRatio + "] must equal to preview size ratio [" + previewSize + ", " + destRatio + "].");
                    }
                }
            }
        }
    }

    /**
     * Flag handling: when the ratio really changes, changingPreviewParams stays set until
     * finishAspectRatioSwitch clears it. For an unchanged ratio or a null ratio it is cleared
     * here. An unchanged ratio is still written to the camera config, because margins or other
     * fields may have changed.
     */
    private void onPreviewParamsChanged(MTCamera.PreviewParams newPreviewParams, MTCamera.PreviewParams oldPreviewParams) {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "On preview params changed:\nNewParams: " + newPreviewParams + "\nOldParams: " + oldPreviewParams);
        }
        if (oldPreviewParams.aspectRatio != null && newPreviewParams.aspectRatio != null) {
            if (isAspectRatioChanged(oldPreviewParams.aspectRatio, newPreviewParams.aspectRatio)) {
                if (CameraLog.isEnabled()) {
                    CameraLog.d(TAG, "Aspect ratio changed from " + oldPreviewParams.aspectRatio + " to " + newPreviewParams.aspectRatio);
                }
                switchAspectRatio(newPreviewParams.aspectRatio, oldPreviewParams.aspectRatio);
            } else {
                applyCurrentAspectRatio();
                if (previewController.isCoverUpdateRequired(previewParams)) {
                    updateCoverView();
                }

                if (CameraLog.isEnabled()) {
                    CameraLog.d(TAG, "Aspect ratio no changed.");
                }
                changingPreviewParams.set(false);
            }
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.w(TAG, "old or new aspectRatio is null ");
            }
            changingPreviewParams.set(false);
        }
    }

    /**
     * 获取真实屏幕比例，FULL_SCREEN时会出现无法获取真实屏幕比例，这里需要特殊处理
     * FULL_SCREEN时的真实比例在calcNearestRealAspectRatio方法中计算
     */
    private MTCamera.AspectRatio getRealAspectRatio() {
        return realAspectRatio;
    }

    /**
     * Skips both updates unless an activity and an opened camera config exist. The orientation
     * comes from the camera config and the rotation from the activity's display.
     */
    private void updateDisplayOrientation() {
        Activity activity = cameraContext.getActivity();
        MTCamera.CameraConfig cameraInfo = this.cameraInfo;
        if (activity != null && cameraInfo != null) {
            int orientation = CameraUtils.getDisplayOrientation(cameraInfo);
            baseCameraManager.setDisplayOrientation(orientation);
            int rotation = CameraUtils.getDisplayRotation(cameraContext.getActivity());
            baseCameraManager.setDisplayRotation(rotation);
        }
    }

    private int getBeautyLevel() {
        return cameraHelper.getBeautyLevelValue();
    }

    /**
     * Offers the session to every CameraPictureCallback node. onDestroyCamera passes null so that
     * nodes drop the session they hold.
     */
    private void dispatchRecordingSession(RecordingSession recordingSession) {
        ArrayList<CallbackListener> listenerNodes = mNodesServer.getListenerNodes();
        for (int i = 0; i < listenerNodes.size(); i++) {
            if (listenerNodes.get(i) instanceof CameraPictureCallback) {
                ((CameraPictureCallback) listenerNodes.get(i)).onDataProcessed(recordingSession);
            }
        }
    }

    private boolean isOisEnabled() {
        return cameraHelper.isOisEnabledValue();
    }

    /**
     * The local copy of the controller is what the registration task uses, so listeners attach to
     * this controller even if finishChangeBaseCamera later clears the field. With open=true the
     * default camera is opened and the FocusTarget frame nodes get the new controller's focus
     * interface.
     */
    private void startBaseCamera(boolean open) {
        final CameraController controller = baseCamera;
        baseCameraManager.changeCamera(controller, new Runnable() {
            @Override
            public void run() {
                controller.addOnCameraErrorListener(MTCameraImpl.this);
                controller.addOnTakeJpegPictureListener(MTCameraImpl.this);
                controller.addOnCameraStateChangedListener(MTCameraImpl.this);
                controller.addOnAutoFocusListener(MTCameraImpl.this);
                controller.addOnShutterListener(MTCameraImpl.this);
            }
        });
        if (open) {
            String defaultCameraId = getDefaultCameraId();
            baseCameraManager.openCamera(defaultCameraId, 5000L);

            ArrayList<Feature> frameNodes = mNodesServer.getFrameNodes();
            for (int i = 0; i < frameNodes.size(); i++) {
                if (frameNodes.get(i) instanceof FocusTarget) {
                    ((FocusTarget) frameNodes.get(i)).registerCallback(baseCamera.getFocusExposureInterface());
                }
            }
        }
    }

    /**
     * The caller's object is stored as given, without a copy, and the old values are kept as a
     * copy for comparison. A null or equal argument clears changingPreviewParams and returns
     * false, so setPreviewParams never leaves the flag stuck.
     */
    private boolean applyPreviewParams(MTCamera.PreviewParams previewParams) {
        if (previewParams != null && !this.previewParams.equals(previewParams)) {
            MTCamera.PreviewParams oldPreviewParams = this.previewParams.copy();
            this.previewParams = previewParams;
            onPreviewParamsChanged(previewParams, oldPreviewParams);
            return true;
        } else {
            changingPreviewParams.set(false);
        }
        return false;
    }

    /**
     * Falls back to 640x480 when the helper finds no preview size for the picture size.
     * isPreviewSizeChanged uses the same fallback, so both agree on the required size.
     */
    @Nullable
    private MTCamera.PreviewSize calcPreviewSize(final MTCamera.PictureSize pictureSize) {
        final MTCamera.PreviewSize result = cameraHelper.calcPreviewSize(cameraInfo, pictureSize);
        return result == null ? new MTCamera.PreviewSize(640, 480) : result;
    }

    private void setRealAspectRatio(final MTCamera.AspectRatio realAspectRatio) {
        this.realAspectRatio = realAspectRatio;
    }

    /**
     * FULL_SCREEN on either side is replaced by the computed real ratio when one is known. For
     * example, old FULL_SCREEN that resolved to RATIO_16_9 and new RATIO_16_9 count as unchanged,
     * and a null new ratio always counts as unchanged.
     */
    private boolean isAspectRatioChanged(MTCamera.AspectRatio oldAspectRatio, MTCamera.AspectRatio newAspectRatio) {
        // AspectRatios.FULL_SCREEN可能全面屏小于full时 需要用实际的比例
        if (oldAspectRatio == MTCamera.AspectRatios.FULL_SCREEN) {
            calcNearestRealAspectRatio(oldAspectRatio);
            oldAspectRatio = getRealAspectRatio() != null ? getRealAspectRatio() : oldAspectRatio;
        }
        if (newAspectRatio == MTCamera.AspectRatios.FULL_SCREEN) {
            calcNearestRealAspectRatio(newAspectRatio);
            newAspectRatio = getRealAspectRatio() != null ? getRealAspectRatio() : newAspectRatio;
        }

        boolean isChanged = false;
        if (newAspectRatio != null && !newAspectRatio.equals(oldAspectRatio)) {
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * 兼容SDK比例小于全面屏，当需要全屏时 根据已设置的预览界面的rect 计算比例
     */
    private void calcNearestRealAspectRatio(@NonNull MTCamera.AspectRatio mAspectRatio) {
        // Only computes while no real ratio is stored. Nothing in this class clears
        // realAspectRatio, so the first result persists and later calls do nothing. The layout
        // size is preferred over previewRect when a layout exists.
        if (mAspectRatio == MTCamera.AspectRatios.FULL_SCREEN && getRealAspectRatio() == null) { //全面屏时 并且未计算
            if (previewRect != null && previewRect.width() > 0) {
                CameraLog.d(TAG, "afterAspectRatioChanged,AspectRatio is full screen,calc nearest real ratio");
                float noFullRatio;
                if (null == cameraLayout) {
                    noFullRatio = 1.0f * previewRect.height() / previewRect.width();
                } else {
                    noFullRatio = 1.0f * cameraLayout.getHeight() / cameraLayout.getWidth();
                }
                MTCamera.AspectRatio realAspectRatio = null;
                if (noFullRatio == MTCamera.AspectRatios.RATIO_4_3.getRatio()) {
                    realAspectRatio = MTCamera.AspectRatios.RATIO_4_3;
                } else if (noFullRatio == MTCamera.AspectRatios.RATIO_16_9.getRatio()) {
                    realAspectRatio = MTCamera.AspectRatios.RATIO_16_9;
                }
                // Exact float matches are tried first; otherwise the closest ratio in
                // ASPECT_RATIOS wins. For example, a 1080x2340 area gives 2340/1080 ≈ 2.1667, and
                // the entry whose getRatio is nearest to that is chosen.
                if (realAspectRatio == null) {
                    float result = Float.MAX_VALUE;
                    for (MTCamera.AspectRatio aspectRatio : MTCamera.ASPECT_RATIOS) {     // 找最接近屏幕的比例
                        if (Math.abs(aspectRatio.getRatio() - noFullRatio) < result) {
                            realAspectRatio = aspectRatio;
                            result = Math.abs(aspectRatio.getRatio() - noFullRatio);
                        }
                    }
                }
                if (CameraLog.isEnabled()) {
                    CameraLog.d(TAG, "calc nearest real ratio is " + realAspectRatio);
                }
                setRealAspectRatio(realAspectRatio);
            }
        }
    }

    private Boolean getZslValue() {
        return cameraHelper.getZslEnabled();
    }

    private Boolean getZsdValue() {
        return null;
    }

    private int[] getPreviewFps() {
        return cameraHelper.getPreviewFpsRange();
    }

    /**
     * Resolves a copy, so the stored params stay untouched until applyPreviewParams compares them
     * and reports a change. It does nothing while no camera is open.
     */
    private void initPreviewParams() {
        if (isCameraOpened()) {
            MTCamera.PreviewParams previewParams = cameraHelper.resolvePreviewParams(this.previewParams.copy());
            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "Initialize preview params: " + previewParams);
            }
            applyPreviewParams(previewParams);
        }
    }

    /**
     * Marshals the cover display onto the main thread; it does nothing when no layout is attached
     * by the time it runs.
     */
    private void updateCoverView() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "updateCoverView is called and waite to run");
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cameraLayout != null) {
                    cameraLayout.showCoverView(true);
                    if (CameraLog.isEnabled()) {
                        CameraLog.d(TAG, "updateCoverView is already run");
                    }
                }
            }
        });
    }

    /**
     * Reads the current preview size when the task runs on the main thread, not when it is
     * scheduled, so a size applied in between is the one used.
     */
    private void updateSurfaceViewLayout() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "updateSurfaceViewLayout is called and waite to run");
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cameraInfo != null && cameraLayout != null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.d(TAG, "Update surface rect.");
                    }
                    previewController.updatePreviewSize(cameraInfo.getCurrentPreviewSize());
                    cameraLayout.updateSurfaceLayout();
                    if (CameraLog.isEnabled()) {
                        CameraLog.d(TAG, "updateSurfaceViewLayout is already run");
                    }
                }
            }
        });
    }

    /**
     * Compares the helper's required picture size with the one in use; a null requirement counts
     * as unchanged.
     */
    private boolean isPictureSizeChanged() {
        assert cameraInfo != null : "Camera info must not be null on config picture size.";
        MTCamera.PictureSize requiredPictureSize = cameraHelper.getPictureSizeFor(cameraInfo);
        return requiredPictureSize != null && !requiredPictureSize.equals(cameraInfo.getCurrentPictureSize());
    }

    /**
     * Derives the required preview size from the required picture size, not the current one, so it
     * predicts what onCameraStopped or onCameraOpened will apply.
     */
    private boolean isPreviewSizeChanged() {
        assert cameraInfo != null : "Camera info must not be null on config preview size.";
        MTCamera.PictureSize requiredPictureSize = cameraHelper.getPictureSizeFor(cameraInfo);
        MTCamera.CameraSize requiredPreviewSize = cameraHelper.calcPreviewSize(cameraInfo, requiredPictureSize);
        if (requiredPreviewSize == null) {
            requiredPreviewSize = new MTCamera.PreviewSize(640, 480);
        }
        if (!requiredPreviewSize.equals(cameraInfo.getCurrentPreviewSize())) {
            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "Preview size changed from " + cameraInfo.getCurrentPreviewSize() + " to " + requiredPreviewSize);
            }
            return true;
        }
        return false;
    }

    @Nullable
    private MTCamera.PictureSize getPictureSize() {
        return cameraHelper.getPictureSizeFor(cameraInfo);
    }

    /**
     * The helper's choice is kept only if the opened camera lists it; otherwise null is passed on
     * to the parameter editor.
     */
    @Nullable
    private String getFlashMode() {
        String flashMode = cameraHelper.getFlashModeFor(cameraInfo);
        if (isFlashModeSupported(flashMode)) {
            return flashMode;
        }
        return null;
    }

    /**
     * The helper's mode is used if supported, otherwise the first supported entry of FOCUS_MODES,
     * otherwise null. For example, if the helper asks for an unsupported mode and only "auto" is
     * listed, "auto" is returned.
     */
    @Nullable
    private String getFocusMode() {
        MTCamera.CameraConfig cameraInfo = this.cameraInfo;
        String mode = cameraHelper.getFocusModeFor(cameraInfo);
        if (mode != null && isFocusModeSupported(mode)) {
            return mode;
        }
        for (String candidateFocusMode : FOCUS_MODES) {
            if (isFocusModeSupported(candidateFocusMode)) {
                return candidateFocusMode;
            }
        }
        return null;
    }

    /**
     * The helper chooses a facing, with front preferred when the helper returns null. A requested
     * facing that does not exist falls back to whichever camera exists. For example, "BACK_FACING"
     * on a front-only device yields the front id, and with no cameras the result is null, which
     * openCamera skips.
     */
    @Nullable
    private String getDefaultCameraId() {
        String cameraId = null;
        boolean hasBackFacingCamera = baseCameraManager.hasBackFacingCamera();
        boolean hasFrontFacingCamera = baseCameraManager.hasFrontFacingCamera();
        String camera = cameraHelper.pickCameraId(hasFrontFacingCamera, hasBackFacingCamera);
        if (camera == null) {
            if (hasFrontFacingCamera) {
                camera = "FRONT_FACING";
            } else if (hasBackFacingCamera) {
                camera = "BACK_FACING";
            }
        }
        if ("FRONT_FACING".equals(camera) && hasFrontFacingCamera) {
            cameraId = baseCameraManager.getFrontFacingCameraId();
        } else if ("BACK_FACING".equals(camera) && hasBackFacingCamera) {
            cameraId = baseCameraManager.getBackFacingCameraId();
        } else if (!hasFrontFacingCamera && hasBackFacingCamera) {
            cameraId = baseCameraManager.getBackFacingCameraId();
        } else if (hasFrontFacingCamera) {
            cameraId = baseCameraManager.getFrontFacingCameraId();
        }
        return cameraId;
    }

    /**
     * After a camera failure, the loaded program list, if any, is reported as doubtful; an empty
     * list is reported as an unexplained permission denial.
     */
    private void checkSecurityPrograms() {
        if (!getSecurityPrograms().isEmpty()) {
            notifyDoubtfulSecurityPrograms(securityPrograms);
        } else {
            notifySecurityPermissionDenied();
        }
    }

    /**
     * Loads at most once per instance while the list is empty; a load that yields nothing is
     * retried on the next call. The returned list is the field itself.
     */
    private List<MTCamera.SecurityProgram> getSecurityPrograms() {
        Context context = cameraContext.getContext();
        if (securityPrograms.isEmpty() && context != null) {
            SecurityProgramParser securityProgramLoader = new SecurityProgramParser(context);
            List<MTCamera.SecurityProgram> securityPrograms;
            if (securityProgramsResId != 0) {
                securityPrograms = securityProgramLoader.loadSecurityPrograms(securityProgramsResId);
                if (securityPrograms != null) {
                    this.securityPrograms.addAll(securityPrograms);
                }
            } else {
                securityPrograms = securityProgramLoader.loadSecurityPrograms(R.xml.mtcamera_security_programs);
                if (securityPrograms != null) {
                    this.securityPrograms.addAll(securityPrograms);
                }
            }
        }
        return securityPrograms;
    }

    /**
     * Cover rule: during a camera switch the cover appears only if both resumed and
     * previewCoverEnabled hold; otherwise resumed alone is enough.
     */
    private void callbackOnShowPreviewCover() {
        CameraLog.d(TAG, "callbackOnShowPreviewCover is called and waite to run");
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (switchingCamera.get()) {
                    if (resumed.get() && previewCoverEnabled) {
                        onShowPreviewCover3();
                        CameraLog.d(TAG, "callbackOnShowPreviewCover is already run");
                    }
                } else {
                    if (resumed.get()) {
                        onShowPreviewCover3();
                        CameraLog.d(TAG, "callbackOnShowPreviewCover is already run");
                    }
                }
            }
        });
    }

    /**
     * The hide always goes through the main thread and does not check resumed.
     */
    private void callbackOnHidePreviewCover() {
        CameraLog.d(TAG, "callbackOnHidePreviewCover is called and waite to run");
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hidePreviewCover3();
                CameraLog.d(TAG, "callbackOnHidePreviewCover is already run");
            }
        });
    }

    /**
     * Called before each preview start. While previewFrameEnabled is set (from open until the
     * first preview), this instance receives frames so the permission check can see whether any
     * arrive.
     */
    private void updatePreviewFrameListener() {
        if (isPreviewFrameEnabled()) {
            baseCameraManager.addOnPreviewFrameListener(this);
        } else {
            disablePreviewFrameIfPossible();
        }
    }

    /**
     * The delayed check is only posted for camera API levels other than 2; 3500 is the delay in
     * milliseconds. previewCallbackPending is raised either way.
     */
    private void scheduleCameraPermissionCheck() {
        previewCallbackPending = true;
        if (baseCameraManager.getCameraApiLevel() != 2) {
            mainHandler.sendEmptyMessageDelayed(MT_CAMERA_MSG_CHECK_PERMISSION, 3500);
        }
    }

    @Override
    protected NodesServer getNodesServer() {
        return mNodesServer;
    }

    @AnyThread
    protected CameraSettings getCameraContext() {
        return cameraContext;
    }

    @Override
    @Nullable
    public MTCamera.CameraConfig getCurrentCameraInfo() {
        return cameraInfo;
    }

    @Override
    public MTCamera.PreviewParams getPreviewParams() {
        return previewParams.copy();
    }

    /**
     * A SurfaceHolder takes precedence over a SurfaceTexture. Nothing is set while the base camera
     * cannot accept a surface, so onCameraOpened calls this again.
     */
    protected void applySurface() {
        if (baseCameraManager.canSetSurface()) {
            if (surfaceHolder != null) {
                baseCameraManager.setSurface(surfaceHolder);
            } else if (surfaceTexture != null) {
                baseCameraManager.setSurface(surfaceTexture);
            }
        }
    }

    @Override
    public boolean isBackCameraOpened() {
        return baseCameraManager.isBackFacingCameraOpened() && cameraOpened;
    }

    /**
     * Busy covers every in-flight operation flag, the base camera's own busy state, and the period
     * before the first frame is confirmed. canTakePicture, setPreviewParams, switchCamera,
     * changeBaseCamera and setPreviewSize2 are refused while it is true.
     */
    @Override
    public boolean isCameraBusy() {
        return previewSizeChanging.get() || changingPreviewParams.get() || switchingCamera.get() || changingBaseCamera.get() || changingAspectRatio.get() || baseCameraManager.isBusy() || !firstFrameAvailable.get();
    }

    /**
     * Clears only the holder when one is set, leaving any texture as it was; the base camera is
     * told to drop its surface only if it currently accepts surfaces.
     */
    protected void clearSurface() {
        if (surfaceHolder != null) {
            surfaceHolder = null;
            if (baseCameraManager.canSetSurface()) {
                baseCameraManager.setSurface((SurfaceHolder) null);
            }
        } else if (surfaceTexture != null) {
            surfaceTexture = null;
            if (baseCameraManager.canSetSurface()) {
                baseCameraManager.setSurface((SurfaceTexture) null);
            }
        }
    }

    @Override
    public boolean isFirstFrameAvailable() {
        return firstFrameAvailable.get();
    }

    @MainThread
    protected void onDisplayRotated(int orientation) {
        /* no impl */
    }

    @Override
    public boolean isFrontCameraOpened() {
        return baseCameraManager.isFrontFacingCameraOpened() && cameraOpened;
    }

    protected boolean isFullScreenPreview() {
        return fullScreenPreview;
    }

    @Override
    public boolean isCameraOpened() {
        return baseCameraManager.isOpened() && cameraOpened;
    }

    /**
     * Writes the current params' ratio into the opened camera config only when the base camera
     * allows opening; the assert requires a config at that point.
     */
    @SuppressLint("NewApi")
    protected void applyCurrentAspectRatio() {
        if (baseCameraManager.canOpenCamera()) {
            assert cameraInfo != null : "Camera info must not be null on config aspect ratio.";
            cameraInfo.setCurrentAspectRatio(previewParams.aspectRatio);
        }
    }

    /**
     * Clears the aspect and preview-param flags at once. firstFrameAvailable is set only in the
     * task posted to the main thread, and only if the camera was previewing, so isCameraBusy stays
     * true until that task runs.
     */
    protected void finishAspectRatioSwitch(@NonNull final MTCamera.AspectRatio aspectRatio) {
        if (isPreviewing()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callbackOnHidePreviewCover();
                    firstFrameAvailable.set(true);
                }
            });
        }
        changingAspectRatio.set(false);
        changingPreviewParams.set(false);
        calcNearestRealAspectRatio(aspectRatio);
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "----------------------- Switch Aspect Ratio Finish ------------------------");
        }
    }

    /**
     * The cover decision is taken before the ratio is applied. The size comparisons run after the
     * new ratio is written into the camera config, so the helper computes sizes for the new ratio.
     * When the camera is not open, only the cover is updated and the flags are left as they are.
     */
    protected void switchAspectRatio(@NonNull final MTCamera.AspectRatio newAspectRatio, @NonNull MTCamera.AspectRatio oldAspectRatio) {
        if (isCameraOpened()) {
            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "----------------------- Switch Aspect Ratio Start ------------------------");
                CameraLog.d(TAG, "Switch aspect ratio from " + oldAspectRatio + " to " + newAspectRatio);
            }
            final boolean coverShowRequired = previewController.isCoverUpdateRequired(previewParams);
            changingAspectRatio.set(true);
            applyCurrentAspectRatio();
            final boolean isPreviewSizeChanged = isPreviewSizeChanged();
            final boolean isPictureSizeChanged = isPictureSizeChanged();
            beforeAspectRatioChanged(newAspectRatio, oldAspectRatio, isPreviewSizeChanged, isPictureSizeChanged);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (CameraLog.isEnabled()) {
                        CameraLog.d(TAG, "onAspectRatioChanged post run");
                    }
                    if (coverShowRequired) {
                        updateCoverView();
                    }
                    // Sizes changed while previewing: stop the preview, and onCameraStopped then
                    // either applies the new sizes and restarts, or closes so that
                    // onCameraReleased reopens otherCameraId. The id is only recorded on devices
                    // with supportsSingleCameraSwitch; elsewhere it stays null.
                    if (isPreviewing() && (isPreviewSizeChanged || isPictureSizeChanged)) {
                        otherCameraId = null;
                        if (supportsSingleCameraSwitch) {
                            // 记录停止预览后需要重新打开的摄像头
                            if (baseCameraManager.isFrontFacingCameraOpened()) {
                                otherCameraId = baseCameraManager.getFrontFacingCameraId();
                            } else if (baseCameraManager.isBackFacingCameraOpened()) {
                                otherCameraId = baseCameraManager.getBackFacingCameraId();
                            }
                        }
                        baseCameraManager.stopPreview();
                    } else if (isPreviewing()) {
                        if (CameraLog.isEnabled()) {
                            CameraLog.d(TAG, "onAspectRatioChanged post firstFrameAvailable : " + MTCameraImpl.this.firstFrameAvailable.get());
                        }
                        firstFrameAvailable.set(false);
                        if (cameraLayout != null && cameraLayout.isCoverShowing()) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateSurfaceViewLayout();
                                    // 在更新预览窗口尺寸之后执行onCameraReady()
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onCameraReady();
                                        }
                                    });
                                }
                            });
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onCameraReady();
                                }
                            });
                        }
                    }
                }
            });
        } else {
            if (previewController.isCoverUpdateRequired(previewParams)) {
                updateCoverView();
            }
            if (CameraLog.isEnabled()) {
                CameraLog.e(TAG, "Failed to switch aspect ratio for camera is not opened.");
            }
        }
    }

    /**
     * onPreviewFrame checks this first. Turning it off stops first-frame dispatch entirely;
     * turning it on lets the next frame through once canDispatchFrame is armed.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void setFrameDispatchEnabled(boolean enabled) {
        this.frameDispatchEnabled.set(enabled);
    }

    @Override
    public boolean isPreviewing() {
        return baseCameraManager.isPreviewOrFocusing();
    }

    /**
     * The cover is shown when one is already visible or when either size will change, hiding the
     * restart of the preview.
     */
    protected void beforeAspectRatioChanged(@NonNull final MTCamera.AspectRatio toAspectRatio, @NonNull final MTCamera.AspectRatio fromAspectRatio,
                                            boolean isPreviewSizeChanged, boolean isPictureSizeChanged) {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "beforeAspectRatioChanged mCameraLayout:" + cameraLayout);
        }
        if ((cameraLayout != null && cameraLayout.isCoverShowing()) || isPreviewSizeChanged || isPictureSizeChanged) {
            // 展示预览遮罩
            callbackOnShowPreviewCover();
        }
    }

    protected void onShowPreviewCover3() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onShowPreviewCover() called");
        }
        if (cameraLayout != null) {
            cameraLayout.showPreviewCover();
        }
    }

    /**
     * Order matters: the sound helper is initialized before the camera opens, and the layout is
     * only built here when the settings ask for it; otherwise onViewCreated builds it.
     */
    @Override
    public void onCreateCamera(@Nullable Bundle savedInstanceState) {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        }

        if (cameraContext.getActivity() != null && highlightScreen) {
            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "Highlight screen.");
            }
            Window window = cameraContext.getActivity().getWindow();
            boolean autoBrightnessOpen = android.provider.Settings.System.getInt(
                    cameraContext.getActivity().getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
            // Raise the window brightness only when automatic brightness is on
            if (autoBrightnessOpen) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.screenBrightness = 0.7f;
                window.setAttributes(lp);
            }
        }
        CameraSoundHelper.getInstance().init(cameraContext.getContext());
        openCameraOnCreate(cameraContext, savedInstanceState);
        if (cameraContext.isLayoutNeeded()) {
            initCameraLayout(cameraContext, savedInstanceState);
        }
    }

    /**
     * Builds the layout only once per instance; later calls keep the existing layout. The layout
     * gets this camera, the activity's orientation when resources exist, and the preview
     * controller before onCameraLayoutReady fires.
     */
    public void attachSurfaceView(MTSurfaceView surfaceView) {
        if (cameraLayout == null) {
            cameraLayout = createCameraLayout(surfaceView);
            cameraLayout.bindCamera(this);
            if (cameraContext != null && cameraContext.getActivity() != null && cameraContext.getActivity().getResources() != null) {
                cameraLayout.setActivityOrientation(cameraContext.getActivity().getResources().getConfiguration().orientation);
            }
            cameraLayout.setPreviewController(previewController);
            onCameraLayoutReady(cameraLayout);
        }
    }

    /**
     * Stops a running recording, clears the session held by the picture-callback nodes, releases
     * sounds, and then releases the base camera.
     */
    @Override
    public void onDestroyCamera() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onDestroy() called");
        }
        if (recordingSession != null && recordingSession.isRunning()) {
            recordingSession.stop();
        }
        dispatchRecordingSession(null);
        CameraSoundHelper.getInstance().release();
        releaseCamera();
    }

    protected void hidePreviewCover3() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onHidePreviewCover() called");
        }
        if (cameraLayout != null) {
            cameraLayout.hidePreviewCover();
        }
    }

    @Override
    public void onPauseCamera() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onPause() called");
        }
        pauseCamera();
    }

    /**
     * Marks the open as pending so that the onStartCamera that follows does not open again.
     * Without permission nothing is opened and the pending flag stays false.
     */
    @CallSuper
    protected void openCameraOnCreate(CameraSettings context, @Nullable Bundle savedInstanceState) {
        if (hasCameraPermission()) {
            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "Open camera onCreate");
            }
            cameraOpenPending = true;
            openCamera();
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.e(TAG, "Failed to open camera on start due to camera permission denied at runtime.");
            }
        }
    }

    /**
     * Opens only when the base camera is in the "IDLE" state. The granted flag then keeps
     * onStartCamera from opening a second time until stopAndCloseCamera clears it.
     */
    @CallSuper
    protected void onCameraPermissionGranted() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "Camera permission has been granted at runtime.");
            CameraLog.d(TAG, "Open camera on permission granted.");
        }
        if ("IDLE".equals(baseCameraManager.getState())) {
            cameraPermissionGranted.set(true);
            openCamera();
        }
    }

    /**
     * Uses the last index holding the camera permission and acts only on API 23 or higher with a
     * granted result; denials are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        int cameraPermissionIndex = -1;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.CAMERA)) {
                cameraPermissionIndex = i;
            }
        }
        if (cameraPermissionIndex != -1 && grantResults.length > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults[cameraPermissionIndex] == PackageManager.PERMISSION_GRANTED) {
                onCameraPermissionGranted();
            }
        }
    }

    protected void onCameraLayoutReady(MTCameraLayout cameraLayout) {
        /* no impl */
    }

    @Override
    public void onResumeCamera() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onResume() called");
        }
        resumeCamera();

    }

    /**
     * Runs inline when already on the handler's main-looper thread and posts otherwise, so
     * main-thread callers see the effect at once. It does nothing while the handler is null.
     */
    @AnyThread
    protected void runOnMainThread(Runnable runnable) {
        if (mainHandler != null) {
            if (Thread.currentThread() == mainHandler.getLooper().getThread()) {
                runnable.run();
            } else {
                mainHandler.post(runnable);
            }
        }
    }

    /**
     * The cover is shown before any open. The open is skipped when onCreate already started one or
     * when a permission grant already triggered it.
     */
    @Override
    public void onStartCamera() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onStart() called");
        }
        baseCameraManager.onStart();
        callbackOnShowPreviewCover();
        if (!cameraOpenPending) {
            if (hasCameraPermission()) {
                if (CameraLog.isEnabled()) {
                    CameraLog.d(TAG, "Open camera onStart");
                }
                if (!cameraPermissionGranted.get()) {
                    openCamera();
                }
            } else {
                if (CameraLog.isEnabled()) {
                    CameraLog.e(TAG, "Failed to open camera on start due to camera permission denied at runtime.");
                }
            }
        }
    }

    protected void notifyDoubtfulSecurityPrograms(@NonNull List<MTCamera.SecurityProgram> securityPrograms) {
        if (CameraLog.isEnabled()) {
            CameraLog.e(TAG, "Doubtful security programs: " + securityPrograms);
        }
    }

    @Override
    public void onStopCamera() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onStop() called");
        }
        stopAndCloseCamera();
    }

    /**
     * A new texture is handed to the base camera immediately if it can take a surface; otherwise
     * onCameraOpened applies it later.
     */
    @Override
    public void onSurfaceTextureChanged(SurfaceTexture surface) {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onSurfaceChanged() called with: surface = [" + surface + "]");
        }
        surfaceTexture = surface;
        applySurface();
    }

    /**
     * Storing the surface first lets clearSurface take its texture branch and detach it, as long
     * as no SurfaceHolder is set.
     */
    @Override
    public void onSurfaceDestroyed(SurfaceTexture surface) {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onSurfaceDestroyed() called with: surface = [" + surface + "]");
        }
        surfaceTexture = surface;
        clearSurface();
    }

    /**
     * The previous callback is removed before the new one is added, and the new one is not added
     * twice.
     */
    @Override
    public void setCameraCallback(CallbackListener callback) {
        ArrayList<CallbackListener> listenerNodes = mNodesServer.getListenerNodes();
        listenerNodes.remove(cameraCallback);
        cameraCallback = callback;
        if (callback != null && !listenerNodes.contains(callback)) {
            listenerNodes.add(callback);
        }
    }

    @Override
    public String getCameraState() {
        return baseCameraManager.getState();
    }

    /**
     * Builds the layout and then notifies each first node of the session lifecycle with the same
     * settings and saved state.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initCameraLayout(cameraContext, savedInstanceState);
        for (app.camera.listener.CameraSessionLifecycle node : mNodesServer.getConnections().firstNodes) {
            node.onCameraCreated(cameraContext, savedInstanceState);
        }
    }

    /**
     * Registers this instance for frames and asks the base camera to turn on its buffered preview
     * callback.
     */
    @Override
    public void openPreviewFrameCallback() {
        synchronized (frameLock) {
            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "openPreviewFrameCallback");
            }
            previewFrameCallbackOpen = true;
            CameraController baseCamera = baseCameraManager;
            if (baseCamera != null) {
                baseCamera.addOnPreviewFrameListener(this);
                baseCamera.tryOpenPreviewCallbackWithBuffer();
            }
        }
    }

    /**
     * Delegates directly to the preview controller; no busy or open check is made here.
     */
    @Override
    public void setPreviewDisplayEnabled(boolean enabled) {
        previewController.setDisplayEnabled(enabled);
    }

    @MainThread
    protected void onPreviewRotated(int orientation) {
        /* no impl */
    }

    @Override
    public void setExposureCompensation(int exposureCompensation) {
        // Applied directly with no busy or open check, unlike the flash and focus setters.
        baseCameraManager.editParameters().setExposure(exposureCompensation).apply();
    }

    /**
     * Refused while a switch, aspect change or base-camera change runs, or when the opened camera
     * has no flash; returns whatever the parameter editor's apply reports.
     */
    @Override
    public boolean setFlashMode2(String flashMode) {
        MTCamera.CameraConfig cameraInfo = this.cameraInfo;
        if (baseCameraManager.canTakePicture() && cameraInfo != null && cameraInfo.isFlashSupported() && !switchingCamera.get() && !changingAspectRatio.get() && !changingBaseCamera.get()) {
            return baseCameraManager.editParameters().setFlashMode(flashMode).apply();
        }
        if (CameraLog.isEnabled()) {
            CameraLog.e(TAG, "Current camera state is not allow to set flash mode.");
        }
        return false;
    }

    /**
     * Attaches the layout through the listener provider and re-resolves the preview params without
     * animation.
     */
    protected void initCameraLayout(final @NonNull CameraSettings context, final Bundle savedInstanceState) {
        attachSurfaceView(null);
        refreshPreviewParams(false);
    }

    /**
     * Same fallback as getFocusMode: a null or unsupported mode is replaced by the first supported
     * FOCUS_MODES entry, and false is returned when none is supported or the camera cannot focus.
     */
    @Override
    public boolean setFocusMode2(String focusMode) {
        if (baseCameraManager.isFocusable()) {
            if (focusMode == null || !isFocusModeSupported(focusMode)) {
                for (String candidateFocusMode : FOCUS_MODES) {
                    if (isFocusModeSupported(candidateFocusMode)) {
                        return baseCameraManager.editParameters().setFocusMode(candidateFocusMode).apply();
                    }
                }
                return false;
            } else {
                return baseCameraManager.editParameters().setFocusMode(focusMode).apply();
            }
        }
        return false;
    }

    /**
     * For FULL_SCREEN the four margins of the caller's object are zeroed in place before applying.
     * changingPreviewParams is raised first and cleared on every path that does not start an
     * aspect switch. Returns true only when the params actually differed.
     */
    @Override
    public synchronized boolean setPreviewParams(MTCamera.PreviewParams previewParams) {
        boolean cameraProcessing = isCameraBusy();
        if (!cameraProcessing) {
            if (previewParams != null && previewParams.aspectRatio == MTCamera.AspectRatios.FULL_SCREEN) {
                if (previewParams.marginTop != 0) {
                    previewParams.marginTop = 0;
                    if (CameraLog.isEnabled()) {
                        CameraLog.e(TAG, "Rest preview margin top 0.");
                    }
                }

                if (previewParams.marginBottom != 0) {
                    previewParams.marginBottom = 0;
                    if (CameraLog.isEnabled()) {
                        CameraLog.e(TAG, "Rest preview margin bottom 0.");
                    }
                }

                if (previewParams.marginLeft != 0) {
                    previewParams.marginLeft = 0;
                    if (CameraLog.isEnabled()) {
                        CameraLog.e(TAG, "Rest preview margin left 0.");
                    }
                }

                if (previewParams.marginRight != 0) {
                    previewParams.marginRight = 0;
                    if (CameraLog.isEnabled()) {
                        CameraLog.e(TAG, "Rest preview margin right 0.");
                    }
                }
            }
            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "Set preview params: " + previewParams);
            }
            changingPreviewParams.set(true);
            return applyPreviewParams(previewParams);
        } else if (CameraLog.isEnabled()) {
            CameraLog.e(TAG, "Failed to set preview params: isCameraProcessing = " + cameraProcessing);
        }
        return false;
    }

    /**
     * Guards run in order: busy, not opened, no config, same size. While previewing, the size is
     * stored as pending and the preview stopped, so that onCameraStopped applies it and restarts;
     * otherwise it is applied directly and the flag is cleared at once.
     */
    @Override
    @Deprecated
    public void setPreviewSize2(MTCamera.PreviewSize previewSize) {
        if (isCameraBusy()) {
            if (CameraLog.isEnabled()) {
                CameraLog.e(TAG, "Can't set preview size for camera is busy.");
            }
            return;
        }
        if (!isCameraOpened()) {
            if (CameraLog.isEnabled()) {
                CameraLog.e(TAG, "Can't set preview size for camera is not opened.");
            }
            return;
        }
        MTCamera.CameraConfig cameraInfo = this.cameraInfo;
        if (cameraInfo == null) {
            if (CameraLog.isEnabled()) {
                CameraLog.e(TAG, "Can't set preview size for opened camera info is null.");
            }
            return;
        }
        MTCamera.CameraSize currentPreviewSize = cameraInfo.getCurrentPreviewSize();
        if (currentPreviewSize != null && currentPreviewSize.equals(previewSize)) {
            if (CameraLog.isEnabled()) {
                CameraLog.e(TAG, "Can't set preview size for preview size not changed.");
            }
            return;
        }
        previewSizeChanging.set(true);
        if (isPreviewing()) {
            callbackOnShowPreviewCover();
            pendingPreviewSize = previewSize;
            stopPreview();
        } else {
            baseCameraManager.editParameters().setPreviewSize(previewSize).apply();
            previewSizeChanging.set(false);
            checkPictureAndPreviewRatio(this.cameraInfo);
        }
    }

    /**
     * Only the "FAILED_TO_GET_CAMERA_INFO" code triggers the security-program check; other codes
     * just reach the base class.
     */
    @Override
    public void onCameraFailed(String errorCode) {
        super.onCameraFailed(errorCode);
        if ("FAILED_TO_GET_CAMERA_INFO".equals(errorCode)) {
            checkSecurityPrograms();
        }
    }

    /**
     * Each call replaces the stored session and announces it to the picture-callback nodes;
     * onDestroyCamera stops whichever session was created last.
     */
    @Override
    public RecordingSession createRecordingSession(@NonNull RecordingSession.Listener listener) {
        recordingSession = new RecordingSession(listener);
        dispatchRecordingSession(recordingSession);
        return recordingSession;
    }

    @Override
    public void onPreviewRectChanged(RectF previewRect) {
    }

    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public RecordingSession createAlternateRecordingSession(@NonNull RecordingSession.Listener listener) {
        recordingSession = new AlternateRecordingSession(listener);
        dispatchRecordingSession(recordingSession);
        return recordingSession;
    }

    /**
     * When the permission check is pending and the callback was opened explicitly, both flags are
     * cleared and the listener stays. Otherwise the listener is removed only after
     * previewFrameEnabled has been cleared, and the buffered callback is closed only if removal
     * succeeded.
     */
    public void disablePreviewFrameIfPossible() {
        synchronized (frameLock) {
            if (previewCallbackPending && previewFrameCallbackOpen) {
                previewCallbackPending = false;
                previewFrameCallbackOpen = false;
                return;
            }
            long start = System.currentTimeMillis();
            if (!isPreviewFrameEnabled() && baseCameraManager.removeOnPreviewFrameListener(this)) {
                baseCameraManager.tryClosePreviewCallbackWithBuffer();
                onPreviewFrameDisabled();
            }
            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "disableOnPreviewFrameIfPossible cost time:" + (System.currentTimeMillis() - start));
            }
        }

    }

    /**
     * Traced: restartPreview false gives stop only; true with API level 2 does nothing; true with
     * another API level stops and then starts the preview.
     */
    @Override
    public void restartPreviewIfNeeded() {
        int apiLevel = baseCameraManager.getCameraApiLevel();
        if (!restartPreview || apiLevel != 2) {
            stopPreview();
            if (restartPreview) {
                startPreview();
            }
        }
    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.PreviewSize previewSize) {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "On preview size changed: " + previewSize);
        }
        previewController.updatePreviewSize(previewSize);
    }

    @Override
    public boolean setZoom2(float zoom) {
        return baseCameraManager.editParameters().setZoom(zoom).apply();
    }

    /**
     * Kept locally for the next open and for picture rotation, and forwarded to the base camera
     * immediately.
     */
    @Override
    public void setDisplayOrientation(int displayOrientation) {
        super.setDisplayOrientation(displayOrientation);
        this.displayOrientation = displayOrientation;
        baseCameraManager.setActivityOrientation(displayOrientation);
    }

    /**
     * The frame listener is updated before the base camera starts, so frames from this preview
     * reach onPreviewFrame when needed.
     */
    @Override
    public void startPreview() {
        updatePreviewFrameListener();
        baseCameraManager.startPreview();
    }

    /**
     * Opens nothing when no camera id can be chosen; 5000 is the value passed as the open call's
     * time argument.
     */
    protected void openCamera() {
        String cameraId = getDefaultCameraId();
        if (!TextUtils.isEmpty(cameraId)) {
            baseCameraManager.openCamera(cameraId, 5000L);
        }
    }

    /**
     * Any open error clears the pending flag; only the open-error and permission-denied codes lead
     * to the security-program check.
     */
    @Override
    public void onCameraOpenError(CameraController camera, @NonNull String errorMsg) {
        cameraOpenPending = false;
        switch (errorMsg) {
            case "OPEN_CAMERA_ERROR":
            case "CAMERA_PERMISSION_DENIED":
                checkSecurityPrograms();
                break;
        }
    }

    /**
     * Listeners hear that preview stopped before the base camera actually stops.
     */
    @Override
    public void stopPreview() {
        notifyPreviewStopped();
        baseCameraManager.stopPreview();
    }

    /**
     * switchingCamera is cleared and the target chosen first. The facing that is currently open
     * determines the other one, and nothing happens without it. After the flag is set, a running
     * preview is stopped, else the camera is closed, and the stop, release and open callbacks
     * finish the switch.
     */
    @Override
    public synchronized boolean switchCamera() {
        if (!isCameraBusy()) {
            switchingCamera.set(false);
            otherCameraId = null;
            if (baseCameraManager.isFrontFacingCameraOpened() && baseCameraManager.hasBackFacingCamera()) {
                otherCameraId = baseCameraManager.getBackFacingCameraId();
            } else if (baseCameraManager.isBackFacingCameraOpened() && baseCameraManager.hasFrontFacingCamera()) {
                otherCameraId = baseCameraManager.getFrontFacingCameraId();
            }
            if (!TextUtils.isEmpty(otherCameraId)) {
                onCameraSwitchStart();
                if (CameraLog.isEnabled()) {
                    CameraLog.d(TAG, "----------------------- Switch Camera Start ------------------------");
                    CameraLog.d(TAG, "Switch camera from front facing to back facing.");
                }
                switchingCamera.set(true);
                if (CameraLog.isEnabled()) {
                    CameraLog.d(TAG, "Close current opened camera.");
                }
                if (baseCameraManager.isPreviewOrFocusing()) {
                    stopPreview();
                } else {
                    baseCameraManager.closeCamera();
                }
                return true;
            }
        } else if (CameraLog.isEnabled()) {
            CameraLog.e(TAG, "Failed to switch camera for camera is processing.");
        }
        return false;
    }

    /**
     * Flags are cleared and the pending permission message is cancelled before reset and close, so
     * callbacks fired by the close do not resume a switch or aspect change.
     */
    public void stopAndCloseCamera() {
        baseCameraManager.onStop();
        cameraPermissionGranted.set(false);
        switchingCamera.set(false);
        changingBaseCamera.set(false);
        changingAspectRatio.set(false);
        mainHandler.removeMessages(0);
        baseCameraManager.reset();
        cameraOpenPending = false;
        baseCameraManager.closeCamera();
        callbackOnShowPreviewCover();
    }

    /**
     * The first frame that passes both gates is dispatched, and canDispatchFrame is consumed
     * before posting so later frames of the same preview post nothing more.
     */
    @Override
    public void onPreviewFrame(byte[] nv21, int width, int height) {
        previewFrameReceived.set(true);
        if (frameDispatchEnabled.get()) {
            if (canDispatchFrame.get()) {
                canDispatchFrame.set(false);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFirstFrameAvailable();
                    }
                });
            }
        }
    }

    /**
     * The capture orientation converts the sampled device orientation using the opened camera
     * config. When pictures cannot be taken, failure is reported at once.
     */
    @Override
    public void takeJpegPicture(boolean isContinuous, boolean sourceIsForwardCamera) {
        if (canTakePicture()) {
            assert orientationUpdater != null : "Orientation updater must not be null on take picture.";
            assert cameraInfo != null : "Opened camera info must not be null on take picture.";
            restartPreview = sourceIsForwardCamera;
            captureOrientation = orientationUpdater.getOrientation();
            int orientation = CameraUtils.getCaptureOrientation(cameraInfo, captureOrientation);
            baseCameraManager.takeJpegPicture(orientation, false,
                    isContinuous);
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.e(TAG, "Current camera state is not allow to take jpeg picture.");
            }
            onTakePictureFailed();
        }
    }

    public void releaseCamera() {
        baseCameraManager.release();
    }

    /**
     * Starts preview only when the base camera reports it is prepared.
     */
    @Override
    public void onCameraPreviewReady(CameraController camera) {
        if (baseCameraManager.isPrepared()) {
            startPreview();
        }
    }

    /**
     * Orientation tracking resumes first; preview starts if the camera is prepared, and resumed is
     * set last.
     */
    public void resumeCamera() {
        orientationUpdater.enable();
        if (baseCameraManager.isPrepared()) {
            startPreview();
        }
        resumed.set(true);
    }

    /**
     * Exactly one pending operation is finished per preview start, checked in the order
     * base-camera change, camera switch, preview-size change. The first preview after an open also
     * schedules the permission check, and previewFrameEnabled is cleared.
     */
    @Override
    public void afterCameraStartPreview(CameraController camera) {
        if (changingBaseCamera.get()) {
            finishChangeBaseCamera();
        } else if (switchingCamera.get()) {
            onSwitchCameraSuccess();
        } else if (previewSizeChanging.get()) {
            previewSizeChanging.set(false);
            checkPictureAndPreviewRatio(cameraInfo);
        }
        if (previewFrameEnabled) {
            previewFrameEnabled = false;
            scheduleCameraPermissionCheck();
        }
        if (cameraLayout != null) {
            cameraLayout.setAnimEnabled(true);
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.w(TAG, "afterCameraStartPreview mCameraLayout is null");
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onCameraReady();
            }
        });
    }

    /**
     * resumed is cleared before the stop, so a cover requested meanwhile is suppressed;
     * onCameraStopped sets it back to true.
     */
    public void pauseCamera() {
        orientationUpdater.disable();
        resumed.set(false);
        stopPreview();
    }

    /**
     * Both frame flags are reset so the permission check and first-frame gate judge only the
     * preview about to start.
     */
    @Override
    public void beforeCameraStartPreview(CameraController camera) {
        previewFrameReceived.set(false);
        firstFrameAvailable.set(false);
        assert cameraInfo != null : "Opened camera info must not be null before start preview.";
        checkPictureAndPreviewRatio(cameraInfo);
    }

    protected void onCameraSwitchStart() {
        /* no impl */
    }

    @Override
    public void onCameraUnused() {
        /* no impl */
    }

    protected void onSwitchCameraSuccess() {
        switchingCamera.set(false);
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "Switch camera success.");
            CameraLog.d(TAG, "----------------------- Switch Camera Finish ------------------------");
        }
    }

    /**
     * Decides the next step after a stop. A switch, base change or same-camera reopen closes the
     * camera; an aspect change applies the new sizes and restarts; a pending preview size is
     * applied and restarts. In every case the first-frame gate is re-armed.
     */
    @Override
    public void onCameraStopped(CameraController camera) {
        super.onCameraStopped(camera);
        canDispatchFrame.set(true);
        firstFrameAvailable.set(false);
        resumed.set(true);
        if (switchingCamera.get() || changingBaseCamera.get() || (supportsSingleCameraSwitch && changingAspectRatio.get() && !TextUtils.isEmpty(otherCameraId))) {
            // Close the camera; the next one is opened once it is released.
            baseCameraManager.closeCamera();
        } else if (changingAspectRatio.get()) {
            MTCamera.PictureSize pictureSize = getPictureSize();
            MTCamera.PreviewSize previewSize = calcPreviewSize(pictureSize);
            baseCameraManager.editParameters().
                    setPictureSize(pictureSize).
                    setPreviewSize(previewSize).
                    apply();
            updateSurfaceViewLayout();
            startPreview();
        } else if (previewSizeChanging.get() && pendingPreviewSize != null) {
            baseCameraManager.editParameters().setPreviewSize(pendingPreviewSize).apply();
            startPreview();
        }
    }

    @Override
    public void onJpegPictureTaken(MTCamera.JpegData data) {
        // On one device model with the front camera open, only the JPEG bounds are decoded and
        // compared by pixel count with the configured picture size. On a mismatch the method
        // returns before filling any fields. For example, 4000x3000 and 3000x4000 both give
        // 12,000,000 and pass.
        boolean isGN151 = "GN151".equalsIgnoreCase(Build.MODEL);
        if (isGN151 && isFrontCameraOpened() && data.data != null) {
            ByteArrayInputStream is = new ByteArrayInputStream(data.data);
            BitmapFactory.Options op = new BitmapFactory.Options();
            op.inScaled = false;
            op.inPreferredConfig = Bitmap.Config.ARGB_8888;
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, new Rect(), op);
            MTCamera.CameraSize realSize = cameraInfo.getCurrentPictureSize();
            assert realSize != null;
            if (realSize.width * realSize.height != op.outWidth * op.outHeight) {
                return;
            }
        }

        // Without a context, mirror defaults to false and sensor rotation to 0; the later fields
        // are still filled.
        Context context = cameraContext.getContext();
        if (context != null) {
            data.mirror = PictureHelper.isMirror(context, "FRONT_FACING".equals(cameraInfo.getFacing()));
            data.sensorRotation = PictureHelper.getRotation(context, data.data, "FRONT_FACING".equals(cameraInfo.getFacing()), cameraInfo.getOrientation());
        } else {
            data.mirror = false;
            data.sensorRotation = 0;
            if (CameraLog.isEnabled()) {
                CameraLog.w(TAG, "Failed to init mirror flag and rotation as context is null.");
            }
        }

        data.finalRotation = PictureHelper.getFinalRotation(data.sensorRotation, data.mirror);
        data.exifOrientation = PictureHelper.getExifOrientation(data.data);
        data.aspectRatio = cameraInfo.getCurrentAspectRatio();
        data.orientation = captureOrientation;
        RectF mRealRect = previewRectF;
        // The cached orientation may already be in degrees; values outside 1 to 3 are used
        // unchanged.
        int cameraOrientation = CameraInfoCache.getCameraOrientation(context, cameraInfo.getFacing());
        // Values 1 to 3 are quarter turns; convert them to degrees
        int orientation = cameraOrientation == 1 || cameraOrientation == 2 || cameraOrientation == 3
                ? cameraOrientation * 90 : cameraOrientation;
        int addon = displayOrientation != 1 ? 90 : 0;
        // Example: picture orientation 90, cached orientation 3 (270 degrees), displayOrientation
        // 1 (addon 0) gives (90+270+0)%360 = 0, so the rect is copied as is. A result of 90 or 270
        // swaps x and y.
        int rotation = (data.orientation + orientation + addon) % 360;

        data.rect = rotation == 0 || rotation == 180 ? new RectF(mRealRect.left, mRealRect.top, mRealRect.right, mRealRect.bottom) : new RectF(mRealRect.top, mRealRect.left, mRealRect.bottom, mRealRect.right);
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "On jpeg picture taken: " + data);
        }
    }

    protected boolean isPreviewFrameEnabled() {
        return previewFrameEnabled;
    }

    @Override
    public void onAutoFocusCanceled() {
        /* no impl */
    }

    @Override
    public void onAutoFocusFailed() {
        /* no impl */
    }

    @Override
    public void onAutoFocusStart() {
        /* no impl */
    }

    @Override
    public void onAutoFocusSuccess() {
        /* no impl */
    }

    /**
     * Cancels any queued permission check so it cannot run against a closed camera.
     */
    @Override
    public void onCameraClosed(CameraController camera) {
        super.onCameraClosed(camera);
        mainHandler.removeMessages(0);
    }

    /**
     * Re-resolves a copy of the params without applying it to the camera, and resets the preview
     * controller. The cover is shown when the controller reports an update is needed.
     */
    public void refreshPreviewParams(boolean enablePreviewAnim) {
        previewParams = previewParams.copy();
        previewParams = cameraHelper.resolvePreviewParams(previewParams);
        previewController.reset();
        if (cameraLayout != null) {
            cameraLayout.setAnimEnabled(enablePreviewAnim);
        }
        if (previewController.isCoverUpdateRequired(previewParams)) {
            cameraLayout.showCoverView(true);
        }
    }

    /**
     * Runs for every open, including reopens during switches. Preview params are not re-resolved
     * during a same-camera reopen for an aspect change, so the params that started it stay in
     * force.
     */
    @Override
    public void onCameraOpened(CameraController camera, @NonNull MTCamera.CameraConfig cameraInfo) {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "onCameraOpenSuccess");
        }
        cameraOpened = true;
        this.cameraInfo = cameraInfo;
        previewFrameEnabled = true;
        if (!changingAspectRatio.get() || !supportsSingleCameraSwitch) {
            initPreviewParams();
        }
        baseCameraManager.setActivityOrientation(displayOrientation);
        // The ratio must be in the camera config before getPictureSize and calcPreviewSize below,
        // because the helper sizes depend on it.
        applyCurrentAspectRatio();
        updateDisplayOrientation();
        applySurface();
        MTCamera.PictureSize pictureSize = getPictureSize();
        MTCamera.PreviewSize previewSize = calcPreviewSize(pictureSize);
        String flashMode = getFlashMode();
        String focusMode = getFocusMode();
        int[] previewFps = getPreviewFps();
        boolean oisEnabled = isOisEnabled();
        Boolean zsl = getZslValue();
        Boolean zsd = getZsdValue();
        int beautyValue = getBeautyLevel();
        // All open-time parameters go into a single edit and apply; a null flash or focus mode
        // here comes from the support checks above.
        baseCameraManager.editParameters().
                setPictureSize(pictureSize).
                setPreviewSize(previewSize).
                setFlashMode(flashMode).
                setFocusMode(focusMode).
                setPreviewFps(previewFps).
                setMeiosOisEnabled(oisEnabled).
                setMeiosBeautyLevel(beautyValue).
                setZsl(zsl).
                setZsd(zsd).
                apply();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (cameraLayout != null) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.d(TAG, "runOnMain mCameraLayout not null");
                    }
                    cameraLayout.setCameraOpened(true);
                    updateSurfaceViewLayout();
                } else {
                    if (CameraLog.isEnabled()) {
                        CameraLog.w(TAG, "runOnMain mCameraLayout is null");
                    }
                }
            }
        });
        // Supported sizes are cached per facing, and onJpegPictureTaken reads the cached
        // orientation by facing.
        Context context = cameraContext.getContext();
        if (context != null) {
            CameraInfoCache.cacheSupportedPictureSizes(context, cameraInfo.getFacing(),
                    cameraInfo.getSupportedPictureSizes());
            CameraInfoCache.cacheSupportedPreviewSizes(context, cameraInfo.getFacing(),
                    cameraInfo.getSupportedPreviewSizes());
        }
        // Resets first-frame and preview-size state for the new camera, and turns frame dispatch
        // off.
        firstFrameAvailable.set(false);
        previewSizeChanging.set(false);
        setFrameDispatchEnabled(false);
    }

    public boolean isFlashModeSupported(String flashMode) {
        MTCamera.CameraConfig cameraInfo = this.cameraInfo;
        return cameraInfo != null && CameraUtils.isValueSupported(flashMode, cameraInfo.getSupportedFlashModes());
    }

    /**
     * After a release, the steps are tried in order: start a pending base camera, open
     * otherCameraId for a switch or aspect reopen, otherwise disable layout animation. The open
     * state and surface texture are then cleared and the cover shown.
     */
    @Override
    public void onCameraReleased(CameraController camera) {
        if (changingBaseCamera.get() && baseCamera != null) {
            // For changing base camera
            CameraLog.d(TAG, "start change base camera");
            startBaseCamera(true);
        } else if ((switchingCamera.get() || (supportsSingleCameraSwitch && changingAspectRatio.get())) && !TextUtils.isEmpty(otherCameraId)) {
            // For switching camera or reopening it after an aspect ratio change
            CameraLog.d(TAG, "Open the other one camera.");
            baseCameraManager.openCamera(otherCameraId, 5000L);
        } else if (cameraLayout != null) {
            cameraLayout.setAnimEnabled(false);
        } else {
            CameraLog.w(TAG, "onCameraClosed mCameraLayout is null");
        }
        surfaceTexture = null;
        cameraOpened = false;
        cameraOpenPending = false;
        resumed.set(true);
        callbackOnShowPreviewCover();
    }

    /**
     * False whenever no camera is open, so focus fallbacks before an open find nothing.
     */
    public boolean isFocusModeSupported(String focusMode) {
        MTCamera.CameraConfig cameraInfo = this.cameraInfo;
        return cameraInfo != null && CameraUtils.isValueSupported(focusMode, cameraInfo.getSupportedFocusModes());
    }

    /**
     * Iterates over a copy so listeners may add or remove nodes while being notified.
     */
    @Override
    @MainThread
    public void onPreviewAreaChanged(RectF previewAreaRect, boolean isMarginChanged, Rect mVisibleRect, boolean isHorizontal, Rect mDisplayRect) {
        previewRectF.set(previewAreaRect);
        previewRect.set(mVisibleRect);
        for (CallbackListener node : new ArrayList<>(mNodesServer.getListenerNodes())) {
            if (node instanceof app.camera.listener.CameraRectsListener) {
                ((app.camera.listener.CameraRectsListener) node).onRectsChanged(previewAreaRect, isMarginChanged, mDisplayRect, isHorizontal, mVisibleRect);
            }
        }
    }

    /** The opened camera's focus interface goes to the focus nodes (those the open added too). */
    @Override
    public void onCameraOpenSuccess(CameraController controller, @NonNull MTCamera.CameraConfig cameraInfo) {
        super.onCameraOpenSuccess(controller, cameraInfo);
        ArrayList<Feature> frameNodes = mNodesServer.getFrameNodes();
        for (int i = 0; i < frameNodes.size(); i++) {
            if (frameNodes.get(i) instanceof FocusTarget) {
                ((FocusTarget) frameNodes.get(i)).registerCallback(controller.getFocusExposureInterface());
            }
        }
    }

    /**
     * Frame nodes that are FocusTarget instances take the request; the base camera focuses
     * directly only when no such node exists. Nothing happens if the camera is not focusable.
     */
    @Override
    public void startAutoFocus(int focusX, int focusY, Rect cameraBounds, int previewWidth, int previewHeight, boolean useAspectRatio, boolean continueFocusing) {
        if (baseCameraManager.isFocusable()) {
            boolean handled = false;
            ArrayList<Feature> frameNodes = mNodesServer.getFrameNodes();
            for (int i = 0; i < frameNodes.size(); i++) {
                if (frameNodes.get(i) instanceof FocusTarget) {
                    ((FocusTarget) frameNodes.get(i)).autoFocus(focusX, focusY, cameraBounds, previewWidth, previewHeight, useAspectRatio, continueFocusing);
                    handled = true;
                }
            }
            if (!handled) {
                baseCameraManager.autoFocus(focusX, focusY, cameraBounds, previewWidth, previewHeight, useAspectRatio, continueFocusing);
            }

        }
    }

    protected void notifySecurityPermissionDenied() {
        if (CameraLog.isEnabled()) {
            CameraLog.e(TAG, "Camera permission denied by unknown security programs.");
        }
    }

    /**
     * Same routing as startAutoFocus, for metering.
     */
    @Override
    public void startAutoMetering(int focusX, int focusY, Rect cameraBounds, int previewWidth, int previewHeight, boolean useAspectRatio) {
        if (baseCameraManager.isFocusable()) {
            boolean handled = false;
            ArrayList<Feature> frameNodes = mNodesServer.getFrameNodes();
            for (int i = 0; i < frameNodes.size(); i++) {
                if (frameNodes.get(i) instanceof FocusTarget) {
                    ((FocusTarget) frameNodes.get(i)).autoMetering(focusX, focusY, cameraBounds, previewWidth, previewHeight, useAspectRatio);
                    handled = true;
                }
            }
            if (!handled) {
                baseCameraManager.autoMetering(focusX, focusY, cameraBounds, previewWidth, previewHeight, useAspectRatio);
            }
        }
    }

    /**
     * Requires both that no operation is in flight here and that the base camera's state allows a
     * capture.
     */
    @Override
    public boolean canTakePicture() {
        return !isCameraBusy() && baseCameraManager.canTakePicture();
    }

    protected void onPreviewFrameDisabled() {
        /* no impl */
    }

    /**
     * An idle base camera gets the new controller bound immediately without opening. Otherwise the
     * change flag is set and the preview stopped or the camera closed; onCameraReleased then
     * starts the new controller, and afterCameraStartPreview finishes the change.
     */
    @Override
    public synchronized boolean changeBaseCamera(CameraController newCamera) {
        if (isCameraBusy()) {
            // Camera is running, can't change.
            return false;
        }
        CameraLog.d(TAG, "changeBaseCamera called.");
        if ("IDLE".equals(baseCameraManager.getState())) {
            // Current camera is idle, bind the new camera directly
            baseCamera = newCamera;
            startBaseCamera(false);
        } else {
            baseCamera = newCamera;
            changingBaseCamera.set(true);
            if (baseCameraManager.isPreviewOrFocusing()) {
                stopPreview();
            } else {
                baseCameraManager.closeCamera();
            }
        }
        return true;
    }

    /**
     * Lets library code force first-frame handling when frame dispatch is off; it does nothing
     * once the first frame is marked available.
     */
    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void dispatchFirstFrame() {
        if (!firstFrameAvailable.get()) {
            onFirstFrameAvailable();
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "dispatchFirstFrameCallback mFirstFrameAvailable is false");
            }
        }
    }

    protected void onCameraReady() {
        /* no impl */
    }

    @Override
    public Handler getCameraHandler() {
        return baseCameraManager.getCameraHandler();
    }

    /**
     * Only completes the aspect switch while the camera is previewing or focusing; otherwise it
     * just logs.
     */
    protected void onFirstFrameAvailable() {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "On first frame available.");
        }
        if (baseCameraManager.isPreviewOrFocusing()) {
            // Current preview is valid. Notify the latest aspect ratio.
            finishAspectRatioSwitch(cameraInfo.getCurrentAspectRatio());
        } else {
            if (CameraLog.isEnabled()) {
                CameraLog.e(TAG, "Current camera state is not allow to set flash mode.");
            }
        }
    }

    /**
     * Bound to the main looper. The weak reference lets a delayed permission message outlive the
     * camera object without keeping it reachable; if it was collected, the message is dropped.
     */
    private static class CameraHandler extends Handler {
        private WeakReference<MTCameraImpl> cameraRef;

        public CameraHandler(MTCameraImpl camera) {
            super(Looper.getMainLooper());
            cameraRef = new WeakReference<>(camera);
        }

        @Override
        public void handleMessage(Message msg) {
            MTCameraImpl camera = cameraRef.get();
            if (camera != null) {
                switch (msg.what) {
                    case MT_CAMERA_MSG_CHECK_PERMISSION:
                        if (CameraLog.isEnabled()) {
                            CameraLog.e(TAG, "run check camera permission denied.");
                        }
                        StateCamera baseCamera = camera.baseCameraManager;
                        Context context = camera.cameraContext.getContext();
                        boolean frameReceived = camera.previewFrameReceived.get();
                        // Previewing without any frame received: the permission may have been denied
                        if (context != null && baseCamera != null && baseCamera.isPreviewOrFocusing() && !frameReceived
                                && CameraUtils.isPackageInstalled(context, "com.iqoo.secure")) {
                            if (CameraLog.isEnabled()) {
                                CameraLog.e(TAG, "Failed to open camera, maybe the camera permission is denied.");
                            }
                            camera.onCameraOpenError(baseCamera, "CAMERA_PERMISSION_DENIED");
                        }
                        camera.disablePreviewFrameIfPossible();
                        break;
                }
            }
        }
    }

    /**
     * Forwards orientation updates to the overridable hooks; pauseCamera and resumeCamera disable
     * and enable its source.
     */
    private class OrientationListener implements OrientationUpdater.Callback {
        @Override
        public void onPreviewRotationChanged(int orientation) {
            onPreviewRotated(orientation);
        }

        @Override
        public void onDisplayRotationChanged(int orientation) {
            onDisplayRotated(orientation);
        }
    }
}
