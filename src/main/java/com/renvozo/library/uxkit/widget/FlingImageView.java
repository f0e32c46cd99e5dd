/*
 * An image view used as a touch surface. Every event goes to a GestureDetector for down,
 * double-tap, fling and long-press callbacks. onTouch also forwards raw down, pointer, up and move
 * events to an attached MTCameraSurfaceView, whose transform values it reads back through
 * getHandleChangeMatrix. Horizontal flings become left or right swipes on the external
 * GestureListener. Two-finger moves are forwarded only when element 5 of those values and the
 * pinch direction pass the minScale check. The optional bubble view's visibility follows element
 * 0. gestureEnabled, multiTouch, longPressed and lastDownTime are shared between onTouch and the
 * detector callbacks.
 */
package com.renvozo.library.uxkit.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

import com.renvozo.util.ImageMatrixHelper;
import com.renvozo.view.MultiFaceView;

/**
 *
 * 手势响应区域
 * 手势结束回调
 *
 * */
public class FlingImageView extends AppCompatImageView implements View.OnTouchListener {
    private GestureDetector gestureDetector;
    /**
     * This is twice the system slop, and onFling then demands four times it, so a swipe needs
     * eight system slops of horizontal travel.
     */
    private int touchSlop;
    private MultiFaceView bubbleView;
    private boolean gestureEnabled = false;
    private GestureListener gestureListener = null;
    /**
     * ACTION_UP compares against this to tell short presses from long ones. A pointer-up zeroes it
     * so that the final up takes the long branch.
     */
    private long lastDownTime = 0;
    private boolean longPressed;
    private MTCameraSurfaceView cameraSurfaceView;
    private float minScale = 1;
    /**
     * This is the finger spacing captured when the second pointer goes down; ACTION_MOVE compares
     * against it to tell pinching out from pinching in.
     */
    private float startSpacing;
    private MultiFaceView originalView;
    /**
     * applyHandleMatrix uses these as the destination size; they stay 0 until setTargetSize is
     * called.
     */
    private int targetWidth, targetHeight;
    private boolean multiTouch;

    public FlingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FlingImageView(Context context, AttributeSet attrs,
                          int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = (configuration.getScaledTouchSlop() * 2);
        // The listener is an inner class that reads and writes this view's fields, so detector
        // callbacks and onTouch act on one shared state.
        gestureDetector = new GestureDetector(context, new FlingGestureListener());

        // As its own touch listener, the view handles events in onTouch, and since onTouch always
        // returns true the view's own onTouchEvent does not run.
        setOnTouchListener(this);
    }

    /**
     * This fits the surface's transform values from the surface size to the target size and hands
     * the result to originalView. It runs on long press and needs originalView to be set whenever
     * cameraSurfaceView is.
     */
    private void applyHandleMatrix() {
        if (cameraSurfaceView != null) {
            Matrix matrix = new Matrix();
            float[] matrixValue = cameraSurfaceView.getHandleChangeMatrix();
            ImageMatrixHelper.getInstance().computeFitMatrixFromValues(matrix, matrixValue,
                    cameraSurfaceView.getWidth(), cameraSurfaceView.getHeight(), targetWidth,
                    targetHeight).setMatrix(matrix);

            originalView.setBitmapMatrix(matrix);
            originalView.invalidate();
        }
    }

    /**
     * This is the Euclidean distance between pointers 0 and 1, or 0 with one pointer. For example,
     * points (0,0) and (30,40) give 50.
     */
    private float calculateSpacing(MotionEvent event) {
        if (event.getPointerCount() >= 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return 0;
        }
    }

    public void setTargetSize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (gestureDetector != null) {
            // The detector runs first, so its callbacks for this event, such as onFling on an up,
            // see the state from before the switch below changes it.
            gestureDetector.onTouchEvent(event);
        }

