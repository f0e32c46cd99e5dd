/*
 * Drives a camera screen by reacting to host lifecycle calls and camera callbacks. It opens a
 * chosen camera and applies sizes, flash, focus and other parameters taken from a configuration
 * object. It attaches the preview surface and keeps a layout view's display rect, surface rect and
 * preview cover in step with the camera. Work flows from onCreate2 or onStart2 through
 * openCameraIfPossible to onCameraInfoReady, which pushes all parameters in one edit, then on to
 * preview start and the first preview frame. Atomic flags mark switching and size-change phases:
 * isBusy reads them to refuse pictures, and onCameraStopped reads them to pick what to do once the
 * preview stops. A main-looper handler posts cover hiding and a delayed no-frame check, and an
 * orientation listener records the rotation used for JPEG orientation and crop.
 */
package com.renvozo.library.account.camera.library;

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
import android.provider.Settings;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.XmlRes;
import androidx.core.content.ContextCompat;

import com.renvozo.library.account.R;
import com.renvozo.library.camera.MTCamera.AspectRatio;
import com.renvozo.library.camera.MTCamera.CameraConfig;
import com.renvozo.library.camera.MTCamera.CameraError;
import com.renvozo.library.camera.MTCamera.CameraOptions;
import com.renvozo.library.camera.MTCamera.CameraSettings;
import com.renvozo.library.camera.MTCamera.CameraSize;
import com.renvozo.library.camera.MTCamera.Facing;
import com.renvozo.library.camera.MTCamera.FlashMode;
import com.renvozo.library.camera.MTCamera.FocusArea;
import com.renvozo.library.camera.MTCamera.FocusMode;
import com.renvozo.library.camera.MTCamera.PictureSize;
import com.renvozo.library.camera.MTCamera.PreviewSize;
import com.renvozo.library.camera.MTCamera.Resolution;
import com.renvozo.library.camera.MTCamera.SecurityProgram;
import com.renvozo.library.camera.MTCamera.SizeOption;
import com.renvozo.library.camera.basecamera.BaseCamera;
import com.renvozo.library.account.camera.library.basecamera.CameraInfoImpl;
import com.renvozo.library.account.camera.library.basecamera.StateCamera;
import com.renvozo.library.account.camera.library.util.CameraSupportUtils;
import com.renvozo.library.camera.util.CameraUtils;
import com.renvozo.library.account.camera.library.util.MTGestureDetector;
import com.renvozo.library.account.camera.library.util.PictureUtils;
import com.renvozo.library.account.util.AccountSdkLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import account.security.SecurityProgramParser;

/**
 * Overrides the base class's lifecycle hooks (the names ending in 2) and its camera callbacks; the
 * constructor passes the camera to the base class before keeping its own reference.
 */
class CameraController extends CameraCallbackBase {

    // 对焦模式优先级
    private static final MTCamera.FocusMode[] focusModePriority = new MTCamera.FocusMode[]{
            MTCamera.FocusMode.CONTINUOUS_PICTURE, MTCamera.FocusMode.AUTO,
            MTCamera.FocusMode.FIXED, MTCamera.FocusMode.OFF
    };
    /**
     * State-tracking camera wrapper; every open, close, preview and parameter edit goes through
     * it.
     */
    private StateCamera camera;
    /**
     * Stays null until onCameraInfoReady, so the support checks test it for null, while
     * updateSurfaceRect and choosePreviewSize expect it to be set.
     */
    private CameraInfoImpl cameraInfo;
    private CameraConfig cameraConfig;
    private DisplayOrientationListener orientationListener;
    private CameraHost host;
    private int layoutId;
    private MTCameraLayout cameraLayout;
    /**
     * When sizeChangePending is set and this is non-null, onCameraStopped applies it as the new
     * preview size and restarts the preview.
     */
    private MTCamera.Resolution pendingPictureSize;
    private CameraHandler handler;
    /**
     * Opened by onCameraOpenedSuccess only while cameraSwitching is set and this is non-empty.
     */
    private String otherCameraId;
    /**
     * Rotation snapshot taken at shutter time and copied into the picture's deviceOrientation, so
     * turning the device before the JPEG arrives does not change the crop.
     */
    private int lastJpegOrientation;
    private MTGestureDetector gestureDetector;
    private SurfaceHolder surfaceHolder;
    private SurfaceTexture surfaceTexture;
    /**
     * Cache filled at most once with a non-empty parse result; loadSecurityPrograms returns this
     * same list.
     */
    private List<SecurityProgram> securityPrograms = new ArrayList<>();
    /**
     * Set true in onCameraInfoReady and false in onCameraOpenedSuccess; isCameraReady and
     * isFrontCameraOpened need it in addition to the camera's own state.
     */
    private boolean cameraOpened;
    /**
     * Current preview parameters; replaced only through applyPreviewParams when a new value
     * differs, and the configuration receives copies of it.
     */
    private PreviewSize previewParams = new PreviewSize();
    @XmlRes
    private int securityProgramsXmlId;
    /**
     * Set by every preview frame and cleared when a camera opens; the handler's delayed check
     * reads it to tell whether frames ever arrived.
     */
    private final AtomicBoolean frameReceived = new AtomicBoolean(false);
    /**
     * While set, updatePreviewCover respects showPreviewCover, setFlashMode refuses, and
     * onCameraStopped closes the camera instead of restarting preview.
     */
    private final AtomicBoolean cameraSwitching = new AtomicBoolean(false);
    /**
     * Set when switchAspectRatio starts and cleared in onAspectRatioSwitched or onStop2; while
     * set, onCameraStopped reapplies sizes and the first frame finishes the switch.
     */
    private final AtomicBoolean aspectRatioSwitching = new AtomicBoolean(false);
    /**
     * Cleared once new preview params turn out unchanged or an aspect switch completes; isBusy
     * blocks pictures while it is set.
     */
    private final AtomicBoolean previewParamsChanging = new AtomicBoolean(false);
    /**
     * True until the first frame of a preview is seen; reset on every stop so each new preview
     * reports its first frame exactly once.
     */
    private final AtomicBoolean firstFramePending = new AtomicBoolean(true);
    /**
     * Must be true, together with firstFramePending, for a frame to trigger onFirstFrameAvailable.
     */
    private final AtomicBoolean firstFrameWanted = new AtomicBoolean(true);
    /**
     * Set on the first frame, cleared on stop and on camera info; onAspectRatioSwitched hides the
     * cover only once this is set.
     */
    private final AtomicBoolean previewStarted = new AtomicBoolean(false);
    /**
     * Marks a pending preview-size change; onCameraStopped applies pendingPictureSize while it is
     * set, and onCameraPreviewStarted clears it and checks ratios.
     */
    private final AtomicBoolean sizeChangePending = new AtomicBoolean(false);
    /**
     * Starts true, cleared by onPause2 and set again on stop and open; updatePreviewCover shows
     * the cover only while it is set.
     */
    private final AtomicBoolean previewActive = new AtomicBoolean(true);
    /**
     * Copied from the resumeAfterTake argument; onPreviewStopped restarts preview when it is true.
     */
    private boolean previewResumeNeeded;
    private boolean fpsEnabled;
    /**
     * Consulted only while a camera switch is running; otherwise the cover is shown whenever
     * preview is active.
     */
    private boolean showPreviewCover = true;
    private boolean highlightScreen;
    /**
     * Set before the open in onCameraCreate so onStart2 does not open a second time; cleared when
     * camera info arrives or the open fails, which lets onStart2 retry.
     */
    private boolean openRequested = false;

