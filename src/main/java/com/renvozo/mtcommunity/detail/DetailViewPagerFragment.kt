package com.renvozo.mtcommunity.detail

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.library.analytics.Teemo
import com.renvozo.library.analytics.sdk.observer.param.EventParam
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.FeedPresenter
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.widget.loadMore.LoadMoreRecyclerView
import com.renvozo.mtplayer.MediaInfo
import feed.detail.ImageViewHolder
import feed.detail.MultiImageViewHolder
import feed.detail.VideoViewHolder
import feedback.ProgressFragment
import android.content.Context
import app.ads.download.RecyclerViewPositions
import app.recycler2.TaskCallback
import com.renvozo.account.AccountEvent
import com.renvozo.mtcommunity.common.RecommendUserManager
import com.renvozo.mtcommunity.common.bean.RecommendUserBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.event.CommentEvent
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.statistics.FeedStreamStatHelper
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import com.renvozo.mtcommunity.widget.MTSwipeRefreshLayout
import com.renvozo.mtcommunity.widget.viewholder.RecommendUserListViewHolder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import recommend.RecommendUserPresenter

/**
 * The feed detail list: one full page per feed, paged vertically. The feeds are those of the list
 * the user tapped (the presenter the list hands over before the detail opens) or the single feed
 * of the launch, loaded by id when only the id is known. ImageDetailActivity hosts it under its
 * class name; the follow tab extends it.
 */
open class DetailViewPagerFragment : ProgressFragment() {

    companion object {
        /** Event of a swipe between the images of a multi-image feed. */
        private const val EVENT_MEDIA_SLIDE = "feed_detail_media_slide"

        /**
         * The list the detail page continues. Kept statically because a presenter can't travel in
         * an intent; the launch methods set it (or clear it) right before starting the activity.
         */
        private var feedPresenter: FeedPresenter? = null

        /** Set while a list must not refresh itself when it shows again; the lists clear it. */
        private var skipRefresh = false

        @JvmStatic
        fun setFeedPresenter(presenter: FeedPresenter?) {
            feedPresenter = presenter
        }

        @JvmStatic
        fun getFeedPresenter(): FeedPresenter? = feedPresenter

        @JvmStatic
        fun setSkipRefresh(skip: Boolean) {
            skipRefresh = skip
        }

        /**
         * Back closes an open comment panel of the activity first. True when one was closed.
         */
        @JvmStatic
        fun handleBackPressed(activity: FragmentActivity?): Boolean {
            if (activity == null || activity.isFinishing) {
                return false
            }
            val fragment = activity.supportFragmentManager.findFragmentByTag("CommentFragment")
            if (fragment is FeedCommentFragment && fragment.isAdded) {
                fragment.closeCommentPanel()
                return true
            }
            return false
        }

        @JvmStatic
        fun reportEvent(params: Array<EventParam.Param>) {
            Teemo.trackEvent(1, 1, EVENT_MEDIA_SLIDE, *params)
        }

        /**
         * After logout the handed-over list belonged to the old account: it is dropped, and an open
         * comment panel of the activity is closed.
         */
        @JvmStatic
        fun tryToOpenNextCommunityForLogout(activity: Activity?) {
            feedPresenter = null
            if (activity is FragmentActivity) {
                handleBackPressed(activity)
            }
        }
    }

    protected var recyclerView: LoadMoreRecyclerView? = null
    protected var linearLayoutManager: LinearLayoutManager? = null
    protected var currentPosition = RecyclerView.NO_POSITION

    /** The feeds the list shows. */
    protected var feedController: FeedPresenter? = null
    /** Plays, times and reports the pages of the list. */
    protected var cardHelper: FeedDetailController? = null
    protected val loadMoreHelper = DetailKeyboardHelper()
    /** The pull-to-refresh around the list, where the layout has one (the follow tab's). */
    protected var refreshLayout: MTSwipeRefreshLayout? = null
    /** Exposure statistics of the follow tab, made when the tab first shows. */
    protected var statHelper: FeedStreamStatHelper? = null
    /** Loads the users the recommend card of the follow tab shows. */
    protected var recommendHelper: RecommendUserPresenter? = null
    /** Loads the users recommended on the follow tab of the new home page. */
    protected var topicController: RecommendUserManager? = null
    /** The last recommended users loaded. */
    protected var recommendList: MutableList<RecommendUserBean>? = null
    /** The users the recommend card shows, and the feed index it stands before (-1: no card). */
    protected var recommendUsers: MutableList<RecommendUserBean>? = null
    protected var recommendPosition = -1
    /** A page to scroll to once the feeds are loaded (-1: none). */
    protected var pendingPosition = RecyclerView.NO_POSITION
    private var userVisible = false
    private var feedChanged = false
    private val adapter = DetailAdapter()
    private var itemType = 0

