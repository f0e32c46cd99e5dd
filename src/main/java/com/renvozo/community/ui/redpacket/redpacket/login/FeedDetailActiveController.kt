/*
 * Tracks which feeds in a RecyclerView the user has actually read, and drives a browsing-task
 * campaign from that count. loadDetailIfNeed fetches the campaign bean and binds the guide bubble.
 * When the bean gives a target count, it installs a scroll listener. Each scroll pass records
 * per-feed exposure windows in exposeInfos, then calculateReadNum counts closed exposures longer
 * than a second on feeds that match the browse rule. When the remaining count changes, it rewrites
 * the bubble number and may fetch a follow-up bean, detaching the listener once the target is
 * reached; a share-success observer registered at construction triggers its own fetch.
 */
package com.renvozo.community.ui.redpacket.redpacket.login

import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.community.util.getFirstVisiblePosition
import app.community.util.getLastVisiblePosition
import app.community.util.logActivity
import com.renvozo.community.ui.redpacket.redpacket.ActiveCommonBean
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.ExposeInfo
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.widget.dialogFragment.ShareFeedWrapper
import toast.ToastCompat

/**
 * Every host-backed property below is a getter, so each access queries host again and yields null
 * or 0 when host is null.
 */
class FeedDetailActiveController(private val host: ActiveHost?) : ActiveBannerController() {

    private var activeBean: ActiveCommonBean? = null
    /**
     * Set by the createDialog callbacks; while it is true, calculateReadNum returns at once.
     */
    private var showActive: Boolean = false
    /**
     * Target number of read feeds, taken from browseNum once the detail bean loads; it stays fixed
     * while browse_num is rewritten as progress.
     */
    private var totalNum = 0
    /**
     * Becomes true only after a guide toast is actually shown, so the short-read hint appears at
     * most once per controller.
     */
    private var tipShown = false
    /**
     * Timestamp of the last onScrolled pass that was not throttled.
     */
    private var lastScrollTime = 0L

    /**
     * Resolved while the controller is constructed, so these views come from whatever guide view
     * host returns at that moment.
     */
    private var tipBgImage: ImageView? = guideView?.findViewById(R.id.guideTipsBgIv)
    private var tipText: TextView? = guideView?.findViewById(R.id.guideTipTv)
    private var tipIcon: ImageView? = guideView?.findViewById(R.id.guideTipIv)

    /**
     * Keyed by feed_id; each feed gets one record whose start time and end time are each set once.
     */
    private val exposeInfos = HashMap<String, ExposeInfo>() // 曝光记录
    /**
     * Last computed target minus counted reads; calculateReadNum refreshes the UI and fetches only
     * when this value changes.
     */
    private var remainingNum = 0

    private val activeId: Int get() = host?.getActiveId() ?: 0

    private val activity: FragmentActivity? get() = host?.getActivity()

    private val guideView: FrameLayout? get() = host?.getGuideView()

    private val recyclerView: RecyclerView? get() = host?.getRecyclerView()

    private val containerView: ViewGroup? get() = host?.getContainerView()

    private val topicId: Long get() = host?.getTopicId() ?: 0L

    private val isShowActive: Boolean get() = showActive

    // 是否命中读帖任务：1读帖任务
    private val isBrowseRecord get() = if (activeBean?.browse_record == 1) true else false

    // 是否命中引导气泡：有数据代表命中气泡
    private val hasGuideInfo get() = activeBean?.guide_info != null

    // 浏览帖子的数量
    private val browseNum: Int
        get() {
            // Prefers a positive browse_num, otherwise the first temp_array entry; for example,
            // browse_num 0 with temp_array [3] gives 3, and anything else gives 0.
            activeBean?.apply {
                if (browse_num > 0) {
                    return browse_num
                }
                guide_info?.temp_array?.let {
                    if (it.isNotEmpty()) {
                        return it[0]
                    }
                }
            }
            return 0
        }

    interface ActiveHost {
        // 活动id
        fun getActiveId(): Int
        fun getActivity(): FragmentActivity?
        // 活动相关的topicId
        fun getTopicId(): Long
        fun getGuideView(): FrameLayout?

        fun getRecyclerView(): RecyclerView?
        fun getContainerView(): ViewGroup?

        fun getFeedBean(feedId: String): FeedBean?
        fun getFeedBeanAt(position: Int): FeedBean?
    }

    /**
     * Subscribes only if host already returns an activity at construction time; otherwise share
     * results are not observed.
     */
    init {
        activity?.apply {
            CommonActiveHelper.observeShareSuccess(this) {
                onShareResult(it)
            }
        }
    }

