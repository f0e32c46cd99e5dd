/*
 * attachTo registers a one-shot global-layout listener that waits until the RecyclerView and its
 * first visible item are measured. It then adds a SpaceItemDecoration computed from their widths
 * and removes itself. detach removes the listener if it is still pending.
 */
package com.renvozo.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 横向 {@link LinearLayoutManager} 的 {@link RecyclerView} 居中辅助。
 * <p>
 * 根据 RecyclerView 与第一个可见 item 的宽度，给每个 item 左右添加相同的间距。
 */
public class RecyclerCenterHelper {

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private RecyclerView recyclerView;

    public void attachTo(RecyclerView recyclerView) {
        // Null views, other layout managers and vertical lists are ignored without error; the
        // fields stay unset, so detach then does nothing.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        if (linearLayoutManager.getOrientation() != RecyclerView.HORIZONTAL) {
            return;//目前只支持横向，如果需要纵向居中 自行实现
        }

        //监听 RecyclerView 尺寸变化，添加居中的 decoration
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Passes that run before measuring, or before the first item is bound, are
                // skipped, and the listener retries on the next layout.
                // findFirstVisibleItemPosition can return NO_POSITION, which finds no holder.
                if (recyclerView.getMeasuredWidth() == 0) {
                    return;
                }
                int firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(firstVisiblePosition);
                if (holder == null) {
                    return;
                }

                View itemView = holder.itemView;
                if (itemView.getMeasuredWidth() == 0) {
                    return;
                }

                addCenteringDecoration(recyclerView, itemView);
                // Removing the listener here means the decoration is added only once per attach.
                if (recyclerView.getViewTreeObserver().isAlive()) {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        };

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        layoutListener = listener;
        this.recyclerView = recyclerView;
    }

    private static void addCenteringDecoration(RecyclerView recyclerView, View first) {
        //1.计算出间距 offset，再在 ItemDecoration 里边加上（left，right 都要）
        int recyclerWidth = recyclerView.getMeasuredWidth();
        int thumbWidth = first.getMeasuredWidth();
        //recycler 里可容纳几个缩略图
        float acceptCount = recyclerWidth * 1f / thumbWidth;
        //取整后加 0.5，若超过原值则减 1
        float ceilCount = (int) acceptCount + 0.5f;
        // ceilCount always ends at a whole number plus or minus a half. For width 1000 and item
        // 160, acceptCount is 6.25; 6.5 > 6.25, so ceilCount is 5.5, and the gap is (1000 - 880) /
        // 11 + 0.5 = 11.4, so 11 px on each side. For 1000/150 = 6.67, the 6.5 is kept.
        if (ceilCount > acceptCount) {
            ceilCount -= 1;
        }
        int itemDecorationGap = (int) ((recyclerWidth - ceilCount * thumbWidth) / (int) (ceilCount * 2) + 0.5f);

        //2.添加 Item 间偏移
        SpaceItemDecoration decoration = new SpaceItemDecoration(itemDecorationGap);
        recyclerView.addItemDecoration(decoration);
    }

    public void detach() {
        // Only the pending listener is removed; a decoration already added stays on the
        // RecyclerView.
        if (recyclerView != null && layoutListener != null) {
            if (recyclerView.getViewTreeObserver().isAlive()) {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
    }

    private static class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private int offset;

        private SpaceItemDecoration(int offset) {
            this.offset = offset;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Each item gets the offset on both sides, so neighbouring items sit 2 × offset apart.
            outRect.right = outRect.left = offset;
        }
    }

}
