/*
 * Counts how many times each feed item is shown as a RecyclerView scrolls. On each onScrolled, the
 * LinearLayoutManager's visible adapter positions are narrowed to items with a measurable visible
 * share. Header, footer and loading placeholders are then trimmed using the subclass's counts, and
 * the range is shifted to data positions and passed to countShow. Subclasses record shows through
 * addShowCountByDataPosition into a shared id-to-count map. dumpShowCount serialises and clears
 * that map, so each dump covers only the shows since the previous one.
 */
package com.renvozo.community.album.ui.detail.listener

import android.graphics.Rect
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import album.share.AlbumFacade
import com.renvozo.community.album.R
import com.renvozo.community.album.util.AlbumLogger
import com.renvozo.community.album.widget.recyclerview.QuickAdapter
import com.renvozo.community.album.widget.recyclerview.RecyclerBaseHolder
import response.Identifiable

/**
 * 私密相册的feed流展示次数统计处理
 *
 * @property showCountMap 从上次获取展示次数之后，每个id展示的次数
 */
abstract class BaseShowCountOnScrollListener<ADAPTER : QuickAdapter<out Identifiable, out RecyclerBaseHolder<out Identifiable>>> : RecyclerView.OnScrollListener() {

    companion object {
        /**
         * 是否输出展示统计的调试日志
         */
        private val isDebug = AlbumFacade.isDebug()
    }

    /**
     * 从上次获取展示次数之后，每个id展示的次数
     */
    private val showCountMap: MutableMap<Long, Int> = mutableMapOf()

    /**
     * Trims placeholder rows from the adapter-position range in place and returns false when
     * nothing countable is left. Both ends must lie in [0, getDataCount). Ids -2, -3 or -4 at the
     * first end, or -1 or -4 at the last, reject the range. An id of -1 first moves the start past
     * the headers, and -2 or -3 last pulls the end back by the footer count, one more for -3.
     * Example: [0, 9] with one header and one footer, ids -1 and -3, gives [1, 7].
     */
    private fun filterHeaderAndFooter(adapter: ADAPTER, boundary: IntArray): Boolean {
        val dataCount = getDataCount(adapter)
        if (boundary[0] !in 0 until dataCount) {//不在区间内
            return false
        }
        if (boundary[1] !in 0 until dataCount) {//不在区间内
            return false
        }
        AlbumLogger.logVerbose("showCount") {
            "filterHeaderAndFooter: position boundary=${boundary.contentToString()}"
        }
        val firstData = adapter.getItemId(boundary[0])
        val lastData = adapter.getItemId(boundary[1])
        //过滤头尾的占位数据
        if (firstData == -3L || firstData == -2L || lastData == -1L || firstData == -4L || lastData == -4L) {//不是被显示的数据，跳过
            return false
        }
        var removeHeader = false
        var removeFooter = false
        var removeLoadingView = false
        if (firstData == -1L) {//有Header占位，需要跳过头部Header
            boundary[0] += getHeaderCount(adapter)
            removeHeader = true
        }
        if (lastData == -2L) {//有Footer占位，需要减掉底部Footer的数量
            boundary[1] -= getFooterCount(adapter)
            removeFooter = true
        } else if (lastData == -3L) {//有Footer+LoadView占位，需要减掉底部Footer的数量和LoadView
            boundary[1] -= getFooterCount(adapter) + 1
            removeLoadingView = true
        }
        AlbumLogger.logVerbose("showCount") {
            val doReduce = when {
                removeHeader -> "删除Header" + when {
                    removeFooter -> "和Footer的影响，"
                    removeLoadingView -> "、Footer和LoadView的影响，"
                    else -> "的影响，"
                }
                removeFooter -> "删除Footer的影响，"
                removeLoadingView -> "删除Footer和LoadView的影响，"
                else -> null
            } ?: ""
            "filterHeaderAndFooter: $doReduce" + "position boundary=${boundary.contentToString()}"
        }
        // The shifts can empty the range: [0, 0] with one header becomes [1, 0] and is rejected.
        return boundary[0] <= boundary[1]
    }