    /**
     * Opens a record for each visible position that lacks a start time, and closes open records
     * whose stored position has left the visible range.
     */
    private fun updateExposure() {
        val first = recyclerView?.getFirstVisiblePosition() ?: -1
        val last = recyclerView?.getLastVisiblePosition() ?: -1
        // A -1 bound, including the null-recycler case, skips the whole pass, so no records are
        // closed either.
        if (first < 0 || last < 0) {
            return
        }

        val time = System.currentTimeMillis()
        if (first <= last) {
            for (i in first..last) {
                host?.getFeedBeanAt(i)?.apply {
                    // A feed that already has a start time keeps its record, so scrolling back to
                    // it does not restart timing.
                    if ((exposeInfos[feed_id]?.mStartExposeTime ?: 0L) <= 0) {
                        exposeInfos[feed_id] = ExposeInfo().apply {
                            mStartExposeTime = time
                            mRelativePos = i
                        }
                    }
                }
            }
        }
        // The end-time check means each record closes at most once, so mExposeTimes never exceeds
        // 1.
        exposeInfos.keys.forEach { key ->
            exposeInfos[key]?.apply {
                if (mEndExposeTime == 0L) {
                    // Compares the position saved when the record opened with the current visible
                    // range.
                    if (mRelativePos < first || mRelativePos > last) {
                        mEndExposeTime = time
                        mExposeTimes += 1
                    }
                }
            }
        }
    }

    // 本次滑动有浏览帖子且浏览了指定数量的帖子
    private fun calculateReadNum() {
        // Skipped while a campaign dialog is showing; otherwise the count is rebuilt from scratch
        // over every record on each pass.
        if (isShowActive) {
            return
        }
        updateExposure()
        val total = totalNum
        val hasRead = isBrowseRecord
        var count = 0
        exposeInfos.keys.forEach { key ->
            reportExposure(host?.getFeedBean(key)) { feedId, duration, exposeTime, pos ->
                count += 1
                // Logs each qualifying feed once; a non-null mTraceID marks its record as already
                // logged.
                exposeInfos[key]?.apply {
                    if (mTraceID == null) {
                        activity?.run {
                            logActivity("CommonActive", "%s duration=%s readNum=%s pos=%s", feedId, duration, exposeTime, pos)
                        }
                        mTraceID = System.currentTimeMillis().toString()
                    }
                }
            }
        }

        // Example: with a target of 5 and 2 counted reads the remainder is 3; if remainingNum is
        // already 3, nothing below runs.
        if (total - count != remainingNum) {
            remainingNum = total - count
            // Without guide_info the bubble is hidden on each change; with it, the bubble stays
            // and only its text is refreshed.
            if (!hasGuideInfo) {
                guideView?.visibility = View.GONE
            }
            if (total - count > 0) {
                // Writes the remainder into the bean so applyTempText shows it, e.g. 3 after two
                // reads out of five.
                updateBrowseNum(total - count)
            }
            CommonActiveHelper.applyTempText(activeBean, tipText)
            val detach = count >= total
            // Fetches when the target is reached, or, for beans with browse_record 1, whenever at
            // least one read exists and the remainder has changed.
            if ((detach || hasRead && count > 0 && !detach) && !isShowActive) {
                loadBrowser {
                    if (detach) {
                        guideView?.visibility = View.GONE
                        activity?.run {
                            logActivity("CommonActive", "detach active times=%s", count)
                        }
                        // After this, scroll events no longer call calculateReadNum.
                        removeScrollListener()
                    }
                }
            }
        }
    }

    /**
     * Invokes callback only for feeds passing matchBrowseRule whose exposure has closed after more
     * than 1000 ms.
     */
    private fun reportExposure(bean: FeedBean?, callback: (String, Long, Int, Int) -> Unit) {
        bean ?: return
        // 符合上报规则
        if (bean.matchBrowseRule()) {
            val endTime = exposeInfos[bean.feed_id]?.mEndExposeTime ?: 0L
            val startTime = exposeInfos[bean.feed_id]?.mStartExposeTime ?: 0L
            // An open record has no end time and counts as zero, so a feed still on screen is not
            // counted.
            val duration = if (endTime <= 0) 0L else endTime - startTime
            val exposureTime = exposeInfos[bean.feed_id]?.mExposeTimes ?: 0
            val pos = exposeInfos[bean.feed_id]?.mRelativePos ?: -1
            if (duration > 1000) {
                callback.invoke(bean.feed_id, duration, exposureTime, pos)
            } else if (duration > 0 && !tipShown) {
                tipShown = showGuideToast()
            }
        }
    }

    /**
     * Requests campaign data with 6 and hands the bean to action whether or not it is valid; when
     * activeId is 0, nothing runs, not even action.
     */
    private fun loadBrowser(action: (ActiveCommonBean?) -> Unit) {
        if (activeId == 0) {
            return
        }
        CommonActiveHelper.loadActivityInitData(activity, activeId, topicId, 6) { _, bean ->
            if (isBeanValid(bean)) {
                createDialog(activity, bean, 6, topicId) { show ->
                    showActive = show
                }
            }
            action.invoke(bean)
        }
    }

