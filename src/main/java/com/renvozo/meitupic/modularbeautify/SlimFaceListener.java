/*
 * Interprets touches on a SlimFaceView. A one-finger drag shows start and end markers and, on
 * release after moving more than 30 px on either axis, asks the view to slim between the down and
 * up points. A second finger switches to pinch mode, which zooms about the midpoints and pans by
 * their shift, then fits the picture again when a finger lifts. A GestureDetector sees every event
 * first, for double tap and long press. State in mode, pointerCount and ignoreNextUp carries over
 * from one event to the next.
 */
package com.renvozo.meitupic.modularbeautify;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import logging.Logger2;

/**
 * 瘦脸面板的点击监听事件
 *
 */
public class SlimFaceListener implements View.OnTouchListener {
    private static String TAG = "LocationListener";
    private float downX, downY, upX, upY;

    /**
     * Set when a second finger lifts, so the remaining finger's ACTION_UP ends the pinch without
     * slimming; cleared by that up or by a cancel.
     */
    private boolean ignoreNextUp = false;
    private GestureDetector gestureDetector;
    private Mode mode = Mode.UNDEFINED;
    /**
     * Finger midpoint at the latest pinch step; startMid holds the previous one, and their
     * difference is the pan step.
     */
    private PointF currentMid = new PointF();
    /**
     * Finger distance at the previous pinch step; each new distance divided by it gives that
     * step's zoom factor.
     */
    private float lastSpan = 1;
    private PointF startMid = new PointF();
    /**
     * Absolute per-axis distance from the down point at the last DRAW move, reset to 0 on each
     * ACTION_DOWN.
     */
    float dragDeltaX = 0, dragDeltaY = 0;

    /**
     * 等于2代表多点触控
     */
    protected int pointerCount = 0;


    private SlimFaceView faceView;
    private OnSlimStateListener listener;

