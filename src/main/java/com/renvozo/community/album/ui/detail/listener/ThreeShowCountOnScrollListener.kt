/*
 * Counts feed exposures for a three-column grid as it scrolls: the base listener passes in the
 * visible data range, and countShow records each non-placeholder feed id that has newly come into
 * view through addShowCountByDataPosition. The ids seen in the previous pass are kept so that a
 * feed staying on screen is not counted twice, and reset clears them and re-runs the scroll
 * handling.
 */
package com.renvozo.community.album.ui.detail.listener

import androidx.recyclerview.widget.RecyclerView
import com.renvozo.community.album.ui.detail.MelveBexDetailFragment.ThreeColumnAdapter
import com.renvozo.community.album.util.AlbumLogger

class ThreeShowCountOnScrollListener : BaseShowCountOnScrollListener<ThreeColumnAdapter>() {

    /**
     * Feed ids visible at the last countShow pass. It is null before the first pass or after
     * reset, so then every visible feed is counted.
     */
    private var feedItemShowCountMap: MutableSet<Long>? = null


    companion object {
    }

    override fun getHeaderCount(adapter: ThreeColumnAdapter) = adapter.headerLayoutCount

    override fun getFooterCount(adapter: ThreeColumnAdapter) = adapter.footerLayoutCount

    override fun getDataCount(adapter: ThreeColumnAdapter) = adapter.itemCount
    override fun countShow(dataBoundary: IntArray, adapter: ThreeColumnAdapter, index: Int) {
        val idSet = mutableSetOf<Long>()

        // Each feed is counted once per pass; feeds already visible in the previous pass are not counted again
        for (i in dataBoundary[0]..dataBoundary[1]) {
            val pboData = adapter.data[i]
            if (!pboData.isPlaceholder()) {
                val mediaFeedId = pboData.mediaFeedId
                if (feedItemShowCountMap == null || !feedItemShowCountMap!!.contains(mediaFeedId)) {
                    // When several cells in the range share one mediaFeedId, only the first of
                    // them is counted in this pass.
                    if (idSet.contains(mediaFeedId))
                        continue
                    addShowCountByDataPosition(i, mediaFeedId)
                }
                idSet.add(mediaFeedId)
            }
        }
        if (idSet != feedItemShowCountMap)
            AlbumLogger.logDebug("showCountThree") { "data boundary=${dataBoundary.contentToString()}, feedItemShowCountMap=${getShowCountMap()}" }
        // The set is replaced rather than merged, so a feed that scrolls off screen and back is
        // counted again.
        this.feedItemShowCountMap = idSet
    }

    fun reset(recyclerView: RecyclerView) {
        feedItemShowCountMap = null
        // Zero scroll offsets re-run the visibility handling without movement, so the items now on
        // screen are checked against the cleared set.
        onScrolled(recyclerView, 0, 0)
    }
}
