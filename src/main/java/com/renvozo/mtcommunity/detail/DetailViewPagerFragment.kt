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

    private var presenter: FeedPresenter? = null
    private var controller: FeedDetailController? = null
    private val keyboardHelper = DetailKeyboardHelper()
    private val adapter = DetailAdapter()
    private var itemType = 0

    private val preparedListener = object : MediaInfo.PlayerListener {
        override fun onPrepared(mp: MediaInfo) {
            controller?.notifyDuration(mp.duration)
        }

        // A failed video only leaves its page on the cover; the error is not consumed.
        override fun onError(mp: MediaInfo, what: Int, extra: Int) = false
    }

    private val controllerListener = object : FeedDetailController.DetailControllerListener() {
        override fun mapPosition(position: Int) = position

        override fun canPlay() = isResumed && !isHidden

        override fun onSelected(position: Int) {
            currentPosition = position
            presenter?.setSelectedPosition(position)
        }

        override fun onPrepared() {}

        override fun onReleased() {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        itemType = args?.getInt("itemType", 0) ?: 0
        val listPresenter = feedPresenter
        val launchFeed = args?.getParcelable<FeedBean>("KEY_FEED_BEAN")
        presenter = listPresenter ?: FeedPresenter()
        if (listPresenter == null) {
            if (launchFeed != null) {
                presenter!!.dataList.add(launchFeed)
            } else {
                val feedId = args?.getString("feedId")
                if (!TextUtils.isEmpty(feedId)) {
                    loadFeed(feedId!!)
                }
            }
        }
        currentPosition = if (listPresenter != null) args?.getInt("clickPosition", 0) ?: 0 else 0
    }

    private fun loadFeed(feedId: String) {
        presenter?.loadFeedDetail(feedId, object : FeedPresenter.FeedCallback {
            override fun onFeedLoaded(feed: FeedBean?, isHotFeed: Boolean) {
                if (feed == null) {
                    return
                }
                // The answer comes on the request's thread: the list changes on the main thread.
                runOnUi {
                    presenter?.dataList?.add(feed)
                    adapter.notifyDataSetChanged()
                    controller?.onPageSelected2(0)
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
        keyboardHelper.attach(activity, this, list)
        val detailController = FeedDetailController(activity, list, presenter, keyboardHelper, itemType, false, controllerListener)
        controller = detailController
        detailController.attachSnapHelper()
        detailController.initPresenter()
        list.adapter = adapter
        val count = presenter?.dataList?.size ?: 0
        if (currentPosition in 0 until count) {
            layoutManager.scrollToPosition(currentPosition)
        }
    }

    override fun onResume() {
        super.onResume()
        controller?.markResumed()
        val position = currentPosition
        recyclerView?.post { controller?.onPageSelected2(position) }
    }

    override fun onPause() {
        super.onPause()
        controller?.markPaused()
        controller?.pausePresenter()
    }

    override fun onDestroyView() {
        controller?.stopPresenter()
        super.onDestroyView()
    }

    /** Rebinds every page, e.g. after the music or mute state changed. */
    fun refreshAllHolders() {
        adapter.notifyDataSetChanged()
    }

    /** Run when the list has rested a while after a scroll: the keyboard goes away. */
    fun refreshBar() {
        if (!keyboardHelper.hideKeyboard()) {
            keyboardHelper.resetFocusedPosition()
        }
    }

    /** Back first closes the keyboard, then an open reply box. True when one of them was closed. */
    fun interceptBackPressed(): Boolean {
        if (keyboardHelper.hideKeyboard()) {
            return true
        }
        return ReplyCommentFragment.dismissReplyFragment(activity)
    }

    /** Tells the list the detail page came from which feed the user left the detail page on. */
    fun reportCurrentPosition() {
        val position = currentPosition
        if (position >= 0) {
            presenter?.getPageListener()?.onPageChanged(position)
        }
    }

    private inner class DetailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val typeImage = 0
        private val typeMultiImage = 1
        private val typeVideo = 2

        private fun feedAt(position: Int): FeedBean? = presenter?.dataList?.getOrNull(position)

        override fun getItemCount() = presenter?.dataList?.size ?: 0

        override fun getItemViewType(position: Int): Int {
            val feed = feedAt(position)
            return when {
                feed?.media?.type == 2 -> typeVideo
                (feed?.medias?.size ?: 0) > 1 -> typeMultiImage
                else -> typeImage
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val listener = controller!!.getDetailLayoutListener()
            return when (viewType) {
                typeVideo -> VideoViewHolder(inflater.inflate(VideoViewHolder.videoLayoutRes, parent, false), true, listener, preparedListener)
                typeMultiImage -> MultiImageViewHolder(inflater.inflate(MultiImageViewHolder.layoutRes, parent, false), true, listener, preparedListener)
                else -> ImageViewHolder(inflater.inflate(ImageViewHolder.layoutRes, parent, false), true, listener, preparedListener)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val feed = feedAt(position) ?: return
            when (holder) {
                is VideoViewHolder -> holder.bind(feed, position, null, false)
                is MultiImageViewHolder -> holder.bind(feed, position, null, false)
                is ImageViewHolder -> holder.bind(feed, position, null, false)
            }
        }
    }
}
