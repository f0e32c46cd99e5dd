/*
 * Turns touches on an MTGLSurfaceView into pan, pinch-zoom, double-tap reset and long-press
 * callbacks. It edits the view's projection matrix in place and then has the view queue that
 * matrix to the renderer. onTouch sorts each event by masked action into the first-down,
 * second-down, second-up, move and release hooks, which subclasses may override, and touchMode
 * carries the gesture between them. Scale lives in matrix entries 0 and 5 and translation in 12
 * and 13, in normalized units of -1 to 1 with y up. On release, animateToBounds computes a target
 * that pulls the image back over the view, and animateTo steps toward it on a worker thread.
 */
package com.renvozo.library.opengl.listener;

import android.graphics.PointF;
import android.opengl.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.library.opengl.MTGLSurfaceView;

import render.GLRenderer;
import units.DensityUtil;
import display.DensityUtils;

/**
 * 视图手势过滤回调基类.
 * 负责实现基本的缩放与拖动动画.<br>
 * MTGLBaseListener 在 View 中实现了 onTouch 方法,在 touchEvent 改变时 {@link #onTouch(View, MotionEvent)} 被调用.
 * 其中,View 表示挂载手势监听器的可交互图形组件,即继承自 {@link MTGLSurfaceView} 的实现类.
 */
public class MTGLBaseListener implements View.OnTouchListener {

    /**
     * 渲染对象
     */
    protected GLRenderer renderer;

    /**
     * Time in milliseconds of the last first-finger down that was not a double tap; both the 400
     * ms double-tap window and the 150 ms quick-tap window are measured from it.
     */
    protected long touchDownTime;

    /**
     * 当前动画是否正在进行
     */
    private boolean animating = false;

    /**
     * onLongPress fires from the 400 ms timer when the first finger has not crossed the drag slop;
     * onLongPressRelease fires on release only if that long press had started.
     */
    public interface LongClickListener {
        void onLongPress();

        void onLongPressRelease();
    }

    /**
     * End state for animateTo: scale and translation in the projection matrix's units, plus a
     * duration that DensityUtil.toPixels turns into the step count; a negative duration skips the
     * animation.
     */
    private class TransformTarget {
        float scale;
        float transX;
        float transY;
        int duration = 200;
    }

    /**
     * The slops are converted from density-independent units to pixels once, so they compare
     * directly with raw event coordinates.
     */
    public MTGLBaseListener(MTGLSurfaceView view) {
        this.view = view;
        touchSlop = DensityUtils.dpToPx(10.0f);
        doubleTapSlop = DensityUtils.dpToPx(20.0f);
    }

    /**
     * 拖动阈值与双击距离阈值
     */
    private final float touchSlop;
    private final int doubleTapSlop;

    /**
     * This class's onMove pans only in DRAG and pinches only in ZOOM or QUICK_ZOOM; LONG_CLICK,
     * set by the long-press timer, also makes a second finger be ignored.
     */
    protected enum TouchMode {
        NONE, // Not touched
        LOCK, // 屏蔽手势
        DRAG, // Dragging
        ZOOM, // Pinching
        QUICK_ZOOM, // 瞬时双指
        OPERATE, // Presenting operator
        LONG_CLICK // 长按
    }

    /**
     * Created on the first timer start and reused, so removeCallbacks can cancel the pending post
     * by identity.
     */
    private Runnable longClickRunnable = null;

    /**
     * 长按已取消，允许拖动
     */
    private boolean dragEnabled = false;

    private LongClickListener longClickListener = null;

    /**
     * Sees each event before this class handles it; its return value is ignored and this listener
     * still consumes the event.
     */
    private View.OnTouchListener externalTouchListener = null;

    /**
     * 最大缩放比例
     */
    private float maxScale = 8.0f;

    /**
     * 抬手时，是否允许手势结束事件的发生
     */
    private boolean releaseEnabled = true;

    /**
     * 手势类型
     */
    protected TouchMode touchMode = TouchMode.NONE;  // This variable is changed directly by the subclasses.

    /**
     * 上一个标准化X、Y坐标，值为 -1.0 至 1.0 的单精度浮点数
     */
    protected float lastX = 0f;
    protected float lastY = 0f;

    protected float downX = 0f; // Start X of single-point touch.
    protected float downY = 0f; // Start Y of single-point touch.

