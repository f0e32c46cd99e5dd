/*
 * Keeps its measured size fixed while the soft keyboard shrinks the window's visible area, so the
 * content is not squeezed. Each measure compares the visible display frame with the root view size
 * captured on the first measure. While the gap exceeds a quarter of that height and the root width
 * is unchanged, the specs saved from the last normal pass are reused.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.FrameLayout

class KeyboardNotResizeLayout : FrameLayout {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(
        context,
        attrs,
        defStyleAttr
    )

    private var rootWidth = 0
    private var rootHeight = 0
    private var visibleDisplayFrame = Rect()

    /**
     * 保存原始宽度测量规格
     */
    private var originWidthMeasureSpec = 0
    /**
     * 保存原始高度测量规格
     */
    private var originHeightMeasureSpec = 0

    init {
        reset()
    }

    //重置数据
    private fun reset() {
        rootWidth = 0
        rootHeight = 0
        visibleDisplayFrame = Rect()
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        getWindowVisibleDisplayFrame(visibleDisplayFrame)
        // Captured once, at the first measure where both values are still 0. Later size changes do
        // not update it.
        if (rootWidth == 0 && rootHeight == 0) {
            rootWidth = rootView.width
            rootHeight = rootView.height
        }

        //可见区域的高度
        val visibleDisplayHeight =
            visibleDisplayFrame.bottom - visibleDisplayFrame.top

        //键盘弹出时，沿用弹出前保存的测量规格
        if (rootHeight - visibleDisplayHeight > rootHeight / 4
            && rootWidth == rootView.width
        ) {
            // E.g. root height 2000 px and visible height 1200 px: 800 > 500, so the pre-keyboard
            // specs are used.
            super.onMeasure(
                originWidthMeasureSpec,
                originHeightMeasureSpec
            )
        } else {
            // Only non-keyboard passes refresh the saved specs, so a width change such as a
            // rotation is measured normally.
            originWidthMeasureSpec = widthMeasureSpec
            originHeightMeasureSpec = heightMeasureSpec
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
