/*
 * Estimates scrollbar range, offset and extent from the first and last laid-out children passed
 * in. With the smooth scrollbar off, results are item counts. With it on, they are pixel values
 * based on the average decorated size per laid-out item. Every method returns 0 when the layout
 * manager has no children, the state has no items, or either child is null.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.layoutmanager;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrollbar range, offset and extent estimates for a layout manager.
 */
class LinearScrollCalculator {
    /**
     * Range is the number of items between the two children inclusive, or in smooth mode their
     * pixel span.
     */
    static int computeItemRange(RecyclerView.State state,
                                OrientationHelper orientationHelper,
                                View startChild,
                                View endChild,
                                RecyclerView.LayoutManager layoutManager,
                                boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }

        if (!smoothScrollbarEnabled) {
            // Children at positions 3 and 7 give 5, in either order.
            return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        }
        final int extremeSize = orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild);
        // The pixel span is capped at the helper's total space.
        return Math.min(orientationHelper.getTotalSpace(), extremeSize);
    }

    static int computeScrollOffset(RecyclerView.State state,
                                   OrientationHelper orientationHelper,
                                   View startChild,
                                   View endChild,
                                   RecyclerView.LayoutManager layoutManager,
                                   boolean smoothScrollbarEnabled,
                                   boolean isReverse) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }

        final int minPosition = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
        final int maxPosition = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
        // Counts items scrolled past: normally the lowest laid-out position; reversed, the items
        // after the highest one. For example, 20 items with positions 12 to 15 reversed gives 20 -
        // 15 - 1 = 4.
        final int itemsBefore = isReverse ? Math.max(0, state.getItemCount() - maxPosition - 1) : Math.max(0, minPosition);
        if (!smoothScrollbarEnabled) {
            return itemsBefore;
        }
        final int laidOutArea = Math.abs(orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild));
        final int laidOutRange = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
        // For example, 500 px laid out over 5 items gives 100 px per item.
        final float avgSizePerRow = (float) laidOutArea / laidOutRange;
        // Adds how far the start child has scrolled past the start padding: 3 items before at 100
        // px, padding 0 and start child at -40 gives 300 + 40 = 340.
        return Math.round(itemsBefore * avgSizePerRow + (orientationHelper.getStartAfterPadding() - orientationHelper.getDecoratedStart(startChild)));
    }

    static int computeScrollExtent(RecyclerView.State state,
                                   OrientationHelper orientationHelper,
                                   View startChild,
                                   View endChild,
                                   RecyclerView.LayoutManager layoutManager,
                                   boolean smoothScrollbarEnabled) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
            return 0;
        }

        if (!smoothScrollbarEnabled) {
            // Without smooth scrolling, the extent is the full item count.
            return state.getItemCount();
        }

        final float avgSizePerRow = (float) (orientationHelper.getDecoratedEnd(endChild) - orientationHelper.getDecoratedStart(startChild))
                / (Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1);

        // Average size times item count, truncated: 100 px per item over 20 items gives 2000.
        return (int) (avgSizePerRow * state.getItemCount());
    }
}