    /**
     * 上一次两指间距
     */
    protected float lastPinchDistance = 1.0f;
    /**
     * 两点触控的重心位置
     */
    protected PointF lastFocus = new PointF();
    /**
     * 两点触控当前的重心位置
     */
    protected PointF focus = new PointF();

    /**
     * 是否允许拖动平移
     */
    private boolean translateEnabled = true;

    /**
     * 是否允许双击回到原位
     */
    private boolean doubleTapEnabled = true;

    /**
     * Scratch output of isOutOfBounds: the four image corners after the matrix, as x, y, z, w. The
     * edge checks read them, so they only mean something after isOutOfBounds has run for the
     * matrix in question. The checks treat 0 as bottom-left, 1 bottom-right, 2 top-left and 3
     * top-right.
     */
    float[] cornerVector0 = new float[4];
    float[] cornerVector1 = new float[4];
    float[] cornerVector2 = new float[4];
    float[] cornerVector3 = new float[4];

    /**
     * 手势所作用的视图
     */
    protected MTGLSurfaceView view;

    /**
     * Zero when there is no view, which the normalizing helpers then divide by.
     */
    protected int getViewWidth() {
        return view != null ? view.getWidth() : 0;
    }

    protected int getViewHeight() {
        return view != null ? view.getHeight() : 0;
    }

    /**
     * 返回最大缩放比例
     *
     * @return maxScale
     */
    public float getMaxScale() {
        return maxScale;
    }

    /**
     * Without a renderer the ratio is taken as 1; this value times the scale serves as the image's
     * half extent in normalized units.
     */
    protected float getInverseRatioX() {
        return renderer != null ? 1.0f / renderer.getRatioX() : 1.0f;
    }

    protected float getInverseRatioY() {
        return renderer != null ? 1.0f / renderer.getRatioY() : 1.0f;
    }

    /**
     * These read the live projection matrix, so they reflect every in-place change made by scaleM
     * and translateM before them.
     */
    protected float getCurrentScale() {
        return view.getScale();
    }

    protected float getCurrentTransX() {
        return view.getTransX();
    }

    protected float getCurrentTransY() {
        return view.getTransY();
    }

    /**
     * 判断图片的左边缘是否在视口以内,左边缘标准化的X坐标需要大于 -1.
     */
    private boolean isLeftEdgeInside() {
        // Reads the corners left by the last isOutOfBounds call, not the current matrix.
        return cornerVector0[0] > -1.0f;
    }

    /**
     * 判断图片的右边缘是否在视口以内,右边缘标准化的X坐标需要小于 1.
     */
    private boolean isRightEdgeInside() {
        return cornerVector3[0] < 1.0f;
    }

    /**
     * 判断图片的顶部边缘是否在视口以内,顶部边缘标准化的Y坐标需要小于 1.
     */
    private boolean isTopEdgeInside() {
        return cornerVector3[1] < 1.0f;
    }

    /**
     * 判断图片的底部边缘是否在视口以内,底部边缘标准化的Y坐标需要大于 -1.
     */
    private boolean isBottomEdgeInside() {
        return cornerVector0[1] > -1.0f;
    }

    /**
     * 设置标准化后的中点位置
     *
     * @param point {@link #lastFocus}
     * @param event 触屏事件
     */
    private void setMidpoint(PointF point, MotionEvent event) {
        // Needs at least two pointers, and only pointers 0 and 1 count.
        float x = (event.getX(0) + event.getX(1)) / 2;
        float y = (event.getY(0) + event.getY(1)) / 2;
        point.set(toNormalizedX(x), toNormalizedY(y));
    }

