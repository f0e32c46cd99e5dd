/*
 * Forwards each touch phase of a GL surface view to every MTListener in its list, and runs a
 * GestureDetector for double taps and long presses. Up and cancel reach the listeners at most once
 * per gesture. A long press reports true to the OnBitmapTouchListener, and false is reported when
 * the finger lifts.
 */
package com.renvozo.modularbeautify.bodyutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.renvozo.core.openglView.MTListener;
import com.renvozo.core.openglView.MTSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class BodyMTSurfaceView extends MTSurfaceView {
    /**
     * Created empty in the constructor. Each listener gets every phase, in list order.
     */
    private List<MTListener> listeners;
    /**
     * handleActionUp is dispatched only on the first up or cancel since construction or since the
     * last down or pointer-down. ACTION_DOWN also sets the flag.
     */
    private boolean actionUpPending = true;
    /**
     * Marks that a long press has reported true, so the release can report false. It is reset
     * inside the listener null check.
     */
    private boolean longPressed = false;

    public BodyMTSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    private void initListeners() {
        listeners = new ArrayList<MTListener>();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Masking drops the pointer index, so down and up events from secondary pointers match
        // their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                for (MTListener listener : listeners) {
                    listener.handleActionDown(event);
                }
                actionUpPending = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                for (MTListener listener : listeners) {
                    listener.handleActionMove(event);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                for (MTListener listener : listeners) {
                    listener.handleActionPointerDown(event);
                }
                actionUpPending = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                for (MTListener listener : listeners) {
                    listener.handlePointerUp(event);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (actionUpPending) {
                    for (MTListener listener : listeners) {
                        listener.handleActionUp(event);
                    }
                    actionUpPending = false;
                }
                // Runs on every up or cancel, separately from the actionUpPending check, so the
                // false report still happens when up was already dispatched.
                if (longPressed) {
                    if (bitmapTouchListener != null) {
                        bitmapTouchListener.onBitmapTouch(false);
                        longPressed = false;
                    }
                }
                break;
            }
        }
        // Every event also reaches the detector, and the method returns true either way, so the
        // view keeps receiving the rest of the gesture.
        while (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return true;
    }

    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double taps go to the same listener list as the raw touch phases.
            for (MTListener listener : listeners) {
                listener.handleDoubleClick(e);
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return super.onDoubleTapEvent(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // The event given here is the gesture's down event, so this case is the normal path.
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    longPressed = true;
                    if (bitmapTouchListener != null) {
                        bitmapTouchListener.onBitmapTouch(true);
                    }
                    break;
            }
        }
    });

    /**
     * Receives true on a long press and false on the release that follows. When it is null,
     * neither report is made.
     */
    private OnBitmapTouchListener bitmapTouchListener;

    public void setOnTouchBitmapInterface(OnBitmapTouchListener onTouchBitmapInterface) {
        this.bitmapTouchListener = onTouchBitmapInterface;
    }

    public interface OnBitmapTouchListener {
        void onBitmapTouch(boolean isTouch);
    }
}
