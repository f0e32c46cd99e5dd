package app.home.tab

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Takes a feed list's scroll place when made (first shown row and its offset) and puts the list
 * back there after its rows were reloaded.
 */
class FeedScrollHelper(private val recyclerView: RecyclerView) {

    private val position: Int
    private val offset: Int

    init {
        val first = recyclerView.getChildAt(0)
        position = if (first != null) recyclerView.getChildAdapterPosition(first) else RecyclerView.NO_POSITION
        offset = first?.top ?: 0
    }

    fun restoreScroll() {
        if (position == RecyclerView.NO_POSITION) return
        when (val manager = recyclerView.layoutManager) {
            is LinearLayoutManager -> manager.scrollToPositionWithOffset(position, offset)
            is StaggeredGridLayoutManager -> manager.scrollToPositionWithOffset(position, offset)
            else -> recyclerView.scrollToPosition(position)
        }
    }
}
