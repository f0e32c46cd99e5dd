/*
 * Plays a feed's background music on a detail page and keeps the mute/volume icon, the spinning
 * state icon and the music info text in step with the shared audio state in ViewStateHolder.
 * bindFeed stores the feed, sets icons and visibility, and fetches music info when the bean has no
 * url. startPlayback then loads or resumes a MusicSelectMediaPlayer. onStop, onDestroy, release
 * and the ON_DESTROY observer pause or reset the player and report play time. Playback loops, and
 * keepPlayerForReturn parks the player in the companion so that takePlayer can hand it over once.
 */
package com.renvozo.mtcommunity.detail

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.renvozo.analyticswrapper.FeedEventReporter
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.common.bean.MusicBean
import com.renvozo.mtcommunity.common.bean.impl.ResponseBean
import com.renvozo.mtcommunity.common.network.api.impl.BaseResponseCallback
import com.renvozo.mtcommunity.music.MusicFeedsActivity
import com.renvozo.mtcommunity.widget.ImageDetailLayout
import com.renvozo.mtcommunity.widget.player.AudioControlTextview
import com.renvozo.music.MusicItemEntity
import com.renvozo.music.MusicSelectMediaPlayer
import com.renvozo.music.PlaybackReporter
import com.renvozo.util.ActivityUtils
import com.renvozo.util.VolumeUtils
import api.requests.MusicApi
import clickutil.RapidActionGuard
import app.ads.download.FeedUtils

