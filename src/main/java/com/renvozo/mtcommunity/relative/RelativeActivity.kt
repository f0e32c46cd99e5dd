/*
 * Shows a paged list of users tied to one uid: the MY_FOLLOW style loads pages through
 * listFollowers and any other style through listFans. loadData asks FriendshipApi for a page with
 * the shared callback's cursor. The callback then fills `list` on the UI thread, refreshes the
 * adapter and switches between the list and the placeholder. EventBus handlers, registered in
 * onCreate and unregistered in onDestroy, change single rows in place when their follow state
 * changes. onStop detaches the adapter only after a row was clicked, and onRestart attaches it
 * again at the saved scroll position.
 */
package com.renvozo.mtcommunity.relative

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.requests.FriendshipApi
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.FollowBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.util.ImageThumbnailUtils
import app.database.CommunityDatabase
import app.ads.download.FollowStateMapper
import common.ReceiveItemDecoration
import app.launch.HomeStyleHelper
import app.model.CursorState
import app.model.PagingParams
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.net.params.ScrollToTopHelper
import app.window.StatusBarUtils2
import app.window.WindowInsetsUtils
import toast.ToastUtil
import app.ads.download.PlaceHolderView
import app.ads.download.UserDisplayHelper

class RelativeActivity : CommunityBaseActivity(), View.OnClickListener {
    private var loadMoreRecyclerView: LoadMoreRecyclerView? = null
    private var layoutManager : LinearLayoutManager? = null

    private var refreshLayout: PullToRefreshLayout? = null

    private var adapter : RelativeAdapter? = null

    /**
     * Taken from the "uid" extra, or 0 when the extra is absent. It is compared with the signed-in
     * uid to pick placeholder texts and follow-view source tags.
     */
    private var uid = 0L

    private var style: RelativeStyleEnum? = null
    private var isFromMeTab = false

    private var placeHolder: PlaceHolderView? = null
    /**
     * Set when a row opens a user page. onStop detaches the adapter only while this is true, and
     * onRestart clears it.
     */
    private var clicked = false

    /**
     * Pixel top of the first attached child, saved when the adapter is detached and passed to
     * scrollToPositionWithOffset when it is attached again.
     */
    private var scrollOffset = 0
    private var scrollPosition = 0

    private val api = FriendshipApi()