    /**
     * The orientation listener is only created here; onResume2 enables it and onPause2 disables
     * it. The handler is bound to the main looper.
     */
    public CameraController(StateCamera camera, CameraOptions options) {
        super(camera);
        this.host = options.host;
        this.camera = camera;
        this.layoutId = options.layoutId;
        this.cameraConfig = options.cameraConfig;
        this.orientationListener = new DisplayOrientationListener(host.getContext());
        this.handler = new CameraHandler(this);
        this.fpsEnabled = options.fpsEnabled;
        this.gestureDetector = options.gestureDetector;
        this.securityProgramsXmlId = options.securityProgramsXmlId;
        this.highlightScreen = options.highlightScreen;
        this.showPreviewCover = options.showPreviewCover;
    }

    /**
     * Always refreshes the display rect first; a changed aspect ratio hands off to
     * switchAspectRatio, whose completion clears previewParamsChanging, otherwise the flag is
     * cleared right away.
     */
    private void onPreviewParamsChanged(@NonNull PreviewSize curParams, @NonNull PreviewSize oldParams) {
        AccountSdkLog.debug("On preview params changed:\n" +
                          "NewParams: " + curParams + "\n" +
                          "OldParams: " + oldParams);
        updateDisplayRect();
        if (!curParams.aspectRatio.equals(oldParams.aspectRatio)) {
            AccountSdkLog.debug("Aspect ratio changed from " + oldParams.aspectRatio + " to " + curParams.aspectRatio);
            switchAspectRatio(curParams.aspectRatio, oldParams.aspectRatio);
        } else {
            AccountSdkLog.debug("Aspect ratio no changed.");
            previewParamsChanging.set(false);
        }
    }

    /**
     * Does nothing when no front or back camera id is available.
     */
    private void openCameraIfPossible() {
        String cameraId = chooseCameraId();
        if (!TextUtils.isEmpty(cameraId)) {
            camera.openCamera(cameraId, 5000);
        }
    }

    /**
     * Pushes the current previewParams into the bound layout, so cameraLayout must already be
     * bound.
     */
    private void updateDisplayRect() {
        AccountSdkLog.debug("Update display rect: " + previewParams);
        cameraLayout.setPreviewParams(previewParams);
        cameraLayout.updateDisplayRect();
    }

    /**
     * Uses the camera's current preview size, so this needs cameraInfo from onCameraInfoReady as
     * well as a bound layout.
     */
    private void updateSurfaceRect() {
        AccountSdkLog.debug("Update surface rect.");
        cameraLayout.setPreviewSize(cameraInfo.getCurrentPreviewSize());
        cameraLayout.updateSurfaceRect();
    }