    /**
     * Shrinks the range in place to the lowest and highest positions with at least 0.001 of their
     * height visible, returning false if none qualify. The result, including a -1 pair, is stored
     * as tags so the next pass can fall back to it for positions that have no holder.
     */
    private fun calculateVisibleRange(view: RecyclerView, boundary: IntArray): Boolean {
        var first = -1
        var last = -1
        for (position in boundary[0]..boundary[1]) {
            if (isItemGlobalPartiallyVisible(view, position, 0.001f)) {
                if (first == -1 || position < first) {
                    first = position
                }
                if (last == -1 || position > last) {
                    last = position
                }
            }
        }
        boundary[0] = first
        boundary[1] = last
        view.setTag(R.id.melveBexVisibleFirst, first)
        view.setTag(R.id.melveBexVisibleLast, boundary[1])
        return boundary[0] != -1 && boundary[1] != -1
    }

    /**
     * validHeightPercent is a fraction of the item height, not a percentage. A position without a
     * bound holder is judged by the range tagged on the previous pass, and counts as not visible
     * when no range is stored.
     */
    private fun isItemGlobalPartiallyVisible(view: RecyclerView, position: Int, validHeightPercent: Float): Boolean {
        // With a threshold of zero or less, every item, even one with a share of 0, would pass.
        if (validHeightPercent <= 0) {
            throw RuntimeException("不能处理这个需求")
        }
        val holder = view.findViewHolderForAdapterPosition(position)
        if (holder == null) {
            //拿不到holder时，读取上一次记录的可见位置
            val firstVisible = view.getTag(R.id.melveBexVisibleFirst) as? Int
            val lastVisible = view.getTag(R.id.melveBexVisibleLast) as? Int
            if (firstVisible != null && lastVisible != null) {
                return if (position in firstVisible..lastVisible) {
                    if (isDebug) {
                        AlbumLogger.logVerbose("showCount:partial") {
                            "position=${position}, 部分展示了：读取的上一次的位置数据"
                        }
                    }
                    true
                } else {
                    if (isDebug) {
                        AlbumLogger.logVerbose("showCount:partial") {
                            "position=${position}, 没有部分展示：读取的上一次的位置数据"
                        }
                    }
                    false
                }
            }
            if (isDebug) {
                AlbumLogger.logVerbose("showCount:partial") {
                    "position=${position}, 没有部分展示：没获取到holder或holder.itemView"
                }
            }
            return false
        }
        val globalRect = Rect()
        view.getGlobalVisibleRect(globalRect)//RecyclerView 可以展示的所有空间
        val recyclerViewVisibleHeight = globalRect.height()
        // A RecyclerView with no visible height, or an item with zero height, counts as shown.
        if (recyclerViewVisibleHeight == 0) {
            return true
        }
        val itemHitRect = Rect()
        holder.itemView.getHitRect(itemHitRect)
        val viewTop = itemHitRect.top
        val viewBottom = itemHitRect.bottom
        if (viewBottom - viewTop == 0) {
            return true
        }
        // The hit rect is in the RecyclerView's coordinates and is compared against its on-screen
        // height. Example with visible height 1000: an item at [900, 1100] gives 100/200 = 0.5,
        // one at [-50, 150] gives 150/200 = 0.75, and one inside [0, 1000] gives 1.
        val visiblePercent: Float = when {
            viewTop >= 0 -> {
                if (viewBottom > recyclerViewVisibleHeight) {
                    (recyclerViewVisibleHeight - viewTop) * 1.0f / (viewBottom - viewTop) //比例
                } else {
                    1.0f //整个都展示了
                }
            }
            else -> {
                if (viewBottom > recyclerViewVisibleHeight) {
                    0f
                } else {
                    //比例
                    viewBottom * 1.0f / (viewBottom - viewTop)
                }
            }
        }
        val result = visiblePercent >= validHeightPercent
        if (isDebug) {
            AlbumLogger.logVerbose("showCount:partial") {
                """position=${position}，${if (result) "部分展示了" else "没有展示"}，item高=[${itemHitRect.top}, ${itemHitRect.bottom}]，容器高=${recyclerViewVisibleHeight}，展示部分占item高的${visiblePercent}%（标准为${validHeightPercent}%）"""
            }
        }
        return result
    }

