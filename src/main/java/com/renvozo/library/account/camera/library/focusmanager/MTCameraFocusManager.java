/*
 * Drives camera focus and metering areas from two triggers: preview becoming ready, which aims at
 * the center of displayBounds, and a click on the preview, which aims at the touch point. Each
 * trigger turns a view point into a focus rectangle and a metering rectangle 1.5 times larger,
 * maps both into the camera's -1000..1000 coordinate space and passes them to the camera. The
 * camera's focus start, success, failure and cancel events are forwarded to a FocusViewCallback
 * view found by id. A priority number and a lock flag stop a ready-triggered focus (priority 1)
 * from replacing a touch focus (priority 4) until a main-looper message clears the lock. Instances
 * can only be built through the nested Builder.
 */
package com.renvozo.library.account.camera.library.focusmanager;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.account.camera.library.CameraComponent;
import com.renvozo.library.account.camera.library.CameraHost;
import com.renvozo.library.camera.MTCamera;
import com.renvozo.library.camera.MTCameraLayout;
import logging.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera聚焦和测光的控制器
 * <p>自动聚焦类型分为：</p>
 * <p>NONE     不做聚焦</p>
 * <p>FOCUS_ONLY     仅聚焦</p>
 * <p>METERING_ONLY     仅测光</p>
 * <p>FOCUS_AND_METERING     聚焦和测光</p>
 * <p>两个事件会主动触发自动聚焦：</p>
 * <p>1, 开启预览就绪</p>
 * <p>2, 触屏</p>
 */
public class MTCameraFocusManager extends CameraComponent implements Handler.Callback {
    private static final String TAG = "MTCameraFocusManager";

    /**
     * Message id posted to callbackHandler to clear the lock. handleMessage matches on it, and
     * lockFocus removes any pending copy before posting a new one.
     */
    private static final int HANDLE_MSG_UNLOCK = 23424;


    private boolean autoFocusEnabled = true;

    /**
     * Set by lockFocus after a touch focus. Cleared by unlockFocus, either when the delayed
     * message fires or at the start of the next accepted autoFocus.
     */
    private final AtomicBoolean focusLocked = new AtomicBoolean(false);
    /**
     * Priority of the last accepted autoFocus call. A new request is rejected only when its
     * priority is lower and the lock is held; equal or higher priorities always pass.
     */
    private int focusPriority = 0;
    /**
     * Records that onAutoFocusStart was forwarded. This lets a later cancel still reach the view
     * even if showFocusView has since turned false.
     */
    private boolean focusCallbackStarted;
    private boolean focusSucceeded;

    /**
     * displayBounds supplies the ready-time center and the frame used to normalize focusPoint.
     * previewBounds supplies the origin offset and size used for mapping to camera space.
     * focusViewRect is the on-screen rectangle passed to the focus view.
     */
    private final Rect displayBounds = new Rect();
    private final Rect previewBounds = new Rect();
    private final Rect focusViewRect = new Rect();
    private final Rect focusAreaRect = new Rect();

    private FocusViewCallback focusCallback;

    @NonNull
    private Action focusAction = Action.NONE;
    private boolean focusShowView = true;

    private boolean readyEnabled = true;

    @NonNull
    private Action idleAction = Action.NONE;
    private boolean idleShowView = false;

    @NonNull
    private Action touchAction = Action.FOCUS_AND_METERING;
    private boolean touchShowView = true;
    private boolean touchEnabled = true;
    /**
     * Milliseconds the lock is held after a touch focus before the unlock message runs.
     */
    private long touchLockDelay = 3000;
    private long readyLockDelay = 3000;

    /**
     * Size in view pixels of the focus rectangle. It sets both the indicator rectangle and the
     * half-extents of the camera focus area.
     */
    private int viewWidth;
    private int viewHeight;
    @IdRes
    private int focusViewId;

    /**
     * Last focus position, normalized to 0..1 within displayBounds and rotated by the current
     * orientation.
     */
    private final PointF focusPoint = new PointF(0, 0);

    /**
     * Whether the focus events of the current request are forwarded to the view. Each accepted
     * autoFocus call overwrites it.
     */
    private boolean showFocusView;

