package androidx.recyclerview.widget

/**
 * Page snapping of the feed detail list: each rest lands on one whole page, and the listener hears
 * of every change of the page at rest. With onePagePerFling a fling moves one page at most; without
 * it a fling runs freely and the list snaps to the nearest page where it stops.
 */
abstract class DetailSnapHelper(private val onePagePerFling: Boolean) : PagerSnapHelper() {

    private var pageSelected: OnDetailPageSelected? = null
    private var attached: RecyclerView? = null
    private var selectedPosition = RecyclerView.NO_POSITION

    private val idleListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                dispatchSelected(recyclerView)
            }
        }
    }

    fun setDetailPageSelected(listener: OnDetailPageSelected?) {
        pageSelected = listener
    }

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        attached?.removeOnScrollListener(idleListener)
        super.attachToRecyclerView(recyclerView)
        attached = recyclerView
        selectedPosition = RecyclerView.NO_POSITION
        recyclerView?.addOnScrollListener(idleListener)
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        if (!onePagePerFling) {
            return RecyclerView.NO_POSITION
        }
        return super.findTargetSnapPosition(layoutManager, velocityX, velocityY)
    }

    private fun dispatchSelected(recyclerView: RecyclerView) {
        val layoutManager = recyclerView.layoutManager ?: return
        val snapView = findSnapView(layoutManager) ?: return
        val position = layoutManager.getPosition(snapView)
        if (position != RecyclerView.NO_POSITION && position != selectedPosition) {
            selectedPosition = position
            pageSelected?.onPageSelected(position)
        }
    }
}