    /**
     * Runs the hide on the main looper; a zero delay still defers it until after the current
     * message.
     */
    private void postHidePreviewCoverDelayed(long time) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onHidePreviewCover2();
            }
        }, time);
    }

    /**
     * During a camera switch the cover is shown only if both previewActive and showPreviewCover
     * hold; otherwise previewActive alone decides, so after onPause2 the cover is not shown by
     * onStop2.
     */
    private void updatePreviewCover() {
        if (this.cameraSwitching.get()) {
            if (previewActive.get() && this.showPreviewCover) {
                onShowPreviewCover2();
            }
        } else if (previewActive.get()) {
            onShowPreviewCover2();
        }
    }

    /**
     * Message what 0 is handled in CameraHandler and removed again in onCameraStopped, so a stop
     * within 3500 ms cancels the check.
     */
    private void sendDelayedCheckMessage() {
        // Checks later whether any preview frame has arrived
        handler.sendEmptyMessageDelayed(0, 3500);
    }

    /**
     * Loading is what decides the outcome: a non-empty list of known programs is only logged as
     * doubtful, and an empty one falls through to onPermissionDenied.
     */
    private void checkSecurityPrograms() {
        List<SecurityProgram> programs = loadSecurityPrograms();
        if (!programs.isEmpty()) {
            warnDoubtfulSecurityPrograms(securityPrograms);
        } else {
            onPermissionDenied();
        }
    }

    /**
     * Only logs a warning; nothing is changed, and a missing info or size skips the check.
     */
    private void checkSizeRatios(CameraSettings info) {
        if (info == null) {
            return;
        }
        CameraSize picture = info.getCurrentPictureSize();
        CameraSize preview = info.getCurrentPreviewSize();
        if (picture == null || preview == null) {
            return;
        }

        float ratioPicture = (float) picture.width / picture.height;
        float ratioPreview = (float) preview.width / preview.height;
        // The tolerance is an absolute gap of 0.05 between width/height ratios: 4000x3000 gives
        // 1.333 and 1920x1080 gives 1.778, a gap of 0.444, so that pair warns.
        float diff = Math.abs(ratioPicture - ratioPreview);

        // Check preview ratio equal to picture ratio
        // we allow 5%;
        if (diff > 0.05f) {
            AccountSdkLog.warn("Picture size ratio [" + picture + ", " + ratioPicture + "] " +
                              "must equal to preview size ratio [" + preview + ", " + ratioPreview + "].");
        }
    }

    /**
     * Skipped when the host has no activity, since the orientation is derived from the activity's
     * display.
     */
    private void updateDisplayOrientation() {
        Activity activity = host.getActivity();
        if (activity != null) {
            int orientation = CameraUtils.getDisplayOrientation(cameraInfo, activity);
            camera.setDisplayOrientation(orientation);
        }
    }

    /**
     * The configuration gets a copy, so it cannot alter the current params before
     * applyPreviewParams compares them.
     */
    private void initPreviewParams() {
        // Note: this must be called when camera ready
        if (isCameraReady()) {
            PreviewSize params = cameraConfig.getPreviewParams(previewParams.copy());
            AccountSdkLog.debug("Initialize preview params: " + params);
            applyPreviewParams(params);
        }
    }

    /**
     * A null or equal result counts as no change and ends the change phase at once; otherwise the
     * old value is copied before the field is replaced so the callback can compare the two.
     */
    private void applyPreviewParams(PreviewSize newParams) {
        if (newParams != null && !previewParams.equals(newParams)) {
            PreviewSize oldParams = previewParams.copy();
            this.previewParams = newParams;
            onPreviewParamsChanged(newParams, oldParams);
        } else {
            previewParamsChanging.set(false);
        }
    }

    /**
     * The configured facing wins when that camera exists, else front beats back. With no
     * preference and both cameras, FRONT is chosen; asking for BACK on a front-only device yields
     * the front id; no cameras yields null.
     */
    @Nullable
    private String chooseCameraId() {
        boolean canUseFront = camera.hasFrontFacingCamera();
        boolean canUseBack = camera.hasBackFacingCamera();
        Facing des = cameraConfig.chooseFacing(canUseFront, canUseBack);
        if (des == null) {
            if (canUseFront) {
                des = Facing.FRONT;
            } else if (canUseBack) {
                des = Facing.BACK;
            }
        }
        String cameraId = null;
        if (des == Facing.FRONT && canUseFront) {
            cameraId = camera.getFrontFacingCameraId();
        } else if (des == Facing.BACK && canUseBack) {
            cameraId = camera.getBackFacingCameraId();
        } else if (canUseFront) {
            cameraId = camera.getFrontFacingCameraId();
        } else if (canUseBack) {
            cameraId = camera.getBackFacingCameraId();
        }
        return cameraId;
    }

    /**
     * Parses only while the cache is empty, from the custom XML resource when one was given and
     * the default resource otherwise; a null or empty result leaves the cache empty, so the next
     * call parses again.
     */
    private List<SecurityProgram> loadSecurityPrograms() {
        Context context = host.getContext();
        if (securityPrograms.isEmpty() && context != null) {
            SecurityProgramParser parser = new SecurityProgramParser(context);
            List<SecurityProgram> programs;
            if (securityProgramsXmlId != 0) {
                programs = parser.loadSecurityPrograms(securityProgramsXmlId);
                if (programs != null) {
                    securityPrograms.addAll(programs);
                }
            } else {
                programs = parser.loadSecurityPrograms(R.xml.accountsdk_mtcamera_security_programs);
                if (programs != null) {
                    securityPrograms.addAll(programs);
                }
            }
        }
        return securityPrograms;
    }

    /**
     * Returns null when the configured mode is not in the supported list or cameraInfo is not yet
     * set.
     */
    @Nullable
    private MTCamera.FlashMode chooseFlashMode() {
        FlashMode flashMode = cameraConfig.getFlashMode(cameraInfo);
        if (isFlashModeSupported(flashMode)) {
            return flashMode;
        }
        return null;
    }

    /**
     * A supported configured mode wins; otherwise the first supported mode in focusModePriority is
     * used, so a device offering only AUTO and FIXED gets AUTO. Null means none matched.
     */
    @Nullable
    private MTCamera.FocusMode chooseFocusMode() {
        FocusMode mode = cameraConfig.getFocusMode(cameraInfo);
        if (mode != null && isFocusModeSupported(mode)) {
            return mode;
        }
        for (FocusMode m : focusModePriority) {
            if (isFocusModeSupported(m)) {
                return m;
            }
        }
        return null;
    }

    private int getBeautyLevel() {
        return cameraConfig.getBeautyLevel();
    }

    private boolean isOisEnabled() {
        return cameraConfig.isOisEnabled();
    }

    /**
     * Null means no change: either the configuration gives no size or it equals the current
     * picture size.
     */
    @Nullable
    private SizeOption choosePictureSize() {
        SizeOption option = cameraConfig.getPictureSize(cameraInfo);
        if (option != null && !option.equals(cameraInfo.getCurrentPictureSize())) {
            return option;
        }
        return null;
    }

    private int getFocusStrength() {
        return cameraConfig.getFocusStrength();
    }

    /**
     * A null from the configuration becomes 640x480 before comparing; the result is null when it
     * equals the current preview size.
     */
    @Nullable
    private Resolution choosePreviewSize(SizeOption option) {
        Resolution resolution = cameraConfig.getPreviewSize(cameraInfo, option);
        if (resolution == null) {
            // Fall back to a fixed default preview size
            resolution = new Resolution(640, 480);
        }
        if (!resolution.equals(cameraInfo.getCurrentPreviewSize())) {
            return resolution;
        }
        return null;
    }

    /**
     * A null layout leaves any previously bound layout and its callback in place.
     */
    private void bindCameraLayout(MTCameraLayout layout) {
        if (layout != null) {
            layout.setCameraLayoutCallback(this);
            cameraLayout = layout;
        }
    }

    /**
     * False when the host has no context as well as when permission is not granted.
     */
    private boolean hasCameraPermission() {
        Context context = host.getContext();
        return context != null && ContextCompat.checkSelfPermission(context, "android.permission.CAMERA")
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same test as choosePictureSize, but returning only whether a change is due.
     */
    private boolean isPictureSizeChanged() {
        SizeOption option = cameraConfig.getPictureSize(cameraInfo);
        CameraSize size = option;
        return size != null && !size.equals(cameraInfo.getCurrentPictureSize());
    }

    /**
     * Same test as choosePreviewSize, including the 640x480 default, but it passes the
     * configuration's picture option directly even when it equals the current picture size.
     */
    private boolean isPreviewSizeChanged() {
        SizeOption option = cameraConfig.getPictureSize(cameraInfo);
        CameraSize size = cameraConfig.getPreviewSize(cameraInfo, option);
        if (size == null) {
            // Fixed preview size for default
            size = new Resolution(640, 480);
        }
        if (!size.equals(cameraInfo.getCurrentPreviewSize())) {
            AccountSdkLog.debug("Preview size changed from " + cameraInfo.getCurrentPreviewSize() + " to " + size);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Releases the camera; nothing else here is torn down.
     */
    @Override
    public void onDestroy2() {
        AccountSdkLog.debug("onDestroy() called");
        camera.release();
    }

    protected void onPermissionDenied() {
        AccountSdkLog.warn("Camera permission denied by unknown security programs.");
    }

    /**
     * previewActive is cleared before stopping so the cover logic treats the paused screen as
     * inactive.
     */
    @Override
    public void onPause2() {
        AccountSdkLog.debug("onPause() called");
        orientationListener.disable();
        previewActive.set(false);
        camera.stopPreview();
    }

    /**
     * Opens only from the IDLE state, so a grant while the camera is already opening or open does
     * not reopen it.
     */
    @CallSuper
    protected void onPermissionGranted() {
        AccountSdkLog.debug("Camera permission has been granted at runtime.");
        AccountSdkLog.debug("Open camera on permission granted.");
        if (camera.getState() == StateCamera.State.IDLE) {
            openCameraIfPossible();
        }
    }

    /**
     * Keeps the index of the last CAMERA entry and opens only when that entry is granted on API 23
     * or later; other permissions are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // we only concern camera permission
        int permissionIndex = -1;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals("android.permission.CAMERA")) {
                permissionIndex = i;
            }
        }
        if (permissionIndex != -1 && grantResults.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults[permissionIndex] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted();
        }
    }

    /**
     * Marks the open as requested before opening, so the onStart2 that follows skips its own
     * attempt.
     */
    @CallSuper
    @MainThread
    protected void onCameraCreate(CameraHost cameraHost, @Nullable Bundle savedInstanceState) {
        if (hasCameraPermission()) {
            AccountSdkLog.debug("Open camera onCreate");
            openRequested = true;
            openCameraIfPossible();
        } else {
            AccountSdkLog.warn("Failed to open camera on start due to camera permission denied at runtime.");
        }
    }

    /**
     * Restarts preview only for a camera that is already prepared; a first open starts preview
     * through onCameraPreviewReady instead.
     */
    @Override
    public void onResume2() {
        AccountSdkLog.debug("onResume() called");
        orientationListener.enable();
        if (camera.isPrepared()) {
            camera.startPreview();
        }
    }

    @Override
    public void onSaveInstanceState2(@NonNull Bundle outState) {
        AccountSdkLog.debug("onSaveInstanceState() called with: outState = [" + outState + "]");
    }

    /**
     * The cover goes up first so the view stays hidden until a frame arrives; the open is
     * attempted only when onCameraCreate did not already request one.
     */
    @Override
    @MainThread
    public void onStart2() {
        AccountSdkLog.debug("onStart() called");
        updatePreviewCover();
        if (!openRequested) {
            if (hasCameraPermission()) {
                AccountSdkLog.debug("Open camera onStart");
                openCameraIfPossible();
            } else {
                AccountSdkLog.warn("Failed to open camera on start due to camera permission denied at runtime.");
            }
        }
    }

    /**
     * Runs on the main looper through the handler. During an aspect switch the first frame
     * completes the switch with a 50 ms hide delay; otherwise the cover is hidden on the next
     * message.
     */
    protected void onFirstFrameAvailable() {
        AccountSdkLog.debug("On first frame available.");
        previewStarted.set(true);
        if (aspectRatioSwitching.get()) {
            onAspectRatioSwitched(cameraInfo.getCurrentAspectRatio(), 50);
        } else {
            postHidePreviewCoverDelayed(0);
        }
    }

    /**
     * Switch flags are cleared before closing so that any stop callback that follows takes none of
     * the switch branches in onCameraStopped.
     */
    @Override
    @MainThread
    public void onStop2() {
        AccountSdkLog.debug("onStop() called");
        cameraSwitching.set(false);
        aspectRatioSwitching.set(false);
        camera.clearActions();
        camera.closeCamera();
        updatePreviewCover();
    }

    /**
     * No-op until a layout is bound.
     */
    protected void onHidePreviewCover2() {
        AccountSdkLog.debug("onHidePreviewCover() called");
        if (cameraLayout != null) {
            cameraLayout.hidePreviewCover();
        }
    }

    /**
     * Stores the holder and attaches it when the camera can accept a surface.
     */
    @Override
    public void onSurfaceChanged2(SurfaceHolder surfaceHolder) {
        AccountSdkLog.debug("onSurfaceChanged() called with: surface = [" + surfaceHolder + "]");
        this.surfaceHolder = surfaceHolder;
        this.refreshSurface();
    }

    /**
     * The holder is stored only so releaseSurface takes the holder branch, which nulls it again
     * and detaches it from the camera.
     */
    @Override
    public void onSurfaceDestroyed2(SurfaceHolder holder) {
        super.onSurfaceDestroyed2(holder);

        AccountSdkLog.debug("onSurfaceDestroyed() called with: surface = [" + holder + "]");
        this.surfaceHolder = holder;
        this.releaseSurface();
    }

    /**
     * No-op until a layout is bound.
     */
    protected void onShowPreviewCover2() {
        AccountSdkLog.debug("onShowPreviewCover() called");
        if (cameraLayout != null) {
            cameraLayout.showPreviewCover();
        }
    }

    /**
     * Binding path for non-activity hosts; onCreate2 does the same for activity hosts.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        MTCameraLayout layout = (MTCameraLayout) host.findViewById(layoutId);
        bindCameraLayout(layout);
        configureLayout(host, layout, savedInstanceState);
    }

    /**
     * Gives the layout config-derived params from a copy for an early display rect; the
     * previewParams field itself is only replaced later by initPreviewParams.
     */
    protected void configureLayout(@NonNull CameraHost host,
                                   @NonNull MTCameraLayout layout, Bundle savedInstanceState) {
        layout.setFpsEnabled(fpsEnabled);
        layout.setExtraGestureDetector(gestureDetector);
        layout.setPreviewParams(cameraConfig.getPreviewParams(previewParams.copy()));
        layout.updateDisplayRect();
    }

    /**
     * Refused while the camera is neither opened nor previewing or a switch is running; otherwise
     * returns the result of applying the edit.
     */
    @Override
    public boolean setFlashMode(MTCamera.FlashMode flashMode) {
        if (camera.isOpenedOrPreviewing() && !cameraSwitching.get() && !aspectRatioSwitching.get()) {
            return camera.editParameters()
                    .setFlashMode(flashMode)
                    .apply();
        } else {
            AccountSdkLog.warn("Current camera state is not allow to set flash mode.");
        }
        return false;
    }

    @Override
    public void takeJpegPicture(boolean waitForFocus) {
        doTakeJpegPicture(waitForFocus, false);
    }

    /**
     * @param resumeAfterTake 在成功获取到照片后是否需要重新启动预览。
     */
    public void doTakeJpegPicture(boolean waitForFocus, boolean resumeAfterTake) {
        // canTakePicture already requires the camera to accept a picture; only a failure of the
        // outer check reports onTakePictureFailed.
        if (this.canTakePicture()) {
            if (camera.canTakePicture()) {
                previewResumeNeeded = resumeAfterTake;
                // The listener's last rotation is saved for onPictureTaken and turned into the
                // JPEG orientation for this camera.
                int displayOrientation = lastJpegOrientation = orientationListener.getOrientation();
                int orientation = CameraUtils.getJpegOrientation(cameraInfo, displayOrientation);
                camera.takeJpegPicture(orientation, false, waitForFocus);
            }
        } else {
            AccountSdkLog.warn("Current camera state is not allow to take jpeg picture.");
            onTakePictureFailed();
        }
    }

    /**
     * Clears both change flags; the cover is hidden after the delay only if the camera is
     * previewing or focusing and a frame has been seen, otherwise it stays up.
     */
    protected void onAspectRatioSwitched(@NonNull AspectRatio aspectRatio, int delayTime) {
        aspectRatioSwitching.set(false);
        previewParamsChanging.set(false);
        if (isZoomSupported() && isPreviewStarted()) {
            postHidePreviewCoverDelayed(delayTime);
        }
        AccountSdkLog.debug("----------------------- Switch Aspect Ratio Finish ------------------------");
    }

    /**
     * Ends the switch phase so isBusy and setFlashMode allow work again.
     */
    protected void onCameraSwitched() {
        cameraSwitching.set(false);
        AccountSdkLog.debug("Switch camera success.");
        AccountSdkLog.debug("----------------------- Switch Camera Finish ------------------------");
    }

    /**
     * Shows the cover when the surface rect must change or either size changes, hiding the resize
     * until onAspectRatioSwitched hides it again.
     */
    protected void updatePreviewCoverIfNeeded(@NonNull AspectRatio oldAspectRatio, boolean previewSizeChanged,
                                              boolean pictureSizeChanged) {
        if (cameraLayout.needsSurfaceRectUpdate() || previewSizeChanged || pictureSizeChanged) {
            updatePreviewCover();
        }
    }

    /**
     * Both the controller's flags and the camera's own state must allow a picture.
     */
    public boolean canTakePicture() {
        return !this.isBusy() && camera.canTakePicture();
    }

    /**
     * Writes the new aspect ratio into cameraInfo, so later size choices made from cameraInfo see
     * it; skipped when camera.canOpen() is false.
     */
    protected void applyCameraSettings() {
        if (camera.canOpen()) {
            cameraInfo.setCurrentAspectRatio(previewParams.aspectRatio);
        }
    }

    /**
     * Only FAILED_TO_GET_CAMERA_INFO leads to the security program check.
     */
    @Override
    public void onCameraError(CameraError error) {
        super.onCameraError(error);
        if (error == CameraError.FAILED_TO_GET_CAMERA_INFO) {
            checkSecurityPrograms();
        }
    }

    /**
     * Restarts preview only when the last picture asked for it.
     */
    @Override
    public void onPreviewStopped() {
        if (previewResumeNeeded) {
            camera.startPreview();
        }
    }

    /**
     * A holder is preferred over a texture, and nothing is set unless the camera currently allows
     * it.
     */
    protected void refreshSurface() {
        if (camera.canSetSurface()) {
            if (surfaceHolder != null) {
                camera.setSurface(surfaceHolder);
            } else if (surfaceTexture != null) {
                camera.setSurface(surfaceTexture);
            }
        }
    }

    /**
     * Clearing openRequested lets the next onStart2 try again; only open and permission errors
     * trigger the security program check.
     */
    @Override
    public void onCameraOpenFailed(BaseCamera camera, @NonNull CameraError error) {
        openRequested = false;
        switch (error) {
            case OPEN_CAMERA_ERROR:
            case CAMERA_PERMISSION_DENIED:
                checkSecurityPrograms();
                break;
        }
    }

    /**
     * Only one of the two surfaces is released per call, the holder first.
     */
    protected void releaseSurface() {
        if (surfaceHolder != null) {
            surfaceHolder = null;
            if (camera.canSetSurface()) {
                camera.setSurface((SurfaceHolder) null);
            }
        } else if (surfaceTexture != null) {
            surfaceTexture = null;
            if (camera.canSetSurface()) {
                camera.setSurface((SurfaceTexture) null);
            }
        }
    }

    @Override
    public void onPictureTaken(PictureSize pictureSize) {
        // GN151 前置：图片尺寸与当前拍照尺寸不一致时直接返回
        if ("GN151".equalsIgnoreCase(Build.MODEL)) {
            // On one device model, a front picture whose decoded area differs from the current
            // picture size returns early with none of the fields below set: 1920x1080 (2073600)
            // against 1280x720 (921600) returns.
            if (isFrontCameraOpened() && pictureSize.data != null) {
                InputStream inputStream = new ByteArrayInputStream(pictureSize.data);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888; //默认是Bitmap.Config.ARGB_8888
                options.inJustDecodeBounds = true; //只读取尺寸，不分配像素内存
                Rect outRect = new Rect();
                // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeStream(inputStream, outRect, options);
                CameraSize cameraSize = cameraInfo.getCurrentPictureSize();
                if (cameraSize.width * cameraSize.height != options.outWidth * options.outHeight) {
                    return;
                }
            }
        }
        Context context = host.getContext();
        if (context != null) {
            // Mirror and rotation depend on facing; without a context they fall back to no mirror
            // and zero rotation.
            pictureSize.mirror = PictureUtils.needsMirror(context, cameraInfo.getFacing() == Facing.FRONT);
            pictureSize.rotation = PictureUtils.getRotation(context, pictureSize.data, cameraInfo.getFacing() == Facing.FRONT, cameraInfo.getOrientation());
        } else {
            pictureSize.mirror = false;
            pictureSize.rotation = 0;
            AccountSdkLog.error("Failed to init mirror flag and rotation as context is null.");
        }
        // The EXIF value is derived from the rotation and mirror just set, while the original is
        // read from the JPEG bytes.
        pictureSize.exifOrientation = PictureUtils.toExifOrientation(pictureSize.rotation, pictureSize.mirror);
        pictureSize.originalExifOrientation = PictureUtils.readExifOrientation(pictureSize.data);
        pictureSize.aspectRatio = cameraInfo.getCurrentAspectRatio();
        pictureSize.deviceOrientation = lastJpegOrientation;

        // Expects a bound layout; the display rect within the surface becomes the crop.
        RectF previewRect = cameraLayout.getDisplayRectOnSurface();
        int baseRotation = CameraSupportUtils.getRotationCorrection(context, cameraInfo.getFacing());
        int rotation = baseRotation;
        // Surface.ROTATION_90, _180 and _270 constants become 90, 180 and 270 degrees; any other
        // value is used as it stands.
        if (baseRotation == Surface.ROTATION_90 || baseRotation == Surface.ROTATION_180 || baseRotation == Surface.ROTATION_270) {
            rotation = baseRotation * 90;
        }
        // 最终显示角度
        rotation = (pictureSize.deviceOrientation + rotation) % 360;
        // Upright or upside-down results keep the rect; sideways results swap x and y. Device 90
        // with ROTATION_90 gives (90+90)%360=180, kept; device 0 with it gives 90, swapped.
        if (rotation == 0 || rotation == 180) {
            pictureSize.cropRect = new RectF(previewRect.left, previewRect.top, previewRect.right, previewRect.bottom);
        } else {
            pictureSize.cropRect = new RectF(previewRect.top, previewRect.left, previewRect.bottom, previewRect.right);
        }
        AccountSdkLog.debug("On jpeg picture taken: " + pictureSize);
    }

    /**
     * Expects a bound layout; resizes the surface rect to the new preview size.
     */
    @Override
    public void onPreviewSizeChanged(@NonNull Resolution size) {
        cameraLayout.setPreviewSize(size);
        cameraLayout.updateSurfaceRect();
    }

    protected CameraHost getCameraHost() {
        return host;
    }

    /**
     * A running switch finishes here; a pending size change only gets a ratio check; a plain start
     * arms the no-frame check. In every case layout animation is turned back on.
     */
    @Override
    public void onCameraPreviewStarted(BaseCamera camera) {
        if (cameraSwitching.get()) {
            onCameraSwitched();
        } else if (sizeChangePending.get()) {
            sizeChangePending.set(false);
            checkSizeRatios(cameraInfo);
        } else {
            // preview started, wait if the frame data can receive, if not, we failed
            // to open the camera.
            sendDelayedCheckMessage();
        }
        cameraLayout.setAnimEnabled(true);
    }

    /**
     * Clears the frame flag so the delayed check only counts frames from this camera.
     */
    @Override
    public void onCameraOpened(BaseCamera camera) {
        frameReceived.set(false);
        checkSizeRatios(cameraInfo);
    }

    /**
     * Resets per-preview state and cancels the pending no-frame check before choosing a branch: a
     * camera switch closes the camera; an aspect switch applies new sizes and restarts; a pending
     * size change applies pendingPictureSize and restarts.
     */
    @Override
    public void onCameraStopped(BaseCamera camera) {
        super.onCameraStopped(camera);
        firstFramePending.set(true);
        previewStarted.set(false);
        previewActive.set(true);
        handler.removeMessages(0);
        if (cameraSwitching.get()) {
            this.camera.closeCamera();
        } else if (aspectRatioSwitching.get()) {
            // Sizes are recomputed now because applyCameraSettings already stored the new aspect
            // ratio.
            SizeOption option = choosePictureSize();
            Resolution preview = choosePreviewSize(option);
            this.camera.editParameters()
                    .setPictureSize(option)
                    .setPreviewSize(preview)
                    .apply();
            this.updateSurfaceRect();
            this.camera.startPreview();
        } else if (sizeChangePending.get() && this.pendingPictureSize != null) {
            this.camera.editParameters()
                    .setPreviewSize(this.pendingPictureSize)
                    .apply();
            this.onPreviewSizeChanged(this.pendingPictureSize);
            this.camera.startPreview();
        }
    }

    /**
     * Null until camera info is ready.
     */
    @Nullable
    public CameraSettings getCameraInfo() {
        return cameraInfo;
    }

    @Override
    public void onCameraStarted(BaseCamera camera) {
        super.onCameraStarted(camera);
    }

    @Override
    public void onAutoFocusStart() {
    }

    @Override
    public void onAutoFocusFailed() {
    }

    @Override
    public void onAutoFocusSuccess() {
    }

    @Override
    public void onAutoFocusCanceled() {
    }

    /**
     * Every frame marks frameReceived; only the first one after a stop posts onFirstFrameAvailable
     * to the main looper, since firstFramePending is cleared here before posting.
     */
    @Override
    public void onPreviewFrame(final byte[] bytes) {
        frameReceived.set(true);
        if (firstFrameWanted.get() && firstFramePending.get()) {
            firstFramePending.set(false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onFirstFrameAvailable();
                }
            });
        }
    }

    /**
     * While switching, this opens the other camera id; otherwise layout animation is disabled
     * until preview starts. previewActive is restored and the cover updated in either case.
     */
    @Override
    public void onCameraOpenedSuccess(BaseCamera camera) {
        if (cameraSwitching.get() && !TextUtils.isEmpty(otherCameraId)) {
            AccountSdkLog.debug("Open the other one camera.");
            this.camera.openCamera(otherCameraId, 5000);
        } else {
            cameraLayout.setAnimEnabled(false);
        }
        cameraOpened = false;
        previewActive.set(true);
        updatePreviewCover();
    }

    /**
     * True from the first frame until the next stop or camera info.
     */
    public boolean isPreviewStarted() {
        return previewStarted.get();
    }

    /**
     * Called with every known raw sensor angle; empty hook for subclasses.
     */
    protected void onRawOrientationChanged(int orientation) {
    }

    /**
     * Called only when the snapped rotation changes; empty hook for subclasses.
     */
    protected void onDisplayOrientationChanged(int orientation) {
    }

    /**
     * Starts preview as soon as the camera reports it is ready, provided it is prepared.
     */
    @Override
    public void onCameraPreviewReady(BaseCamera camera) {
        if (this.camera.isPrepared()) {
            this.camera.startPreview();
        }
    }

    /**
     * Requires the controller's own opened flag as well as the camera's front state.
     */
    public boolean isFrontCameraOpened() {
        return camera.isFrontFacingCameraOpened() && cameraOpened;
    }

    /**
     * Requires the controller's opened flag, set in onCameraInfoReady, as well as an opened
     * camera.
     */
    public boolean isCameraReady() {
        return camera.isOpened() && cameraOpened;
    }

    /**
     * Forwards the focus and metering areas only when the camera allows focus area updates.
     */
    @Override
    public void onSupportedSizesChanged(List<FocusArea> focusAreas, List<FocusArea> meteringAreas) {
        if (camera.canUpdateFocusAreas()) {
            camera.setFocusAreas(focusAreas, meteringAreas);
        }
    }

    /**
     * Any change phase or a busy camera blocks pictures.
     */
    @Override
    public boolean isBusy() {
        return sizeChangePending.get() ||
                previewParamsChanging.get() ||
                cameraSwitching.get() ||
                aspectRatioSwitching.get() ||
                sizeChangePending.get() ||
                camera.isBusy();
    }

    /**
     * cameraInfo and cameraOpened must be set first because initPreviewParams needs isCameraReady
     * and every later step reads cameraInfo; the aspect ratio is stored before sizes are chosen so
     * the choices match it.
     */
    @Override
    public void onCameraInfoReady(BaseCamera camera, @NonNull CameraInfoImpl cameraInfo) {
        cameraOpened = true;
        openRequested = false;
        this.cameraInfo = cameraInfo;
        this.initPreviewParams();
        this.applyCameraSettings();
        this.updateDisplayOrientation();
        this.refreshSurface();
        SizeOption option = choosePictureSize();
        Resolution preview = choosePreviewSize(option);
        MTCamera.FlashMode flashMode = chooseFlashMode();
        FocusMode focusMode = chooseFocusMode();
        int focusStrength = getFocusStrength();
        boolean oisEnabled = isOisEnabled();
        int beautyLevel = getBeautyLevel();
        // All chosen values go to the camera in a single edit; null choices come from the helpers
        // above when nothing needs to change or nothing is supported.
        this.camera.editParameters()
                .setPictureSize(option)
                .setPreviewSize(preview)
                .setFlashMode(flashMode)
                .setFocusMode(focusMode)
                .setFocusStrength(focusStrength)
                .setMeiosOisEnabled(oisEnabled)
                .setMeiosBeautyLevel(beautyLevel)
                .apply();

        // The layout learns the camera is open, then its surface rect is sized to the preview size
        // just applied.
        cameraLayout.setCameraOpened(true);
        updateSurfaceRect();
        // Supported sizes are recorded per facing only when a context is available.
        Context context = host.getContext();
        if (context != null) {
            CameraSupportUtils.recordSupportedPictureSizes(context, cameraInfo.getFacing(), cameraInfo.getSupportedPictureSizes());
            CameraSupportUtils.recordSupportedPreviewSizes(context, cameraInfo.getFacing(), cameraInfo.getSupportedPreviewSizes());
        }
        // A freshly configured camera has no frame and no pending size change yet.
        previewStarted.set(false);
        sizeChangePending.set(false);
    }

    /**
     * False before camera info is ready.
     */
    public boolean isFlashModeSupported(MTCamera.FlashMode flashMode) {
        return cameraInfo != null && CameraUtils.isSupported(flashMode, cameraInfo.getSupportedFlashModes());
    }

    /**
     * False before camera info is ready.
     */
    public boolean isFocusModeSupported(MTCamera.FocusMode focusMode) {
        return cameraInfo != null && CameraUtils.isSupported(focusMode, cameraInfo.getSupportedFocusModes());
    }

    /**
     * Reports whether the camera is previewing or focusing; the aspect switch uses this to decide
     * whether it must stop preview.
     */
    @Override
    public boolean isZoomSupported() {
        return camera.isPreviewingOrFocusing();
    }

    /**
     * Ignored with a warning unless the camera is ready. With a running preview and a size change,
     * preview is stopped and onCameraStopped applies sizes and restarts; otherwise the switch
     * completes at once with a 100 ms cover delay.
     */
    protected void switchAspectRatio(@NonNull AspectRatio curAspectRatio, @NonNull AspectRatio oldAspectRatio) {
        if (isCameraReady()) {
            AccountSdkLog.debug("----------------------- Switch Aspect Ratio Start ------------------------");
            AccountSdkLog.debug("Switch aspect ratio from " + oldAspectRatio + " to " + curAspectRatio);
            aspectRatioSwitching.set(true);
            applyCameraSettings();
            boolean previewSizeChanged = isPreviewSizeChanged();
            boolean pictureSizeChanged = isPictureSizeChanged();
            updatePreviewCoverIfNeeded(oldAspectRatio, previewSizeChanged, pictureSizeChanged);
            if (isZoomSupported() && (previewSizeChanged || pictureSizeChanged)) {
                camera.stopPreview();
            } else {
                if (cameraLayout.needsSurfaceRectUpdate()) {
                    updateSurfaceRect();
                }
                onAspectRatioSwitched(curAspectRatio, 100);
            }
        } else {
            AccountSdkLog.warn("Failed to switch aspect ratio for camera is not opened.");
        }
    }

    /**
     * Brightness is raised to 0.7 of full only when the system is in automatic brightness mode and
     * highlighting was requested.
     */
    @Override
    public void onCreate2(@Nullable Bundle savedInstanceState) {
        AccountSdkLog.debug("onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        if (host.getActivity() != null && highlightScreen) {
            AccountSdkLog.debug("Highlight screen.");
            Window window = host.getActivity().getWindow();
            if (Settings.System.getInt(host.getActivity().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.screenBrightness = 0.7f;
                window.setAttributes(params);
            }
        }
        onCameraCreate(host, savedInstanceState);
        // Activity hosts bind and configure the layout here; other hosts do it in onViewCreated.
        if (host.isActivity()) {
            MTCameraLayout layout = (MTCameraLayout) host.findViewById(layoutId);
            bindCameraLayout(layout);
            configureLayout(host, layout, savedInstanceState);
        }
    }

    /**
     * Only logs; subclasses may override.
     */
    protected void warnDoubtfulSecurityPrograms(@NonNull List<SecurityProgram> programs) {
        AccountSdkLog.warn("Doubtful security programs: " + programs);
    }

    /**
     * Holds the controller weakly so delayed messages do not keep it alive; a message arriving
     * after it is collected does nothing.
     */
    private static class CameraHandler extends Handler {

        private WeakReference<CameraController> activityRef;

        public CameraHandler(CameraController activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraController activity = activityRef.get();
            if (activity != null) {
                // Only what 0, the no-frame check, is handled.
                switch (msg.what) {
                    case 0:
                        StateCamera camera = activity.camera;
                        Context context = activity.host.getContext();
                        boolean ready = activity.frameReceived.get();
                        // Acts only when the camera is previewing or focusing yet no frame has
                        // arrived since it opened.
                        if (context != null && camera != null && camera.isPreviewingOrFocusing() && !ready) {
                            // The failure is reported only when one particular security app
                            // package is installed; otherwise the missing frames are left
                            // unreported.
                            if (CameraUtils.isPackageInstalled(context, "com.iqoo.secure")) {
                                // 预览中仍未收到画面，且安装了该安全应用
                                AccountSdkLog.warn("Failed to open camera, maybe the camera permission is denied.");
                                activity.onCameraOpenFailed(camera, CameraError.CAMERA_PERMISSION_DENIED);
                            }
                        }
                }
            }
        }
    }

    /**
     * Snaps raw sensor angles to 0, 90, 180 or 270 degrees and keeps the last value for picture
     * orientation.
     */
    private class DisplayOrientationListener extends OrientationEventListener {

        private int lastDisplayRotation;

        public DisplayOrientationListener(Context context) {
            super(context);
        }

        public int getOrientation() {
            return lastDisplayRotation;
        }

        /**
         * Angles in the gaps between bands (41 to 49, 131 to 139, 221 to 229, 311 to 319) keep the
         * current value, so 45 stays 0 if it was 0 and stays 90 if it was 90.
         */
        private int mapOrientation(int orientation, int curOrientation) {
            if ((orientation >= 0 && orientation <= 40)
                    || ((orientation < 360 && orientation >= 320))) {
                curOrientation = 0;
            } else if (orientation >= 50 && orientation <= 130) {
                curOrientation = 90;
            } else if (orientation >= 140 && orientation <= 220) {
                curOrientation = 180;
            } else if (orientation >= 230 && orientation <= 310) {
                curOrientation = 270;
            }
            return curOrientation;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // Unknown readings, such as a flat device, are ignored and keep the last rotation.
            if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                int displayRotation = mapOrientation(orientation, lastDisplayRotation);
                // The display hook fires only on a change of snapped rotation; the raw hook fires
                // for every known reading.
                if (lastDisplayRotation != displayRotation) {
                    lastDisplayRotation = displayRotation;
                    onDisplayOrientationChanged(displayRotation);
                }
                onRawOrientationChanged(orientation);
            }
        }
    }
}
