/*
 * Collects per-feed view records for one feed stream and sends them as a single "feed/stream"
 * event on release. One instance is current at a time through a weak reference in the companion:
 * constructing one releases the previous current instance, and takeOverInstance does the same for
 * an existing object. startTimer must run before onItemViewed records anything. Each view becomes
 * a JSON entry carrying the tags that addEvent methods queued for that feed. release builds the
 * payload, writes leftover tagged feeds with view time -1, sends it under a condition, then resets
 * and unbinds.
 */
package analytics.report

import android.text.TextUtils
import androidx.collection.ArrayMap
import app.prefs.PreferenceUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.common.bean.FeedBean
import java.lang.ref.WeakReference

/**
 * feed流浏览统计
 */
class FeedStreamStat(private val from: Int, private val mListener: StatListener) {
    /**
     * Reset to Integer.MAX_VALUE and MIN_VALUE so the first position sets both; views at 4 then 2
     * leave min 2 and max 4.
     */
    private var minIndex: Int = 0
    private var maxIndex: Int = 0
    private var lastFeed: FeedBean? = null
    private var startTime = 0L
    /**
     * Entries written by recordView; reset gives a fresh array, so it is non-null after init.
     */
    private var feeds: JsonArray? = null
    private var skipNext: Boolean = false
    private var landmarkId: Long = 0L
    private var topicName: String? = null
    private var similarFeedId: String? = null
    private var tagName: String? = null
    private var collectId: Long = 0L
    private var tabId: String? = null
    private var topFeed: FeedBean? = null
    /**
     * Set by buildPayload to milliseconds elapsed since startTime.
     */
    private var durationMs = 0L
    /**
     * Tag codes per feed waiting for a recordView that moves them into attached_data; ArrayMap
     * allows removal by index during the backward flush.
     */
    private val pendingExposes = ArrayMap<FeedBean, MutableList<String>>()

    /**
     * Reading clears skipNext, so each read consumes one skip; true only when no skip was set and
     * from is 2.
     */
    private val shouldReport: Boolean
        get() {
            val shouldReport = !skipNext && from == 2
            skipNext = false
            return shouldReport
        }

    /**
     * The previous current instance is released first so its data is sent before this one takes
     * the slot.
     */
    init {
        //回收以前实例
        (currentInstance?.get())?.release()
        reset()
        bindInstance()
    }

    /**
     * startTime 0 marks the stopped state in which onItemViewed and buildPayload do nothing.
     */
    private fun reset() {
        minIndex = Integer.MAX_VALUE
        maxIndex = Integer.MIN_VALUE
        startTime = 0
        lastFeed = null
        feeds = JsonArray()
        pendingExposes.clear()
    }

    /**
     * onStatFlush runs at the start of buildPayload, before leftover tags are flushed; getViewTime
     * gives the value compared against 0.1.
     */
    interface StatListener {
        fun onStatFlush()
        fun getViewTime(data: FeedBean): Float
    }

    /**
     * Appends to the feed's list or creates one; duplicates are kept, so tag "4" twice becomes
     * "4,4".
     */
    private fun addTag(feed: FeedBean?, tag: String) {
        feed?.let {
            pendingExposes[feed] = pendingExposes[feed]?.apply { add(tag) } ?: ArrayList<String>().apply { add(tag) }
        }
    }

    /**
     * @param position 当前feed位置
     */
    private fun recordView(feed: FeedBean, position: Int) {
        // Position -1 comes from the flush and writes view_time -1; for from 1, position 0 sets
        // is_from_hot_expose to 1, a positive one sets 0, and a negative one sets nothing.
        val mediaType = feed.mediaType
        val data = JsonObject()
        data.addProperty("feed_id", feed.getFeed_id())
        data.addProperty("media_type", mediaType)
        if (from == 1) {//热门
            if (position == 0) {
                data.addProperty("is_from_hot_expose", 1)
            } else if (position > 0) {
                data.addProperty("is_from_hot_expose", 0)
            }
        }
        //mediaType为1且可见时间小于0.1秒时不上报数据
        if (position < 0) {
            data.addProperty("view_time", -1)
        } else {
            val viewTime = mListener.getViewTime(feed)
            // This return happens before takeAttachedData, so the feed's tags stay pending for a
            // later view or the flush.
            if (mediaType == 1 && viewTime < 0.1) {
                return
            }
            data.addProperty("view_time", viewTime)
        }

        // takeAttachedData removes the tags, so each tag is written into one entry only.
        data.addProperty("attached_data", takeAttachedData(feed))
        data.addProperty("code", feed.code)
        feeds!!.add(data)
    }

    /**
     * Walks from the last index down because recordView removes each entry, and removing at index
     * i leaves lower indices in place.
     */
    private fun flushPendingExposes() {
        if (pendingExposes.isEmpty())
            return
        for (i in pendingExposes.size - 1 downTo 0) {
            val feedBean = pendingExposes.keyAt(i)
            recordView(feedBean, -1)
        }
    }

