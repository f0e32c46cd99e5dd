/*
 * Replaces the grid's smooth scroll with a LinearSmoothScroller whose per-pixel speed is derived
 * from millisPerInch. Each smoothScrollToPosition builds a new scroller that reads the field, so a
 * value set by either setter applies to scrolls started after it.
 */
package com.renvozo.library.uxkit.util.recyclerViewUtil;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A GridLayoutManager whose smooth scrolls run at a set speed, in milliseconds per inch, like
 * {@link MTLinearLayoutManager}.
 */
public class MTGridLayoutManager extends GridLayoutManager {

    /**
     * This is milliseconds per inch, so a larger value is slower. At 420 dpi, 25 / 420 ≈ 0.06 ms
     * per pixel, so 1000 pixels take about 60 ms.
     */
    private float millisPerInch = 25f;

    public MTGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public MTGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public void setScrollSpeed(float millisPerInch) {
        this.millisPerInch = millisPerInch;
    }

    public void setSmoothScrollSpeed(float millisPerInch) {
        setScrollSpeed(millisPerInch);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Dividing by densityDpi turns the per-inch time into a per-pixel time, so the
                // physical speed matches across screen densities.
                return millisPerInch / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