    //获取展示次数的template方法 - 开始
    abstract fun getFooterCount(adapter: ADAPTER): Int

    /**
     * onScrolled also subtracts this value to turn adapter positions into data positions, and
     * countShow receives it so it can map back.
     */
    abstract fun getHeaderCount(adapter: ADAPTER): Int

    /**
     * Both ends of the range must stay below this count in filterHeaderAndFooter.
     */
    abstract fun getDataCount(adapter: ADAPTER): Int
    //获取展示次数的template方法 - 结束

    /**
     * 根据数据的存量数据position，获取数据，然后记录展示次数
     */
    protected fun addShowCountByDataPosition(dataPosition: Int, id: Long) {
        // dataPosition is used only in the log, and the id alone is the key. The first show stores
        // 1, and each later show adds 1 until dumpShowCount clears the map.
        if (id < 0) {
            return //占位的数据
        }
        val count = showCountMap[id]
        if (count != null) {
            val value = count + 1
            showCountMap[id] = value
            if (isDebug) {
                AlbumLogger.logDebug("showCount:show:count") {
                    "data position=${dataPosition}, id=${id}, count=${value}"
                }
            }
        } else {
            showCountMap[id] = 1
            if (isDebug) {
                AlbumLogger.logInfo("showCount:show:count") {
                    "data position=${dataPosition}, id=${id}, count=1"
                }
            }
        }
    }

    /**
     * Returns the live map under a read-only type, so it reflects later increments and the clear
     * done by dumpShowCount.
     */
    protected fun getShowCountMap(): Map<Long, Int> {
        return showCountMap
    }

    /**
     * Each id appears once per show in a comma-separated list, and the map is then cleared.
     * Example: {5=2, 9=1} gives "5,5,9", with ids in the map's insertion order.
     */
    fun dumpShowCount(): String {
        var itemIndex = 0
        var logShowCount = ""
        showCountMap.forEach {
            val itemId = it.key
            var holder = "" //该id按展示次数重复拼接
            (0 until it.value)
                .forEachIndexed { index, _ ->
                    holder += if (index == 0) {
                        itemId.toString()
                    } else {
                        ",$itemId"
                    }
                }
            logShowCount += "${if (itemIndex == 0) "" else ","}${holder}"
            itemIndex++
        }
        showCountMap.clear()
        return logShowCount
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        recyclerView.adapter?.let { adapter ->
            if (adapter.itemCount == 0) {
                return
            }
            val layoutManager = recyclerView.layoutManager
            // Only LinearLayoutManager and its subclasses are handled, and any other layout
            // manager makes the pass a no-op.
            val staggeredGridLayoutManager = layoutManager as? LinearLayoutManager ?: return
            val dataBoundary = intArrayOf(-1, -1)
            dataBoundary[0] = staggeredGridLayoutManager.findFirstVisibleItemPosition()
            if (dataBoundary[0] == RecyclerView.NO_POSITION) {
                return
            }
            dataBoundary[1] = staggeredGridLayoutManager.findLastVisibleItemPosition()
            if (dataBoundary[1] == RecyclerView.NO_POSITION) {
                return
            }
            // Visibility is narrowed while the positions are still adapter positions, which is
            // what the stored tags hold.
            if (!calculateVisibleRange(recyclerView, dataBoundary)) {
                return
            }
            @Suppress("UNCHECKED_CAST")
            val feedRv = recyclerView.adapter as? ADAPTER ?: return
            if (!filterHeaderAndFooter(feedRv, dataBoundary)) {
                return
            }
            //获取展示次数的template方法 - 开始
            val headerCount = getHeaderCount(feedRv)
            //如果有headerView，则把position全部减去
            if (headerCount > 0 && dataBoundary[0] >= headerCount) {
                dataBoundary[0] = dataBoundary[0] - headerCount
                dataBoundary[1] = dataBoundary[1] - headerCount
            }
            countShow(dataBoundary, feedRv, headerCount)
            //获取展示次数的template方法 - 结束
        }
    }

    //获取展示次数的template方法 - 开始
    abstract fun countShow(dataBoundary: IntArray, adapter: ADAPTER, headerCount: Int)
    //获取展示次数的template方法 - 结束
}
