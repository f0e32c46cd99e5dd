/*
 * Hosts three search result pages (feed, topic, user) in a ViewPager with a tab indicator and
 * pull-to-refresh, and slides the toolbar search bar aside when a search starts. performSearch
 * stores the keyword in the activity-scoped SearchViewModel, resets every child page, reloads them
 * all with "3.0" and returns to page 0. onRefresh reloads only the visible page with "0.0" and the
 * stored keyword. The children report back through onListLoadFinished and onListRefreshed to stop
 * or show the spinner. onCreateView must run before onViewCreated because binding is lateinit, and
 * initFragments must run before the adapter is used because getItem dereferences the child fields
 * with !!.
 */
package com.renvozo.mtcommunity.search.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import logging.identityHash
import logging.logFragment
import app.community.util.setFakeBold
import app.databinding.SearchBinding
import app.model.CursorState
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.search.activity.CommunitySearchActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.renvozo.view.TabIndicator
import feedback.ProgressFragment
import kotlinx.android.synthetic.main.community_fragment_search_aggregation.*
import toast.ToastUtil
import display.DensityUtils
import utils.NetworkUtils

class SearchAggregationFragment : ProgressFragment(), ItemSecondaryClickListener, TabIndicator.TabIndicatorListener,
    SwipeRefreshLayout.OnRefreshListener, SearchFragmentHost {
    private var feedFragment: SearchFeedFragment? = null
    private var userFragment: SearchUserFragment? = null
    private var topicFragment: SearchTopicFragment? = null
    private lateinit var binding:SearchBinding
    private var subPageDataListener: FragmentCallback? = null
    private var searchActivity: CommunitySearchActivity? = null
    /**
     * Built from childFragmentManager, so the pages are nested children of this fragment; first
     * accessed in onViewCreated.
     */
    private val aggregationAdapter: AggregationAdapter by lazy { AggregationAdapter(childFragmentManager) }

    private val screenThirdWidth = DensityUtils.getScreenWidth() / 3
    /**
     * With a 1080 px screen and density 3, the third is 360 and 24dp is 72, giving (360 - 72) / 2
     * = 144; subtracting 144 from each side of a third leaves exactly 24dp.
     */
    private val horizontalOffset = (screenThirdWidth - DensityUtils.dpToPx(24f)) / 2
    /**
     * Cached width of emptyText; 0 means it has not been measured yet, and performSearch then
     * waits for layout.
     */
    private var anchorWidth = 0
    /**
     * Three equal, adjacent ranges spanning the screen width, one per page in adapter order (feed,
     * topic, user).
     */
    private val tabRanges = arrayListOf(TabIndicator.TabRange().apply {
        start = 0
        end = screenThirdWidth
    }, TabIndicator.TabRange().apply {
        start = screenThirdWidth
        end = screenThirdWidth * 2
    }, TabIndicator.TabRange().apply {
        start = screenThirdWidth * 2
        end = screenThirdWidth * 3
    })

    private var searchViewModel: SearchViewModel? = null

    private fun initFragments() {
        // After recreation, the FragmentManager restores pages under their pager tags, so existing
        // instances are reused instead of creating unattached duplicates the adapter would never
        // show.
        feedFragment = childFragmentManager.findFragmentByTag(communitySearchViewPager?.let { getPageTag(it, 0) }) as SearchFeedFragment? ?: SearchFeedFragment.createFragment()
        feedFragment?.setListener(this)

        topicFragment = childFragmentManager.findFragmentByTag(communitySearchViewPager?.let { getPageTag(it, 1) }) as SearchTopicFragment? ?: SearchTopicFragment.newInstance()
        topicFragment?.setSearchHost(this)

        userFragment = childFragmentManager.findFragmentByTag(communitySearchViewPager?.let { getPageTag(it, 2) }) as SearchUserFragment? ?: SearchUserFragment.newInstance()
        userFragment?.setSearchHost(this)
    }

    private val clickListener = View.OnClickListener { view ->
        onToolbarClick(view)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            // Scoped to the activity, so the same SearchViewModel instance is shared with anything
            // else using this activity as owner.
            val searchViewModel = ViewModelProviders.of(it).get(SearchViewModel::class.java)
            logFragment("SearchAggregationFragment", "viewModel=${searchViewModel.identityHash()}")
            this.searchViewModel = searchViewModel
        }
        // A non-null activity of another type throws ClassCastException here.
        searchActivity = activity as CommunitySearchActivity?
        initFragments()
        logFragment("SearchAggregationFragment", "onViewCreated")
        // Selects page 0 before the adapter is attached; isScrolling is false, so no tab-switch
        // event is reported.
        updateTabSelection(false, 0)
        communitySearchRefreshLayout.setOnRefreshListener(this)
        communitySearchViewPager.setAdapter(aggregationAdapter)

        // A limit of 2 around any page keeps all three pages created, so performSearch's calls
        // reach live children.
        communitySearchViewPager.setOffscreenPageLimit(2)
        communitySearchTopIndicator.bindViewPager(communitySearchViewPager, tabRanges)
        communitySearchTopIndicator.setLineColor(R.color.c_ff3960)
        communitySearchTopIndicator.setHorizonalOffset(horizontalOffset)
        communitySearchTopIndicator.setTabIndicatorListener(this)
        // All three views route to onToolbarClick, which dispatches on the clicked view's id.
        binding.searchIcon?.setOnClickListener(clickListener)
        binding.clearIcon?.setOnClickListener(clickListener)
        binding.tabTitleText?.setOnClickListener(clickListener)
    }


    fun performSearch(key: String?) {
        logFragment("SearchAggregationFragment", "onSearch viewModel=${searchViewModel?.identityHash()} key=$key")
        binding.tabTitleText?.text = key
        communitySearchEliminateIv?.visibility = View.VISIBLE
        searchViewModel?.keyword = key
        if (anchorWidth == 0) {
            // Width is only known after layout; slide once it has been measured
            binding.emptyText?.viewTreeObserver?.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Global layout fires on every layout pass, so the listener removes itself
                    // first to slide only once.
                    binding.emptyText?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    // Stays 0 if emptyText is absent, in which case a later search registers the
                    // listener again.
                    anchorWidth = binding.emptyText?.width ?: 0
                    slideSearchBar(true, true)
                }
            })
        } else {
            slideSearchBar(true, true)
        }

        // The child states are reset before any reload so stale sort or playback state does not
        // mix with the new results.
        subPageDataListener?.onFragmentShown(this)
        feedFragment?.resetSortState()
        topicFragment?.pauseAdapterPlayback()
        userFragment?.resetAdapter()
        feedFragment?.loadSearchResult("3.0", key, true)
        topicFragment?.refreshTopics("3.0", key)
        userFragment?.refreshSearch("3.0", key)
        // Jumps straight to the feed page without a scroll animation.
        communitySearchViewPager.setCurrentItem(0, false)
    }

    private fun slideSearchBar(isSearch: Boolean, isDelay: Boolean) {
        // emptyText's current width wins over the cache; e.g. width 300 px at density 3 gives 300
        // + 45 = 345 px, and otherArrangement is 15 px.
        val moveOffset = ((binding.emptyText?.width ?: anchorWidth) + DensityUtils.dpToPx(15f)).toFloat()
        val otherArrangement = DensityUtils.dpToPx(5f)
        if (isSearch) {
            // Slides forward only from rest at 0, so a repeated search while already slid, or
            // mid-animation, does nothing.
            if (binding.emptyText?.translationX == 0f) {
                if (isDelay) {
                    val valueAnimator = ValueAnimator.ofFloat(0f, moveOffset).setDuration(250)
                    valueAnimator.addUpdateListener {
                        applySlideAnimation(moveOffset, otherArrangement, it)
                    }
                    valueAnimator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            binding.searchIcon?.visibility = View.VISIBLE
                            // The icon starts at -345 - 15 = -360 and, as the value runs 0 to 345,
                            // ends at -15, the same final spot the immediate branch sets.
                            binding.searchIcon?.translationX = -moveOffset - otherArrangement
                        }
                    })
                    valueAnimator.start()
                } else {
                    binding.searchIcon?.visibility = View.VISIBLE
                    binding.headerLayout?.translationX = moveOffset
                    binding.emptyText?.translationX = moveOffset
                    binding.searchIcon?.translationX = -otherArrangement.toFloat()
                }
            }
        } else {
            // Slides back only when the bar is currently shifted right.
            if ((binding.emptyText?.translationX ?: 0f) > 0f) {
                if (isDelay) {
                    val valueAnimator = ValueAnimator.ofFloat(moveOffset, 0f).setDuration(250)
                    valueAnimator.addUpdateListener {
                        applySlideAnimationReverse(moveOffset, otherArrangement, it)
                    }
                    valueAnimator.start()
                } else {
                    binding.headerLayout?.translationX = 0f
                    binding.emptyText?.translationX = 0f
                    // The icon returns to its hidden-left position but keeps VISIBLE.
                    binding.searchIcon?.translationX = -moveOffset - otherArrangement
                }
            }
        }
    }

    /**
     * The icon trails the header by a fixed moveOffset + otherArrangement, so all three views move
     * together frame by frame.
     */
    private fun applySlideAnimation(moveOffset: Float, otherArrangement: Int, valueAnimator: ValueAnimator) {
        val value = valueAnimator.animatedValue as Float
        binding.headerLayout?.translationX = value
        binding.emptyText?.translationX = value
        binding.searchIcon?.translationX = value - moveOffset - otherArrangement
    }

    /**
     * Same formula as applySlideAnimation; the direction comes only from the animator running from
     * moveOffset down to 0.
     */
    private fun applySlideAnimationReverse(moveOffset: Float, otherArrangement: Int, valueAnimator: ValueAnimator) {
        val value = valueAnimator.animatedValue as Float
        binding.headerLayout?.translationX = value
        binding.emptyText?.translationX = value
        binding.searchIcon?.translationX = value - moveOffset - otherArrangement
    }

    /**
     * Called by any child once its list has loaded; it stops the shared spinner regardless of
     * which page is visible.
     */
    override fun onListLoadFinished(child: ProgressFragment) {
        communitySearchRefreshLayout.setRefreshing(false)
    }

    override fun onItemSecondaryClick(view: View, index: Int) {
        communitySearchViewPager.setCurrentItem(index, true)
    }

    /**
     * Used both for the initial selection and by the tab indicator; each child is told the new
     * index so it can react to gaining or losing visibility.
     */
    override fun updateTabSelection(isScrolling: Boolean, index: Int) {
        communitySearchTabFeedTv.setSelected(index == 0)
        communitySearchTabFeedTv.setFakeBold(index == 0)
        communitySearchTabTopicTv.setSelected(index == 1)
        communitySearchTabTopicTv.setFakeBold(index == 1)
        communitySearchTabUserTv.setSelected(index == 2)
        communitySearchTabUserTv.setFakeBold(index == 2)
        feedFragment?.onCurrentFragmentIndexChanged(isScrolling, index)
        topicFragment?.onFragmentIndexChanged(isScrolling, index)
        userFragment?.onFragmentIndexChanged(isScrolling, index)
        // The reported tab number is one-based, e.g. the user page reports 3.
        if (isScrolling) FeedEventReporter.reportSearchTabSwitch(index + 1)
    }

    override fun onListRefreshed(child: ProgressFragment) {
        communitySearchRefreshLayout.showRefreshing()
    }

    fun setOnSubPageDataListener(listener: FragmentCallback) {
        subPageDataListener = listener
    }

    fun expandAppBar() {
        communitySearchAppBarLayout?.setExpanded(true, false)
    }

    fun onBlackListEvent(event: CursorState) {
        userFragment?.onBlackListEvent(event)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        logFragment("SearchAggregationFragment", "onCreateView")
        // binding must exist before onViewCreated and every later method that touches it.
        binding = DataBindingUtil.inflate(inflater, R.layout.community_fragment_search_aggregation, container, false)
        // The fragment itself is passed as the layout's viewModel variable.
        binding.setViewModel(this)
        binding.lifecycleOwner = this
        return binding.root
    }

    override fun onDestroyView() {
        // The refresh layout is released while its view still exists, before the base class tears
        // the view down.
        communitySearchRefreshLayout?.release()
        super.onDestroyView()
    }

    /**
     * Page 1 is topics, 2 is users and any other position falls back to the feed; the !! throws if
     * initFragments has not run.
     */
    private inner class AggregationAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return when (position) {
                1 -> {
                    topicFragment!!
                }
                2 -> {
                    userFragment!!
                }
                else -> {
                    feedFragment!!
                }
            }
        }

        override fun getCount(): Int {
            return 3
        }
    }

    private fun onToolbarClick(view: View) {
        // Drops taps arriving too soon after a previous one.
        if (RapidActionGuard.isRapidTap()) return
        when (view.id) {
            // Both ids clear the query and snap the bar back without animation.
            R.id.communitySearchBackIv, R.id.communitySearchEliminateIv -> {
                searchActivity?.clearSearch()
                slideSearchBar(false, false)
            }
            R.id.communitySearchTextTv -> {
                searchActivity?.focusSearchInput()
                slideSearchBar(false, false)
            }
        }
    }

    /**
     * The topic page is not forwarded feed events.
     */
    fun onFeedEvent(event: FeedEvent) {
        feedFragment?.onFeedEvent(event)
        userFragment?.onFeedEvent(event)
    }

    override fun getViewModel(): SearchViewModel? {
        return searchViewModel
    }

    override fun onRefresh() {
        // The swipe has already started the spinner, so it is stopped here before bailing out.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            communitySearchRefreshLayout.setRefreshing(false)
            return
        }
        // Only the visible page reloads; indices outside 0..2 do nothing.
        val currentItem: Int = communitySearchViewPager.currentItem
        when (currentItem) {
            0 -> {
                feedFragment?.loadSearchResult("0.0", searchViewModel?.keyword)
            }
            1 -> {
                topicFragment?.refreshTopics("0.0", searchViewModel?.keyword)
            }
            2 -> {
                userFragment?.refreshSearch("0.0", searchViewModel?.keyword)
            }
        }
    }

    companion object {
        /**
         * Computed once, when the companion is first initialised.
         */
        private val TOP_OFFSET = DensityUtils.dpToPx(80f)

        // Same tag format FragmentPagerAdapter uses for the fragments it adds
        private fun getPageTag(viewPager: ViewPager, position: Int): String {
            // Yields "android:switcher:<pager id>:<item id>"; with no FragmentPagerAdapter
            // attached yet the position is used, which equals the default getItemId.
            return "android:switcher:${viewPager.id}:${if (viewPager.adapter is FragmentPagerAdapter) {
                (viewPager.adapter as FragmentPagerAdapter).getItemId(position)
            } else {
                position
            }}"
        }

        fun getTopOffset(): Int {
            return TOP_OFFSET
        }

        /**
         * The search key travels in the arguments bundle under "key_search_key", so it survives
         * recreation.
         */
        fun newInstance(searchKey: String): SearchAggregationFragment {
            val aggregationFragment = SearchAggregationFragment()
            Bundle().apply {
                putString("key_search_key", searchKey)
                aggregationFragment.arguments = this
            }
            return aggregationFragment
        }
    }
}
