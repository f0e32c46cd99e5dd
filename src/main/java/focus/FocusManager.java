/*
 * Coordinates camera focus and metering requests for a preview: it runs a center focus after the
 * preview starts and a point focus when the user taps, and forwards the camera's focus progress to
 * an optional on-screen focus view. Both paths go through tryAutoFocus, which checks that the
 * camera is open and compares a request priority with the current one while a time-limited focus
 * lock is held. It then records the focus rectangle and hands the coordinates and the stored
 * metering rectangle to the camera. Camera, rectangles and rotation arrive through listener
 * callbacks, and the open callback must come before any request. A main-looper Handler runs the
 * delayed unlock, the delayed preview-ready focus and every focus-view callback.
 */
package focus;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import androidx.annotation.IdRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.camera.listener.CameraBindListener;
import app.camera.listener.CameraEventListener;
import app.camera.listener.CameraGestureListener;
import app.camera.listener.CameraIntSettingListener;
import app.camera.listener.CameraOpenListener;
import app.camera.listener.CameraRectsListener;
import app.camera.listener.CameraSessionLifecycle;

import app.player.base.NodesServer;
import app.player.base.Feature;

import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.CameraSettings;
import com.renvozo.library.camera.util.CameraLog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import camera.focus.AutoFocusExposure;
import camera.focus.FocusTarget;

/**
 * 对焦相关操作的管理类，包括自动对焦、触摸对焦以及对焦回调。
 */