    /**
     * 判断是否越界,会将图片四个顶点带入投影矩阵进行计算.
     *
     * @param matrix 投影矩阵
     * @return 是否越界
     */
    private boolean isOutOfBounds(float[] matrix) {
        // The first eight values are taken as four x, y pairs, and each is pushed through the
        // matrix with z 0 and w 1.
        float[] analyzePoints = GLRenderer.DEFAULT_VERTICES;
        if (renderer != null) {
            // Get the points of the photo in the regular coordinates mapped by the renderer.
            analyzePoints = renderer.getVertices();
        }

        float[] vector1 = new float[4];
        vector1[0] = analyzePoints[0]; // v1.x.
        vector1[1] = analyzePoints[1]; // v1.y.
        vector1[2] = 0; // z.
        vector1[3] = 1; // w.
        float[] vector2 = {analyzePoints[2], analyzePoints[3], 0, 1}; // v2 z=0 w=1.
        float[] vector3 = {analyzePoints[4], analyzePoints[5], 0, 1}; // v3 z=0 w=1.
        float[] vector4 = {analyzePoints[6], analyzePoints[7], 0, 1}; // v4 z=0 w=1.

        // Get the points of the photo in the window coordinates after being transformed by the projection matrix.
        Matrix.multiplyMV(cornerVector0, 0, matrix, 0, vector1, 0);
        Matrix.multiplyMV(cornerVector1, 0, matrix, 0, vector2, 0);
        Matrix.multiplyMV(cornerVector2, 0, matrix, 0, vector3, 0);
        Matrix.multiplyMV(cornerVector3, 0, matrix, 0, vector4, 0);

        // Determine whether any corner of the image lies inside the view, leaving a gap.
        boolean outOfBounds0 = cornerVector0[0] > -1.0f || cornerVector0[1] > -1.0f;
        boolean outOfBounds1 = cornerVector1[0] < 1.0f || cornerVector1[1] > -1.0f;
        boolean outOfBounds2 = cornerVector2[0] > -1.0f || cornerVector2[1] < 1.0f;
        boolean outOfBounds3 = cornerVector3[0] < 1.0f || cornerVector3[1] < 1.0f;

        // True as soon as any corner lies inside its view corner on either axis, so false means
        // the image covers the whole viewport; a bottom-left corner at (-1.2, -0.8) is enough for
        // true through its y test.
        return outOfBounds0 || outOfBounds1 || outOfBounds2 || outOfBounds3;
    }

    /**
     * 延时 400ms 触发长按回调
     */
    private void startLongClickTimer() {
        // Without a view or listener nothing is posted, and dragEnabled keeps its previous value,
        // which after any release is true, so dragging can start without crossing the slop.
        if (view == null || longClickListener == null) {
            return;
        }
        if (longClickRunnable == null) {
            longClickRunnable = new Runnable() {
                @Override
                public void run() {
                    longClickListener.onLongPress();
                    touchMode = TouchMode.LONG_CLICK;
                }
            };
        }
        // Each down posts again; cancelLongClick on slop, second finger or release removes it.
        // Setting dragEnabled false makes onMove wait for the slop before panning.
        view.postDelayed(longClickRunnable, 400);
        dragEnabled = false;
    }

    /**
     * The view hands the matrix to the renderer on the GL thread and then requests a frame.
     */
    private void syncView() {
        if (view != null) {
            view.syncProjectionMatrix();
        }
    }

    /**
     * 应用缩放比例,参见 {@link MTGLSurfaceView#setScale(float)}
     *
     * @param scale 缩放比例
     */
    private void applyScale(float scale) {
        view.setScale(scale);
    }

    /**
     * 应用图片横向偏移,参见 {@link MTGLSurfaceView#setTransX(float)}
     *
     * @param transX 偏移量
     */
    private void applyTransX(float transX) {
        view.setTransX(transX);
    }

    /**
     * 应用图片纵向偏移,参见 {@link MTGLSurfaceView#setTransY(float)}
     *
     * @param transY 偏移量
     */
    private void applyTransY(float transY) {
        view.setTransY(transY);
    }

