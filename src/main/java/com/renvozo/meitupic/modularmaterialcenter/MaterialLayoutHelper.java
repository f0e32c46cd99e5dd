/*
 * Works out spacing and item sizes for the material center's RecyclerView grids. Each of the four
 * ItemDecoration classes reads pixel sizes from dimension resources when it is built. In
 * getItemOffsets it picks the left, top, right and bottom offsets from the view type, the span
 * index, and the firstRow and lastRow flags on MaterialAdapter.BaseItemViewHolder. A lazily
 * created singleton holds the width of one of two columns plus the vertical paddings, and
 * calculateItemHeight uses them to turn an image's aspect ratio into a cell height. Each
 * decoration constructor needs BaseApplication to exist, because it reads that application's
 * resources directly.
 */
package com.renvozo.meitupic.modularmaterialcenter;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.modularmaterialcenter.widget.recycleview.layoutmanager.StaggeredSpanSizeAbleGridLayoutManager;

import display.DensityUtils;

public class MaterialLayoutHelper {

    /**
     * Gives offsets to view types 0, 1 and 2 laid out by StaggeredSpanSizeAbleGridLayoutManager;
     * any other view type gets zero offsets.
     */
    public static class MaterialItemDecoration extends RecyclerView.ItemDecoration {
        private int spanGap; // 专辑头图间距
        //素材区域↓
        private int borderPadding; // 素材边缘宽度
        private int innerPadding; // 素材内部间隔
        /**
         * A view-type-1 cell whose span index is at or above this value is treated as the right
         * edge.
         */
        private int spanCount = 9;  //贴纸列阀值
        /**
         * A view-type-0 cell whose span index is at or above this value is treated as the right
         * edge.
         */
        private int spanThreshold = 6;  //素材列阀值
        private int firstLineTopPadding; //第一行素材顶部偏移
        private int bottomPadding; //素材底部偏移
        private int lastLineBottomPadding; //素材最后一行底部偏移
        //素材区域↑

        //贴纸区域↓
        private int stickerFirstLineTopPadding; //第一行素材顶部偏移
        private int sideOffset; // 边缘水平偏移
        private int halfOffset;//内部水平偏移
        private int stickerBottomPadding; //素材底部偏移
        private int stickerLastLineBottomPadding; //素材最后一行底部偏移
        //贴纸区域↑

