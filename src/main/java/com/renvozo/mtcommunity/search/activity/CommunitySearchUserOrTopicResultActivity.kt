/*
 * Shows a paged list of search results for one keyword. The list is either users or topics, chosen
 * once from the launching intent, and every step on the screen follows that one mode. onCreate
 * reads the mode, keyword and cached results, then builds the views, exposure helpers, listeners
 * and LiveData observers before it starts the search. Pages flow from the view model's LiveData
 * into an observer that updates the adapter, the load-more footer and the placeholder, and
 * schedules exposure reports. EventBus events change follow state in the adapter, and onPause
 * flushes statistics.
 */
package com.renvozo.mtcommunity.search.activity

import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.ExposeTopicBean
import com.renvozo.mtcommunity.common.bean.StatisticsRecommendUserBean
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.util.RecyclerViewExposureHelper
import analytics.exposure.ExposeRecommendUserCache
import analytics.exposure.ExposeTopicCache
import analytics.report.StatisticsManager
import app.ads.download.FollowStateMapper
import app.ads.download.PlaceHolderView
import app.model.CursorState
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import search.SearchResultAdapter
import toast.ToastUtil
import org.greenrobot.eventbus.ThreadMode

/**
 * 搜索关注/話題Activity

 * 相关Bean
 * [UserBean]
 * [TopicBean]
 */
class CommunitySearchUserOrTopicResultActivity : CommunityBaseActivity() {

    private var backButton: ImageButton? = null
    private var titleView: TextView? = null

    private var loadMoreRecyclerView: LoadMoreRecyclerView? = null

    /**
     * Only one of the two exposure helpers is created, the one matching isUserSearch; the other
     * stays null, so the safe calls on it do nothing.
     */
    private var topicExposureHelper: RecyclerViewExposureHelper<TopicBean, BaseBean>? = null
    private var userExposureHelper: RecyclerViewExposureHelper<UserBean, BaseBean>? = null
    private var placeHolderView: PlaceHolderView? = null
    private var viewModel: CommunitySearchUserOrTopicResultActivityViewModel? = null

    private var adapter: SearchResultAdapter? = null
    /**
     * Read from the intent in onCreate with a default of true, so a missing extra gives a user
     * search; it is never changed afterwards.
     */
    private var isUserSearch = false
    /**
     * May be null or empty; the first search runs only when it has text.
     */
    private var keyword: String? = null