    /**
     * Stores the fetched bean as activeBean first, then attaches the banner only when the
     * container is a ConstraintLayout.
     */
    private fun loadFeedDetail(action: (ActiveCommonBean?) -> Unit) {
        if (activeId == 0) {
            return
        }
        CommonActiveHelper.loadActivityInitData(activity, activeId, topicId, 5) { fragmentActivity, bean ->
            activeBean = bean
            activity?.run {
                logActivity("CommonActive", "loadFeedDetail activeId=%s", activeBean?.aid ?: "NULL")
            }
            if (isBeanAvailable(bean)) {
                val container = containerView
                if (container != null && container is ConstraintLayout) {
                    attach(activity, container, bean)
                }
            }
            if (isBeanValid(bean)) {
                createDialog(fragmentActivity, bean, 5, topicId) { show ->
                    showActive = show
                }
            }
            // Passes back activeBean, which loadDetailIfNeed uses to compute totalNum.
            action.invoke(activeBean)
        }
    }

    // 条件命中
    private fun loadShareSuccess() {
        // Fetches with 10 and may open a dialog; no follow-up action is run.
        if (activeId == 0) {
            return
        }
        CommonActiveHelper.loadActivityInitData(activity, activeId, topicId, 10) { fragmentActivity, bean ->
            activity?.run {
                logActivity("CommonActive", "shareResult %s", bean?.aid ?: 0L)
            }
            if (isBeanValid(bean)) {
                createDialog(fragmentActivity, bean, 10, topicId) { show ->
                    showActive = show
                }
            }
        }
    }

    /**
     * Fetches only when the shared feed matches the browse rule and result is 0.
     */
    private fun onShareResult(it: ShareFeedWrapper?) {
        it ?: return
        val sharedMatch = it.feedBean.matchBrowseRule()
        activity?.run {
            logActivity("CommonActive", "platform = %s result = %s match=%s", it.platform ?: "NULL", it.result, sharedMatch)
        }
        // 分享成功并且命中
        if (it.feedBean.matchBrowseRule() && it.result == 0) {
            loadShareSuccess()
        }
    }

    /**
     * A null feed or a missing activeBean never matches. browse_rule 0 matches every feed;
     * otherwise, for example, browse_rule 42 matches only when the first tag flag's activityId is
     * "42".
     */
    private fun FeedBean?.matchBrowseRule(): Boolean {
        this ?: return false
        activeBean?.apply {
            if (browse_rule == 0L) {
                return true
            }
            return TextUtils.equals(browse_rule.toString(), tagFlags?.firstOrNull()?.activityId)
        }
        return false
    }

    private fun removeScrollListener() {
        recyclerView?.removeOnScrollListener(scrollListener)
    }

    /**
     * Returns true only when a toast was shown; a null or empty toast_msg returns false, so
     * reportExposure tries again on later passes.
     */
    private fun showGuideToast(): Boolean {
        activeBean?.guide_info?.apply {
            toast_msg?.let { msg ->
                if (TextUtils.isEmpty(msg)) {
                    return false
                }
                BaseApplication.getApplication().apply {
                    val inflater = LayoutInflater.from(this)
                    val toast = ToastCompat.makeText(this, "", Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.duration = Toast.LENGTH_SHORT
                    // Inflated without a parent because the toast takes the view as its own.
                    val root = inflater.inflate(R.layout.read_fast_tip_toast_view, null)
                    root.findViewById<TextView>(R.id.text).text = msg
                    toast.view = root
                    toast.show()
                    return true
                }
            }
        }
        return false
    }

    /**
     * Keeps both count sources in step, so browseNum reads the same remainder from either field.
     */
    private fun updateBrowseNum(i: Int) {
        activeBean?.apply {
            browse_num = i
            guide_info?.apply {
                if (temp_array != null && temp_array!!.isNotEmpty()) {
                    temp_array!![0] = i
                }
            }
        }
    }

    /**
     * An idle state always triggers a count, while onScrolled triggers at most one count per 300
     * ms.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                calculateReadNum()
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val current = System.currentTimeMillis()
            // Example: passes at 1000 ms and 1200 ms run only the first; the next one runs at 1300
            // ms or later.
            if (current - lastScrollTime < 300) {
                return
            }
            lastScrollTime = current
            calculateReadNum()
        }
    }

    /**
     * Requires a positive activeId, then loads the detail bean; the scroll listener is installed
     * only when that bean gives a positive target.
     */
    fun loadDetailIfNeed() {
        if (activeId <= 0) {
            return
        }
        loadFeedDetail {
            totalNum = browseNum
            CommonActiveHelper.bindGuideView(activeBean, guideView, tipBgImage, tipText, tipIcon)
            if (totalNum > 0) {
                recyclerView?.run {
                    // Removing the listener first keeps a repeated call from registering it twice.
                    removeOnScrollListener(scrollListener)
                    addOnScrollListener(scrollListener)
                    activity?.run { logActivity("CommonActive", "attach active total=%s activeId=%s topicId=%s", totalNum, activeId, topicId) }
                    // Records the initially visible feeds after half a second, since the user may
                    // read them before any scroll happens.
                    postDelayed({
                        updateExposure()
                    }, 500)
                }
            }
        }
    }

}