    /** Rows of the recommend card in the list: 1 while it has users and a place, else 0. */
    protected val recommendCount: Int
        get() = if (recommendPosition >= 0 && !recommendUsers.isNullOrEmpty()) 1 else 0

    private val preparedListener = object : MediaInfo.PlayerListener {
        override fun onPrepared(mp: MediaInfo) {
            cardHelper?.notifyDuration(mp.duration)
        }

        // A failed video only leaves its page on the cover; the error is not consumed.
        override fun onError(mp: MediaInfo, what: Int, extra: Int) = false
    }

    private val controllerListener = object : FeedDetailController.DetailControllerListener() {
        override fun mapPosition(position: Int) = feedIndex(position)

        override fun canPlay() = isResumed && !isHidden

        override fun onSelected(position: Int) {
            currentPosition = position
            feedController?.setSelectedPosition(position)
        }

        override fun onPrepared() {}

        override fun onReleased() {}
    }

    /** The follow tab's feeds arrive here: the list shows them and the tab hears how it went. */
    private val feedCallback = object : FeedPresenter.DataCallback {
        override fun onDataLoaded(result: List<FeedBean>?, refresh: Boolean, checkSame: Boolean, noCache: Boolean, sameData: Boolean) {
            refreshLayout?.isRefreshing = false
            updateRecommendPosition(feedController?.dataList)
            adapter.notifyDataSetChanged()
            if (feedController?.isNoMore() == true) recyclerView?.markNoMore() else recyclerView?.resetLoadingState()
            val position = pendingPosition
            if (position >= 0) {
                pendingPosition = RecyclerView.NO_POSITION
                recyclerView?.scrollToPosition(position)
            }
            onListStateChanged(feedController?.dataList?.isEmpty() == true, false)
            if (refresh) {
                onFeedRefreshed()
            }
            recyclerView?.post { handleVisibleItems() }
        }

        override fun onResponse(respone: ResponseBean?) {
            onNetworkFailure(respone)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        val args = arguments
        itemType = args?.getInt("itemType", 0) ?: 0
        if (javaClass != DetailViewPagerFragment::class.java) {
            // a subclass is the follow tab: it keeps its own list, the feeds of the followed users
            feedController = FeedPresenter.createRecommendFeeds(feedCallback)
            return
        }
        val listPresenter = feedPresenter
        val launchFeed = args?.getParcelable<FeedBean>("KEY_FEED_BEAN")
        feedController = listPresenter ?: FeedPresenter()
        if (listPresenter == null) {
            if (launchFeed != null) {
                feedController!!.dataList.add(launchFeed)
            } else {
                val feedId = args?.getString("feedId")
                if (!TextUtils.isEmpty(feedId)) {
                    loadFeed(feedId!!)
                }
            }
        }
        currentPosition = if (listPresenter != null) args?.getInt("clickPosition", 0) ?: 0 else 0
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    private fun loadFeed(feedId: String) {
        feedController?.loadFeedDetail(feedId, object : FeedPresenter.FeedCallback {
            override fun onFeedLoaded(feed: FeedBean?, isHotFeed: Boolean) {
                if (feed == null) {
                    return
                }
                // The answer comes on the request's thread: the list changes on the main thread.
                runOnUi {
                    feedController?.dataList?.add(feed)
                    adapter.notifyDataSetChanged()
                    cardHelper?.onPageSelected2(0)
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.community_fragment_detail_pager, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<LoadMoreRecyclerView>(R.id.detailRecyclerView)
        recyclerView = list
        val layoutManager = LinearLayoutManager(view.context)
        linearLayoutManager = layoutManager
        list.layoutManager = layoutManager
        val activity = activity ?: return
        loadMoreHelper.attach(activity, this, list)
        val detailController = FeedDetailController(activity, list, feedController, loadMoreHelper, itemType, false, controllerListener)
        cardHelper = detailController
        detailController.attachSnapHelper()
        detailController.initPresenter()
        list.adapter = adapter
        val count = feedController?.dataList?.size ?: 0
        if (currentPosition in 0 until count) {
            layoutManager.scrollToPosition(currentPosition)
        }
        if (isFollowList) {
            // the follow tab pulls to refresh and loads the next page at the end of the list
            refreshLayout = view.findViewById(R.id.refresh_layout)
            refreshLayout?.setOnRefreshListener {
                feedController?.reset()
                feedController?.refresh(true)
            }
            list.setLoadMoreListener(TaskCallback { feedController?.request(false, 1) })
        }
    }

    override fun onResume() {
        super.onResume()
        cardHelper?.markResumed()
        val position = currentPosition
        recyclerView?.post { cardHelper?.onPageSelected2(position) }
    }

    override fun onPause() {
        super.onPause()
        cardHelper?.markPaused()
        cardHelper?.pausePresenter()
    }

    override fun onDestroyView() {
        cardHelper?.stopPresenter()
        refreshLayout?.release()
        super.onDestroyView()
    }

    /** Rebinds every page, e.g. after the music or mute state changed. */
    fun refreshAllHolders() {
        adapter.notifyDataSetChanged()
    }

    /** Run when the list has rested a while after a scroll: the keyboard goes away. */
    fun refreshBar() {
        if (!loadMoreHelper.hideKeyboard()) {
            loadMoreHelper.resetFocusedPosition()
        }
    }

    /** Back first closes the keyboard, then an open reply box. True when one of them was closed. */
    fun interceptBackPressed(): Boolean {
        if (loadMoreHelper.hideKeyboard()) {
            return true
        }
        return ReplyCommentFragment.dismissReplyFragment(activity)
    }

    /** Tells the list the detail page came from which feed the user left the detail page on. */
    fun reportCurrentPosition() {
        val position = currentPosition
        if (position >= 0) {
            feedController?.getPageListener()?.onPageChanged(position)
        }
    }

    private val isFollowList: Boolean
        get() = javaClass != DetailViewPagerFragment::class.java

    /** Whether the follow tab is the page the user sees (set by [setActive]). */
    protected fun isVisibleToUser() = userVisible

    /** The follow tab shows or leaves: its pages may play, and its exposure is counted. */
    protected fun setActive(active: Boolean) {
        userVisible = active
        if (active) {
            val list = recyclerView
            if (statHelper == null && list != null && view != null) {
                statHelper = FeedStreamStatHelper.create(viewLifecycleOwner.lifecycle, list)
            }
            cardHelper?.markResumed()
        } else {
            cardHelper?.markPaused()
        }
    }

    /** Stops the media of the pages on screen. */
    protected fun pauseAll() {
        val manager = linearLayoutManager ?: return
        for (i in 0 until manager.childCount) {
            (manager.getChildAt(i) as? ImageDetailLayout)?.pauseMedia()
        }
    }

    /** Selects the page at [position] again (its media is prepared; it plays when allowed). */
    protected fun loadAt(position: Int) {
        cardHelper?.resetCurrentPosition()
        cardHelper?.onPageSelected2(position)
    }

    /** Selects the first page on screen. */
    protected fun handleVisibleItems() {
        val position = RecyclerViewPositions.getFirstVisiblePosition(linearLayoutManager)
        if (position >= 0) {
            loadAt(position)
        }
    }

    /** Rebinds the pages on screen, e.g. while a scroll goes on. */
    protected fun refreshVisibleHolders() {
        val manager = linearLayoutManager ?: return
        val first = manager.findFirstVisibleItemPosition()
        val last = manager.findLastVisibleItemPosition()
        if (first >= 0 && last >= first) {
            adapter.notifyItemRangeChanged(first, last - first + 1)
        }
    }

    /** Puts the feed pages back on the list (after another adapter was shown on it). */
    protected fun swapAdapter() {
        recyclerView?.swapAdapter(adapter, true)
    }

    /** Marks the feeds as changed here; the list rebinds them when it shows again. */
    protected fun setFeedChanged(changed: Boolean) {
        feedChanged = changed
    }

    /** Rebinds the pages when the feeds changed while the list was away. */
    protected fun refreshIfNeeded() {
        if (feedChanged) {
            feedChanged = false
            refreshAllHolders()
        }
    }

    /** Starts loading the users of the recommend card (once made, it refreshes when expired). */
    protected fun setupCardLoader() {
        if (recommendHelper == null) {
            recommendHelper = RecommendUserPresenter(14, object : RecommendUserPresenter.RecommendUserCallback {
                override fun onRefreshed(user: List<RecommendUserBean>) {}

                override fun onLoaded(user: List<RecommendUserBean>, position: Int) {
                    recommendUsers = user.toMutableList()
                    recommendPosition = position
                    updateRecommendPosition(feedController?.dataList)
                    adapter.notifyDataSetChanged()
                }

                override fun onError() {}
            })
        }
        recommendHelper?.handleBackPressed()
    }

    /** Keeps the recommend card within the feeds (the list may have shrunk or grown). */
    protected fun updateRecommendPosition(feeds: List<FeedBean>?) {
        if (recommendPosition < 0) {
            return
        }
        recommendPosition = recommendPosition.coerceAtMost(feeds?.size ?: 0)
    }

    /** The recommended users arrived: the card shows them where the loader placed it. */
    protected fun finishLoading() {
        recommendUsers = recommendList
        recommendPosition = topicController?.position ?: recommendPosition
        updateRecommendPosition(feedController?.dataList)
        if (feedController?.isLoading != true) {
            refreshLayout?.isRefreshing = false
        }
    }

    protected fun getSafeContext(): Context? = if (isAdded) context else null

    /** A feed request failed: the refresh ends and the list may load again. */
    protected open fun onNetworkFailure(errorBean: ResponseBean?) {
        refreshLayout?.isRefreshing = false
        recyclerView?.resetLoadingState()
    }

    /** The list is empty (or not): the follow tab shows its placeholder. */
    protected open fun onListStateChanged(isEmptyState: Boolean, isEmptyError: Boolean) {}

    /** The feeds were loaded anew. */
    protected open fun onFeedRefreshed() {}

    /** The account changed (login, logout): the follow tab reloads for it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventLoginEvent(event: AccountEvent) {}

    /**
     * A comment was sent or deleted (the reply box, the comment list), or the feed was newly saved to
     * a favorites folder (7): the feed's page shows its new count.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFeedEvent(event: FeedEvent) {
        val manager = linearLayoutManager ?: return
        if (event.eventType != 3 && event.eventType != 7) {
            return
        }
        for (i in 0 until manager.childCount) {
            val layout = manager.getChildAt(i) as? ImageDetailLayout ?: continue
            if (layout.feedBean?.feed_id == event.feedId) {
                if (event.eventType == 3) {
                    layout.setCommentCount(event.comment_count)
                } else if (!event.isAlreadyFavorites) {
                    layout.postExposure()
                }
            }
        }
    }

    /** A comment or reply was sent (the reply box, the page's own box): the feed's page lists it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCommentEvent(event: CommentEvent) {
        val manager = linearLayoutManager ?: return
        if (event.type != CommentEvent.commentCreated) {
            return
        }
        val comment = event.commentBean
        for (i in 0 until manager.childCount) {
            val layout = manager.getChildAt(i) as? ImageDetailLayout ?: continue
            if (comment == null) {
                layout.addReply(event.replyBean)
            } else if (layout.feedBean?.feed_id == comment.feed_id) {
                layout.addComment(comment)
            }
        }
    }

    /** The index in the feeds of a list position, past the recommend card. */
    private fun feedIndex(position: Int) =
        if (recommendCount > 0 && position > recommendPosition) position - 1 else position

    private inner class DetailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val typeImage = 0
        private val typeMultiImage = 1
        private val typeVideo = 2
        private val typeRecommend = 3

        private fun feedAt(position: Int): FeedBean? = feedController?.dataList?.getOrNull(feedIndex(position))

        override fun getItemCount() = (feedController?.dataList?.size ?: 0) + recommendCount

        override fun getItemViewType(position: Int): Int {
            if (recommendCount > 0 && position == recommendPosition) {
                return typeRecommend
            }
            val feed = feedAt(position)
            return when {
                feed?.media?.type == 2 -> typeVideo
                (feed?.medias?.size ?: 0) > 1 -> typeMultiImage
                else -> typeImage
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val listener = cardHelper!!.getDetailLayoutListener()
            return when (viewType) {
                typeRecommend -> RecommendUserListViewHolder(inflater.inflate(RecommendUserListViewHolder.listLayoutRes, parent, false), "user_recommend", false)
                typeVideo -> VideoViewHolder(inflater.inflate(VideoViewHolder.videoLayoutRes, parent, false), true, listener, preparedListener)
                typeMultiImage -> MultiImageViewHolder(inflater.inflate(MultiImageViewHolder.layoutRes, parent, false), true, listener, preparedListener)
                else -> ImageViewHolder(inflater.inflate(ImageViewHolder.layoutRes, parent, false), true, listener, preparedListener)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is RecommendUserListViewHolder) {
                holder.refreshUsers(recommendUsers)
                return
            }
            val feed = feedAt(position) ?: return
            when (holder) {
                is VideoViewHolder -> holder.bind(feed, position, null, false)
                is MultiImageViewHolder -> holder.bind(feed, position, null, false)
                is ImageViewHolder -> holder.bind(feed, position, null, false)
            }
        }
    }
}
