/*
 * Adds small pixel gaps around single-span cells of a grid or staggered-grid RecyclerView. The
 * span count is read from the layout manager on the first getItemOffsets call and then cached.
 * Each item's span index then decides which sides get space.
 */
package ui.grid

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class GridSpacingDecoration() :
    RecyclerView.ItemDecoration() {
    /**
     * -1 means the span count has not been read yet; once set, it is never re-read.
     */
    private var spanCount = -1

    private fun updateSpanCount(view: RecyclerView) {
        spanCount = when (val layoutManager = view.layoutManager) {
            is GridLayoutManager -> {
                layoutManager.spanCount
            }
            is StaggeredGridLayoutManager -> {
                layoutManager.spanCount
            }
            else -> 1
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        if (spanCount == -1) {
            updateSpanCount(parent)
        }
        val index: Int
        val span: Int
        val layoutParams = view.layoutParams
        if (layoutParams is StaggeredGridLayoutManager.LayoutParams) {
            index = layoutParams.spanIndex
            span = if (layoutParams.isFullSpan) spanCount else 1
        } else {
            // Items that are not staggered must carry grid layout params, or this cast throws.
            val gridParams = layoutParams as GridLayoutManager.LayoutParams
            index = gridParams.spanIndex
            span = gridParams.spanSize
        }
        // Items spanning several columns get no offsets. With 3 spans, index 0 gets right 2, index
        // 2 gets left 2, and index 1 gets 1 on each side.
        if (span == 1) {
            when (index) {
                0 -> {
                    outRect.right = 2
                }
                spanCount - 1 -> {
                    outRect.left = 2
                }
                else -> {
                    outRect.left = 1
                    outRect.right = 1
                }
            }

            outRect.top = 0
            outRect.bottom = 3
        }
    }
}
