/*
 * Item decoration that gives every RecyclerView item the same spacing on left, right and bottom,
 * and top spacing only at adapter position 0, so the list starts with a gap and neighbours are
 * separated by one spacing.
 */
package com.renvozo.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import display.DensityUtils;

/**
 * recyclerView添加itemDecoration，第一个Item头部需要加间距
 *
 */
public class FirstItemTopDecoration extends RecyclerView.ItemDecoration {
    int spacing;

    public FirstItemTopDecoration(int spacing) {
        this.spacing = DensityUtils.dpToPx(spacing);
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left=spacing;
        outRect.right=spacing;
        outRect.bottom=spacing;
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = spacing;
        }
    }

}
