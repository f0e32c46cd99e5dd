/*
 * Tracks which RecyclerView rows are actually seen and turns them into exposure reports. Scroll
 * events, resume and scheduleReport post reportVisibleItems. That pass measures each row in the
 * visible range with updateExposeInfo. It also calls recordExpose for rows that left the previous
 * range, which queues one expose bean per row under its class in pendingExposes. Feed beans are
 * sent once twelve are queued; on pause, startReport records everything still on screen and sends
 * every queue. An optional block view trims visibility from its top edge, and HotBean rows also
 * trigger ReportHelper view reports and topic caching.
 */
package com.renvozo.mtcommunity.common.statistics.expose

import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import androidx.collection.ArrayMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.RecyclerView
import analytics.exposure.ExposeTopicCache
import analytics.report.ReportHelper
import app.ads.download.RecyclerViewPositions
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.common.bean.ExposeAdsBean
import com.renvozo.mtcommunity.common.bean.ExposeFeedBean
import com.renvozo.mtcommunity.common.bean.ExposeRecommendUserBean
import com.renvozo.mtcommunity.common.bean.ExposeTopicBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.HotBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.IExposeBean
import com.renvozo.pug.core.PugLog
import java.lang.ref.WeakReference

/**
 * The constructor is private, so instances come from create; construction registers the lifecycle
 * observer and the scroll listener at once.
 */
class ListDataExposeHelper private constructor(lifecycle: Lifecycle?, view: RecyclerView, private val dataHolder: ExposeDataHolder) : LifecycleObserver {

    /**
     * Maps adapter positions to indices in the bean list. getBean returns null when the list is
     * null or empty or the index falls outside it; for example, with five beans, an index of -1 or
     * 5 gives null.
     */
    interface ExposeDataHolder {
        fun getListIndex(listPosition: Int): Int
        fun getBeans(): List<ExposableBean?>?

        fun getBean(listPosition: Int): ExposableBean? {
            val index = getListIndex(listPosition)
            if (getBeans().isNullOrEmpty() || index < 0 || index >= getBeans()!!.size) {
                return null
            }
            return getBeans()!![index]
        }

        fun getPageName(): String? {
            return null
        }

        fun getPageSpm(): String? {
            return null
        }

    }

    /**
     * Keyed by the runtime class of each expose bean, such as ExposeFeedBean. A list is cleared
     * after sending but stays in the map, so later records reuse it.
     */
    private val pendingExposes: ArrayMap<Class<*>, MutableList<IExposeBean>> = ArrayMap()

    private val recyclerViewRef: WeakReference<RecyclerView> = WeakReference(view)
    private val extraParams: LinkedHashMap<String, String?> = LinkedHashMap()
    /**
     * Together with lastExposedPosition, this holds the visible range from the previous pass. Rows
     * that were in that range but are outside the new one get recorded as exposed.
     */
    private var firstExposedPosition: Int = 0
    private var lastExposedPosition: Int = 0
    /**
     * Becomes false for good the first time reportHotBeans meets a non-HotBean bean, after which
     * hot-bean view reports stop.
     */
    private var reportEnabled = true

    private var blockViewRef: WeakReference<View>? = null
    private var hotBeans: List<HotBean>? = null

