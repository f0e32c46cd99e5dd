package com.renvozo.videoedit.edit.video

import androidx.lifecycle.MutableLiveData
import app.player.dispatch.MVPlayer
import com.renvozo.media.mtmvcore.MTITrack
import com.renvozo.media.mtmvcore.MTMVGroup
import com.renvozo.media.mtmvcore.MTMVTimeLine
import com.renvozo.media.mtmvcore.MTMVTrack
import com.renvozo.meitupic.meltenor.core.entities.VideoSceneEntity
import com.renvozo.videoedit.edit.bean.VideoBeauty
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.bean.VideoData
import com.renvozo.videoedit.edit.bean.VideoScene
import com.renvozo.videoedit.edit.bean.VideoSticker
import com.renvozo.videoedit.edit.widget.PlayTimer
import video.effects.BeautySync

/**
 * The video editor's hold on the video being edited: its data, the timeline built from it (one
 * group per clip, in clip order, the music as background track), the play position, and whether
 * the effects' times were corrected to the clips since the last change.
 */
class VideoEditHelper {

    private var timeLine: MTMVTimeLine? = null
    private var effectCorrected = true
    private var data: VideoData? = null
    private var playing = false

    /** The size the edited video is rendered at (the canvas), in px; 0 until set. */
    var outputWidth = 0
        private set
    var outputHeight = 0
        private set

    /** The timeline views' clock: it stands at the play position. */
    val playTimer = PlayTimer()
        @JvmName("playTimerValue") get

    fun getPlayTimer(): PlayTimer = playTimer

    /** The index of the clip a clip menu (the transition's) works on. */
    var saveState = 0

    /** The listeners of the playing (the shown menus'). */
    val playStateListeners = ArrayList<PlayStateListener>()

    /** The clips of the edited video, in order (the data's own list). */
    val videoClipList2: ArrayList<VideoClip>
        get() = videoData.videoClipList

    /** The play position on the timeline, in ms. */
    var playTime: Long = 0L
        @JvmName("playTimeMs") get
        private set

    /** The video being edited; set by loadVideoData. */
    val videoData: VideoData
        @JvmName("videoDataValue") get() = data!!

    fun getVideoData(): VideoData = videoData

    fun getPlayTime(): Long = playTime

    fun getTimeLine(): MTMVTimeLine? = timeLine

    /** The track of the clip at the index (its group's first track), null without one. */
    fun getTrack(index: Int): MTITrack? = timeLine?.groups?.getOrNull(index)?.tracks?.firstOrNull()

    fun isEffectCorrected(): Boolean = effectCorrected

    fun setEffectCorrected(corrected: Boolean) {
        effectCorrected = corrected
    }

    fun isIdle(): Boolean = !playing

    fun isPlaying(): Boolean = playing

    /**
     * Takes the data as the edited video (or a menu's one-clip preview of it) and builds its
     * timeline, at startTimeMs (-1: where it stands); with autoPlay it plays.
     */
    @JvmOverloads
    fun loadVideoData(videoData: VideoData, startTimeMs: Long = 0L, autoPlay: Boolean = false, forceRefresh: Boolean = true) {
        applyVideoDataWithLoop(videoData, if (startTimeMs < 0) playTime else startTimeMs, autoPlay)
    }

    /**
     * Makes the data the edited video and rebuilds the timeline from it, at the play time (kept
     * within the video's length); with loop the playing goes on.
     */
    fun applyVideoDataWithLoop(videoData: VideoData, playTime: Long, loop: Boolean) {
        data = videoData
        timeLine?.release()
        timeLine = createTimeLine(videoData)
        this.playTime = playTime.coerceIn(0L, videoData.totalDurationMs())
        playTimer.updateTime(this.playTime)
        updateTimerDuration(false)
        playing = loop
        videoDataLiveData.value = videoData
    }

    /** Rebuilds the timeline from the edited data at the play time; idle stays paused. */
    fun reloadVideoDataLoop(playTime: Long, idle: Boolean) {
        applyVideoDataWithLoop(videoData, playTime, !idle)
    }

    /** The length of the edited video, in ms. */
    val totalDurationMs: Long
        get() = videoData.totalDurationMs()

    /** The clip the play position stands in (the last one at the very end), null without clips. */
    val currentClip: VideoClip?
        get() {
            var endMs = 0L
            for (clip in videoClipList2) {
                endMs += clip.durationMs
                if (playTime < endMs) return clip
            }
            return videoClipList2.lastOrNull()
        }

