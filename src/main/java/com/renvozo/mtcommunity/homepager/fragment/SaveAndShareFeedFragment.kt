/*
 * Shows a feed with one fixed header row at adapter position 0, followed by the HotBean list owned
 * by a HotFeedPresenter, and routes each click by item type to a detail, landmark, topic, tag, web
 * or ad target. The presenter is built in onCreate with a weakly held FragmentCallback and reports
 * back through onDataLoaded and onLoadComplete, which update the RecyclerView, the loading view
 * and the no-network layout. Every adapter position p maps to list index p-1 because
 * getHeaderOffset is 1. The first load runs on the first onResume; later loads come from the
 * load-more listener or the reload button, each with a fresh trace id.
 */
package com.renvozo.mtcommunity.homepager.fragment

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.business.ads.meitu.MtbAdLinkUtils
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.context.PermissionCompatActivity
import com.renvozo.library.uxkit.dialog.SecureAlertDialog
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.AbstractVideoFeedFragment
import com.renvozo.mtcommunity.common.HotFeedPresenter
import com.renvozo.mtcommunity.common.bean.HotBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedClickBean
import com.renvozo.mtcommunity.common.bean.StatisticsTagBean
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.landmark.activity.CommunityCityLandmarkActivity
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkActivity
import com.renvozo.mtcommunity.tag.CommunityTagActivity
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.mtcommunity.widget.viewholder.AdsItemFullHolder
import com.renvozo.mtcommunity.widget.viewholder.AdsItemHolder
import com.renvozo.mtcommunity.widget.viewholder.SaveShareViewHolder
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import app.launch.HomeStyleHelper
import app.recycler2.TaskCallback
import app.webhandler.CommandDispatcher
import app.ads.download.AdDownloadHelper
import ads.analytics.MacroReplaceManager
import analytics.report.ReportHelper
import analytics.report.StatisticsManager
import json.JsonUtils
import toast.ToastUtil
import display.DensityUtils
import java.lang.ref.WeakReference

class SaveAndShareFeedFragment : AbstractVideoFeedFragment() {
    /**
     * Owns the HotBean list that every adapter method reads; it is created in onCreate, and all
     * reads go through safe calls so a missing presenter yields an empty feed.
     */
    private var feedPresenter: HotFeedPresenter? = null

    private var loadingView: View? = null
    private var headerView: View? = null
    private var noInternetLayout: LinearLayout? = null
    private var reloadButton: Button? = null

