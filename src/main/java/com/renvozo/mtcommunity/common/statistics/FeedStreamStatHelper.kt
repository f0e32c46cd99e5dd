/*
 * Measures feed exposure in a RecyclerView by tracking which ImageDetailLayout item crosses the
 * vertical centre of the screen. Each time a different item takes the centre, the previous one
 * gets its stay time, plus a view count for video feeds, and the pending beans are sent through
 * FeedEventReporter.reportFeedView and cleared. Scans run after resume at idle time, when
 * scrolling stops or dragging starts, and on demand through scheduleRefresh. Throttled onScrolled
 * calls only refresh the exposure of the current item. Every live helper sits in a shared list, so
 * increaseViewCount reaches the most recently created one; onDestroy removes it.
 */
package com.renvozo.mtcommunity.common.statistics

import android.graphics.Rect
import android.os.Looper
import android.os.MessageQueue
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import app.ads.download.RecyclerViewPositions
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedStreamNewBean
import com.renvozo.mtcommunity.common.bean.impl.IExposeBean
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import com.renvozo.mtcommunity.widget.player.VideoPlayerLayoutNew
import com.renvozo.pug.core.PugLog
import display.DensityUtils
import java.lang.ref.WeakReference

class FeedStreamStatHelper private constructor(lifecycle: Lifecycle?, view: RecyclerView) :
    LifecycleObserver {
    private val exposeBeans = ArrayList<IExposeBean>()
    private val recyclerViewRef: WeakReference<RecyclerView>
    /**
     * When set, the next flush is skipped and the flag resets; the beans stay in the list and go
     * out with the following flush.
     */
    private var reportSuppressed: Boolean = false
    /**
     * Set in the idle handler on each resume, so reported durations run from the first idle moment
     * after resume.
     */
    private var startTime: Long = 0

    private var currentFeed: FeedBean? = null
    private val visibleRect = Rect()
    /**
     * A feed item counts as current only when its on-screen rect covers this Y coordinate.
     */
    private val screenCenterY = DensityUtils.getScreenHeight() / 2
    private var resumed: Boolean = false
    /**
     * Adapter position of the item currently centred; NO_POSITION after stop.
     */
    private var currentPosition = RecyclerView.NO_POSITION

    /**
     * 滚动时每 300ms 最多刷新一次当前 item 的曝光数据
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        private var lastScrollTime: Long = 0
        private val scrollInterval = 300

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                reportVisibleItems()
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)

            val curTime = System.currentTimeMillis()
            // Scroll callbacks closer than 300 ms to the last handled one are ignored; for
            // example, events at 0, 100 and 350 ms are handled at 0 and 350 only.
            if (curTime - lastScrollTime < scrollInterval) {
                return
            }
            lastScrollTime = curTime

            val range = computeVisibleRange(recyclerView)
            // Refreshes the current item's exposure only while its position is still within the
            // visible range.
            if (currentPosition in range[0]..range[1]) {
                val holder = recyclerView.findViewHolderForAdapterPosition(currentPosition)
                bindExposeBean(holder, currentPosition)
            }
        }
    }

    init {
        if (lifecycle != null) {
            lifecycle.addObserver(this)
        }
        // Registers the helper so currentHelper and increaseViewCount can reach it until
        // onDestroy.
        instances.add(this)
        view.addOnScrollListener(scrollListener)

        // Held weakly; once the view is collected, the methods that need it return early.
        recyclerViewRef = WeakReference(view)
    }

    private fun reportCurrentItem() {
        val recyclerView = recyclerViewRef.get() ?: return
        val holder = recyclerView.findViewHolderForAdapterPosition(currentPosition)
        val feedStreamNewBean = getLastExposeBean()
        // Null fallback passed to getSavedProgress when the holder is not an ImageDetailLayout.
        val videoPlayerLayoutNew: VideoPlayerLayoutNew? = null
        var detailLayout: ImageDetailLayout? = null
        if (holder?.itemView is ImageDetailLayout) {
            detailLayout = holder.itemView as ImageDetailLayout
            detailLayout.resetScrollOffsets()
        }
        if (feedStreamNewBean != null) {
            // Stay time runs from the bean's own startTime to now.
            feedStreamNewBean.stayTime = System.currentTimeMillis() - feedStreamNewBean.startTime
            // For video feeds (feedType 1) with a known duration, the count becomes percent × 1000
            // × duration, truncated; for example, 0.5 and 12 give 6000.
            if (feedStreamNewBean.feedType == 1 && currentFeed?.media != null && currentFeed!!.media?.duration != null) {
                val percent = VideoPlayerLayoutNew
                    .getSavedProgress(
                        if (detailLayout != null) detailLayout.getPlayerLayout() else videoPlayerLayoutNew,
                        feedStreamNewBean.feed_id
                    )
                feedStreamNewBean.feed_view_cnt =
                    (percent * 1000 * currentFeed!!.media?.duration!!).toInt()
            }
        }
        // The flush runs even when there is no bean to finish, and sends whatever the list holds.
        flushExposure()
    }

    private fun getLastExposeBean(): FeedStreamNewBean? {
        return if (exposeBeans.isEmpty()) {
            null
        } else {
            // Every bean added by reportVisibleItems is a FeedStreamNewBean, so the cast holds for
            // those entries.
            exposeBeans[exposeBeans.size - 1] as FeedStreamNewBean
        }
    }

    /**
     * @return 第一个是第一个可见的 item，第二个是最后一个可见的 item
     */
    private fun computeVisibleRange(recyclerView: RecyclerView): IntArray {
        val result = IntArray(2)
        val start = RecyclerViewPositions.getFirstVisiblePosition(recyclerView.layoutManager)
        var end = RecyclerViewPositions.getLastVisiblePosition(recyclerView.layoutManager)
        val visibleRect = Rect()
        while (true) {
            val view = recyclerView.layoutManager!!.findViewByPosition(end)
            // Walks the last position backwards past items whose views are attached but not on
            // screen; for example, first 3 and last 6, with 6 off screen, gives 3..5. A missing
            // view stops the walk at that position.
            if (view == null || view.getGlobalVisibleRect(visibleRect)) {
                // 获取完整的可见范围
                result[0] = start
                result[1] = end
                return result
            }
            end--
        }
    }

    private fun flushExposure() {
        if (reportSuppressed) {
            reportSuppressed = false
            return
        }
        // The duration is measured from startTime, which only resume resets.
        FeedEventReporter.reportFeedView(
            System.currentTimeMillis() - startTime,
            exposeBeans
        )
        exposeBeans.clear()
    }

    fun reportVisibleItems() {
        // Scans outside the resumed state are dropped, so pauses add no exposures.
        if (!resumed) {
            // 仅在 resume 状态下统计
            return
        }
        val recyclerView = recyclerViewRef.get() ?: return
        val range = computeVisibleRange(recyclerView)
        var i = range[0]
        val end = range[1]
        while (i <= end) {
            val holder = recyclerView.findViewHolderForAdapterPosition(i)
            if (holder != null) {
                val view = holder.itemView
                if (view is ImageDetailLayout) {
                    // An item is centred when its visible top is at or above the screen centre and
                    // its bottom at or below it; with the centre at 1200, a rect from 900 to 1500
                    // qualifies.
                    if (view.getGlobalVisibleRect(visibleRect)
                        && visibleRect.top <= screenCenterY && visibleRect.bottom >= screenCenterY
                    ) {
                        val newFeed = view.feedBean
                        // A new position or feed first closes out the previous item; only then is
                        // the new bean appended.
                        if (currentPosition != i || currentFeed == null || currentFeed != newFeed) {
                            reportCurrentItem()
                            currentPosition = i
                            currentFeed = newFeed
                            val bean = FeedStreamNewBean(newFeed)
                            bean.curSpm = PageTracker.getInstance()
                                .getSpm("0", (i + 1).toString())

                            PugLog.log(TAG, "onResume addCurrentItemToFeedStream bean insert" + bean.curSpm)
                            exposeBeans.add(bean)
                        }
                        // Runs on every scan for the centred item, even when it has not changed.
                        bindExposeBean(holder, currentPosition)
                    }
                }
            }
            if (i == end) {
                break
            }
            i++
        }
    }

    fun scheduleRefresh() {
        val recyclerView = recyclerViewRef.get() ?: return
        // Posting defers the scan until the view's queued work, such as a pending layout, has run.
        recyclerView.post { reportVisibleItems() }
    }

    fun findExposeBean(feedBean: FeedBean?): FeedStreamNewBean? {
        if (feedBean == null) {
            return null
        }
        val lastExposeBean = getLastExposeBean()
        // Only the most recent bean is matched, by feed_id; older beans and other feeds give null.
        return if (lastExposeBean == null || !TextUtils.equals(
                lastExposeBean.feed_id,
                feedBean.feed_id
            )
        ) {
            null
        } else lastExposeBean
    }

    fun setReportSuppressed(suppressed: Boolean) {
        reportSuppressed = suppressed
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // The current item is reported before resumed is cleared, and later scans do nothing until
        // the next resume.
        reportCurrentItem()
        resumed = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        resumed = true
        Looper.myQueue().addIdleHandler(object : MessageQueue.IdleHandler {
            override fun queueIdle(): Boolean {
                startTime = System.currentTimeMillis()
                reportVisibleItems()
                // Returning false removes the handler, so it runs once per resume.
                return false
            }
        })
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    internal fun onStop() {
        // After a stop, the first centred item is treated as new even if it is the same feed.
        currentPosition = RecyclerView.NO_POSITION
        currentFeed = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    internal fun onDestroy() {
        // After removal, currentHelper falls back to the previous helper in the list, if there is
        // one.
        instances.remove(this)
    }

    /**
     * Re-reports the exposure of the holder's feed only when that feed matches the latest bean.
     */
    fun bindExposeBean(holder: RecyclerView.ViewHolder?, position: Int) {
        if (holder != null) {
            val view = holder.itemView
            if (view is ImageDetailLayout) {
                val layout = view as ImageDetailLayout?
                val bean = findExposeBean(layout!!.feedBean)
                if (bean != null) {
                    layout.reportExposure(bean, false)
                }
            }
        }
    }

    companion object {
        private const val TAG = "FeedStreamStatHelper"
        private val instances = ArrayList<FeedStreamStatHelper>()

        val currentHelper: FeedStreamStatHelper?
            get() = if (instances.isEmpty()) null else instances[instances.size - 1]

        fun increaseViewCount(feedBean: FeedBean) {
            val helper = currentHelper ?: return
            val exposeBean = helper.findExposeBean(feedBean)
            if (exposeBean != null) {
                // Counts only when the feed is the one currently being tracked; any other feed is
                // ignored.
                exposeBean.feed_view_cnt = exposeBean.feed_view_cnt + 1
            }
        }

        fun create(lifecycle: Lifecycle?, view: RecyclerView?): FeedStreamStatHelper {
            // A null RecyclerView is rejected with a RuntimeException, since the helper needs a
            // view to scan.
            if (view == null) {
                throw RuntimeException("recyclerView  can't be null!")
            }
            return FeedStreamStatHelper(lifecycle, view)
        }
    }
}
