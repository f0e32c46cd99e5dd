/*
 * Shows the user results of a search in a load-more list, fed by the host's shared view model, and
 * reports which users were exposed on screen. The host must be set through setSearchHost before
 * the view is created: the view model is read through it, and every call on the view model is
 * skipped while it is null. onViewCreated builds the list, the placeholder and the exposure
 * helper, then observes the view model's user results. refreshSearch and onLoadMore start
 * searches, and each result updates the placeholder, the list footer and the adapter. The result
 * handler and the resume, pause and hidden callbacks pair startReport and scheduleReport calls on
 * the exposure helper.
 */
package com.renvozo.mtcommunity.search.fragment

import analytics.report.StatisticsManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.meitupic.meltenor.data.Resource
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.ExposeInfo
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import app.model.CursorState
import feedback.ProgressFragment

import app.ads.download.FollowStateMapper
import app.ads.download.PlaceHolderView
import app.recycler2.TaskCallback
import logging.identityHash
import logging.logFragment
import search.SearchResultAdapter
import toast.ToastUtil

class SearchUserFragment : ProgressFragment(), TaskCallback {

    companion object {
        fun newInstance(): SearchUserFragment {
            return SearchUserFragment()
        }
    }

    /**
     * Created in setupRecyclerView, so it is null before onViewCreated, and every use of it is
     * null-safe.
     */
    private var adapter: SearchResultAdapter? = null
    private var placeHolderHelper: PlaceHolderView? = null
    private var searchHost: SearchFragmentHost? = null
    private var exposeHelper: ListDataExposeHelper? = null

    /**
     * Running position given to each user's expose info, starting at 1. It is reset to 0 only when
     * a first page arrives.
     */
    private var relativePos = 0
    /**
     * Set by refreshSearch before each request and copied into the expose info of every user in
     * later results.
     */
    private var traceId: String? = null
    private var refreshNum = 0
    /**
     * Read through the host on every access rather than stored, so it is null while no host is
     * set.
     */
    private val searchViewModel: SearchViewModel?
        get() = searchHost?.getViewModel()

      /**
       * The adapter must exist before the exposure holder can return beans. The observer is
       * registered last, so any result it handles finds the list, the placeholder and the exposure
       * helper already built.
       */
      override  fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
          val builder = PlaceHolderView.Builder()
        val commViewStub: ViewStub = requireView().findViewById(R.id.communitySearchUserPlaceHolder)
        placeHolderHelper = builder
                .setViewStub(commViewStub)
                .addNoNetworkState()
                .addSearchEmptyState()
                .build()
        placeHolderHelper?.bottomMargin = SearchAggregationFragment.getTopOffset()
        // The holder gives the helper the adapter's current users as exposable beans. List indexes
        // are passed through unchanged, and the page name matches the source and segment used
        // elsewhere here.
        exposeHelper = ListDataExposeHelper.create(null,requireView().findViewById<LoadMoreRecyclerView>(R.id.communitySearchUserRcv),
                object : ListDataExposeHelper.ExposeDataHolder {
                    override fun getBeans(): List<ExposableBean>? {
                        // Reads the adapter's list on each call, so the helper sees users added
                        // later. It returns null while the adapter is null.
                        return adapter?.users as List<ExposableBean>?
                    }

                    override fun getListIndex(index: Int): Int {
                        return index
                    }
                    override fun getPageName(): String {
                        return "relative_user"
                    }
                })