class MusicController(
    private val detailLayout: ImageDetailLayout?,
    private val musicLayout: LinearLayout,
    lifecycle: Lifecycle?
) : LifecycleObserver {
    /**
     * Set true by startPlayback when the feed has no music bean, and cleared again by onStop and
     * onDestroy.
     */
    @Volatile
    private var isStopped = false

    /**
     * feed信息
     */
    private var feedBean: FeedBean? = null

    /**
     * 播放器
     */
    private var player: MusicSelectMediaPlayer? = null

    /**
     * 开始播放的进度
     */
    private var startPosition: Long = 0


    /**
     * 开始播放时间
     */
    private var playStartTime: Long = 0


    /**
     * 是否释放了
     */
    private var isDestroyed = false

    /**
     * 是否暂停了
     */
    private var isPaused = false

    /**
     * 暂停时保存的进度
     */
    private var savedPosition: Long = 0
    /**
     * 状态图标
     */
    private val musicStateView: ImageView

    /**
     * 音乐信息
     */
    private val musicRequest = MusicApi()

    /**
     * Clicking it opens the music feeds page through onInfoClick, provided the feed has a music
     * bean.
     */
    private val infoView: TextView = musicLayout.findViewById(R.id.tv_music_info)

    /**
     * Response callbacks post UI work here so that views are only touched on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by keepPlayerForReturn so that the next onStop leaves the player running; that onStop
     * clears it again.
     */
    private var skipResume = false

    private val playerListener = object : MusicSelectMediaPlayer.PlayerCallback {

        // Loops the track by seeking back to startPosition and playing again. It reports the
        // elapsed lap and restarts the timer; for example, playStartTime at 0 and completion at
        // 30000 ms reports 30000.
        override fun onCompletion() {
            playRecorder.increaseCount()
            if (startPosition > 0) {
                player?.seek(startPosition)
            }
            player?.play()
            /** 单曲循环 */
            if (feedBean != null && feedBean!!.musicBean != null) {
                // Position is reported one-based, so feed position 0 is sent as "1".
                FeedEventReporter.reportMusicPlay(
                    playSource(),
                    System.currentTimeMillis() - playStartTime,
                    feedBean!!.musicID.toString(),
                    MusicItemEntity.getReportMusicSource(feedBean!!.musicBean.musicSource)
                        .toString(),
                    feedBean!!.feed_id,
                    "list",
                    (feedBean!!.position + 1).toString() + ""
                )
            }
            playStartTime = System.currentTimeMillis()
        }

        // Applies the start offset once the source is ready. If onStop or release set isPaused
        // during preparation, it pauses again so a hidden page stays silent.
        override fun onPrepared() {
            VolumeUtils.isVolumeLow()

            if (startPosition > 0) {
                player?.seek(startPosition)
            }
            /** 已暂停时不自动播放 */
            if (isPaused) {
                player?.pause()
            }
        }

        override fun onPrepareStart() {}

        override fun onError() {

        }

        override fun onBufferingStart() {

        }

        override fun onBufferingEnd() {

        }

    }

    /**
     * Collects stats per url: finish receives the last position before a url change or on destroy.
     */
    private val playRecorder = PlaybackReporter(1)


    /**
     * 当前请求音乐信息
     */
    private val responseCallback = object : BaseResponseCallback<MusicBean>() {

        // Makes the layout visible even if bindFeed hid it, then picks the icon from the shared
        // inactive flag.
        private fun showMusicInfo(musicInfo: MusicBean?) {
            musicLayout.visibility = View.VISIBLE
            infoView.text = musicInfo?.musicInfo
            if (ViewStateHolder.isNotActive) {
                showMuteIcon()
            } else {
                showVolumeIcon()
            }
            ///绑定音乐信息
            notifyDetail()
        }

        // The controller may have been rebound while the request was in flight, so a response
        // whose musicId differs from the current feed's is dropped (for example, response 7 while
        // the feed now has 9). musicOP from the old bean is carried over because the fetched bean
        // replaces it.
        override fun handleResponseSuccess(musicInfo: MusicBean?, canceled: Boolean) {
            super.handleResponseSuccess(musicInfo, canceled)
            //只处理当前feed对应的音乐
            if (musicInfo?.musicId == feedBean?.musicID) {
                musicInfo?.musicOP = feedBean?.musicBean?.musicOP
                feedBean?.musicBean = musicInfo

                mainHandler.post {
                    showMusicInfo(musicInfo)
                }
            }
        }

        override fun handleResponseFailure(responseBean: ResponseBean?) {
            super.handleResponseFailure(responseBean)
        }
    }

    /**
     * 音乐图标点击事件
     */
    private val clickListener: View.OnClickListener

    /**
     * The info text always gets the click listener; the state icon only gets it in bindFeed, and
     * only for non-video feeds.
     */
    init {
        musicStateView = musicLayout.findViewById(R.id.iv_music_state)
        infoView.isSelected = true
        clickListener = View.OnClickListener { view ->
            onInfoClick(view)
        }

        lifecycle?.addObserver(this)

        infoView.setOnClickListener(clickListener)
    }


    /**
     * Skips the detail refresh while no feed is bound.
     */
    private fun notifyDetail() {
        feedBean?.let {
            detailLayout?.refreshMusic()
        }
    }

    /**
     * The linear interpolator keeps the rotation speed constant through each turn.
     */
    private fun startRotation() {
        //旋转动画
        val rotateAnim: Animation? =
            AnimationUtils.loadAnimation(musicLayout.context, R.anim.meitu__community_volume_rotate)
        val lin: LinearInterpolator = LinearInterpolator()
        rotateAnim?.interpolator = lin
        musicStateView.startAnimation(rotateAnim)
    }

    private fun stopRotation() {
        musicStateView.clearAnimation()
    }

    /**
     * When the holder reports inactive, the state becomes 2 and startPlayback runs. Otherwise the
     * state becomes 1, the player pauses, the spin stops and the play so far is reported. The new
     * state is then copied into mode, and every holder in the detail pager is refreshed so the
     * other pages show the same icon.
     */
    private fun toggleAudioState() {
        val isNotActive = ViewStateHolder.isNotActive
        ViewStateHolder.state = if (isNotActive) 2 else 1
        val isPause = !isNotActive
        if (isPause) {
            showMuteIcon()
        } else {
            showVolumeIcon()
        }
        if (isPause) {
            player?.pause()
            stopRotation()
            if (feedBean != null && feedBean?.musicBean != null) {
                FeedEventReporter.reportMusicPlay(
                    playSource(),
                    System.currentTimeMillis() - playStartTime,
                    feedBean!!.musicID.toString(),
                    MusicItemEntity.getReportMusicSource(feedBean!!.musicBean.musicSource)
                        .toString(),
                    feedBean!!.feed_id,
                    "list",
                    (feedBean!!.position + 1).toString() + ""
                )
            }
        } else {
            startPlayback()
        }
        //设置模式
        ViewStateHolder.mode = ViewStateHolder.state
        //刷新详情页
        refreshDetailPager()
    }

    /**
     * Requires the layout's context to be a FragmentActivity, because the cast throws otherwise.
     * The pager fragment is found by its simple class name as tag.
     */
    private fun refreshDetailPager() {
        val context = musicLayout.context
        (context as FragmentActivity).supportFragmentManager
            .findFragmentByTag(DetailViewPagerFragment::class.java.simpleName)?.let { fragment ->
                if (fragment is DetailViewPagerFragment) {
                    fragment.refreshAllHolders()
                }
            }
    }

    /**
     * Reported as the play source: 1 inside ImageDetailActivity, 2 anywhere else.
     */
    private fun playSource() = if (ActivityUtils.getActivity(musicLayout) is ImageDetailActivity) {
        1
    } else {
        2
    }


    private fun hasMusic(): Boolean {
        return feedBean != null && feedBean!!.musicBean != null
    }


    /**
     * The info text opens MusicFeedsActivity unless there is no bean or the tap is too rapid. The
     * state icon toggles muting.
     */
    private fun onInfoClick(view: View?) {
        view?.let {
            if (it.id == R.id.tv_music_info) {
                // 这里点击音乐信息，跳到音乐详情信息
                if (feedBean?.musicBean == null) {
                    return
                }
                if (RapidActionGuard.isRapidTap()) {
                    return
                }
                val musicBean = feedBean!!.musicBean
                val feedId = feedBean?.feed_id
                MusicFeedsActivity.start(it.context, musicBean)
                FeedEventReporter.reportMusicClick(
                    feedId,
                    feedBean?.musicID.toString() + "",
                    MusicItemEntity.getReportMusicSource(musicBean.musicSource)
                )
            } else if (it.id == R.id.iv_music_state) {
                //切换静音状态
                toggleAudioState()
            }
        }
    }

    /**
     * 请求音乐数据
     */
    private fun requestMusicInfo() {
        // Nothing is requested when no feed is bound or the id is zero or negative.
        val musicId = feedBean?.musicID ?: return
        if (musicId > 0) {
            musicRequest.showMusic(musicId, responseCallback)
        }
    }

    /**
     * 静音图表
     */
    private fun showMuteIcon() {
        //设置底层播放器状态
        player?.setFocusPaused(ViewStateHolder.isNotActive)
        // Apart from the icon, this also passes the inactive flag to the player.
        // AudioControlTextview draws its own icon; other layouts use the _old drawable when the
        // feed has no music bean.
        if (musicLayout !is AudioControlTextview) {
            musicStateView.setImageResource(if (hasMusic()) R.drawable.community_detail_video_mute_icon else R.drawable.community_detail_video_mute_icon_old)
        } else {
            musicLayout.updateMuteIcon()
        }
    }

    /**
     * 显示音量图标
     */
    private fun showVolumeIcon() {
        // Same split as showMuteIcon, but the player is not touched.
        if (musicLayout !is AudioControlTextview) {
            musicStateView.setImageResource(if (hasMusic()) R.drawable.community_detail_video_volume_icon else R.drawable.community_detail_video_volume_icon_old)
        } else {
            musicLayout.updateVolumeIcon()
        }
    }


    /**
     * isPaused is set first so that a pending onPrepared pauses instead of playing. onDestroy then
     * reports and resets.
     */
    fun release() {
        isPaused = true
        onDestroy()
    }

    /**
     * The controller keeps its own reference too. Only the next onStop is skipped.
     */
    fun keepPlayerForReturn() {
        skipResume = true
        sharedPlayer = player
    }

    fun refreshVolumeIcon() {
        if (ViewStateHolder.isNotActive) {
            showMuteIcon()
        } else {
            showVolumeIcon()
        }
    }

    /**
     * After this, startPlayback returns immediately. The player is reset without reporting play
     * time.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onActivityDestory() {
        this.isDestroyed = true
        if (player != null) {
            player!!.reset()
            stopRotation()
        }
    }

    /**
     * When the player reports 0 but onStop saved a position, the saved one is used; for example,
     * saved 12000 gives finish(12000). A play report is sent only if audio is still playing.
     * isDestroyed stays false, so startPlayback can reuse the player.
     */
    fun onDestroy() {
        isStopped = false
        if (player != null) {
            val position = player!!.position.let {
                if (it == 0L && savedPosition > 0) savedPosition else it
            }
            playRecorder.finish(position)

            if (player!!.isPlaying) {
                if (feedBean != null && feedBean!!.musicBean != null) {
                    FeedEventReporter.reportMusicPlay(
                        playSource(),
                        System.currentTimeMillis() - playStartTime,
                        feedBean!!.musicID.toString(),
                        MusicItemEntity.getReportMusicSource(feedBean!!.musicBean.musicSource)
                            .toString(),
                        feedBean!!.feed_id,
                        "list",
                        (feedBean!!.position + 1).toString() + ""
                    )
                }
            }
            player?.reset()
            stopRotation()
        }
    }


    /**
     * 绑定数据
     */
    fun bindFeed(feedBean: FeedBean) {
        this.feedBean = feedBean
        feedBean ?: return
        // Video feeds get no click on the state icon, which matches startPlayback never playing
        // music for them.
        if (!FeedUtils.isVideo(feedBean)) {
            musicStateView.setOnClickListener(clickListener)
        }
        infoView.text = null
        //设置按钮图标
        if (ViewStateHolder.isNotActive) {
            showMuteIcon()
        } else {
            showVolumeIcon()
        }
        val musicBean = feedBean.musicBean
        // With a url, the info shows at once. Without one, the layout is hidden (GONE for
        // non-video feeds, INVISIBLE for video feeds unless it is an AudioControlTextview) and the
        // info is fetched; showMusicInfo makes it visible again.
        if (musicBean != null && musicBean.url != null) {
            musicLayout.visibility = View.VISIBLE
            infoView.text = musicBean.musicInfo
        } else {
            if (!FeedUtils.isVideo(this.feedBean)) {
                musicLayout.visibility = View.GONE
            } else {
                if (musicLayout !is AudioControlTextview) {
                    musicLayout.visibility = View.INVISIBLE
                }
            }
            requestMusicInfo()
        }

    }


    /**
     * Saves the position for onDestroy, pauses, and reports only if audio was playing. When
     * skipResume is set, this call leaves the player alone and clears the flag.
     */
    fun onStop() {
        isStopped = false
        if (!skipResume) {
            isPaused = true
            if (player != null) {
                savedPosition = player!!.position
                val wasPlaying = player!!.isPlaying
                player!!.pause()
                stopRotation()

                if (wasPlaying) {

                    if (feedBean != null && feedBean!!.musicBean != null) {
                        FeedEventReporter.reportMusicPlay(
                            playSource(),
                            System.currentTimeMillis() - playStartTime,
                            feedBean!!.musicID.toString(),
                            MusicItemEntity.getReportMusicSource(feedBean!!.musicBean.musicSource)
                                .toString(),
                            feedBean!!.feed_id,
                            "list",
                            (feedBean!!.position + 1).toString() + ""
                        )
                    }


                }
            }
        } else {
            skipResume = false
        }
    }


    /**
     * Guards run in order: isPaused is cleared, then a destroyed controller, an inactive holder
     * (mute icon only), a missing bean and a video feed each stop before any player exists. An
     * empty url returns after the player is created and its volume set.
     */
    fun startPlayback() {
        isPaused = false
        if (isDestroyed) {
            return
        }
        //设置按钮图标
        if (ViewStateHolder.isNotActive) {
            showMuteIcon()
            return
        }
        showVolumeIcon()
        val musicBean = feedBean?.musicBean ?: run {
            isStopped = true
            return
        }
        if (FeedUtils.isVideo(feedBean)) {
            return
        }
        if (player == null) {
            player = MusicSelectMediaPlayer()
        }
        this.startPosition = musicBean.startPos
        // musicVolume is a percentage, so 80 becomes 0.8f.
        val volume = musicBean.musicVolume / 100f
        player?.setVolume(volume)
        if (TextUtils.isEmpty(musicBean.url)) {
            return
        }
        playStartTime = System.currentTimeMillis()
        player?.let { player ->
            if (musicBean.url != player.dataSource) {
                playRecorder.finish(player.position)
                playRecorder.setUrl(
                    musicBean.url,
                    (musicBean.duration * 1000 - musicBean.startPos).toLong()
                )
                player.load(musicBean.url, false, playerListener)
                if (hasMusic()) {
                    startRotation()
                }
            } else {
                // For the same url, playback resumes only when paused, so a playing track is not
                // restarted.
                if (!player.isPlaying) {
                    player.play()
                    if (hasMusic()) {
                        startRotation()
                    }
                }
            }
        }
    }

    /**
     * Single slot for handing a kept player to the next owner.
     */
    companion object PlayerHolder {
        private var sharedPlayer: MusicSelectMediaPlayer? = null

        /**
         * Clears the slot on read, so a second call returns null.
         */
        fun takePlayer(): MusicSelectMediaPlayer? {
            val transferred = sharedPlayer
            sharedPlayer = null
            return transferred
        }
    }

}
