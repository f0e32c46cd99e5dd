/*
 * Lays out a vertically scrolling span grid by computing every item's frame in content coordinates
 * up front, then attaching only the items that meet the visible window. onLayoutChildren measures
 * each item once to fill frames, spanIndexes and spanSizes, which are index-aligned by adapter
 * position, and sets contentHeight. fill, scrollVerticallyBy and scrollToPosition then work from
 * those lists and scrollOffset. findFirstVisibleItemPositions and findLastVisibleItemPositions map
 * attached children back to spans through the same lists, so all of them depend on a layout pass
 * having run.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.layoutmanager;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A vertical staggered grid whose items take a number of spans each: an item's LayoutParams carry
 * its spanSize (set while binding; full span takes them all). Each item goes to the run of
 * adjacent spans whose lowest bottom is highest (the leftmost such run), so short items fill
 * the gaps beside tall ones.
 */
public class StaggeredSpanSizeAbleGridLayoutManager extends RecyclerView.LayoutManager {

    private final int spanCount;
    private final int orientation;
    private int gapStrategy;
    private boolean reverseLayout;
    /**
     * Pixels from the content top to the top of the visible window; clamped to the scroll range on
     * each layout and scroll.
     */
    private int scrollOffset;
    /**
     * Bottom of the tallest span after the last layout, used as the scroll range.
     */
    private int contentHeight;
    /**
     * Per position, the item's rectangle in content coordinates: x from the left padding, y from
     * the content top.
     */
    private final List<Rect> frames = new ArrayList<>();
    private final List<Integer> spanIndexes = new ArrayList<>();
    private final List<Integer> spanSizes = new ArrayList<>();

