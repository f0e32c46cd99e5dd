/*
 * Stops this emoji layout from shrinking when the soft keyboard opens. The root size is captured
 * once, on the first measure pass. After that, each pass compares the window's visible height with
 * that baseline. If the visible area is more than a quarter shorter and the width is unchanged,
 * the layout re-measures with the specs saved from the last normal pass instead of the new,
 * smaller ones.
 */
package com.renvozo.mtcommunity.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import com.renvozo.mtcommunity.emoji.widget.EmojiRelativeLayout

class NotResizeEmojiLayout : EmojiRelativeLayout {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initState()
    }

    private fun initState() {

        initialRootHeight = 0
        initialRootWidth = 0
        visibleFrame = Rect()
    }

    private var visibleFrame: Rect? = null
    private var initialRootWidth: Int = 0
    private var initialRootHeight: Int = 0

    private var savedWidthMeasureSpec: Int = 0
    private var savedHeightMeasureSpec: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        getWindowVisibleDisplayFrame(visibleFrame)
        // If the root has not been laid out yet (0x0), the baseline stays zero and is retried on
        // the next measure.
        if (initialRootWidth == 0 && initialRootHeight == 0) {
            initialRootWidth = rootView.width
            initialRootHeight = rootView.height
        }

        val heightDifference = visibleFrame!!.bottom - visibleFrame!!.top
        // 初始值 减去  当前值 大于 初始值的 1/4 说明输入法打开了
        if (initialRootHeight - heightDifference > initialRootHeight / 4) {
            // A changed width (for example after rotation) skips the reuse, so stale specs are not
            // applied to a new orientation.
            if (initialRootWidth == rootView.width) {
                // 输入法打开时沿用上一次保存的测量值
                super.onMeasure(savedWidthMeasureSpec, savedHeightMeasureSpec)
                return
            }
        }

//        保存本次的测量值
        savedWidthMeasureSpec = widthMeasureSpec
        savedHeightMeasureSpec = heightMeasureSpec

//        输入法关闭走这里
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