    private val scrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // 停止滚动后进行曝光
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                scheduleReport()
            }
        }

        // onScrolled schedules at most one report per 300 ms, while reaching the idle state always
        // schedules one, so the final resting position is measured.
        private val scrollIntervalMs = 300
        private var lastScrollTime: Long = 0

        // 滚动过程记录最大可见高度
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val now = System.currentTimeMillis()
            if (now - lastScrollTime < scrollIntervalMs) {
                return
            }
            lastScrollTime = now
            scheduleReport()
        }
    }

    companion object ExposeHelperFactory {
        private val exposeClassMap = ArrayMap<Class<out ExposableBean>, Class<out IExposeBean>>()
        init {
            exposeClassMap[FeedBean::class.java] = ExposeFeedBean::class.java
        }

        /**
         * Throws if the view or holder is null. A null lifecycle is accepted, but then onPause and
         * onResume never fire, and startReport must be called by hand.
         */
        fun create(lifecycle: Lifecycle?, recyclerView: RecyclerView?, listDataHolder: ExposeDataHolder?): ListDataExposeHelper {
            if (null == recyclerView || null == listDataHolder) {
                throw RuntimeException("recyclerView or listDataHolder can't be null!")
            }
            return ListDataExposeHelper(lifecycle, recyclerView, listDataHolder)
        }

        /**
         * Chooses the expose bean by runtime type and throws for any type not listed. For a
         * HotBean, the feed is preferred, then the ads bean, then the interest feed; with none
         * present it returns null and nothing is queued.
         */
        fun createExposeBean(position: Int, exposableBean: ExposableBean?): IExposeBean? {
            exposableBean ?: return null
            when (exposableBean) {
                is FeedBean -> return ExposeFeedBean(exposableBean, position, -1)
                is HotBean -> {
                    var impressionExposeBean: IExposeBean? = null
                    val feedBean = exposableBean.feedBean
                    val adsBean = exposableBean.adsBean
                    val guessFeedBean = exposableBean.interestFeedBean
                    if (feedBean != null) {
                        // The wrapped feed takes the HotBean's exposeInfo, so the expose bean
                        // carries the wrapper's segment info.
                        feedBean.exposeInfo = exposableBean.exposeInfo
                        impressionExposeBean = ExposeFeedBean(feedBean, position, exposableBean.positionInPager)
                    } else if (adsBean != null) {
                        impressionExposeBean = ExposeAdsBean(exposableBean, position)
                    } else if (guessFeedBean != null) {
                        // The interest item has no FeedBean, so a minimal one is built from its id
                        // and request time, and the extra true argument marks it.
                        val bean = FeedBean()
                        bean.feed_id = guessFeedBean.feedId
                        bean.exposeInfo = exposableBean.exposeInfo
                        bean.requestTime = guessFeedBean.requestTime

                        impressionExposeBean = ExposeFeedBean(bean, position, exposableBean.positionInPager, true)
                    }
                    return impressionExposeBean
                }
                is TopicBean -> return ExposeTopicBean(exposableBean.topic_name, exposableBean.topic_id.toString(), exposableBean.exposeInfo.currentSegC, position)
                is UserBean -> return ExposeRecommendUserBean(exposableBean.uid.toString(), PageTracker.getInstance().getSpm(exposableBean.exposeInfo.currentSegC, (position + 1).toString()), exposableBean.scm, null)
                else -> throw RuntimeException("no support class type${exposableBean.javaClass}")
            }
        }

        private fun reportVisibleItems(owner: ListDataExposeHelper, recyclerView: RecyclerView) {
            // Runs on the view's thread via post. It records rows that scrolled out, measures
            // visible ones, handles hot-bean topics and reports, then stores the new range for the
            // next pass.
            val visibleRange: IntArray = owner.findVisibleRange(recyclerView)
            val currentFirstPosition = visibleRange[0]
            val currentLastPosition = visibleRange[1]
            PugLog.printLevel1Format("ListDataExposeHelper", "addReportList" + owner.firstExposedPosition + "  " + owner.lastExposedPosition + "  " + currentFirstPosition + "  " + currentLastPosition)
            val start = System.currentTimeMillis()

            // Rows above the new range that were visible last time get recorded. For example,
            // going from 3..8 to 5..10 records 3 and 4, and the bottom loop (9..8) is empty.
            for (exposeCompensationIndex in owner.firstExposedPosition until currentFirstPosition) {
                owner.recordExpose(
                        owner.dataHolder.getListIndex(exposeCompensationIndex),
                        owner.dataHolder.getBean(exposeCompensationIndex))
            }
            for (visibleIndex in currentFirstPosition..currentLastPosition) {
                owner.updateExposeInfo(visibleIndex)
            }
            owner.reportTopicBeans(currentFirstPosition, currentLastPosition)
            owner.reportHotBeans(currentFirstPosition, currentLastPosition)

            // Rows below the new range that were visible last time get recorded. For example,
            // going from 3..8 to 1..6 records 7 and 8, and the top loop (3 until 1) is empty.
            for (exposeCompensationIndex in (currentLastPosition + 1)..owner.lastExposedPosition) {
                owner.recordExpose(
                        owner.dataHolder.getListIndex(exposeCompensationIndex),
                        owner.dataHolder.getBean(exposeCompensationIndex))
            }

            owner.apply {
                firstExposedPosition = currentFirstPosition
                lastExposedPosition = currentLastPosition

                val feedExposeList = owner.pendingExposes[ExposeFeedBean::class.java]
                // Only feed exposures are sent mid-scroll, in batches of at least twelve; other
                // types wait for startReport.
                if (feedExposeList != null && feedExposeList.size >= 12) {
                    owner.flushExposeList(ExposeFeedBean::class.java)
                }
            }

            PugLog.printLevel1Format("ListDataExposeHelper", "addReportList costTime" + (System.currentTimeMillis() - start))
        }
    }

    init {
        lifecycle?.addObserver(this)
        view.addOnScrollListener(scrollListener)
    }

    /**
     * Sends and clears the list in place, keeping its map entry.
     */
    private fun flushExposeList(clazz: Class<*>) {
        val beans = pendingExposes[clazz] ?: return
        FeedEventReporter.reportExposure(beans, extraParams, dataHolder.getPageName(), dataHolder.getPageSpm())
        beans.clear()

    }

    /**
     * Skips null beans but returns at the first non-HotBean, so topics after it in the range are
     * not cached. Only item_type 2 rows add a topic, with an spm built from "0" and the 1-based
     * list index.
     */
    private fun reportTopicBeans(firstIdx: Int, lastIdx: Int) {
        for (i in firstIdx..lastIdx) {
            val bean = dataHolder.getBean(i) ?: continue
            // 只处理HOT item的topic
            if (bean !is HotBean) {
                return
            }
            if (bean.item_type == 2) {
                bean.topicBean.let {
                    val exposeTopicBean = ExposeTopicBean(it.topic_name, PageTracker.getInstance().getSpm("0", (dataHolder.getListIndex(i) + 1).toString()), it.topic_id.toString())
                    ExposeTopicCache.addTopic(exposeTopicBean)
                }
            }
        }
    }


    /**
     * The first position comes straight from the layout manager. The last is walked back from the
     * last laid-out row while that row reports no visible area or its visible top lies below the
     * block view's top. For example, if rows 4..9 are laid out, the block top is at y=1800 and row
     * 9 starts at 1850, the range becomes 4..8.
     */
    private fun findVisibleRange(recyclerView: RecyclerView): IntArray {
        val ranges = IntArray(2)
        val firstVisible = RecyclerViewPositions.getFirstVisiblePosition(recyclerView.layoutManager)
        val lastVisible = RecyclerViewPositions.getLastVisiblePosition(recyclerView.layoutManager)
        val viewRect = Rect()
        val blockRect: Rect? = blockViewRef?.get()?.let {
            val blockRect = Rect()
            it.getGlobalVisibleRect(blockRect)
            blockRect
        }
        // 从最后一个可见项向前查找真正可见且未被遮挡的位置
        var searchIndex = lastVisible
        while (
                recyclerView.layoutManager!!.findViewByPosition(searchIndex)?.getGlobalVisibleRect(viewRect) == false
                || (searchIndex >= 0 && blockRect != null && viewRect.height() > 0 && viewRect.top > blockRect.top)) {
            searchIndex--
        }
        ranges[0] = firstVisible
        ranges[1] = searchIndex
        return ranges
    }

    @Synchronized
    fun recordExpose(exposePosition: Int, exposableBean: ExposableBean?): Boolean {
        exposableBean ?: return false
        val exposeInfo = exposableBean.exposeInfo
        if (exposeInfo.mMaxVisibleHeight != 0 && exposeInfo.mTotalHeight != 0) {
            exposeInfo.mExposeTimes++
            // 进入记录的时候就更新下结束时间
            exposeInfo.mEndExposeTime = System.currentTimeMillis()
            ExposeHelperFactory.createExposeBean(exposePosition, exposableBean)?.also { exposeBean ->
                var exposeList = pendingExposes[exposeBean::class.java]
                if (exposeList == null) {
                    exposeList = ArrayList()
                    pendingExposes[exposeBean::class.java] = exposeList
                }
                exposeList.add(exposeBean)
            }
            exposeInfo.mMaxVisibleHeight = 0
            exposeInfo.mStartExposeTime = 0
            exposeInfo.mEndExposeTime = 0
            return true
        } else {
            exposeInfo.mStartExposeTime = 0
            exposeInfo.mEndExposeTime = 0
            return false
        }
    }

    /**
     * A scratch rect reused by every updateExposeInfo call to avoid allocating per row.
     */
    private val visibleRect = Rect()

    /**
     * 更新可见信息
     */
    private fun updateExposeInfo(index: Int) {
        val view = recyclerViewRef.get() ?: return
        val blockView = blockViewRef?.get()
        val blockRect: Rect? = blockView?.let {
            val rect = Rect()
            blockView.getGlobalVisibleRect(rect)
            rect
        }
        val holder: RecyclerView.ViewHolder? = view.findViewHolderForAdapterPosition(index)
        dataHolder.getBean(index)?.let { bean ->
            val exposeInfo = bean.exposeInfo
            // 记录开始时间
            if (exposeInfo.mStartExposeTime == 0L) {
                exposeInfo.mStartExposeTime = System.currentTimeMillis()
            }
            if (holder != null) {
                val itemViewHeight = holder.itemView.measuredHeight
                exposeInfo.mTotalHeight = itemViewHeight
                // Once a row has been seen at its full measured height, later passes skip the rect
                // lookup.
                if ((exposeInfo.mMaxVisibleHeight != itemViewHeight) && holder.itemView.getGlobalVisibleRect(visibleRect)) {
                    //item可能被blockView遮挡了。
                    if (blockRect != null && visibleRect.height() > 0 && visibleRect.bottom > blockRect.top) {
                        visibleRect.bottom = blockRect.top
                    }
                    if (exposeInfo.mMaxVisibleHeight < visibleRect.height()) {
                        exposeInfo.mMaxVisibleHeight = visibleRect.height()
                    }
                }
                // For example, a measured height of 300 with a visible height of 301 makes both
                // 301.
                if ((exposeInfo.mTotalHeight - exposeInfo.mMaxVisibleHeight) == -1) {
                    // draw get height may bigger than measure 1px
                    exposeInfo.mTotalHeight = exposeInfo.mMaxVisibleHeight
                }
            }
        }
    }

    fun putExtraParam(key: String, value: String?) {
        extraParams[key] = value
    }

    fun scheduleReport() {
        val view = recyclerViewRef.get() ?: return
        // Posting defers measurement until after the current layout or scroll callback. Nothing is
        // scheduled if the view has been collected.
        view.post {
            reportVisibleItems(this, view)
        }
    }


    fun setBlockView(blockView: View) {
        // Held weakly, and both visibility checks ignore it once it is collected.
        blockViewRef = WeakReference(blockView)
    }

    /**
     * 记录当前可见项并上报所有待上报的曝光数据
     */
    fun startReport() {
        // Rows still on screen are recorded now rather than when they scroll out, so a pause
        // counts them. The stored previous range is left unchanged.
        val view = recyclerViewRef.get() ?: return
        PugLog.printLevel1Format("ListDataExposeHelper", "ListDataExposeHelper startReport extraParams=%s", extraParams.size)
        val visibleRange: IntArray = findVisibleRange(view)
        val currentFirst = visibleRange[0]
        val currentLast = visibleRange[1]
        // Visible topics are added before the topic cache is reported and cleared.
        reportTopicBeans(currentFirst, currentLast)
        ExposeTopicCache.clear()
        for (visibleIndex in currentFirst..currentLast) {
            updateExposeInfo(visibleIndex)
            recordExpose(dataHolder.getListIndex(visibleIndex), dataHolder.getBean(visibleIndex))
        }
        reportHotBeans(currentFirst, currentLast)
        // Sends every queue regardless of size, unlike the batch of twelve used while scrolling.
        for ((_, feedExposeList) in pendingExposes) {
            if (feedExposeList != null) {
                FeedEventReporter.reportExposure(feedExposeList, extraParams, dataHolder.getPageName(), dataHolder.getPageSpm())
                feedExposeList.clear()
            }
        }
        // Clearing the stored hot beans means rows visible after a resume trigger their view
        // reports again.
        hotBeans = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    internal fun onPause() {
        startReport()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    internal fun onResume() {
        scheduleReport()
    }

    /**
     * Does nothing once disabled or when either bound is negative. It gathers HotBeans in range
     * that have a report, and stops and disables itself at the first non-HotBean. It then reports
     * those whose impression id was not in the previous pass's list. For example, pass A,B reports
     * both, pass B,C reports only C, and a later pass A,B reports A again. The new list, or null
     * if none, replaces hotBeans.
     */
    private fun reportHotBeans(firstIdx: Int, lastIdx: Int) {
        if (!reportEnabled) {
            return
        }
        if (firstIdx < 0 || lastIdx < 0) {
            return
        }
        var reportList: MutableList<HotBean>? = null
        for (i in firstIdx..lastIdx) {
            val bean = dataHolder.getBean(i) ?: continue
            // 只处理HOT item的曝光上报
            if (bean !is HotBean) {
                reportEnabled = false
                return
            }
            if (bean.report != null) {
                if (reportList == null) {
                    reportList = mutableListOf()
                }
                reportList.add(bean)
            }
        }
        reportList?.forEach {
            val report = it.report
            val impressionId = it.impression_id
            if (!containsImpressionId(impressionId)) {
                ReportHelper.reportView(report, it.tracking)
            }
        }
        hotBeans = reportList

    }

    private fun containsImpressionId(impressionId: String): Boolean {
        // An empty impression id never matches, so such beans report on every pass.
        if (TextUtils.isEmpty(impressionId)) {
            return false
        }
        val reported: List<HotBean> = this.hotBeans ?: return false
        for (record in reported) {
            if (impressionId == record.impression_id) {
                return true
            }
        }
        return false
    }


}
