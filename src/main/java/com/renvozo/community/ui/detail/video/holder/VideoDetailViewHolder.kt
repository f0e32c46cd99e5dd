/*
 * Binds one video feed item of a detail list and drives its inline player. bind fills the cover,
 * author, location, music, title and description views from a FeedBean and keeps it as the current
 * feed. playVideo, which returns early until bind has stored a feed, borrows an MTVideoView from a
 * shared pool or creates one, adds it to the video container, and forwards player events to a
 * PlayerProxyImpl listener and an AudioFocusHelper. recycle reverses this and returns the view to
 * the pool. Media controller seek callbacks fade the overlay views out and back in, and
 * pausedByUser, loopCount and isBuffering carry playback state between these callbacks.
 */
package com.renvozo.community.ui.detail.video.holder

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.Pools
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseViewHolder
import com.google.android.flexbox.FlexboxLayout
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.community.album.base.util.ImageUtils
import com.renvozo.community.ui.detail.widget.LikeView
import com.renvozo.community.ui.detail.widget.MaxHeightNestedScrollView
import com.renvozo.community.ui.detail.widget.MeiPaiTextView
import com.renvozo.community.ui.detail.widget.SameEffectTextView
import com.renvozo.community.ui.detail.widget.VideoExpandTextView
import com.renvozo.community.util.DeviceUtils2
import com.renvozo.library.application.BaseApplication
import com.renvozo.library.uxkit.util.codingUtil.ScreenInfo
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.accounts.AccountLoginHelper
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.FeedStreamNewBean
import com.renvozo.mtcommunity.common.bean.MusicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.common.utils.CommonConfigUtil
import com.renvozo.mtcommunity.topic.CommunityTopicsActivity
import com.renvozo.mtcommunity.widget.DescriptionExpandTextView
import com.renvozo.mtcommunity.widget.ExpandTextView
import com.renvozo.mtcommunity.widget.UserPendantLayout
import com.renvozo.mtcommunity.widget.follow.FollowView
import com.renvozo.mtcommunity.widget.player.PlayerProxyImpl
import com.renvozo.mtplayer.widget.MTVideoView
import com.renvozo.music.MusicItemEntity
import com.renvozo.util.ActivityUtils
import com.renvozo.util.ImageThumbnailUtils
import api.requests.MusicApi
import app.ads.download.UserDisplayHelper
import app.audio.AudioFocusHelper
import app.community.util.setTagIcons
import display.DensityUtils
import app.ads.download.FollowStateMapper
import frame.GlideRequestsFactory
import media.player.VideoSource
import mediacontrol.MediaControllerView
import app.net.params.NumberFormatter
import link.LinkSpan
import kotlin.math.roundToInt

/**
 * Receives audio focus changes, media controller seek events, description callbacks and touches on
 * the video view; playVideo registers this holder as the controller listener, the touch listener
 * and the AudioFocusHelper callback.
 */
