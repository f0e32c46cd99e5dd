/*
 * Shows one of four received-activity lists, chosen by an int type passed in the fragment
 * arguments. loadData picks the UserApi request for that type and passes the single
 * responseCallback, which holds the paging cursor and cache key. The callback's onPageResult fills
 * the shared items list on the UI thread, updates the footer and placeholder through
 * updateListVisibility, and notifies the adapter. The inner adapter reads items and receiveType
 * directly to choose row layouts, bind rows and route clicks. EventBus subscribers, registered in
 * onCreate and unregistered in onDestroy, edit items when comments, feeds or follow states change
 * elsewhere; several of them dereference views with !!, so they rely on initViews having run from
 * onViewCreated.
 */
package app.receive

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.ReceiveBean
import com.renvozo.mtcommunity.common.bean.StatisticsFavoritesBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.bean.impl.core.BaseBean
import com.renvozo.mtcommunity.common.event.CommentEvent
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.network.api.impl.PagerResponseCallback
import com.renvozo.mtcommunity.common.statistics.AutoRefreshHelper
import com.renvozo.mtcommunity.detail.ImageDetailActivity
import com.renvozo.mtcommunity.favorites.CommunityFavoritesActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.PullToRefreshLayout
import com.renvozo.mtcommunity.widget.UserPendantLayout
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.util.ImageThumbnailUtils
import com.renvozo.util.RecyclerViewExposureHelper
import com.renvozo.mtcommunity.R
import feedback.ProgressFragment
import app.ads.download.FollowStateMapper
import common.ReceiveItemDecoration
import api.requests.UserApi
import analytics.report.StatisticsManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.ads.download.PlaceHolderView
import app.ads.download.TimeFormatter
import app.ads.download.UserDisplayHelper
import app.model.CursorState
import app.model.PagingParams
import app.net.params.ScrollToTopHelper as ScrollHelper
import app.bridge.ModuleBridge
import app.textlink2.TextLinkHelper
import clickutil.RapidActionGuard
import linktext.LinkRange
import link.LinkSpan
import linktext.LinkTextBuilder
import toast.ToastUtil
import display.DensityUtils
import frame.GlideRequestsFactory

class ReceiveFragment : ProgressFragment(), ScrollHelper.ExposeCallback {

