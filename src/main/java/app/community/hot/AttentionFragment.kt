/*
 * Runs a feed page that works in one of two modes, chosen by AccountLoginHelper.isSkipAllowed().
 * When it returns true, the inherited feed controller fills the RecyclerView. Otherwise
 * RecommendUserManager loads a list of recommended users, shown through RecommendUserAdapter under
 * a header row. Login events, resume, visibility changes, upload results and EventBus events
 * decide when each source reloads; a reload that cannot run yet is stored in needsRefresh and runs
 * on the next visible onResume. Scrolling and visibility changes call exposeVisibleItems, which
 * records the on-screen recommended users in ExposeRecommendUserCache. Empty and error states go
 * to a PlaceHolderView, and a separate ViewStub supplies the no-login view.
 */
package app.community.hot

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import banner.BannerVideoPlayEvent
import clickutil.RapidActionGuard
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.community.album.base.upload.event.UploadFeedResult
import com.renvozo.event.CloseMainTopLayoutEvents
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.accounts.ContinueActionAfterLoginHelper
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.RecommendUserManager
import com.renvozo.mtcommunity.common.bean.ExposeRecommendUserBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.detail.DetailViewPagerFragment
import com.renvozo.mtcommunity.landmark.activity.CommunityActivateLandmarkActivity
import com.renvozo.mtcommunity.setting.SecuritySettingActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.util.ActivityUtils
import display.DensityUtils
import analytics.exposure.ExposeRecommendUserCache
import app.launch.HomeStyleHelper
import listener.ItemClickListener
import utils.NetworkUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import geometry.IntPair
import app.community.recommend.RecommendUserItem
import recycler.BaseListAdapter
import recycler.BaseViewHolder2
import model.ListScrolledEvent
import analytics.report.FeedStreamStat
import app.window.StatusBarUtils2
import toast.ToastUtil
import app.community.attention.AttentionUnloginHeader
import app.community.attention.RecommendUserHolder
import app.ads.download.PlaceHolderView
import app.ads.download.RecyclerViewPositions

/**
 * 关注页
 */
class AttentionFragment : DetailViewPagerFragment(), View.OnClickListener {
    /**
     * Read from the "keyIsNewHomePage" argument in onCreate; when true, onHiddenChanged drives
     * setUserVisible.
     */
    private var isNewHomePage = false
    /**
     * Root view saved in onViewCreated; showNoLoginView looks up its ViewStub here, so it must not
     * run before onViewCreated.
     */
    private var rootView2: View? = null
    /**
     * Built by initEmptyView from the vs_place_holder stub; shows the no-network, empty or hidden
     * state.
     */
    private var emptyStateView: PlaceHolderView? = null
    /**
     * Created lazily by updateLoadingState and reused each time the recycler switches back to the
     * recommend-user list.
     */
    private var recommendAdapter: RecommendUserAdapter? = null
    /**
     * Both stay null until showNoLoginView inflates the no_login_view stub; the null check there
     * stops the stub from being inflated twice.
     */
    private var loginTipView: TextView? = null
    private var noLoginView: View? = null
    /**
     * Set when a reload cannot run now (not resumed at login, a particular error code, a new
     * recommended user); onResume runs the reload and clears the flag.
     */
    private var needsRefresh: Boolean = false

    /**
     * Checked only in onFeedRefreshed, where it decides whether CloseMainTopLayoutEvents is
     * posted.
     */
    private var enableEventTracking: Boolean = false
    private var hasStatReported: Boolean = false
    /**
     * Time of the last scroll pass that was handled, used to throttle onScrolled to at most one
     * pass every 300 ms.
     */
    private var lastScrollTime: Long = 0L

    /**
     * Set as the tag of the inflated root view in onCreateView.
     */
    private var viewTag: Int = 0

