/*
 * Lays out an album thumbnail cell as a square whose side is shared by every cell. When the view
 * sits in a GridViewWithHeaderAndFooter, onMeasure asks the companion for a side length, which is
 * computed from the screen's short side, the column count and the thumbnail spacing and then
 * cached in a static field. In any other parent, the parent's width spec is reused for both axes.
 */
package com.renvozo.album2.util

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.renvozo.album2.widget.GridViewWithHeaderAndFooter
import com.renvozo.framework.R
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo

/**
 * [AlbumSquareLayout]
 * 相册缩略图-根布局
 */
@Suppress("NestedBlockDepth")
class AlbumSquareLayout : FrameLayout {

    companion object {
        private var cellSize = 0

        /**
         * [measureCellSize] 测量缩略图方格所占大小
         * @param columns Int 列数
         * @return Int
         */
        fun measureCellSize(columns: Int): Int {
            // The size is computed only while the cached value is 0, so the first column count
            // passed decides it, and later calls return that value whatever columns they pass.
            // Example: with a short side of 1080, 4 columns and 4 px spacing, the side is (1080 -
            // 3*4) / 4 = 267.
            if (cellSize == 0) {
                var gridWidth = ScreenInfo.getInstance().shortSide.toFloat()
                val dimensionPixelSize = BaseApplication.getApplication()
                    .resources.getDimension(R.dimen.image_thumbnail_spacing)
                gridWidth -= (columns - 1) * dimensionPixelSize
                gridWidth /= columns
                setCellSize(gridWidth.toInt())
            }
            return getCellSize()
        }

        /**
         * [getCellSize] 获取cell正方形大小
         * @return Int
         */
        fun getCellSize(): Int {
            return cellSize
        }

        /**
         * [setCellSize] 设置cell正方形大小
         * @param size Int 正方形大小
         */
        fun setCellSize(size: Int) {
            cellSize = size
        }
    }

    /**
     * [getMeasureSize] 获取测量大小
     * @return Int
     */
    @Suppress("LabeledExpression")
    private fun getMeasureSize(): Int {

        var gridNumColumns = 0
        val parentView = parent
        // Any other parent leaves the result at 0, which onMeasure takes to mean no fixed size.
        if (parentView is GridViewWithHeaderAndFooter) {
            gridNumColumns = measureCellSize(parentView.numColumns)
        }
        return gridNumColumns
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    /**
     * [onMeasure]
     * @param widthMeasureSpec Int
     * @param heightMeasureSpec Int
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measureSize = getMeasureSize()
        val mySpec =
            MeasureSpec.makeMeasureSpec(
                measureSize,
                MeasureSpec.EXACTLY
            )
        // A positive size is forced as EXACTLY on both axes, so the cell is square and the specs
        // the grid passed in are ignored.
        if (measureSize > 0) {
            super.onMeasure(mySpec, mySpec)
        } else {
            // 宽度规格同时用作高度规格，保持正方形
            super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        }
    }
}
