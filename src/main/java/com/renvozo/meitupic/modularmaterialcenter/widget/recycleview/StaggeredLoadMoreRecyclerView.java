/*
 * A load-more RecyclerView for staggered grids. After the base class adjusts the layout params of
 * the load-more view, it marks them full span when they are StaggeredSpanSizeAbleGridLayoutManager
 * params.
 */
package com.renvozo.meitupic.modularmaterialcenter.widget.recycleview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.layoutmanager.StaggeredSpanSizeAbleGridLayoutManager;
import com.renvozo.mtcommunity.widget.loadMore.BaseLoadMoreRecyclerView;

public class StaggeredLoadMoreRecyclerView extends BaseLoadMoreRecyclerView {

    public StaggeredLoadMoreRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public StaggeredLoadMoreRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void applyLoadMoreLayoutParams(ViewGroup.LayoutParams lp) {
        super.applyLoadMoreLayoutParams(lp);
        // Params of any other type are left as the base class set them.
        if (lp instanceof StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) {
            ((StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) lp).setFullSpan(true);
        }
    }
}
