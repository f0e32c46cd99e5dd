/*
 * Gives every RecyclerView item equal left and right insets and a top gap, except that the first
 * and last adapter positions get no top gap.
 */
package decor

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.community.album.util.DeviceUtils

class EdgeItemDecoration : RecyclerView.ItemDecoration() {
    private val topSpacing: Int
    private val sideSpacing: Int

    init {
        topSpacing = DeviceUtils.dpToPx(8f)
        sideSpacing = DeviceUtils.dpToPx(16f)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With 5 items, positions 0 and 4 get top 0 and positions 1 to 3 get topSpacing; with no
        // adapter the end bound is -1.
        val last = position == 0 || position == (parent.adapter?.itemCount ?: 0) - 1
        outRect.top = if (last) 0 else topSpacing
        outRect.right = sideSpacing
        outRect.left = sideSpacing
    }
}