    /**
     * 获取当前两指间距
     *
     * @param event 触摸事件
     * @return 两指间距离
     */
    private float getPinchDistance(MotionEvent event) {
        // Straight-line distance in pixels between pointers 0 and 1.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * 应用补间动画,参见 {@link #animateToBounds(Runnable, int)}
     *
     * @param target      动画目标参数
     * @param actionAfter 动画完成后执行的动作
     * @param interruptible 是否可以打断
     */
    private void animateTo(final TransformTarget target,
                           final Runnable actionAfter,
                           final boolean interruptible) {
        // Per-step changes are fixed from the start values, and a worker thread then adds them
        // every 8 ms and syncs each step. For example, 4 steps from scale 2 to 1 subtract 0.25
        // each time.
        if (target != null && target.duration >= 0) {
            final int duration = target.duration;
            final int steps = DensityUtil.toPixels(duration);
            final float scaleStep =
                    (target.scale - getCurrentScale()) / steps; // 每步变化的 scale
            final float transXStep =
                    (target.transX - getCurrentTransX()) / steps; // 每步变化的 transX
            final float transYStep =
                    (target.transY - getCurrentTransY()) / steps; // 每步变化的 transY

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < steps; i++) {
                        // Only interruptible runs watch this class's animating flag, which
                        // resetTransform raises, so a bounds animation gives way to a double-tap
                        // reset. An early stop still runs actionAfter but skips the final target
                        // and onTransformEnd.
                        if (view.isAnimating() || (interruptible && animating)) {
                            if (actionAfter != null) {
                                actionAfter.run();
                            }
                            return;
                        }
                        if (scaleStep != 0) {
                            applyScale(getCurrentScale() + scaleStep);
                        }
                        if (transXStep != 0) {
                            applyTransX(getCurrentTransX() + transXStep);
                        }
                        if (transYStep != 0) {
                            applyTransY(getCurrentTransY() + transYStep);
                        }
                        syncView();
                        try {
                            Thread.sleep(8);
                        } catch (InterruptedException e) {
                            // An interrupted sleep is logged and the loop goes on with the next
                            // step.
                            e.printStackTrace();
                        }
                    }
                    // Writing the exact target removes drift from the repeated float additions;
                    // with zero steps the loop is skipped and this applies the target at once.
                    applyScale(target.scale);
                    applyTransX(target.transX);
                    applyTransY(target.transY);
                    // Runs on the worker thread here, unlike the call from onRelease.
                    onTransformEnd();
                    syncView();
                    if (actionAfter != null) {
                        actionAfter.run();
                    }
                }
            };