    /**
     * Handles taps on recommended-user rows. It drops rapid repeats and taps made offline, reports
     * the click, then opens the user's page or starts login.
     */
    private val itemClickListener = object : ItemClickListener<RecommendUserBean> {
        override fun onItemClick(view: View?, data: RecommendUserBean?, position: Int) {
            if (RapidActionGuard.isRapidTap()) {
                return
            }
            if (!NetworkUtils.isNetworkAvailable(context)) {
                ToastUtil.showResToast(R.string.feedback_error_network)
                return
            }

            // The click is reported only when the row has data; the adapter position is sent as a
            // string.
            if (data != null) {
                FeedEventReporter.reportUserClickDetail(
                        data.uid,
                        data.screen_name,
                        "",
                        data.scm,
                        "list",
                        position.toString()
                )
            }
            // If the clicked view does not resolve to an AppCompatActivity, nothing further
            // happens.
            val activity = ActivityUtils.getActivity(view) as? AppCompatActivity
            activity?.let {
                // The helper chooses the callback. onLoggedIn opens the user's main page at tab 2;
                // onNotLoggedIn starts login with a fixed tag.
                ContinueActionAfterLoginHelper.getInstance().action(it, object : ContinueActionAfterLoginHelper.LoginActionCallback() {
                    override fun onLoggedIn() {
                        data?.let {
                            val uid = data.uid
                            UserHelper.startUserMainActivityAtTab(activity, uid, 2)
                        }
                    }

                    override fun onNotLoggedIn() {
                        AccountLoginHelper.loginWithTag(activity, 40, "default_tag", 27)
                    }
                })
            }
        }
    }

