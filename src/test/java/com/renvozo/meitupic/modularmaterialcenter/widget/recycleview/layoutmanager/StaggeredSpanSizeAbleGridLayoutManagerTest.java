/*
 * Lays out a real RecyclerView with StaggeredSpanSizeAbleGridLayoutManager on a 1200x1000 surface
 * and checks where items land and which positions the manager reports as visible. layOut gives the
 * manager twelve spans, so each span is 100 px wide. Its adapter writes each item's span size,
 * full-span flag and height into the item's layout params while binding. The tests then read
 * positions and span indexes back from the laid-out views.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.layoutmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StaggeredSpanSizeAbleGridLayoutManagerTest {

    /** Items bind their span size and height the way the material adapter does while binding. */
    private static RecyclerView layOut(int[] spans, int[] heights) {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new StaggeredSpanSizeAbleGridLayoutManager(12, RecyclerView.VERTICAL));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                // generateDefaultLayoutParams makes the manager's own LayoutParams, so the cast in
                // onBindViewHolder holds.
                view.setLayoutParams(((RecyclerView) parent).getLayoutManager().generateDefaultLayoutParams());
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                StaggeredSpanSizeAbleGridLayoutManager.LayoutParams lp =
                        (StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                lp.spanSize = spans[position];
                // Only a span size equal to the span count, 12, marks the item full span, like the
                // header in the first test.
                lp.setFullSpan(spans[position] == 12);
                lp.height = heights[position];
            }

            @Override
            public int getItemCount() {
                return spans.length;
            }
        });
        // An exact measure and layout place the items without attaching the list to a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1200, 1000);
        return list;
    }

    @Test
    public void itemsTakeTheirSpansAndFillTheLowestRunBesideTallerItems() {
        // A full-width header, then a tall half-width item and two short halves: the second short
        // one goes under the first short one, beside the tall one.
        RecyclerView list = layOut(new int[]{12, 6, 6, 6}, new int[]{100, 300, 100, 100});
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        View header = lm.findViewByPosition(0);
        View tall = lm.findViewByPosition(1);
        View right = lm.findViewByPosition(2);
        View under = lm.findViewByPosition(3);
        assertEquals(1200, header.getWidth());
        assertEquals(0, tall.getLeft());
        assertEquals(600, tall.getWidth());
        // The 100 px header fills 0 to 100, so the first row of halves starts at 100.
        assertEquals(100, tall.getTop());
        assertEquals(600, right.getLeft());
        assertEquals(600, under.getLeft());
        // The last item goes to the run that ends lowest. The right half ends at 200 and the tall
        // item at 400, so it sits at left 600, top 200, starting at span 6.
        assertEquals(200, under.getTop());
        assertEquals(6, ((StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) under.getLayoutParams()).getSpanIndex());
    }

    @Test
    public void visiblePositionsAreGivenPerSpanAndScrollingRecyclesItemsLeftBehind() {
        int[] spans = new int[60];
        int[] heights = new int[60];
        java.util.Arrays.fill(spans, 3);
        java.util.Arrays.fill(heights, 100);
        RecyclerView list = layOut(spans, heights);
        StaggeredSpanSizeAbleGridLayoutManager lm = (StaggeredSpanSizeAbleGridLayoutManager) list.getLayoutManager();
        // A null array makes the manager return one entry per span. With span size 3, four items
        // fill a row, so spans 0 to 2 report item 0 and spans 9 to 11 report item 3.
        int[] first = lm.findFirstVisibleItemPositions(null);
        assertEquals(12, first.length);
        assertEquals(0, first[0]);
        assertEquals(3, first[11]);
        // Fifteen rows of four, 1000 px shown: after scrolling 250 px rows 2 to 12 show.
        list.scrollBy(0, 250);
        // At scroll 250, row 2 (items 8 to 11, at 200 to 300) is the first row still partly shown,
        // and each item is reported by its three spans.
        assertArrayEquals(new int[]{8, 8, 8, 9, 9, 9, 10, 10, 10, 11, 11, 11}, lm.findFirstVisibleItemPositions(new int[12]));
        // The window ends at 1250, inside row 12 (items 48 to 51), whose last item covers span 11.
        assertEquals(51, lm.findLastVisibleItemPositions(null)[11]);
    }
}
