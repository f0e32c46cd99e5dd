/*
 * Shows topic search results in a load-more RecyclerView, fed by the view model that the search
 * host supplies. The host must be set through setSearchHost before the view is created, because
 * observing, keyword reads and refreshes all reach the view model through it and silently do
 * nothing while it is null. refreshTopics renews the trace id and writes the keyword into the view
 * model. Each Resource emitted by the topics LiveData then passes through handleResource, which
 * updates the footer and placeholder, stamps exposure data onto every topic and hands the list to
 * the adapter. ListDataExposeHelper reporting is switched between startReport and scheduleReport
 * by page loads, visibility and lifecycle. Topic taps are reported and open the topic screen.
 */
package com.renvozo.mtcommunity.search.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads.download.PlaceHolderView
import logging.identityHash
import logging.logFragment
import app.recycler2.TaskCallback
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.StatisticsTopicBean
import com.renvozo.mtcommunity.common.bean.TopicBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import feedback.ProgressFragment
import kotlinx.android.synthetic.main.community_search_topic_fragment.*
import search.SearchResultAdapter
import toast.ToastUtil
import display.DensityUtils

class SearchTopicFragment : ProgressFragment(), TaskCallback {

    companion object {
        fun newInstance(): SearchTopicFragment = SearchTopicFragment()
    }

    /**
     * Stays null until setupRecyclerView finds the RecyclerView, so every use is null-safe.
     */
    private var topicAdapter: SearchResultAdapter? = null

    private var placeHolderHelper: PlaceHolderView? = null
    /**
     * Injected by the host; it is the only route to the view model.
     */
    private var searchHost: SearchFragmentHost? = null
    private var exposeHelper: ListDataExposeHelper? = null
    /**
     * Running 1-based exposure position, shared across pages of one result set.
     */
    private var exposeIndex: Int = 0
    /**
     * Set by refreshTopics and stamped on every topic loaded afterwards; it stays null until the
     * first refresh.
     */
    private var traceId: String? = null
    /**
     * Read on each successful load, using the same hashCode key that refreshTopics passes when it
     * renews the trace id.
     */
    private var refreshNum: Int = 0

    private fun getViewModel(): SearchViewModel? {
        return searchHost?.getViewModel()
    }

    private fun observeViewModel() {
        logFragment("SearchTopicFragment", "setupObserve ${getViewModel()?.identityHash()}")
        // Bound to viewLifecycleOwner so the observer goes away with the view. If no host or view
        // model exists yet, nothing is observed for this view.
        getViewModel()?.getTopics()?.observe(viewLifecycleOwner, Observer { resource -> handleResource(resource) })
    }

