/*
 * Snaps a RecyclerView driven by a LinearLayoutManager so that an item lines up with the edge
 * chosen by gravity, mirroring START and END for right-to-left locales. attachToRecyclerView must
 * run first, since it stores the RecyclerView and the isRtl flag that later calls read. The base
 * SnapHelper asks findSnapView for the child nearest that edge, then calculateDistanceToFinalSnap
 * for the pixels to scroll, which distanceToStart and distanceToEnd compute. One OrientationHelper
 * per axis is cached.
 */
package app.snap

import android.view.Gravity
import android.view.View
import androidx.core.text.TextUtilsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

/**
 * 带有gravity属性的支持RTL的SnapHelper
 * PagerSnapHelper
 */
class GravitySnapHelper(private val gravity: Int) : PagerSnapHelper() {
    /**
     * 根据gravity值和RTL设置来确定RTL状态
     */
    private var isRtl = false
    /**
     * Set only in attachToRecyclerView; the distance methods dereference it with !!, so they need
     * a prior attach.
     */
    private var recyclerView: RecyclerView? = null

    //计算需要滚动的视图与位置
    override fun calculateDistanceToFinalSnap(
        layoutManager: RecyclerView.LayoutManager,
        targetView: View
    ): IntArray {
        // Index 0 is the x distance and index 1 the y distance; each stays 0 when the axis cannot
        // scroll or the layout manager is not linear.
        val out = IntArray(2)
        // 线性布局
        if (layoutManager is LinearLayoutManager) {
            val linearLayoutManager = layoutManager
            //横向滚动
            if (layoutManager.canScrollHorizontally()) {
                // START in LTR or END in RTL aligns to the start edge; anything else aligns to the
                // end, e.g. LTR START with a child starting at 40 px scrolls 40 px.
                out[0] = if ((isRtl && gravity == Gravity.END) || (!isRtl && gravity == Gravity.START)) distanceToStart(
                    targetView, linearLayoutManager, getHorizontalHelper(linearLayoutManager)
                ) else distanceToEnd(
                    targetView, linearLayoutManager, getHorizontalHelper(
                        linearLayoutManager
                    )
                )
            } else {
                out[0] = 0
            }
            //纵向滚动
            if (layoutManager.canScrollVertically()) {
                // Only TOP aligns to the top; every other gravity aligns the child's bottom.
                out[1] = if (gravity == Gravity.TOP) distanceToStart(
                    targetView, linearLayoutManager, getVerticalHelper(linearLayoutManager)
                ) else distanceToEnd(
                    targetView, linearLayoutManager, getVerticalHelper(
                        linearLayoutManager
                    )
                )
            } else {
                out[1] = 0
            }
        }
        return out
    }

    /**
     * Normally the child's decorated start, its offset from the container's start edge ignoring
     * padding; only the first or last item, when padding is not clipped, may be measured against
     * the padding instead.
     */
    private fun distanceToStart(
        targetView: View,
        layoutManager: LinearLayoutManager,
        helper: OrientationHelper
    ): Int {
        val childPosition = recyclerView!!.getChildLayoutPosition(targetView)
        // 起始端的第一项或末端的最后一项, 且不裁剪padding时考虑padding
        if ((childPosition == 0 && (!isRtl || layoutManager.reverseLayout))
            || (childPosition == layoutManager.itemCount - 1 && (isRtl || layoutManager.reverseLayout))
        ) {
            if (!recyclerView!!.clipToPadding) {
                val childStart = helper.getDecoratedStart(targetView)
                // Example: start padding 40 and childStart 40 give 0; childStart 10 is under half
                // the padding (20) and returns 10.
                return if (childStart >= helper.startAfterPadding / 2) {
                    childStart - helper.startAfterPadding
                } else {
                    childStart
                }
            }
        }
        return helper.getDecoratedStart(targetView)
    }

