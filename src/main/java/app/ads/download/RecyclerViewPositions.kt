/*
 * Reads the first or last visible adapter position, and scrolls to a position with an offset. It
 * handles LinearLayoutManager, including its subclasses, and StaggeredGridLayoutManager. Any other
 * layout manager, or null, yields -1 or no scroll.
 */
package app.ads.download

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import java.util.Arrays

object RecyclerViewPositions {
    /**
     * 获取 [RecyclerView.LayoutManager] 的第一个可见项的位置
     *
     * @return 其 position，无法获取时为 -1
     */
    fun getFirstVisiblePosition(layoutManager: RecyclerView.LayoutManager?): Int {
        var position = -1
        if (layoutManager == null) {
            return position
        }
        if (layoutManager is LinearLayoutManager) {
            position = layoutManager.findFirstVisibleItemPosition()
        } else if (layoutManager is StaggeredGridLayoutManager) {
            // There is one position per span, and after sorting the smallest is taken. A span
            // with nothing visible reports -1, which is skipped.
            val lastPositions = IntArray(layoutManager.spanCount)
            layoutManager.findFirstVisibleItemPositions(lastPositions)
            Arrays.sort(lastPositions)
            // E.g. spans report [7, -1, 5], which sorts to [-1, 5, 7] and gives 5.
            position = lastPositions.firstOrNull { it >= 0 } ?: -1
        }
        return position
    }

    /**
     * 获取 [RecyclerView.LayoutManager] 的最后一个可见项的位置
     *
     * @return 其 position，无法获取时为 -1
     */
    fun getLastVisiblePosition(layoutManager: RecyclerView.LayoutManager?): Int {
        var position = -1
        if (layoutManager == null) {
            return position
        }
        if (layoutManager is LinearLayoutManager) {
            position = layoutManager.findLastVisibleItemPosition()
        } else if (layoutManager is StaggeredGridLayoutManager) {
            val lastPositions = IntArray(layoutManager.spanCount)
            layoutManager.findLastVisibleItemPositions(lastPositions)
            Arrays.sort(lastPositions)
            // The largest span position wins: [9, 12, -1] sorts to [-1, 9, 12] and gives 12; -1
            // comes out only when every span reports -1.
            position = lastPositions[lastPositions.size - 1]
        }
        return position
    }

    /**
     * 跳转到指定位置
     */
    fun scrollToPosition(layoutManager: RecyclerView.LayoutManager?,
            position: Int, offset: Int) {
        if (layoutManager == null) {
            return
        }
        // The two managers each declare scrollToPositionWithOffset with no shared supertype
        // method, so each needs its own smart-cast branch.
        if (layoutManager is LinearLayoutManager) {
            layoutManager.scrollToPositionWithOffset(position, offset)
        } else if (layoutManager is StaggeredGridLayoutManager) {
            layoutManager.scrollToPositionWithOffset(position, offset)
        }
    }
}
