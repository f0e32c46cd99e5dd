/*
 * Shows a vertically swiped pager of video feeds. It starts from one feed passed in the launch
 * intent, or from only its id, and appends more feeds as the album model emits them or as the user
 * reaches the last page. The activity owns the adapter and tracks the single holder that is
 * playing. Page selection and list edits post a holder switch, so playback moves only after the
 * pager has laid out the new page. EventBus feed events patch the matching item in place: the
 * current page's holder is rebound directly, while other pages are notified through the adapter.
 * Favorite choices go through dialog fragments and the view model, and onFavoriteChanged shows a
 * tip and broadcasts a feed event.
 */
package com.renvozo.community.ui.detail.video

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.renvozo.account.AccountEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.analyticswrapper.PageStatisticsObserver
import com.renvozo.analyticswrapper.PageTracker
import com.renvozo.community.ui.detail.video.helper.PlaySceneChangeHelper
import com.renvozo.community.ui.detail.video.helper.VideoDetailExposeHelper
import com.renvozo.community.ui.detail.video.holder.VideoDetailViewHolder
import com.renvozo.community.ui.redpacket.redpacket.login.FeedDetailActiveController
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.base.CommunityBaseActivity
import com.renvozo.mtcommunity.common.bean.FavoritesBean
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.event.FeedEvent
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.common.utils.share.CommonShareManager
import com.renvozo.mtcommunity.detail.DetailViewPagerFragment
import com.renvozo.mtcommunity.detail.ReplyCommentFragment
import com.renvozo.mtcommunity.detail.FeedCommentFragment
import com.renvozo.mtcommunity.favorites.dialog.FavoritesBuildDialogFragment
import com.renvozo.mtcommunity.favorites.dialog.FavoritesResultTipsPopWindow
import com.renvozo.mtcommunity.favorites.dialog.FavoritesSelectDialogFragment
import com.renvozo.mtcommunity.landmark.activity.CommunityLandmarkActivity
import com.renvozo.mtcommunity.landmark.activity.LocationFeedsActivity
import com.renvozo.mtcommunity.music.MusicFeedsActivity
import com.renvozo.mtcommunity.realshot.CommunityRealShotActivity
import com.renvozo.mtcommunity.usermain.UserHelper
import com.renvozo.mtcommunity.widget.dialogFragment.BottomShareDialogFragment
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.VideoProxyCache
import com.renvozo.music.MusicItemEntity
import com.renvozo.util.ToggleState
import events.NetStateEvent
import app.model.FavoritesTabState
import app.window.StatusBarUtils2
import app.window.WindowInsetsUtils
import app.system.android.ResourceUtils
import app.community.util.logActivity
import app.album.detail2.AlbumDetailViewModel
import app.album.detail2.AlbumDetailViewModel.AlbumDetailViewModelFactory
import clickutil.RapidActionGuard
import feed.viewmodel.FeedViewModel
import app.ads.download.FollowStateMapper
import kotlinx.android.synthetic.main.community_activity_video_detail.*
import notch.ActivityCallbacks
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import toast.ToastUtil
import java.util.ArrayList

/**
 * Acts as host for the play-scene helper, the detail view contract, the active controller and the
 * adapter's child clicks, so every callback reads the same pager, adapter and current holder.
 */
