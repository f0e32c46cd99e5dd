/*
 * Lays out children as LinearLayout does but draws them in reverse, so earlier children paint over
 * later ones.
 */
package com.renvozo.community.album.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/*
 * @Description 子View绘制顺序反向线性布局
 */

class ReverseLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    init {

        // Without this flag, ViewGroup never calls getChildDrawingOrder.
        isChildrenDrawingOrderEnabled = true
    }

    override fun getChildDrawingOrder(childCount: Int, i: Int): Int {
        return childCount - i - 1
    }

}