        // ANDing with the masked action leaves just the masked action, so pointer-index bits are
        // dropped and the POINTER_DOWN and POINTER_UP cases match for any finger.
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                gestureEnabled = true;
                multiTouch = false;
                lastDownTime = System.currentTimeMillis();
                if (cameraSurfaceView != null) {
                    cameraSurfaceView.onActionDown(event);
                }
                break;
            // 多指按下
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                startSpacing = calculateSpacing(event);
                if (cameraSurfaceView != null) {
                    // Once a second finger lands with a surface attached, flings stop producing
                    // swipes until the next ACTION_DOWN or ACTION_CANCEL.
                    gestureEnabled = false;
                    cameraSurfaceView.onActionPointerDown(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // With lastDownTime at 0, the time difference at ACTION_UP always exceeds 500, so
                // the up after a multi-finger gesture goes to the surface branch and not to
                // onGestureEnd.
                lastDownTime = 0;
                if (cameraSurfaceView != null) {
                    cameraSurfaceView.onPointerUp(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel turns swipes back on and shows the bubble again when element 0 is at
                // most 1.
                gestureEnabled = true;
                if (cameraSurfaceView != null) {
                    float scale = cameraSurfaceView.getHandleChangeMatrix()[0];
                    if (bubbleView != null && scale <= 1) {
                        bubbleView.setVisibility(View.VISIBLE);
                    }
                }
                if (gestureListener != null) {
                    gestureListener.onTouchRelease();
                }
                break;
            case MotionEvent.ACTION_UP:
                longPressed = false;
                if (gestureListener != null) {
                    gestureListener.onTouchRelease();
                }
                // A press held over 500 ms, or one that had a pointer-up, is passed to the
                // surface: as an up when element 5 is at least 1, otherwise as a double tap. A
                // shorter single-finger press reports onGestureEnd; for example, down at 1000 ms
                // and up at 1300 ms gives 300.
                if (System.currentTimeMillis() - lastDownTime > 500) {
                    if (cameraSurfaceView != null) {
                        if (cameraSurfaceView.getHandleChangeMatrix()[5] >= 1.0f) {
                            gestureEnabled = true;
                            cameraSurfaceView.onActionUp(event);
                        } else {
                            cameraSurfaceView.onDoubleTap(event);
                        }

                        float scale = cameraSurfaceView.getHandleChangeMatrix()[0];
                        if (bubbleView != null && scale <= 1) {
                            bubbleView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (!multiTouch && gestureListener != null) {
                        gestureListener.onGestureEnd();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Single-finger moves are left to the detector; only pinches reach the surface
                // here.
                if (cameraSurfaceView != null && event.getPointerCount() > 1) {
                    float[] matrixValues = cameraSurfaceView.getHandleChangeMatrix();
                    float currentSpacing = calculateSpacing(event);
                    // For example, with minScale 1, a value of 1.005 lies inside the ±0.01 band,
                    // so only a spacing larger than startSpacing passes; 0.98 fails both tests.
                    float currentScale = matrixValues[5];
                    // Above the minimum scale any pinch is handled; at the minimum only zooming in is
                    boolean gestureResponsible = currentScale > minScale
                            || -0.01f < currentScale - minScale && currentScale - minScale < 0.01f
                            && currentSpacing > startSpacing;

                    // A pinch also needs more than 10px between the fingers, and none is forwarded
                    // while a long press is active.
                    if (gestureResponsible && currentSpacing > 10 && !longPressed) {
                        if (cameraSurfaceView != null) {
                            cameraSurfaceView.onActionMove(event);

                            float scale = cameraSurfaceView.getHandleChangeMatrix()[0];
                            // The bubble is hidden whenever element 0 is anything other than
                            // exactly 1.
                            if (bubbleView != null && scale != 1.0f) {
                                bubbleView.setVisibility(View.GONE);
                            } else if (bubbleView != null) {
                                bubbleView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        return true;
    }

    public void setBubbleView(MultiFaceView bubbleView) {
        this.bubbleView = bubbleView;
    }

    public void setExternalGestureListener(GestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public void setMinScaleValue(float minScale) {
        this.minScale = minScale;
    }

    public void setMtCameraSurfaceView(MTCameraSurfaceView cameraSurfaceView) {
        this.cameraSurfaceView = cameraSurfaceView;
    }

    public void setOriginalView(MultiFaceView originalView) {
        this.originalView = originalView;
    }

    /**
     * onTouchRelease fires on up and cancel, onSwipe comes from flings, onDownEvent and
     * onLongPressStart come from the detector, and onGestureEnd comes from a short single-finger
     * release.
     */
    public interface GestureListener {
        void onTouchRelease();

        void onSwipe(boolean isSlideLeft);

        void onDownEvent();

        void onLongPressStart();

        void onGestureEnd();
    }

    private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        private FlingGestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (cameraSurfaceView != null) {
                cameraSurfaceView.onDoubleTap(e);
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (gestureListener != null) {
                gestureListener.onDownEvent();
            }
            return super.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            if (!gestureEnabled) {
                return false;
            }
            // A positive distance means the finger moved left, reported as onSwipe(true). For
            // example, with touchSlop 16 a fling needs 64px, and moving from x 300 to 200 gives
            // 100, a left swipe.
            float distance = e1.getX() - e2.getX();
            if (Math.abs(distance) < touchSlop * 4) {
                return false;
            }
            if (distance < 0) {
                if (gestureListener != null) {
                    gestureListener.onSwipe(false);
                }
            } else {
                if (gestureListener != null) {
                    gestureListener.onSwipe(true);
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // The matrix is applied and longPressed is set only when an external listener is
            // registered; longPressed is cleared again on ACTION_UP.
            if (gestureListener != null) {
                applyHandleMatrix();
                gestureListener.onLongPressStart();
                longPressed = true;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return false;
        }
    }
}
