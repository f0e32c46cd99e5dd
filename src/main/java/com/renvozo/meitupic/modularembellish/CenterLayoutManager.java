/*
 * Linear layout manager whose smooth scrolls stop with the target item centred in the
 * RecyclerView, at a speed that can be set. smoothScrollToPosition builds a CenterSmoothScroller,
 * which reads the outer speedFactor whenever it computes its pace.
 */
package com.renvozo.meitupic.modularembellish;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {

    /**
     * A negative value keeps the default smooth scroll speed; zero or more is divided by the
     * screen density to give the time per pixel.
     */
    private float speedFactor = -1;

    public CenterLayoutManager(Context context) {
        super(context);
    }

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * @param speedFactor 数字越小，移动越快
     */
    public void setSpeedFactor(float speedFactor) {
        this.speedFactor = speedFactor;
    }

    /**
     * Alias of setSpeedFactor.
     */
    public void setSmoothScrollSpeed(float speedFactor) {
        setSpeedFactor(speedFactor);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        // Any exception while starting the scroll is caught, and the call then has no effect.
        try {
            RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        } catch (Exception ignore) {

        }
    }

    class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                    int snapPreference) {
            // Returns the offset from the view centre to the box centre; for example, box 0..1000
            // (centre 500) and view 100..300 (centre 200) give 300. snapPreference is not used.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
            if (speedFactor >= 0) {
                // Example: a factor of 50 at density 2 gives 25 per pixel, so a smaller factor
                // means a faster scroll.
                return speedFactor / displayMetrics.density;
            } else {
                return super.calculateSpeedPerPixel(displayMetrics);
            }
        }

    }
}
