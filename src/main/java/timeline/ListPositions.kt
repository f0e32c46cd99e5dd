package timeline

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * The adapter position of the last item the list shows (the largest over the columns of a
 * staggered grid), or 0 when it has no layout manager that tells.
 */
fun findLastVisibleIndex(recyclerView: RecyclerView): Int {
    return when (val manager = recyclerView.layoutManager) {
        is LinearLayoutManager -> maxOf(manager.findLastVisibleItemPosition(), 0)
        is StaggeredGridLayoutManager -> manager.findLastVisibleItemPositions(null).maxOrNull()?.coerceAtLeast(0) ?: 0
        else -> 0
    }
}