    /**
     * Runs on the main looper with this class as its callback, so the unlock always happens on the
     * main thread.
     */
    private final Handler callbackHandler;

    /**
     * 预览就绪
     */
    @Override
    protected void onPreviewReady() {
        super.onPreviewReady();
        // The ready trigger uses priority 1 and does not lock afterward, so a later touch
        // (priority 4) is never blocked by it.
        if (focusAction != Action.NONE && readyEnabled) {
            int x = displayBounds.centerX();
            int y = displayBounds.centerY();
            final boolean setFocusArea = focusAction == Action.FOCUS_ONLY || focusAction == Action.FOCUS_AND_METERING;
            final boolean setMeteringArea = focusAction == Action.METERING_ONLY || focusAction == Action.FOCUS_AND_METERING;
            if (autoFocus(1, x, y, viewWidth, viewHeight, setFocusArea, setMeteringArea, focusShowView)) {
                Logger2.d(TAG, "Try to focus on preview ready.");
            }
        }
    }

    @Override
    protected void onCreate(@NonNull CameraHost host, @Nullable Bundle savedInstanceState) {
        super.onCreate(host, savedInstanceState);
    }

    @Override
    protected void onDisplayRectChanged(@NonNull Rect previewRect, @NonNull Rect displayRect) {
        super.onDisplayRectChanged(previewRect, displayRect);
        // Stores the first argument, previewRect, into displayBounds.
        displayBounds.set(previewRect);
    }