    /**
     * A null resource is ignored. SUCCESS and ERROR/NONET both tell the host that loading
     * finished, and any other status does nothing.
     */
    private fun handleResource(listResource: Resource<List<TopicBean>>?) {
        listResource?.let {
            when (it.status) {
                Resource.Status.SUCCESS -> {
                    exposeHelper?.putExtraParam(
                        "keyword",
                        getViewModel()?.keyword
                    )
                    searchHost?.onListLoadFinished(this)
                    val recyclerView = communitySearchTopicRcv
                    if (it.isLastPage) {
                        recyclerView?.markNoMore()
                    } else {
                        recyclerView?.showLoadMoreError()
                    }

                    // Placeholder state 1 is shown only for an empty first page. An empty later
                    // page leaves the placeholder as it is.
                    if (it.isFirstPage) {
                        if (it.data.isNullOrEmpty()) {
                            placeHolderHelper?.showState(1)
                        }
                    }
                    if (!it.data.isNullOrEmpty()) {
                        placeHolderHelper?.hide()
                    }
                    if (it.isFirstPage) {
                        // startReport runs before the counter is reset and the adapter list is
                        // replaced. The matching scheduleReport runs only after updateTopics,
                        // because getBeans reads the adapter's list.
                        exposeHelper?.startReport()
                        exposeIndex = 0
                        logFragment(
                            "SearchTopicFragment",
                            "topic_exposure_new Search SPM firstPage Before isVisible=%s",
                            isVisible
                        )
                    }
                    // The exposure fields are written onto the beans before they reach the
                    // adapter, so the list that the expose helper later reads already carries
                    // them.
                    refreshNum = FeedEventReporter.getRefreshNumber(hashCode())
                    // 曝光上报
                    it.data?.forEach { topic ->
                        val exposeInfo = topic.exposeInfo
                        // exposeIndex is reset only on a first page, so positions keep counting
                        // across pages. Two pages of 10 give 1..10, then 11..20.
                        exposeInfo.mRelativePos = ++exposeIndex
                        exposeInfo.mTraceID = traceId
                        exposeInfo.mRefreshNum = refreshNum
                        exposeInfo.currentSegC = "relative_topic"
                    }
                    // The first-page flag is passed so the adapter can decide whether these topics
                    // start a new list.
                    topicAdapter?.updateTopics(it.data as List<TopicBean>?, it.isFirstPage)
                    if (it.isFirstPage) {
                        exposeHelper?.scheduleReport()
                        logFragment(
                            "SearchTopicFragment",
                            "topic_exposure_new Search SPM firstPage After isVisible=%s",
                            isVisible
                        )
                    }
                }

                Resource.Status.ERROR,
                Resource.Status.NONET -> {
                    searchHost?.onListLoadFinished(this)
                    // An empty message shows no toast.
                    if (!TextUtils.isEmpty(it.message)) {
                        ToastUtil.showShortToast(it.message)
                    }
                    // Placeholder state 2 appears only when nothing is listed. A failed load-more
                    // keeps the results already shown.
                    if (topicAdapter?.itemCount == 0) {
                        placeHolderHelper?.showState(2)
                    }
                    communitySearchTopicRcv?.showLoadMoreError()
                }

                else -> {
                }
            }
        }
    }

    /**
     * Builds the adapter only if the synthetic view lookup finds the RecyclerView. The keyword is
     * copied into the adapter only when the view model already holds a non-empty one at this
     * point.
     */
    private fun setupRecyclerView() {
        communitySearchTopicRcv?.let {
            it.layoutManager = LinearLayoutManager(it.context)
            topicAdapter =
                SearchResultAdapter(it, false).apply {
                    setFirstTopMargin(DensityUtils.dpToPx(8F))
                    topicPadding = 0
                    setSource("relative_topic")
                }
            topicAdapter?.setOnTopicClickListener { topic: TopicBean, position: Int ->
                onTopicItemClick(
                    topic,
                    position
                )
            }
            val keyword = getViewModel()?.keyword
            if (keyword != null && !TextUtils.isEmpty(keyword)) {
                topicAdapter?.setKeyword(keyword)
            }
            it.adapter = topicAdapter
            // Load-more requests come back to this fragment's onLoadMore.
            it.setLoadMoreListener(this)
        }
    }

    /**
     * Runs only when getActivitySafely returns an activity, so taps after detaching do nothing.
     */
    private fun onTopicItemClick(topic: TopicBean, position: Int) {
        getActivitySafely()?.apply {
            PageTracker.getInstance()
                .setOutSegments("relative_topic", "${position + 1}")
            StatisticsTopicBean.statisticClickTopic(
                topic.topic_name,
                topic.topic_id.toString(),
                "8"
            )
            FeedEventReporter.reportTopicClick(
                topic.topic_name,
                topic.topic_id.toString(),
                "relative_topic",
                (position + 1).toString()
            )
            startActivity(
                CommunityTopicsActivity.createTopicIntent(
                    this,
                    topic.topic_name
                )
            )
        }
    }

