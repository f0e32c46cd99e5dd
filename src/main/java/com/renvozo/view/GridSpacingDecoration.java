/*
 * Item decoration that spreads a fixed pixel spacing across grid columns by an item's column,
 * position modulo spanCount, so every gap between horizontal neighbours equals spacing. With
 * reversed set the outer edges and the first row's top also get spacing and every item gets bottom
 * spacing; otherwise only rows after the first get top spacing.
 */
package com.renvozo.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * GridLayoutManager使用时，对Item设置间隔
 *
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private boolean reversed;
    private int spanCount;

    private int spacing;

    public GridSpacingDecoration(int spanCount, int spacing, boolean reversed) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.reversed = reversed;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            position = parent.getChildLayoutPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
        }
        int column = position % spanCount;

        if (reversed) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;
        } else {
            // With spanCount 3 and spacing 30, columns 0, 1 and 2 get left/right of 0/20, 10/10
            // and 20/0.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount) {
                outRect.top = spacing;
            }
        }
    }
}