    /**
     * Set only when the attached context implements FragmentHostCallback and cleared in onDetach,
     * so header and recycler notifications after detach are dropped.
     */
    private var callback: FragmentHostCallback? = null
    private var exposeHelper: ListDataExposeHelper? = null
    /**
     * Stays true until the first onResume starts the initial load, so coming back to this screen
     * later does not reload the feed.
     */
    private var firstResume: Boolean = true


    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is FragmentHostCallback) {
            callback = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The presenter is reset and switched to local cache before the first load in onResume;
        // FragmentCallback holds this fragment weakly, so a load that ends after the fragment is
        // gone reaches nothing.
        feedPresenter = HotFeedPresenter(FragmentCallback(this), 1).apply {
            reset()
            setUseLocalCache(true)
            activity = this@SaveAndShareFeedFragment.activity
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_fragment_save_and_share_feed, container, false)
    }

    override fun onDestroy() {
        // Local cache use is switched back off before the base teardown.
        feedPresenter?.setUseLocalCache(false)
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        callback = null
    }

    override fun onResume() {
        super.onResume()
        if (firstResume) {
            // The trace id is keyed on this fragment's hashCode and handed to the presenter by
            // refreshData just before load.
            val traceId = FeedEventReporter.refreshFeedTraceIdWithSegs(hashCode(), "3.0", null, null)
            refreshData(traceId)
            firstResume = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setUseStaggeredItem(true)
        super.onViewCreated(view, savedInstanceState)

        recyclerView?.apply {
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
            // The same layout manager is used later by onDataLoaded to scroll the header partly
            // out of view.
            layoutManager = this@SaveAndShareFeedFragment.layoutManager
            setLoadMoreLayoutBackgroundRes(R.color.white)

            // The host receives the recycler only after it has been configured above.
            callback?.onRecyclerReady(this)
        }

        loadingView = view.findViewById(R.id.meitu_text_design_loading_view)
        loadingView?.findViewById<TextView>(R.id.title)?.setText(R.string.community_loading)
        (loadingView?.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.CENTER_IN_PARENT)

        // initExposeHelper runs last because it passes recyclerView and then hands the helper to
        // the presenter.
        initLoadMore()
        initNoInternetViews(view)
        initExposeHelper()
    }

    /**
     * With the new home page the expose helper schedules its own report; otherwise the base
     * exposure report runs at once.
     */
    override fun onTopicChanged() {
        if (HomeStyleHelper.shouldUseNewHomePage()) {
            exposeHelper?.scheduleReport()
        } else {
            reportExpose()
        }
    }

    /**
     * Type 11 is the header row and type 14 is a full-width ad card; the host callbacks fire each
     * time a header holder is created, not only once.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        when (viewType) {
            11 -> return SaveShareViewHolder(parent).also {
                callback?.onHeaderCreated(it)
                callback?.onListReady()
            }
            14 -> return AdsItemFullHolder.createHolder(parent).also {
                it.setFeedbackListener(getAdsFeedBackListener())
            }
            else -> return super.createViewHolder(parent, viewType)
        }
    }

    /**
     * Returns the bare list without the header; getDataCount adds the header back.
     */
    override fun getDataList(): List<*>? {
        return feedPresenter?.getHotBeanList()
    }

    override fun getDataCount(): Int {
        // The count is at least 1 even with no presenter or an empty list, so the header row
        // always exists; for example 5 beans give 6 adapter items.
        return 1 + (feedPresenter?.getHotBeanList()?.size ?: 0)
    }

    override fun getHeaderOffset(): Int {
        return 1
    }

    /**
     * Position 0 is always the header; otherwise the bean at position-1 is read, so position 3
     * reads list index 2. An ad whose template is mt_feed_card becomes type 14 whatever its
     * item_type; a missing bean or item_type gives 0.
     */
    override fun getItemType(position: Int): Int {
        if (position == 0) {
            return 11
        }
        val hotBean = feedPresenter?.getHotBeanList()?.get(position - 1)
        val type = if ("mt_feed_card" == hotBean?.adsBean?.templateType) {
            14
        } else {
            hotBean?.item_type ?: 0
        }
        return type
    }

    /**
     * The header and full-card ads span every column of the staggered layout.
     */
    override fun isFullSpan(position: Int): Boolean {
        return position == 0 || getItemType(position) == 14
    }

    /**
     * Header taps are ignored; any bean carrying a report bean first gets an ad click report, then
     * item_type selects one of the navigation branches below.
     */
    override fun onItemClickAt(view: View, position: Int) {
        if (position == 0) {
            return
        }
        PageTracker.getInstance().setOutSegments("community_selection", position.toString())
        val hotBean = feedPresenter?.getHotBeanList()?.get(position - 1)
        /**click newAd bean*/
        val newAdBean = hotBean?.report
        // Event choice: item_type 8 gives 11000 with type 3; item_type 4 with a video ad gives
        // 11000 with type 1; anything else gets type 1 and the cover or download code depending on
        // isTextAndPicStyle. Both values are written onto the report bean before it is sent.
        if (hotBean != null && newAdBean != null) {
            val eventId: String
            val eventType: String
            if (hotBean.item_type == 8) {
                eventId = "11000"
                eventType = "3"
            } else {
                if (hotBean.item_type == 4 && hotBean.adsBean.isVideo) {
                    eventId = "11000"
                    eventType = "1"
                } else {
                    if (hotBean.adsBean != null && hotBean.adsBean.isTextAndPicStyle) {
                        eventId = AdsItemHolder.eventCodeCover
                    } else {
                        eventId = AdsItemHolder.eventCodeDownload
                    }
                    eventType = "1"
                }

            }
            newAdBean.event_id = eventId
            newAdBean.event_type = eventType

            ReportHelper.reportClick(newAdBean, hotBean.tracking)
        }

        // currentFeed is set on the detail screen before launch; media type 2 with video flag 2
        // opens the video detail, and every other feed opens the normal detail with the tapped
        // view.
        if (hotBean?.item_type == 1) {
            val feedBean = hotBean.feedBean
            ImageDetailActivity.currentFeed = feedBean
            val jsonObject = JsonObject()
            jsonObject.addProperty("enter_type", "9")
            StatisticsManager.getInstance().onEvent("community/visit", jsonObject)
            if (feedBean.mediaType == 2 && CommonConfigUtil.isVideoWithFlag(feedBean, 2)) {
                activity?.apply {
                    ImageDetailActivity.startVideoDetailActivity(this, feedBean, 1, getString(R.string.meitu_community_video_feed_title))
                }
            } else {
                activity?.apply {
                    ImageDetailActivity.startDetailActivityForFeedBean(this, 1, view, null, feedBean, 1, null)
                }
            }

            FeedEventReporter.reportThumbnailClick(feedBean, "community_selection", position.toString())

            val feedClickBean = StatisticsFeedClickBean(feedBean)
            // click_number is the adapter position, so the first feed after the header reports 1.
            feedClickBean.from = "2"
            feedClickBean.click_number = position

            val jsonObject1 = JsonUtils.getGson().toJsonTree(feedClickBean)
                    .asJsonObject
            StatisticsManager.getInstance().onEvent("feed/click", jsonObject1)

        } else if (hotBean?.item_type == 6) {
            // A missing landmark bean ends the click; type 2 opens the city landmark page, type 1
            // the landmark page, and any other type does nothing.
            val landmarkBean = hotBean.landmarkBean ?: return
            if (landmarkBean.type == 2) {
                CommunityStaticsticsHelper.reportLandmarkClick(landmarkBean, "1")
                activity?.apply {
                    CommunityCityLandmarkActivity.start(this, landmarkBean.landmark_id, landmarkBean.name)
                }
            } else if (landmarkBean.type == 1) {
                CommunityStaticsticsHelper.reportLandmarkClick(landmarkBean, "1")
                activity?.apply {
                    this@SaveAndShareFeedFragment.startActivity(CommunityLandmarkActivity.createIntentFromBean(this, landmarkBean))
                }
            }
        } else if (hotBean?.item_type == 100) {
            // Passes the list index, not the adapter position, because removeHotItem adds the
            // header offset back itself.
            showLocationPermissionDialog(position - 1)
        } else if (hotBean?.item_type == 2) {
            StatisticsTopicBean.statisticClickTopic(hotBean.topicBean.topic_name, hotBean.topicBean.topic_id.toString(), "1")
            activity?.apply {
                this@SaveAndShareFeedFragment.startActivity(CommunityTopicsActivity.createTopicIntent(this, hotBean.topicBean.topic_name))
            }
        } else if (hotBean?.item_type == 3) {
            val url = hotBean.hotH5Bean.url
            // A URL the command dispatcher handles is not opened again; otherwise only URLs
            // starting with http open in the web view. The h5 click statistic is sent in both
            // cases.
            if (!CommandDispatcher.handleCommandUrl(activitySafely, url)) {
                if (url.startsWith("http") && activity != null) {
                    val intent = Intent(context, WebviewH5Activity::class.java)
                    intent.putExtra("EXTRA_ONLINE_HTML_FILE", url)
                    intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
                    activity?.startActivity(intent)
                }
            }
            val jsonObject = JsonObject()
            jsonObject.addProperty("h5_id", hotBean.hotH5Bean.h5_id)
            jsonObject.addProperty("from", 1)
            StatisticsManager.getInstance().onEvent("h5/click", jsonObject)
        } else if (hotBean?.item_type == 4) {
            val adsBean = hotBean.adsBean
            // The expose count is the bean's recorded exposures plus one, counting the current
            // display.
            FeedEventReporter.reportThumbnailClickById(adsBean.id, 2, hotBean.exposeInfo.mExposeTimes + 1, "community_selection", position.toString())
            // A download/package pair that the helper handles ends the click here
            val pair = AdDownloadHelper.parseDownloadAndPackage(adsBean)
            if (!TextUtils.isEmpty(pair?.second)) {
                if (AdDownloadHelper.installOrLaunch(pair?.second!!)) {
                    return
                }
            }
            // Reached when there was no package name or installOrLaunch returned false;
            // system-info macros in the cover SDK URL are replaced before launch, with ad
            // parameters taken from the report bean.
            val uri = Uri.parse(MacroReplaceManager.replaceSystemInfo2(adsBean.cover_link?.sdk_url))
            MtbAdLinkUtils.launchByUri(context, uri, ReportHelper.toAdParams(newAdBean), view)
        } else if (hotBean?.item_type == 7) {
            val tagBean = hotBean.tagBean
            StatisticsTagBean.statisticClickTag(tagBean.tagId, tagBean.tagName, 4)
            FeedEventReporter.reportTagClick(tagBean.tagName)
            activity?.apply {
                this@SaveAndShareFeedFragment.startActivity(CommunityTagActivity.createIntent(this, tagBean))
            }
        }
        // A separate if rather than part of the chain above, which has no branch for 8; ad-detail
        // items open the ad detail with their report bean.
        if (hotBean?.item_type == 8) {
            FeedEventReporter.reportThumbnailClickById(hotBean.adsBean.id, 3, hotBean.exposeInfo.mExposeTimes + 1, "community_selection", position.toString())
            activity?.apply {
                ImageDetailActivity.startDetailActivityForAd(this, hotBean.adsBean.id, hotBean.report, 1)
            }
        }
    }

    /**
     * Called through onError. Existing items stay on screen after a failure; only an empty list
     * shows the no-internet layout and drops the load-more footer. The loading state is reset and
     * the loading view hidden in every case that passes the activity check.
     */
    fun onLoadComplete(data: ResponseBean?) {
        if (activitySafely == null) return

        recyclerView?.translationY = 0f
        if (data == null || data.isNetworkError) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            if (feedPresenter != null && feedPresenter?.getHotBeanList()?.isEmpty() == true) {
                noInternetLayout?.visibility = View.VISIBLE
                recyclerView?.removeLoadMoreItem()
            }
        }
        recyclerView?.resetLoadingState()
        loadingView?.visibility = View.GONE
    }

    /**
     * startIndex marks a full refresh; otherwise the new beans are treated as appended to the end
     * of the list.
     */
    fun onDataLoaded(hotBeanList: List<HotBean>?, startIndex: Boolean, endIndex: Boolean, hasMore: Boolean) {
        if (activitySafely == null) return


        AdDownloadHelper.prefetchImmersiveAds(hotBeanList)

        // endIndex alone decides whether the footer shows the no-more state or its error state.
        if (endIndex) {
            recyclerView?.markNoMore()
        } else {
            recyclerView?.showLoadMoreError()
        }

        if (startIndex) {
            recyclerView?.apply {
                if (!isLoadMoreLayoutEnabled()) {
                    showLoadMoreLayout()
                }
                // A refresh redraws everything and restarts auto play 100 ms later, after the new
                // rows are laid out.
                this@SaveAndShareFeedFragment.adapter?.notifyDataSetChanged()
                translationY = 0f
                postDelayed({ restartAutoPlay() }, 100)
            }
        } else {
            // The arithmetic assumes the presenter list already holds the new beans: with 10 old
            // and 5 new beans itemCount is 16, so rows 11 to 15 are inserted, which are list
            // indices 10 to 14.
            val count = hotBeanList?.size ?: 0
            val startFrom = (adapter?.itemCount ?: 0) - count
            if (startFrom >= 0 && count > 0) {
                adapter?.notifyItemRangeInserted(startFrom, count)
            }
            // On the old home page, when the list sits at its top, position 0 is scrolled up by 44
            // dp so part of the header is hidden.
            if (!HomeStyleHelper.shouldUseNewHomePage() && (recyclerView?.canScrollVertically(-1) == false || isScrolledToTop())) {
                layoutManager?.scrollToPositionWithOffset(0, -DensityUtils.dpToPx(44f))
            }
        }
        recyclerView?.setLoadMoreLayoutBackgroundRes(R.color.color_F4F4F4)
        // Exposure is reported once scrolling is idle, only after a refresh that reports no
        // further pages.
        if (!hasMore && startIndex) {
            reportExposeWhenIdle()
        }
        loadingView?.visibility = View.GONE

    }

    /**
     * Only the first feed item with a matching id and a different like status is toggled, then the
     * whole adapter is redrawn; items already in the right state are left alone.
     */
    override fun onFeedLiked(feedId: String?, likeStatus: Int) {
        if (feedPresenter?.getHotBeanList() != null) {
            val count = feedPresenter?.getHotBeanList()?.size ?: 0
            for (i in 0 until count) {
                val bean = feedPresenter?.getHotBeanList()?.get(i)
                if (bean?.item_type == 1) {
                    val feedBean = bean.feedBean
                    if (feedBean != null && TextUtils.equals(feedId, feedBean.feed_id) && feedBean.is_liked != likeStatus) {
                        feedBean.changeLikeStatus()
                        adapter?.notifyDataSetChanged()
                        break
                    }
                }
            }
        }
    }

    /**
     * Takes a list index and removes the bean without notifying the adapter.
     */
    override fun removeItemAt(position: Int) {
        feedPresenter?.getHotBeanList()?.apply {
            removeAt(position)
        }
    }

    /**
     * Takes a list index and notifies position+1 so the adapter position accounts for the header.
     */
    private fun removeHotItem(position: Int) {
        feedPresenter?.getHotBeanList()?.apply {
            removeAt(position)
        }
        adapter?.notifyItemRemoved(position + 1)

    }

    override fun initEmptyView(emptyView: View) {}

    /**
     * Binding any feed row hides the no-internet layout, since data is now present.
     */
    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position > 0) {
            if (noInternetLayout?.visibility == View.VISIBLE) {
                noInternetLayout?.visibility = View.GONE
            }
            val hotBean = feedPresenter?.getHotBeanList()?.get(position - 1)
            if (hotBean != null) {
                when (holder) {
                    is SquareFeedHolder -> {
                        // Positions 1 and 2 are the first two list items; they get single-line
                        // titles when list index 2 is a full-card ad.
                        if (position < 3 && isThirdItemSquareCard()) {
                            holder.singleLineTitle = true
                        } else {
                            holder.singleLineTitle = false
                        }
                    }
                }
                bindItem(holder, hotBean, position - 1)
            }
        } else {
            (holder as SaveShareViewHolder).apply {
                headerView = itemView.findViewById(R.id.saveShareFeedTopTv)
                // The header text is shown only when the list has at least one bean.
                val size = feedPresenter?.getHotBeanList()?.size ?: 0
                if (size > 0) {
                    headerView?.visibility = View.VISIBLE
                } else {
                    headerView?.visibility = View.GONE
                }
            }
        }
    }


    /**
     * True only when the list holds at least three beans and the one at index 2 uses the
     * mt_feed_card template.
     */
    private fun isThirdItemSquareCard(): Boolean {
        var isSquareCard = false
        feedPresenter?.getHotBeanList()?.size?.let {
            if (it >= 3) {
                val thirdItem: HotBean? = feedPresenter?.getHotBeanList()?.get(2)
                isSquareCard = ("mt_feed_card" == thirdItem?.adsBean?.templateType)
            }
        }
        return isSquareCard
    }


    private fun initExposeHelper() {
        exposeHelper = ListDataExposeHelper.create(lifecycle, recyclerView, object : ListDataExposeHelper.ExposeDataHolder {
            override fun getBeans(): List<ExposableBean>? {
                return feedPresenter?.getHotBeanList()
            }

            override fun getListIndex(position: Int): Int {
                // Subtracts the header offset, so the helper uses the same position-to-index
                // mapping as the adapter.
                return position - getHeaderOffset()
            }
        })

        feedPresenter?.setExposeHelper(exposeHelper)
    }

    private fun initLoadMore() {
        recyclerView?.setLoadMoreListener(object : TaskCallback {
            override fun onLoadMore() {
                // Loads more only when no load is running and the list already has items; an empty
                // list is filled by refreshData instead.
                if (feedPresenter?.isLoading == false && feedPresenter?.getHotBeanList()?.isEmpty() == false) {
                    val traceId = FeedEventReporter.refreshFeedTraceId(this@SaveAndShareFeedFragment.hashCode(), "1.0")
                    feedPresenter?.setTraceId(traceId)
                    feedPresenter?.load()
                }
            }
        })
    }

    private fun initNoInternetViews(view: View) {
        noInternetLayout = view.findViewById(R.id.no_internet_ll)
        reloadButton = view.findViewById(R.id.reload_data_btn)
        reloadButton?.setOnClickListener {
            // Gets its own trace id prefix, distinct from the first load and from load-more.
            val traceId = FeedEventReporter.refreshFeedTraceId(hashCode(), "0.0")
            refreshData(traceId)
        }
    }

    /**
     * position is a list index. Going to settings saves the check time and removes the prompt
     * item; denying only saves the check time and the item stays. The dialog cannot be cancelled,
     * so one of the two buttons must be chosen.
     */
    private fun showLocationPermissionDialog(position: Int) {
        val activity = activity ?: return

        val dialog = SecureAlertDialog(activity)
        dialog.setTitle(R.string.request_permission_title)
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, BaseApplication.getApplication().getString(R.string.request_permission_go_to_setting)) { _, _ ->
            PermissionCompatActivity.openAppSetting(activity)
            feedPresenter?.apply {
                feedPresenter?.saveLocationCheckTime()
                removeHotItem(position)
            }

        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, BaseApplication.getApplication().getString(R.string.request_permission_deny)) { _, _ ->
            feedPresenter?.saveLocationCheckTime()

        }
        dialog.setMessage(BaseApplication.getApplication().getString(R.string.community_hot_notify_location_permission))
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * The loading view is shown after the load starts and hidden again by onDataLoaded or
     * onLoadComplete.
     */
    private fun refreshData(traceId: String) {
        feedPresenter?.setTraceId(traceId)
        feedPresenter?.load()
        loadingView?.visibility = View.VISIBLE
    }

    interface FragmentHostCallback {
        fun onListReady()
        fun onRecyclerReady(recyclerView: RecyclerView)
        fun onHeaderCreated(holder: SaveShareViewHolder)
    }

    /**
     * Holds the fragment through a WeakReference, so results arriving after the fragment is
     * collected are dropped; both callbacks then pass through the activity checks in the fragment.
     */
    class FragmentCallback(fragment: SaveAndShareFeedFragment) : HotFeedPresenter.HotFeedCallback {
        private val fragmentWeakReference = WeakReference<SaveAndShareFeedFragment>(fragment)

        override fun onError(data: ResponseBean?) {
            fragmentWeakReference.get()?.onLoadComplete(data)
        }

        override fun onListLoaded(hotBeanList: List<HotBean>?, startIndex: Boolean, endIndex: Boolean, hasMore: Boolean) {
            fragmentWeakReference.get()?.onDataLoaded(hotBeanList, startIndex, endIndex, hasMore)
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments; everything it needs is set up in its own
         * lifecycle methods.
         */
        @JvmStatic
        @ExportedMethod
        fun newSaveAndShareFeedFragmentInstance(): Fragment {
            return SaveAndShareFeedFragment()
        }
    }
}