    @Override
    protected void onTouchUp(MotionEvent ev, MotionEvent moveEvent, boolean isClick) {
        super.onTouchUp(ev, moveEvent, isClick);
        // Acts only on completed clicks. A successful touch focus then locks, so a ready-time
        // focus within touchLockDelay ms is rejected, since 1 < 4 and the lock is held.
        if (touchAction != Action.NONE && touchEnabled && isClick) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            final boolean setFocusArea = touchAction == Action.FOCUS_ONLY || touchAction == Action.FOCUS_AND_METERING;
            final boolean setMeteringArea = touchAction == Action.METERING_ONLY || touchAction == Action.FOCUS_AND_METERING;
            Logger2.d(TAG, "Try to focus on touch.");
            if (autoFocus(4, x, y, viewWidth, viewHeight, setFocusArea, setMeteringArea, touchShowView)) {
                //锁定聚焦
                lockFocus(touchLockDelay);
            }
        }
    }

    @Override
    protected void onResume(@NonNull CameraHost host) {
        super.onResume(host);
    }

    @Override
    protected void onPause(@NonNull CameraHost host) {
        super.onPause(host);
    }

    @Override
    protected void onPreviewRectChanged(@NonNull Rect previewRect, @NonNull Rect displayRect) {
        super.onPreviewRectChanged(previewRect, displayRect);
        previewBounds.set(previewRect);
    }

    @Override
    protected void onAutoFocusCanceled(@NonNull MTCamera camera) {
        super.onAutoFocusCanceled(camera);
        // Forwards the cancel if the request shows the view or a start was already forwarded, then
        // clears the started flag so a second cancel is not sent.
        if (focusCallback != null && (showFocusView || focusCallbackStarted)) {
            focusCallbackStarted = false;
            Logger2.d(TAG, "Callback FocusView.onAutoFocusCanceled()");
            focusCallback.onAutoFocusCanceled();
        }
    }

    @Override
    protected void onAutoFocusFailed(@NonNull MTCamera camera) {
        super.onAutoFocusFailed(camera);
        focusSucceeded = false;
        if (focusCallback != null && showFocusView) {
            Logger2.d(TAG, "Callback FocusView.onAutoFocusFailed()");
            focusCallback.onAutoFocusFailed(focusViewRect);
        }
    }

    @Override
    protected void onAutoFocusStart(@NonNull MTCamera camera) {
        super.onAutoFocusStart(camera);
        if (focusCallback != null && showFocusView) {
            Logger2.d(TAG, "Callback FocusView.onAutoFocusStart()");
            focusCallbackStarted = true;
            focusCallback.onAutoFocusStart(focusViewRect);
        }
    }

    @Override
    protected void onViewCreated(@NonNull CameraHost host, @NonNull MTCameraLayout rootView, Bundle savedInstanceState) {
        super.onViewCreated(host, rootView, savedInstanceState);
        // The cast requires the view with focusViewId to implement FocusViewCallback. If the
        // lookup gives null, the null checks in the focus handlers skip forwarding.
        focusCallback = (FocusViewCallback) host.findViewById(focusViewId);
    }

    @Override
    protected void onAutoFocusSuccess(@NonNull MTCamera camera) {
        super.onAutoFocusSuccess(camera);
        focusSucceeded = true;
        if (focusCallback != null && showFocusView) {
            Logger2.d(TAG, "Callback FocusView.onAutoFocusSuccess()");
            focusCallback.onAutoFocusSuccess(focusViewRect);
        }
    }

    /**
     * Returns true once the areas are handed to the camera. It returns false when there are no
     * settings, autofocus is disabled, the camera cannot autofocus, or a higher-priority lock is
     * held. Example: a 1080x1440 preview at (0,0), rotation 0, back camera, a 200x200 view and a
     * touch at (540,720) give the focus area (-185,-139,185,139).
     */
    protected synchronized boolean autoFocus(int priority, int x, int y, int width, int height,
                                             boolean setFocusArea, boolean setMeteringArea, boolean showFocusView) {
        MTCamera.CameraSettings settings = getCameraSettings();
        MTCamera camera = getCamera();
        if (settings != null && autoFocusEnabled && camera.canAutoFocus()) {
            // Only a held lock together with a strictly lower priority blocks the request. Once
            // the lock expires, any priority is accepted.
            if (priority < focusPriority && focusLocked.get()) {
                return false;
            }
            Logger2.d(TAG, "autoFocus() called with: priority = [" + priority + "], viewX = [" + x + "], viewY = [" + y + "], width = [" + width + "], height = [" + height + "], setFocusArea = [" + setFocusArea + "], setMeteringArea = [" + setMeteringArea + "], showFocusView = [" + showFocusView + "]");

            // Clears any existing lock so the new request starts unlocked. A touch caller locks
            // again after this returns true.
            unlockFocus();

            focusPriority = priority;
            if (showFocusView) {
                updateFocusViewRect(x, y);
            }
            this.showFocusView = showFocusView;

            // The focus point is saved from unshifted view coordinates, measured against
            // displayBounds rather than previewBounds.
            saveFocusPoint(x, y);

            // Converts to preview-local coordinates, because the mapping matrix assumes the origin
            // is at the preview's top-left corner.
            x -= previewBounds.left;
            y -= previewBounds.top;

            // Integer division truncates, so an odd viewWidth such as 201 gives a half-width of
            // 100.
            int halfWidth = width / 2;
            int halfHeight = height / 2;

            RectF focusRectF = new RectF();
            focusRectF.left = x - halfWidth;
            focusRectF.top = y - halfHeight;
            focusRectF.right = x + halfWidth;
            focusRectF.bottom = y + halfHeight;

            // The metering rectangle shares the focus center but is 1.5 times larger, for example
            // 300x300 for a 200x200 view.
            RectF meteringRectF = new RectF();
            meteringRectF.left = x - halfWidth * 1.5f;
            meteringRectF.top = y - halfHeight * 1.5f;
            meteringRectF.right = x + halfWidth * 1.5f;
            meteringRectF.bottom = y + halfHeight * 1.5f;

            Rect focusRect = new Rect();
            Rect meteringRect = new Rect();

            // Maps both rectangles from preview pixels into the camera's ±1000 space, taking
            // mirroring for the front camera and display rotation into account.
            Matrix matrix = getViewToCameraMatrix(settings.getFacing() == MTCamera.Facing.FRONT, settings.getDisplayOrientation(), previewBounds.width(), previewBounds.height());
            matrix.mapRect(focusRectF);
            matrix.mapRect(meteringRectF);

            meteringRectF.round(meteringRect);
            focusRectF.round(focusRect);

            // An area that crosses the ±1000 bounds is shifted back inside rather than shrunk,
            // which keeps its size. Example: a touch at x=10 on a 1080-wide preview maps to left
            // -1167 and right -796. offsetX becomes 167, giving -1000..-629.
            Rect normalRect = new Rect(-1000, -1000, 1000, 1000);
            int offsetX = 0;
            int offsetY = 0;
            if (focusRect.left < normalRect.left) {
                offsetX = normalRect.left - focusRect.left;
            } else if (focusRect.right > normalRect.right) {
                offsetX = normalRect.right - focusRect.right;
            }
            if (focusRect.top < normalRect.top) {
                offsetY = normalRect.top - focusRect.top;
            } else if (focusRect.bottom > normalRect.bottom) {
                offsetY = normalRect.bottom - focusRect.bottom;
            }
            focusRect.offset(offsetX, offsetY);


            // Applies the same edge test to the metering rectangle before it is offset.
            if (meteringRect.left < normalRect.left) {
                offsetX = normalRect.left - meteringRect.left;
            } else if (meteringRect.right > normalRect.right) {
                offsetX = normalRect.right - meteringRect.right;
            }
            if (meteringRect.top < normalRect.top) {
                offsetY = normalRect.top - meteringRect.top;
            } else if (meteringRect.bottom > normalRect.bottom) {
                offsetY = normalRect.bottom - meteringRect.bottom;
            }
            meteringRect.offset(offsetX, offsetY);

            // A list is built only for the area types the action requests, each holding one area
            // of weight 1. Otherwise null is passed.
            List<MTCamera.FocusArea> focusAreas = null;
            if (setFocusArea) {
                focusAreas = new ArrayList<>();
                focusAreas.add(new MTCamera.FocusArea(1, focusRect));
            }
            List<MTCamera.FocusArea> meteringAreas = null;
            if (setMeteringArea) {
                meteringAreas = new ArrayList<>();
                meteringAreas.add(new MTCamera.FocusArea(1, meteringRect));
            }
            camera.setFocusAndMeteringAreas(focusAreas, meteringAreas);
            return true;
        }
        return false;
    }

    /**
     * Removing the pending unlock first means repeated touches push the unlock time back, to
     * lockDelay ms after the latest touch.
     */
    private synchronized void lockFocus(long lockDelay) {
        Logger2.d(TAG, "Lock focus: " + lockDelay);
        focusLocked.set(true);
        callbackHandler.removeMessages(HANDLE_MSG_UNLOCK);
        callbackHandler.sendEmptyMessageDelayed(HANDLE_MSG_UNLOCK, lockDelay);
    }

    private synchronized void unlockFocus() {
        if (focusLocked.get()) {
            Logger2.d(TAG, "Unlock focus.");
            focusLocked.set(false);
        }
    }

    /**
     * Normalizes the point to 0..1 within displayBounds, then rotates it about the center (0.5,
     * 0.5). Example: (0.25, 0.5) rotated by 90 degrees becomes (0.5, 0.25).
     */
    private void saveFocusPoint(int x, int y) {
        //保存自动聚焦点
        float[] fa = {(x - displayBounds.left) / (float) displayBounds.width()
                , (y - displayBounds.top) / (float) displayBounds.height()};
        int orientation = getOrientation();
        Matrix matrix = new Matrix();
        matrix.setRotate(orientation, 0.5f, 0.5f);
        matrix.mapPoints(fa);
        focusPoint.set(fa[0], fa[1]);
    }

    /**
     * The indicator rectangle is centered on the raw view point, before the previewBounds shift,
     * so it lines up with what the user touched.
     */
    private void updateFocusViewRect(int x, int y) {
        int halfWidth = viewWidth / 2;
        int halfHeight = viewHeight / 2;
        focusViewRect.left = x - halfWidth;
        focusViewRect.top = y - halfHeight;
        focusViewRect.right = x + halfWidth;
        focusViewRect.bottom = y + halfHeight;
    }

    /**
     * Builds the camera-to-view transform and inverts it. The steps are: mirror x for the front
     * camera, rotate, scale 2000 camera units to the preview width and height, then move the
     * origin to the preview center.
     */
    private Matrix getViewToCameraMatrix(boolean mirror, int rotation, int width, int height) {
        Matrix originMatrix = new Matrix();
        Matrix matrix = new Matrix();
        originMatrix.setScale(mirror ? -1 : 1, 1);
        originMatrix.postRotate(rotation);
        originMatrix.postScale(width / 2000f, height / 2000f);
        originMatrix.postTranslate(width / 2f, height / 2f);

        originMatrix.invert(matrix);
        return matrix;
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        switch (msg.what) {
            case HANDLE_MSG_UNLOCK:
                unlockFocus();
                break;

        }
        return false;
    }

    /**
     * Decides which of the two area lists autoFocus fills: focus, metering, both or neither.
     */
    public enum Action {
        /**
         * 不做任何聚焦操作，不进行对焦
         */
        NONE,
        /**
         * 仅做对焦
         */
        FOCUS_ONLY,
        /**
         * 仅做测光
         */
        METERING_ONLY,
        /**
         * 同时对焦和测光
         */
        FOCUS_AND_METERING
    }

    /**
     * Implemented by the view whose id is given through Builder.setFocusViewId. It receives the
     * focus rectangle in view coordinates.
     */
    public interface FocusViewCallback {
        /**
         * 聚焦完成，成功聚焦
         *
         * @param focusRect 聚焦区域
         */
        void onAutoFocusSuccess(@NonNull Rect focusRect);

        /**
         * 开始进行聚焦
         *
         * @param focusRect 聚焦区域
         */
        void onAutoFocusStart(@NonNull Rect focusRect);

        /**
         * 聚焦完成，聚焦失败
         *
         * @param focusRect 聚焦区域
         */
        void onAutoFocusFailed(@NonNull Rect focusRect);

        /**
         * 聚焦取消
         */
        void onAutoFocusCanceled();
    }

    /**
     * Defaults: the ready-time action is NONE and the touch action is FOCUS_AND_METERING, shown on
     * screen, with a 3000 ms lock.
     */
    public static class Builder {
        private int viewWidth;
        private int viewHeight;
        @IdRes
        private int focusViewId;

        @NonNull
        private Action focusAction = Action.NONE;
        private boolean focusShowView = true;

        @NonNull
        private Action idleAction = Action.NONE;
        private boolean idleShowView = false;

        @NonNull
        private Action touchAction = Action.FOCUS_AND_METERING;
        private boolean touchShowView = true;
        private long touchLockDelay = 3000;
        private long readyLockDelay = 3000;

        /**
         * 创建区域管理器
         *
         * @param viewWidth  作为聚焦区域的宽度
         * @param viewHeight 作为聚焦区域的高度
         */
        public Builder(int viewWidth, int viewHeight) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }

        public Builder setFocusViewId(@IdRes int focusViewId) {
            this.focusViewId = focusViewId;
            return this;
        }

        /**
         * 设置相机就绪时，是否启用聚焦/测光
         *
         * @param focusAction 聚焦/测光类型
         * @param showView    是否显示聚焦区域
         * @return Builder
         */
        public Builder setFocusAction(Action focusAction, boolean showView) {
            this.focusAction = focusAction;
            focusShowView = showView;
            return this;
        }

        /**
         * 设置触摸时是否启用聚焦/测光
         *
         * @param touchAction 聚焦/测光类型
         * @param showView    是否显示聚焦区域
         * @return Builder
         */
        public Builder setTouchAction(@NonNull Action touchAction, boolean showView) {
            this.touchAction = touchAction;
            touchShowView = showView;
            return this;
        }

        public MTCameraFocusManager build() {
            return new MTCameraFocusManager(this);
        }
    }

    /**
     * Builds the handler on the main looper so that unlock messages run on the main thread,
     * whichever thread constructs the manager.
     */
    private MTCameraFocusManager(Builder builder) {
        super();
        callbackHandler = new Handler(Looper.getMainLooper(), this);

        focusViewId = builder.focusViewId;
        viewWidth = builder.viewWidth;
        viewHeight = builder.viewHeight;

        focusAction = builder.focusAction;
        focusShowView = builder.focusShowView;

        idleAction = builder.idleAction;
        idleShowView = builder.idleShowView;

        touchAction = builder.touchAction;
        touchShowView = builder.touchShowView;
        touchLockDelay = builder.touchLockDelay;
        readyLockDelay = builder.readyLockDelay;
    }
}