public class FocusManager
        implements CameraSessionLifecycle, CameraOpenListener, CameraGestureListener, CameraEventListener,
        CameraRectsListener, CameraIntSettingListener, Handler.Callback, CameraBindListener {
    private static final String TAG = "MTCameraFocusManager";
    /**
     * The what code of the delayed message that clears the focus lock; handleMessage matches on
     * it, and lockFocus removes any pending one before scheduling again.
     */
    private static final int DO_UNLOCK_FOCUS_MESSAGE_ID = 23424;

    /**
     * Set in onCameraOpened together with cameraParams; tryAutoFocus tests cameraParams for null
     * before it calls camera, so the two must be set together.
     */
    private MTCamera camera;
    private MTCamera.CameraConfig cameraParams;
    /**
     * When false, tryAutoFocus refuses every request, both preview-ready and tap.
     */
    private boolean enabled = true;

    /**
     * True from an accepted tap focus until the delayed unlock message; while true, requests with
     * a priority below focusPriority are rejected.
     */
    private final AtomicBoolean focusLocked = new AtomicBoolean(false);
    /**
     * Metering area handed unchanged to camera.startAutoFocus; only onPreviewRectsChanged writes
     * it.
     */
    private final Rect meteringRect = new Rect();
    /**
     * Preview area in view pixels, used to normalize tap points and to find the center for the
     * preview-ready focus; it stays empty until the first rects callback.
     */
    private final Rect previewRect = new Rect();
    /**
     * View-pixel rectangle around the last point shown with the focus view; it is the Rect given
     * to every focus view callback.
     */
    private final Rect focusRect = new Rect();

    // 对焦被锁定时，只有不低于当前优先级的请求才能对焦
    private int focusPriority = 0;
    // 预览就绪时自动对焦的模式 NONE -> 不对焦
    @NonNull
    private String focusMode = "NONE";

    // 预览就绪对焦时是否显示对焦框
    private boolean focusOnReady = true;
    // 预览就绪时是否对焦
    private boolean focusOnReadyEnabled = true;

    @NonNull
    private String meteringMode = "NONE";
    private boolean meteringShowView = false;
    /**
     * Copied from the last accepted request; it decides whether the start, success and failure
     * callbacks reach the view.
     */
    private boolean showFocusView = false;

    private final Rect cachedRect = new Rect();

    private long lastTouchTime = Long.MIN_VALUE;


    // ------- touch 相关参数
    @NonNull
    private String touchFocusMode = "FOCUS_AND_METERING";
    private boolean touchShowView = true;
    /**
     * Also reported by isGestureEnabled; when false, taps never focus.
     */
    private boolean touchEnabled = true;
    private boolean touchDoubleTapEnabled = false;


    private boolean meteringSupported = true;


    // --------- focus 解锁 超时逻辑配置
    private long focusLockDelay = 3000;
    private long focusTimeout = 5000;

    /**
     * Looked up by focusViewId in onViewCreated; while null, every view callback is skipped.
     */
    private FocusView2 focusView;
    private final PointF touchPoint = new PointF(0, 0); //标准化并旋转后的坐标
    /**
     * Built on the main looper with this as its callback, so handleMessage and all posted
     * runnables run on the main thread whatever thread the camera callbacks come from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    @IdRes
    private int focusViewId;
    /**
     * Focus area size in pixels; it sets the size of focusRect, and both callers of tryAutoFocus
     * pass it as previewW and previewH.
     */
    private int focusAreaWidth, focusAreaHeight;

    /**
     * Set when a start is shown, so a later cancel still reaches the view even if showFocusView
     * has changed since.
     */
    private boolean autoFocusing;
    private boolean focusRequested;
    private boolean focusSucceeded;
    private long lastFocusTime;
    /**
     * Degrees applied by computeNormalizedPoint to the next tap point.
     */
    private int rotation;

    /**
     * Extra delay in milliseconds before the preview-ready focus: 300 for two specific board and
     * manufacturer pairs, matched without regard to case, and 0 on every other device.
     */
    private int getBoardFocusDelay() {
        if (("msm8994".equalsIgnoreCase(Build.BOARD) && "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) ||
                ("msm8916".equalsIgnoreCase(Build.BOARD) && "motorola".equalsIgnoreCase(Build.MANUFACTURER))) {
            return 300;
        }
        return 0;
    }

    /**
     * Marks focus locked and restarts the unlock timer. Because the pending message is removed
     * first, a tap at 0 ms and another at 2000 ms with a 3000 ms delay unlock at 5000 ms, not at
     * 3000 ms.
     */
    private synchronized void lockFocus(long focusLockDelay) {
        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "Lock focus: " + focusLockDelay);
        }
        focusLocked.set(true);
        handler.removeMessages(DO_UNLOCK_FOCUS_MESSAGE_ID);
        handler.sendEmptyMessageDelayed(DO_UNLOCK_FOCUS_MESSAGE_ID, focusLockDelay);
    }

    /**
     * Called by the delayed message and at the start of every accepted request. It shares the
     * instance lock with lockFocus and tryAutoFocus, so the flag and the priority check see one
     * consistent state.
     */
    private synchronized void unlockFocus() {
        if (focusLocked.get()) {
            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "Unlock focus.");
            }
            focusLocked.set(false);
        }
    }

    /**
     * 将 view 坐标转换为预览区域内的标准化坐标，并按当前旋转角度旋转。
     */
    private void computeNormalizedPoint(int xInView, int yInView) {


        // Offsets from the preview's top-left corner, divided below by its size to give values
        // from 0 to 1 inside the preview: with left 0, top 100 and size 1000x2000, a touch at
        // (250, 600) gives (0.25, 0.25).
        final float xIn10 = xInView - previewRect.left;
        final float yIn10 = yInView - previewRect.top;


        float[] pointFloat = new float[2];

        // The division is in float, so an empty previewRect gives infinite or NaN values and no
        // exception.
        pointFloat[0] = xIn10 / previewRect.width();
        pointFloat[1] = yIn10 / previewRect.height();


        int degrees = rotation;
        Matrix mdegreesMatrix = new Matrix();
        // Rotates about the center of the unit square; at 90 degrees (0.25, 0.25) maps to (0.75,
        // 0.25), and the center point stays fixed.
        mdegreesMatrix.setRotate(degrees, 0.5f, 0.5f);

        mdegreesMatrix.mapPoints(pointFloat);


        touchPoint.set(pointFloat[0], pointFloat[1]);
    }

    /**
     * Centers the focus area on the view point: a 200x200 area at (500, 300) gives left 400, top
     * 200, right 600, bottom 400. The halves use integer division, so an odd size such as 101
     * gives a width of 100, and nothing clips the rectangle to the view.
     */
    private void setFocusRect(int xPx, int yPx) {

        final int left = xPx - focusAreaWidth / 2;
        final int top = yPx - focusAreaHeight / 2;

        final int right = xPx + focusAreaWidth / 2;
        final int bottom = yPx + focusAreaHeight / 2;
        focusRect.left = left;
        focusRect.top = top;
        focusRect.right = right;
        focusRect.bottom = bottom;
    }

    //当 focusOnReadyEnabled 为 true 且对焦模式不是 NONE 时，会在这里完成一次focus。
    @Override
    public void onPreviewStarted() {
        // The focus is posted with the board delay rather than run inline, so it runs later on the
        // main thread.
        if (!"NONE".equals(focusMode) && focusOnReadyEnabled) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    focusOnPreviewReady();
                }
            }, getBoardFocusDelay());

        }
    }

    public void afterSwitchCamera() {


    }

    /**
     * Notifies the view if the last request showed it or a start was shown, then clears
     * autoFocusing; a cancel carries no rectangle.
     */
    public void onCameraAutoFocusCanceled(@NonNull MTCamera camera) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (focusView != null && (showFocusView || autoFocusing)) {
                    autoFocusing = false;
                    if (CameraLog.isEnabled()) {
                        CameraLog.d(TAG, "Callback FocusView.onAutoFocusCanceled()");
                    }
                    focusView.onAutoFocusCanceled();
                }
            }
        });


    }

    /**
     * A start reaches the view only if the last accepted request asked for it; only here does
     * autoFocusing become true.
     */
    public void onCameraAutoFocusStart(@NonNull MTCamera camera) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (focusView != null && showFocusView) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.d(TAG, "Callback FocusView.onAutoFocusStart()");
                    }
                    autoFocusing = true;
                    focusView.onAutoFocusStart(focusRect);
                }
            }
        });

    }

    /**
     * Must run before any focus request, since tryAutoFocus refuses while cameraParams is null.
     */
    public void onCameraOpened(@NonNull MTCamera camera, @NonNull MTCamera.CameraConfig cameraConfig) {
        this.camera = camera;
        this.cameraParams = cameraConfig;
        this.meteringSupported = cameraConfig.isMeteringSupported();
    }


    /**
     * Used by the preview-ready path at priority 1 and the tap path at priority 4. It returns
     * false with no side effects when the camera is not ready, the manager is disabled, or a lower
     * priority arrives while locked. Otherwise it unlocks, adopts the new priority, places the
     * view rectangle, normalizes the point, asks the camera to focus and returns true. After a tap
     * locks at priority 4, a priority 1 call is refused until the unlock message runs.
     */
    public synchronized boolean tryAutoFocus(int priority, int xInView, int yInView,
                                             int previewW, int previewH, boolean requestFocus,
                                             boolean requestMeteringExposure, boolean showFocusView) {

        // 相机打开之前。
        if (cameraParams == null || !enabled || !camera.isCameraOpened()) {
            return false;
        }

        // Equal priorities pass, so a second tap replaces the first even while focus is locked.
        if (priority < focusPriority && focusLocked.get()) {
            return false;
        }


        if (CameraLog.isEnabled()) {
            CameraLog.d(TAG, "autoFocus() called with: " +
                    "priority = [" + priority
                    + "], viewX = [" + xInView + "], viewY = [" + yInView
                    + "], width = [" + previewW + "], height = [" + previewH
                    + "], setFocusArea = [" + requestFocus + "], setMeteringArea = [" + requestMeteringExposure
                    + "], showFocusView = [" + showFocusView + "]");
        }


        // An accepted request never inherits an earlier lock; the tap path sets a new lock after
        // this method returns true.
        unlockFocus();


        this.focusPriority = priority;

        // When the view is not shown, focusRect keeps its previous position, so it may still
        // describe an older request.
        if (showFocusView) {
            setFocusRect(xInView, yInView);
        }
        this.showFocusView = showFocusView;

        computeNormalizedPoint(xInView, yInView);


        // The camera receives the raw view coordinates and the stored metering rectangle, along
        // with the two size values the caller passed.
        camera.startAutoFocus(xInView, yInView, meteringRect, previewW, previewH, requestFocus,
                requestMeteringExposure);


        // Recorded only after the request has been handed to the camera.
        lastFocusTime = System.currentTimeMillis();
        focusRequested = true;


        return true;
    }


    /**
     * 预览就绪后以预览区域中心自动对焦。
     */
    @MainThread
    public void focusOnPreviewReady() {
        // Center of the last reported preview rectangle; before any rects callback the empty Rect
        // gives (0, 0).
        int centerX = previewRect.centerX();
        int centerY = previewRect.centerY();

        // FOCUS_ONLY sets only the focus flag, METERING_ONLY only metering, FOCUS_AND_METERING
        // both, and any other string, NONE included, neither. This path never takes the lock.
        boolean focusArea = "FOCUS_ONLY".equals(focusMode) || "FOCUS_AND_METERING".equals(focusMode);
        boolean meteringExposure = "METERING_ONLY".equals(focusMode) || "FOCUS_AND_METERING".equals(focusMode);
        if (tryAutoFocus(1, centerX, centerY, focusAreaWidth, focusAreaHeight, focusArea, meteringExposure, focusOnReady) && CameraLog.isEnabled()) {
            CameraLog.d(TAG, "Try to focus on preview ready.");
        }
    }

    /**
     * 触摸结束后，按按下时的位置对焦，并在一段时间内锁定对焦。
     */
    public void onTouchFinished(MotionEvent e1, MotionEvent e2, boolean isTap) {
        // Both gates are checked before the tap flag, so only an enabled, non-NONE touch mode can
        // focus.
        if ("NONE".equals(touchFocusMode)) {
            return;
        }
        if (!touchEnabled) {
            return;
        }


        if (isTap) {
            // Position of the first event, where the press began, truncated to whole pixels.
            int x = (int) e1.getX();
            int y = (int) e1.getY();

            boolean focusArea = "FOCUS_ONLY".equals(touchFocusMode) || "FOCUS_AND_METERING".equals(touchFocusMode);
            boolean meteringExposure = "METERING_ONLY".equals(touchFocusMode) || "FOCUS_AND_METERING".equals(touchFocusMode);

            if (CameraLog.isEnabled()) {
                CameraLog.d(TAG, "Try to focus on touch.");
            }
            // Priority 4 outranks the preview-ready priority 1, and the lock is taken only when
            // the request was accepted, so a refused tap never extends an existing lock.
            if (tryAutoFocus(4, x, y, focusAreaWidth, focusAreaHeight, focusArea, meteringExposure, touchShowView)) {
                lockFocus(focusLockDelay);
            }
        }


    }

    public void onCameraError() {

    }

    public void onFirstFrameAvailable() {

    }

    public void beforeCameraStopPreview() {
    }

    public void beforeSwitchCamera() {

    }


    public void beforeCameraStartPreview() {

    }

    public void onVideoQualitySuggested(String suggestVideoQualityPreset) {

    }

    public void onVideoQualityChanged(String realVideoQualityPreset) {

    }

    @Override
    public void onPreviewStopped() {

    }

    public void beforeCloseCamera() {

    }

    public void onAspectRatioChanged(@NonNull MTCamera.AspectRatio previousAspectRatio, @NonNull MTCamera.AspectRatio newAspectRatio) {

    }

    public void beforeAspectRatioChanged(@NonNull MTCamera.AspectRatio aspectRatio) {

    }

    public boolean isEventIntercepted() {
        return false;
    }

    /**
     * Clears focusSucceeded on the main thread even when no view is shown; the view hears of the
     * failure only if the last request asked for it.
     */
    public void onCameraAutoFocusFailed(@NonNull MTCamera camera) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                focusSucceeded = false;
                if (focusView != null && showFocusView) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.d(TAG, "Callback FocusView.onAutoFocusFailed()");
                    }
                    focusView.onAutoFocusFailed(focusRect);
                }
            }
        });
    }

    /**
     * Sets focusSucceeded first, then tells the view only if the last request asked for it.
     */
    public void onCameraAutoFocusSuccess(@NonNull MTCamera camera) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                focusSucceeded = true;
                if (focusView != null && showFocusView) {
                    if (CameraLog.isEnabled()) {
                        CameraLog.d(TAG, "Callback FocusView.onAutoFocusSuccess()");
                    }
                    focusView.onAutoFocusSuccess(focusRect);
                }
            }
        });
    }

    public void onStart(CameraSettings settings) {

    }

    public void onResume(CameraSettings settings) {

    }

    public void onStop(CameraSettings settings) {

    }

    public void onDestroy(CameraSettings settings) {

    }

    public void onPause(CameraSettings settings) {

    }

    public void onCameraClosed() {

    }

    /**
     * Runs on the main looper and handles only the unlock message. Returning false lets the
     * Handler's own handleMessage run as well, as Handler.Callback defines.
     */
    @Override
    public synchronized boolean handleMessage(Message msg) {
        switch (msg.what) {
            case DO_UNLOCK_FOCUS_MESSAGE_ID:
                unlockFocus();
                break;
            default:
                break;
        }

        return false;
    }

    // 若还没有对焦节点，则添加一个默认的自动对焦节点
    public void onCameraReady(@Nullable MTCamera camera) {

        // Needs setNodesServer first. If no node is a FocusTarget, a default AutoFocusExposure is
        // added and given the camera and the config from onCameraOpened, so onCameraOpened should
        // run before this.
        ArrayList<Feature> mFeatures = getFeatureContainer().getFrameNodes();

        boolean mFocusIsAdd = false;
        for (int i = 0; i < mFeatures.size(); i++) {
            final Feature feature = mFeatures.get(i);
            if (feature instanceof FocusTarget) {
                mFocusIsAdd = true;
            }
        }

        if (!mFocusIsAdd) {
            AutoFocusExposure mAutoFocusExposure = new AutoFocusExposure();
            getFeatureContainer().addNode(mAutoFocusExposure);
            mAutoFocusExposure.onCameraInfoAvailable(camera, cameraParams);
        }


    }


    public void onOrientationChanged(int newOrientation) {
    }

    /**
     * Copies the values into this manager's own Rects, so later changes to the caller's objects do
     * not affect focusing; each rectangle is replaced only when its flag is set.
     */
    public void onPreviewRectsChanged(RectF previewArea, boolean previewRectChanged, Rect previewRect, boolean isMeteringRectChanged, Rect meteringRect) {

        if (previewRectChanged) {
            this.previewRect.set(previewRect);
        }

        if (isMeteringRectChanged) {
            this.meteringRect.set(meteringRect);
        }

    }


    /**
     * Used for the next normalized point; a request already sent is not affected.
     */
    public void onRotationChanged(int rotation) {
        this.rotation = rotation;
    }


    private NodesServer featureContainer;

    @Override
    public void setNodesServer(NodesServer nodesServer) {
        this.featureContainer = nodesServer;
    }

    public NodesServer getFeatureContainer() {
        return featureContainer;
    }

    /**
     * Looks up the view once by the builder's id and casts it; a view that does not implement
     * FocusView2 makes the cast throw.
     */
    public void onViewCreated(@NonNull CameraSettings settings, Bundle bundle) {
        this.focusView = (FocusView2) settings.findViewById(focusViewId);
    }

    public void onCreate(CameraSettings settings, Bundle oldFrameworkSetting) {

    }

    public void onCameraConfigChanged(MTCamera.CameraConfig cameraConfig) {

    }

    @Override
    public void onScaleChanged(float scale) {
    }

    /**
     * Applies from the next request on; a held lock and its pending unlock are left alone.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Read by onPreviewStarted and focusOnPreviewReady, so it changes only later preview-ready
     * focuses.
     */
    public void setFocusMode(String focusMode, boolean focusOnReady) {
        this.focusMode = focusMode;
        this.focusOnReady = focusOnReady;
    }

    /**
     * These gesture callbacks return false and do nothing, except onTap, so only taps reach the
     * focus logic and no event is consumed here.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e1, MotionEvent e2, MotionEvent e3) {


        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
    public boolean onLongPressUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onMajorScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onCancel(PointF time, MotionEvent pinchContinueMotionEvent) {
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
    public boolean onMajorFingerDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onMinorFingerDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onMajorFingerUp(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onMinorFingerUp(MotionEvent event) {
        return false;
    }

    /**
     * Forwards the tap with isTap true and returns false, so other listeners still receive it.
     */
    @Override
    public boolean onTap(final MotionEvent e, MotionEvent e2) {
        onTouchFinished(e, e2, true);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }


    // The camera's listener-node callbacks, handed to the focus steps above.

    @Override
    public void onCameraCreated(CameraSettings settings, Bundle bundle) {
        onViewCreated(settings, bundle);
    }

    @Override
    public void onCameraInfoAvailable(MTCamera camera, MTCamera.CameraConfig cameraConfig) {
        // Routes camera and config to onCameraOpened, which must happen before any focus request.
        onCameraOpened(camera, cameraConfig);
    }

    @Override
    public void onCameraOpenedState(@NonNull MTCamera mtCamera) {
        // The opened state triggers the default focus node check in onCameraReady.
        onCameraReady(mtCamera);
    }

    @Override
    public void onCameraClosedState(@NonNull MTCamera mtCamera) {
        onCameraClosed();
    }

    @Override
    public void onCameraStarted(@NonNull MTCamera mtCamera) {
    }

    @Override
    public void onCameraStopped(@NonNull MTCamera mtCamera) {
    }

    @Override
    public void onCameraBound(@Nullable MTCamera cameraBinder) {
    }

    @Override
    public void onCameraFailed() {
        onCameraError();
    }

    @Override
    public void onFocusStart() {
        // A start from the node interface maps to the start view callback, and every end maps to
        // the success callback.
        onCameraAutoFocusStart(camera);
    }

    @Override
    public void onFocusEnd() {
        onCameraAutoFocusSuccess(camera);
    }

    @Override
    public void onRectsChanged(RectF cleanRect, boolean cleanDirty, Rect waterRect, boolean wateDirty, Rect previewRect) {
        // The same previewRect argument fills both the preview and the metering rectangle, both
        // gated by cleanDirty; waterRect and wateDirty are not read.
        onPreviewRectsChanged(cleanRect, cleanDirty, previewRect, cleanDirty, previewRect);
    }

    @Override
    public void onPreviewSizeSet(MTCamera.CameraConfig size) {
    }

    @Override
    public void onPreviewSizeChanged(@NonNull MTCamera.AspectRatio previousRatio, @NonNull MTCamera.AspectRatio currentRatio) {
    }

    @Override
    public void onPictureSizeChanged(@NonNull MTCamera.AspectRatio aspectRatio) {
    }

    @Override
    public void onSurfaceDestroyed() {
    }

    @Override
    public void onPictureSaved(String fileName) {
    }

    @Override
    public void onFaceDetected() {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onTakePictureStart() {
    }

    @Override
    public void onTakePictureEnd() {
    }

    @Override
    public void onZoomChanged(int zoom) {
    }

    @Override
    public void onExposureChanged(int exposure) {
    }

    @Override
    public boolean isGestureEnabled() {
        // Gesture delivery follows the touch switch.
        return touchEnabled;
    }

    @Override
    public void onGestureEnded(MotionEvent start, MotionEvent now, boolean ending) {
    }

    @Override
    public void onGestureReset() {
    }

    /**
     * Receives focus progress on the main thread; the rectangle is the manager's own focusRect
     * instance each time, so a view that keeps it sees later changes.
     */
    public static interface FocusView2 {

        void onAutoFocusCanceled();

        void onAutoFocusFailed(@NonNull Rect focusRect);

        void onAutoFocusStart(@NonNull Rect focusRect);

        void onAutoFocusSuccess(@NonNull Rect focusRect);

    }

    /**
     * Collects construction values, whose defaults match the manager's fields; only the area size,
     * view id, focus mode and touch mode have setters.
     */
    public static class FocusManagerBuilder {

        @IdRes
        private int focusViewId;

        private int focusAreaWidth, focusAreaHeight;

        @NonNull
        private String focusModeName = "NONE";

        private boolean focusOnReady = true;

        @NonNull
        private String meteringModeName = "NONE";

        private boolean showFocusView = false;

        @NonNull
        private String touchModeName = "FOCUS_AND_METERING";

        private boolean touchShowView = true;

        private long focusLockDelay = 3000;

        private long focusTimeout = 5000;

        /**
         * The area size is required, since it sets the shown rectangle and the size values passed
         * to the camera.
         */
        public FocusManagerBuilder(int focusAreaWidth, int focusAreaHeight) {
            this.focusAreaWidth = focusAreaWidth;
            this.focusAreaHeight = focusAreaHeight;
        }

        public FocusManagerBuilder setFocusViewId(@IdRes int focusViewId) {
            this.focusViewId = focusViewId;
            return this;
        }

        public FocusManagerBuilder setFocusMode(String focusModeName, boolean focusOnReady) {
            this.focusModeName = focusModeName;
            this.focusOnReady = focusOnReady;
            return this;
        }

        /**
         * 触摸对焦的模式：
         * only focus area
         * only metering area 测定曝光
         * focus and metering area
         */
        public FocusManagerBuilder setMeteringMode(@NonNull String touchModeName, boolean touchShowView) {
            // These values become the tap focus mode and whether taps show the view.
            this.touchModeName = touchModeName;
            this.touchShowView = touchShowView;
            return this;
        }


        /**
         * Each call makes a new manager from the builder's current values.
         */
        public FocusManager build() {
            return new FocusManager(this);
        }
    }

    /**
     * Fields without a builder value, such as focusOnReadyEnabled and touchEnabled, keep their
     * defaults, so both start true.
     */
    private FocusManager(FocusManagerBuilder builder) {
        this.focusViewId = builder.focusViewId;
        this.focusAreaWidth = builder.focusAreaWidth;
        this.focusAreaHeight = builder.focusAreaHeight;
        this.focusMode = builder.focusModeName;
        this.focusOnReady = builder.focusOnReady;


        this.meteringMode = builder.meteringModeName;
        this.meteringShowView = builder.showFocusView;
        this.touchFocusMode = builder.touchModeName;
        this.touchShowView = builder.touchShowView;
        this.focusLockDelay = builder.focusLockDelay;
        this.focusTimeout = builder.focusTimeout;


    }
}
