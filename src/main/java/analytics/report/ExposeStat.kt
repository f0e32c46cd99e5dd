/*
 * Reports which landmark and topic items of a RecyclerView are on screen, as batched statistics
 * events. start stores the source type, source tag and data list in this singleton's shared state
 * and attaches a scroll listener. After that, scrolls (at most one per 300 ms) and idle-time
 * flushes from scheduleExpose both call reportExpose with that state. reportExpose reads the
 * visible range and picks a per-kind reporter by sourceType and the from tag. stop detaches the
 * listener and clears the list, so later reports return early.
 */
package analytics.report

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import com.renvozo.mtcommunity.common.bean.SimpleLandmarkBean
import com.renvozo.mtcommunity.common.bean.StatisticsLandmarkBean
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.util.RecyclerViewExposureHelper

/**
 * 地标和话题曝光统计
 */
object ExposeStat {

    /**
     * Time of the last scroll-triggered report: with a report at 1000 ms, a scroll at 1250 ms is
     * dropped and one at 1300 ms reports.
     */
    private var lastScrollTime: Long = 0
    /**
     * Shared by every caller because this is an object, so a second start replaces the list, tag
     * and type of the first.
     */
    private var currentList: List<*>? = null
    private var currentFrom: String? = null
    private var sourceType: Int = 0


    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val now = System.currentTimeMillis()
            if (now - lastScrollTime < 300L)
                return
            lastScrollTime = now
            ExposeStat.reportExpose(currentFrom, recyclerView, currentList)
        }
    }

    /**
     * Looper.myQueue needs the calling thread to have a Looper, and the handler runs once the
     * queue goes idle, using whatever list is current then.
     */
    fun scheduleExpose(recyclerView: RecyclerView?) {
        //消息队列空闲时执行一次flushQueue
        val mainThreadQueue = Looper.myQueue()
        mainThreadQueue.addIdleHandler {
            flushQueue(recyclerView)
        }

    }

    /**
     * Returning false makes the MessageQueue remove this idle handler after its single run.
     */
    private fun flushQueue(recyclerView: RecyclerView?): Boolean {
        reportExpose(currentFrom, recyclerView, currentList)
        return false
    }

    fun start(sourceType: Int, from: String, view: RecyclerView?, data: List<*>) {
        this.sourceType = sourceType
        currentFrom = from
        currentList = data
        view?.addOnScrollListener(scrollListener)
    }

    /**
     * Only the list is cleared, so a pending idle flush or stray scroll finds null data and
     * returns; from and sourceType stay as set.
     */
    fun stop(view: RecyclerView?) {
        view?.removeOnScrollListener(scrollListener)
        currentList = null
    }

    private fun reportExpose(from: String?, recyclerView: RecyclerView?, data: List<*>?) {
        if (recyclerView == null || data == null)
            return

        // Index 0 is checked for a negative value, which ends the report; indices 1 and 2 are
        // passed on as the first and last positions.
        val visibleRange = RecyclerViewExposureHelper.getVisibleRange(recyclerView)

        if (visibleRange[0] < 0)
            return

        // For example sourceType 2 with from "4" goes to the landmark reporter; any other type or
        // tag combination reports nothing.
        when (sourceType) {
            1 -> {//话题
                when (from) {
                    "2" -> reportLandmarkExpose(from, data, visibleRange[1], visibleRange[2])
                }
            }
            2 -> {//地标
                when (from) {
                    "2",
                    "3" -> reportTopicExpose(from, data, visibleRange[1], visibleRange[2])
                    "1",
                    "4",
                    "5" -> reportLandmarkExpose(from, data, visibleRange[1], visibleRange[2])
                }
            }
        }
    }

    /**
     * Walks firstPos..lastPos inclusive, stopping at the end of data and skipping nulls and other
     * bean types: with positions 3 to 7 and five items only 3 and 4 are read.
     */
    private fun reportLandmarkExpose(from: String?, data: List<*>?, firstPos: Int, lastPos: Int) {
        val eveArray = ArrayList<BaseBean>()
        if (data == null || data.isEmpty() || lastPos < firstPos)
            return
        for (i in firstPos..lastPos) {
            if (i >= data.size)
                break
            val bean = data[i]
            if (bean == null)
                continue
            if (bean is LandmarkBean) {
                eveArray.add(StatisticsLandmarkBean(bean.landmark_id.toString(), "1", from))
            } else if (bean is SimpleLandmarkBean) {
                eveArray.add(StatisticsLandmarkBean(bean.landmark_id.toString(), "1", from))
            } else if (bean is TopicBean) {
                eveArray.add(StatisticsTopicBean(bean.topic_name, bean.topic_id.toString(), from))
            }
        }
        // The event path follows sourceType, not the bean kind, and an empty batch is still passed
        // on.
        when (sourceType) {
            1 -> StatisticsManager.getInstance().reportBatch("topic/expose", eveArray)
            2 -> StatisticsManager.getInstance().reportBatch("landmark/expose", eveArray)
        }
    }

    private fun reportTopicExpose(from: String?, data: List<*>?, firstPos: Int, lastPos: Int) {
        val eveArray = ArrayList<BaseBean>()

        // 此处必定抛出NullPointerException
        val topicBean: StatisticsTopicBean? = null
        topicBean!!
    }
}
