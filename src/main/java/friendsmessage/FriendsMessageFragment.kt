/*
 * Shows a paged list of friend messages mixed with recommended-user rows, and hands all loading to
 * a MessagePresenter that reports back through the FriendsMessageView callbacks. Pull-to-refresh,
 * load-more and loadFirstPage each check the network before calling presenter.refresh or loadMore.
 * Results land in showMessages or onLoadFailed, which update the adapter, the refresh spinner, the
 * load-more footer and the placeholder. Several fields are shared across callbacks: dataLoaded,
 * which survives saved state; the last clicked feed and uid, which a FeedEvent uses; and
 * friendInfoTracked, which pairs page-track start and stop. Views and presenter are set in
 * onViewCreated and later dereferenced with !!, so the other callbacks need it to have run.
 */
package friendsmessage

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.StatisticsRecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.homepager.message.TabMessageFragment
import com.renvozo.mtcommunity.homepager.message.friendsmessage.FriendsMessagePresenter
import com.renvozo.mtcommunity.relative.RelativeStyleEnum
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.follow.FollowCallback
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import analytics.exposure.ExposeRecommendUserCache
import analytics.report.StatisticsManager
import app.ads.download.PlaceHolderView
import app.friendmsg.FriendMessageAdapter
import app.recycler2.TaskCallback
import community.message.FriendMessageItem
import com.renvozo.mtcommunity.common.event.FeedEvent
import feedback.ProgressFragment
import app.ads.download.FollowStateMapper
import model.ListScrolledEvent
import listener.ItemClickListener
import recycler.UserItemAnimator
import events.EventCenter
import org.greenrobot.eventbus.Subscribe
import toast.ToastUtil
import display.DensityUtils
import utils.NetworkUtils

