/*
 * A horizontal scroll view with left and right fading-edge strengths read from XML attributes,
 * each defaulting to 1.0. It reports every horizontal scroll change as a delta to one optional
 * listener.
 */
package com.renvozo.tips.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.renvozo.framework.R;

public class MTHorizontalScrollView extends HorizontalScrollView {

    /**
     * Holds at most one listener: setting another replaces it, and setting null stops the reports.
     */
    private ScrollListener scrollListener;

    private float leftFadingEdgeStrength;

    private float rightFadingEdgeStrength;

    public MTHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MTHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The attributes are read only once, here, and the TypedArray is recycled right after, so
        // the strengths stay fixed for the life of the view.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MTHorizontalScrollView);

        leftFadingEdgeStrength = a.getFloat(R.styleable.MTHorizontalScrollView_left_fade_edge_strength, 1.0f);
        rightFadingEdgeStrength = a.getFloat(R.styleable.MTHorizontalScrollView_right_fade_edge_strength, 1.0f);

        a.recycle();
    }

    /**
     * Replaces the framework's scroll-position-based strength with the fixed value from the
     * attributes, returned without clamping.
     */
    @Override
    protected float getLeftFadingEdgeStrength() {
        return leftFadingEdgeStrength;
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        return rightFadingEdgeStrength;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // The delta is the old position minus the new one. Scrolling right from 100 to 130
            // reports -30, and scrolling left reports positive values.
            scrollListener.onScrolled(oldl - l);
        }
    }

    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface ScrollListener {
        void onScrolled(int deltaX);
    }
}
