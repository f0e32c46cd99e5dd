/*
 * A LinearSnapHelper for vertical lists that snaps the row nearest the top padding up to that
 * padding line. findSnapView picks that row, calculateDistanceToFinalSnap gives the vertical
 * scroll still needed, and createScroller animates that distance at the configured speed. The
 * RecyclerView passed to attachToRecyclerView is kept only so the scroller can get its context.
 */
package com.renvozo.app.meitucamera.widget;

import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * After a drag or fling of a vertical list, settles the row nearest to the list's top padding
 * onto it, so that a whole row sits under the marker there. The settle runs at the given speed,
 * in milliseconds per inch.
 */
public class ItemDragHelper extends LinearSnapHelper {
    /**
     * Scroll speed in milliseconds per inch; a larger value makes the settle slower.
     */
    private final float millisecondsPerInch;
    /**
     * Null until attached, and null again after attachToRecyclerView(null).
     */
    private RecyclerView recyclerView;

    public ItemDragHelper(int millisecondsPerInch) {
        this.millisecondsPerInch = millisecondsPerInch;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        // Kept before the superclass attaches, because createScroller needs this view's context.
        this.recyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        OrientationHelper helper = OrientationHelper.createVerticalHelper(layoutManager);
        // The x distance is always 0; y is the row's decorated top minus the top padding. Example:
        // a row at 130 with padding 100 gives {0, 30}, which scrolls the list 30 pixels so the row
        // moves up.
        return new int[]{0, helper.getDecoratedStart(targetView) - helper.getStartAfterPadding()};
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        OrientationHelper helper = OrientationHelper.createVerticalHelper(layoutManager);
        int start = helper.getStartAfterPadding();
        View closest = null;
        int closestDistance = Integer.MAX_VALUE;
        // Only children currently laid out are checked; with none, null is returned and no snap
        // happens.
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int distance = Math.abs(helper.getDecoratedStart(child) - start);
            // The strict comparison means that of two rows at equal distance, the one earlier in
            // layout order wins.
            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }
        return closest;
    }

    @Nullable
    @Override
    protected RecyclerView.SmoothScroller createScroller(@NonNull RecyclerView.LayoutManager layoutManager) {
        // With no scroller, SnapHelper treats the fling as unhandled and does not snap it.
        if (recyclerView == null) {
            return null;
        }
        return new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, Action action) {
                int[] distances = calculateDistanceToFinalSnap(layoutManager, targetView);
                // The time comes from the vertical distance alone, since the x distance is always
                // 0.
                int time = calculateTimeForDeceleration(Math.abs(distances[1]));
                // A distance of 0 gives no time, so a row already in place keeps the default
                // action unchanged.
                if (time > 0) {
                    action.update(distances[0], distances[1], time, mDecelerateInterpolator);
                }
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel: for example, 100 ms per inch on a 400 dpi screen gives
                // 0.25 ms per pixel.
                return millisecondsPerInch / displayMetrics.densityDpi;
            }
        };
    }
}
