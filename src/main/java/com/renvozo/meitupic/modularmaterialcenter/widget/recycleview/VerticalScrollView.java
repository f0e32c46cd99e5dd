/*
 * A NestedScrollView that will not intercept gestures that move more horizontally than vertically.
 * Each intercept call passes the event to the parent class and to a GestureDetector. It intercepts
 * only when the parent class would and the detector has not reported a scroll leaning horizontal.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

public class VerticalScrollView extends NestedScrollView {

    private GestureDetector gestureDetector;

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, new ScrollDirectionListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean parentTouch = super.onInterceptTouchEvent(ev);

        boolean selfTouch = gestureDetector.onTouchEvent(ev);

        return parentTouch && !selfTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        // Returning true keeps this view receiving the rest of the gesture whatever the parent
        // class returned.
        return true;
    }

    class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // True for a step such as x 8, y 3, which blocks interception.
            return Math.abs(distanceY) < Math.abs(distanceX);
        }

    }

}