    /**
     * Results the caller passed under key_cache_data for the current mode; initView shows them as
     * the first page before any network result arrives.
     */
    private var topicCacheList: ArrayList<TopicBean>? = null
    private var userCacheList: ArrayList<UserBean>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_search_result)
        isUserSearch = intent.getBooleanExtra("key_is_search_user", true)
        keyword = intent.getStringExtra("key_key_word")
        // ViewModelProviders.of(this) scopes the view model to this activity, so it and its
        // LiveData outlive configuration changes.
        viewModel = ViewModelProviders.of(this).get(CommunitySearchUserOrTopicResultActivityViewModel::class.java)
        if (isUserSearch) {
            PageStatisticsObserver.observe(lifecycle, "world_search_user_all") { this }
            // The cached list must be read before initView, because initView hands it straight to
            // the adapter.
            userCacheList = intent.getParcelableArrayListExtra<UserBean>("key_cache_data")
        } else {
            PageStatisticsObserver.observe(lifecycle, "world_search_topic_all") { this }
            topicCacheList = intent.getParcelableArrayListExtra<TopicBean>("key_cache_data")
        }
        // The order matters: initView creates the recycler view and adapter, and
        // initExposureHelper and setListeners use them, the recycler view through !!.
        initView()
        initExposureHelper()
        setListeners()
        observeViewModel()
        // Observers are already attached at this point, so the first page reaches the adapter
        // through the observer.
        if (!TextUtils.isEmpty(keyword)) {
            search(keyword)
        }
        // Registered last and unregistered in onDestroy, so the two @Subscribe handlers run only
        // between those two calls.
        EventBus.getDefault().register(this)
    }

    private fun initView() {
        backButton = findViewById(R.id.btn_back)
        titleView = findViewById(R.id.tv_title)
        titleView?.setText(if (isUserSearch) R.string.community_search_user_title else R.string.community_search_topic_title)

        loadMoreRecyclerView = findViewById(R.id.rv_loadmore)
        loadMoreRecyclerView?.setLayoutManager(LinearLayoutManager(this))
        // The !! throws if the layout has no rv_loadmore view.
        adapter = SearchResultAdapter(loadMoreRecyclerView!!, isUserSearch)
        loadMoreRecyclerView?.setAdapter(adapter)

        if (isUserSearch) {
            // Passes true for the same flag that the observer later takes from
            // resource.isFirstPage(), so cached items count as a first page.
            adapter?.updateUsers(userCacheList, true)
        } else {
            adapter?.updateTopics(topicCacheList, true)
        }

        // State 2 is bound to the no-network text and image; the observer shows it when a request
        // fails while the list is empty.
        if (isUserSearch) {
            placeHolderView = PlaceHolderView.Builder()
                    .setViewStub(findViewById(R.id.vs_place_holder))
                    .putState(2, R.string.community_no_notwork_notify_without_refresh, R.drawable.bg_nonetwork)
                    .build()
        } else {
            placeHolderView = PlaceHolderView.Builder()
                    .setViewStub(findViewById(R.id.vs_place_holder))
                    .putState(2, R.string.community_no_notwork_notify_without_refresh, R.drawable.bg_nonetwork)
                    .build()
        }
    }

    private fun initExposureHelper() {
        if (isUserSearch) {
            // getItems reads the adapter's list, createStatistic builds one
            // StatisticsRecommendUserBean for each item with the target uid and fixed type and
            // from values, and onReport sends the whole batch to recommend_user/expose.
            userExposureHelper = object : RecyclerViewExposureHelper<UserBean, BaseBean>(loadMoreRecyclerView!!) {
                override fun getItem(position: Int): UserBean? {
                    return null
                }

                override fun onReport(baseBeans: List<BaseBean>) {
                    StatisticsManager.getInstance().reportBatch("recommend_user/expose", baseBeans)
                }

                override fun getItems(): List<UserBean>? {
                    // Reads the adapter's current list on every call, so rows added by later pages
                    // are covered without setting anything up again.
                    return adapter?.users as List<UserBean>?
                }

                override fun createStatistic(position: Int, data: UserBean): BaseBean? {
                    val statisticsRecommendUserBean = StatisticsRecommendUserBean()
                    statisticsRecommendUserBean.setTarget_uid(data.getUid())
                    statisticsRecommendUserBean.setType(0)
                    statisticsRecommendUserBean.setFrom(11)
                    return statisticsRecommendUserBean
                }
            }
        } else {
            topicExposureHelper = object : RecyclerViewExposureHelper<TopicBean, BaseBean>(loadMoreRecyclerView!!) {
                override fun getItem(position: Int): TopicBean? {
                    return null
                }

                override fun onReport(baseBeans: List<BaseBean>) {
                    StatisticsManager.getInstance().reportBatch("topic/expose", baseBeans)
                }

                override fun getItems(): List<TopicBean>? {
                    return adapter?.topics as List<TopicBean>?
                }

                override fun createStatistic(position: Int, topicBean: TopicBean): BaseBean? {
                    // Besides returning a bean, each exposed topic is also added to
                    // ExposeTopicCache with an spm built from relative_topic and its position;
                    // onPause clears this cache.
                    ExposeTopicCache.addTopic(ExposeTopicBean(topicBean.getTopic_name(), PageTracker.getInstance().getSpm("relative_topic", Integer.toString(position)),
                            topicBean.getTopic_id().toString()))
                    return StatisticsTopicBean(topicBean.getTopic_name(),
                            topicBean.getTopic_id().toString(),
                            "8")
                }
            }
        }
    }

    private fun observeViewModel() {
        if (isUserSearch) {
            // A null resource is ignored. On ERROR or NONET, a message is toasted if there is one
            // and the footer shows an error. On SUCCESS, an empty first page shows placeholder
            // state 1, any non-empty page hides the placeholder and schedules exposure, and
            // isFirstPage is passed to the adapter. For example, an empty last first page marks
            // the footer as no-more, shows state 1 and gives the adapter an empty list.
            viewModel?.getUserResults()?.observe(this, Observer { resource ->
                if (resource == null) {
                    return@Observer
                }
                when (resource.status) {
                    Resource.Status.ERROR, Resource.Status.NONET -> {
                        if (!TextUtils.isEmpty(resource.message)) {
                            ToastUtil.showShortToast(resource.message)
                        }
                        // If a later page fails, the rows already shown stay and the placeholder
                        // stays hidden; if adapter is null, null == 0 is false, so no placeholder
                        // is shown.
                        if (adapter?.getItemCount() == 0) {
                            placeHolderView?.showState(2)
                        }
                        loadMoreRecyclerView?.showLoadMoreError()
                    }
                    Resource.Status.SUCCESS -> {
                        if (resource.isLastPage()) {
                            loadMoreRecyclerView?.markNoMore()
                        } else {
                            loadMoreRecyclerView?.showLoadMoreError()
                        }
                        if (resource.isFirstPage()) {
                            if (resource.data == null || resource.data!!.isEmpty()) {
                                placeHolderView?.showState(1)
                            }
                        }
                        if (resource.data != null && !resource.data!!.isEmpty()) {
                            placeHolderView?.hide()
                            userExposureHelper?.scheduleReport()
                        }
                        adapter?.updateUsers(resource.data, resource.isFirstPage())
                    }
                    else -> {}
                }
            })
        } else {
            // Handles topic results exactly as the user branch above, but updates topics and
            // reports through the topic exposure helper.
            viewModel?.getTopicResults()?.observe(this, Observer { resource ->
                if (resource == null) {
                    return@Observer
                }
                when (resource.status) {
                    Resource.Status.ERROR, Resource.Status.NONET -> {
                        if (!TextUtils.isEmpty(resource.message))
                            ToastUtil.showShortToast(resource.message)
                        if (adapter?.getItemCount() == 0) {
                            placeHolderView?.showState(2)
                        }
                        loadMoreRecyclerView?.showLoadMoreError()
                    }
                    Resource.Status.SUCCESS -> {
                        if (resource.isLastPage()) {
                            loadMoreRecyclerView?.markNoMore()
                        } else {
                            loadMoreRecyclerView?.showLoadMoreError()
                        }
                        if (resource.isFirstPage()) {
                            if (resource.data == null || resource.data!!.isEmpty()) {
                                placeHolderView?.showState(1)
                            }
                        }
                        if (resource.data != null && !resource.data!!.isEmpty()) {
                            placeHolderView?.hide()
                            topicExposureHelper?.scheduleReport()
                        }
                        adapter?.updateTopics(resource.data, resource.isFirstPage())
                    }
                    else -> {}
                }
            })
        }
    }

    /**
     * On load-more the keyword is null, so setKeyword is skipped and the adapter keeps the keyword
     * from the first search, while the loader receives null.
     */
    private fun search(keyword: String?) {
        if (!TextUtils.isEmpty(keyword)) {
            adapter?.setKeyword(keyword!!)
        }
        if (isUserSearch) {
            viewModel?.loadUsers(keyword)
        } else {
            viewModel?.loadTopics(keyword)
        }
    }

    private fun setListeners() {
        // Each load-more refreshes the feed trace id for this activity's hashCode, then asks for
        // the next page through search(null).
        loadMoreRecyclerView?.setLoadMoreListener {
            FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
            search(null)
        }
        backButton?.setOnClickListener { finish() }
        if (isUserSearch) {
            // Position is zero-based, so the list segment is one-based: the third row, position 2,
            // is recorded as "3". The click event is sent before the user page is opened.
            adapter?.setOnUserClickListener { bean, position ->
                PageTracker.getInstance().setOutSegments("list", (position + 1).toString())
                val jsonObject = JsonObject()
                jsonObject.addProperty("target_uid", bean.getUid())
                jsonObject.addProperty("from", 11)
                jsonObject.addProperty("type", 0)
                jsonObject.addProperty("click_type", 1)
                StatisticsManager.getInstance().onEvent("recommend_user/click", jsonObject)
                UserHelper.startUserMainActivity(this@CommunitySearchUserOrTopicResultActivity, bean.getUid())
            }
        } else {
            // Records the same one-based list segment, sends the click through both
            // StatisticsTopicBean and FeedEventReporter, then opens the topic page by name.
            adapter?.setOnTopicClickListener { bean, position ->
                PageTracker.getInstance().setOutSegments("list", (position + 1).toString())
                StatisticsTopicBean.statisticClickTopic(bean.getTopic_name(),
                        bean.getTopic_id().toString(),
                        "8")
                FeedEventReporter.reportTopicClick(bean.getTopic_name(),
                        bean.getTopic_id().toString(),
                        "list",
                        (position + 1).toString())
                startActivity(CommunityTopicsActivity.createTopicIntent(this@CommunitySearchUserOrTopicResultActivity, bean.getTopic_name()))
            }
        }
    }

    /**
     * Returns early when hasMore is false; otherwise it passes the event's timestamp to
     * adapter.updateFollowState.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBlackListEvent(blackCursorStateChangected: CursorState) {
        if (!blackCursorStateChangected.hasMore) {
            return
        }
        adapter?.updateFollowState(blackCursorStateChangected.timestamp)
    }

    /**
     * Handles only eventType 4 with a non-null followBean; need_show_state!! throws if that field
     * is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFeedEvent(feedEvent: FeedEvent) {
        if (feedEvent.eventType == 4) {
            feedEvent.followBean ?: return
            adapter?.apply {
                applyFanCountChange(
                        feedEvent.followBean!!.other_uid,
                        FollowStateMapper.mapFollowAction(feedEvent.followBean!!),
                        FollowStateMapper.toFriendshipStatus(feedEvent.followBean!!.need_show_state!!)
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Clears only the exposure cache for the current mode, then flushes StatisticsManager each
     * time the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        if (!isUserSearch) {
            ExposeTopicCache.clear()
        } else {
            ExposeRecommendUserCache.clear()
        }
        StatisticsManager.getInstance().flush()

    }

    companion object

}
