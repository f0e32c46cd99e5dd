/*
 * Shows one landmark's page as a single list. Row 0 is a landmark info header. Row 1 is present
 * when the header offset is 2, and shows either a list of users or an all-feeds row. Feed items
 * follow. After the view is created, the first resume builds the loaders and starts three
 * requests: landmark details, the first feed page and the user list. Each request's callback
 * decrements a shared counter, and the pull-to-refresh spinner stops when the counter reaches
 * zero. Every conversion between adapter positions and feed indices subtracts `getHeaderOffset`. A
 * scroll listener fades the top bar in over the first 224 dp. An event-bus subscriber applies
 * follow, removal and like events to the loaded data.
 */
package app.landmark2

import android.animation.ArgbEvaluator
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.report.StatisticsManager
import api.requests.LandmarkApi
import app.ads.download.DistanceCalculator
import app.ads.download.UserDisplayHelper
import app.landmark.LandmarkUnlockController
import app.net.params.NumberFormatter
import app.net.params.ScrollToTopHelper
import app.recycler2.TaskCallback
import app.textlink2.TextLinkHelper
import app.window.WindowInsetsUtils
import clickutil.RapidActionGuard
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.uxkit.util.weather.location.GeoBean
import com.renvozo.meitupic.framework.web.WebviewH5Activity
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.AbstractVideoFeedFragment
import com.renvozo.mtcommunity.common.BaseFeedPresenter
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.UserListLoader
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FollowEventBean
import com.renvozo.mtcommunity.common.bean.LandmarkBean
import com.renvozo.mtcommunity.common.bean.StatisticsFeedClickBean
import com.renvozo.mtcommunity.common.bean.StatisticsUserBean
import com.renvozo.mtcommunity.common.bean.UserBean
import com.renvozo.mtcommunity.common.bean.impl.ExposableBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.statistics.CommunityStaticsticsHelper
import com.renvozo.mtcommunity.common.statistics.expose.ListDataExposeHelper
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.landmark.activity.CommunityCityLandmarkActivity
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkUserActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.viewholder.SquareFeedHolder
import com.renvozo.util.ImageThumbnailUtils
import frame.GlideRequestsFactory
import app.ads.download.FollowStateMapper
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.concurrent.atomic.AtomicInteger
import json.JsonUtils
import location.LocationManager2
import mention.AtMentionHelper
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import display.DensityUtils
import link.LinkSpan
import toast.ToastUtil

/**
 * Supplies the base video-feed fragment with this page's view types, header offset, data list and
 * holders. The fragment must be created through `newInstance`, because `onCreateView` casts the
 * argument bundle's landmark without a null check.
 */
class LandmarkFragment : AbstractVideoFeedFragment() {

    /**
     * The spinner is shown by `startLoading` and hidden only by `finishRefreshStep`, once every
     * pending request has reported.
     */
    private var pullToRefresh: PullToRefreshLayout? = null

    /**
     * Top-bar background whose alpha follows the scroll offset. `bindViews` adds the status bar
     * height to it.
     */
    private var maskView: FrameLayout? = null

    private var backView: ImageView? = null

    private var cityNameView: TextView? = null

    /**
     * Its height is set to three quarters of the screen width, the same as the info row. The
     * scroll listener moves it up by the scroll offset, so it travels with the header.
     */
    private var backgroundImage: ImageView? = null

    private var titleView: TextView? = null

    /**
     * Bound to the host activity in `startLoading` and handed the current landmark by
     * `updateHeaderView`.
     */
    private var headerAdapter: LandmarkUnlockController? = null

    /**
     * Starts as the argument bean. Each successful details response replaces it, keeping the
     * earlier cover and background feed ids.
     */
    private var landmark: LandmarkBean? = null

    /**
     * Created only when `landmark` is non-null. Its data list backs every adapter row from the
     * header offset onward.
     */
    private var feedModel: FeedPresenter? = null

    private var feedLoader: LandmarkApi? = null

    /**
     * When non-null, it allows a header offset of 2 and a second row showing users.
     */
    private var userModel: UserListLoader? = null

    /**
     * True while the last user load returned at least five users, which is what `getItemType`
     * needs to show the user list at row 1. It decides between rebinding row 1 alone and a full
     * refresh.
     */
    private var hasMoreUsers = false

    /**
     * Last non-null fix from `LocationManager2`. It is used together with the landmark's location
     * to show the distance row.
     */
    private var geoLocation: GeoBean? = null

    private var linkTextHelper: AtMentionHelper? = null

    private var topBar: View? = null

    /**
     * Set in `onViewCreated` and cleared by the first `onResume` after it. Loading and listener
     * setup therefore run once per view creation, not on every resume.
     */
    private var needsInit = false

    /**
     * Count of outstanding refresh requests. `loadLandmarkData` resets it to 3, and each request's
     * callbacks decrement it.
     */
    private val pendingRefreshSteps = AtomicInteger()

    /**
     * Created in `setupExposeHelper` and handed to the feed model.
     */
    private var exposeHelper: ListDataExposeHelper? = null