    /**
     * Positive when the child's decorated end lies past the container's full end, negative inside
     * it; e.g. end 1000 and childEnd 990 give -10.
     */
    private fun distanceToEnd(
        targetView: View,
        layoutManager: LinearLayoutManager,
        helper: OrientationHelper
    ): Int {
        val childPosition = recyclerView!!.getChildLayoutPosition(targetView)
        // 末端的第一项或最后一项, 且不裁剪padding时考虑padding
        if ((childPosition == 0 && (isRtl || layoutManager.reverseLayout))
            || (childPosition == layoutManager.itemCount - 1 && (!isRtl || layoutManager.reverseLayout))
        ) {
            if (!recyclerView!!.clipToPadding) {
                val childEnd = helper.getDecoratedEnd(targetView)
                // The threshold is halfway into the end padding: end 1000 and endAfterPadding 960
                // give 980, so childEnd 960 returns 0.
                if (childEnd < helper.end - (helper.end - helper.endAfterPadding) / 2) {
                    return childEnd - helper.endAfterPadding
                }
            }
        }
        return helper.getDecoratedEnd(targetView) - helper.end
    }

    /**
     * A null result means no snap target; gravities other than START, END, TOP and BOTTOM also
     * return null.
     */
    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        if (layoutManager !is LinearLayoutManager) {
            return null
        }
        when (gravity) {
            Gravity.START -> return findSnapViewNearest(
                layoutManager, getHorizontalHelper(
                    layoutManager
                ), true
            )
            Gravity.END -> return findSnapViewNearest(
                layoutManager, getHorizontalHelper(
                    layoutManager
                ), false
            )
            Gravity.TOP -> return findSnapViewNearest(
                layoutManager, getVerticalHelper(
                    layoutManager
                ), true
            )
            Gravity.BOTTOM -> return findSnapViewNearest(
                layoutManager, getVerticalHelper(
                    layoutManager
                ), false
            )
        }
        return null
    }

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        if (recyclerView != null) {
            // SnapHelper's own attach throws when an OnFlingListener is already set, so any
            // existing one is cleared first.
            recyclerView.onFlingListener = null
            if (gravity == Gravity.START || gravity == Gravity.END) {
                // Sampled once at attach and only for horizontal gravities, so TOP and BOTTOM
                // leave isRtl false.
                isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
            }
            this.recyclerView = recyclerView
        }
        super.attachToRecyclerView(recyclerView)
    }

    /**
     * Picks the child closest to the container's matching edge; a tie keeps the earlier child
     * because the comparison is strict, e.g. starts at -120, 30 and 250 pick the child at 30.
     */
    private fun findSnapViewNearest(
        layoutManager: LinearLayoutManager,
        helper: OrientationHelper,
        start: Boolean
    ): View? {
        if (layoutManager.childCount == 0) {
            return null
        }
        // No snap view is reported once the far end of the list is fully visible.
        if (isAtEdge(layoutManager)) {
            return null
        }
        var closestChild: View? = null
        var distance = Int.MAX_VALUE
        for (i in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(i)
            val absDistance: Int
            // Measures from the start edge only when start and isRtl differ, so START in RTL
            // measures from the end edge.
            if (start && !isRtl || !start && isRtl) {
                val childStart = helper.getDecoratedStart(child)
                absDistance = Math.abs(childStart)
            } else {
                val childEnd = helper.getDecoratedEnd(child)
                val containerEnd = helper.end
                val delta = childEnd - containerEnd
                absDistance = Math.abs(delta)
            }
            if (absDistance < distance) {
                distance = absDistance
                closestChild = child
            }
        }
        return closestChild
    }

    private fun isAtEdge(layoutManager: LinearLayoutManager): Boolean {
        // START or TOP without reverse, or END or BOTTOM with reverse, checks that the last item is
        // fully visible; every other case checks the first. Layout direction is not considered here.
        return if ((!layoutManager.reverseLayout && (gravity == Gravity.START || gravity == Gravity.TOP)) || (layoutManager.reverseLayout && (gravity == Gravity.END || gravity == Gravity.BOTTOM))) {
            layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1
        } else {
            layoutManager.findFirstCompletelyVisibleItemPosition() == 0
        }
    }

    /**
     * Each helper is built on first use and then reused; later calls ignore the layoutManager
     * argument.
     */
    private var verticalHelper: OrientationHelper? = null
    private var horizontalHelper: OrientationHelper? = null
    private fun getVerticalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        if (verticalHelper == null) {
            verticalHelper = OrientationHelper.createVerticalHelper(layoutManager)
        }
        return verticalHelper!!
    }

    private fun getHorizontalHelper(layoutManager: RecyclerView.LayoutManager): OrientationHelper {
        if (horizontalHelper == null) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager)
        }
        return horizontalHelper!!
    }
}
