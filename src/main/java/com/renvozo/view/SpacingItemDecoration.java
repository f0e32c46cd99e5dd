/*
 * Item decoration that puts the same spacing, given in dp and converted to pixels once in the
 * constructor, on all four sides of every RecyclerView item, so adjacent items end up two spacings
 * apart.
 */
package com.renvozo.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import display.DensityUtils;

/**
 * recyclerView添加itemDecoration
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = DensityUtils.dpToPx(spacing);
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left=spacing;
        outRect.right=spacing;
        outRect.bottom=spacing;
        outRect.top=spacing;
    }

}
