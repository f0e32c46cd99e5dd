/*
 * Uses the same smooth-scroll override as MTGridLayoutManager, for a linear list. Each
 * smoothScrollToPosition builds a fresh LinearSmoothScroller that reads millisPerInch when it
 * needs its speed. Every float setter, whatever its name, only stores that one field through
 * setScrollSpeed.
 */
package com.renvozo.library.uxkit.util.recyclerViewUtil;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smooth scrolls run at a set speed: the milliseconds that one inch
 * of scrolling takes (LinearSmoothScroller's default is 25).
 */
public class MTLinearLayoutManager extends LinearLayoutManager {

    /**
     * This is milliseconds per inch of scroll, so a larger value is slower. At 160 dpi, 25 / 160 =
     * 0.156 ms per pixel, so 640 pixels take about 100 ms.
     */
    private float millisPerInch = 25f;
    private int itemSpacing;

    public MTLinearLayoutManager(Context context) {
        super(context);
    }

    public MTLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * The value takes effect for scrolls started after this call, because each scroller is created
     * at smoothScrollToPosition.
     */
    public void setScrollSpeed(float millisPerInch) {
        this.millisPerInch = millisPerInch;
    }

    public void setSmoothScrollSpeed(float millisPerInch) {
        setScrollSpeed(millisPerInch);
    }

    /**
     * The value is stored as is and is not a multiplier of the current speed; the same holds for
     * setSpeedFactor, setScrollDuration and setClipToPaddingRatio.
     */
    public void setScrollSpeedFactor(float millisPerInch) {
        setScrollSpeed(millisPerInch);
    }

    public void setSpeedFactor(float millisPerInch) {
        setScrollSpeed(millisPerInch);
    }

    public void setSpeed(float millisPerInch) {
        setScrollSpeed(millisPerInch);
    }

    public void setMaxSpeed(float millisPerInch) {
        setScrollSpeed(millisPerInch);
    }

    public void setSmoothScrollTime(float millisPerInch) {
        setScrollSpeed(millisPerInch);
    }

    public void setScrollDuration(float millisPerInch) {
        setScrollSpeed(millisPerInch);
    }

    public void setClipToPaddingRatio(float millisPerInch) {
        setScrollSpeed(millisPerInch);
    }

    public void m(float millisPerInch) {
        setScrollSpeed(millisPerInch);
    }

    /** The space between items, in pixels (ColorPickerController hands its item spacing in). */
    public void l(int itemSpacing) {
        this.itemSpacing = itemSpacing;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // The per-pixel time is millisPerInch over the screen's dots per inch, so the
                // speed in inches per second stays the same on any density.
                return millisPerInch / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
