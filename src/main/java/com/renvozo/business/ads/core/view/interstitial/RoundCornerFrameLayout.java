/*
 * Draws its children through a rounded-rectangle clip and feeds touches to a GestureDetector,
 * whose single-tap-up fires the listener. Touches reach the detector in onInterceptTouchEvent, for
 * taps that land on children, and in onTouchEvent, for taps on the frame itself. Interception
 * stays with FrameLayout, so children still get their own events.
 */
package com.renvozo.business.ads.core.view.interstitial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The frame of an interstitial ad: clips its content to rounded corners and reports a single
 * tap on it.
 */
public class RoundCornerFrameLayout extends FrameLayout {

    public interface SingleTapListener {
        void onSingleTap();
    }

    private final Path clip = new Path();
    private final float radius;
    private final GestureDetector detector;
    private SingleTapListener singleTapListener;

    public RoundCornerFrameLayout(Context context) {
        this(context, null);
    }

    public RoundCornerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 8 dp turned into pixels; for example, at density 2.0 the radius is 16 px.
        radius = 8 * context.getResources().getDisplayMetrics().density;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes onTouchEvent claim ACTION_DOWN; without that the frame
                // would not receive the rest of a gesture that no child takes.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (singleTapListener != null) {
                    singleTapListener.onSingleTap();
                }
                return true;
            }
        });
    }

    public void setSingleTapListener(SingleTapListener singleTapListener) {
        this.singleTapListener = singleTapListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        detector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The path is rebuilt on every draw so that the clip follows the current size.
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clip);
        super.dispatchDraw(canvas);
        // Restoring to the saved count removes the clip for anything drawn after the children.
        canvas.restoreToCount(save);
    }
}
