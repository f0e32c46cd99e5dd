/*
 * Surface view that passes raw touch events to the inherited handler for moves, pointer changes
 * and double taps. It reports to optional callbacks when the scale drifts from a set starting
 * value and when a long press starts and ends. Each event goes through the switch first, then
 * through a gesture detector that supplies long-press and double-tap detection.
 */
package com.renvozo.effect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renvozo.core.openglView.MTSurfaceView;

public class MTAutoBeautifySurfaceView extends MTSurfaceView {
    private float initScale = 1.0f;
    private TouchBitmapListener touchBitmapListener;
    private ScaleCallback scaleCallback;
    private boolean pointerDown;
    private boolean longPressed;

    public MTAutoBeautifySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Scale is capped at 4 unless setScaleMax changes it later.
        this.mListener.setScaleMax(4.0f);
    }

    /**
     * Created as a field, so it exists after the superclass constructor returns and before the
     * constructor body runs.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The long-press event is the gesture's initial down event, so this check passes. The
            // flag set here is cleared on the matching up or cancel.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                longPressed = true;
                if (touchBitmapListener != null) {
                    touchBitmapListener.onTouchStateChanged(true);
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mListener.handleDoubleClick(e);
            return super.onDoubleTap(e);
        }
    });

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                mListener.handleActionMove(event);
                if (scaleCallback != null) {
                    // Fires on every move while the first entry of the change matrix differs from
                    // initScale by more than 0.01. With initScale 1.0, a value of 1.02 fires and
                    // 1.005 does not.
                    if (Math.abs(mListener.getHandleChangeMatrix()[0] - initScale) > 0.01f) {
                        scaleCallback.onScaleChanged();
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown = true;
                mListener.handleActionPointerDown(event);
                break;
            case MotionEvent.ACTION_DOWN:
                mListener.handleActionDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mListener.handlePointerUp(event);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // handleActionUp runs only if a second finger went down during this gesture. A
                // one-finger lift skips it.
                if (pointerDown) {
                    mListener.handleActionUp(event);
                    pointerDown = false;
                }
                // The release is reported, and the flag cleared, only when a listener is set.
                if(longPressed){
                    if (touchBitmapListener != null) {
                        touchBitmapListener.onTouchStateChanged(false);
                        longPressed = false;
                    }
                }
                break;
        }
        gestureDetector.onTouchEvent(event);
        // Returning true keeps this view receiving the rest of the gesture, including move and up
        // events.
        return true;
    }


    public void setInitScale(float initScale) {
        this.initScale = initScale;
    }


    public void setOnTouchBitmapInterface(TouchBitmapListener touchBitmapListener) {
        this.touchBitmapListener = touchBitmapListener;
    }


    public void setScaleCallback(ScaleCallback scaleCallback) {
        this.scaleCallback = scaleCallback;
    }

    public void setScaleMax(float constant) {
        mListener.setScaleMax(constant);
    }

    public interface ScaleCallback {
        void onScaleChanged();
    }

    public interface TouchBitmapListener {
        void onTouchStateChanged(boolean pressed);
    }
}