    /** Goes to the time (kept within the video); playing goes on as it was. */
    fun seekInternal(timeMs: Long, fromUser: Boolean) {
        playTime = timeMs.coerceIn(0L, totalDurationMs)
        playTimer.updateTime(playTime)
    }

    /** The clip at the index, null without one. */
    fun getClipAt(index: Int): VideoClip? = data?.videoClipList?.getOrNull(index)

    /** The group of the clip at the index, null without one. */
    fun getGroup(index: Int): MTMVGroup? = timeLine?.groups?.getOrNull(index)

    /** Stops playing where it stands. */
    fun pause() {
        playing = false
    }

    /** Plays from where it stands. */
    fun play() {
        playing = true
    }

    fun resumePlay() {
        play()
    }

    /** Plays from the time. */
    fun startPlayback(timeMs: Long) {
        seekInternal(timeMs, false)
        play()
    }

    /** Goes to the time; playing goes on as it was. */
    fun seekTo(timeMs: Long) {
        seekInternal(timeMs, false)
    }

    fun stopPlayback() {
        pause()
    }

    /** Playing goes on when the edited video was idle. */
    fun resumeIfIdle() {
        if (isIdle()) playing = true
    }

    /** Makes the data the edited video at the play time, playing or idle as it was. */
    fun applyVideoDataAt(videoData: VideoData, playTime: Long) {
        applyVideoDataWithLoop(videoData, playTime, playing)
    }

    /** Makes the data the edited video from its start. */
    fun applyVideoData(videoData: VideoData) {
        applyVideoDataAt(videoData, 0L)
    }

    /** Rebuilds the timeline from the edited data at the play time. */
    fun reloadVideoDataAt(playTime: Long) {
        reloadVideoDataLoop(playTime, isIdle())
    }

    /** Rebuilds the timeline from the edited data where it stands. */
    fun reloadCurrentVideoData() {
        reloadVideoDataAt(playTime)
    }

    /** Rebuilds the timeline at the play time; with loop the playing goes on, with keepPlaying a playing video too. */
    fun reloadVideoDataFull(playTime: Long, loop: Boolean, keepPlaying: Boolean) {
        applyVideoDataWithLoop(videoData, playTime, loop || keepPlaying && playing)
    }

    fun setOutputSize(width: Int, height: Int) {
        outputWidth = width
        outputHeight = height
    }

    /** The scenes of the edited video (an entry may be null: a place kept), played from where it stands. */
    fun setSceneList2(sceneList: ArrayList<VideoScene>) {
        videoData.sceneList = sceneList
        reloadCurrentVideoData()
    }

    /** The volume the clip tracks play at; with save the data keeps it as the clips' volume. */
    fun setVolumeInternal(volume: Float, save: Boolean) {
        if (save) videoData.volume = volume
        setVolumeOnTracks(volume)
    }

    fun setVolume2(volume: Float) {
        setVideoVolume(volume)
    }

    /** The clips' own sound: stored in the data and set on every clip track. */
    fun setVideoVolume(volume: Float) {
        videoData.volume = volume
        setVolumeOnTracks(volume)
    }

    /** Sets the volume the clip tracks play at, the data left as it is (a muted clip plays at 0). */
    fun setVolumeOnTracks(volume: Float) {
        timeLine?.groups?.forEach { group -> group.tracks.forEach { it.volume = volume } }
    }

    /** The music's volume: stored in the data's music and set on the background track. */
    fun setMusicVolume(volume: Float) {
        val music = videoData.music ?: return
        music.volume = volume
        timeLine?.bgm?.volume = volume
    }

    private fun createTimeLine(videoData: VideoData): MTMVTimeLine {
        val line = MTMVTimeLine()
        var startAtMs = 0L
        val clipVolume = if (videoData.volumeOn) videoData.volume else 0f
        for (clip in videoData.videoClipList) {
            val group = MTMVGroup.a(clip.durationMs)
            group.setStartPos(startAtMs)
            val track = MTMVTrack.CreateVideoTrack(clip.originalFilePath, startAtMs, clip.durationMs, 0)
            track.volume = clipVolume
            group.addTrack(track)
            line.pushBackGroup(group)
            startAtMs += clip.durationMs
        }
        videoData.music?.let { music ->
            val bgm = MTMVTrack.CreateMusicTrack(music.musicFilePath, music.startAtVideoMs, music.durationAtVideoMS, 0)
            bgm.volume = music.volume
            line.setBgm(bgm)
        }
        return line
    }

