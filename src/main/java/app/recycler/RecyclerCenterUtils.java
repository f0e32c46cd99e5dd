/*
 * Finds the child of a RecyclerView whose on-screen span crosses the RecyclerView's horizontal or
 * vertical midpoint. The find methods walk the attached children in child order and stop at the
 * first one the matching is...Centered test accepts; those tests compare screen coordinates of
 * parent and child.
 */
package app.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerCenterUtils {
    public static View findHorizontalCenterView(RecyclerView recyclerView) {
        // Stays null when no child covers the midpoint.
        View view = null;
        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View childAt = recyclerView.getChildAt(i);
                if (isHorizontallyCentered(recyclerView, childAt)) {
                    view = childAt;
                    break;
                }
            }
        }
        return view;
    }

    public static int findHorizontalCenterPosition(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        // Starting at childCount means a miss returns the child count, 0 for an empty list, rather
        // than -1; callers must compare against that.
        int position = childCount;
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View childAt = recyclerView.getChildAt(i);
                if (isHorizontallyCentered(recyclerView, childAt)) {
                    // getChildAdapterPosition can itself return RecyclerView.NO_POSITION for a
                    // child without a valid adapter position.
                    position = recyclerView.getChildAdapterPosition(childAt);
                    break;
                }
            }
        }
        return position;
    }

    public static View findVerticalCenterView(RecyclerView recyclerView) {
        View view = null;
        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View childAt = recyclerView.getChildAt(i);
                if (isVerticallyCentered(recyclerView, childAt)) {
                    view = childAt;
                    break;
                }
            }
        }
        return view;
    }

    /**
     * Same contract as findHorizontalCenterPosition, returning from inside the loop instead of
     * breaking.
     */
    public static int findVerticalCenterPosition(RecyclerView recyclerView) {
        int childCount = recyclerView.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View childAt = recyclerView.getChildAt(i);
                if (isVerticallyCentered(recyclerView, childAt)) {
                    return recyclerView.getChildAdapterPosition(childAt);
                }
            }
        }
        return childCount;
    }


    public static boolean isHorizontallyCentered(RecyclerView recyclerView, View view) {
        int childCount = recyclerView.getChildCount();
        int[] parentLocation = new int[2];
        int[] childLocation = new int[2];
        recyclerView.getLocationOnScreen(parentLocation);
        // Midpoint in screen x: a RecyclerView at x 100 and 400 wide gives 300.
        int width = parentLocation[0] + (recyclerView.getWidth() / 2);
        // With no children nothing counts as centered, whatever the view's geometry.
        if (childCount <= 0) {
            return false;
        }
        view.getLocationOnScreen(childLocation);
        // Both edges are inclusive, so a child spanning 250 to 350 is centered for midpoint 300,
        // and two neighbours meeting exactly at 300 both qualify, leaving the first in child order
        // to win.
        return childLocation[0] <= width && childLocation[0] + view.getWidth() >= width;
    }


    public static boolean isVerticallyCentered(RecyclerView recyclerView, View view) {
        int childCount = recyclerView.getChildCount();
        int[] parentLocation = new int[2];
        int[] childLocation = new int[2];
        recyclerView.getLocationOnScreen(parentLocation);
        // Same test on the y axis, using the RecyclerView's height and the child's top edge.
        int height = parentLocation[1] + (recyclerView.getHeight() / 2);
        if (childCount <= 0) {
            return false;
        }
        view.getLocationOnScreen(childLocation);
        return childLocation[1] <= height && childLocation[1] + view.getHeight() >= height;
    }
}