class FriendsMessageFragment : ProgressFragment(), PullToRefreshLayout.OnPullToRefreshListener,
    TaskCallback, FriendsMessageView, ItemClickListener<FriendMessageItem> {
    /**
     * Returns the fragment's own lifecycle, not the view lifecycle, so observers see
     * create-to-destroy events rather than view-scoped ones.
     */
    override fun getViewLifecycle(): Lifecycle {
        return lifecycle
    }
    private var messageList: LoadMoreRecyclerView? = null
    private var adapter: FriendMessageAdapter? = null
    private var refreshLayout: PullToRefreshLayout? = null
    private var stateView: PlaceHolderView? = null
    /**
     * Set in onViewCreated to a FriendsMessagePresenter that receives this fragment as its view.
     */
    private var presenter: MessagePresenter? = null

    /**
     * lastClickUid and lastClickFeedId are set when a comment or feed row opens a detail page and
     * cleared in onResume; 0 and null mean nothing is pending for onEventFeedEvent.
     */
    private var lastClickUid: Long = 0
    private var lastClickFeedId: String? = null
    /**
     * True between startPageTrack and stopPageTrack, so each start is matched by exactly one stop.
     */
    private var friendInfoTracked = false
    /**
     * 标识是否加载了数据
     */
    private var dataLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy rather than with the view, so FeedEvents
        // can arrive while no view exists; the handler only needs the host activity.
        EventCenter.getInstance().register(this)
        // At creation this only clears the exposure cache, because friendInfoTracked is still
        // false and no stop is sent.
        trackFriendInfoVisibility(false)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_friends_message, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventCenter.getInstance().unregister(this)
    }

    @Subscribe
    fun onEventFeedEvent(feedEvent: FeedEvent) {
        // 返回到最后点击的 Feed 时打开其作者主页
        if (lastClickUid > 0 && !TextUtils.isEmpty(lastClickFeedId) && TextUtils.equals(feedEvent.feedId, lastClickFeedId)) {
            // Runs only when a uid was recorded, a feed id was recorded and it equals the event's
            // feed id; TextUtils.equals tolerates a null event id.
            UserHelper.startUserMainActivity(getHostActivity(), lastClickUid)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pausing always reports the page as invisible, which clears the exposure cache and stops
        // tracking if it had started.
        trackFriendInfoVisibility(false)
    }

    override fun onResume() {
        super.onResume()
        // Clearing here means a FeedEvent that arrives after the user is back on this page no
        // longer opens an author page.
        lastClickUid = 0
        lastClickFeedId = null
        val parent = parentFragment
        // Tracking starts only when the visible hint is set and the parent TabMessageFragment
        // reports it is initialized.
        if (userVisibleHint && parent is TabMessageFragment && parent.isInitialized) {
            trackFriendInfoVisibility(true)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored so that onViewCreated can reload the first page after recreation.
        outState.putBoolean(KEY_HAS_LOAD_DATE, dataLoaded)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Before resume, onResume and onPause drive tracking, so a hint change is only forwarded
        // while resumed.
        if (isResumed) {
            trackFriendInfoVisibility(isVisibleToUser)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        messageList = view.findViewById(R.id.recyclerView)
        refreshLayout = view.findViewById(R.id.pullToRefresh)
        val viewStub = view.findViewById<ViewStub>(R.id.vs_place_holder)
        // The placeholder offers a no-network state and a no-data state; the code below shows
        // state 2 when the network is down and state 1 when it is up with nothing to show.
        stateView = PlaceHolderView.Builder().setViewStub(viewStub).addNoNetworkState().addNoDataState()
            .build()
        messageList!!.setLayoutManager(LinearLayoutManager(view.context))
        refreshLayout!!.setOnPullToRefresh(this)
        messageList!!.setLoadMoreListener(this)
        adapter = FriendMessageAdapter(this)
        adapter!!.setFollowListener2(followListener)
        @Suppress("UNCHECKED_CAST")
        messageList!!.setAdapter(adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?)
        messageList!!.setItemAnimator(UserItemAnimator())
        // This must come before the loadFirstPage calls at the end of this method, because those
        // dereference presenter.
        presenter = FriendsMessagePresenter(this)
        messageList!!.addItemDecoration(MessageDividerDecoration())
        messageList!!.setLoadMoreLayoutBackgroundRes(R.color.color_F4F4F4)
        messageList!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                var firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
                // No visible row, or a position beyond the current data, ends the callback without
                // reporting.
                if (firstVisibleItemPosition < 0 || lastVisibleItemPosition >= adapter!!.itemCount) {
                    return
                }
                val item = adapter!!.getItem(lastVisibleItemPosition)
                // Exposure is reported only when the last visible row has item type 1, so
                // ListScrolledEvent is also posted only in that case.
                if (item == null || item.itemType != 1) {
                    return
                }
                // 统计可见的推荐用户曝光
                val beanList = ArrayList<BaseBean>()
                // Walks every visible row. Example: rows 3..7 visible, with rows 5, 6 and 7 of
                // type 1 and each having a recommendUser, yields a batch of three beans.
                while (firstVisibleItemPosition <= lastVisibleItemPosition) {
                    val itemWrapper = adapter!!.getItem(firstVisibleItemPosition)
                    if (itemWrapper != null && itemWrapper.itemType == 1 && itemWrapper.recommendUser != null) {
                        val bean = StatisticsRecommendUserBean(itemWrapper.recommendUser)
                        // Source code 12 matches the "from" value sent with recommend_user/click
                        // in onItemClick.
                        bean.from = 12
                        beanList.add(bean)
                    }
                    firstVisibleItemPosition++
                }
                StatisticsManager.getInstance().reportBatch("recommend_user/expose", beanList)
                EventCenter.getInstance().post(ListScrolledEvent())
            }
        })
        if (savedInstanceState != null) {
            // After recreation the first page is reloaded only if data had been loaded before.
            dataLoaded = savedInstanceState.getBoolean(KEY_HAS_LOAD_DATE)
            if (dataLoaded) {
                loadFirstPage(false)
            }
        }

        // 参数要求创建时直接加载数据
        val arguments = arguments
        if (arguments != null) {
            // With a restored dataLoaded of true, loadDataIfNeeded returns at once, so at most one
            // first-page load starts here.
            val loadWhenCreateView = arguments.getBoolean(ARGS_KEY_LOAD_DATA_WHEN_CREATED)
            if (loadWhenCreateView) {
                loadDataIfNeeded()
            }
        }
    }

    override fun onRefresh() {
        // Trace tags distinguish entry points: "0.0" pull-refresh, "1.0" load-more, and "0.2" or
        // "3.0" from loadFirstPage.
        FeedEventReporter.refreshFeedTraceId(hashCode(), "0.0")
        if (messageList!!.isLoadMoreLoading()) {
            // A pending load-more is reset before a refresh starts.
            messageList!!.resetLoadMore()
        }
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            // The toast appears only over existing content; for an empty list,
            // presenter.showLoadError supplies the failure UI.
            if (!adapter!!.isEmpty) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            refreshLayout!!.setRefreshing(false)
            presenter!!.showLoadError()
            return
        }

        presenter!!.refresh()
    }

    override fun onLoadMore() {
        FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
        if (refreshLayout!!.isRefreshing) {
            // A running refresh takes precedence: the load-more request is reset and dropped.
            messageList!!.resetLoadMore()
            return
        }
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            messageList!!.resetLoadMore()
            return
        }

        presenter!!.loadMore()
    }

    override fun showRecommendUsers(startDataPosition: Long, recommendUserBeanList: List<RecommendUserBean>) {
        // 数据处理
        if (adapter == null || messageList == null || recommendUserBeanList.isEmpty()) {
            return
        }
        // The adapter change is queued on the list's message handler instead of being applied
        // during this call.
        messageList!!.post(Runnable { postRecommendUsers(startDataPosition, recommendUserBeanList) })
    }

    private fun postRecommendUsers(startDataPosition: Long, recommendUserBeanList: List<RecommendUserBean>) {
        // startDataPosition is passed unchanged to the adapter, which decides which rows it
        // replaces.
        adapter!!.replaceUser(startDataPosition, recommendUserBeanList)
    }

    override fun onLoadFailed(errorMsg: String?, isRefresh: Boolean, isFromCache: Boolean) {
        // Callbacks arriving after the host is gone or finishing are ignored.
        if (getHostActivity() == null || getHostActivity()!!.isFinishing) {
            return
        }
        refreshLayout!!.setRefreshing(false)
        // Empty list: a failed refresh shows placeholder state 2 and a failed load-more defers to
        // presenter.showLoadError; with content, the server message is toasted, or else a network
        // toast appears when offline.
        if (adapter!!.isEmpty) {
            if (isRefresh) {
                stateView!!.showState(2)
            } else {
                presenter!!.showLoadError()
            }
        } else if (!TextUtils.isEmpty(errorMsg)) {
            ToastUtil.showShortToast(errorMsg)
        } else {
            if (!adapter!!.isEmpty && !NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
        }

        if (!adapter!!.isEmpty) {
            // 有数据的情况下,不改变页面的显示
            messageList!!.resetLoadingState()
            messageList!!.resetLoadMore()
        }
    }

    override fun showMessages(messages: List<FriendMessageItem>, isRefresh: Boolean,
                              hasMore: Boolean) {
        if (getHostActivity() == null || getHostActivity()!!.isFinishing) {
            return
        }
        refreshLayout!!.setRefreshing(false)
        if (isRefresh) {
            // A refresh replaces all rows; an empty result with no more pages shows placeholder
            // state 2 when offline, otherwise state 1.
            adapter!!.replaceItems(messages)
            if (adapter!!.isEmpty && !hasMore) {
                if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
                    stateView!!.showState(2)
                } else {
                    stateView!!.showState(1)
                }
            }
        } else {
            // Load-more appends, and an empty page leaves the rows untouched.
            if (!messages.isEmpty()) {
                adapter!!.addItems(messages)
            }
        }
        if (adapter!!.itemCount > 0) {
            // Any rows at all hide the placeholder, whatever state it showed.
            stateView!!.hide()
        }
        messageList!!.resetLoadMore()

        // End of data: with 20 rows and an empty last page the footer shows no-more; with no rows
        // the no-data state is shown.
        if (!hasMore && messages.isEmpty()) {
            if (adapter!!.itemCount > 0) {
                messageList!!.markNoMore()
            } else {
                stateView!!.showState(1)
            }
        }
    }

    override fun isEmpty(): Boolean {
        // Also reports empty before onViewCreated has created the adapter.
        return adapter == null || adapter!!.itemCount == 0
    }

    override fun getMessages(): List<FriendMessageItem>? {
        return if (adapter == null) {
            null
        } else adapter!!.items
    }

    override fun notifyDataChanged() {
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onItemClick(view: View, messageBeanWrapper: FriendMessageItem, position: Int) {
        // Item type 0 rows are messages and type 1 rows are recommended users; the tracking
        // segment is the 1-based position, so row 0 becomes "1".
        if (messageBeanWrapper.itemType == 0) {
            PageTracker.getInstance().setOutSegments("top", (position + 1).toString())
            val messageBean = messageBeanWrapper.messageBean

            if (messageBean != null) {
                if (messageBean.type == 3) {// 评论消息
                    // A parent comment id of 0 is sent as an empty string.
                    var parentCommentId = ""
                    if (messageBean.comment.parentCommentId != 0L) {
                        parentCommentId = messageBean.comment.parentCommentId.toString()
                    }

                    val activity = getHostActivity()
                    if (activity != null) {
                        ImageDetailActivity.startDetailActivityForComment(activity, messageBean.comment.feedId.toString(),
                            messageBean.comment.commentId.toString(), parentCommentId, 22)
                    }
                    // Recorded after launching detail so that a matching FeedEvent can open this
                    // user's page.
                    lastClickFeedId = messageBean.comment.feedId.toString()
                    lastClickUid = messageBean.comment.user.uid
                } else if (messageBean.type == 2) {// Feed 消息
                    // Only the first feed of the message is opened, and nothing happens when the
                    // list is empty.
                    if (messageBean.feeds.size > 0) {
                        val feed = messageBean.feeds[0]
                        val activity = getHostActivity()
                        if (activity != null) {
                            ImageDetailActivity.startDetailActivityByFeedId(activity, 22, feed.feedId.toString(),
                                22, null)
                        }
                        lastClickFeedId = feed.feedId.toString()
                        lastClickUid = feed.user.uid
                    }
                } else if (messageBean.type == 1) {// 关注消息
                    val targetUID = messageBean.uid
                    // Follow messages open the follow page and do not record a last click.
                    FollowStateMapper.openFollowPage(targetUID, secureContextForUI, RelativeStyleEnum.MY_FOLLOW)
                }
            }
        } else if (messageBeanWrapper.itemType == 1) {
            // 跳转
            val activity = getHostActivity()
            if (activity != null) {
                val recommendOffset = presenter!!.recommendOffset
                val recommendUid = messageBeanWrapper.recommendUser?.uid
                if (recommendOffset > 0) {
                    // Segments count from the first recommended row. Example: position 12 with
                    // recommendOffset 10 gives "3"; with an offset of 0 or less, no segment is set
                    // and no click is reported.
                    val pageSegment = (position - recommendOffset + 1).toString()
                    PageTracker.getInstance().setOutSegments("user_recommend", pageSegment)
                    val recommendUser = messageBeanWrapper.recommendUser
                    if (recommendUser != null) {
                        FeedEventReporter.reportUserClick(recommendUser.uid, recommendUser.screen_name, recommendUser.scm, "user_recommend", pageSegment)
                    }
                }
                if (recommendUid != null) {
                    // Opens the user's page at tab 2 only when a recommended user with a uid is
                    // attached.
                    UserHelper.startUserMainActivityAtTab(activity, recommendUid, 2)
                }
            }

            // 点击统计
            val clickedUser = messageBeanWrapper.recommendUser
            // The click statistic is sent even when the host activity is gone.
            if (clickedUser != null) {
                val jsonObject = JsonObject()
                jsonObject.addProperty("target_uid", clickedUser.uid)
                jsonObject.addProperty("from", 12)
                jsonObject.addProperty("type", clickedUser.user_type)
                jsonObject.addProperty("click_type", 1)
                StatisticsManager.getInstance().onEvent("recommend_user/click", jsonObject)
            }
        }
    }

    /**
     * False always clears the exposure cache and stops tracking if it was started; true starts
     * tracking once, and only while resumed.
     */
    fun trackFriendInfoVisibility(visibility: Boolean) {
        // 曝光清空
        if (!visibility) {
            ExposeRecommendUserCache.clear()
        }

        // The isResumed check means the call from onCreate can never start tracking.
        if (!friendInfoTracked && visibility && isResumed) {
            PageTracker.getInstance().startPageTrack(getHostActivity(), 0, "mtsq_world_friendinfo", "mtsq_world_friendinfo",
                ArrayList())
            friendInfoTracked = true
        }
        if (friendInfoTracked && !visibility) {
            PageTracker.getInstance().stopPageTrack(getHostActivity(), "mtsq_world_friendinfo", ArrayList())
            friendInfoTracked = false
        }
    }

    /**
     * 设置用户是否可以看到当前 Fragment.
     */
    fun onUserVisible(userVisible: Boolean) {
        // Does nothing until the host is alive and onViewCreated has built the adapter.
        if (getHostActivity() == null || getHostActivity()!!.isFinishing || adapter == null) {
            return
        }
        // 设置用户可见, 且已加载过数据
        if (userVisible && dataLoaded) {
            // Becoming visible reloads the first page only if data was loaded earlier; hiding
            // resets dataLoaded, so the next loadDataIfNeeded loads again.
            loadFirstPage(false)
        }
        if (!userVisible) {
            dataLoaded = false
        }
    }

    fun loadDataIfNeeded() {
        // Guards against repeat loads; only onUserVisible(false) resets the flag.
        if (dataLoaded) {
            return
        }
        loadFirstPage(false)
        dataLoaded = true
    }

    fun loadFirstPage(firstAutoResume: Boolean) {
        // Skips the load when AccountLoginHelper.isSkipAllowed returns false or no view exists
        // yet.
        if (!AccountLoginHelper.isSkipAllowed() || messageList == null) {
            return
        }
        // No second request is started while a refresh is running.
        if (refreshLayout!!.isRefreshing) {
            return
        }
        // Scrolls to the top and shows the spinner before the request, so the spinner is visible
        // even on the offline path below.
        messageList!!.scrollToPosition(0)
        refreshLayout!!.showRefreshing()
        // Every call in this class passes false, which selects trace tag "3.0".
        FeedEventReporter.refreshFeedTraceId(hashCode(), if (firstAutoResume) "0.2" else "3.0")
        if (messageList!!.isLoadMoreLoading()) {
            messageList!!.resetLoadMore()
        }
        if (!NetworkUtils.isNetworkAvailable(BaseApplication.getApplication())) {
            if (!adapter!!.isEmpty) {
                ToastUtil.showResToast(R.string.feedback_error_network)
            }
            refreshLayout!!.setRefreshing(false)
            //show loaded failed ui
            presenter!!.showLoadError()
            return
        }

        presenter!!.refresh()
    }

    /**
     * A property initializer, so it already exists when onViewCreated hands it to the adapter;
     * only onFollowChanged acts, passing the uid to the presenter.
     */
    private val followListener = object : FollowCallback {
        override fun onFollowStateChanged(state: FollowView.FollowState) {

        }

        override fun onFollowChanged(uid: Long, follow: Boolean) {
            presenter!!.updateFollowState(uid)
        }
    }

    /**
     * Draws a 0.5dp line along the top of each row, starting 16dp from the left and running to the
     * list's right edge.
     */
    inner class MessageDividerDecoration : RecyclerView.ItemDecoration() {

        private val mPaddingLeft = DensityUtils.dpToPx(16f)
        private val mHeight = DensityUtils.dpToPx(0.5f)
        private val mPaint: Paint

        init {
            mPaint = Paint()
            mPaint.color = Color.parseColor("#e8e8e8")
        }

        override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDrawOver(canvas, parent, state)
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val childView = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(childView)
                // Position 0 has no row above it and gets no line; positions outside the data,
                // including -1, are skipped.
                if (position > 0 && position < adapter!!.itemCount) {
                    //类型 2 的条目不绘制分割线
                    if (adapter!!.items[position].itemType == 2) {
                        continue
                    }
                    //前一条为类型 2 时不绘制分割线
                    if (adapter!!.items[position - 1].itemType == 2) {
                        continue
                    }
                    // The line sits on this row's top edge, between it and the previous row.
                    val y = childView.top
                    val top = y
                    val bottom = y + mHeight
                    //最后一条不绘制
                    if (position != adapter!!.itemCount - 1) {
                        canvas.drawRect(mPaddingLeft.toFloat(), top.toFloat(), parent.width.toFloat(), bottom.toFloat(), mPaint)
                    }
                }
            }
        }
    }

    companion object {
        private const val KEY_HAS_LOAD_DATE = "has_load_data"
        private const val ARGS_KEY_LOAD_DATA_WHEN_CREATED = "ARGS_KEY_LOAD_DATA_WHEN_CREATED"

        /**
         * Passing true makes onViewCreated call loadDataIfNeeded as soon as the view exists.
         */
        fun newInstance(loadDataWhenCreated: Boolean): FriendsMessageFragment {
            val fragment = FriendsMessageFragment()
            val args = Bundle()
            args.putBoolean(ARGS_KEY_LOAD_DATA_WHEN_CREATED, loadDataWhenCreated)
            fragment.arguments = args
            return fragment
        }
    }

}