class VideoDetailViewHolder(view: View) : BaseViewHolder(view), AudioFocusHelper.Callback2,
        MediaControllerView.ControllerListener,
        DescriptionExpandTextView.DescriptionListener, View.OnTouchListener {

    /**
     * Recreated on every playVideo; it requests focus on play state 4 and abandons it on play
     * state 3 and in recycle.
     */
    private var playbackController: AudioFocusHelper? = null
    /**
     * Applied to the cover load; while null, a default RequestOptions is used instead.
     */
    private var requestOptions: RequestOptions? = null
    /**
     * The feed currently bound. Music callbacks compare it by identity with the feed they started
     * for, so they drop results once the holder shows another feed.
     */
    private var feedBean: FeedBean? = null
    /**
     * Non-null only between playVideo and recycle.
     */
    private var videoView: MTVideoView? = null
    private var playerProxy: PlayerProxyImpl? = null
    private var gestureDetector: GestureDetector? = null
    /**
     * Incremented on every seek-complete callback; getPlayPosition adds one whole duration per
     * count.
     */
    private var loopCount = 0
    /**
     * Set by pausePlayback, cleared by onResume. onPrepared checks it, so a pause requested before
     * the player is prepared still takes effect.
     */
    private var pausedByUser = false
    /**
     * Tracks whether the last buffering callback was below 100 percent, so onSeek is reported only
     * on the change into buffering.
     */
    private var isBuffering = false

    companion object {

        /**
         * 8 dp converted to pixels once; used as the tag icon margin.
         */
        private val defaultMargin = DensityUtils.dp2px(8f)
        /**
         * Holds at most one view and is shared by every holder. When setPool passes null,
         * playVideo always creates a new view and recycle keeps nothing.
         */
        private var sharedPool: Pools.SynchronizedPool<MTVideoView>? = Pools.SynchronizedPool<MTVideoView>(1)
        private val musicRepository = MusicApi()

        /**
         * Changes only LinearLayout params; any other params type is left alone. A source label
         * shown next to the icons gives margin 0, otherwise 8 dp. The params are assigned back so
         * the layout is requested again.
         */
        private fun setStartMargin(flexboxLayout: FlexboxLayout, isSource: Boolean) {
            if (flexboxLayout.layoutParams is LinearLayout.LayoutParams) {
                (flexboxLayout.layoutParams as LinearLayout.LayoutParams).also { layoutParams ->
                    layoutParams.marginStart = if (isSource) 0 else defaultMargin
                    flexboxLayout.layoutParams = layoutParams
                }
            }
        }

        /**
         * Replaces the pool for all holders at once, since it lives in the companion.
         */
        fun setPool(pool: Pools.SynchronizedPool<MTVideoView>?) {
            sharedPool = pool
        }

    }

    /**
     * A null feed returns without clearing the previous binding. feedBean is stored before
     * bindActions because drawActiveIcon reads the field, not the argument.
     */
    fun bind(feed: FeedBean?) {

        feed ?: return
        feedBean = feed

        bindActions(feed)

        itemView.findViewById<TextView>(R.id.saySomething).text =
                CommonConfigUtil.getCommentHint(R.string.publish_info_default_text)

        // The mask starts transparent, so its touch listener passes touches through until the
        // expand callback fades it in.
        itemView.findViewById<View>(R.id.fullMaskView).alpha = 0f
        // An empty or null cover_url falls back to thumb.
        val url = when {
            feed.media.cover_url.isNullOrEmpty() -> feed.media.thumb
            else -> feed.media.cover_url
        }

        // Nothing loads when no activity is found for the view. The full cover is sized to the
        // screen's short side, and a thumbnail of displayUrl taken from cache only stands in while
        // it loads.
        ActivityUtils.findActivity(itemView)?.let { activity ->
            GlideRequestsFactory.with(activity)
                    .load(ImageUtils.appendThumbSuffix(url, DeviceUtils2.screenShortSide))
                    .apply(requestOptions ?: RequestOptions())
                    .thumbnail(
                            GlideRequestsFactory.with(activity)
                                    .load(ImageThumbnailUtils.getBaseThumbnailUrl(feed.displayUrl))
                                    .apply(RequestOptions().onlyRetrieveFromCache(true))
                    )
                    .into(itemView.findViewById<ImageView>(R.id.coverImage))
        }

        itemView.findViewById<FrameLayout>(R.id.videoContainer).layoutParams.width = ScreenInfo.getInstance().shortSide

        itemView.findViewById<TextView>(R.id.nameView).text = feed.user?.screen_name

        // The avatar is requested at thumbnail size 45, and identity_type defaults to 0 when the
        // user is missing.
        UserDisplayHelper.loadAvatar(
                itemView.findViewById<ImageView>(R.id.avatarImage),
                ImageThumbnailUtils.getThumbnailUrl(feed.user?.avatar_url, 45),
                feed.user?.identity_type ?: 0
        )

        // A non-empty landmark name wins and shows the landmark's location name. Otherwise
        // feed.location is shown, or the view is hidden when that is empty too. Example: landmark
        // null and location "Park" gives "Park".
        when {
            feed.landmark?.name.isNullOrEmpty() -> {
                when {
                    feed.location.isNullOrEmpty() -> {
                        itemView.findViewById<TextView>(R.id.locationView).visibility = View.GONE
                    }

                    else -> {
                        itemView.findViewById<TextView>(R.id.locationView).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.locationView).text = feed.location
                    }
                }
            }

            else -> {
                itemView.findViewById<TextView>(R.id.locationView).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.locationView).text = feed.landmark?.location?.name
            }
        }

        // With a location line, the name is pinned only to the avatar's top (bottom set to -1,
        // ConstraintLayout's unset value), leaving room below. Without one, it is centred on the
        // avatar through both constraints.
        if (itemView.findViewById<TextView>(R.id.locationView).visibility == View.VISIBLE) {
            (itemView.findViewById<TextView>(R.id.nameView).layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                topToTop = itemView.findViewById<ImageView>(R.id.avatarImage).id
                bottomToBottom = -1
            }
        } else {
            (itemView.findViewById<TextView>(R.id.nameView).layoutParams as? ConstraintLayout.LayoutParams)?.apply {
                topToTop = itemView.findViewById<ImageView>(R.id.avatarImage).id
                bottomToBottom = itemView.findViewById<ImageView>(R.id.avatarImage).id
            }
        }

        when {
            // Music info already on the bean is shown directly; otherwise it is fetched by
            // musicID, and the layout stays visible until that call fails.
            feed.musicBean != null -> {
                itemView.findViewById<View>(R.id.musicLayout).visibility = View.VISIBLE
                when {
                    !feed.musicBean.musicInfo.isNullOrEmpty() -> {
                        itemView.findViewById<View>(R.id.musicLayout).findViewById<TextView>(R.id.musicInfo).text = feed.musicBean.musicInfo
                        // Posted so the ellipsis is measured after the TextView has laid out the
                        // new text.
                        itemView.findViewById<View>(R.id.musicLayout).findViewById<TextView>(R.id.musicInfo).post {
                            refreshMusicEllipsis(feed, this@VideoDetailViewHolder)
                        }
                    }

                    else -> {
                        musicRepository.showMusic(feed.musicID, object : BaseResponseCallback<MusicBean>() {

                            override fun handleResponseSuccess(
                                    responseBean: ResponseBean?,
                                    musicBean: MusicBean?,
                                    fromCache: Boolean
                            ) {
                                super.handleResponseSuccess(responseBean, musicBean, fromCache)
                                musicBean ?: return
                                // A response for a different music id is ignored.
                                if (musicBean.musicId != feed.musicID) {
                                    return
                                }
                                // Carry the previous musicOP over to the newly returned musicBean
                                val oldOp = feed.musicBean?.musicOP
                                musicBean.musicOP = oldOp
                                feed.musicBean = musicBean
                                ActivityUtils.runOnUiThread(ActivityUtils.getActivity(itemView)) {
                                    // The view may have been rebound while the request ran; only
                                    // the feed that started it may update the UI.
                                    if (feedBean !== feed) return@runOnUiThread
                                    itemView.findViewById<View>(R.id.musicLayout).visibility = View.VISIBLE
                                    itemView.findViewById<View>(R.id.musicLayout).findViewById<TextView>(R.id.musicInfo).text = musicBean.musicInfo
                                    itemView.findViewById<View>(R.id.musicLayout).findViewById<TextView>(R.id.musicInfo).post {
                                        refreshMusicEllipsis(feed, this@VideoDetailViewHolder)
                                    }
                                }
                            }

                            // On failure the music row is hidden, again only if this holder still
                            // shows the same feed.
                            override fun handleResponseFailure(responseBean: ResponseBean?) {
                                super.handleResponseFailure(responseBean)
                                ActivityUtils.runOnUiThread(ActivityUtils.getActivity(itemView)) {
                                    if (feedBean !== feed) return@runOnUiThread
                                    itemView.findViewById<View>(R.id.musicLayout).visibility = View.GONE
                                }
                            }

                        })
                    }
                }
            }

            else -> {
                itemView.findViewById<View>(R.id.musicLayout).visibility = View.GONE
            }
        }

        itemView.findViewById<MeiPaiTextView>(R.id.sourceView).bind(feed)
        // Resets the progress bar for the new item. mutate() lets the hidden thumb alpha apply to
        // this bar's drawable alone.
        itemView.findViewById<AppCompatSeekBar>(R.id.media_controller_play_progress).progress = 0
        itemView.findViewById<AppCompatSeekBar>(R.id.media_controller_play_progress).thumb.mutate().alpha = 0
        itemView.findViewById<AppCompatSeekBar>(R.id.media_controller_play_progress).splitTrack = false
        itemView.findViewById<AppCompatSeekBar>(R.id.media_controller_play_progress).visibility = View.VISIBLE

        itemView.findViewById<SameEffectTextView>(R.id.sameEffects).bindFeed(feed)

        // Source 12 shows the realShotView label, which updateDescription later measures to indent
        // the text.
        if (feed.source == 12) {
            itemView.findViewById<TextView>(R.id.realShotView).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.realShotView).visibility = View.GONE
        }

        when {
            // hasTitle tells the description view whether a title line sits above it.
            feed.feedTitle.isNullOrEmpty() -> {
                itemView.findViewById<TextView>(R.id.titleView).visibility = View.GONE
                itemView.findViewById<VideoExpandTextView>(R.id.descriptionView).hasTitle = false
            }

            else -> {
                itemView.findViewById<TextView>(R.id.titleView).text = feed.feedTitle
                itemView.findViewById<TextView>(R.id.titleView).visibility = View.VISIBLE
                itemView.findViewById<VideoExpandTextView>(R.id.descriptionView).hasTitle = true
            }
        }
        // The description is capped at 3 lines with 2 dp extra line spacing and a white expand
        // label.
        itemView.findViewById<VideoExpandTextView>(R.id.descriptionView).updateInitWidth(ExpandTextView.getDefaultInitWidth())
        itemView.findViewById<VideoExpandTextView>(R.id.descriptionView).setDescMaxLines(3)
        itemView.findViewById<VideoExpandTextView>(R.id.descriptionView).setLineSpacing(DensityUtils.dp2px(2f).toFloat(), 1f)
        itemView.findViewById<VideoExpandTextView>(R.id.descriptionView).setExpandTextColor(Color.WHITE)

        // updateDescription runs only for non-empty text, with event reporting on.
        when {
            feed.text.isNullOrEmpty() -> {
                itemView.findViewById<VideoExpandTextView>(R.id.descriptionView).visibility = View.GONE
            }

            else -> {
                itemView.findViewById<VideoExpandTextView>(R.id.descriptionView).visibility = View.VISIBLE
                updateDescription(true)
            }
        }

        // While the mask alpha is exactly 0, touches fall through. At any other alpha, including
        // mid-fade, every event is consumed, and a finger lift resets the mask and rebinds the
        // description, reporting the feed at adapterPosition + 1.
        itemView.findViewById<View>(R.id.fullMaskView).setOnTouchListener { v, event ->
            when {
                itemView.findViewById<View>(R.id.fullMaskView).alpha == 0f -> {
                    false
                }

                else -> {
                    when (event.action) {
                        MotionEvent.ACTION_UP -> {
                            updateDescription(true)
                            FeedEventReporter.reportFeedTextChange(feed.feed_id, "1", (adapterPosition + 1).toString())
                        }
                    }
                    true
                }
            }
        }

        drawActiveIcon()
    }

    /**
     * Reads the feedBean field, so it shows the last bound feed; icons are spaced by the 8 dp
     * margin.
     */
    private fun drawActiveIcon() {
        itemView.findViewById<FlexboxLayout>(R.id.flexIconLayout).setTagIcons(feedBean) { defaultMargin }
    }

    /**
     * Adds one duration per counted loop to the current position. Example: loopCount 2, duration
     * 10000 ms, position 3000 ms gives 23000. Without a video view, it returns 0.
     */
    fun getPlayPosition() = loopCount * (videoView?.duration ?: 0L) + (videoView?.currentPosition ?: 0L)

    /**
     * The flag is set even when nothing is playing, so a player that prepares later still pauses.
     * Returns true only if a pause was actually issued.
     */
    fun pausePlayback(): Boolean {
        pausedByUser = true
        return when (videoView?.isPlaying) {
            true -> {
                videoView?.pause()
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Requires a bound feed. It builds a new proxy and focus helper, then configures and starts
     * the view.
     */
    fun playVideo() {

        feedBean ?: return

        // acquire returns null when the pool is empty, and then a new view is made.
        videoView = sharedPool?.acquire() ?: MTVideoView(itemView.context)

        // The lambdas read videoView each time they are called and yield 0 once it is null.
        playerProxy = PlayerProxyImpl(
                BaseApplication.getApplication(),
                {
                    videoView?.videoDecoder ?: 0
                },
                {
                    videoView?.duration ?: 0L
                },
                null
        )

        // Inserted at index 1, so it draws above the container's first child; the container must
        // already hold at least one child.
        itemView.findViewById<FrameLayout>(R.id.videoContainer).addView(videoView, 1, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        playbackController = AudioFocusHelper(this)

        videoView?.also {

            it.setScreenOnWhilePlaying(true)
            it.initPlayer(itemView.context, 1, false)
            it.setStreamType(2)
            it.setLayoutMode(1)

            val cl = MediaControllerView(itemView.findViewById<RelativeLayout>(R.id.mediaControllerLayout))
            cl.setTimeout(-1)
            cl.setListener(this)
            it.setMediaController(cl)

            // On tall screens the height is the width times 16/9, e.g. 1080 px wide gives 1920.
            // Otherwise the full screen size is used.
            if (ScreenInfo.isTallScreen) {
                it.setLayoutSize(DensityUtils.getScreenWidth(),
                        (DensityUtils.getScreenWidth() * 1.7777778f).toInt())
            } else {
                it.setLayoutSize(DensityUtils.getScreenWidth(),
                        DensityUtils.getScreenHeight())
            }
            it.setLooping(true)
            it.setAutoPlay(true)
            it.setAudioVolume(1.0f)
            it.setOnTouchListener(this)

            // The source tag is the media id as text, which becomes "null" when the media is
            // missing.
            val videoSource = VideoSource(
                    feedBean?.media?.url,
                    feedBean?.media?.dispatch_video
            )
            videoSource.setSourceTag(feedBean?.media?.media_id.toString())
            it.setVideoPath(
                    playerProxy?.getPlayUrl(videoSource)
            )
            // The view stays hidden until onPrepared makes it visible.
            it.setVisibility(View.GONE)
            // Honours a pause requested before preparation, then updates the decoder info and
            // shows the view.
            it.setOnPreparedListener { _ ->
                if (pausedByUser) {
                    videoView?.pause()
                }
                playerProxy?.getListener()?.updateDecoder()
                it.setVisibility(View.VISIBLE)
            }
            // Play state 4 requests audio focus and state 3 abandons it; other states are ignored.
            it.setOnPlayStateChangeListener {
                when (it) {
                    3 -> {
                        playbackController?.abandonFocus()
                    }

                    4 -> {
                        playbackController?.requestFocus()
                    }
                    else -> {
                    }
                }
            }
            // Each seek-complete callback reports music exposure and counts one more loop for
            // getPlayPosition.
            it.setOnSeekCompleteListener { _, _ ->
                reportMusicExposure()
                loopCount++
            }
            // Errors are forwarded with the current position; false is returned to the player.
            it.setOnErrorListener { player, what, extra ->
                playerProxy?.getListener()?.onError(player.currentPosition, what, extra)
                false
            }
            // Reports onSeek only on the first callback below 100 after not buffering, and onStart
            // at 100. Example: 100, 40, 70, 100 gives onSeek at 40, nothing at 70 and onStart at
            // the last 100.
            it.setOnBufferingProgressListener { player, percent ->
                if (isBuffering.not() && percent < 100) {
                    playerProxy?.getListener()?.onSeek(player.currentPosition)
                }
                if (percent >= 100) {
                    playerProxy?.getListener()?.onStart()
                }
                isBuffering = percent < 100
            }
            // Info codes 2 and 13 are forwarded as two flags; false is returned to the player.
            it.setOnInfoListener { _, what, _ ->
                if (what == 2 || what == 13) {
                    playerProxy?.getListener()?.onPlayStateChanged(what == 2, what == 13)
                }
                false
            }
            // The proxy is told playback starts just before start is called.
            playerProxy?.getListener()?.onStart()
            it.start()
        }
    }

    /**
     * The final position and duration are reported before the reference is cleared. The view is
     * detached from its parent before release so another holder can add it. A full pool does not
     * keep it.
     */
    fun recycle() {
        reportMusicExposure()
        videoView?.stopPlayback()
        playerProxy?.getListener()?.onComplete(videoView?.currentPosition ?: 0L, videoView?.duration ?: 0L)
        (videoView?.parent as? ViewGroup)?.removeView(videoView)
        videoView?.also {
            sharedPool?.release(it)
        }
        playbackController?.abandonFocus()
        videoView = null
    }

    /**
     * Comment and favourite counts are shown as "label·count", with the count formatted by
     * NumberFormatter.
     */
    fun bindActions(feedBean: FeedBean) {
        itemView.findViewById<LikeView>(R.id.likeView).bind(feedBean)
        feedBean.also {

            FeedEventReporter.setSpmTags(itemView.findViewById<LikeView>(R.id.likeView), "0", (adapterPosition + 1).toString())

            itemView.findViewById<TextView>(R.id.commentView).text = String.format("%s·%s"
                    , BaseApplication.getApplication().resources.getString(R.string.account_comment)
                    , NumberFormatter.formatCount(feedBean.comment_count)
            )

            itemView.findViewById<TextView>(R.id.favoriteView).text = String.format(
                    "%s·%s",
                    BaseApplication.getApplication().resources.getString(R.string.meitu_community_favorites),
                    NumberFormatter.formatCount(feedBean.favorites_count)
            )

            // The follow button shows only when the state is UN_FOLLOW and the author is not the
            // cached logged-in uid.
            val followState = FollowStateMapper.toFollowState(feedBean.user.friendship_status)
            itemView.findViewById<FollowView>(R.id.followView).bindUser(
                    feedBean.user.uid,
                    followState
            )
            itemView.findViewById<FollowView>(R.id.followView).setCode(feedBean.code)
            itemView.findViewById<FollowView>(R.id.followView).setScm(feedBean.scm)
            itemView.findViewById<FollowView>(R.id.followView).setFeedId(feedBean.feed_id)
            FeedEventReporter.setSpmTags(itemView.findViewById<FollowView>(R.id.followView), "0", (adapterPosition + 1).toString())
            when {
                followState != FollowView.FollowState.UN_FOLLOW -> {
                    itemView.findViewById<FollowView>(R.id.followView).visibility = View.GONE
                }

                else -> {
                    when (AccountLoginHelper.getCachedUid()) {
                        feedBean.user.uid -> {
                            itemView.findViewById<FollowView>(R.id.followView).visibility = View.GONE
                        }

                        else -> {
                            itemView.findViewById<FollowView>(R.id.followView).visibility = View.VISIBLE
                        }
                    }
                }
            }

            drawActiveIcon()
        }
    }

    /**
     * Expanding fades the mask to 0 over 300 ms and hides the source label; collapsing fades it to
     * 1 and refreshes the label. The icon margin then follows the label's visibility.
     */
    override fun onExpandStateChanged(feedBean: FeedBean?, isExpand: Boolean) {
        when {
            isExpand -> {
                itemView.findViewById<View>(R.id.fullMaskView).animate().alpha(0f).setListener(null).setDuration(300).start()
                itemView.findViewById<MeiPaiTextView>(R.id.sourceView).visibility = View.GONE
            }

            else -> {
                itemView.findViewById<View>(R.id.fullMaskView).animate().alpha(1f).setListener(null).setDuration(300).start()
                itemView.findViewById<MeiPaiTextView>(R.id.sourceView).updateSourceLabel()
            }
        }
        setStartMargin(
                itemView.findViewById<FlexboxLayout>(R.id.flexIconLayout),
                itemView.findViewById<MeiPaiTextView>(R.id.sourceView).visibility == View.VISIBLE
        )
    }

    /**
     * Drops the first and last characters to get the topic name, e.g. "#cats#" gives "cats". The
     * click is reported, then the topic screen opens.
     */
    override fun onTextChanged(feedBean: FeedBean?, text: String) {
        val topicName = text.substring(1, text.length - 1)
        FeedEventReporter.reportTopicClick(topicName, "", "0", (adapterPosition + 1).toString())
        ActivityUtils.getActivity(itemView)?.also {
            it.startActivity(CommunityTopicsActivity.createTopicIntent(it, topicName))
        }
    }

    /**
     * Losing focus counts as a user pause, so onPrepared will also hold the pause.
     */
    override fun onFocusLost() {
        pausePlayback()
    }

    /**
     * Swaps in the detail thumb drawable while dragging.
     */
    override fun onSeekProgress() {
        itemView.findViewById<AppCompatSeekBar>(R.id.media_controller_play_progress).thumb = BaseApplication.getApplication().resources.getDrawable(R.drawable.community_video_detail_seek_bar_thumb)
    }

    /**
     * Regaining focus clears the pause flag and restarts playback through onResume.
     */
    override fun onFocusGained() {
        onResume()
    }

    /**
     * Playback resumes if it was paused, and the overlay fades back in over 100 ms. onSeek
     * receives the new position.
     */
    override fun onSeekEnd(position: Long, duration: Long) {

        // Starts only when the view reports that it is not playing; a null view does nothing.
        if (videoView?.isPlaying == false) {
            videoView?.start()
        }

        playerProxy?.getListener()?.onSeek(position)

        // Hides the time readout and makes the thumb transparent again.
        itemView.findViewById<LinearLayout>(R.id.mediaTimeLayout).visibility = View.GONE
        itemView.findViewById<AppCompatSeekBar>(R.id.media_controller_play_progress).thumb.mutate().alpha = 0

        itemView.findViewById<MaxHeightNestedScrollView>(R.id.descriptionLayout).animate().alpha(1f).setListener(null).setDuration(100).start()
        itemView.findViewById<View>(R.id.musicLayout).animate().alpha(1f).setListener(null).setDuration(100).start()
        itemView.findViewById<View>(R.id.musicLayout).animate().alpha(1f).setListener(null).setDuration(100).start()
        itemView.findViewById<LinearLayout>(R.id.tagLayout).animate().alpha(1f).setListener(null).setDuration(100).start()
        itemView.findViewById<View>(R.id.userMask).animate().alpha(1f).setListener(null).setDuration(100).start()

        //作者区域
        itemView.findViewById<ImageView>(R.id.avatarImage).animate().alpha(1f).setListener(null).setDuration(100).start()
        itemView.findViewById<TextView>(R.id.nameView).animate().alpha(1f).setListener(null).setDuration(100).start()
        itemView.findViewById<TextView>(R.id.locationView).animate().alpha(1f).setListener(null).setDuration(100).start()
        itemView.findViewById<UserPendantLayout>(R.id.pendantLayout).animate().alpha(1f).setListener(null).setDuration(100).start()
        itemView.findViewById<FollowView>(R.id.followView).animate().alpha(1f).setListener(null).setDuration(100).start()
    }

    /**
     * Shows the time readout and an opaque thumb, fades the overlay views out over 100 ms, then
     * reports the progress bar click.
     */
    override fun onSeekStart() {

        itemView.findViewById<LinearLayout>(R.id.mediaTimeLayout).visibility = View.VISIBLE
        itemView.findViewById<AppCompatSeekBar>(R.id.media_controller_play_progress).thumb = BaseApplication.getApplication().resources.getDrawable(R.drawable.community_video_detail_seek_bar_thumb)
        itemView.findViewById<AppCompatSeekBar>(R.id.media_controller_play_progress).thumb.mutate().alpha = 255

        itemView.findViewById<MaxHeightNestedScrollView>(R.id.descriptionLayout).animate().alpha(0f).setListener(null).setDuration(100).start()
        itemView.findViewById<View>(R.id.musicLayout).animate().alpha(0f).setListener(null).setDuration(100).start()
        itemView.findViewById<View>(R.id.musicLayout).animate().alpha(0f).setListener(null).setDuration(100).start()
        itemView.findViewById<LinearLayout>(R.id.tagLayout).animate().alpha(0f).setListener(null).setDuration(100).start()
        itemView.findViewById<View>(R.id.userMask).animate().alpha(0f).setListener(null).setDuration(100).start()

        //作者区域
        itemView.findViewById<ImageView>(R.id.avatarImage).animate().alpha(0f).setListener(null).setDuration(100).start()
        itemView.findViewById<TextView>(R.id.nameView).animate().alpha(0f).setListener(null).setDuration(100).start()
        itemView.findViewById<TextView>(R.id.locationView).animate().alpha(0f).setListener(null).setDuration(100).start()
        itemView.findViewById<UserPendantLayout>(R.id.pendantLayout).animate().alpha(0f).setListener(null).setDuration(100).start()
        itemView.findViewById<FollowView>(R.id.followView).animate().alpha(0f).setListener(null).setDuration(100).start()

        FeedEventReporter.onVideoDetailEvent("progress_bar_click", false)
    }


    /**
     * Clears the pause flag and restarts a view that is not playing.
     */
    fun onResume() {
        pausedByUser = false
        if (videoView?.isPlaying == false) {
            videoView?.start()
        }
    }

    /**
     * With eventReport true it also resets the mask to transparent.
     */
    fun updateDescription(eventReport: Boolean) {
        val feedBean = this.feedBean
        feedBean ?: return
        if (eventReport) {
            itemView.findViewById<View>(R.id.fullMaskView).alpha = 0f
        }

        // Prefix the text with spaces so it starts after the real-shot label
        if (feedBean.source == 12) {
            // The label has no width until it is laid out, so the call retries after a post and
            // returns.
            if (itemView.findViewById<TextView>(R.id.realShotView)?.measuredWidth == 0) {
                itemView.findViewById<TextView>(R.id.realShotView)?.post { updateDescription(eventReport) }
                return
            }

            val fixWidth = itemView.findViewById<TextView>(R.id.realShotView)?.measuredWidth?.toFloat()
                    ?: 0f

            // Falls back to 1 px per space when the paint is unavailable.
            val spaceWidth =
                    itemView.findViewById<VideoExpandTextView>(R.id.descriptionView)?.paint?.measureText(" ") ?: 1f
            // One space more than the label width needs, e.g. a 60 px label with 8 px spaces: 7.5
            // rounds to 8, plus 1 gives 9 spaces.
            val spaceCount = (fixWidth / spaceWidth).roundToInt() + 1
            var spaces = ""
            for (i in 0 until spaceCount) {
                spaces = " $spaces"
            }
            // feedBean.text is changed in place; the contains check keeps rebinding from adding
            // the prefix twice.
            if (feedBean.text.contains(spaces).not()) {
                feedBean.text = spaces + feedBean.text
            }
        }
        itemView.findViewById<VideoExpandTextView>(R.id.descriptionView)?.bindDescription(
                itemView.findViewById<VideoExpandTextView>(R.id.descriptionView),
                feedBean,
                eventReport,
                false,
                adapterPosition
        )

        // Text longer than the line limit hides the source label; otherwise the label is
        // refreshed.
        if (feedBean.descBeyondMaxLines) {
            itemView.findViewById<MeiPaiTextView>(R.id.sourceView).visibility = View.GONE
        } else {
            itemView.findViewById<MeiPaiTextView>(R.id.sourceView).updateSourceLabel()
        }
    }

    /**
     * The ellipsis count is measured once per music bean, while it still holds -1, from the last
     * line of the laid-out text; a missing layout stores 0. The TextView is selected when any
     * characters are cut off.
     */
    private fun refreshMusicEllipsis(feed: FeedBean, holder: VideoDetailViewHolder) {
        if (feed.musicBean.ellipsisCount == -1) {
            feed.musicBean.ellipsisCount =
                    holder.itemView.findViewById<View>(R.id.musicLayout).findViewById<TextView>(R.id.musicInfo).layout?.getEllipsisCount(
                            holder.itemView.findViewById<View>(R.id.musicLayout).findViewById<TextView>(R.id.musicInfo).lineCount - 1
                    ) ?: 0
        }
        holder.itemView.findViewById<View>(R.id.musicLayout).findViewById<TextView>(R.id.musicInfo).isSelected = (feed.musicBean.ellipsisCount > 0)
    }

    /**
     * Link clicks from the description are ignored by this holder.
     */
    override fun onLinkClick(feedBean: FeedBean?, span: LinkSpan?, text: String, isTag: Boolean) {

    }

    /**
     * The bound notification is ignored.
     */
    override fun onBound(feedBean: FeedBean?) {

    }

    /**
     * The stat report callback is ignored.
     */
    override fun onStatReport(feedBean: FeedStreamNewBean?, isTag: Boolean) {

    }

    /**
     * While gestureDetector is null, touches on the video view are not consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector?.onTouchEvent(event) ?: false
    }

    /**
     * Reports only when the feed has music. Missing values fall back to 0 duration and source -1,
     * and the music and feed ids become "null" text; the position sent is adapterPosition + 1.
     */
    private fun reportMusicExposure() {
        if (feedBean?.musicBean != null) {
            FeedEventReporter.reportMusicPlay(
                    1,
                    feedBean?.musicBean?.duration?.toLong() ?: 0L,
                    (feedBean?.musicID).toString(),
                    MusicItemEntity.getReportMusicSource(feedBean?.musicBean?.musicSource
                            ?: -1).toString(),
                    (feedBean?.feed_id ?: null).toString(),
                    "0",
                    (adapterPosition + 1).toString()
            )
        }
    }

}