    companion object {
        val tag: String = ReceiveFragment::class.java.name
        /**
         * Argument key for the list type; newInstance writes it and onCreate reads it back with -1
         * as the default for a missing value.
         */
        val keyReceiveType: String = "KEY_RECEIVE_TYPE"
        fun newInstance(type: Int): ReceiveFragment {
            val fragment = ReceiveFragment()
            val bundle = Bundle()
            bundle.putInt(keyReceiveType, type)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * View references are set in initViews and stay null until onViewCreated has run.
     */
    private var recyclerView: LoadMoreRecyclerView? = null
    private var refreshLayout: PullToRefreshLayout? = null
    private var emptyHelper: PlaceHolderView? = null
    private var adapter: ReceiveAdapter? = null
    private val dataLoader = UserApi()
    /**
     * Live backing list for the adapter, the exposure helper and every event handler; it is
     * changed only on the main thread.
     */
    private val items = ArrayList<ReceiveBean>()
    private var receiveType: Int = 0
    /**
     * Last page worth keeping (see the comment in onPageResult); only updateListVisibility reads
     * it, when a network failure has to decide between keeping the list and showing the error
     * placeholder.
     */
    private var receiveList: List<ReceiveBean>? = ArrayList()
    private var exposeHelper: RecyclerViewExposureHelper<ReceiveBean, BaseBean>? = null
    /**
     * One callback instance serves every load, so refresh and load-more share its cursor state,
     * and resetPaging before a refresh makes the next request start over.
     */
    private val responseCallback =

            object : PagerResponseCallback<ReceiveBean>() {

        // Stops the footer spinner and the pull-to-refresh spinner and toasts any server message;
        // only network errors go on to updateListVisibility(-1), so other failures leave the list
        // as it is.
        override fun handleResponseFailure(respone: ResponseBean) {
            super.handleResponseFailure(respone)
            runOnUi {
                recyclerView?.resetLoadingState()
                refreshLayout?.setRefreshing(false)
                if (!TextUtils.isEmpty(respone.msg)) {
                    ToastUtil.showShortToast(respone.msg)
                }
                if (respone.isNetworkError) {
                    updateListVisibility(-1)
                }
            }
        }

        // A null list is ignored entirely, including the refresh spinner. A refresh replaces items
        // and any other page appends. For example, a 20-row refresh followed by a 10-row load-more
        // leaves 30 rows.
        override fun onPageResult(list: List<ReceiveBean>?, isRefresh: Boolean, isEnd: Boolean, fromCache: Boolean) {
            super.onPageResult(list, isRefresh, isEnd, fromCache)
            if (list == null) {
                return
            }
            // Cached pages and pages with rows are kept here, so that a later network failure can
            // tell whether the list still has something to show.
            if (fromCache || list.isNotEmpty()) {
                receiveList = list
            }
            runOnUi {
                if (isRefresh) {
                    items.clear()
                    items.addAll(list)
                } else {
                    items.addAll(list)
                }
                // The footer learns whether the page came from cache, and isEnd alone decides
                // between the no-more state and the retry state.
                recyclerView?.run {
                    setCache(fromCache)
                    if (isEnd) {
                        markNoMore()
                    } else {
                        showLoadMoreError()
                    }
                }
                refreshLayout?.setRefreshing(false)
                updateListVisibility(items.size)
                adapter?.notifyDataSetChanged()

                // Only network pages post a PagingParams event. A type without a mapping, such as
                // mentions, returns from the lambda here, which skips nothing because this is the
                // last step.
                if (!fromCache) {
                    // 3: likes, 4: comments, 5: followers
                    val pagingParams = when (receiveType) {
                        3 -> PagingParams(2)
                        4 -> PagingParams(1)
                        5 -> PagingParams(0)
                        else -> return@runOnUi
                    }
                    EventBus.getDefault().post(pagingParams)
                }

            }
        }

    }


    /**
     * The size argument is a three-way code: negative means a network failure, zero shows the
     * empty placeholder, and positive shows the list. After a failure with a non-empty
     * receiveList, the user gets the toast and the list stays visible.
     */
    private fun updateListVisibility(size: Int) {
        if (size < 0) {
            ToastUtil.showResToast(R.string.feedback_error_network)
            if (receiveList!!.isEmpty()) {
                recyclerView!!.visibility = View.GONE
                emptyHelper!!.showError()
            }
        } else if (size == 0) {
            recyclerView!!.visibility = View.GONE
            emptyHelper!!.showEmpty()
        } else {
            recyclerView!!.visibility = View.VISIBLE
            emptyHelper!!.hide()
        }
    }

    /**
     * Asks ImageThumbnailUtils for the thumbnail form of a URL with the same argument 45 that
     * onBindViewHolder uses for avatars; it is used for the row thumbnail image.
     */
    private fun resolveAvatarUrl(url: String): String = ImageThumbnailUtils.getThumbnailUrl(url, 45)

    /**
     * Needs recyclerView to be set, which is why initViews calls it last. getItems hands the
     * helper the live items list, so exposure follows deletions made by the event handlers.
     */
    private fun initExposeHelper() {
        exposeHelper = object : RecyclerViewExposureHelper<ReceiveBean, BaseBean>(recyclerView!!) {
            override fun createStatistic(position: Int, item: ReceiveBean): BaseBean? {
                // Only likes-list rows with action 1, the folder-created rows, produce a
                // statistic; every other row returns null and is not reported.
                if (receiveType == 3 && item.action == 1) {
                    val statisticsFavoritesBean = StatisticsFavoritesBean()
                    statisticsFavoritesBean.collect_id = item.target_id
                    statisticsFavoritesBean.collect_name = item.folder_name
                    statisticsFavoritesBean.from = 4
                    statisticsFavoritesBean.collect_uid = item.user.uid
                    return statisticsFavoritesBean
                }
                return null
            }

            override fun getItem(position: Int): ReceiveBean? = null

            override fun getItems(): MutableList<ReceiveBean> = items

            override fun onReport(statisticList: MutableList<BaseBean>) {
                StatisticsManager.getInstance().reportBatch("collects/expose", statisticList)
            }

        }
    }


    /**
     * Builds the placeholder with a no-network state plus an empty state for the current type; a
     * type outside 3 to 6 gets no empty state. It then wires the adapter, load-more,
     * pull-to-refresh and the layout manager, and starts the first load.
     */
    private fun initViews(rootView: View) {
        val rv = rootView.findViewById<LoadMoreRecyclerView>(R.id.recyclerView)
        recyclerView = rv
        val emptyHelperBuilder = PlaceHolderView.Builder()
            .setViewStub(rootView.findViewById<ViewStub>(R.id.vs_place_holder))
            .addNoNetworkState()

        if (receiveType == 3) {
            emptyHelperBuilder.putState(1, R.string.page_no_like, R.drawable.community_icon_no_like)
        } else if (receiveType == 4) {
            emptyHelperBuilder.putState(1, R.string.page_no_comment, R.drawable.community_icon_no_comment)
        } else if (receiveType == 5) {
            emptyHelperBuilder.putState(1, R.string.page_no_follower_me, R.drawable.community_icon_no_fan_self)
        } else if (receiveType == 6) {
            emptyHelperBuilder.putState(1, R.string.community_at_me_empty, R.drawable.community_icon_no_data_default)
        }

        emptyHelper = emptyHelperBuilder.build()
        adapter = ReceiveAdapter()

        rv.adapter = adapter

        rv.setLoadMoreListener({ onLoadMore() })
        rv.setLoadMoreLayoutBackgroundRes(R.color.color_f7f7f7)
        refreshLayout = rootView.findViewById(R.id.rl_thumb)
        refreshLayout!!.setOnPullToRefresh(object : PullToRefreshLayout.OnPullToRefreshListener {
            override fun onRefresh() {
                // Each pull-to-refresh renews the feed trace id for this fragment instance with
                // "0.0", while onLoadMore uses "1.0".
                FeedEventReporter.refreshFeedTraceId(this@ReceiveFragment.hashCode(), "0.0")
                loadData(refresh = true, needDelay = false)
            }
        })

        val context = rootView.context
        rv.setLayoutManager(LinearLayoutManager(context))
        rv.addItemDecoration(ReceiveItemDecoration(adapter!!))
        // needDelay is true here, so the refresh spinner is shown for the first load;
        // pull-to-refresh passes false because the layout is already showing its own pull
        // indicator.
        loadData(refresh = true, needDelay = true)

        initExposeHelper()

    }

    private fun onLoadMore() {
        FeedEventReporter.refreshFeedTraceId(hashCode(), "1.0")
        loadData(refresh = false, needDelay = true)
    }

    /**
     * On refresh, the footer and the callback's paging are reset before the request is sent, so
     * getNextCursor gives the starting cursor. Without a refresh, the cursor left by the previous
     * page is sent. A type outside 3 to 6 sends no request at all.
     */
    private fun loadData(refresh: Boolean, needDelay: Boolean) {
        if (refresh) {
            refreshLayout?.run {
                if (needDelay) {
                    showRefreshing()
                }
            }
            recyclerView?.resetLoadMore()
            responseCallback.resetPaging(true)

        }

        // 3: likes, 4: comments, 5: followers, 6: mentions
        if (receiveType == 3) {
            dataLoader.loadReceivedLikes(responseCallback.getNextCursor(), null, responseCallback)
        } else if (receiveType == 4) {
            dataLoader.loadReceivedComments(responseCallback.getNextCursor(), null, responseCallback)

        } else if (receiveType == 5) {
            dataLoader.loadReceivedFans(responseCallback.getNextCursor(), null, responseCallback)

        } else if (receiveType == 6) {
            dataLoader.loadReceivedMentions(responseCallback.getNextCursor(), null, responseCallback)
        }
    }

    override fun onScrollToTop() {
        ScrollHelper.scrollToTop(recyclerView)
    }


    /**
     * Sets the cache key from whatever receiveType holds at attach time; onCreate sets it again
     * after reading the arguments.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        responseCallback.setCacheKey(receiveType.toString())
    }

    /**
     * A missing key yields -1 and finishes the host activity. The EventBus registration here has
     * to stay matched with the unregister call in onDestroy, or the bus keeps a reference to this
     * fragment. AutoRefreshHelper is tied to this fragment's lifecycle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            receiveType = arguments!!.getInt(keyReceiveType, -1)
            if (receiveType == -1) {
                getHostActivity()!!.finish()
            }
        }
        responseCallback.setCacheKey(receiveType.toString())
        EventBus.getDefault().register(this)
        AutoRefreshHelper.create(hashCode(), lifecycle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  = inflater.inflate(R.layout.fragment_unread, container, false)

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Acts only on comment deletions in the comments list. It removes the rows of the first
     * reply_count entries of originalReplies and then the row of the comment itself, every match
     * by comment_id. For example, a comment with 2 replies removes up to three ids. The explicit
     * iterators allow removal during the walk without a ConcurrentModificationException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommentEvent?) {
        if (event != null && receiveType == 4 && event.type == CommentEvent.commentDeleted) {
            val commentBean = event.commentBean!!
            if (commentBean.reply_count > 0) {
                val replyCount = commentBean.reply_count
                for (i in 0 until replyCount) {
                    val replyBean = commentBean.originalReplies[i]
                    val replyId = replyBean.comment_id
                    val iterator = items.iterator()
                    while (iterator.hasNext()) {
                        val receiveBean = iterator.next()
                        if (receiveBean.comment_id == replyId) {
                            iterator.remove()
                        }
                    }
                }
            }
            val selfId = commentBean.comment_id
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val receiveBean = iterator.next()
                if (receiveBean.comment_id == selfId) {
                    iterator.remove()
                }
            }
            adapter!!.notifyDataSetChanged()
            updateListVisibility(items.size)
        }
    }

    /**
     * Flushes batched statistics, such as the exposure reports, whenever the page is paused.
     */
    override fun onPause() {
        super.onPause()
        StatisticsManager.getInstance().flush()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    /**
     * Event type 1 removes every row whose feed_id matches, on any list type. Event type 4 on the
     * followers list updates only the first row whose user matches other_uid. The stored status is
     * always updated, and the follow view is refreshed in place only if that row currently has a
     * bound holder; off-screen rows pick up the new state on their next bind.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FeedEvent?) {
        if (event == null) {
            return
        }
        if (event.eventType == 1) {
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val receiveBean = iterator.next()
                if (receiveBean.feed_id == event.feedId) {
                    iterator.remove()
                }
            }
            adapter!!.notifyDataSetChanged()
            updateListVisibility(items.size)
        } else if (event.eventType == 4 && receiveType == 5) {
            val followEventBean = event.followBean ?: return
            val length = items.size
            for (i in 0 until length) {
                val item = items[i]
                val bean = item.user
                if (bean != null && bean.uid == followEventBean.other_uid) {
                    val newFollowState = followEventBean.need_show_state!!
                    bean.friendship_status = FollowStateMapper.toFriendshipStatus(newFollowState)
                    val vh = recyclerView!!.findViewHolderForAdapterPosition(i)
                    if (vh is ReceiveViewHolder) {
                        val followView = vh.followView
                        followView?.tryUpdateShowState(newFollowState)
                    }
                    return
                }
            }
        }
    }

    /**
     * The event's timestamp field is compared with user ids, and only the first matching row on
     * the followers list is set to UN_FOLLOW. A bound holder rebinds its follow view directly;
     * otherwise notifyItemChanged makes the adapter rebind the row from the updated model.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(blackListEvent: CursorState) {
        if (receiveType != 5) return

        val size = items.size
        for (i in 0 until size) {
            val item = items[i]
            item.user?.let {
                val uid = it.uid
                if (uid == blackListEvent.timestamp) {
                    val state = FollowView.FollowState.UN_FOLLOW
                    it.friendship_status = FollowStateMapper.toFriendshipStatus(state)
                    val holder = recyclerView!!.findViewHolderForAdapterPosition(i)
                    if (holder is ReceiveViewHolder) {
                        holder.followView?.bindUser(uid, state)

                    } else {
                        adapter!!.notifyItemChanged(i)
                    }
                    return
                }
            }
        }
    }

    /**
     * One holder class serves every row layout. The nullable fields are views that only some
     * layouts contain, because findViewById returns null for ids a layout lacks.
     */
    class ReceiveViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val bottomLayout: View
        val headerImage: ImageView
        val thumbImage: ImageView?
        val nameText: TextView
        val likeText: TextView?
        var contentText: TextView?
        val dateText: TextView
        val followView: FollowView?
        val pendantLayout: UserPendantLayout?


        init {
            bottomLayout = view.findViewById(R.id.rl_bottom)
            headerImage = view.findViewById(R.id.civ_receiver_header)
            thumbImage = view.findViewById(R.id.iv_receiver_thumb)
            nameText = view.findViewById(R.id.tv_receiver_name)
            likeText = view.findViewById(R.id.tv_receiver_like_you)
            contentText = view.findViewById(R.id.tv_receiver_content)
            dateText = view.findViewById(R.id.tv_receiver_date)
            followView = view.findViewById(R.id.follow_view)
            pendantLayout = view.findViewById(R.id.pendant_layout)

        }
    }


    /**
     * Inner class, so it reads the fragment's items, receiveType and context directly instead of
     * holding copies.
     */
    inner class ReceiveAdapter : RecyclerView.Adapter<ReceiveViewHolder>(), View.OnClickListener {


        /**
         * View types map from the list type as follows: comments use typeDefault, likes use
         * typeLike or typeFavorites depending on the row's action, followers use typeFans, and
         * mentions use typeAtMe.
         */
        private val typeDefault = 0
        private val typeLike = 1
        private val typeFans = 2
        private val typeAtMe = 3
        private val typeFavorites = 4

        override fun getItemCount() = items.size

        override fun getItemViewType(position: Int): Int {
            when (receiveType) {
                4 -> return typeDefault

                3 -> {
                    // action 1: the user created a favorites folder
                    return if (items[position].action == 1) {
                        typeFavorites
                    } else {
                        typeLike
                    }
                }

                5 -> return typeFans
                6 -> return typeAtMe
                else -> return super.getItemViewType(position)
            }
        }

        /**
         * Rows whose user is null return before anything is bound. The avatar is loaded from the
         * thumbnail URL, and the thumbnail image is loaded only when the layout has one and
         * bean.url is non-null.
         */
        override fun onBindViewHolder(holder: ReceiveViewHolder, position: Int) {

            if (items.isEmpty()) return

            val bean = items[position]
            val user = bean.user ?: return
            val headUrl = ImageThumbnailUtils.getThumbnailUrl(user.avatar_url, 45)
            UserDisplayHelper.loadAvatar(holder.headerImage, headUrl, user.identity_type, 1)

            holder.thumbImage?.let { imageView ->
                val url = bean.url ?: return@let

                GlideRequestsFactory.with(context!!)
                    .load(resolveAvatarUrl(url))
                    .placeholder(R.drawable.bg_icon_default)
                    .into(imageView)
            }
            // Applies to every list except comments, and to every row except favorites rows. It
            // reserves room for the like text beside the name. The name's right margin becomes the
            // measured text width plus 6dp, and the like text gets a negative left margin of the
            // same width so it sits in that gap. For example, an 80px text at 3x density gives
            // rightMargin 98 and leftMargin -80. likeText!! relies on these layouts containing
            // that view.
            if (receiveType != 4 && getItemViewType(position) != typeFavorites) {

                val likeText = holder.likeText!!

                if (receiveType == 3) {

                    if (bean.action == 2) {
                        likeText.setText(R.string.meitu_community_like_comment)
                    } else if (bean.action == 0) {
                        likeText.setText(R.string.liked_you)
                    }
                }


                val paint = likeText.paint
                val width: Float = paint.measureText(likeText.text.toString())

                val nameLayoutParams = holder.nameText.layoutParams as RelativeLayout.LayoutParams
                nameLayoutParams.rightMargin = width.toInt() + DensityUtils.dp2px(6f)
                holder.nameText.layoutParams = nameLayoutParams

                val likeLayoutParams = likeText.layoutParams as RelativeLayout.LayoutParams
                likeLayoutParams.leftMargin = -width.toInt()
                likeText.layoutParams = likeLayoutParams
            }

            // 设置勋章
            val pendantLayout = holder.pendantLayout
            // bindPendants returns the width the pendants take. When that width is positive, the
            // name's max width is set after layout, through post, to the content_layout width
            // minus the pendant width minus 50dp; for example, 900 - 120 - 150 = 630 at 3x
            // density. Otherwise the limit is reset to Int.MAX_VALUE, because holders are recycled
            // between rows.
            val pendantRealWidth = pendantLayout?.bindPendants(user.pendants, "", user.uid.toString())

            if (pendantRealWidth != null && pendantRealWidth > 0) {
                holder.nameText.post {
                    holder.nameText.maxWidth = holder.itemView.findViewById<View>(R.id.content_layout).measuredWidth - pendantRealWidth - DensityUtils.dp2px(50f)
                }
            } else {
                holder.nameText.maxWidth = Int.MAX_VALUE
            }


            // Favorites rows are one linked string: name, the fixed resource text, then the folder
            // name padded with two spaces on each side. For example, with a 3-char name and a
            // 10-char resource text, middleText has length 13; a 5-char folder makes lastText 9,
            // so span2 covers 13 to 22.
            if (getItemViewType(position) == typeFavorites) {

                val name = user.screen_name
                val format = BaseApplication.getApplication().resources.getString(R.string.meitu_community_favorites_trends_to_text)
                val formatText: CharSequence = format
                val middleText = name + format
                val lastText = "  " + bean.folder_name + "  "
                val linkSpans = ArrayList<LinkSpan>()

                val span1 = LinkSpan(name)
                span1.setRange(LinkRange(0, name.length))
                span1.setTextColor(Color.parseColor("#2c2e30"))
                span1.setPressedTextColor(Color.parseColor("#2c2e30"))
                span1.setTextStyle(0)
                linkSpans.add(span1)

                val fullText = middleText + lastText
                val span2 = LinkSpan(lastText)
                span2.setRange(LinkRange(middleText.length, fullText.length))
                span2.setTextColor(Color.parseColor("#FF6187C6"))
                span2.setPressedTextColor(Color.parseColor("#FF6187C6"))

                // Tapping the folder span reports a click statistic and opens the favorites
                // screen, built from the row's target_id, folder_name and user.
                span2.setClickListener(object : LinkSpan.ClickSpanListener {

                    override fun onSpanClick(span: LinkSpan, text: String) {

                        val favoritesBean = FavoritesBean()
                        favoritesBean.id = bean.target_id
                        favoritesBean.name = bean.folder_name
                        favoritesBean.user = bean.user

                        StatisticsFavoritesBean.statisticClickEvent(favoritesBean.id, 4)

                        context?.let {
                            val intent = CommunityFavoritesActivity.createIntent(it, favoritesBean)
                            it.startActivity(intent)
                        }

                    }


                })

                linkSpans.add(span2)

                context?.let {
                    val linkText: CharSequence = if (linkSpans.size > 0) {
                        LinkTextBuilder.create(it, fullText)
                            .addLinks(linkSpans)
                            .build()
                    } else {
                        formatText
                    }
                    holder.nameText.text = linkText
                }
                // Runs even when context is null, applying the builder's settings to whatever text
                // the name view already holds.
                LinkTextBuilder.applyTo(holder.nameText, 1)

            } else {
                // The name is written only when it is non-empty. A null text is replaced by "" on
                // the bean itself before any branch reads it.
                val screenName = user.screen_name
                if (!TextUtils.isEmpty(screenName)) {
                    holder.nameText.text = screenName
                }
                holder.contentText?.let {
                    if (bean.text == null) {
                        bean.text = ""
                    }
                    if (receiveType == 6) {
                        val context = context
                        if (context != null) {
                            val content = bean.text
                            val textLinkParams = bean.text_link_params
                            val spanned = TextLinkHelper.setTextWithLinks(context, it, content, textLinkParams, 5, null)
                            it.text = spanned
                        }
                    } else if (receiveType == 4 && bean.has_comment_media != 0) {
                        // Comments that carry media get a bracketed label appended. Media type 4
                        // uses the emoji label, and any other type uses the picture label, so
                        // "nice" becomes "nice[" plus the label plus "]".
                        val suffix = if (bean.media_type == 4) R.string.meitu_community_emoji else R.string.meitu_community_pic_comment
                        it.text = bean.text + "[" + getString(suffix) + "]"
                    } else {
                        it.text = bean.text
                    }
                }
            }


            //time
            holder.dateText.text = TimeFormatter.formatRelativeTime(bean.create_time)

            // The follow view is made visible and rebound on every bind, using the state mapped
            // from the row's stored friendship_status.
            holder.followView?.let {
                it.visibility = View.VISIBLE
                it.bindUser(user.uid, FollowStateMapper.toFollowState(user.friendship_status), true)
            }
        }

        /**
         * Inflates the layout for the view type, and an unknown type gets a bare View. The adapter
         * itself is the click listener for the four tappable views, so onClick has to work out the
         * row from the view alone.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReceiveViewHolder {

            val view = when (viewType) {
             typeDefault -> LayoutInflater.from(parent.context).inflate(R.layout.receive_item, parent, false)
             typeLike -> LayoutInflater.from(parent.context).inflate(R.layout.community_item_receive_like, parent, false)
             typeFavorites -> LayoutInflater.from(parent.context).inflate(R.layout.community_item_receive_favorites, parent, false)
             typeFans -> LayoutInflater.from(parent.context).inflate(R.layout.community_item_receive_fans, parent, false)
             typeAtMe -> LayoutInflater.from(parent.context).inflate(R.layout.community_item_receive_at_me, parent, false)
                else -> View(parent.context)
            }

            val viewHolder = ReceiveViewHolder(view)

            viewHolder.bottomLayout.setOnClickListener(this)
            viewHolder.headerImage.setOnClickListener(this)
            viewHolder.thumbImage?.setOnClickListener(this)
            viewHolder.nameText.setOnClickListener(this)

            // The comments list hides the like text at creation time, which matches
            // onBindViewHolder skipping the margin work for that list.
            if (receiveType == 4) {
                viewHolder.likeText?.visibility = View.GONE
            }

            viewHolder.followView?.run {
                setEnableAnimation(true)
                fromType = "8"
            }

            return viewHolder

        }

        /**
         * Only a direct child of the RecyclerView carries RecyclerView.LayoutParams, so this test
         * picks out the row's root view.
         */
        private fun isRecyclerChild(v: View?): Boolean {
            return v?.layoutParams is RecyclerView.LayoutParams
        }

        /**
         * Ignores rapid repeat taps and exits if there is no activity. It then climbs from the
         * tapped view through at most three parents to the row root to find the adapter position;
         * a view nested two levels deep resolves on the third lookup. The position is reported as
         * a 1-based list segment.
         */
        override fun onClick(v: View) {
            if (RapidActionGuard.isRapidTap()) return

            val id = v.id
            val activity = activitySafely ?: return
            var position = if (isRecyclerChild(v)) recyclerView!!.getChildAdapterPosition(v) else -1
            if (position < 0) {
                val parent = v.parent as ViewGroup
                position = if (isRecyclerChild(parent)) recyclerView!!.getChildAdapterPosition(parent) else -1
            }

            if (position < 0) {
                val parent = v.parent.parent as ViewGroup
                position = if (isRecyclerChild(parent)) recyclerView!!.getChildAdapterPosition(parent) else -1
            }
            if (position < 0) {
                val parent = v.parent.parent.parent as ViewGroup
                position = if (isRecyclerChild(parent)) recyclerView!!.getChildAdapterPosition(parent) else -1
            }
            if (position < 0) return

            PageTracker.getInstance().setOutSegments("list", (position + 1).toString())

            val bean = items[position]

            // Rows with feed_type 1 open the detail screen whichever view was tapped, ahead of the
            // checks by view id.
            if (bean.feed_type == 1) {

                ImageDetailActivity.startDetailActivityForReceive(activity, bean.feed_id, bean)

            } else if (id == R.id.tv_receiver_name) {
                UserHelper.startUserMainActivity(activity, bean.user.uid)
            } else if (id == R.id.civ_receiver_header) {
                UserHelper.startUserMainActivity(activity, bean.user.uid)
            } else if (id == R.id.iv_receiver_thumb) {
                // 动态内相册
                if (bean.feed_type == 2 && !bean.album_id.isNullOrEmpty() && !bean.feed_id.isNullOrEmpty()) {
                    // Album and feed ids arrive as strings, and any value that does not parse as a
                    // Long becomes 0.
                    val albumId = bean.album_id.toLongOrNull() ?: 0L
                    val feedId = bean.feed_id.toLongOrNull() ?: 0L
                    ModuleBridge.startMelveBexDetail(activity, albumId, feedId)
                } else {
                    ImageDetailActivity.startDetailActivityForReceive(activity, bean.feed_id, bean)
                }

            } else if (id == R.id.rl_bottom) {

                // Taps on the bottom area route by list type: comments open the album or the feed,
                // followers open the user's profile, and every other list opens the feed detail.
                if (receiveType == 4) {
                    if (bean.feed_type == 2 && !bean.album_id.isNullOrEmpty() && !bean.feed_id.isNullOrEmpty()) {
                        val albumId = bean.album_id.toLongOrNull() ?: 0L
                        val feedId = bean.feed_id.toLongOrNull() ?: 0L
                        ModuleBridge.startMelveBexDetail(activity, albumId, feedId)
                    } else {
                        ImageDetailActivity.startDetailActivityForReceive(activity, bean.feed_id, bean)
                    }
                } else if (receiveType == 5) {
                    if (bean.user != null) {
                        UserHelper.startUserMainActivity(activity, bean.user.uid)
                    }
                } else {
                    ImageDetailActivity.startDetailActivityForReceive(activity, bean.feed_id, bean)
                }
            }
        }

    }

    /**
     * Map of views keyed by int, emptied whenever the fragment's view is destroyed.
     */
    private val cachedViews = mutableMapOf<Int, View>()

    fun clearCachedViews() {
        cachedViews.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

}