    /**
     * The trace id is refreshed with "3.0" only on the first resume after creation. The flag is
     * cleared there, so returning from another screen does not refresh it.
     */
    private val lifecycleObserver = object : LifecycleObserver {
        private var created = false

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onCreate() {
            created = true
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onResume() {
            if (created) {
                FeedEventReporter.refreshFeedTraceId(this@RelativeActivity.hashCode(), "3.0")
                created = false
            }
        }
    }

    /**
     * Backing data for RelativeAdapter, row for row. Every mutation happens on the main thread,
     * either inside runOnUiThread or in MAIN-mode subscribers, so adapter reads never race with
     * writes.
     */
    private val list = ArrayList<FollowBean>()
    /**
     * One callback serves every page. It holds the paging cursor that loadData reads through
     * getNextCursor and clears through resetPaging(true).
     */
    private val callback = object : PagerResponseCallback<FollowBean>() {
        override fun onPageResult(data: MutableList<FollowBean>?, reload: Boolean, noMore: Boolean, cache: Boolean) {
            super.onPageResult(data, reload, noMore, cache)
            // A null page only stops the refresh spinner. The list, adapter and placeholder keep
            // their previous state.
            if (data == null) {
                runOnUiThread {
                    refreshLayout?.isRefreshing = false
                }
                return
            }

            runOnUiThread {
                // A reload replaces all rows, and a later page is appended after the existing
                // ones.
                if (reload) {
                    list.clear()
                    list.addAll(data)
                } else {
                    list.addAll(data)
                }
                // PagingParams(0) is posted only for MY_FOLLOWER pages that come from the network,
                // not from cache.
                if (style == RelativeStyleEnum.MY_FOLLOWER && !cache) {
                    EventBus.getDefault().post(PagingParams(0))
                }
                finishLoading(true, noMore, cache)
                adapter?.notifyDataSetChanged()
                // An empty list after a reload shows the empty placeholder. Any rows at all show
                // the list.
                applyEmptyState(list.size)
            }
        }

        override fun handleResponseFailure(respone: ResponseBean) {
            super.handleResponseFailure(respone)
            runOnUiThread {
                // hasData is false, so finishLoading only stops the spinner and leaves the
                // load-more footer to resetLoadingState.
                finishLoading(hasData = false, noMore = false, cache = false)
                loadMoreRecyclerView?.resetLoadingState()
                if (!TextUtils.isEmpty(respone.msg)) {
                    ToastUtil.showShortToast(respone.msg)
                }
                // -1 makes applyEmptyState show its network-error toast and the error placeholder,
                // in addition to any message toast above.
                if (respone.isNetworkError) {
                    applyEmptyState(-1)
                }
            }
        }

        override fun onResponse(statusCode: Int, headers: Map<String, List<String>>?, responseString: String) {
            super.onResponse(statusCode, headers, responseString)
            runOnUiThread {
                try {
                    val data = JSONObject(responseString).optJSONObject("data")
                    // The total is applied only when the payload carries total_num. If it is
                    // present and the list belongs to the signed-in user, the cached current user
                    // is updated and saved before the count is passed on.
                    if (data != null && data.has("total_num")) {
                        val count = data.optInt("total_num")

                        val me = AccountLoginHelper.getCurrentUserBean()
                        if (me != null && uid == AccountLoginHelper.getCurrentUid()) {
                            if (style == RelativeStyleEnum.MY_FOLLOW) {
                                me.follower_count = count
                            } else {
                                me.fan_count = count
                            }
                            // 更新本地数据
                            CommunityDatabase.getInstance().cacheUser(me)
                        }

                        // For example, total_num 15 for uid 42 under MY_FOLLOW posts
                        // PagingParams(6, 42, 15); under MY_FOLLOWER it posts PagingParams(4, 42,
                        // 15).
                        val pageType = if (style == RelativeStyleEnum.MY_FOLLOW) 6 else 4

                        EventBus.getDefault().post(PagingParams(pageType, uid, count))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Reads style and uid, so it must run after onCreate has set them. Placeholder state 2 is the
     * no-network view. State 1 is the empty view, whose text and image depend on the style and on
     * whether uid is the signed-in user.
     */
    private fun initView() {
        val title : TextView = findViewById(R.id.tv_toolbar_title)

        val builder = PlaceHolderView.Builder()
                .setViewStub(findViewById(R.id.vs_place_holder))
                .putState(2, R.string.community_no_network_notify, R.drawable.bg_nonetwork)
        if (style == RelativeStyleEnum.MY_FOLLOW) {
            title.setText(R.string.account_my_follow)
            if (uid == AccountLoginHelper.getCurrentUid()) {
                builder.putState(1, (if (HomeStyleHelper.shouldUseNewHomePage()) R.string.page_no_follow_me_new else R.string.page_no_follow_me), R.drawable.community_icon_no_data_default)
            } else {
                builder.putState(1, R.string.page_no_follow_his, R.drawable.community_icon_no_follow_others)
            }
        } else {
            title.setText(R.string.account_my_follower)
            if (uid == AccountLoginHelper.getCurrentUid()) {
                builder.putState(1, R.string.page_no_follower_me, R.drawable.community_icon_no_fan_self)
            } else {
                builder.putState(1, R.string.page_no_follower_his, R.drawable.community_icon_no_fan_others)
            }
        }
        placeHolder = builder.build()

        findViewById<View>(R.id.btn_back).setOnClickListener(this)

        loadMoreRecyclerView = findViewById(R.id.rv_relative)

        refreshLayout = findViewById(R.id.ptrl_relative)
        refreshLayout?.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                FeedEventReporter.refreshFeedTraceId(this@RelativeActivity.hashCode(), "0.0")
                // showRefreshing is false because the pull gesture already shows the spinner.
                loadData(true, false)
            }
        })

        ScrollToTopHelper.create().bind(findViewById(R.id.toolbar), loadMoreRecyclerView)

        layoutManager = LinearLayoutManager(this)
        layoutManager?.orientation = LinearLayoutManager.VERTICAL

        adapter = RelativeAdapter()

        loadMoreRecyclerView?.run {
            setLayoutManager(this@RelativeActivity.layoutManager)
            @Suppress("UNCHECKED_CAST")
            setAdapter(this@RelativeActivity.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?)
            // The `!!` cannot fail here because the adapter is assigned just above.
            addItemDecoration(ReceiveItemDecoration(this@RelativeActivity.adapter!!))
            setLoadMoreListener {
                FeedEventReporter.refreshFeedTraceId(this@RelativeActivity.hashCode(), "1.0")
                // A load-more request keeps the cursor (reset is false), so the callback appends
                // the next page.
                loadData(false, true)
            }
            setLoadMoreLayoutBackgroundRes(R.color.color_f7f7f7)
        }
    }

    /**
     * A negative count means a network failure, zero means no rows, and a positive count shows the
     * list. For example, -1 hides the list and shows the error state, while 3 hides the
     * placeholder.
     */
    private fun applyEmptyState(count: Int) {
        when {
            count < 0 -> {
                ToastUtil.showResToast(R.string.feedback_error_network)
                loadMoreRecyclerView?.visibility = View.GONE
                placeHolder?.showError()
            }
            count == 0 -> {
                loadMoreRecyclerView?.visibility = View.GONE
                placeHolder?.showEmpty()
            }
            else -> {
                loadMoreRecyclerView?.visibility = View.VISIBLE
                placeHolder?.hide()
            }
        }
    }

    /**
     * When reset is true, the load-more footer and the callback's paging are cleared first, so
     * getNextCursor starts from the first page. Each request asks for 20 items.
     */
    private fun loadData(reset: Boolean, showRefreshing: Boolean) {
        if (reset) {
            if (showRefreshing) {
                refreshLayout?.showRefreshing()
            }
            loadMoreRecyclerView?.resetLoadMore()
            callback.resetPaging(true)
        }
        if (style == RelativeStyleEnum.MY_FOLLOW) {
            api.listFollowers(uid, callback.getNextCursor(), 20, callback)
        } else {
            api.listFans(uid, callback.getNextCursor(), 20, callback)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils2.setFullScreenLayout(this)
        val intent = intent
        setContentView(R.layout.activity_user_relative)
        WindowInsetsUtils.setToolbarSpace(findViewById<View>(R.id.toolbar) as ViewGroup)
        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this)
        // A missing style extra falls back to MY_FOLLOW. Any other serializable type fails at the
        // cast below.
        val anyStyle = intent.getSerializableExtra(KEY_USER_RELATIVE_STYLE)
        uid = intent.getLongExtra(UID, 0)
        isFromMeTab = intent.getBooleanExtra(KEY_IS_FROM_ME_TAB, false)
        style = if (null == anyStyle) {
            RelativeStyleEnum.MY_FOLLOW
        } else {
            anyStyle as RelativeStyleEnum
        }

        PageStatisticsObserver.observe(lifecycle, if (style == RelativeStyleEnum.MY_FOLLOW) "world_follow" else "world_follower") {
            this
        }
        lifecycle.addObserver(lifecycleObserver)
        // The cache uid is set before the first loadData so that the callback sees it from the
        // first page on.
        callback.setCacheUid(uid)

        // initView runs before loadData so that refreshLayout and the list exist when the spinner
        // is shown.
        initView()
        loadData(true, true)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(feedEvent: FeedEvent?) {
        // Only eventType 4 is handled. The first row whose uid equals other_uid gets its
        // friendship_status updated, and so does the follow view of its holder if that row is
        // currently laid out. Off-screen rows pick up the new status on their next bind.
        if (feedEvent != null && feedEvent.eventType == 4) {
            val followBean = feedEvent.followBean ?: return

            for (i in list.indices) {
                if (list[i].uid == followBean.other_uid) {
                    val bean = list[i]
                    val viewHolder = loadMoreRecyclerView?.findViewHolderForAdapterPosition(i)
                    val realHolder = if (viewHolder is RelativeViewHolder) viewHolder else null
                    val needShowState = followBean.need_show_state
                    if (needShowState != null) {
                        bean.friendship_status = FollowStateMapper.toFriendshipStatus(needShowState)
                        realHolder?.followView?.tryUpdateShowState(needShowState)
                    }

                    break
                }
            }
            // Runs whether or not a matching row was found.
            applyEmptyState(list.size)
        }
    }

    override fun onRestart() {
        super.onRestart()
        clicked = false

        // 连接列表
        setListMode(true)
    }

    /**
     * Detaching here lets setListMode save the scroll position before the user page covers this
     * screen.
     */
    override fun onStop() {
        super.onStop()

        if (clicked) {
            // 保存列表
            setListMode(false)
        }
    }

    /**
     * Returns at once when the adapter is already in the requested state, so repeated stop and
     * restart calls are harmless. On detach it saves the first child's adapter position and top.
     * For example, position 7 with top -30 is restored as scrollToPositionWithOffset(7, -30) when
     * the adapter is attached again.
     */
    private fun setListMode(listMode: Boolean) {
        if (isAdapterAttached == listMode) {
            return
        }

        if (!listMode) {
            val layoutChild = layoutManager?.getChildAt(0)
            if (layoutChild != null) {
                scrollOffset = layoutChild.top
                scrollPosition = layoutManager?.getPosition(layoutChild) ?: -1
            }
        }

        isAdapterAttached = listMode

        if (loadMoreRecyclerView != null && (!listMode || adapter != null)) {
            loadMoreRecyclerView?.swapAdapter(if (listMode) adapter else null, true)
        }

        if (listMode) {
            layoutManager?.scrollToPositionWithOffset(scrollPosition, scrollOffset)
        }
    }

    /**
     * Starts true because initView attaches the adapter.
     */
    private var isAdapterAttached = true

    /**
     * Always posts to the UI thread. With hasData false it only stops the refresh spinner.
     */
    fun finishLoading(hasData: Boolean, noMore: Boolean, cache: Boolean) {
        runOnUiThread {
            if (hasData) {
                loadMoreRecyclerView?.run {
                    setCache(cache)

                    if (noMore) {
                        markNoMore()
                    } else {
                        showLoadMoreError()
                    }
                }
            }

            refreshLayout?.isRefreshing = false
        }
    }

    /**
     * The view fields are filled in onCreateViewHolder. descView stays null for rows built from
     * the layout without a description.
     */
    private inner class RelativeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nameView: TextView? = null
        var descView: TextView? = null
        var followView: FollowView? = null
        var avatarView: ImageView? = null

        init {
            itemView.setOnClickListener { v ->
                val position = loadMoreRecyclerView?.getChildAdapterPosition(v) ?: -1
                // The range check drops NO_POSITION (-1) and positions of rows that no longer
                // exist. The tracked index is 1-based, so the third row reports "3".
                if (position in list.indices) {
                    clicked = true
                    PageTracker.getInstance().setOutSegments("list", (position + 1).toString())
                    UserHelper.startUserMainActivity(this@RelativeActivity, list[position].uid)
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AccountEvent?) {
        event ?: return
        // Type 0 reloads from the first page with the spinner shown.
        if (event.type == 0) {
            loadData(true, true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(blackListEvent: CursorState) {
        // Events with hasMore false are ignored. Otherwise the row whose uid equals the event's
        // timestamp is set to UN_FOLLOW and redrawn.
        if (!blackListEvent.hasMore) {
            return
        }

        for (i in list.indices) {
            if (list[i].uid == blackListEvent.timestamp) {
                val bean = list[i]
                bean.friendship_status = FollowStateMapper.toFriendshipStatus(FollowView.FollowState.UN_FOLLOW)
                adapter?.notifyItemChanged(i)
                break
            }
        }
    }

    private inner class RelativeAdapter : RecyclerView.Adapter<RelativeViewHolder>() {

        override fun getItemCount(): Int {
            return list.size
        }

        /**
         * A row with a non-empty desc uses the layout with a description view, and any other row
         * uses the one without.
         */
        override fun getItemViewType(position: Int): Int {
            if (list.size == 0) return ITEM_TYPE_DESC
            return if (TextUtils.isEmpty(list[position].desc)) {
                ITEM_TYPE_NO_DESC
            } else {
                ITEM_TYPE_DESC
            }
        }

        override fun onBindViewHolder(holder: RelativeViewHolder, position: Int) {
            if (list.isEmpty()) return

            val model = list[position]

            holder.nameView?.text = model.screen_name.orEmpty()

            FeedEventReporter.setSpmTags(holder.followView, "list", (position + 1).toString())

            val url = ImageThumbnailUtils.getThumbnailUrl(model.avatar_url, 45)
            holder.avatarView?.let {
                UserDisplayHelper.loadAvatar(it, url, model.identity_type, 1)
            }

            // Only rows with a description have a descView, because getItemViewType sends empty
            // descriptions to the other layout.
            if (!TextUtils.isEmpty(model.desc)) {
                if (null != holder.descView) {
                    holder.descView?.text = model.desc
                }
            }

            // The signed-in user's own row never shows a follow button.
            if (model.uid == AccountLoginHelper.getCurrentUid()) {
                holder.followView?.visibility = View.GONE
            } else {
                holder.followView?.visibility = View.VISIBLE
                holder.followView?.bindUser(model.uid, FollowStateMapper.toFollowState(model.friendship_status), true)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelativeViewHolder {
            val itemView: View = when (viewType) {
                // The view is inflated with a null parent, so no parent layout params are applied.
                ITEM_TYPE_DESC -> View.inflate(parent.context, R.layout.relative_list_item_with_desc, null)
                ITEM_TYPE_NO_DESC -> View.inflate(parent.context, R.layout.relative_list_item_without_desc, null)
                else -> View.inflate(parent.context, R.layout.relative_list_item_without_desc, null)
            }
            val holder = RelativeViewHolder(itemView)
            if (viewType == ITEM_TYPE_DESC) {
                holder.descView = itemView.findViewById(R.id.relative_sign)
            }

            holder.followView = itemView.findViewById(R.id.fv_relative)
            holder.followView?.setEnableAnimation(true)
            // fromType is "0" for MY_FOLLOW and "4" for the other style when the screen came from
            // the me tab or uid equals the cached uid. Otherwise it is "2" and "3". For example,
            // another user's MY_FOLLOWER list gets "3".
            if (style != null) {
                if (isFromMeTab || (uid == AccountLoginHelper.getCachedUid())) {
                    holder.followView?.fromType = if (style == RelativeStyleEnum.MY_FOLLOW) "0" else "4"
                } else {
                    holder.followView?.fromType = if (style == RelativeStyleEnum.MY_FOLLOW) "2" else "3"
                }
            }
            holder.nameView = itemView.findViewById(R.id.relative_name)
            holder.avatarView = itemView.findViewById(R.id.relative_head)

            return holder
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_back -> {
                finish()
            }
        }
    }

    companion object {

        private const val KEY_USER_RELATIVE_STYLE = "key_user_relative_style"
        private const val KEY_IS_FROM_ME_TAB = "key_is_from_me_tab"
        private const val ITEM_TYPE_DESC = 0
        private const val ITEM_TYPE_NO_DESC = 1
        private const val UID = "uid"
    }
}