    /**
     * Passes a null key, so the adapter and expose helper keep their keyword, while the view model
     * keyword is set to null by refreshTopics.
     */
    override fun onLoadMore() {
        refreshTopics("1.0", null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
        // The placeholder inflates from the view stub. Its bottom margin is taken from
        // SearchAggregationFragment.getTopOffset().
        placeHolderHelper = PlaceHolderView.Builder()
            .setViewStub(communitySearchTopicPlaceHolder)
            .addNoNetworkState()
            .addSearchEmptyState()
            .build()
            .apply {
                bottomMargin = SearchAggregationFragment.getTopOffset()
            }
        // The data holder reads the adapter's topics each time it is asked, so it always sees the
        // current list, or null before the adapter exists.
        exposeHelper = ListDataExposeHelper.create(
            null, communitySearchTopicRcv,
            object : ListDataExposeHelper.ExposeDataHolder {
                override fun getBeans(): List<ExposableBean?>? {
                    return topicAdapter?.topics
                }

                override fun getPageName(): String {
                    return "relative_topic"
                }

                // List index equals the adapter index, with no header offset applied.
                override fun getListIndex(index: Int): Int {
                    return index
                }
            }
        )
        // Observing comes last so that any delivered value finds the adapter, placeholder and
        // expose helper already built.
        observeViewModel()
        logFragment("SearchTopicFragment", "onViewCreated ${identityHash()}")
    }

    fun onFragmentIndexChanged(byUser: Boolean, currentFragment: Int) {
        logFragment(
            "SearchTopicFragment",
            "topic_exposure_new Search SPM onCurrentFragmentIndexChanged byUser=%s index=%s isVisible=%s",
            byUser,
            currentFragment,
            isVisible
        )
        // startReport is triggered only for a user-driven switch while this fragment is visible
        // and the new index is not 1.
        if (byUser && isVisible && currentFragment != 1) {
            exposeHelper?.startReport()
        }
    }

    /**
     * Only delegates to the adapter's clear.
     */
    fun pauseAdapterPlayback() {
        topicAdapter?.clear()
    }

    /**
     * The trace id is renewed under this fragment's hashCode and later stamped on loaded topics.
     */
    fun refreshTopics(refreshType: String, key: String?) {
        logFragment("SearchTopicFragment", "search viewModel=${getViewModel()?.identityHash()} key=${key} refreshType=${refreshType}")
        traceId =
            FeedEventReporter.refreshFeedTraceIdWithSegs(
                this.hashCode(),
                refreshType,
                "relative_topic",
                "0"
            )
        // The adapter and expose helper take only a non-empty key.
        if (!key.isNullOrEmpty()) {
            topicAdapter?.setKeyword(key)
            exposeHelper?.putExtraParam("keyword", key)
        }
        // The view model keyword is assigned unconditionally, so a null or empty key replaces it
        // too.
        getViewModel()?.keyword = key
    }

    /**
     * Must be called before onViewCreated for observation to start.
     */
    fun setSearchHost(searchHost: SearchFragmentHost?) {
        this.searchHost = searchHost
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        logFragment("SearchTopicFragment", "onCreateView ${identityHash()}")
        return inflater.inflate(
            R.layout.community_search_topic_fragment,
            container,
            false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        logFragment("SearchTopicFragment", "onDestroyView ${identityHash()}")
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        logFragment("SearchTopicFragment", "topic_exposure_new Search SPM onHiddenChanged hidden=%s", hidden)
        // Hiding calls startReport and showing calls scheduleReport, the same pairing used by
        // onPause and onResume.
        if (hidden) {
            exposeHelper?.startReport()
        } else {
            exposeHelper?.scheduleReport()
        }
    }

    override fun onPause() {
        super.onPause()
        logFragment("SearchTopicFragment", "topic_exposure_new Search SPM pauseVideo isVisible=%s", isVisible)
        // Only a visible fragment calls startReport on pause, so a hidden one does not report
        // again.
        if (isVisible) {
            exposeHelper?.startReport()
        }
    }

    override fun onResume() {
        super.onResume()
        logFragment("SearchTopicFragment", "topic_exposure_new Search SPM onResume isVisible=%s", isVisible)
        // scheduleReport runs only when the fragment is visible on resume.
        if (isVisible) {
            exposeHelper?.scheduleReport()
        }
    }
}