    public StaggeredSpanSizeAbleGridLayoutManager(int spanCount, int orientation) {
        this.spanCount = spanCount;
        this.orientation = orientation;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setGapStrategy(int gapStrategy) {
        this.gapStrategy = gapStrategy;
    }

    public void setReverseLayout(boolean reverseLayout) {
        this.reverseLayout = reverseLayout;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) lp);
        }
        return new LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        frames.clear();
        spanIndexes.clear();
        spanSizes.clear();
        int count = state.getItemCount();
        // Inner width, which the span edges divide by integer arithmetic.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // bottoms[j] is how far span j is filled so far; every span starts at 0.
        int[] bottoms = new int[spanCount];
        Rect insets = new Rect();
        for (int position = 0; position < count; position++) {
            View view = recycler.getViewForPosition(position);
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            // Clamps the size to 1..spanCount, so a spanSize of 0 or one larger than the grid
            // still fits.
            int size = lp.fullSpan ? spanCount : Math.max(1, Math.min(spanCount, lp.spanSize));
            int start = 0;
            int top = Integer.MAX_VALUE;
            // Tries each start where the run fits. A run's top is the largest bottom among its
            // spans, and the strict < keeps the leftmost run on ties. Example: spanCount 3,
            // bottoms {100, 40, 60}, size 2: start 0 gives 100 and start 1 gives 60, so the item
            // goes at start 1 with top 60.
            for (int i = 0; i + size <= spanCount; i++) {
                int runTop = 0;
                for (int j = i; j < i + size; j++) {
                    runTop = Math.max(runTop, bottoms[j]);
                }
                if (runTop < top) {
                    top = runTop;
                    start = i;
                }
            }
            // Computing edges from the total width spreads the remainder: width 1000 with 3 spans
            // gives edges 0, 333, 666 and 1000, so neighbouring items share edges without gaps.
            int left = width * start / spanCount;
            int right = width * (start + size) / spanCount;
            lp.spanIndex = start;
            calculateItemDecorationsForChild(view, insets);
            int horizontal = insets.left + insets.right + lp.leftMargin + lp.rightMargin;
            int vertical = insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
            // The width is exact: the column width less decorations and margins, never below 0.
            // The height follows the item's own layout height, with canScroll true so a
            // wrap-content item is measured unbounded.
            view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, right - left - horizontal), View.MeasureSpec.EXACTLY),
                    getChildMeasureSpec(getHeight(), getHeightMode(), vertical, lp.height, true));
            // The frame height includes decorations and margins, so the next item in these spans
            // starts below them.
            int height = view.getMeasuredHeight() + vertical;
            frames.add(new Rect(left, top, right, top + height));
            spanIndexes.add(start);
            spanSizes.add(size);
            // Every covered span now ends at this item's bottom, even spans that were lower, which
            // leaves a gap under the shorter ones.
            for (int j = start; j < start + size; j++) {
                bottoms[j] = top + height;
            }
            // The view served only for measuring here; fill fetches and attaches views separately.
            recycler.recycleView(view);
        }
        contentHeight = 0;
        for (int bottom : bottoms) {
            contentHeight = Math.max(contentHeight, bottom);
        }
        // Keeps the old offset across relayouts but clamps it. With content 2000, visible height
        // 800 and offset 1500, the offset becomes 1200. If the content is shorter than the window,
        // it becomes 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - visibleHeight()));
        fill(recycler);
    }

    private int visibleHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Lays out the items whose frames meet the visible window; the others are recycled. */
    private void fill(RecyclerView.Recycler recycler) {
        // Every attached view goes to scrap, and those still visible are taken back by
        // getViewForPosition below. Whatever is left in scrap at the end is recycled.
        detachAndScrapAttachedViews(recycler);
        int windowTop = scrollOffset;
        int windowBottom = scrollOffset + visibleHeight();
        for (int position = 0; position < frames.size(); position++) {
            Rect frame = frames.get(position);
            // Half-open test: an item ending exactly at the window top, or starting exactly at its
            // bottom, is skipped.
            if (frame.bottom <= windowTop || frame.top >= windowBottom) {
                continue;
            }
            View view = recycler.getViewForPosition(position);
            addView(view);
            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            lp.spanIndex = spanIndexes.get(position);
            Rect insets = new Rect();
            calculateItemDecorationsForChild(view, insets);
            // Measured again at exactly the frame's size, so the view's laid-out size matches the
            // stored frame even when the recycler hands over a different view.
            view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, frame.width() - insets.left - insets.right
                            - lp.leftMargin - lp.rightMargin), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, frame.height() - insets.top - insets.bottom
                            - lp.topMargin - lp.bottomMargin), View.MeasureSpec.EXACTLY));
            // Converts content y to view y: frame top 1000, offset 900 and top padding 20 give
            // 120.
            int top = getPaddingTop() + frame.top - scrollOffset;
            layoutDecoratedWithMargins(view, getPaddingLeft() + frame.left, top,
                    getPaddingLeft() + frame.right, top + frame.height());
        }
        List<RecyclerView.ViewHolder> scrap = recycler.getScrapList();
        for (int i = scrap.size() - 1; i >= 0; i--) {
            removeAndRecycleView(scrap.get(i).itemView, recycler);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // If the content is shorter than the window, max is 0 and nothing scrolls.
        int max = Math.max(0, contentHeight - visibleHeight());
        int target = Math.max(0, Math.min(max, scrollOffset + dy));
        // Returns only the part of dy actually applied. Offset 1150, max 1200 and dy 100 consume
        // 50, which tells RecyclerView the edge was reached.
        int consumed = target - scrollOffset;
        scrollOffset = target;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        // Frames exist only after a layout pass; requests before one or out of range are ignored.
        if (position >= 0 && position < frames.size()) {
            // The offset may pass the scroll limit here; the layout that requestLayout triggers
            // clamps it.
            scrollOffset = frames.get(position).top;
            requestLayout();
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollOffset;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return visibleHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return contentHeight;
    }

    /** For each span, the first item (lowest position) shown in it; NO_POSITION where none is. */
    public int[] findFirstVisibleItemPositions(int[] into) {
        return findVisible(into, true);
    }

    /** For each span, the last item (highest position) shown in it; NO_POSITION where none is. */
    public int[] findLastVisibleItemPositions(int[] into) {
        return findVisible(into, false);
    }

    private int[] findVisible(int[] into, boolean first) {
        // The caller's array is reused only if it has room for every span, otherwise a new one is
        // made, so callers must use the returned array.
        int[] result = into != null && into.length >= spanCount ? into : new int[spanCount];
        Arrays.fill(result, RecyclerView.NO_POSITION);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = getPosition(child);
            // Children whose position has no stored frame are skipped.
            if (position < 0 || position >= frames.size()) {
                continue;
            }
            int start = spanIndexes.get(position);
            // An item covering several spans counts in each of them.
            for (int j = start; j < start + spanSizes.get(position); j++) {
                if (result[j] == RecyclerView.NO_POSITION || (first ? position < result[j] : position > result[j])) {
                    result[j] = position;
                }
            }
        }
        return result;
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {
        /** Spans the item takes; set by the adapter while binding. */
        public int spanSize = 1;
        /**
         * When set, the item takes every span and spanSize is ignored.
         */
        private boolean fullSpan;
        private int spanIndex = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void setFullSpan(boolean fullSpan) {
            this.fullSpan = fullSpan;
        }

        public boolean isFullSpan() {
            return fullSpan;
        }

        /** The first span the item was laid out in, or -1 before its first layout. */
        public int getSpanIndex() {
            return spanIndex;
        }
    }
}
