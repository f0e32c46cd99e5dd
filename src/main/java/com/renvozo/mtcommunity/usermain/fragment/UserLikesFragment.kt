/*
 * Shows a user's liked feeds as a three-column image grid with paging, empty and error
 * placeholders, and exposure reporting. UserLikesViewModel owns the feed repository, and this
 * fragment observes its responseLiveData and pagerLiveData. Those values are routed to
 * handleResponse and handlePagerData, which fill the adapter and switch between the placeholder
 * and the content. The first onResume after the view is built starts a full refresh, reaching the
 * end of the grid calls onLoadMore, and tapping a cell opens ImageDetailActivity over the same
 * repository. The repository calls onPageChanged back to scroll the grid to an index, and
 * lifecycle and visibility changes drive the exposure helper.
 */
package com.renvozo.mtcommunity.usermain.fragment

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.PagerRespBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import app.ads.download.PlaceHolderView
import app.recycler2.TaskCallback
import clickutil.RapidActionGuard
import feed.timeline.findLastVisibleIndex
import feedback.ProgressFragment
import toast.ToastUtil
import display.DensityUtils

/**
 * 喜欢列表Fragment
 */
class UserLikesFragment : ProgressFragment(), TaskCallback, FeedPresenter.PageChangeCallback {

    companion object {
        /**
         * Builds the fragment with the user id stored in its arguments under the "user_id" key.
         */
        fun newInstance(userId: Long): UserLikesFragment {
            val userLikesFragment = UserLikesFragment()
            val bundle = Bundle()
            bundle.putLong("user_id", userId)
            userLikesFragment.arguments = bundle
            return userLikesFragment
        }
    }

    /**
     * One instance outlives view recreation; onDestroyView removes this same instance from the
     * list that onViewCreated added it to.
     */
    private val itemDecoration = GridSpacingItemDecoration()
    private val adapter = UserLikesAdapter()
    private var stateViewHelper: PlaceHolderView? = null
    private var viewModel: UserLikesViewModel? = null
    private var subPageListener: UserMainSubPageListener? = null

    /**
     * Set to true each time the view is created and cleared by onResume once it starts a refresh,
     * so the refresh runs once per view creation rather than on every resume.
     */
    private var needRefresh = false

