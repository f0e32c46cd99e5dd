/*
 * Scales and fades the children of a RecyclerViewPager by their distance from the centre slot: the
 * centred child is full size and opaque, and the others shrink toward 0.8 scale and 0.4 alpha.
 * attachToPager installs a scroll listener that recomputes the effect from pixel positions on
 * every scroll delta. It also installs a layout listener that, while no scroll is in progress,
 * snaps each child to the centred or side values by comparing its tag with the pager's current
 * position. Every child's tag must hold its adapter position as an Integer for that snap to work.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager;

public class PagerScaleEffect {

    /**
     * Set by attachToPager; the listeners that call the methods below are only added when it is
     * non-null.
     */
    private RecyclerViewPager pager;

    /**
     * True from any non-idle scroll state until idle returns; it stops layout changes from
     * overriding values set during a scroll.
     */
    private boolean scrolling = false;

    private void applyCenterScale() {
        if (pager.getLayoutManager() != null) {
            int mCenterPos = pager.getCurrentPosition();
            int n = pager.getChildCount();
            for (int i = 0; i < n; i++) {
                View child = pager.getChildAt(i);
                // The tag must be an Integer, or this unboxing cast throws.
                int position = (int) child.getTag();
                if (mCenterPos == position) {
                    child.setScaleX(1.0f);
                    child.setScaleY(1.0f);
                    child.setAlpha(1.0f);
                } else {
                    child.setScaleX(0.8f);
                    child.setScaleY(0.8f);
                    child.setAlpha(0.4f);
                }
            }
        }
    }

    private void applyScrollTransform() {
        int count = pager.getChildCount();
        if (count > 0) {
            // Treats every child as the first child's width; c is the left edge at which such a
            // child sits centred.
            int w = pager.getChildAt(0).getWidth();
            int c = (pager.getWidth() - w) / 2;
            for (int i = 0; i < count; i++) {
                View child = pager.getChildAt(i);
                // Children at or left of the centred slot shrink as they move left.
                if (child.getLeft() <= c) {
                    float rate;
                    if (child.getLeft() >= c - child.getWidth()) {
                        // Left of centre, rate is how many child widths the child sits left of c,
                        // capped at 1. With a 1080 px pager and 600 px children, c = 240, so left
                        // = -60 gives rate 0.5, scale 0.9 and alpha 0.7.
                        rate = (c - child.getLeft()) * 1f / child.getWidth();
                    } else {
                        // More than one child width left of centre is fully shrunk: scale 0.8,
                        // alpha 0.4.
                        rate = 1;
                    }
                    // Scale falls linearly from 1 to 0.8 as rate goes from 0 to 1, and alpha from
                    // 1 to 0.4.
                    float scale = 1 - (1 - 0.8f) * rate;
                    child.setScaleY(scale);
                    child.setScaleX(scale);
                    child.setAlpha(1 - 0.6f * rate);
                } else {
                    float rate = 0;
                    // pager width minus c is the centred child's right edge. With a 1080 px pager
                    // and 600 px children that is 840, so left = 540 gives rate 0.5, scale 0.9 and
                    // alpha 0.7. Any left edge beyond 840 keeps rate 0.
                    if (child.getLeft() <= pager.getWidth() - c) {
                        rate = (pager.getWidth() - c - child.getLeft()) * 1f / child.getWidth();
                    }
                    // Same as 0.8 + 0.2 * rate, reaching 1 when the child's left edge reaches c.
                    float scale = 1 - 0.2f + (1 - 0.8f) * rate;
                    child.setScaleY(scale);
                    child.setScaleX(scale);
                    child.setAlpha(0.4f + 0.6f * rate);
                }
            }
        }
    }

    /**
     * Returns this for chaining; each call adds new listeners without removing earlier ones.
     */
    public PagerScaleEffect attachToPager(RecyclerViewPager pager) {
        this.pager = pager;
        if (pager != null) {
            pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Runs on every scroll delta, so the effect follows the finger continuously.
                    applyScrollTransform();
                }
            });
            pager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Only snaps when idle, so the scroll-driven interpolation is not overwritten
                    // mid-scroll.
                    if (!scrolling) {
                        applyCenterScale();
                    }
                }
            });
        }
        return this;
    }
}
