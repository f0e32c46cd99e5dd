/*
 * Keeps a RecyclerView scrolled to a given adapter position, either at once or smoothly, with the
 * item shown anywhere, at the list's start or in its middle. Every public method first passes the
 * position through clamp, and a result of -1 (no adapter, or no items) means it returns without
 * scrolling. A LinearLayoutManager gets an exact offset, 0 for the start and half the free space
 * for the centre, while any other manager falls back to plain scrollToPosition. The smooth centre
 * scroll instead hands the layout manager a LinearSmoothScroller whose fit lines up the item's
 * middle with the list's middle.
 */
package recycler;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolls a list to an item: to its start, to the list's centre, at once or smoothly. Positions
 * out of the adapter's range are clamped to it.
 */
public final class RecyclerViewUtils {

    private RecyclerViewUtils() {
    }

    private static int clamp(RecyclerView recyclerView, int position) {
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        // With 5 items, position 9 gives 4 and position -3 gives 0; with no items or no adapter it
        // gives -1, which every caller treats as nothing to scroll to.
        return count == 0 ? -1 : Math.max(0, Math.min(position, count - 1));
    }

    /** Brings the item into view, moving as little as needed. */
    public static void scrollToPosition(RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView, int position) {
        int target = clamp(recyclerView, position);
        if (target >= 0 && layoutManager != null) {
            layoutManager.scrollToPosition(target);
        }
    }

    public static void scrollToPosition(RecyclerView recyclerView, int position) {
        scrollToPosition(recyclerView.getLayoutManager(), recyclerView, position);
    }

    /** Puts the item at the start of the list. */
    public static void scrollToStart(RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView, int position) {
        int target = clamp(recyclerView, position);
        if (target < 0) {
            return;
        }
        // An offset of 0 pins the item's leading edge to the list's leading edge, whereas plain
        // scrollToPosition may leave it at the far end.
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(target, 0);
        } else if (layoutManager != null) {
            layoutManager.scrollToPosition(target);
        }
    }

    /**
     * For a list 1000 px tall and a child 200 px tall this gives 400, so the child spans 400 to
     * 600. A position not laid out yet has no view, so childSize is 0 and the result is 500: the
     * item's start, not its middle, lands on the centre.
     */
    private static int centerOffset(LinearLayoutManager layoutManager, RecyclerView recyclerView, int position) {
        View child = layoutManager.findViewByPosition(position);
        boolean horizontal = layoutManager.getOrientation() == RecyclerView.HORIZONTAL;
        int size = horizontal ? recyclerView.getWidth() : recyclerView.getHeight();
        int childSize = child == null ? 0 : (horizontal ? child.getWidth() : child.getHeight());
        return (size - childSize) / 2;
    }

    /** Puts the item in the middle of the list. */
    public static void scrollToCenter(RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView, int position) {
        int target = clamp(recyclerView, position);
        if (target < 0) {
            return;
        }
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager linear = (LinearLayoutManager) layoutManager;
            linear.scrollToPositionWithOffset(target, centerOffset(linear, recyclerView, target));
        } else if (layoutManager != null) {
            layoutManager.scrollToPosition(target);
        }
    }

    public static void smoothScrollToPosition(RecyclerView.LayoutManager layoutManager, RecyclerView recyclerView, int position) {
        int target = clamp(recyclerView, position);
        if (target >= 0) {
            recyclerView.smoothScrollToPosition(target);
        }
    }

    public static void smoothScrollTo(RecyclerView recyclerView, int position) {
        smoothScrollToPosition(recyclerView.getLayoutManager(), recyclerView, position);
    }

    /** Scrolls smoothly until the item stands in the middle of the list. */
    public static void smoothScrollToCenter(RecyclerView.LayoutManager layoutManager, final RecyclerView recyclerView, int position) {
        int target = clamp(recyclerView, position);
        if (target < 0 || layoutManager == null) {
            return;
        }
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // The distance from the view's centre to the box's centre, whatever the snap
                // preference. For a box 0 to 1000 and a view 1200 to 1400 it is 500 - 1300 = -800,
                // which moves the item back until its centre is at 500.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(target);
        // The scroller runs toward the target until its view is laid out, then applies
        // calculateDtToFit, so centring works even for an item that starts off screen.
        layoutManager.startSmoothScroll(scroller);
    }
}