    /**
     * Returns null before startTimer or when nothing was recorded; from 10 adds landmark_id, 11
     * topic_name, 13 tag_name, 14 collect_id and 15 tab_id.
     */
    private fun buildPayload(): JsonObject? {
        if (startTime == 0L)
            return null
        mListener.onStatFlush()
        flushPendingExposes()
        // The flush has just emptied the map, so this effectively tests whether any entry was
        // recorded.
        if (feeds!!.size() == 0 && pendingExposes.isEmpty())
            return null
        val data = JsonObject()
        data.addProperty("from", from)
        if (from == 10) {
            data.addProperty("landmark_id", landmarkId)
        }
        if (from == 11) {
            data.addProperty("topic_name", topicName)
        }
        if (!TextUtils.isEmpty(similarFeedId)) {
            data.addProperty("similar_feed_id", similarFeedId)
        }
        if (from == 13) {
            data.addProperty("tag_name", tagName)
        }
        if (from == 14) {
            data.addProperty("collect_id", collectId)
        }
        if (from == 15) {
            data.addProperty("tab_id", tabId)
        }
        data.add("feeds", feeds)
        // Times are sent in seconds by integer division, so a start of 125900 ms becomes 125.
        data.addProperty("start_time", startTime / 1000)
        data.addProperty("end_time", System.currentTimeMillis() / 1000)
        durationMs = System.currentTimeMillis() - startTime
        return data
    }

    /**
     * Tags ["4","21"] become "4,21"; a feed with no tags gets an empty string.
     */
    private fun takeAttachedData(feed: FeedBean): String {
        val attachedDataList = pendingExposes.remove(feed)
        if (attachedDataList != null && !attachedDataList.isEmpty()) {
            return TextUtils.join(",", attachedDataList)
        }
        return ""
    }

    /**
     * Only replaces the reference and does not release the instance it displaces.
     */
    fun bindInstance() {
        val currentReference = currentInstance
        if (currentReference?.get() == this)//是自己就不需要绑定
            return
        currentInstance = WeakReference(this)
    }

    /**
     * Releases another current instance, sending its data, before binding this one.
     */
    fun takeOverInstance() {
        val currentReference = currentInstance
        if (currentReference != null && currentReference.get() != this) {
            currentReference.get()?.release()
            currentInstance = null
        }
        bindInstance()
    }

    /**
     * Drops the feed's pending tags so the flush writes no -1 entry for it.
     */
    fun removeFeed(feed: FeedBean?) {
        feed?.let {
            pendingExposes.remove(feed)
        }
    }

    /**
     * Ignored before startTimer, for null data and for position -1.
     */
    fun onItemViewed(data: FeedBean?, position: Int) {
        if (startTime == 0L)
            return
        if (data != null && position != -1) {
            minIndex = if (position < minIndex) position else minIndex
            maxIndex = if (position > maxIndex) position else maxIndex
            lastFeed = data
            recordView(data, position)
        }
    }

    /**
     * Pending state is captured first because buildPayload's flush empties the map; shouldReport
     * is only read when a payload exists and no tags were pending.
     */
    fun release() {
        val hasPendingExposes = !pendingExposes.isEmpty()
        val jsonObject = buildPayload()
        if (jsonObject != null && (hasPendingExposes || !shouldReport)) {
            StatisticsManager.getInstance().onEvent("feed/stream", jsonObject)
        }
        reset()
        val currentReference = currentInstance
        // Clears the shared reference only if it still points here, so releasing an old instance
        // leaves a newer one bound.
        if (currentReference?.get() == this) {
            currentReference.clear()
            currentInstance = null
        }
    }

    fun setCollectId(collectId: Long) {
        this.collectId = collectId
    }

    fun setSkipNext(skipNext: Boolean) {
        this.skipNext = skipNext
    }

    fun setLandmarkId(landmarkId: Long) {
        this.landmarkId = landmarkId
    }

    fun setSimilarFeedId(similarFeedId: String?) {
        this.similarFeedId = similarFeedId
    }

    /**
     * Only the first call after a reset sets the start time; later calls keep it.
     */
    fun startTimer() {
        if (startTime == 0L)
            startTime = System.currentTimeMillis()
    }

    fun setTabId(tab_id: String) {
        this.tabId = tab_id
    }

    fun setTagName(tagName: String) {
        this.tagName = tagName
    }

    fun setTopFeed(topFeed: FeedBean) {
        this.topFeed = topFeed
    }

    fun setTopicName(topicName: String) {
        this.topicName = topicName
    }

    fun addEvent5(feedBean: FeedBean) {
        addTag(feedBean, eventCode5)
    }