class VideoDetailActivity : CommunityBaseActivity(), PlaySceneChangeHelper.PlaySceneListener,
    VideoDetailView,
    ActivityCallbacks, BaseQuickAdapter.OnItemChildClickListener, FeedDetailActiveController.ActiveHost {

    companion object {

        /**
         * Extras are written only when a bean is given. With a null bean the activity opens with
         * no feed and no id, and onCreate falls back to 0 for from type, active id and topic id.
         */
        fun startWithFeed(context: Context, bean: FeedBean?, fromType: Int, activeId: Int, topicId: Long) {
            var intent = Intent(context, VideoDetailActivity::class.java)
            if (bean != null) {
                intent.putExtra("feed_bean", bean as Parcelable)
                intent.putExtra("KEY_FROM_TYPE", fromType)
                intent.putExtra("active_id", activeId)
                intent.putExtra("topic_id", topicId)
            }
            context.startActivity(intent)
        }

        /**
         * Same extras as startWithFeed, launched for a result. The caller may get result code 255
         * carrying "delete_feed_id" when removeDeletedFeed drops the launch feed.
         */
        fun startForResult(fragment: Fragment, bean: FeedBean?, fromType: Int, requestCode: Int, activeId: Int, topicId: Long) {
            var intent = Intent(fragment.getContext(), VideoDetailActivity::class.java)
            if (bean != null) {
                intent.putExtra("feed_bean", bean as Parcelable)
                intent.putExtra("KEY_FROM_TYPE", fromType)
                intent.putExtra("active_id", activeId)
                intent.putExtra("topic_id", topicId)
            }
            fragment.startActivityForResult(intent, requestCode)
        }

        fun startWithFeedId(
            context: Context,
            feedId: String?,
            fromType: Int,
            activeId: Int,
            topicId: Long
        ) {
            // Unlike the bean variants, the id and the other extras are always written, even when
            // feedId is null. The pager then starts empty and is filled only through the feeds
            // observer in onCreate.
            var intent = Intent(context, VideoDetailActivity::class.java)
            intent.putExtra("feed_id", feedId)
            intent.putExtra("KEY_FROM_TYPE", fromType)
            intent.putExtra("active_id", activeId)
            intent.putExtra("topic_id", topicId)
            context.startActivity(intent)
        }

    }

    /**
     * Joined with feedId to form the page statistics key in onCreate and the tracking key used
     * when the comment fragment closes.
     */
    val statPrefix = "mtsq_fullscreen_world_feeddetail_"
    private var feedId: String? = null
    private var feedBean: FeedBean? = null

    /**
     * Read from the intent in onCreate and passed on to the share, reply and comment fragments.
     */
    var fromType: Int = 0

    /**
     * Exposed as plain fields and also returned through getActiveId and getTopicId for the active
     * controller.
     */
    @JvmField var activeId: Int = 0
    @JvmField var topicId: Long = 0
    private var feedAdapter: BaseQuickAdapter<FeedBean, VideoDetailViewHolder>? = null
    /**
     * The one holder whose video is playing. It is assigned only in switchCurrentHolder, and it is
     * recycled on scene destroy, on activity destroy and when its item is removed.
     */
    private var currentHolder: VideoDetailViewHolder? = null
    private lateinit var exposeHelper: VideoDetailExposeHelper
    /**
     * Assigned in onCreate from the album model. Because it is lateinit, any access before that
     * assignment throws.
     */
    private lateinit var viewModel: VideoDetailActions

    /**
     * Built on first access. In this class that happens in onPostCreate, and only when activeId is
     * positive.
     */
    private val feedActiveController: FeedDetailActiveController by lazy {
        FeedDetailActiveController(this)
    }

    override fun getRecyclerView(): RecyclerView? {
        return getCurrentRecyclerView()
    }

    override fun isSceneChanging(): Boolean {
        // Returns whatever pausePlayback reports, or false when no holder is playing.
        return currentHolder?.pausePlayback() ?: false
    }

    override fun onSceneResume() {
        currentHolder?.onResume()
    }

    override fun onSceneDestroy() {
        currentHolder?.recycle()
    }

    override fun getGuideView(): FrameLayout {
        return findViewById(R.id.guideTipLayout)
    }

    override fun getContainerView(): ViewGroup {
        return findViewById<ConstraintLayout>(R.id.pendantRootView)
    }

    override fun getCurrentFeed(): FeedBean? {
        // Reads the adapter item at the pager's current page, which is null when the adapter has
        // no item there.
        return feedAdapter?.getItem(findViewById<ViewPager2>(R.id.viewPager).currentItem)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        CommonShareManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The detail pager fragment and then the reply fragment each get a chance to consume back.
        // Only when neither does it, super closes the activity.
        if (DetailViewPagerFragment.handleBackPressed(this)) {
            return
        }
        if (ReplyCommentFragment.dismissReplyFragment(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun onClickBack(view: View) {
        onBackPressed()
    }

    override fun onClickShare(view: View) {
        val feedBean = getCurrentFeed()
        // True only on the first page of the pager.
        val isOriginalFeed: Boolean =
            findViewById<ViewPager2>(R.id.viewPager).currentItem == 0

        // Compares the logged-in uid with the feed owner's uid. It is false when there is no feed
        // or no user.
        val isFeedAuthor =
            feedBean?.user?.let { AccountLoginHelper.getCurrentUid() == it.uid } ?: kotlin.run { false }

        // The share dialog opens only when the current feed has both media and a user. The return
        // skips the toast, so the network error toast appears exactly when either one, or the feed
        // itself, is missing.
        feedBean?.media?.let {
            feedBean?.user?.let {
                BottomShareDialogFragment
                    .newInstance(
                        feedBean,
                        isFeedAuthor, fromType,
                        isOriginalFeed,
                        false,
                        true,
                        true
                    )
                    .show((getSecureContextForUI() as FragmentActivity).supportFragmentManager,
                        BottomShareDialogFragment::class.java.simpleName)
                // Sets the share dialog's statistics segments to this page's constant name and the
                // 1-based source id.
                BottomShareDialogFragment.setSpmSegC(getPageName())
                BottomShareDialogFragment.setSpmSegD(getSourceId())
                FeedEventReporter.reportShareClickWithTarget(
                    feedBean?.getFeed_id(),
                    "1",
                    feedBean,
                    getPageName(),
                    getSourceId()
                )

                return
            }

        }
        ToastUtil.showResToast(R.string.feedback_error_network)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout draws under a transparent status bar, so the back and share icons get a
        // status-bar margin to stay tappable.
        StatusBarUtils2.setTransparentLayout(this)
        setContentView(R.layout.community_activity_video_detail)
        WindowInsetsUtils.addStatusBarMargin(backIcon)
        WindowInsetsUtils.addStatusBarMargin(shareIcon)
        // Balanced by the guarded unregister in onDestroy.
        EventBus.getDefault().register(this)
        PlaySceneChangeHelper.create(this, lifecycle)
        exposeHelper = VideoDetailExposeHelper(this, lifecycle)
        feedBean = intent.getParcelableExtra("feed_bean")

        // Takes the id from the bean when one was passed, otherwise from the "feed_id" extra. It
        // can stay null when neither is present.
        feedId = if (feedBean != null) {
            feedBean?.getFeed_id()
        } else {
            intent?.getStringExtra("feed_id")
        }

        PageStatisticsObserver.observe(lifecycle, statPrefix + feedId) {
            this
        }


        // Missing extras default to 0.
        fromType = intent?.getIntExtra("KEY_FROM_TYPE", 0) ?: 0
        activeId = intent?.getIntExtra("active_id", 0) ?: 0
        topicId = intent?.getLongExtra("topic_id", 0) ?: 0

        feedAdapter =
            object : BaseQuickAdapter<FeedBean, VideoDetailViewHolder>(R.layout.community_item_video_detail) {


                override fun convert(helper: VideoDetailViewHolder, item: FeedBean?) {
                    helper.bind(item)
                }

            }

        feedAdapter?.onItemChildClickListener = this


        viewPager.adapter = feedAdapter
        // An offscreen limit of 2 keeps two pages on each side laid out, so neighbouring holders
        // exist before the user swipes to them.
        viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        viewPager.offscreenPageLimit = 2

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // More feeds are requested when the selected page is the last one, except page 0.
                // For example, with 5 items selecting page 4 loads more, but with a single item
                // page 0 loads nothing here.
                if (position != 0 && position >= (viewPager.adapter?.itemCount ?: 0) - 1) {
                    viewModel.loadMore()
                }
                // Warms the proxy cache for the item after the selected one, so selecting page 3
                // preloads item 4. Out-of-range positions do nothing.
                playVideoAt(position + 1)
                scheduleHolderUpdate()
            }
        })

        // Each emitted feed is looked up by id and removed from the pager if present.
        ViewModelProviders.of(this).get(FeedViewModel::class.java).feedLiveData.observe(this, Observer { feed ->
            removeDeletedFeed(feed)
        })

        // The album model is created with this activity, and every list it emits is merged into
        // the adapter by updateFeedList.
        val model =
            ViewModelProviders
                .of(this, AlbumDetailViewModelFactory(this))
                .get(AlbumDetailViewModel::class.java)
                .apply {
                    feeds.observe(this@VideoDetailActivity, Observer {
                        updateFeedList(it)
                    })
                }
        viewModel = model
        // The launch bean becomes page 0 before the model is asked to report, so updateFeedList
        // can match the model's first element against it.
        feedBean?.let {
            feedAdapter?.addData(it)
        }
        viewModel.report(feedBean, feedId)
        // Posted 200 ms later through the pager rather than called directly.
        viewPager.postDelayed(Runnable { reportPageShow() }, 200)

    }

    private fun reportPageShow() {
        // Uses the view model's hashCode as the identifier for this refresh report.
        FeedEventReporter.refreshFeedWithTraceRed(viewModel.hashCode(), "3.0", null, null, -1, false)
    }


    override fun onDestroy() {
        // Releases the player and drops the static pool of player views. Without this, a pooled
        // view would outlive the activity.
        currentHolder?.recycle()
        VideoDetailViewHolder.setPool(null)
        // Unregisters only if still registered.
        EventBus.getDefault().run {
            if (isRegistered(this@VideoDetailActivity)) {
                unregister(this@VideoDetailActivity)
            }
        }
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(netStateEvent: NetStateEvent) {
        // On a connected non-Wi-Fi network the toggle is switched on once and a tip is shown.
        // Later events while it is already enabled show nothing.
        if (netStateEvent.isConnected() && !netStateEvent.isWifi()) {
            if (!ToggleState.isEnabled()) {
                ToggleState.setEnabled(true)
                ToastUtil.showResToast(R.string.meitu_community_4g_play_tips)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventFeedEvent(feedEvent: FeedEvent) {
        // Each id-based branch finds the first adapter index whose feed id matches the event, and
        // keeps -1 when nothing matches.
        when (feedEvent.eventType) {
            1 -> {
                var index: Int = -1
                feedAdapter?.data?.forEachIndexed { i, feed ->
                    if (index == -1 && feed.getFeed_id() == feedEvent.feedId) {
                        index = i
                        return@forEachIndexed
                    }
                }

                // When the removed item is on screen, its player is recycled before the item
                // disappears from the adapter.
                if (index == findViewById<ViewPager2>(R.id.viewPager)?.currentItem)
                    currentHolder?.recycle()

                if (index >= 0) {
                    feedAdapter?.remove(index)
                    // The holder switch is posted so the page that slides into place starts
                    // playing.
                    scheduleHolderUpdate()
                }
            }

            2 -> {
                var index: Int = -1
                feedAdapter?.data?.forEachIndexed { i, feed ->
                    if (index == -1 && feed.getFeed_id() == feedEvent.feedId) {
                        index = i
                        return@forEachIndexed
                    }
                }
                // Copies the like flag and like count from the event, then refreshes that item.
                feedAdapter?.getItem(index)?.is_liked = feedEvent.is_liked
                feedAdapter?.getItem(index)?.like_count = feedEvent.like_count
                refreshFeedItem(index)
            }
            3 -> {

                var index: Int = -1
                feedAdapter?.data?.forEachIndexed { i, feed ->
                    if (index == -1 && feed.getFeed_id() == feedEvent.feedId) {
                        index = i
                        return@forEachIndexed
                    }
                }

                // Replaces the stored comment count with the event's value.
                feedAdapter?.getItem(index)?.comment_count = feedEvent.comment_count
                refreshFeedItem(index)
            }
            6 -> {

                var index: Int = -1
                feedAdapter?.data?.forEachIndexed { i, feed ->
                    if (index == -1 && feed.getFeed_id() == feedEvent.feedId) {
                        index = i
                        return@forEachIndexed
                    }
                }

                // Here the event's count is a delta. For example, a stored 10 plus an event value
                // of 2 gives 12.
                val commentCount = feedAdapter?.getItem(index)?.comment_count ?: 0L

                feedAdapter?.getItem(index)?.comment_count = commentCount + feedEvent.comment_count
                refreshFeedItem(index)
            }
            4 -> {
                // Every item by the followed user is updated, not only the first. A null
                // need_show_state is mapped as HAS_FOLLOW.
                feedAdapter?.data?.forEachIndexed { index, feed ->
                    val followBean = feedEvent.followBean
                    if (followBean != null && feed.user.uid == followBean.other_uid) {
                        feedAdapter?.getItem(index)?.user?.let {
                            it.friendship_status = FollowStateMapper.toFriendshipStatus(feedEvent.followBean?.need_show_state
                                ?: FollowView.FollowState.HAS_FOLLOW)
                        }
                        refreshFeedItem(index)
                    }

                }
            }

            7 -> {
                var index: Int = -1
                feedAdapter?.data?.forEachIndexed { i, feed ->
                    if (index == -1 && feed.getFeed_id() == feedEvent.feedId) {
                        index = i
                        return@forEachIndexed
                    }
                }
                // Raises the favorites count by one, for example from 4 to 5. The favorite flows
                // below post this event type themselves, so this activity receives its own posts.
                val favoriteCount = feedAdapter?.getItem(index)?.favorites_count ?: 0L

                feedAdapter?.getItem(index)?.favorites_count = favoriteCount + 1
                refreshFeedItem(index)
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventLoginEvent(loginEvent: AccountEvent) {
        // An account event of type 0 rebinds the current holder's actions against the current
        // feed.
        if (loginEvent.getType() == 0) {
            feedAdapter?.getItem(findViewById<ViewPager2>(R.id.viewPager).currentItem)?.apply {
                currentHolder?.bindActions(this)
            }
        }
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        // Taps that come too close together are dropped before dispatch. Ids not listed below are
        // ignored.
        if (RapidActionGuard.isRapidTap()) {
            return
        }
        when (view?.id) {
            R.id.saySomething -> onSaySomethingClicked(position)

            R.id.commentView -> showCommentFragment(position)

            R.id.favoriteView -> onFavoriteClicked(position)

            R.id.nameView,
            R.id.avatarImage -> openUserMain(position)

            R.id.musicInfo -> onMusicClicked(position)

            R.id.locationView -> onLocationClicked(position)

            R.id.realShotView -> onRealShotClicked(position)

        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        logActivity("CommonActive", " activeId(%s) topicId(%s)", activeId, topicId)
        // Detail loading starts only for a positive active id, after onCreate has read it from the
        // intent.
        if (0 < activeId) {
            feedActiveController.loadDetailIfNeed()
        }

    }

    override fun getViewCount(): Long {
        // Reports the current holder's play position, or 0 when nothing is playing.
        return currentHolder?.getPlayPosition() ?: 0
    }


    fun onRealShotClicked(position: Int) {
        // Reports the click, then opens the real-shot screen.
        FeedEventReporter.reportRealShootingClick(getPageName(), getSourceId())
        CommunityRealShotActivity.startRealShotActivity(this)
    }

    fun onMusicClicked(position: Int) {
        feedAdapter?.getItem(position)?.apply {
            MusicFeedsActivity.start(this@VideoDetailActivity, musicBean)
            FeedEventReporter.reportMusicClick(
                feed_id,
                musicID.toString(),
                MusicItemEntity.getReportMusicSource(musicBean?.musicSource ?: -1)
            )
        }
    }

    override fun onFavoriteChanged(favoritesBean: FavoritesBean?, currentFavoriteFeed: FeedBean) {
        // The favorite tip shows a pop window, so it is run on the UI thread.
        runOnUiThread {
            showFavoritedTips(favoritesBean, currentFavoriteFeed)
        }
    }

    fun onFavoriteClicked(position: Int) {
        feedAdapter?.getItem(position)
            ?.apply {
                // Passes this activity as both of the first two arguments, together with the
                // tapped feed.
                viewModel.share(this@VideoDetailActivity, this@VideoDetailActivity,
                    this)
            }
    }

    fun onLocationClicked(position: Int) {
        feedAdapter?.getItem(position)
            ?.apply {
                // A named landmark takes precedence over the plain location string. When neither
                // is present, nothing opens.
                if (!landmark?.name.isNullOrEmpty()) {
                    startActivity(
                        CommunityLandmarkActivity.createIntentFromBean(
                            this@VideoDetailActivity,
                            landmark
                        )
                    )
                } else if (!location.isNullOrEmpty()) {
                    startActivity(
                        LocationFeedsActivity.createIntent(
                            this@VideoDetailActivity,
                            location
                        )
                    )
                }
            }
    }

    fun onSaySomethingClicked(position: Int) {
        feedAdapter?.getItem(position)?.let {
            ReplyCommentFragment.showReplyFragment(this, it, fromType, true)
        }
    }

    fun scheduleHolderUpdate() {
        // Posting lets the pager's RecyclerView finish laying out the new page before its holder
        // is looked up.
        this@VideoDetailActivity.viewPager?.post {
            switchCurrentHolder()
        }
    }

    /**
     * When the holder on the current page is already the playing one, it is only resumed.
     * Otherwise the old holder's exposure is reported, its player recycled and its description
     * reset to true before the new holder plays and a new exposure starts. If the page has no
     * laid-out holder yet, nothing changes.
     */
    private fun switchCurrentHolder() {
        val currentRecyclerView = getCurrentRecyclerView()
        val currentViewHolder =
            currentRecyclerView?.findViewHolderForAdapterPosition(findViewById<ViewPager2>(R.id.viewPager).currentItem)
        if (currentViewHolder is VideoDetailViewHolder) {
            if (currentViewHolder == currentHolder) {
                currentViewHolder.onResume()
            } else {
                if (null != currentHolder) {
                    exposeHelper.reportExposure()
                    currentHolder?.recycle()
                    currentHolder?.updateDescription(true)
                    currentHolder = null
                }
                currentViewHolder.playVideo()
                currentHolder = currentViewHolder
                exposeHelper.startExposure()
            }
        }
    }

    override fun getSourceId(): String? {
        // A 1-based page number as text, so page 0 gives "1".
        return (findViewById<ViewPager2>(R.id.viewPager).getCurrentItem() + 1).toString()
    }

    fun getCurrentRecyclerView(): RecyclerView? {
        // ViewPager2 holds its RecyclerView as its first child. The result is null if that child
        // is not a RecyclerView.
        return findViewById<ViewPager2>(R.id.viewPager).getChildAt(0) as? RecyclerView
    }

    override fun getPageName(): String? {
        return "0"
    }


    /**
     * If the list's first feed has the same id as the launch bean, the bean is replaced by that
     * feed, adapter item 0 copies its counts and tag flags, and the feed is dropped from the list.
     * This prevents it from showing twice. For example, with A on screen, [A, B, C] refreshes A
     * and appends B and C. When the activity was opened by id only, the whole list is appended.
     */
    private fun updateFeedList(list: MutableList<FeedBean>?) {
        if (!list.isNullOrEmpty()) {
            if (feedBean?.getFeed_id() == list?.get(0)?.getFeed_id()) {
                list?.get(0)?.let {
                    feedBean = it
                    feedAdapter?.getItem(0)?.apply {
                        like_count = getFeed()?.like_count ?: 0
                        favorites_count = getFeed()?.favorites_count ?: 0
                        comment_count = getFeed()?.comment_count ?: 0
                        tagFlags = getFeed()?.tagFlags
                    }
                    refreshFeedItem(0)
                    // Removes the element from the list the caller passed in.
                    list?.removeAt(0)
                }
            }
            feedAdapter?.addData(list)
        }

    }

    private fun removeDeletedFeed(bean: FeedBean?) {
        var index: Int = -1
        feedAdapter?.data?.forEachIndexed { i, feed ->
            if (index == -1 && bean!!.getFeed_id() == feed.getFeed_id()) {
                index = i
                return@forEachIndexed
            }
        }

        if (index >= 0) {
            // Only when the deleted feed is the one the activity was opened with does the caller
            // receive result 255 with its id.
            if (bean?.getFeed_id() == getFeed()?.getFeed_id()) {
                val intent = Intent()
                intent.putExtra("delete_feed_id", bean?.getFeed_id())
                setResult(255, intent)
            }

            // When the removed item is on screen, its player is recycled before removal. The
            // posted switch then starts the next page.
            if (index == findViewById<ViewPager2>(R.id.viewPager).currentItem)
                currentHolder?.recycle()

            feedAdapter?.remove(index)
            scheduleHolderUpdate()
        }
    }

    fun refreshFeedItem(index: Int) {
        // The current page is updated by rebinding the live holder's actions. Other pages go
        // through notifyItemChanged and are rebound when they are next bound.
        if (index == findViewById<ViewPager2>(R.id.viewPager).currentItem) {
            feedAdapter?.getItem(index)?.apply {
                currentHolder?.bindActions(this)
            }
        } else {
            feedAdapter?.notifyItemChanged(index)
        }
    }

    fun playVideoAt(position: Int) {
        // Only preloads media into the proxy cache. Playback itself starts in switchCurrentHolder.
        feedAdapter?.data?.getOrNull(position)?.apply {
            VideoProxyCache.preload(media?.url, media?.dispatch_video)
        }
    }


    fun openUserMain(position: Int) {
        feedAdapter?.getItem(position)
            ?.let {
                UserHelper.startUserMainActivity(this@VideoDetailActivity, it.user.uid)
                FeedEventReporter.reportUserClickDetail(
                    it.user.uid,
                    it.user.screen_name,
                    it.feed_id,
                    it.scm,
                    getPageName(),
                    getSourceId()
                )
            }
    }

    fun showCommentFragment(position: Int) {
        val manager = supportFragmentManager
        var fragment: Fragment? = manager?.findFragmentByTag("CommentFragment")
        // Any comment fragment already shown under the same tag is removed before a new one is
        // added, so at most one is attached by this method.
        fragment?.let { supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
        feedAdapter?.getItem(position)?.apply {
            feedAdapter?.getItem(position)?.let {
                fragment = FeedCommentFragment.newInstance(it, null, null, fromType, false, true).apply {
                    setCommentCloseListener(object : FeedCommentFragment.CommentCloseListener {
                        override fun onCommentClosed() {
                            // On close, page tracking restarts under the same statistics key used
                            // in onCreate.
                            PageTracker.getInstance().startPageTrack(
                                this@VideoDetailActivity,
                                2,
                                statPrefix + feedId,
                                statPrefix + feedId,
                                ArrayList()
                            )
                        }
                    })
                }

                var transaction = supportFragmentManager.beginTransaction()
                // commitAllowingStateLoss lets the transaction commit even after state was saved.
                // The fragment may then be lost if the activity is later restored.
                transaction?.add(R.id.comment_container, fragment!!, "CommentFragment")?.commitAllowingStateLoss()
            }
        }
    }


    override fun getActivity(): FragmentActivity? {
        return this
    }

    override fun getActiveId(): Int {
        return activeId
    }

    override fun getTopicId(): Long {
        return topicId
    }

    override fun getFeed(): FeedBean? {
        return feedBean
    }


    override fun getFeedBean(feedId: String): FeedBean? {
        // Returns the first adapter item with the given id, or null.
        return feedAdapter?.data?.firstOrNull { feedId == it.getFeed_id() }
    }

    override fun getFeedBeanAt(position: Int): FeedBean? {
        // Returns null for any position outside the adapter data.
        return feedAdapter?.data?.getOrNull(position)
    }

    private fun showFavoritedTips(favoritesBean: FavoritesBean?, currentFavoriteFeed: FeedBean) {
        // Nothing happens when the folder is null.
        if (null != favoritesBean) {
            val fileUrls = ArrayList<String>()
            // media type 2 shows the thumbnail, any other type the media url
            if (currentFavoriteFeed.media?.type == 2) {
                fileUrls.add(currentFavoriteFeed.media?.thumb.toString())
            } else {
                fileUrls.add(currentFavoriteFeed.media?.url.toString())
            }

            favoritesBean.apply {
                // The tip's thumbnail list holds exactly one url, chosen above.
                thumbs = fileUrls
            }
            val popWindow =
                FavoritesResultTipsPopWindow(
                    this,
                    favoritesBean,
                    R.string.meitu_community_favorites_already_text
                )
            popWindow.showAtBottom(findViewById<ViewPager2>(R.id.viewPager))

            // The feed is marked as favorited before the event is posted, so subscribers that read
            // the bean, this activity included, see the new flag.
            currentFavoriteFeed.is_favorites = 1

            EventBus.getDefault()
                .post(FeedEvent(7).apply {
                    this@apply.feedBean = currentFavoriteFeed
                    feedId = currentFavoriteFeed.getFeed_id()
                    this@apply.favoritesId = favoritesBean.id
                })

            FeedEventReporter.reportCollectSuccess(currentFavoriteFeed, favoritesBean.id.toString())

        }
    }

    override fun updateFeed(currentFavoriteFeed: FeedBean) {
        // Returns early when there is no UI context to host the dialog.
        if (getSecureContextForUI() == null) return
        var fragment =
            FavoritesSelectDialogFragment.newInstance(
                AccountLoginHelper.getCurrentUid().toString(),
                getString(R.string.meitu_community_select_favorites), true
            )
        FeedEventReporter.reportCollectClick(currentFavoriteFeed, getPageName(), getSourceId())
        fragment.setOnSelectOrCreateFavoritesListener(object :
            FavoritesSelectDialogFragment.OnSelectOrCreateFavoritesListener {

            override fun onCreateFavorites() {
                // Creating a folder is blocked once the current user's favorites_count reaches the
                // configured maximum. For example, with a maximum of 20, a count of 20 shows the
                // limit toast instead of the build dialog.
                if ((AccountLoginHelper.getCurrentUserBean()?.favorites_count
                        ?: 0) >= CommonConfigUtil.maxFavoriteFolderNum
                ) {
                    var string = ResourceUtils.getString(R.string.meitu_community_can_create_max_favorites_format)
                    var tipsString = String.format(
                        string,
                        CommonConfigUtil.maxFavoriteFolderNum.toString() + ""
                    )
                    ToastUtil.showShortToast(tipsString)

                    return
                }
                showFavoriteDialog(currentFavoriteFeed)
            }

            override fun onFavoriteSelected(favoritesBean: FavoritesBean?) {
                // Picking an existing folder hands both the folder and the feed to the view model.
                viewModel.toggleFavorite(favoritesBean, currentFavoriteFeed)
            }

        })
        // The background is dimmed only when the user's favorites_count is exactly 0. A missing
        // user bean leaves it undimmed.
        fragment?.setDimBackground(
            AccountLoginHelper.getCurrentUserBean()?.favorites_count == 0)

        fragment?.show(
            (getSecureContextForUI() as FragmentActivity).supportFragmentManager,
            "FavoritesSelectDialogFragment"
        )
    }

    /**
     * 显示收藏夹编辑dialog
     * @param feed 关联的feed
     */
    private fun showFavoriteDialog(feed: FeedBean) {
        // The build dialog is not shown without a UI context. The success callback checks again,
        // because the activity may be gone by then.
        if (getSecureContextForUI() == null) {
            return
        }
        FavoritesBuildDialogFragment
            .newInstance(feed, true)
            .apply {
                setSheetMode(true)
                setFavoritesBuildListener(object : FavoritesBuildDialogFragment.OnFavoritesBuildListener {
                    override fun onSuccess(
                        favoritesBean: FavoritesBean?
                    ) {
                        if (this@VideoDetailActivity.getSecureContextForUI() == null) {
                            return
                        }
                        if (favoritesBean != null) {
                            // The tip appears 150 ms after a successful build.
                            this@VideoDetailActivity.findViewById<ViewPager2>(R.id.viewPager)!!.postDelayed(
                                Runnable { showFavoritesTips(favoritesBean) }, 150
                            )

                            // Marks the feed as newly favorited and uses the current time in
                            // milliseconds as the favorites id. This activity's own handler then
                            // raises the item's count.
                            EventBus.getDefault()
                                .post(FeedEvent(7).apply {
                                    this@apply.feedBean = feed
                                    feedId = feed.getFeed_id()
                                    isAlreadyFavorites = false
                                    this@apply.favoritesId = System.currentTimeMillis()
                                })
                            FeedEventReporter.reportCollectSuccess(feed, favoritesBean.id.toString())
                            // Broadcasts the new folder in build mode to the favorites tab
                            // subscribers.
                            EventBus.getDefault().post(FavoritesTabState(FavoritesTabState.MODE_BUILD, favoritesBean))
                        }
                    }

                    private fun showFavoritesTips(favorite: FavoritesBean): Any {
                        val popWindow =
                            FavoritesResultTipsPopWindow(
                                this@VideoDetailActivity.getSecureContextForUI(),
                                favorite,
                                R.string.meitu_community_favorites_already_text
                            )
                        popWindow.showAtBottom(this@VideoDetailActivity.findViewById<ViewPager2>(R.id.viewPager))

                        return Unit
                    }
                })
            }
            .show((getSecureContextForUI() as FragmentActivity).supportFragmentManager,
                "FavoritesBuildDialogFragment")
    }
}