    /**
     * Records which recommended users are on screen. It finds the visible adapter range, maps each
     * position j above 0 to recommendList[j - 1], and adds each user to ExposeRecommendUserCache.
     * Example: first visible row 0 and last row 3 give users 0, 1 and 2.
     */
    private fun exposeVisibleItems() {
        // In feed mode the recommend list is not on screen, so nothing is recorded.
        if (AccountLoginHelper.isSkipAllowed()) {
            return
        }
        if (view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView) == null || linearLayoutManager == null) {
            return
        }
        try {
            val lm = linearLayoutManager
            val firstPosition: Int = lm?.findFirstVisibleItemPosition() ?: -1
            val lastPosition: Int

            lastPosition = linearLayoutManager?.findLastVisibleItemPosition() ?: -1

            // Step back from the last position to the last item that is really on screen
            var i = lastPosition
            val rect = Rect()
            // Walks back while a row has no view or no visible rect, but never below
            // firstPosition. Example: first is 2 and last is 6, with rows 6 and 5 off screen: i
            // ends at 4.
            while (i > firstPosition) {
                val toExpose: View? = view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.layoutManager?.findViewByPosition(i)
                if (toExpose != null && toExpose.getGlobalVisibleRect(rect)) {
                    break
                }

                --i
            }

            // Skips the whole pass when nothing is visible (-1), or when the last row maps past
            // the end of recommendList (for example, a footer row).
            if (firstPosition < 0 || i - 1 >= (recommendList?.size ?: 0) || firstPosition > i) {
                return
            }

            // Position 0 is the header, so position j shows recommendList[j - 1]
            var j: Int = firstPosition
            // Covers firstPosition through i inclusive; j == 0 is the header and has no user.
            while (true) {
                if (j != 0) {
                    val recommendUserBean: RecommendUserBean = recommendList?.get(j - 1)
                            ?: return
                    // Uses the same "list"/position pair that onBindViewHolder puts on the follow
                    // button, so exposure and click tags match.
                    val spmTag = PageTracker.getInstance().getSpm("list", j.toString())
                    val exposeBean = ExposeRecommendUserBean(recommendUserBean.uid.toString(), spmTag, recommendUserBean.scm, recommendUserBean.replaceUserId)
                    // The replaced-user id is copied into the exposure record, then cleared, so
                    // only the first recorded exposure carries it.
                    recommendUserBean.replaceUserId = null
                    // The count goes up only when the cache accepts the entry, so a user already
                    // in the cache is not counted again until the cache is cleared.
                    if (ExposeRecommendUserCache.addUser(exposeBean)) {
                        val exposeInfo = recommendUserBean.exposeInfo
                        ++exposeInfo.mExposeTimes
                    }
                }
                if (j == i) {
                    break
                }
                ++j
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Receives recommend-user results from RecommendUserManager. In feed mode it updates the
     * recommend row inside the feed; otherwise it fills RecommendUserAdapter.
     */
    private val recommendLoadCallback: BaseFeedPresenter.PresenterCallback<RecommendUserBean> = object : BaseFeedPresenter.PresenterCallbackAdapter<RecommendUserBean>() {
        override fun onListLoaded(recommendUserBeans: List<RecommendUserBean>?, hasMore: Boolean,
                                  isFirstLoad: Boolean, isClearData: Boolean) {
            // The list is replaced on every load. A null result leaves recommendList null, which
            // the empty checks below treat as empty.
            recommendList = recommendUserBeans?.toMutableList()
            if (AccountLoginHelper.isSkipAllowed()) {
                // The count and position are saved before finishLoading, which may change them;
                // comparing old and new values picks the adapter notification.
                val originalSize = recommendCount
                val originalPosition = recommendPosition

                finishLoading()

                val controller = feedController
                // While the feed controller is still loading and has no items, the recommend row
                // is not touched.
                if (controller != null && controller.isLoading) {
                    if (feedController?.dataList?.isEmpty() == true) {
                        return
                    }
                }

                // The first visible row is saved so the list can scroll back to it after a row is
                // inserted or changed.
                val first: Int = RecyclerViewPositions.getFirstVisiblePosition(linearLayoutManager)
                val recyclerView = view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)
                // Three cases: 0 users before and some now means insert; some before and 0 now
                // means remove at the old position; the same non-zero count means change. Two
                // different non-zero counts send no notification.
                if (originalSize == 0 && recommendCount != 0) {
                    recyclerView?.adapter?.notifyItemInserted(recommendPosition)
                    // The scroll runs after a 50 ms delay, once the insert has been laid out, so
                    // the view stays where the user was.
                    recyclerView?.postDelayed({
                        view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.scrollToPosition(first)
                    }, 50)

                } else if (originalSize != 0 && recommendCount == 0) {
                    recyclerView?.adapter?.notifyItemRemoved(originalPosition)
                } else if (originalSize == recommendCount && recommendCount != 0) {
                    recyclerView?.adapter?.notifyItemChanged(recommendPosition)
                    recyclerView?.postDelayed({
                        view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.scrollToPosition(first)
                    }, 50)
                }

                // The empty state is shown only when the feed has no items and pendingPosition is
                // exactly -1; otherwise the placeholder is hidden.
                if (pendingPosition < 0) {
                    onListStateChanged(
                        feedController?.dataList?.isEmpty() == true && pendingPosition == -1,
                        isEmptyError = false
                    )
                }
            } else {
                // In recommend mode, the list has one page: the adapter is reset, the spinner
                // stops and load-more is marked finished.
                recommendAdapter?.resetItems(recommendList)
                refreshLayout?.isRefreshing = false
                view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.markNoMore()
                // The no-login view is shown only when there are no recommended users, and hidden
                // otherwise.
                if (recommendList.isNullOrEmpty() == false) {
                    noLoginView?.visibility = View.GONE
                } else {
                    showNoLoginView()
                    noLoginView?.visibility = View.VISIBLE
                }
            }
        }

        // Failures are handled only in recommend mode; in feed mode this callback does nothing.
        override fun onResponseFailure(errorBean: ResponseBean?) {
            if (!AccountLoginHelper.isSkipAllowed()) {
                refreshLayout?.isRefreshing = false
                view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.markNoMore()
                if (recommendList.isNullOrEmpty() == false) {
                    noLoginView?.visibility = View.GONE
                } else {
                    showNoLoginView()
                    noLoginView?.visibility = View.VISIBLE
                }
                // Shows the server message when there is one, otherwise the generic network error.
                if (errorBean != null && !TextUtils.isEmpty(errorBean.msg)) {
                    ToastUtil.showShortToast(errorBean.msg)
                } else {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FeedStreamStat.getCurrentInstance()
        val arguments = arguments
        // Defaults to false when the fragment was created without arguments.
        isNewHomePage = arguments?.getBoolean("keyIsNewHomePage") ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.community_fragment_attention, container,false)
        result.tag = viewTag
        return result
    }

    override fun onPause() {
        super.onPause()
        // The stat helper is paused and resumed only while the page is shown to the user, so
        // hidden pages are not counted.
        if (isVisible && isVisibleToUser()) {
            statHelper?.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isVisible && isVisibleToUser()) {
            statHelper?.onResume()

            // Runs the stored reload 150 ms later. Feed mode resets the controller with a fresh
            // trace id; the recommend manager reloads in both modes.
            if (needsRefresh) {
                view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.postDelayed({
                    refreshLayout?.showRefreshing()
                    if (AccountLoginHelper.isSkipAllowed()) {
                        feedController?.reset()
                        feedController?.setTraceId(FeedEventReporter.refreshFeedTraceId(hashCode(), "3.0"))
                        feedController?.refresh(true)
                        recommendHelper?.handleBackPressed()
                    }
                    topicController?.loadMore()
                    topicController?.loadByLocation()
                }, 150)
                needsRefresh = false
            }
            // Posted so the layout has finished before the visible-row checks in
            // exposeVisibleItems run.
            view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.post { exposeVisibleItems() }
        }
    }

    /**
     * Handles account events. Type 0 turns on pull-to-refresh and reloads; types 2 and 4 clear the
     * feed and recommend state. Other types only clear the handled feed ids.
     */
    override fun onEventLoginEvent(event: AccountEvent) {
        feedController?.clearHandledFeedIds()
        when (event.type) {
            0 -> {
                noLoginView?.visibility = View.GONE
                refreshLayout?.isEnabled = true

                updateLoadingState()

                // Visible and resumed means reload now; visible but not resumed means store
                // needsRefresh; not visible means clear autoRefresh and isRefreshed, so
                // refreshOnVisible reloads later.
                if (isVisibleToUser()) {
                    if (isResumed) {
                        feedController?.autoRefresh = true
                        refreshLayout?.showRefreshing()
                        feedController?.reset()
                        feedController?.refresh(true)
                        recommendHelper?.handleBackPressed()
                        topicController?.loadMore()
                        topicController?.loadByLocation()
                    } else {
                        needsRefresh = true
                    }
                } else {
                    feedController?.autoRefresh = false
                    feedController?.isRefreshed = false
                }
                SecuritySettingActivity.fetchSettings()
            }
            // Turns off pull-to-refresh, stops playback and the card presenter, and switches the
            // loading mode before clearing data.
            2, 4 -> {
                refreshLayout?.isRefreshing = false
                refreshLayout?.isEnabled = false
                pauseAll()
                loadAt(currentPosition)
                if (cardHelper != null) {
                    cardHelper?.stopPresenter()
                }
                updateLoadingState()

                // On the new home page the recommend list keeps loading; otherwise the no-login
                // view is shown and the recommend list is emptied.
                if (HomeStyleHelper.shouldUseNewHomePage()) {
                    topicController?.loadMore()
                    topicController?.loadByLocation()
                } else {
                    if (noLoginView != null) {
                        noLoginView?.visibility = View.VISIBLE
                        emptyStateView?.hide()
                    }
                    recommendList?.clear()
                }

                feedController?.apply {
                    onLoadFinished()
                    reset()
                }
                // Resetting the position to -1 and clearing the users removes the recommend row
                // from the feed.
                recommendPosition = -1
                recommendUsers?.clear()
                view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.resetLoadMore()
                // The adapter's data was replaced as a whole, so a full change notification is
                // sent instead of per-item ones.
                view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.adapter?.notifyDataSetChanged()
                DetailViewPagerFragment.tryToOpenNextCommunityForLogout(getHostActivity())
                // Cleared so the next time the page becomes visible, refreshOnVisible reloads the
                // feed.
                feedController?.isRefreshed = false
            }
        }
    }

    /**
     * Puts a feed the current user just uploaded at the top of the list, without waiting for a
     * reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UploadFeedResult) {
        // Only community uploads count, made by the current user while in feed mode.
        if (!event.isCommunity) {
            return
        }

        val user = (event.feedBean as? FeedBean)?.user ?: return
        if (!AccountLoginHelper.isSkipAllowed() || user.uid != AccountLoginHelper.getCurrentUid()) {
            return
        }

        // The feed is about to hold at least one item, so the placeholder is hidden first.
        onListStateChanged(isEmptyState = false, isEmptyError = false)

        cardHelper?.resetCurrentPosition()
        val feedBean = event.feedBean as FeedBean
        // Marked as type 3 and inserted at index 0; updateRecommendPosition then moves the
        // recommend row to account for the shifted indices.
        feedBean.type = 3
        feedController?.dataList?.add(0, feedBean)

        updateRecommendPosition(feedController?.dataList)

        view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.adapter?.notifyDataSetChanged()
        // 200 ms later, if the fragment still has a context, the visible items are refreshed (when
        // shown) and the feed is marked as changed.
        view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.postDelayed({
            if (getSafeContext() == null) {
                return@postDelayed
            }
            if (isVisibleToUser()) {
                handleVisibleItems()
            }
            setFeedChanged(true)
        }, 200)
        // The landmark screen opens only when there is congratulation text, a context, a landmark
        // and a landmark name.
        if (!TextUtils.isEmpty(feedBean.congratulations)) {
            val context = context
            if (context != null) {
                val landmark = feedBean.landmark
                if (landmark != null) {
                    val landmarkName = landmark.name
                    if (landmarkName != null) {
                        CommunityActivateLandmarkActivity.start(context, feedBean, landmarkName)
                    }
                }
            }
        }
    }

    /**
     * Inflates the no-login stub on the first call and sets the tip text on every call, based on
     * whether the account is enabled.
     */
    private fun showNoLoginView() {
        if (noLoginView == null) {
            noLoginView = (rootView2?.findViewById<View>(R.id.no_login_view) as ViewStub).inflate()
            //改变登录按钮的样式
            if (HomeStyleHelper.shouldUseNewHomePage()) {
                // On the new home page the view is 285 dp tall, with 8 dp of drawable padding and
                // an 8 dp top margin.
                val layoutParams = noLoginView?.layoutParams
                layoutParams?.height = DensityUtils.dpToPx(285f)
                noLoginView?.layoutParams = layoutParams

                val unLoginNotResultText = noLoginView?.findViewById<TextView>(R.id.un_login_not_result_text)
                val loginInText = noLoginView?.findViewById<TextView>(R.id.login_in)

                unLoginNotResultText?.compoundDrawablePadding = DensityUtils.dpToPx(8f)
                (noLoginView?.layoutParams as? ConstraintLayout.LayoutParams)?.topMargin = DensityUtils.dpToPx(8f)
            }
            loginTipView = noLoginView?.findViewById<TextView>(R.id.login_in)
            loginTipView?.setOnClickListener(this)
        }
        if (AccountLoginHelper.isAccountEnabled()) {
            loginTipView?.setText(R.string.improve_data)
        } else {
            loginTipView?.setText(R.string.account_please_login)
        }
    }

    /**
     * Saves the root view, sets up the empty view and loading mode, and adds the scroll listener
     * that drives exposure tracking.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView).setAllowHorizontalScroll(true)
        rootView2 = view

        // The recycler's padding is removed when the new home page is used and the status bar is
        // supported.
        if (HomeStyleHelper.shouldUseNewHomePage() && StatusBarUtils2.isStatusBarSupported()) {
            view.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView).setPadding(0, 0, 0, 0)
        }
        // initEmptyView also calls updateLoadingState, so the adapter and refresh settings are
        // chosen before any scrolling happens.
        initEmptyView(view)
        view.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val current = System.currentTimeMillis()
                // Throttle example: passes at 1000 ms run; one at 1200 ms is skipped; one at 1300
                // ms runs.
                if (current - lastScrollTime < 300) {
                    return
                }
                lastScrollTime = current
                refreshVisibleHolders()
                exposeVisibleItems()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Every scroll-state change posts a ListScrolledEvent on the default EventBus,
                // with no throttle.
                EventBus.getDefault().post(ListScrolledEvent())
            }
        })
    }

    /**
     * Picks the list mode. The new home page uses the recommend adapter when isSkipAllowed() is
     * false and the feed adapter when it is true. Without the new home page, isSkipAllowed() true
     * turns on refresh; false turns it off and shows the no-login view.
     */
    private fun updateLoadingState() {
        if (HomeStyleHelper.shouldUseNewHomePage()) {
            initLoadMoreHelper()
            if (!AccountLoginHelper.isSkipAllowed()) {
                refreshLayout?.isEnabled = true
                if (null == recommendAdapter) {
                    recommendAdapter = RecommendUserAdapter()
                }
                // Passing true makes swapAdapter remove and recycle the current views, so no feed
                // holders stay under the recommend adapter.
                view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.swapAdapter(recommendAdapter, true)
            } else {
                refreshLayout?.isEnabled = true
                swapAdapter()
            }
        } else if (AccountLoginHelper.isSkipAllowed()) {
            refreshLayout?.isEnabled = true
        } else {
            refreshLayout?.isEnabled = false
            showNoLoginView()
        }
    }

    /**
     * Does nothing if visibility has not changed. Becoming visible while resumed restarts stats,
     * exposure, card loading and reloads; becoming hidden pauses them.
     */
    fun setUserVisible(visible: Boolean) {
        if (visible == isVisibleToUser()) {
            return
        }
        setActive(visible)
        if (feedController != null) {
            // Set after setActive, so forceLoad matches the new visibility.
            feedController?.forceLoad = isVisibleToUser()
        }
        if (visible) {
            if (isResumed) {
                statHelper?.onResume()
                view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.post { exposeVisibleItems() }
                setupCardLoader()
                if (!hasStatReported) {
                    hasStatReported = true
                }
                refreshIfNeeded()
                refreshOnVisible()
                EventBus.getDefault().post(IntPair(2, -1))
            }
        } else {
            // Clearing the cache means users shown again later are recorded as new exposures.
            ExposeRecommendUserCache.clear()
            statHelper?.onPause()
            pauseAll()

            // The load at the current position waits 100 ms, after pauseAll has stopped playback.
            view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.postDelayed({
                loadAt(this.currentPosition)
            }, 100)

            loadMoreHelper?.hideKeyboard()
        }
        // Auto-hide is turned on only while the page is visible.
        loadMoreHelper?.setAutoHideEnabled(visible)

    }

    /**
     * Feed mode reloads 150 ms later if the controller has neither refreshed nor started loading.
     * The recommend manager reloads whenever the recommend list is empty.
     */
    private fun refreshOnVisible() {
        val controller = feedController
        if (controller != null) {
            feedController?.autoRefresh = true
            if (!controller.isRefreshed && !controller.isLoading) {
                view?.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)?.postDelayed({
                    if (AccountLoginHelper.isSkipAllowed()) {
                        refreshLayout?.showRefreshing()
                        feedController?.reset()
                        feedController?.setTraceId(FeedEventReporter.refreshFeedTraceId(hashCode(), "3.0"))
                        feedController?.refresh(true)
                        recommendHelper?.handleBackPressed()
                    }
                }, 150)
            }
        }
        if (topicController != null) {
            if (recommendList.isNullOrEmpty()) {
                // The spinner is shown for this reload only in recommend mode.
                if (!AccountLoginHelper.isSkipAllowed()) {
                    refreshLayout?.showRefreshing()
                    FeedEventReporter.refreshFeedTraceId(hashCode(), "3.0")
                }
                topicController?.loadMore()
                topicController?.loadByLocation()
            }
        }
    }

    /**
     * The manager is created once, with the uid current at that time, and reused afterwards.
     */
    private fun initLoadMoreHelper() {
        if (topicController == null) {
            topicController = RecommendUserManager(AccountLoginHelper.getCurrentUid(), 14, recommendLoadCallback)
        }
    }

    /**
     * Builds the placeholder with a no-network state and an empty state. The empty text depends on
     * whether the new home page is used.
     */
    private fun initEmptyView(view: View) {
        updateLoadingState()
        emptyStateView = PlaceHolderView.Builder()
                .setViewStub(view.findViewById<View>(R.id.vs_place_holder) as ViewStub)
                .addNoNetworkState()
                .addEmptyState(if (HomeStyleHelper.shouldUseNewHomePage()) R.string.community_no_attention_new else R.string.community_no_attention, R.drawable.community_icon_no_data_default)
                .build()
    }

    /**
     * Maps the two flags to the placeholder: empty with error shows the error state, empty without
     * error shows the empty state, and not empty hides it.
     */
    override fun onListStateChanged(isEmptyState: Boolean, isEmptyError: Boolean) {
        if (isEmptyState) {
            if (isEmptyError) {
                emptyStateView?.showError()
            } else {
                emptyStateView?.showEmpty()
            }
        } else {
            emptyStateView?.hide()
        }
    }

    override fun onClick(v: View) {
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        // Only the login_in button of the no-login view is handled.
        if (v.id == R.id.login_in) {
            AccountLoginHelper.loginWithOptions(getHostActivity(), 40, "AttentionFragment", false, 21)
        }
    }

    override fun onNetworkFailure(errorBean: ResponseBean?) {
        super.onNetworkFailure(errorBean)
        val isEmpty = feedController?.dataList?.isEmpty() == true
        // A placeholder appears only when the feed is empty and pendingPosition is -1; a network
        // error shows the error state, anything else shows the empty state.
        if (isEmpty && pendingPosition == -1) {
            if (errorBean != null && errorBean.isNetworkError) {
                emptyStateView?.showError()
            } else {
                emptyStateView?.showEmpty()
            }
        }

        if (errorBean != null && !TextUtils.isEmpty(errorBean.msg)) {
            ToastUtil.showShortToast(errorBean.msg)
        }

        // This error code stores a reload for the next onResume.
        if (errorBean != null && errorBean.error_code == 3040030L) {
            needsRefresh = true
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewRecommendUser(recommendUserItem: RecommendUserItem) {
        // Only stores needsRefresh, and only while the page is shown to the user.
        if (isVisibleToUser()) {
            needsRefresh = true
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hidden-state changes drive visibility only on the new home page.
        if (isNewHomePage) {
            setUserVisible(!hidden)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHomeBannerVideoPlay(bannerVideoPlayEvent: BannerVideoPlayEvent) {
        if (cardHelper == null) {
            throw NullPointerException()
        }
        throw NullPointerException()
    }

    override fun onFeedRefreshed() {
        super.onFeedRefreshed()
        // CloseMainTopLayoutEvents is posted after a refresh only when enableEventTracking is
        // true.
        if (enableEventTracking) {
            CloseMainTopLayoutEvents.post()
        }
    }

    /**
     * Adds a header row in front of the users whenever the list is not empty. Example: 3 users
     * give 4 rows, with row 0 the header and rows 1–3 showing users 0–2. An empty list gives 0
     * rows and no header.
     */
    private inner class RecommendUserAdapter
        : BaseListAdapter<RecommendUserBean>(itemClickListener) {

        override fun getItemViewType(position: Int): Int {
            // View type -1 marks the header row, and createItemViewHolder uses it to build
            // AttentionUnloginHeader.
            return if (position == 0) -1 else super.getItemViewType(position)
        }

        override fun onBindViewHolder(holder: BaseViewHolder2<RecommendUserBean>, position: Int) {
            // The header gets no data; other rows bind the user one index lower.
            if (position > 0) {
                holder.bindData(items[position - 1])
            }
            // Tags the follow button with the same "list"/position pair that exposeVisibleItems
            // uses.
            if (holder is RecommendUserHolder) {
                FeedEventReporter.setSpmTags(holder.followView, "list", position.toString())
            }
        }

        override fun getItemCount(): Int {
            return if (super.getItemCount() == 0) super.getItemCount() else super.getItemCount() + 1
        }

        override fun createItemViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder2<RecommendUserBean> {

            return if (viewType == -1) {

                AttentionUnloginHeader.create(parent)
            } else {
                RecommendUserHolder.FACTORY.create(parent)
            }
        }
    }

    companion object {
        /**
         * Stores the flag under "keyIsNewHomePage", which onCreate reads back into isNewHomePage.
         */
        fun newInstance(isNewHomePage: Boolean): AttentionFragment {
            val result = AttentionFragment()
            val args = Bundle()
            args.putBoolean("keyIsNewHomePage", isNewHomePage)
            result.arguments = args
            return result
        }
    }
}