    fun addEvent4(feedBean: FeedBean) {
        addTag(feedBean, eventCode4)
    }

    fun addEvent6(feedBean: FeedBean) {
        addTag(feedBean, eventCode6)
    }

    fun addEvent20(feedBean: FeedBean) {
        addTag(feedBean, eventCode20)
    }

    fun addEvent22(feedBean: FeedBean) {
        addTag(feedBean, eventCode22)
    }

    fun addEvent24(feedBean: FeedBean) {
        addTag(feedBean, eventCode24)
    }

    fun addEvent23(feedBean: FeedBean) {
        addTag(feedBean, eventCode23)
    }

    fun addEvent1(feedBean: FeedBean) {
        addTag(feedBean, eventCode1)
    }

    fun addEvent14(feedBean: FeedBean) {
        addTag(feedBean, eventCode14)
    }

    fun addEvent10(feedBean: FeedBean) {
        addTag(feedBean, eventCode10)
    }

    fun addEvent12(feedBean: FeedBean) {
        addTag(feedBean, eventCode12)
    }

    fun addEvent17(feedBean: FeedBean) {
        addTag(feedBean, eventCode17)
    }

    /**
     * isTopFeed picks code 19, otherwise 18.
     */
    fun addEvent18Or19(feedBean: FeedBean, isTopFeed: Boolean) {
        if (isTopFeed) {
            addTag(feedBean, eventCode19)
        } else {
            addTag(feedBean, eventCode18)
        }
    }

    fun addEvent13(feedBean: FeedBean) {
        addTag(feedBean, eventCode13)
    }


    fun addEvent11(feedBean: FeedBean) {
        addTag(feedBean, eventCode11)
    }

    fun addEvent21(feedBean: FeedBean) {
        addTag(feedBean, eventCode21)
    }

    fun addEvent15(feedBean: FeedBean) {
        addTag(feedBean, eventCode15)
    }

    fun addEvent8(feedBean: FeedBean) {
        addTag(feedBean, eventCode8)
    }

    fun addEvent16(feedBean: FeedBean) {
        addTag(feedBean, eventCode16)
    }

    val isStarted: Boolean
        get() = startTime > 0L

    companion object {

        /**
         * Preference keys under which a serialized payload may be stored; sendCached reads one.
         */
        private val attentionStreamCacheKey = "attentionStreamStatCache"
        private val detailStreamCacheKey = "detailStreamStatCache"
        private const val eventCode1 = "1"
        private const val eventCode2 = "2"
        private const val eventCode4 = "4"
        private const val eventCode5 = "5"
        private const val eventCode6 = "6"
        private const val eventCode7 = "7"
        private const val eventCode8 = "8"
        private const val eventCode9 = "9"
        private const val eventCode10 = "10"
        private const val eventCode11 = "11"
        private const val eventCode12 = "12"
        private const val eventCode13 = "13"
        private const val eventCode14 = "14"
        private const val eventCode15 = "15"
        private const val eventCode16 = "16"
        private const val eventCode17 = "17"
        private const val eventCode18 = "18"
        private const val eventCode19 = "19"
        private const val eventCode20 = "20"
        private const val eventCode21 = "21"
        private const val eventCode22 = "22"
        private const val eventCode23 = "23"
        private const val eventCode24 = "24"
        private const val eventCode25 = "25"
        private const val eventCode26 = "26"


        /**
         * Weak so the companion does not keep a released or discarded instance alive.
         */
        private var currentInstance: WeakReference<FeedStreamStat>? = null

        /** The instance collecting now, if any. */
        @JvmStatic
        fun getCurrentInstance(): FeedStreamStat? = currentInstance?.get()

        /**
         * Does nothing when no instance is current.
         */
        fun addAttentionFeed(feed: FeedBean?) {
            if (feed == null)
                return
            currentInstance?.get()?.addEvent21(feed)
        }

        /** A tag of the feed was tapped (event 4 of the live instance's next report). */
        fun onFeedTagClick(feed: FeedBean?) {
            if (feed == null)
                return
            currentInstance?.get()?.addEvent4(feed)
        }

        /**
         * Only the attention key is sent here.
         */
        fun flushCached() {
            sendCached(attentionStreamCacheKey)
        }

        /**
         * The stored value is cleared before parsing, so malformed or non-object JSON is logged
         * and dropped rather than retried.
         */
        private fun sendCached(cacheKey: String) {
            val jsonStr = PreferenceUtils.getString(BaseApplication.getApplication(), cacheKey)
            if (TextUtils.isEmpty(jsonStr))
                return
            PreferenceUtils.putString2(BaseApplication.getApplication(), cacheKey, null)
            try {
                val element = JsonParser().parse(jsonStr)
                val json = element.asJsonObject
                if (json != null)
                    StatisticsManager.getInstance().onEvent("feed/stream", json)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