        setupObserve()
        logFragment("SearchUserFragment", "onViewCreated ${this.identityHash()}")
    }

    private fun setupObserve() {
        logFragment("SearchUserFragment", "setupObserve ${searchViewModel?.run { identityHash() }}")

        // Bound to the view's lifecycle owner, so the observer goes away with the view and is
        // registered again for a new view. Null results, and statuses other than error, no-network
        // and success, are ignored.
        searchViewModel?.getUsers()?.observe(viewLifecycleOwner, Observer<Resource<List<UserBean>>?> { result ->
            if (result != null) {
                when (result.status) {
                    Resource.Status.ERROR,
                    Resource.Status.NONET -> {
                        // Both failure statuses tell the host loading finished and toast any
                        // message. Placeholder state 2 is shown only when the adapter has no rows,
                        // so a failed later page keeps the rows already shown.
                        searchHost?.let { host ->
                            host.onListLoadFinished(this@SearchUserFragment)
                        }
                        if (!TextUtils.isEmpty(result.message)) {
                            ToastUtil.showShortToast(result.message)
                        }
                        if (adapter?.itemCount == 0) {
                            placeHolderHelper?.showState(2)
                        }

                        view?.findViewById<LoadMoreRecyclerView>(R.id.communitySearchUserRcv)?.showLoadMoreError()
                    }
                    Resource.Status.SUCCESS -> {
                        // The keyword is read from the view model at result time, so exposure
                        // reports carry the keyword of the search that produced these users.
                        exposeHelper?.putExtraParam("keyword", searchViewModel?.keyword)

                        searchHost?.let { host ->
                            host.onListLoadFinished(this@SearchUserFragment)
                        }
                        if (result.isNoMore()) {
                            view?.findViewById<LoadMoreRecyclerView>(R.id.communitySearchUserRcv)?.markNoMore()
                        } else {
                            view?.findViewById<LoadMoreRecyclerView>(R.id.communitySearchUserRcv)?.showLoadMoreError()
                        }
                        // An empty or null first page shows placeholder state 1. Any non-empty
                        // page hides the placeholder, whether it is the first page or a later one.
                        if (result.isFirstPage()) {
                            if (result.data == null || result.data!!.isEmpty()) {
                                placeHolderHelper?.showState(1)
                            }
                        }
                        if (result.data?.isNotEmpty() == true) {
                            placeHolderHelper?.hide()
                        }

                        // On a first page, startReport runs before the adapter receives the new
                        // users, and the position counter restarts so the new users are numbered
                        // from 1.
                        if (result.isFirstPage()) {
                            exposeHelper?.startReport()
                            relativePos = 0
                            logFragment("SearchUserFragment", "user_exposure_new Search SPM firstPage Before isVisible=%s", isVisible)
                        }

                        // Fetched once per result and shared by every user in it. Like the trace
                        // id in refreshSearch, it is keyed by this fragment's hashCode.
                        refreshNum = FeedEventReporter.getRefreshNumber(hashCode())
                        (result.data as List<UserBean>?)?.forEach { u ->
                            val amImpl: ExposeInfo = u.exposeInfo
                            // relativePos is reset only on a first page, so positions keep
                            // counting across pages. For example, a first page of 20 users gets
                            // 1..20 and the next page starts at 21.
                            relativePos++
                            amImpl.mRelativePos = relativePos
                            amImpl.mTraceID = traceId
                            amImpl.mRefreshNum = refreshNum
                            amImpl.currentSegC = "relative_user"
                        }

                        // Expose info is filled before the adapter gets the users, so rows bound
                        // from this update already carry position, trace id and segment. The
                        // first-page flag is passed through to the adapter.
                        adapter?.updateUsers(result.data, result.isFirstPage())

                        // Runs after the adapter holds the new first page, pairing with the
                        // startReport call made before the update.
                        if (result.isFirstPage()) {
                            exposeHelper?.scheduleReport()
                            logFragment("SearchUserFragment", "user_exposure_new Search SPM firstPage After isVisible=%s", isVisible)
                        }
                    }
                    else -> {
                    }
                }
            }
        })

    }

    private fun setupRecyclerView() {
        // Needs the created view, so it can only run from onViewCreated or later.
        var rcv = requireView().findViewById<LoadMoreRecyclerView>(R.id.communitySearchUserRcv)
        rcv.run {
            layoutManager = LinearLayoutManager(context)
            this@SearchUserFragment.adapter = SearchResultAdapter(rcv, true).apply {

                setSource("relative_user")
                // On a click, the 1-based row position is recorded as the outgoing segment, for
                // example position 0 becomes "1". A click event with the target uid follows, then
                // that user's page opens. Nothing happens when activitySafely is null.
                setOnUserClickListener { bean, position ->
                    activitySafely?.apply {
                        PageTracker.getInstance().setOutSegments("relative_user", (position + 1).toString())
                        val json = JsonObject()
                        json.addProperty("target_uid", bean.uid)
                        json.addProperty("from", 11)
                        json.addProperty("type", 0)
                        json.addProperty("click_type", 1)
                        StatisticsManager.getInstance().onEvent("recommend_user/click", json)

                        UserHelper.startUserMainActivity(this, bean.uid)
                    }
                }
            }

            // The keyword is applied only if the view model already holds a non-empty one.
            val keyword = searchViewModel?.keyword
            if (!keyword.isNullOrEmpty()) {
                this@SearchUserFragment.adapter?.setKeyword(keyword)
            }
            setAdapter(this@SearchUserFragment.adapter)
            // The fragment itself listens for load-more, which leads to onLoadMore.
            setLoadMoreListener(this@SearchUserFragment)
        }

    }

    override fun onLoadMore() {
        // The null key leaves the adapter keyword and the exposure keyword unchanged, and
        // searchUsers receives null.
        refreshSearch("1.0", null)
    }

    /**
     * Every call makes a new trace id before the request, so the users in the next result carry
     * it. Only a non-empty key updates the adapter and the exposure keyword. The key goes to
     * searchUsers as given, and nothing is requested without a view model.
     */
    fun refreshSearch(refreshType: String, key: String?) {
        val viewModel = searchViewModel
        logFragment("SearchUserFragment", "search viewModel=${viewModel?.identityHash()} key=$key refreshType=${refreshType}")
        traceId = FeedEventReporter.refreshFeedTraceIdWithSegs(hashCode(), refreshType, "relative_user", "0")
        if (!key.isNullOrEmpty()) {
            adapter?.setKeyword(key)
            exposeHelper?.putExtraParam("keyword", key)
        }
        viewModel?.searchUsers(key)
    }

    fun onFragmentIndexChanged(byUserToggle: Boolean, index: Int) {
        logFragment("SearchUserFragment", "user_exposure_new Search SPM onCurrentFragmentIndexChanged byUser=%s index=%s isVisible=%s", byUserToggle, index, isVisible)

        // Only a user toggle, while this fragment is visible and the new index is not 2, calls
        // startReport.
        if (byUserToggle && isVisible && index != 2) {
            exposeHelper?.startReport()
        }
    }

    fun resetAdapter() {
        adapter?.clear()
    }

    fun setSearchHost(host: SearchFragmentHost?) {
        searchHost = host
    }

    fun onBlackListEvent(blik: CursorState) {
        // Does nothing unless hasMore is true. Otherwise the adapter removes the user matched by
        // the timestamp.
        if (!blik.hasMore) {
            return
        }

        adapter?.removeUser(blik.timestamp)
    }

    fun onFeedEvent(event: FeedEvent) {
        // Acts only on event type 4. A null follow bean or a null state to show ends the call. The
        // adapter gets the other user's uid plus the action and friendship status mapped from the
        // bean.
        if (event.eventType == 4) {
            val followBean = event.followBean ?: return
            val needShowState: FollowView.FollowState = followBean.need_show_state ?: return
            adapter?.applyFanCountChange(
                    followBean.other_uid,
                    FollowStateMapper.mapFollowAction(followBean),
                    FollowStateMapper.toFriendshipStatus(needShowState)
            )

        }
    }

    override fun onResume() {
        super.onResume()
        logFragment("SearchUserFragment", "user_exposure_new Search SPM onResume isVisible=%s", isVisible)

        // Resume schedules a report and pause starts one, each only while the fragment is visible.
        if (isVisible) {
            exposeHelper?.scheduleReport()
        }
    }

    override fun onPause() {
        super.onPause()
        logFragment("SearchUserFragment", "user_exposure_new Search SPM pauseVideo isVisible=%s", isVisible)

        if (isVisible) {
            exposeHelper?.startReport()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        logFragment("SearchUserFragment", "user_exposure_new Search SPM onHiddenChanged hidden=%s", hidden)

        // Hiding calls startReport and showing calls scheduleReport, the same pairing as pause and
        // resume.
        if (hidden) {
            exposeHelper?.startReport()
        } else {
            exposeHelper?.scheduleReport()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logFragment("SearchUserFragment", "onCreateView ${this.identityHash()}")
        // Inflated without attaching to the container. Every view looked up in onViewCreated and
        // in the result handler comes from this layout.
        return inflater.inflate(R.layout.community_search_user_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        logFragment("SearchUserFragment", "onDestroyView ${this.identityHash()}")
    }
}