    private var exposeHelper: ListDataExposeHelper? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.community_fragment_user_likes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a host activity the method stops here, leaving viewModel null and the list
        // unbound; every later use of viewModel is null-safe.
        val activity = activitySafely ?: return
        viewModel = ViewModelProviders.of(this).get(UserLikesViewModel::class.java)
        initStateView(view)
        requireView().findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView).apply {
            triggerLoadMoreOnBind = false
            layoutManager = GridLayoutManager(activity, 3)
            addItemDecoration(itemDecoration)
            adapter = this@UserLikesFragment.adapter.apply {
                // Taps flagged by RapidActionGuard.isRapidTap() are dropped, and positions with no
                // item are ignored before the detail screen opens.
                setOnItemClickListener { adapter, view, position ->
                    if (RapidActionGuard.isRapidTap()) {
                        return@setOnItemClickListener
                    }
                    val bean = getItem(position)
                    bean ?: return@setOnItemClickListener
                    openImageDetail(position, bean)
                }
            }
            setLoadMoreListener(this@UserLikesFragment)
        }
        viewModel?.run {
            responseLiveData.observe(viewLifecycleOwner) {
                handleResponse(it)
            }
            pagerLiveData.observe(viewLifecycleOwner) {
                handlePagerData(it)
            }
        }
        // Registering here lets the repository call onPageChanged on this fragment.
        viewModel?.feedRepository?.let {
            it.setPageListener(this@UserLikesFragment)
        }
        initExposeHelper()
        needRefresh = true
    }

    private fun initExposeHelper() {
        val listView = requireView().findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView)
        // Beans are read from the repository rather than the adapter. Each call to getBeans tags
        // every bean's segC as "liked", and getListIndex passes the index through unchanged, so
        // bean i is treated as list position i.
        exposeHelper = ListDataExposeHelper.create(null, listView, object : ListDataExposeHelper.ExposeDataHolder {
            override fun getBeans(): MutableList<out ExposableBean>? {
                val feedRepository = viewModel?.feedRepository ?: return null
                return (feedRepository.dataList)?.apply {
                    forEach {
                        it.segC = "liked"
                    }
                }
            }

            override fun getListIndex(beanIndex: Int): Int {
                return beanIndex
            }
        })
        viewModel?.feedRepository?.setExposeHelper(exposeHelper)
    }

    private fun getUserMainFragment() = parentFragment as? UserMainFragment

    private fun openImageDetail(position: Int, feedBean: FeedBean) {
        val activity = getHostActivity() ?: return
        val realPosition = position
        val feedRepository = viewModel?.feedRepository ?: return
        // Tracking positions are one-based: the third cell, position 2, is reported as "3".
        PageTracker.getInstance().setOutSegments("liked", (position + 1).toString())
        ImageDetailActivity.startDetailActivityWithTransition(activity, 43, view, false, 0,
                realPosition, feedRepository, 4, "")
        CommunityStaticsticsHelper.reportFeedClick(feedBean, position)
        FeedEventReporter.reportThumbnailClick(feedBean, "liked", (position + 1).toString())
    }

    private fun initStateView(view: View) {
        // The empty state, key 1, uses a different icon when the parent reports isSelfUser.
        // Without a UserMainFragment parent, the other icon is used.
        val userMainFragment = parentFragment as UserMainFragment?
        stateViewHelper = PlaceHolderView.Builder()
            .setViewStub(requireView().findViewById(R.id.userLikesPlaceHolder))
            .addNoNetworkState()
            .apply {
                if (userMainFragment != null && userMainFragment.isSelfUser) {
                    putState(1, R.string.meitu_community_user_likes_empty_tips, R.drawable.community_icon_empty_user_feed_self)
                } else {
                    putState(1, R.string.meitu_community_user_likes_empty_tips, R.drawable.community_icon_music_page_no_feed)
                }
            }
            .build()
    }

    override fun onResume() {
        super.onResume()
        // The trace id is given to the repository before refreshFeed runs.
        if (needRefresh) {
            val traceId = FeedEventReporter.refreshFeedTraceIdWithSegs(hashCode(), "3.0",
                    "liked", "0")
            viewModel?.setTraceId(traceId)
            viewModel?.refreshFeed()
            needRefresh = false
        }
        // Exposure is scheduled only while the fragment is visible; onPause and onHiddenChanged
        // make the matching startReport calls.
        if (isVisible) {
            exposeHelper?.scheduleReport()
        }
    }

    override fun onPause() {
        super.onPause()
        if (isVisible) {
            exposeHelper?.startReport()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            exposeHelper?.startReport()
        } else {
            exposeHelper?.scheduleReport()
        }
    }

    fun onStateChanged(active: Boolean, state: Int) {
        if (active && isVisible && state != 2) {
            exposeHelper?.startReport()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireView().findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView).removeItemDecoration(itemDecoration)
    }

    override fun onPageChanged(index: Int) {
        requireView().findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView).apply {
            // If the target index lies past the last visible cell, the parent's app bar is
            // collapsed. The scroll itself is skipped for indices the adapter rejects.
            if (index > findLastVisibleIndex()) {
                getUserMainFragment()?.setAppBarExpanded(false)
            }
            if (this@UserLikesFragment.adapter.isValidPosition(index)) {
                this@UserLikesFragment.view?.findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView)?.layoutManager?.scrollToPosition(index)
            }
        }
    }

    override fun onLoadMore() {
        val traceId = FeedEventReporter.refreshFeedTraceIdWithSegs(hashCode(), "1.0",
                "liked", "0")

        viewModel?.setTraceId(traceId)
        // Halts any non-touch (fling) nested scroll before the next page is requested.
        view?.findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView)?.stopNestedScroll(ViewCompat.TYPE_NON_TOUCH)
        viewModel?.loadMore()
    }

    private fun handleResponse(response: ResponseBean) {
        subPageListener?.onSubPageFailed(this)
        // isDataEmpty reflects the adapter before this response is applied. With no items,
        // error_code 0 shows the error placeholder (state 2) and any other code shows the empty
        // one (state 1). With items already shown, the content stays visible.
        val isDataEmpty = adapter.getItemCount() == 0
        if (response.error_code == 0L && isDataEmpty) {
            showError()
        } else if (isDataEmpty) {
            showEmpty()
        } else {
            showContent()
        }
        // A response with error code 3040030 marks the list as having no more pages. Any other
        // code resets the load-more footer's loading state.
        if (response.error_code == 3040030L) {
            requireView().findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView).markNoMore()
        } else {
            requireView().findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView).resetLoadingState()
        }
        // Any non-empty server message is shown as a short toast, whatever the error code.
        if (!TextUtils.isEmpty(response.msg)) {
            ToastUtil.showShortToast(response.msg)
        }
    }

    private fun handlePagerData(pagerBean: PagerRespBean<FeedBean>) {
        subPageListener?.onSubPageLoaded(this)
        // A first page replaces the adapter contents, so an empty first page clears the grid.
        // Later pages are appended only when they are non-empty.
        if (pagerBean.isFirstPage) {
            adapter.setNewData(pagerBean.data)
        } else if (pagerBean.data.isNotEmpty()) {
            adapter.addData(pagerBean.data)
        }
        if (adapter.getItemCount() == 0) {
            showEmpty()
        } else {
            showContent()
        }
        // The footer is marked as having no more pages only on the end page; otherwise it is put
        // into its showLoadMoreError state.
        if (pagerBean.isEndPage) {
            requireView().findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView).markNoMore()
        } else {
            requireView().findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView).showLoadMoreError()
        }
    }

    fun showContent() {
        stateViewHelper?.hide()
    }

    fun showEmpty() {
        // State 1 is the empty placeholder registered in initStateView.
        stateViewHelper?.showState(1)
    }

    fun showError() {
        stateViewHelper?.showState(2)
    }

    fun setSubPageListener(subPageListener: UserMainSubPageListener) {
        this.subPageListener = subPageListener
    }

    fun setNestedScrollEnabled(enabled: Boolean) {
        view?.findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView)?.isNestedScrollingEnabled = enabled
    }

    fun onRefresh() {
        view?.findViewById<LoadMoreRecyclerView>(R.id.userLikesRecyclerView)?.showLoadMoreError()
        viewModel?.refreshFeed()
    }

    fun resumeExposure() {
        exposeHelper?.scheduleReport()
    }

    /**
     * 九宫排列的decoration
     */
    class GridSpacingItemDecoration : RecyclerView.ItemDecoration() {
        private val spacing = DensityUtils.dip2px(1.0f)
        /**
         * Every cell gets spacing on top. Column 0 gets left 0 and right spacing/2, column 1 gets
         * spacing/2 on both sides, and column 2 gets left spacing/2 and right 0. Integer division
         * means, for example, that a spacing of 3 px gives 1 px halves. Only span indices 0 and 2
         * are special-cased, matching the three-span GridLayoutManager set in onViewCreated.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val childPosition = parent.getChildAdapterPosition(view)
            val layoutManager = parent.layoutManager as GridLayoutManager?
            val spanIndex = layoutManager!!.spanSizeLookup.getSpanIndex(childPosition, layoutManager.spanCount)

            outRect.top = spacing
            outRect.left = spacing / 2
            outRect.right = spacing / 2
            // 每一行的第一个
            if (spanIndex == 0) {
                outRect.left = 0
            } else if (spanIndex == 2) {
                outRect.right = 0
            }
        }
    }
}