    // The editor's menus (edit, speed, canvas, ...) call these.

    /** The edited data, told to its observers each time it is applied. */
    val videoDataLiveData = MutableLiveData<VideoData>()

    // embellish-tools: the scene menu's and scene picker's calls.

    /** The scene the scene picker tries (actionStatus 1), clears (2) or keeps (3); the scene menu applies it. */
    val sceneLiveData = MutableLiveData<VideoSceneEntity>()

    /** Tells the data's observers that it changed in place. */
    fun notifyVideoDataChanged() {
        videoDataLiveData.value = videoData
    }

    /** The listeners of the play position (the shown menus'). */
    val progressListeners = ArrayList<PlaybackListener>()

    /** The engine's player; the video core does not run in this build, so there is none. */
    val player: MVPlayer? = null

    /** True while a change is being applied to the timeline (applying here is synchronous). */
    val isApplying: Boolean
        get() = false

    /** The index of the clip the play position stands in (0 without clips). */
    fun getCurrentClipIndex(): Int = videoClipList2.indexOf(currentClip).coerceAtLeast(0)

    /** The clip's start on the timeline (with left), else its end. */
    fun getClipStartTimeMs(clip: VideoClip, left: Boolean): Long {
        val index = videoClipList2.indexOf(clip)
        val startMs = videoData.subClipsDurationMs(0, index - 1)
        return if (left) startMs else startMs + clip.durationMs
    }

    /** The timer's length follows the edited video's; with seek the video goes to the timer's time. */
    fun updateTimerDuration(seek: Boolean) {
        playTimer.duration = totalDurationMs
        if (seek) seekInternal(playTimer.getTime(), false)
    }

    /** The clips' tracks, in clip order (the first track of each clip's group). */
    fun getTracks(): List<MTITrack> = timeLine?.groups?.mapNotNull { it.tracks.firstOrNull() }.orEmpty()

    /** The stickers and texts of the edited video. */
    val stickerList2: List<VideoSticker>
        get() = videoData.stickerList

    // The transition menu calls these (video-edit block).

    /** The span played over and over while a transition is shown (start to end, in ms), null without one. */
    var playPeriod: LongRange? = null
        private set

    /** Plays the span from its start; with loop it is played over and over until resetPeriod. */
    fun playWithPeriod(startMs: Long, endMs: Long, loop: Boolean) {
        playPeriod = if (loop) startMs.coerceAtLeast(0L)..endMs.coerceAtMost(totalDurationMs) else null
        startPlayback(startMs)
    }

    /** Playing goes on over the whole video again. */
    fun resetPeriod() {
        playPeriod = null
    }

    /** Plays from the video's start. */
    fun playFromStart() {
        startPlayback(0L)
    }

    // The beauty menu calls these (video-edit block).

    /** The timeline is freed and built again from the edited data (the beauty then goes on the new one). */
    fun releaseTimeLine() {
        reloadCurrentVideoData()
    }

    /** The beauty's face shape (its face-lift configuration) goes to the timeline's beauty engine. */
    fun updateBeauty(beauty: VideoBeauty) {
        BeautySync.applyFaceLiftBeauty(beauty)
    }

    /** The beauty goes on the timeline: its skin levels, face shape and face-lift values. */
    fun applyBeauty(beauty: VideoBeauty) {
        BeautySync.applyBeautyToTimeline(timeLine, beauty)
    }

    /** Muted, the clip tracks play at 0; else at the data's volume (0 with the sound off). */
    fun setAudioMuted(muted: Boolean) {
        setVolumeOnTracks(if (muted || !videoData.volumeOn) 0f else videoData.volume)
    }

    // video-extra: the music menu's call.

    /** The state a menu puts the editor in (the music menu: 9 while it is open, 3 for its music picker); observers hear it. */
    val statusLiveData = MutableLiveData<Int>()

    fun setStatusAndNotify(status: Int) {
        statusLiveData.value = status
    }

    // video-edit: the sticker timeline menu's tag listeners.

    /** Shows the frame at the time: the play position goes there (the video core draws no frame here). */
    fun requestRender(timeMs: Long) {
        seekInternal(timeMs, false)
    }
}
