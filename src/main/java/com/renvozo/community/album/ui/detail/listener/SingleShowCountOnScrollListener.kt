/*
 * Counts shows for the single-column detail feed, recording only the data positions that newly
 * enter the visible range compared with the previous pass. That previous range lives in
 * visibleRange. An optional adapter observer shifts it for single-item inserts and removals so
 * that items already on screen are not counted again after the list moves. resetVisibleRange
 * clears it so that everything on screen is recounted.
 */
package com.renvozo.community.album.ui.detail.listener

import androidx.recyclerview.widget.RecyclerView
import com.renvozo.community.album.ui.detail.MelveBexDetailFragment
import com.renvozo.community.album.util.AlbumLogger

class SingleShowCountOnScrollListener : BaseShowCountOnScrollListener<MelveBexDetailFragment.SingleColumnAdapter>() {

    /**
     * Holds the previous data-position range, or a -1 pair when it is unknown. After countShow, it
     * is the array that onScrolled created, and the observer edits that array in place.
     */
    private var visibleRange = intArrayOf(-1, -1)

    //获取展示次数的template方法 - 开始
    override fun countShow(
        dataBoundary: IntArray,
        adapter: MelveBexDetailFragment.SingleColumnAdapter,
        headerCount: Int
    ) {
        // Example: a previous range of [2, 5] and a new range of [3, 7] record 6 and 7 only. With
        // no previous range, every position is recorded. Ids are read at position + headerCount to
        // get back to adapter positions.
        for (position in dataBoundary[0]..dataBoundary[1]) {
            val isVisible = position >= visibleRange[0]
                    && position <= visibleRange[1]
                    && visibleRange[0] != -1
                    && visibleRange[1] != -1
            if (!isVisible) {//只记录新进入可见区域的item
                addShowCountByDataPosition(position, adapter.getItemId(position + headerCount))
            }
        }
        if (dataBoundary[0] != visibleRange[0] || dataBoundary[1] != visibleRange[1]) {
            AlbumLogger.logDebug("showCountSingle") {
                "data boundary=${dataBoundary.contentToString()}, feedItemShowCountMap=${getShowCountMap()}"
            }
        }
        visibleRange = dataBoundary
    }

    override fun getFooterCount(adapter: MelveBexDetailFragment.SingleColumnAdapter) = adapter.footerLayoutCount
    override fun getHeaderCount(adapter: MelveBexDetailFragment.SingleColumnAdapter): Int = adapter.headerLayoutCount
    override fun getDataCount(adapter: MelveBexDetailFragment.SingleColumnAdapter): Int = adapter.itemCount
    //获取展示次数的template方法 - 结束

    /**
     * 是否已注册adapter的数据监听
     */
    private var observerRegistered: Boolean = false

    /**
     * 监听单个item的插入和删除，修正上一次记录的可见范围
     */
    fun observeAdapter(adapter: MelveBexDetailFragment.SingleColumnAdapter) {
        // Only the first call registers an observer, and later calls do nothing whatever adapter
        // they pass.
        if (!observerRegistered) {
            observerRegistered = true
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                // Set by a single insert before the data rows, so that the next single removal at
                // position 0 leaves the range unchanged.
                private var pendingHeaderShift = false
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    if (itemCount != 1) {
                        return
                    }
                    if (visibleRange[0] == -1 || visibleRange[1] == -1) {
                        return
                    }
                    val headerCount = getHeaderCount(adapter)
                    when {
                        // An insert at the first data position moves every visible item down by
                        // one, so [2, 5] becomes [3, 6]. Inserts at other positions leave the
                        // range as it is.
                        positionStart == headerCount -> {//插入元素的开头
                            ++visibleRange[0]
                            ++visibleRange[1]
                        }
                        positionStart < headerCount -> {
                            pendingHeaderShift = true
                        }
                    }
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    if (itemCount != 1) {
                        return
                    }
                    if (visibleRange[0] == -1 || visibleRange[1] == -1) {
                        return
                    }
                    val dataPosition = positionStart - getHeaderCount(adapter)
                    when {
                        positionStart == 0 && pendingHeaderShift -> {
                            pendingHeaderShift = false
                        }
                        // Removing the last item in the range shortens it at the end, or clears it
                        // when the range held only that item.
                        dataPosition == visibleRange[1] -> {
                            if (dataPosition == visibleRange[0]) {
                                visibleRange[0] = -1
                                visibleRange[1] = -1
                            } else {
                                --visibleRange[1]
                            }
                        }
                        // Example: [3, 6] minus data position 1 gives [2, 5], and minus 4 gives
                        // [3, 5]. Removals after the range are ignored.
                        dataPosition < visibleRange[1] -> {
                            --visibleRange[1]
                            if (dataPosition < visibleRange[0]) {
                                --visibleRange[0]
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Running a pass right after the clear counts every item now on screen as a new show.
     */
    fun resetVisibleRange(recyclerView: RecyclerView) {
        visibleRange[0] = -1
        visibleRange[1] = -1
        onScrolled(recyclerView, 0, 0)
    }
}
