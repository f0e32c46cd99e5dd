/*
 * Each time the list settles, this scroll listener finds the range of visible adapter positions
 * and calls updateMediaIndicator on the image detail layout of each newly revealed
 * MultiImageViewHolder. It keeps the previous first and last visible positions and visits only
 * positions outside that old range. It supports linear, grid and staggered grid layout managers.
 */
package detail.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import feed.detail.MultiImageViewHolder

class ExposureScrollListener(private val layoutManager: RecyclerView.LayoutManager) : RecyclerView.OnScrollListener() {
    private var previousFirstPosition: Int = 0
    private var previousLastPosition: Int = 0

    private fun findFirstVisiblePosition(): Int {
        when (layoutManager) {
            is GridLayoutManager -> {
                return layoutManager.findFirstVisibleItemPosition()
            }
            is LinearLayoutManager -> {
                return layoutManager.findFirstVisibleItemPosition()
            }
            is StaggeredGridLayoutManager -> {
                // Staggered grids report one position per span; sorting and taking the smallest
                // gives the overall first visible item, e.g. spans [7, 5] give 5.
                val firstVisiblePositions = IntArray(layoutManager.spanCount)
                layoutManager.findFirstVisibleItemPositions(firstVisiblePositions)
                firstVisiblePositions.sort()
                return firstVisiblePositions[0]
            }
            else -> {
                return -1
            }
        }
    }

    private fun findLastVisiblePosition(): Int {
        when (layoutManager) {
            is LinearLayoutManager -> {
                return layoutManager.findLastVisibleItemPosition()
            }
            is GridLayoutManager -> {
                return layoutManager.findLastVisibleItemPosition()
            }
            is StaggeredGridLayoutManager -> {
                val lastVisiblePositions = IntArray(layoutManager.spanCount)
                layoutManager.findLastVisibleItemPositions(lastVisiblePositions)
                lastVisiblePositions.sort()
                // The largest per-span position is the overall last visible item.
                return lastVisiblePositions[lastVisiblePositions.size - 1]
            }
            else -> {
                return -1
            }
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            var firstVisibleItem = findFirstVisiblePosition()
            val lastVisibleItem = findLastVisiblePosition()
            // -1 means nothing is visible or the manager is unsupported; clamping to 0 keeps the
            // upward loop range valid.
            if (firstVisibleItem < 0) {
                firstVisibleItem = 0
            }
            // Handles items revealed above: e.g. previous range 3..5 and new range 1..6 visit 1
            // and 2 here and 6 in the loop below.
            if (firstVisibleItem < previousFirstPosition) {
                for (i in firstVisibleItem until previousFirstPosition) {
                    (recyclerView.findViewHolderForAdapterPosition(i) as? MultiImageViewHolder)
                        ?.imageDetailLayout?.updateMediaIndicator()
                }
            }

            if (lastVisibleItem > previousLastPosition) {
                for (i in previousLastPosition + 1..lastVisibleItem) {
                    (recyclerView.findViewHolderForAdapterPosition(i) as? MultiImageViewHolder)
                        ?.imageDetailLayout?.updateMediaIndicator()
                }
            }

            // Saved whatever the scroll direction, so the next idle pass compares against this
            // settled range.
            previousFirstPosition = firstVisibleItem
            previousLastPosition = lastVisibleItem
        }
    }

}