    public SlimFaceListener(Context context, SlimFaceView bitmapcChanger) {
        gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The bitmap bounds are mapped through the view's matrix into view coordinates, so
                // the tap is tested against where the picture is drawn.
                RectF rectF = new RectF(0, 0, faceView.getBitmapWidth(), faceView.getBitmapHeight());
                faceView.getBitmapMatrix().mapRect(rectF);
                Logger2.debug("rectF", e.getY() - rectF.top + "");
                // Only a tap inside the picture while it sits at its fitted state is ignored; any
                // other double tap fits it again.
                if (isInitialState() && e.getX() > rectF.left && e.getX() < rectF.right && e.getY() > rectF.top && e.getY() < rectF.bottom) {
                    // 图片处于初始状态且双击在图片内时，不动作
                } else {
                    faceView.fitToView(false, true, 0f, false);
                }
                faceView.invalidate();
                return super.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (listener != null) {
                    listener.onLongPress();
                }
            }
        });
        // The detector's callbacks read faceView only when events arrive, so assigning it after
        // building the detector is enough.
        faceView = bitmapcChanger;
    }

    /**
     * Needs two pointers, because getX(1) requires a second one; callers reach it only after
     * spacing has found a span above 10.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Returns 0 with fewer than two pointers, which the "> 10" checks treat as too close to pinch;
     * e.g. pointers at (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0;
    }

    /**
     * 主要用于判断图片是否回到初始状态
     */
    public boolean isInitialState() {
        float[] values = new float[9];
        faceView.getBitmapMatrix().getValues(values);
        // values[0] is the matrix's x scale; dividing by the fit scale and subtracting 1 gives the
        // relative deviation, so a matrix scale equal to the fit scale gives 0.
        double scale = values[0] / faceView.getFitScale() - 1;
        // 允许有一个范围的偏差值
        if (scale >= -0.0001 && scale <= 0.0001 && Math.abs(values[Matrix.MTRANS_X] - faceView.getAnchorX()) <= 0.0001 && Math.abs(values[Matrix.MTRANS_Y] - faceView.getAnchorY()) <= 0.0001) {
            return true;
        } else {
            return false;
        }
    }

    public void setListener(OnSlimStateListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Runs before the switch, so taps and long presses are recognised in any mode; onTouch
        // always returns true to keep receiving the gesture.
        gestureDetector.onTouchEvent(e);

        int[] result = new int[2];
        v.getLocationOnScreen(result);

        // Masking drops the pointer-index bits so POINTER_DOWN and POINTER_UP match for any
        // finger.
        int action = (e.getAction() & MotionEvent.ACTION_MASK);

        float eventX = e.getX();
        float eventY = e.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                Logger2.info(TAG, "1down");
                dragDeltaX = 0;
                dragDeltaY = 0;
                mode = Mode.DRAW;
                downX = eventX;
                downY = eventY;
                faceView.setShowStart(true);
                faceView.setStartPoint(downX, downY);
                faceView.invalidate();

            }
            break;
            case MotionEvent.ACTION_UP: {
                //有两根手指那么说模式就是放大缩小就用放大缩小回弹
                if (pointerCount == 2) {
                    // A pinch that ends without a POINTER_UP still gets its scale recorded and the
                    // fit applied.
                    faceView.updateScale();
                    faceView.fitToView(false, false, 0f, true);
                }
                //手指个数
                pointerCount = 0;
                faceView.invalidate();
                Logger2.info(TAG, "1up");
                upX = eventX;
                upY = eventY;
                //在界面抬起每次都更新指示圆形
                faceView.setShowStart(false);
                faceView.setShowEnd(false);
                faceView.setDragging(false);
                // 双指操作后的这次抬起不进行瘦脸
                if (ignoreNextUp || (dragDeltaX <= 30 && dragDeltaY <= 30)) {
                    // Reached after a pinch, or when the finger stayed within 30 px on both axes;
                    // e.g. a drag of (20, 25) does nothing, while (20, 31) slims.
                    ignoreNextUp = false;
                } else {
                    // Screen-space points are passed on; the view converts them to bitmap
                    // coordinates.
                    faceView.applySlim(downX, downY, upX, upY);
                }
                //重置坐标
                downX = 0;
                // Coordinates return to 0, so a stray later ACTION_UP would measure from the
                // origin.
                downY = 0;
                upX = 0;
                upY = 0;
                mode = Mode.UNDEFINED;
                if (listener != null) {
                    listener.onTouchUp();
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                //有两根手指那么说模式就是放大缩小就用放大缩小回弹
                if (pointerCount == 2) {
                    // A cancel never slims and clears ignoreNextUp, so the next gesture starts
                    // fresh.
                    faceView.updateScale();
                    faceView.fitToView(false, false, 0f, true);
                }
                //手指个数
                pointerCount = 0;
                faceView.setShowStart(false);
                faceView.setShowEnd(false);
                faceView.setDragging(false);
                ignoreNextUp = false;
                mode = Mode.UNDEFINED;
                faceView.invalidate();
                if (listener != null) {
                    listener.onTouchUp();
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (mode == Mode.PINCHZOOM) {
                    Logger2.info(TAG, "PINCHZOOM move");
                    float newDist = spacing(e);
                    // The 10 px floor skips near-zero spans, including the 0 that spacing returns
                    // once only one finger is left.
                    if (newDist > 10f) {
                        faceView.setDragging(true);
                        // Relative to the previous step, so factors compound: spans going 100,
                        // 120, 144 give 1.2 and then 1.2 again.
                        float scale = newDist / lastSpan;

                        // The zoom anchor is halfway between the previous and current midpoints.
                        midPoint(currentMid, e);
                        //归结为两点
                        float anchorX = (startMid.x + currentMid.x) / 2;
                        float anchorY = (startMid.y + currentMid.y) / 2;
                        faceView.setAnchor(anchorX, anchorY);

                        float offx = currentMid.x - startMid.x;
                        float offy = currentMid.y - startMid.y;
                        Logger2.info(TAG, "offx=" + offx + "offy=" + offy);

                        // Calculate mid point
                        midPoint(startMid, e);
                        // Zoom about the anchor comes first and then the pan by the midpoint
                        // shift; e.g. a midpoint moving from (100,200) to (110,190) pans by
                        // (10,-10).
                        faceView.zoomAt(anchorX, anchorY, scale, scale);
                        faceView.translate(offx, offy);

                        // Moving both references forward makes the next move measure only its own
                        // change.
                        lastSpan = newDist;
                        startMid.set(currentMid);
                    }
                } else if (mode == Mode.DRAW) {
                    // Measured from the down point and compared against 30 px here and again on
                    // ACTION_UP.
                    dragDeltaX = Math.abs(e.getX() - downX);
                    dragDeltaY = Math.abs(e.getY() - downY);
                    //在没有拖动到指定距离前，不显示终点
                    if (dragDeltaX > 30 || dragDeltaY > 30) {
                        // The end marker appears only once the drag passes 30 px on an axis.
                        faceView.setShowEnd(true);
                        faceView.setEndPoint(eventX, eventY);
                        faceView.invalidate();
                    }

                }
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN:
                Logger2.info(TAG, "2down");
                // Any extra finger sets the count to 2, even a third one.
                pointerCount = 2;
                lastSpan = spacing(e);
                faceView.setShowStart(false);
                faceView.setShowEnd(false);
                // Fingers within 10 px do not start a pinch; UNDEFINED makes moves neither draw
                // nor zoom until the fingers lift.
                if (lastSpan > 10f) {
                    midPoint(startMid, e);
                    faceView.setFocusPoint(startMid);
                    mode = Mode.PINCHZOOM;
                } else {
                    mode = Mode.UNDEFINED;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                //有两根手指那么说模式就是放大缩小就用放大缩小回弹
                if (pointerCount == 2) {
                    // Lifting either finger ends the pinch: the scale is recorded and the picture
                    // is fitted again.
                    faceView.updateScale();
                    faceView.fitToView(false, false, 0f, true);
                }
                //手指个数
                pointerCount = 0;
                faceView.invalidate();
                Logger2.info(TAG, "2up");
                // Makes the coming ACTION_UP of the last finger skip slimming.
                ignoreNextUp = true;
                faceView.setShowStart(false);
                faceView.setShowEnd(false);
                break;
        }
        return true;
    }


    /**
     * UNDEFINED ignores moves, DRAW tracks the slim stroke, PINCHZOOM scales and pans.
     */
    private enum Mode {
        UNDEFINED, DRAW, PINCHZOOM;
    }


    /**
     * onTouchUp fires on every ACTION_UP and ACTION_CANCEL, whether or not a slim was applied.
     */
    public interface OnSlimStateListener {
        public void onTouchUp();

        void onLongPress();
    }
}