        /**
         * 构造函数
         *
         * @param isMember       素材中心-所有的会员板块
         * @param hasLastLine    判断是否有最后一行
         */
        public MaterialItemDecoration(boolean isMember, boolean hasLastLine) {
            Resources res = BaseApplication.getApplication().getResources();
            // One third of the artist border padding, so a header cell's outer edge gets three
            // units and its inner sides one or two. With a padding of 30, spanGap is 10 and the
            // left edge gets 30.
            spanGap = res.getDimensionPixelOffset(R.dimen.meitu_material_center__material_artist_border_padding) / 3;
            // Member sections use their own border and inner padding dimensions.
            if (isMember){
                borderPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_member_border_padding);
                innerPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_member_inner_padding);
            }else {
                borderPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_border_padding);
                innerPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_inner_padding);
            }
            firstLineTopPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_first_line_top_padding);
            bottomPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_bottom_padding);
            // When hasLastLine is false this becomes 0, which turns off the last-row rule in
            // getItemOffsets because that rule only applies to a non-zero value.
            lastLineBottomPadding = hasLastLine ?
                    res.getDimensionPixelSize(R.dimen.meitu_material_center__material_last_line_bottom_padding) : 0;

            stickerFirstLineTopPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_first_line_top_padding);
            // Sticker cells reuse whichever border padding was chosen above, member or normal.
            sideOffset = borderPadding;
            // Integer division runs first. A sideOffset of 10 gives 10 / 3 = 3, times 2 = 6, so
            // the two sides of a middle cell split as 6 and 4.
            halfOffset = (sideOffset / 3) * 2;
            stickerBottomPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_bottom_padding);
            stickerLastLineBottomPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_last_line_bottom_padding);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Views from any other layout manager keep the zero offsets set by the super call.
            if (!(params instanceof StaggeredSpanSizeAbleGridLayoutManager.LayoutParams)) {
                return;
            }
            StaggeredSpanSizeAbleGridLayoutManager.LayoutParams lp = (StaggeredSpanSizeAbleGridLayoutManager.LayoutParams) params;
            RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
            // The span index is the column the layout manager assigned to this cell; it drives the
            // left and right choice below.
            int spanIndex = lp.getSpanIndex();

            int bottom, left, right, top;
            switch (viewHolder.getItemViewType()) {
                case 0: //专辑区域
                    bottom = bottomPadding;
                    // When a last-line gap is set, last-line rows use it in place of the normal
                    // bottom gap.
                    bottom = lastLineBottomPadding != 0 && viewHolder instanceof MaterialAdapter.BaseItemViewHolder && ((MaterialAdapter.BaseItemViewHolder) viewHolder).lastRow
                            ? lastLineBottomPadding : bottom;
                    // Only BaseItemViewHolder rows marked firstRow get the extra top gap; every
                    // other row gets 0.
                    top = viewHolder instanceof MaterialAdapter.BaseItemViewHolder && ((MaterialAdapter.BaseItemViewHolder) viewHolder).firstRow
                            ? firstLineTopPadding : 0;

                    // Column 0 gets the border padding outside and the inner padding inside.
                    // Columns 6 and up get the mirror of that, and columns in between get the
                    // inner padding on both sides. Column 3, for example, gets the inner padding
                    // left and right.
                    if (spanIndex == 0) { //居左
                        left = borderPadding;
                        right = innerPadding;
                    } else if (spanIndex >= spanThreshold) { //居右
                        left = innerPadding;
                        right = borderPadding;
                    } else {
                        left = right = innerPadding;
                    }
                    outRect.set(left, top, right, bottom);
                    break;
                case 2: //专辑头图
                    // With spanGap 10, column 0 gets 30 left and 10 right, column 8 and up gets 10
                    // and 30, and any other column gets 20 on both sides.
                    if (spanIndex == 0) { //居左
                        left = spanGap * 3;
                        right = spanGap;
                    } else if (spanIndex >= 8) { //居右
                        left = spanGap;
                        right = spanGap * 3;
                    } else {
                        left = right = spanGap * 2;
                    }
                    // Header cells get no vertical offset.
                    outRect.set(left, 0, right, 0);
                    break;
                case 1: //贴纸区域
                    bottom = stickerBottomPadding;
                    top = viewHolder instanceof MaterialAdapter.BaseItemViewHolder && ((MaterialAdapter.BaseItemViewHolder) viewHolder).firstRow
                            ? stickerFirstLineTopPadding : 0;
                    // Column 0 gets sideOffset on the left only, and column 9 and up on the right
                    // only. Column 3 gets halfOffset on the left and the remainder on the right;
                    // other middle columns get the reverse. With sideOffset 10, column 3 gets 6
                    // and 4, and column 1 gets 4 and 6.
                    if (spanIndex == 0) { //居左
                        left = sideOffset;
                        right = 0;
                    } else if (spanIndex >= spanCount) { //居右
                        left = 0;
                        right = sideOffset;
                    } else {
                        if (spanIndex == 3) {
                            //正中间
                            left = halfOffset;
                            right = sideOffset - halfOffset;
                        } else {
                            //其它区域
                            left = sideOffset - halfOffset;
                            right = halfOffset;
                        }
                    }
                    outRect.set(left, top, right, bottom);
                    break;
                default:
                    outRect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * Width of one of the two columns from calculateContentWidth; it stays 0 if the application
     * did not exist when the singleton was created.
     */
    private int contentWidth; // 素材内容的宽度

    private int firstLineTopPadding; //第一行素材顶部偏移
    private int bottomPadding; //底部偏移
    private int lastLineBottomPadding; //最后一行底部偏移

    /**
     * Without an application every field stays 0, so calculateItemHeight then returns 0.
     */
    private MaterialLayoutHelper() {
        if (BaseApplication.getApplication() == null) {
            return;
        }

        Resources res = BaseApplication.getApplication().getResources();

        // 素材内容的宽度
        contentWidth = calculateContentWidth(res);

        firstLineTopPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_first_line_top_padding);
        bottomPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_bottom_padding);
        lastLineBottomPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_last_line_bottom_padding);
    }

    private static MaterialLayoutHelper instance;

    /**
     * Created on the first call and reused afterwards, so the dimensions and the screen width are
     * read only once.
     */
    public static MaterialLayoutHelper getInstance() {
        if (instance == null) {
            instance = new MaterialLayoutHelper();
        }
        return instance;
    }

    /**
     * 计算素材内容的宽度
     *
     * @param res android resource
     * @return 宽度
     */
    public static int calculateContentWidth(@NonNull Resources res) {
        int borderPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_border_padding);
        int innerPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_inner_padding);

        // 素材内容的总体宽度
        final int contentWidth = DensityUtils.getScreenWidth() - ((borderPadding + innerPadding) * 2);

        // 两列
        return contentWidth / 2;
    }

    /**
     * Scales the column width by the image's aspect ratio, then adds the paddings. Example: a
     * 400x600 image gives a scale of 0.667, and a 500 px column becomes 750 px, plus
     * firstLineTopPadding when hasTopMargin is true, plus bottomPadding. A height of 0 makes the
     * scale infinite, so the image part becomes 0.
     */
    public int calculateItemHeight(int width, int height, boolean hasTopMargin, boolean hasBottomMargin) {
        final float scale = (float) width / height;
        final int topPadding = hasTopMargin ? firstLineTopPadding : 0;
        return (int) (contentWidth / scale) + topPadding + bottomPadding;
    }

    /**
     * Spaces only view-type-1 cells under StaggeredSpanSizeAbleGridLayoutManager. Each gets the
     * inner padding on both sides, the extra top padding on its first row, and on its last row a
     * bottom padding that replaces the normal one.
     */
    public static class StickerItemDecoration extends RecyclerView.ItemDecoration {
        private int firstLineTopPadding; //第一行素材顶部偏移
        private int innerPadding; // 素材内部间隔
        private int bottomPadding; //底部偏移
        private int lastLineBottomPadding; //最后一行底部偏移

        public StickerItemDecoration() {
            Resources res = BaseApplication.getApplication().getResources();
            firstLineTopPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_first_line_top_padding);
            innerPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_inner_padding);
            bottomPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_bottom_padding);
            lastLineBottomPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_last_line_bottom_padding);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Views from other layout managers keep the zero offsets set by the super call.
            if (!(params instanceof StaggeredSpanSizeAbleGridLayoutManager.LayoutParams)) {
                return;
            }

            RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
            int bottom, top, left, right, type = viewHolder.getItemViewType();
            switch (type) {
                case 1:
                    bottom = bottomPadding;
                    top = viewHolder instanceof MaterialAdapter.BaseItemViewHolder && ((MaterialAdapter.BaseItemViewHolder) viewHolder).firstRow
                            ? firstLineTopPadding : 0;
                    bottom = viewHolder instanceof MaterialAdapter.BaseItemViewHolder && ((MaterialAdapter.BaseItemViewHolder) viewHolder).lastRow
                            ? lastLineBottomPadding : bottom;

                    left = right = innerPadding;
                    outRect.set(left, top, right, bottom);
                    break;
                default:
                    outRect.set(0, 0, 0, 0);
            }
        }
    }

    /**
     * Every item gets the same padding on the left, top and right, whatever its layout manager or
     * view type. Neighbouring cells are therefore two paddings apart horizontally and one padding
     * apart vertically.
     */
    public static class FilterItemDecoration extends RecyclerView.ItemDecoration {
        private int padding; //内部偏移

        public FilterItemDecoration() {
            Resources res = BaseApplication.getApplication().getResources();
            padding = res.getDimensionPixelSize(R.dimen.meitu_material_center__filter_material_padding);

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(padding, padding, padding, 0);
        }
    }

    /**
     * Acts only on view types 0 and 1 whose layout params come from GridLayoutManager. Type 0 gets
     * side padding taken from the sticker inner-padding dimension; type 1 gets the manager inner
     * padding plus a top padding. Neither type gets a bottom offset, and other view types get zero
     * offsets.
     */
    public static class MaterialManagerItemDecoration extends RecyclerView.ItemDecoration {
        private int innerPadding; // 素材内部间隔
        private int topPadding; // 素材顶部间隔
        private int sidePadding; // 边缘左右间隔

        public MaterialManagerItemDecoration() {
            Resources res = BaseApplication.getApplication().getResources();
            innerPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_manager_material_inner_padding);
            topPadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__material_manager_material_top_padding);
            sidePadding = res.getDimensionPixelSize(R.dimen.meitu_material_center__sticker_inner_padding);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
            int left, right, bottom, top;

            top = bottom = 0;
            switch (viewHolder.getItemViewType()) {
                case 0:
                    // Returning here leaves the zero offsets set by the super call.
                    if (!(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams)) {
                        return;
                    }
                    left = right = sidePadding;
                    outRect.set(left, top, right, bottom);
                    break;
                case 1:
                    if (!(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams)) {
                        return;
                    }
                    left = right = innerPadding;
                    top = topPadding;
                    outRect.set(left, top, right, bottom);
                    break;
                default:
                    outRect.set(0, 0, 0, 0);
            }
        }
    }
}