    /**
     * Opens a tapped description link in the web activity with its title shown. Repeated rapid
     * taps are dropped before anything is reported.
     */
    private val linkClickListener = object : LinkSpan.LinkClickListener {
        override fun onLinkClick(span: LinkSpan, clickedText: String, link: String?) {
            if (RapidActionGuard.isRapidTap()) {
                return
            }
            CommunityStaticsticsHelper.reportCommunityHomePageClick(601)
            val intent = Intent(this@LandmarkFragment.context, WebviewH5Activity::class.java)
            intent.putExtra("EXTRA_ONLINE_HTML_FILE", link)
            intent.putExtra("EXTRA_IS_NEED_SHOW_TITLE", true)
            context?.startActivity(intent)
        }
    }

    /**
     * Receives feed-page results. It updates the refresh count, the list notifications and the
     * empty view.
     */
    private val feedCallback = object : FeedPresenter.DataCallback {
        override fun onDataLoaded(
            response: List<FeedBean>?,
            refresh: Boolean,
            hasError: Boolean,
            loadingState: Boolean,
            hasMore: Boolean
        ) {
            // Without an activity the fragment is no longer attached, so all view work is skipped.
            if (activitySafely == null) {
                return
            }
            // Only a finished refresh counts as one of the three refresh steps. Load-more pages
            // leave the counter alone.
            if (!loadingState && refresh) {
                finishRefreshStep()
            }
            if (!loadingState && refresh) {
                reportExposeWhenIdle()
            }
            if (hasError) {
                recyclerView?.markNoMore()
            } else {
                recyclerView?.showLoadMoreError()
            }
            // A refresh rebinds every row. An appended page announces only the new range, which
            // starts at the adapter count minus the batch size: for example, 22 items with a batch
            // of 10 announces rows 12 to 21. Nothing is announced when the start would be negative
            // or the batch is empty.
            if (refresh) {
                adapter?.notifyDataSetChanged()
                // Auto play restarts 100 ms later rather than immediately after the full rebind is
                // requested.
                recyclerView?.postDelayed({ this@LandmarkFragment.restartAutoPlay() }, 100L)
            } else {
                val itemCount = response?.size ?: 0
                val startIndex = (adapter?.itemCount ?: 0) - itemCount
                if (startIndex >= 0 && itemCount > 0) {
                    adapter?.notifyItemRangeInserted(startIndex, itemCount)
                }
            }
            // A null list and an empty list are both treated as empty and show the empty state.
            val isEmpty = feedModel?.dataList == null || feedModel?.dataList?.isEmpty() ?: true
            if (isEmpty) {
                showEmptyState()
            } else {
                hideEmptyView()
            }
        }

        // Handles a failed feed request. It counts a refresh step and shows the server message
        // when one exists, or the network-error string for a null or network failure. The error
        // view replaces the list only when nothing is loaded and the failure was a network one.
        override fun onResponse(response: ResponseBean?) {
            if (activitySafely == null) {
                return
            }
            finishRefreshStep()
            if (response != null && !response.isNetworkError) {
                if (!TextUtils.isEmpty(response.msg)) {
                    ToastUtil.showShortToast(response.msg)
                }
            } else {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            val isEmpty = feedModel?.dataList == null || feedModel?.dataList?.isEmpty() ?: true
            if ((response == null || response.isNetworkError) && isEmpty) {
                showErrorState()
            } else if (isEmpty) {
                showEmptyState()
            }
        }
    }

    /**
     * Receives user-list results. The five-user threshold here must match `getItemType` and
     * `getHeaderOffset`.
     */
    private val userCallback =
        object : BaseFeedPresenter.PresenterCallbackAdapter<UserBean>() {
            override fun onListLoaded(
                list: List<UserBean>?,
                refresh: Boolean,
                hasMore: Boolean,
                dropList: Boolean
            ) {
                if (activitySafely == null) {
                    return
                }
                finishRefreshStep()
                val userCount = list?.size ?: 0
                // Five or more users makes row 1 the user list. If it already was, only row 1 is
                // rebound. Otherwise the row's type changes, so the whole adapter is refreshed.
                // Falling below five while the flag is set reverts the row the same way.
                if (userCount >= 5) {
                    if (hasMoreUsers) {
                        adapter?.notifyItemChanged(1)
                    } else {
                        hasMoreUsers = true
                        adapter?.notifyDataSetChanged()
                    }
                } else if (hasMoreUsers) {
                    hasMoreUsers = false
                    adapter?.notifyDataSetChanged()
                }
            }

            // Counts a refresh step for a failed user request and shows the same toast choice as
            // the feed callback.
            override fun onResponseFailure(response: ResponseBean?) {
                if (activitySafely == null) {
                    return
                }
                finishRefreshStep()
                if (response != null && !response.isNetworkError) {
                    if (!TextUtils.isEmpty(response.msg)) {
                        ToastUtil.showShortToast(response.msg)
                    }
                } else {
                    ToastUtil.showResToast(R.string.feedback_error_network)
                }
            }

            // After every user load, a posted check reconciles the flag with the current layout.
            // If the header offset is not 2, or there are fewer than five users, the flag is
            // cleared and everything is rebound. Otherwise only row 1 is rebound.
            override fun onFinished() {
                super.onFinished()
                if (activitySafely == null) {
                    return
                }
                handler.post {
                    if (getHeaderOffset() != 2 || !hasMoreUsers) {
                        hasMoreUsers = false
                        adapter?.notifyDataSetChanged()
                    } else {
                        adapter?.notifyItemChanged(1)
                    }
                }
            }
        }

    /**
     * Receives landmark details. Both success and failure count one refresh step inside a posted
     * task.
     */
    private val landmarkCallback =
        object : BaseResponseCallback<LandmarkBean?>() {
            override fun handleResponseSuccess(
                response: LandmarkBean?,
                hasCache: Boolean
            ) {
                super.handleResponseSuccess(response, hasCache)
                if (activitySafely == null) {
                    return
                }
                // The new bean inherits `cover_feed_id` and `background_feed_id` from the current
                // landmark (0 when there is none). Later `showLandmark` calls therefore send the
                // same ids the fragment started with.
                if (response != null) {
                    val oldCoverFeedId = landmark?.cover_feed_id ?: 0L
                    response.setCover_feed_id(oldCoverFeedId)
                }
                if (response != null) {
                    val oldBackgroundFeedId = landmark?.background_feed_id ?: 0L
                    response.setBackground_feed_id(oldBackgroundFeedId)
                }
                landmark = response
                // The step count, header refresh and row 0 rebind run together in one posted task,
                // after `landmark` has already been replaced.
                handler.post {
                    finishRefreshStep()
                    updateHeaderView()
                    adapter?.notifyItemChanged(0)
                }
            }

            override fun handleResponseFailure(response: ResponseBean?) {
                super.handleResponseFailure(response)
                // The activity is captured before posting, so the delayed task can finish it even
                // if `activitySafely` changes meanwhile.
                val activity = activitySafely ?: return
                handler.post {
                    finishRefreshStep()
                    if (response == null || response.isNetworkError) {
                        // 显示错误Toast
                        ToastUtil.showResToast(R.string.feedback_error_network)
                    } else {
                        if (!TextUtils.isEmpty(response.msg)) {
                            ToastUtil.showShortToast(response.msg)
                        }
                    }
                    // 错误码3150000时关闭页面
                    if (response != null && response.getError_code() == 3150000L) {
                        activity.finish()
                    }
                }
            }
        }

    /**
     * Shared by the back button, city name, the user row's two labels and every feed item view.
     * Each click is routed through `onViewClicked`.
     */
    private var clickListener: View.OnClickListener = View.OnClickListener { view -> onViewClicked(view) }

    /**
     * Registered with the default event bus in `onCreate` and unregistered in `onDestroy`.
     */
    private val eventListener = FeedEventListener()

    /**
     * 下拉刷新单步完成，所有步骤完成后停止刷新
     */
    private fun finishRefreshStep() {
        // Using `<= 0` means extra decrements beyond the three expected keep the counter at or
        // below zero, and only set refreshing off again.
        if (pendingRefreshSteps.decrementAndGet() <= 0) {
            pullToRefresh?.isRefreshing = false
        }
    }

    /**
     * The order matters. The header controller and API must exist before `updateHeaderView` and
     * `loadLandmarkData` use them. The exposure helper is created last, because it is attached to
     * the feed model built just before it.
     */
    private fun startLoading() {
        linkTextHelper = AtMentionHelper().also { it.setAtClickListener(AtMentionHelper.AtClickListener()) }
        // Only a non-null location is stored. Row 0 is then rebound so the distance appears.
        LocationManager2.getInstance().locate(activitySafely) {
            if (it != null) {
                geoLocation = it
                handler.post {
                    adapter?.notifyItemChanged(0)
                }
            }
        }
        headerAdapter = LandmarkUnlockController().also {
            // Casts the host to `CommunityBaseActivity`, so the fragment must live in such an
            // activity.
            it.bindViews(activitySafely as CommunityBaseActivity)
        }
        feedLoader = LandmarkApi()
        updateHeaderView()
        landmark?.let {
            // Both loaders depend on the landmark. With a null landmark they stay null, the header
            // offset is 1 and no feed or user request is sent.
            userModel = UserListLoader.createForUid(it.landmark_id, userCallback)
            feedModel = FeedPresenter.createLandmarkFeeds(it, feedCallback)
        }
        pullToRefresh?.showRefreshing()
        // The second argument to `refreshFeedTraceId` differs between the initial load ("3.0"),
        // pull-to-refresh ("0.0") and load-more ("1.0").
        loadLandmarkData(FeedEventReporter.refreshFeedTraceId(hashCode(), "3.0"))
        setupExposeHelper()
    }

    /**
     * Tells the exposure helper how adapter positions map to feed beans. With a header offset of
     * 2, position 5 maps to bean index 3.
     */
    private fun setupExposeHelper() {
        exposeHelper = ListDataExposeHelper.create(
            lifecycle,
            recyclerView,
            object : ListDataExposeHelper.ExposeDataHolder {
                override fun getListIndex(position: Int): Int = position - getHeaderOffset()
                override fun getBeans(): MutableList<ExposableBean>? =
                    feedModel?.dataList as MutableList<ExposableBean>?
            }
        )
        feedModel?.setExposeHelper(exposeHelper)
    }

    private fun bindViews(rootView: View) {
        backgroundImage = rootView.findViewById(R.id.iv_bg)
        val layoutParams = backgroundImage?.layoutParams
        // For a screen 1080 px wide, this gives 810 px.
        layoutParams?.height = (DensityUtils.getScreenWidth() * 3.0 / 4.0).toInt()
        backgroundImage?.setLayoutParams(layoutParams)

        backView = rootView.findViewById(R.id.iv_back)
        maskView = rootView.findViewById(R.id.mask_view)
        cityNameView = rootView.findViewById(R.id.tv_city_name)
        titleView = rootView.findViewById(R.id.tv_title)
        WindowInsetsUtils.addStatusBarHeightToView(maskView as View?)
        pullToRefresh = rootView.findViewById<PullToRefreshLayout?>(R.id.pullToRefresh)
        topBar = rootView.findViewById(R.id.rl_top_bar)
    }

    /**
     * Ignores rapid repeat taps and clicks arriving without an activity. The city name opens the
     * city page, falling back to 0 and an empty name. Either user label opens the full user page
     * with the same `userModel`, and does nothing if there is none.
     */
    private fun onViewClicked(view: View) {
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        if (activitySafely == null) {
            return
        }
        if (view.id == R.id.iv_back) {
            activitySafely?.finish()
        } else if (view.id == R.id.tv_city_name) {
            CommunityCityLandmarkActivity.start(
                activitySafely, landmark?.city_landmark_id ?: 0L,
                landmark?.city_landmark_name ?: ""
            )
        } else if (view.id == R.id.tv_see_all || view.id == R.id.tv_user) {
            userModel?.let {
                startActivity(
                    CommunityLandmarkUserActivity.createIntent(
                        activitySafely,
                        it,
                        landmark?.name ?: ""
                    )
                )
            }
        }
    }

    /**
     * Called for both the first load and every pull-to-refresh.
     */
    private fun loadLandmarkData(traceId: String?) {
        // 地标详情、动态列表、用户列表三个请求
        pendingRefreshSteps.set(3)
        // The landmark request sends the stored background and cover feed ids along with the
        // landmark id.
        landmark?.let {
            feedLoader?.showLandmark(
                it.landmark_id.toString(),
                it.background_feed_id,
                it.cover_feed_id,
                landmarkCallback
            )
        }
        // The feed is reset before loading, so this call fetches a fresh first page under the new
        // trace id.
        feedModel?.let {
            it.reset()
            traceId?.let { id -> it.setTraceId(id) }
            it.load()
        }
        // The user loader calls `markPagingEnd` and then `loadNextPage`, every time.
        userModel?.let {
            it.markPagingEnd()
            it.loadNextPage()
        }
    }

    private fun setupListeners() {
        ScrollToTopHelper.create().bind(topBar, recyclerView)
        pullToRefresh?.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                val traceId = FeedEventReporter.refreshFeedTraceId(this@LandmarkFragment.hashCode(), "0.0")
                loadLandmarkData(traceId)
            }
        })
        // Load-more is ignored while a page is already loading, so the same page is not requested
        // twice.
        recyclerView?.setLoadMoreListener(object : TaskCallback {
            override fun onLoadMore() {
                feedModel?.let {
                    if (!it.isLoading) {
                        val traceId = FeedEventReporter.refreshFeedTraceId(this@LandmarkFragment.hashCode(), "1.0")
                        it.setTraceId(traceId)
                        it.load()
                    }
                }
            }
        })
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private val evaluator = ArgbEvaluator()

            // Near the top, the offset is the scroll distance divided by 224 dp. For example, 112
            // dp gives 0.5: the mask and title become half opaque, and the icon colour is halfway
            // between -0x1 and -0x1000000. When `isScrolledToTop` is false, the offset stays 1 and
            // the bar is fully shown.
            override fun onScrolled(recycleView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recycleView, dx, dy)
                var offset = 1f
                if (isScrolledToTop()) {
                    val currentScroll = recyclerView?.computeVerticalScrollOffset() ?: 0
                    backgroundImage?.translationY = -currentScroll * 1.0f
                    offset = currentScroll * 1.0f / DensityUtils.dpToPx(224f)
                }
                val offset1 = Math.min(offset, 1f).toFloat()
                val color = evaluator.evaluate(offset1, -0x1, -0x1000000) as Int
                // At or below 0.3 the bar is hidden completely and the icons return to white with
                // no filter. Visibility therefore jumps from 0 to just over 0.3 at the threshold
                // instead of fading from zero.
                if (offset1 > 0.3) {
                    maskView?.alpha = offset1
                    titleView?.alpha = offset1
                    backView?.setColorFilter(color)
                    cityNameView?.setTextColor(color)
                    // Index 2 of Android's compound drawables is the right-hand drawable. The safe
                    // calls skip it when it is absent.
                    cityNameView?.getCompoundDrawables()?.get(2)?.setColorFilter(
                        color,
                        PorterDuff.Mode.SRC_IN
                    )
                } else {
                    maskView?.alpha = 0f
                    titleView?.alpha = 0f
                    cityNameView?.setTextColor(Color.WHITE)
                    backView?.setColorFilter(null)
                    cityNameView?.getCompoundDrawables()?.get(2)?.setColorFilter(null)
                }
                // User exposure is reported from here only when row 1 is the user list and adapter
                // position 2 lies between the first and last visible positions.
                if (getItemType(1) != VIEW_TYPE_USER_LIST) {
                    // do nothing
                } else {
                    val firstPos = findFirstVisiblePosition()
                    val lastPos = findLastVisiblePosition()
                    if (firstPos > 2 || lastPos < 2) {
                        // do nothing
                    } else {
                        val viewHolder =
                            recyclerView?.findViewHolderForAdapterPosition(1)
                        if (viewHolder is UserListHolder) {
                            viewHolder.getAdapter()?.reportExposure()
                        }
                    }
                }
            }
        })
        backView?.setOnClickListener(clickListener)
        cityNameView?.setOnClickListener(clickListener)
        // Converts a feed index into an adapter position. Index 4 with a header offset of 2
        // scrolls to position 6.
        feedModel?.setPageListener(object : FeedPresenter.PageChangeCallback {
            override fun onPageChanged(index: Int) {
                val layoutManager = recyclerView?.layoutManager
                layoutManager?.scrollToPosition(index + getHeaderOffset())
            }
        })
    }

    /**
     * The background loads only when its URL is non-empty, with a placeholder until the image
     * arrives. The title and header controller are updated even when the landmark is null.
     */
    private fun updateHeaderView() {
        if (!TextUtils.isEmpty(this.landmark?.background_url)) {
            backgroundImage?.let {
                GlideRequestsFactory.with(it.getContext())
                    .load(ImageThumbnailUtils.getScreenThumbnailUrl(landmark?.background_url))
                    .centerCrop()
                    .placeholder(R.drawable.community_icon_landmark_bg)
                    .into(it)
            }
        }
        titleView?.setText(this.landmark?.name)
        headerAdapter?.updateLandmark(landmark)
    }

    /**
     * Maps each view type to its layout. Every type other than the three header types becomes a
     * square feed holder, whose item view gets the shared click listener.
     */
    override fun createViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            VIEW_TYPE_LANDMARK_INFO -> {
                val view = LayoutInflater.from(context)
                        .inflate(R.layout.community_item_landmark_page_info, parent, false)
                return LandmarkInfoHolder(view)
            }
            VIEW_TYPE_USER_LIST_EXT -> {
                val view = LayoutInflater.from(context).inflate(R.layout.community_item_landmark_all_feeds, parent, false)
                return AllFeedsHolder(view)
            }
            VIEW_TYPE_USER_LIST -> {
                val view = LayoutInflater.from(context)
                        .inflate(R.layout.community_item_landmark_page_user, parent, false)
                val userListHolder = UserListHolder(view)
                userListHolder.seeAllView.setOnClickListener(clickListener)
                userListHolder.userView.setOnClickListener(clickListener)
                return userListHolder
            }
            else -> {
                val view2 = LayoutInflater.from(context).inflate(
                    SquareFeedHolder.getLayoutRes(), parent, false
                )
                val feedHolder = SquareFeedHolder(view2)
                feedHolder.itemView.setOnClickListener(clickListener)
                return feedHolder
            }
        }
    }

    /**
     * Only feeds are returned here. Header rows are counted separately through `getHeaderOffset`.
     */
    override fun getDataList(): List<*>? = feedModel?.dataList

    /**
     * Header rows plus feeds. An offset of 2 with 20 feeds gives 22.
     */
    override fun getDataCount(): Int = getHeaderOffset() + (feedModel?.dataList?.size ?: 0)

    /**
     * The offset is 1 when there is no user loader, or when there are fewer than five users and no
     * feeds; otherwise it is 2. For example, 3 users with feeds gives 2 (row 1 becomes the
     * all-feeds row), 3 users without feeds gives 1, and 6 users gives 2.
     */
    override fun getHeaderOffset(): Int {
        if (userModel != null) {
            val userCount = userModel?.getUserList()?.size ?: 0
            val hasFeeds = feedModel?.dataList?.isNotEmpty() ?: false
            if (userCount < 5 && !hasFeeds) {
                return 1
            }
            return 2
        }
        return 1
    }

    /**
     * Row 1's type depends only on the user count: five or more gives the user list, anything less
     * gives the all-feeds row.
     */
    override fun getItemType(position: Int): Int {
        return when(position) {
            0 -> VIEW_TYPE_LANDMARK_INFO
            1 -> {
                val userCount = userModel?.getUserList()?.size ?: 0
                if (userCount >= 5) VIEW_TYPE_USER_LIST
                else VIEW_TYPE_USER_LIST_EXT
            }
            else -> VIEW_TYPE_FEED_ITEM
        }
    }

    /**
     * The landmark info row and both row-1 types take the full span. Only feed items do not.
     */
    override fun isFullSpan(position: Int): Boolean {
        val itemType = getItemType(position)
        return itemType == VIEW_TYPE_LANDMARK_INFO
                || itemType == VIEW_TYPE_USER_LIST
                || itemType == VIEW_TYPE_USER_LIST_EXT
    }

    /**
     * Clicks on header rows are ignored. For feeds, the adapter position minus the offset is the
     * bean index, and the reported position is 1-based: adapter position 3 with offset 2 is bean
     * 1, reported as "2".
     */
    override fun onItemClickAt(view: View, adapterPosition: Int) {
        if (adapterPosition < getHeaderOffset()) {
            return
        }
        val position = adapterPosition - getHeaderOffset()
        PageTracker.getInstance().setOutSegments("list", (position + 1).toString())
        val feedBean = feedModel?.dataList?.get(position)
        // Before the detail page opens, the clicked bean gets the feed model's `feedId` as its
        // landmark id.
        feedModel?.let { model -> model.dataList?.get(position)?.setLandmark_id(model.feedId) }
        feedBean?.let {
            activitySafely?.let { activity ->
                ImageDetailActivity.startDetailActivityForFeedBean(activity, 30, view, null, it, 10, null)
            }
            FeedEventReporter.reportThumbnailClick(
                it,
                "list",
                (position + 1).toString()
            )
            val statisticsFeedClickBean = StatisticsFeedClickBean(it)
            statisticsFeedClickBean.setClick_number(position + 1)
            statisticsFeedClickBean.setLandmark_id(landmark?.landmark_id.toString())
            StatisticsManager.getInstance().onEvent("feed/click", JsonUtils.getGson().toJsonTree(statisticsFeedClickBean).asJsonObject)
        }
    }

    /**
     * Updates only the first feed whose id matches, rebinds everything and stops. A null data list
     * returns at once.
     */
    override fun onFeedLiked(feedId: String?, isLiked: Int) {
        feedModel?.let {
            for (feedBean in it.dataList ?: return) {
                if (TextUtils.equals(feedId, feedBean.feed_id)) {
                    feedBean.changeLikeStatus(isLiked)
                    adapter?.notifyDataSetChanged()
                    return
                }
            }
        }
    }

    /**
     * The given position is used directly as a feed index; no header offset is subtracted here.
     */
    override fun removeItemAt(position: Int) {
        feedModel?.dataList?.removeAt(position)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(eventListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.community_fragment_landmark, viewGroup, false)
        // The `as LandmarkBean` cast throws if the argument is missing, which is why `newInstance`
        // sets it.
        landmark = getArguments()?.getSerializable(KEY_LANDMARK_BEAN) as LandmarkBean
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(eventListener)
    }

    /**
     * `startLoading` comes before `setupListeners` because the listeners attach to the feed model
     * and views it prepares.
     */
    override fun onResume() {
        super.onResume()
        if (needsInit) {
            startLoading()
            setupListeners()
            needsInit = false
        }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The layout manager comes from the base fragment and must be set before any binding
        // happens.
        recyclerView?.setLayoutManager(layoutManager)
        bindViews(view)
        needsInit = true
    }

    /**
     * Binds each holder by type. Feed holders map the adapter position back to a bean index
     * through the header offset.
     */
    override fun bindItemViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        i: Int
    ) {
        if (viewHolder is LandmarkInfoHolder) {
            val infoHolder = viewHolder
            infoHolder.placeNameView.setText(landmark?.name)
            val locationBean = landmark?.location
            val landmark2 = landmark
            if (landmark2 != null) {
                infoHolder.feedCountView.setText(
                    NumberFormatter.formatCount(landmark2.feed_count)
                )
                infoHolder.unlockCountView.setText(
                    NumberFormatter.formatCount(landmark2.unlock_count)
                )
                val textLinks = TextLinkHelper
                // An empty description becomes "" before line breaks are normalized.
                val desc = if (TextUtils.isEmpty(landmark2.desc)) {
                    ""
                } else {
                    landmark2.desc
                }
                val normalizedDesc = textLinks.normalizeLineBreaks(desc)
                // The linked text is built first. The mention helper is then applied to the
                // returned spannable, so both kinds of span land on the same view.
                val spannable = textLinks.setTextWithLinks(
                    viewHolder.itemView.context, 
                    viewHolder.placeDescView, 
                    normalizedDesc, 
                    landmark2.text_link_params, 
                    2, 
                    linkClickListener
                )
                linkTextHelper?.setAtText(viewHolder.placeDescView, spannable, false, "5", 1)
            }
            // Distance is shown only when both the device fix and the landmark location exist; the
            // calculator takes longitude before latitude. Below 1000 it is truncated to whole
            // metres, for example 850.7 shows "850 m". Otherwise it shows kilometres to one
            // decimal place, for example 2345 shows "2.3 km".
            if (geoLocation != null && locationBean != null) {
                val distance = DistanceCalculator.calculateDistance(
                    geoLocation!!.longitude, geoLocation!!.latitude,
                    locationBean.lng.toDouble(), locationBean.lat.toDouble()
                )
                if (distance < 1000.0) {
                    infoHolder.distanceView.setText("${distance.toInt()} m")
                } else {
                    val formatter: NumberFormat = DecimalFormat("0.0")
                    infoHolder.distanceView.setText("${formatter.format(distance / 1000)} km")
                }
                infoHolder.distanceView.setVisibility(View.VISIBLE)
            } else {
                infoHolder.distanceView.setVisibility(View.GONE)
            }
        } else if (viewHolder is UserListHolder) {
            (viewHolder as? UserListHolder)?.itemView?.post {
                viewHolder.getAdapter().notifyDataSetChanged()
            }
        } else if (viewHolder is SquareFeedHolder) {
            // A feed without media is not bound at all, and neither is one bound when no context
            // is available.
            val feed = if (feedModel != null && feedModel?.dataList != null) {
                feedModel!!.dataList!![i - getHeaderOffset()]
            } else {
                null
            }
            if (feed?.getMedia() == null) {
                return
            }
            val context = getContext() ?: return
            viewHolder.bind(
                context, 
                feed, 
                i
            ) 
        } else {
            // 其他类型的ViewHolder，不处理
        }
    }

    /**
     * Header row holder. Its height matches the background image's, three quarters of the screen
     * width, so the two line up.
     */
    inner class LandmarkInfoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val placeNameView: TextView
        val placeDescView: TextView
        val unlockCountView: TextView
        val feedCountView: TextView
        val distanceView: TextView

        init {
            val layoutParams = itemView.layoutParams
            layoutParams.height = (DensityUtils.getScreenWidth() * 3.0 / 4.0).toInt()
            itemView.setLayoutParams(layoutParams)

            placeNameView = itemView.findViewById(R.id.tv_place_name)
            placeDescView = itemView.findViewById(R.id.tv_place_desc)
            unlockCountView = itemView.findViewById(R.id.tv_unlock_count)
            feedCountView = itemView.findViewById(R.id.tv_feed_count)
            distanceView = itemView.findViewById(R.id.tv_distance)
        }
    }

    /**
     * Row 1 holder: a horizontal list of users backed by its own adapter. Its see-all and user
     * labels are wired to the shared click listener in `createViewHolder`.
     */
    inner class UserListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val seeAllView: TextView
        val userView: TextView
        private val userRecyclerView: RecyclerView
        private val adapter: UserAdapter

        init {
            seeAllView = itemView.findViewById(R.id.tv_see_all)
            userView = itemView.findViewById(R.id.tv_user)
            userRecyclerView = itemView.findViewById(R.id.recyclerView)
            userRecyclerView.setLayoutManager(
                LinearLayoutManager(itemView.context, RecyclerView.HORIZONTAL, false)
            )
            adapter = UserAdapter(userRecyclerView)
            userRecyclerView.setAdapter(adapter)
        }

        fun getAdapter(): UserAdapter {
            return adapter
        }
    }

    /**
     * Reads the user loader's list directly on every call, so the list's contents can change
     * between bind, click and exposure calls. Exposure reports from its own scrolling are spaced
     * at least 300 ms apart.
     */
    inner class UserAdapter(private val recyclerView: RecyclerView?) :
        RecyclerView.Adapter<UserAdapter.UserItemHolder>(), View.OnClickListener {
        private var lastScrollTime: Long = 0

        private val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val currentTime = System.currentTimeMillis()
                // Scroll callbacks at 0, 120 and 310 ms report at 0 and 310 only.
                if (currentTime - lastScrollTime < 300) {
                    return
                }
                lastScrollTime = currentTime
                reportExposure()
            }
        }

        init {
            recyclerView?.addOnScrollListener(scrollListener)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserItemHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.community_item_landmark_page_user_item,
                parent,
                false
            )
            val holder = UserItemHolder(view)
            holder.itemView.setOnClickListener(this)
            return holder
        }

        override fun onBindViewHolder(holder: UserItemHolder, position: Int) {
            val userBean = userModel?.getUserList()?.get(position)
            if (userBean != null) {
                holder.nameView.text = userBean.screen_name

                val avatarUrl = ImageThumbnailUtils.getThumbnailUrl(userBean.avatar_url, 80)
                UserDisplayHelper.loadAvatar(holder.avatarView, avatarUrl, userBean.identity_type)
            }
        }

        override fun getItemCount(): Int {
            return userModel?.getUserList()?.size ?: 0
        }

        /**
         * Rapid repeat taps are dropped, and the child's position is checked against the current
         * list size before use. A valid click reports the user with the loader's uid as the
         * landmark id, then opens that user's page.
         */
        override fun onClick(view: View) {
            if (RapidActionGuard.isRapidTap()) {
                return
            }
            val position = recyclerView?.getChildAdapterPosition(view) ?: -1
            if (userModel != null && position >= 0 && position < (userModel?.getUserList()?.size ?: 0)) {
                val userBean = userModel?.getUserList()?.get(position)
                if (userBean != null) {
                    val statisticsUserBean = StatisticsUserBean(
                        userBean,
                        "1"
                    )
                    statisticsUserBean.setLandmark_id(userModel?.getUid() ?: 0L)
                    StatisticsManager.getInstance().onEvent("landmark_user/click", JsonUtils.getGson().toJsonTree(statisticsUserBean).asJsonObject)
                    UserHelper.startUserMainActivity(activitySafely, userBean.uid)
                }
            }
        }

        /**
         * Needs a linear layout manager. It returns when nothing is visible, or when the last
         * visible position is at or beyond the list size. Otherwise it builds one statistics bean
         * per visible user and sends them in one batch: visible positions 0 to 3 send four beans.
         */
        fun reportExposure() {
            val layoutManager = recyclerView?.layoutManager ?: return
            if (layoutManager !is LinearLayoutManager) {
                return
            }
            val linearLayoutManager = layoutManager as LinearLayoutManager?
            val firstVisible = linearLayoutManager?.findFirstVisibleItemPosition() ?: -1
            val lastVisible = linearLayoutManager?.findLastVisibleItemPosition() ?: -1

            if (firstVisible < 0) {
                return
            }
            val userCount = userModel?.getUserList()?.size ?: 0
            if (lastVisible >= userCount) {
                return
            }

            val statisticsUserBeans = ArrayList<BaseBean>()
            var i = firstVisible
            while (i <= lastVisible) {
                val userBean = userModel?.getUserList()?.get(i)
                val statisticsUserBean = StatisticsUserBean(
                    userBean,
                    "1"
                )
                statisticsUserBean.setLandmark_id(userModel?.getUid() ?: 0L)
                statisticsUserBeans.add(statisticsUserBean)
                i++
            }
            StatisticsManager.getInstance().reportBatch("landmark_user/expose", statisticsUserBeans)
        }

        inner class UserItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val nameView: TextView = itemView.findViewById(R.id.tv_name)
            val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
        }
    }

    /**
     * Delivered on the main thread with priority 1. Nothing is done once the adapter is null.
     */
    inner class FeedEventListener {
        @Subscribe(
            priority = 1,
            threadMode = ThreadMode.MAIN
        )
        fun onFeedEvent(event: FeedEvent) {
            if (adapter == null) {
                return
            }
            // Type 4 passes the follow change to the feed model, then updates the friendship
            // status of the first user whose uid matches. No row is rebound here.
            if (event.eventType == 4) {
                var followBean: FollowEventBean? = null
                if (event.followBean != null) {
                    followBean = event.followBean
                    feedModel?.onFollowChanged(followBean!!)
                }
                if (userModel == null) {
                    return
                }
                val userList = userModel?.getUserList()
                followBean = event.followBean
                if (userList == null || followBean == null) {
                    return
                }
                for (userBean in userList) {
                    if (userBean.uid == followBean.other_uid) {
                        val needShowState = followBean.need_show_state
                        if (needShowState != null) {
                            userBean.friendship_status =
                                FollowStateMapper.toFriendshipStatus(needShowState)
                        }
                        return
                    }
                }
                return
            }
            // Every other type needs a feed id that the feed model can resolve to a bean.
            var feedBean: FeedBean? = null
            val feedId = event.feedId
            if (!TextUtils.isEmpty(feedId)) {
                val pair = feedModel?.findFeedById(feedId!!)
                if (pair != null) {
                    feedBean = pair.first
                }
                // The index falls back to 0 when there is no data list.
                val indexOf = feedModel?.dataList?.indexOf(feedBean) ?: 0
                if (feedBean != null) {
                    when (event.eventType) {
                        // Type 1 captures the header offset before removing the bean, because an
                        // empty list can drop the offset to 1. It decrements the feed count and
                        // zeroes the unlock count once the feed count reaches zero or below. It
                        // then rebinds row 0 and removes the feed's row. When no feeds remain, the
                        // users are cleared, row 1 is removed and the empty state is shown.
                        1 -> {
                            val headerOffset = getHeaderOffset()
                            feedModel?.dataList?.removeAt(indexOf)
                            landmark?.setFeed_count((landmark?.feed_count ?: 0) - 1)
                            if ((landmark?.feed_count ?: 0) <= 0) {
                                landmark?.setUnlock_count(0)
                            }
                            adapter?.notifyItemChanged(0)
                            adapter?.notifyItemRemoved(indexOf + headerOffset)
                            if (feedModel?.dataList?.isEmpty() ?: true) {
                                userModel?.getUserList()?.clear()
                                adapter?.notifyItemRemoved(1)
                                showEmptyState()
                            }
                        }
                        // Type 2 copies the like state and count onto the bean without notifying
                        // the adapter.
                        2 -> {
                            feedBean.setIs_liked(event.is_liked)
                            feedBean.setLike_count(event.like_count)
                        }
                    }
                }
            }
        }
    }

    companion object {

        /**
         * Row 0 always uses `VIEW_TYPE_LANDMARK_INFO`. Row 1 uses `VIEW_TYPE_USER_LIST` or
         * `VIEW_TYPE_USER_LIST_EXT`.
         */
        private const val VIEW_TYPE_FEED_ITEM = 3

        private const val VIEW_TYPE_LANDMARK_INFO = 1

        private const val VIEW_TYPE_USER_LIST = 2

        private const val VIEW_TYPE_USER_LIST_EXT = 4

        private const val KEY_LANDMARK_BEAN = "KEY_LANDMARK_BEAN"

        /**
         * The only way the fragment gets the landmark argument that `onCreateView` requires.
         */
        fun newInstance(landmarkBean: LandmarkBean): LandmarkFragment {
            val landmarkFragment = LandmarkFragment()
            val bundle = Bundle()
            bundle.putSerializable(KEY_LANDMARK_BEAN, landmarkBean)
            landmarkFragment.arguments = bundle
            return landmarkFragment
        }
    }

    /**
     * Holds no fields. `bindItemViewHolder` leaves it as inflated.
     */
    inner class AllFeedsHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