            // One new thread per animation, writing the view's matrix while syncView posts each
            // step to the GL thread.
            new Thread(runnable).start();
        } else {
            // A null target or negative duration changes nothing but still runs actionAfter, so
            // the caller's completion step happens.
            if (actionAfter != null) {
                actionAfter.run();
            }
        }
    }

    /**
     * 取消长按监听
     */
    private void cancelLongClick() {
        // Besides cancelling, this is what enables dragging, so each path that cancels (slop
        // crossed, second finger, release) also lets a pan start.
        if (view != null && longClickRunnable != null) {
            view.removeCallbacks(longClickRunnable);
        }
        dragEnabled = true;
    }

    /**
     * 判断是否双击
     *
     * @param x down evt横坐标
     * @param y down evt纵坐标
     * @return 双击为true, 非双击为false
     */
    private boolean isDoubleTap(float x, float y) {
        // Compares with the previous down's position and time, since onFirstPointerDown stores new
        // ones only when this returns false.
        return isWithinDoubleTapTime()
                && Math.abs(downX - x) < doubleTapSlop
                && Math.abs(downY - y) < doubleTapSlop;
    }

    /**
     * 判断是否在双击间隔内容
     */
    private boolean isWithinDoubleTapTime() {
        return System.currentTimeMillis() - touchDownTime < 400;
    }

    // Common gesture callbacks:

    /**
     * Reset current transformation to initial state with animation.
     * 将图片缩放倍率恢复至原比例 1.0, 横向纵向平移至中心.
     */
    private void resetTransform(float midX, float midY) {
        // animating stays raised for the whole run, which makes restoreToBounds skip and
        // interruptible bounds animations stop. A scale of exactly 1 leaves any translation in
        // place.
        if (view.isAnimating() || animating) {
            return;
        }
        animating = true;
        TransformTarget target = new TransformTarget();
        if (getCurrentScale() < 1.0f || getCurrentScale() > 1.0f) {
            // Animate and reset.
            target.scale = 1.0f;
            target.transX = 0.0f;
            target.transY = 0.0f;
            animateTo(target, new Runnable() {
                @Override
                public void run() {
                    animating = false;
                }
            }, false);
        } else {
            // If current scale is already 1, do nothing.
            animating = false;
        }
    }

    /**
     * 处理双指操作 - 缩放
     *
     * @param event 手势事件
     */
    protected void onPinchZoom(MotionEvent event) {
        float beforeScale = getCurrentScale();  // 当前比例
        float currentDistance = getPinchDistance(event);  // 两指当前距离
        float scalingRatio = currentDistance / lastPinchDistance; // 两指轴线间距当前值/上个值 => 比例 / 倍率（移动的速度）

        // Spreading past maxScale keeps only a quarter of the ratio's growth, so 1.2 becomes 1 +
        // 0.2 × 0.25 = 1.05.
        if (!(getCurrentScale() < 1.0f && currentDistance < lastPinchDistance)
                && getCurrentScale() > maxScale && currentDistance > lastPinchDistance) {  // 已经超出允许的最大Scale且继续增大
            scalingRatio -= (scalingRatio - 1) * 0.75f; // 速率减少为原来的 25%
        }
        lastPinchDistance = currentDistance; // 更新上一次两指距离

        // With z 0, scaleM multiplies the first three columns in place, so entries 0 and 5 take
        // the ratio and the translation column is untouched.
        Matrix.scaleM(view.getProjectionMatrix(), 0, scalingRatio, scalingRatio, 0.0f);  // 把缩放比例矩阵乘到投影矩阵上

        setMidpoint(focus, event);  // 获取两指中点，转化为标准化坐标
        float focusTransX = focus.x - lastFocus.x; // 重心X方向坐标变化值（当前值-旧值）
        float focusTransY = focus.y - lastFocus.y; // 重心Y方向坐标变化值（当前值-旧值）
        lastFocus.x = focus.x;
        lastFocus.y = focus.y;
        // With only scale and translation in the matrix, translateM adds scale times its offset to
        // entries 12 and 13. Dividing by the scale therefore makes the image follow two thirds of
        // the midpoint's normalized movement.
        Matrix.translateM(view.getProjectionMatrix(), 0, // scale后的偏移量
                focusTransX / getCurrentScale() * 0.6666667f,
                focusTransY / getCurrentScale() * 0.6666667f, 0.0f);

        // Keeps the image point under the midpoint fixed through the scale change. Example: scale
        // 1 to 2 with midpoint x 0.5 and translation 0 gives 0.5 - 0.5 × 2 = -0.5, and image x 0.5
        // still lands at 0.5 × 2 - 0.5 = 0.5.
        applyTransX(focus.x - (focus.x - getCurrentTransX()) / beforeScale * getCurrentScale());
        applyTransY(focus.y - (focus.y - getCurrentTransY()) / beforeScale * getCurrentScale());

        syncView();
    }

    /**
     * 设置初始手指两指间距与中点
     *
     * @param event 触摸事件
     */
    protected void startPinch(MotionEvent event) {
        // Store focus (midpoint) between touch point 1 and 2.
        setMidpoint(lastFocus, event);

        // And the distance between them.
        lastPinchDistance = getPinchDistance(event);
    }

    /**
     * 处理单指操作 - 拖拽
     *
     * @param event 手势事件
     */
    protected void translateByDrag(MotionEvent event) {
        if (!translateEnabled) {
            return;
        }
        // lastX and lastY must hold the previous normalized finger position, set on down or when
        // the slop is crossed, or the first step jumps.
        float currentNormalizedX = toNormalizedX(event.getX());
        float currentNormalizedY = toNormalizedY(event.getY());

        // By the same two-thirds rule as the pinch, a move of 0.3 normalized units shifts the
        // translation by 0.2 at any scale.
        Matrix.translateM(view.getProjectionMatrix(), 0, // 把位移矩阵乘到投影矩阵上
                (currentNormalizedX - lastX) / getCurrentScale() * 0.6666667f, // 标准化后除以比例值
                (currentNormalizedY - lastY) / getCurrentScale() * 0.6666667f,
                0.0f);

        lastX = currentNormalizedX;
        lastY = currentNormalizedY;
        syncView();
    }

    /**
     * Hook for subclasses, called on release and at the end of a completed animation.
     */
    protected void onTransformEnd() {
    }

    /**
     * 在离开屏幕时触发，其中判断了是否越界，需要调整边界
     *
     * @param event 手势事件
     */
    protected void onRelease(MotionEvent event) {
        onTransformEnd();
        // Check if the image is inside the screen. If not, reset to the bounds.
        restoreToBounds();
        // This must read touchMode before it is reset to NONE below.
        if (longClickListener != null && touchMode == TouchMode.LONG_CLICK) {
            longClickListener.onLongPressRelease();
        }
        cancelLongClick();
        touchMode = TouchMode.NONE;
    }

    /**
     * 调用 {@link #animateToBounds(Runnable, int)} 完成越界复原操作.
     */
    protected void restoreToBounds() {
        // Skips while a reset runs, so the reset's target is not overridden.
        if (view.isAnimating() || animating) {
            return;
        }
        animateToBounds(null, 200);  // 响应时间200
    }

    /**
     * 缩放完毕后的边界复原操作
     *
     * @param actionAfter animation 完成后执行的动作
     * @param duration    动画时长
     */
    public void animateToBounds(final Runnable actionAfter, int duration) {
        // Three cases. A scale of at most 0.5 snaps to 0.5, centred. A scale above maxScale clamps
        // to maxScale around the last pinch focus. Otherwise the scale stays and, if the image
        // already covers the view, actionAfter runs with no animation.
        TransformTarget target = new TransformTarget();
        target.duration = duration;
        float scale = getCurrentScale();

        float transX = getCurrentTransX();
        float transY = getCurrentTransY();

        if (getCurrentScale() <= 0.5f) {
            // Current scale is a zoom out.
            target.scale = 0.5f;
            target.transX = 0.0f;
            target.transY = 0.0f;
        } else {
            if (scale > maxScale) {
                // 超过了允许的最大值，恢复到允许的最大值
                target.scale = maxScale;
                // The translation keeps the last pinch focus fixed, as in onPinchZoom; the
                // temporary matrix only fills the corner vectors, and alignment below runs
                // whatever they show.
                transX = focus.x - (focus.x - getCurrentTransX()) / getCurrentScale() * maxScale;
                transY = focus.y - (focus.y - getCurrentTransY()) / getCurrentScale() * maxScale;
                float[] tempMatrix = new float[16];
                Matrix.setIdentityM(tempMatrix, 0);
                tempMatrix[0] = target.scale;
                tempMatrix[5] = target.scale;
                tempMatrix[12] = transX;
                tempMatrix[13] = transY;
                // Only computes the corner positions for the target matrix.
                isOutOfBounds(tempMatrix);
            } else {
                // 没有超过最大值，只检查对齐
                target.scale = getCurrentScale();
                if (!isOutOfBounds(view.getProjectionMatrix())) {
                    if (actionAfter != null) {
                        actionAfter.run();
                    }
                    return;
                }
            }

            // 有越界的地方，进行对齐
            if (isLeftEdgeInside() && isRightEdgeInside()) {
                // A gap on both sides means the image is narrower than the view, so it is centred.
                target.transX = 0.0f;
            } else if (isRightEdgeInside()) {
                // Scale times inverse ratio acts as the half width; above 1, the right edge is
                // pinned to 1. With half width 2 the translation is -1, putting the edges at -3
                // and 1. A narrower image is centred instead.
                if (target.scale * getInverseRatioX() > 1.0f) {
                    // 右侧对齐
                    target.transX = 1.0f - target.scale * getInverseRatioX();
                } else {
                    target.transX = 0.0f;
                }
            } else if (isLeftEdgeInside()) {
                // Mirrors the right case, pinning the left edge to -1.
                if (target.scale * getInverseRatioX() > 1.0f) {
                    // 左侧对齐
                    target.transX = target.scale * getInverseRatioX() - 1.0f;
                } else {
                    target.transX = 0.0f;
                }
            } else {
                // No horizontal gap: the current or clamp-adjusted translation is kept.
                target.transX = transX;
            }
            if (isTopEdgeInside() && isBottomEdgeInside()) {
                // Vertical uses the same rules with y up: a bottom gap pins the bottom edge to -1,
                // and a top gap pins the top edge to 1.
                target.transY = 0.0f;
            } else if (isBottomEdgeInside()) {
                if (target.scale * getInverseRatioY() > 1.0f) {
                    // 底部对齐
                    target.transY = target.scale * getInverseRatioY() - 1.0f;
                } else {
                    target.transY = 0.0f;
                }
            } else if (isTopEdgeInside()) {
                if (target.scale * getInverseRatioY() > 1.0f) {
                    // 顶部对齐
                    target.transY = 1.0f - target.scale * getInverseRatioY();
                } else {
                    target.transY = 0.0f;
                }
            } else {
                target.transY = transY;
            }
        }
        // Interruptible, so a double-tap reset that starts meanwhile stops it.
        animateTo(target, actionAfter, true);
    }

    protected void onSecondPointerDown(MotionEvent event) {
        // A second finger during a long press is ignored; otherwise spacing and midpoint are
        // recorded so the first pinch move compares against them.
        if (touchMode == TouchMode.LONG_CLICK) {
            return;
        }
        // Finger 1 is already down when finger 2 joins in.
        touchMode = TouchMode.ZOOM;
        // Store focus (midpoint) between touch point 1 and 2.
        startPinch(event);
        cancelLongClick();
    }

    public void setExternalTouchListener(View.OnTouchListener listener) {
        externalTouchListener = listener;
    }

    public void setLongClickListener(LongClickListener listener) {
        longClickListener = listener;
    }

    public void setMaxScale(float max) {
        maxScale = max;
    }

    public void setRenderer(GLRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The external listener runs first and its result is ignored; returning true for every
        // event keeps the gesture's later events coming here.
        if (externalTouchListener != null) {
            externalTouchListener.onTouch(v, event);
        }
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Finger 1 is down.
                onFirstPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Finger 2 is down.
                onSecondPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Finger 2 is up.
                onSecondPointerUp();
                break;
            case MotionEvent.ACTION_MOVE:
                // Either finger is moving.
                onMove(event);
                break;
            // Either finger is up.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (releaseEnabled) {
                    onRelease(event);
                }
                break;
        }
        return true;
    }

    protected void onFirstPointerDown(MotionEvent event) {
        // A double tap within 400 ms and 20 dp of the previous down resets the view and sets NONE,
        // so the rest of this touch neither pans nor long-presses.
        if (doubleTapEnabled && isDoubleTap(event.getX(), event.getY()) && touchMode != TouchMode.ZOOM) {
            resetTransform(lastX, lastY);
            this.touchMode = TouchMode.NONE;
        } else {
            downX = event.getX();
            downY = event.getY();
            // Finger 1 is down.
            lastX = toNormalizedX(event.getX());
            lastY = toNormalizedY(event.getY());
            touchDownTime = System.currentTimeMillis();
            touchMode = TouchMode.DRAG;
            startLongClickTimer();
        }
    }

    protected void onMove(MotionEvent event) {
        if (touchMode == TouchMode.DRAG) {
            // Until dragEnabled, a move beyond touchSlop cancels the long press and rebases lastX
            // and lastY on the current point, so the slop distance is not applied as a jump.
            if (!dragEnabled && (Math.abs(downX - event.getX()) > touchSlop || Math.abs(downY - event.getY()) > touchSlop)) {
                cancelLongClick();
                this.lastX = toNormalizedX(event.getX());
                this.lastY = toNormalizedY(event.getY());
            }
            if (dragEnabled) {
                translateByDrag(event);
            }
        } else if (touchMode == TouchMode.ZOOM || touchMode == TouchMode.QUICK_ZOOM) {
            onPinchZoom(event);
        }
    }

    public void disableDoubleTap() {
        doubleTapEnabled = false;
    }

    public void enableDoubleTap() {
        doubleTapEnabled = true;
    }

    public void disableTranslate() {
        translateEnabled = false;
    }

    protected boolean isQuickTap() {
        // 150 ms from the last recorded first down.
        return System.currentTimeMillis() - touchDownTime < 150;
    }

    protected void onSecondPointerUp() {
        // Finger 2 is up.
        if (touchMode == TouchMode.ZOOM || touchMode == TouchMode.QUICK_ZOOM) {
            // Dropping to NONE rather than DRAG leaves the remaining finger idle until a new down.
            touchMode = TouchMode.NONE;
        }
    }

    protected float toNormalizedX(float x) {
        // Maps 0..width to -1..1; a width of 0 gives an infinite or NaN float rather than an
        // exception.
        return (x / getViewWidth() * 2 - 1);
    }

    protected float toNormalizedY(float y) {
        // Flipped so the top maps to 1 and the bottom to -1, matching the matrix's y-up space.
        return (1 - y / getViewHeight() * 2);
    }
}
