/*
 * Holds one editing project as clips, stickers, scenes, galtaRen effects, music, volume, output
 * ratio and topic schemes, and keeps the effects' timeline positions consistent with the clip
 * list. Each effect is a ClipRange whose start and duration are in project-timeline milliseconds,
 * and a clip's timeline start is the sum of the durationMs of the clips before it. Callers change
 * clips and then call correctEffectInfoIfNeed. That method either re-times the effects through
 * TimelineMath at once or stores keepDuration, removeWithClip and correctAROverlap with
 * needCorrectEffect set, so that correctEffectInfo can run later. The companion's equalsIgnoring
 * helpers write one field of the first argument, compare, and then write the saved value back.
 */
package com.renvozo.videoedit.edit.bean

import android.text.TextUtils
import androidx.annotation.FloatRange
import app.file.FileUtils
import app.video.timeline.ClipRange
import com.renvozo.library.uxkit.util.pushUtil.GsonHolder
import com.renvozo.media.mtmvcore.MTITrack
import com.renvozo.pug.core.PugLog
import com.renvozo.videoedit.edit.video.RatioEnum
import com.renvozo.videoedit.edit.video.VideoEditHelper
import math.MathUtils2
import java.io.File
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.max
import kotlin.math.min
import videoedit.core.AspectRatioUtils
import videoedit.core.TimelineMath

/**
 * As a data class, equals and hashCode use only these constructor properties, so
 * needCorrectEffect, correctAROverlap, keepDuration, removeWithClip and fullVideoClipPreview play
 * no part in comparisons.
 */
data class VideoData(
    val id: String,
    var lastModifiedMs: Long,
    var isDraftBased: Boolean = false,
    var videoClipList: ArrayList<VideoClip>,
    var ratioEnum: RatioEnum = RatioEnum.RATIO_ORIGINAL,
    //视频比例：原始及其他
    var originalHWRatio: Float = 1.0f,
    var outputWidth: Int = 1080,
    var stickerList: CopyOnWriteArrayList<VideoSticker>,
    var music: VideoMusic? = null,
    //音量: [0-1]
    @FloatRange(from = 0.0, to = 1.0)
    var volume: Float = DEFAULT_VOLUME,
    //音量开启
    var volumeOn: Boolean = true,
    var sceneList: ArrayList<VideoScene> = arrayListOf(),
    //转场应用全部
    var isTransitionApplyAll: Boolean = false,
    //滤镜应用全部
    var isFilterApplyAll: Boolean = false,
    //画布样式应用全部
    var isCanvasApplyAll: Boolean = true,
    // 主题
    var topicSchemeList: ArrayList<String> = arrayListOf(),
    var fullVideoPreview: Boolean = false,
    var galtaRenList: CopyOnWriteArrayList<VideoGaltaRen>,
    var beauty: VideoBeauty? = null

) : Serializable {

    /**
     * Java serialization skips this field. When a clip is this same instance, correctEffectInfo
     * spaces the timeline with that clip's originalDurationMs instead of its durationMs.
     */
    @Transient
    var fullVideoClipPreview: VideoClip? = null

    /**
     * Set to true when effect correction is postponed, and cleared as the first step of
     * correctEffectInfo.
     */
    var needCorrectEffect = false

    /**
     * Stored copy of the overlap option for a postponed correction.
     */
    var correctAROverlap = true

    val videoHeight: Int
        get() = getVideoHeightWithRatio(ratioEnum)

    val videoWidth: Int
        get() = outputWidth

    /**
     * The most recently added scheme, or null when the list is empty.
     */
    val topicScheme: String?
        get() = topicSchemeList.lastOrNull()

    /**
     * Checks the file system on every read, so the result can change while the object stays the
     * same; an empty clip list also counts as damaged.
     */
    val isDamage: Boolean
        get() {
            if (videoClipList.isEmpty()) {
                return true
            } else {
                for (videoClip in videoClipList) {
                    if (File(videoClip.originalFilePath).exists().not()) {
                        return true
                    }
                }
            }

            return false
        }

    /**
     * Moves each range earlier by start and clips any part that falls before zero. Example: start
     * 1000 and a range at 600 lasting 1000 becomes start -400, then duration 600 with start 0.
     */
    private fun correctEffectIndex(list: List<ClipRange>, start: Long) {
        list.forEach {
            it.start -= start
            if (it.start < 0) {
                it.duration += it.start
                it.start = 0
            }
        }
    }

    /**
     * Null and empty values are ignored, and the same scheme can be appended more than once.
     */
    fun addTopicScheme(topicScheme: String?) {
        if (!TextUtils.isEmpty(topicScheme)) {
            topicSchemeList.add(topicScheme!!)
            PugLog.d(TAG, "addTopicScheme : $topicScheme")
        }
    }

    /**
     * Recovering the music file is the only step; the result is false only when that copy is
     * needed and does not succeed.
     */
    fun checkAndTryRecoverCache(): Boolean {
        return tryRecoverMusic(music)
    }

    /**按视频片段修正贴纸、场景、AR 特效的时间轴
     * @param[removeWithClip] 为true 时从列表中移除修正结果返回的特效
     * @param[correctAROverlap] 移除重叠的ar 特效
     * */
    fun correctEffectInfo(
        videoHelper: VideoEditHelper,
        keepDuration: Boolean = false,
        removeWithClip: Boolean = false,
        correctAROverlap: Boolean = true
    ) {
        needCorrectEffect = false
        var index = 0
        var startAtMs = 0L
        val videoClipList = videoClipList
        val clipStartAtMsMap = hashMapOf<String, Long>()
        val tracks = hashMapOf<String, MTITrack?>()
        val clips = hashMapOf<String, VideoClip?>()
        // Builds per-clip maps keyed by clip id: the clip itself, its timeline start and the track
        // at the same index. Example: clips of 2000 and 3000 ms get starts 0 and 2000, and
        // startAtMs ends at 5000.
        videoClipList.forEach {
            clips[it.id] = it
            clipStartAtMsMap[it.id] = startAtMs
            val itDurationMs = if (it == fullVideoClipPreview)
                it.originalDurationMs
            else
                it.durationMs
            startAtMs += itDurationMs
            tracks[it.id] = videoHelper.getTrack(index++)
        }
        // All three effect lists get the same maps, total length and options. With removeWithClip
        // set, each returned item is then taken out of its own list.
        val modifyStickers = TimelineMath.adjustTimeLines(
            stickerList,
            clips,
            videoClipList,
            clipStartAtMsMap,
            tracks,
            startAtMs,
            keepDuration,
            removeWithClip,
            fullVideoClipPreview
        )
        if (removeWithClip) {
            stickerList.removeAll(modifyStickers)
        }
        val modifyScenes = TimelineMath.adjustTimeLines(
            sceneList,
            clips,
            videoClipList,
            clipStartAtMsMap,
            tracks,
            startAtMs,
            keepDuration,
            removeWithClip,
            fullVideoClipPreview
        )
        if (removeWithClip) {
            sceneList.removeAll(modifyScenes)
        }
        galtaRenList.also {
            val modifyARStickers = TimelineMath.adjustTimeLines(
                galtaRenList,
                clips, videoClipList, clipStartAtMsMap, tracks, startAtMs, keepDuration, removeWithClip, fullVideoClipPreview
            )
            if (removeWithClip) {
                galtaRenList.removeAll(modifyARStickers)
            }
        }
        // Runs after galtaRenList has been re-timed, so overlaps are judged on the corrected
        // positions.
        if (correctAROverlap) {
            TimelineMath.removeOverlaps(galtaRenList, videoClipList, tracks).also {
                galtaRenList.removeAll(it)
            }
        }
        // Tracks are released only after every adjustTimeLines and removeOverlaps call, since
        // those calls read them.
        tracks.forEach { (_, track) ->
            track?.release()
        }
    }

    /**若存在曲线变速的视频或GIF 片段，只记录修正参数留待之后修正，否则立即修正特效时间轴
     * @param[removeWithClip] 为true 时从列表中移除修正结果返回的特效
     * @param[correctAROverlap] 移除重叠的ar 特效
    * */
    fun correctEffectInfoIfNeed(
        videoHelper: VideoEditHelper,
        keepDuration: Boolean = false,
        removeWithClip: Boolean = false,
        correctAROverlap: Boolean = true
    ) {
        // The helper is marked as uncorrected in both branches.
        videoHelper.setEffectCorrected(false)
        // Correction is postponed only when some clip both uses a speed curve and is a GIF or
        // video file. In that case the options are kept in fields; otherwise the effects are
        // corrected at once.
        needCorrectEffect = videoClipList.any { it.speedCurveMode && (it.isGif || it.isVideoFile) }
        if (needCorrectEffect) {
            this.keepDuration = keepDuration
            this.removeWithClip = removeWithClip
            this.correctAROverlap = correctAROverlap
        } else {
            correctEffectInfo(videoHelper, keepDuration, removeWithClip, correctAROverlap)
        }
    }

    /**根据特效的起止时间重新计算所在视频片段id及片段内偏移*/
    fun correctEffectClipAndOffset(videoHelper: VideoEditHelper) {
        // Each list is handled against the helper's tracks so offsets can be mapped through them.
        correctEffectClipAndOffset(stickerList, videoHelper)
        correctEffectClipAndOffset(sceneList, videoHelper)
        correctEffectClipAndOffset(galtaRenList, videoHelper)
    }

    /**
     * The last clip has no following clip, so its end transition is dropped and the apply-all flag
     * is cleared because the transitions are no longer uniform.
     */
    fun correctEndClipTransition() {
        videoClipList.lastOrNull()?.let {
            if (it.endTransition != null) {
                it.endTransition = null
                isTransitionApplyAll = false
            }
        }
    }

    fun correctMiddleTransition(): Boolean {
        return correctMiddleTransition(-1)
    }

    /**
     * Skips the clip at index, and -1 skips none. A transition is dropped when the clip's
     * speed-adjusted duration is shorter than quitTimeMs or the next clip's durationMs is shorter
     * than enterTimeMs. Example: an 800 ms clip with quitTimeMs 1000 loses its transition. Returns
     * true if any transition was dropped.
     */
    fun correctMiddleTransition(index: Int): Boolean {
        var isCorrect = false
        videoClipList.forEachIndexed { i, videoClip ->
            val isLast = i + 1 == videoClipList.size
            if (!isLast && i != index) {
                val allowed = if (videoClip.endTransition != null) {
                    val videoClipDurationMs: Long = videoClip.durationMsWithSpeed
                    val nextVideoClipDurationMs = videoClipList[i + 1].durationMs
                    val result = videoClipDurationMs < videoClip.endTransition!!.quitTimeMs ||
                            nextVideoClipDurationMs < videoClip.endTransition!!.enterTimeMs
                    PugLog.d(
                        TAG,
                        "correctMiddleTransition index=$i, videoClipDurationMs=$videoClipDurationMs," +
                                "nextVideoClipDurationMs=$nextVideoClipDurationMs," +
                                "it.quitTimeMs=${videoClip.endTransition?.quitTimeMs}," +
                                "it.enterTimeMs=${videoClip.endTransition?.enterTimeMs}," +
                                "result=$result"
                    )
                    result
                } else {
                    false
                }
                if (allowed) {
                    PugLog.recordLevel3Format(TAG, "correctMiddleTransition timeNotAllow abandon endTransition")
                    if (videoClip.endTransition != null) {
                        isTransitionApplyAll = false
                    }
                    videoClip.endTransition = null
                    isCorrect = true
                }
            }
        }
        return isCorrect
    }

    //移除未被任何片段、贴纸、ar 贴纸、场景使用的话题
    fun correctTopicSchemeList() {
        // The iterator allows removal while looping. A scheme is kept if any clip's filter or end
        // transition, any sticker, any galtaRen item or any scene names it.
        val iterator = topicSchemeList.iterator()
        while (iterator.hasNext()) {
            val topicScheme = iterator.next()
            var shouldRemove = true
            videoClipList.forEach {
                if (topicScheme == it.filter?.topicScheme
                    || topicScheme == it.endTransition?.topicScheme
                ) {
                    shouldRemove = false
                }
            }
            if (shouldRemove) {
                stickerList.forEach {
                    if (topicScheme == it.topicScheme) {
                        shouldRemove = false
                    }
                }
            }
            if (shouldRemove) {
                galtaRenList.forEach {
                    if (topicScheme == it.topicScheme) {
                        shouldRemove = false
                    }
                }
            }
            if (shouldRemove) {
                sceneList.forEach {
                    if (topicScheme == it.topicScheme) {
                        shouldRemove = false
                    }
                }
            }
            if (shouldRemove) {
                iterator.remove()
            }
        }
    }

    /**
     * Copies through a Gson JSON round trip, so only what Gson writes and reads is carried over.
     * Sticker drag-image center points are then reset on the copy only.
     */
    fun deepCopy(): VideoData =
        GsonHolder.toBean(
            GsonHolder.toJson(this),
            VideoData::class.java
        ).also { videoData ->
            videoData.stickerList.forEach {
                it.dragImageLocationInfo?.resetInitialCenterPoint()
            }
        }

    /**
     * Gives each effect with a non-positive duration the smaller of the time left to the end and
     * 3000 ms. Example: total 10000 and start 8500 gives 1500. A list whose first item has no end
     * clip id then has clip ids and offsets recomputed without a helper.
     */
    fun fixDraftData() {
        val totalDurationMs = totalDurationMs()
        stickerList.forEach {
            if (it.duration <= 0) {
                it.duration = min(totalDurationMs - it.start, 3000L)
            }
        }
        sceneList.forEach {
            if (it.defaultEffectDurationMs <= 0) {
                it.defaultEffectDurationMs = min(3000L, (totalDurationMs - it.startAtMs)).toInt()
            }
        }
        galtaRenList.forEach {
            if (it.duration <= 0) {
                it.duration = min(totalDurationMs - it.start, 3000L)
            }
        }
        if (stickerList.isNotEmpty() && TextUtils.isEmpty(stickerList[0].endVideoClipId)) {
            correctEffectClipAndOffset(stickerList, null)
        }
        if (sceneList.isNotEmpty() && TextUtils.isEmpty(sceneList[0].endVideoClipId)) {
            correctEffectClipAndOffset(sceneList, null)
        }
        if (galtaRenList.isNotEmpty() && TextUtils.isEmpty(galtaRenList[0].endVideoClipId)) {
            correctEffectClipAndOffset(galtaRenList, null)
        }
    }

    /**
     * 获取指定片段的seekTime
     *
     * @param clipIndex 视频片段索引位置
     * @param seekToClipStart 为true 时seek至片段起点后1ms，否则seek至片段结束位置*/
    fun getClipSeekTime(clipIndex: Int, seekToClipStart: Boolean): Long {
        // Example with clips of 2000 and 3000 ms: index 1 gives 2001 for the start and 5000 for
        // the end. For index 0 the start case sums an empty range, which gives 1.
        return if (seekToClipStart) {
            subClipsDurationMs(0, clipIndex - 1) + 1
        } else {
            subClipsDurationMs(0, clipIndex)
        }
    }

    /**
     * The first clip with a matching id, or null.
     */
    fun getVideoClip(id: String): VideoClip? {
        return videoClipList.firstOrNull {
            it.id == id
        }
    }

    /**
     * For the original ratio, the height is the stored height/width ratio times the width,
     * rounded. Example: 1.7778 times 1080 rounds to 1920. Any other ratio comes from
     * AspectRatioUtils, with 0 when the width is 0.
     */
    fun getVideoHeightWithRatio(ratioEnum: RatioEnum): Int {
        return if (ratioEnum == RatioEnum.RATIO_ORIGINAL) {
            MathUtils2.roundToInt(originalHWRatio * outputWidth)
        } else {
            if (outputWidth == 0)
                return 0
            else
                return AspectRatioUtils.sizeForRatio(outputWidth, ratioEnum).y.toInt()
        }
    }

    /**
     * Changes this object and returns it: only the clip at index stays, and every effect is
     * shifted so the kept clip starts at 0. index must not be negative; an index at or past the
     * size returns null and leaves the data as it is.
     */
    fun pickClip(index: Int): VideoData? {
        if (index < videoClipList.size) {
            var i = 0
            // This is the kept clip's start on the timeline, which is the sum of the clips before
            // it.
            val clipEndAtMs = subClipsDurationMs(0, index - 1)
            val retainClip = videoClipList[index]
            val oldIds = HashMap<String, Int>()
            videoClipList.forEach { oldIds[it.id] = i++ }
            correctEffectIndex(stickerList, clipEndAtMs)
            correctEffectIndex(sceneList, clipEndAtMs)
            correctEffectIndex(galtaRenList, clipEndAtMs)
            videoClipList.clear()
            videoClipList.add(retainClip)
            return this
        }
        return null
    }

    /**
     * Both indices are inclusive and are clamped by sumClipDurationMs.
     */
    fun subClipsDurationMs(fromIndex: Int, toIndex: Int) =
        sumClipDurationMs(videoClipList, fromIndex, toIndex)

    /**
     * An empty clip list sums the range 0 to -1, which gives 0.
     */
    fun totalDurationMs(): Long {
        return subClipsDurationMs(0, videoClipList.size - 1)
    }

    /**
     * Stored options for a postponed correction. Declared in the body, so they are not part of
     * equals.
     */
    var keepDuration: Boolean = false
    var removeWithClip: Boolean = false

    /**
     * For each effect, every clip's inclusive range is checked for the effect's start and end, and
     * offsets inside the clip are mapped with the clip's track. Because the ranges are inclusive,
     * a point on a boundary matches both neighbours and the later clip wins. Example: with clips
     * of 2000 and 3000 ms, start 2000 gets the second clip with offset 0. Each track is released
     * at the end of its clip's iteration.
     */
    fun correctEffectClipAndOffset(data: List<ClipRange>, videoHelper: VideoEditHelper?) {
        data.forEach { effectInfo ->
            val endAtMs = effectInfo.start + effectInfo.duration
            videoClipList.forEachIndexed { index, videoClip ->
                val clipStartAtMs = subClipsDurationMs(0,index - 1)
                val clipEndAtMs = clipStartAtMs + videoClip.durationMs
                val track = videoHelper?.getTrack(index)
                val start = effectInfo.start
                if (start in clipStartAtMs..clipEndAtMs) {
                    effectInfo.startVideoClipId = videoClip.id
                    effectInfo.startVideoClipOffsetMs =
                        TimelineMath.clipToTimelineMs(start - clipStartAtMs, videoClip, track)
                }
                if (endAtMs in clipStartAtMs..clipEndAtMs) {
                    effectInfo.endVideoClipId = videoClip.id
                    effectInfo.endVideoClipOffsetMs =
                        TimelineMath.clipToTimelineMs(endAtMs - clipStartAtMs, videoClip, track)
                }
                track?.release()
            }
        }
    }

    /**
     * Forces a postponed correction no matter which clips are present.
     */
    fun setNeedCorrectEffect(keepDuration: Boolean, removeWithClip: Boolean, correctAROverlap: Boolean) {
        needCorrectEffect = true
        this.keepDuration = keepDuration
        this.removeWithClip = removeWithClip
        this.correctAROverlap = correctAROverlap
    }

    /**
     * Gives an empty project with a new random id and the current time as last modification.
     */
    constructor() : this(
        UUID.randomUUID().toString(),
        System.currentTimeMillis(),
        isDraftBased = false,
        videoClipList = ArrayList(),
        ratioEnum = RatioEnum.RATIO_ORIGINAL,
        originalHWRatio = 1f,
        outputWidth = 1080,
        stickerList = CopyOnWriteArrayList(),
        music = null,
        volume = DEFAULT_VOLUME,
        volumeOn = true,
        sceneList = ArrayList(),
        isTransitionApplyAll = false,
        isFilterApplyAll = false,
        isCanvasApplyAll = true,
        topicSchemeList = ArrayList(),
        galtaRenList = CopyOnWriteArrayList()
    )

    companion object {

        const val TAG = "VideoData"
        private const val serialVersionUID = 1L
        const val DEFAULT_VOLUME = 0.5f

        /** Music can play when its file is there. */
        fun isValidMusic(music: VideoMusic): Boolean = java.io.File(music.musicFilePath).isFile

        // Copies the second object's flag into the first so that equals disregards it, and then
        // writes the saved value back.
        fun equalsIgnoringTransitionApplyAll(videoData1: VideoData, videoData2: VideoData): Boolean {

            val origin = videoData1.isTransitionApplyAll
            videoData1.isTransitionApplyAll = videoData2.isTransitionApplyAll
            return videoData1.equals(videoData2)
                .also { videoData1.isTransitionApplyAll = origin }
        }

        fun equalsIgnoringCanvasApplyAll(videoData1: VideoData, videoData2: VideoData): Boolean {

            val origin = videoData1.isCanvasApplyAll
            videoData1.isCanvasApplyAll = videoData2.isCanvasApplyAll
            return videoData1.equals(videoData2)
                .also { videoData1.isCanvasApplyAll = origin }
        }

        // Sums durationMs over an inclusive range. fromIndex is raised to at least 0 and toIndex
        // is lowered to the last index. Example: size 3 with (-2, 10) sums all three clips. The
        // result is 0 when fromIndex is greater than toIndex or not below the size.
        fun sumClipDurationMs(
            videoClipList: ArrayList<VideoClip>,
            fromIndex: Int,
            toIndex: Int
        ): Long {
            var durationMs = 0L
            if (fromIndex < videoClipList.size && fromIndex <= toIndex) {
                // 包含 from 到 to 的所有片段
                for (i in max(0, fromIndex)..min(videoClipList.size - 1, toIndex)) {
                    durationMs += videoClipList[i].durationMs
                }
            }
            return durationMs
        }

        /**
         * 尝试将原始路径中的音乐拷贝到指定路径中.
         */
        fun tryRecoverMusic(music: VideoMusic?): Boolean {
            // Returns true without copying when there is no music, typeFlag is 0, the music is
            // online or its file already exists. It returns false when a non-empty source path
            // does not exist.
            if (music != null && music.typeFlag != 0 && !music.isOnline && !File(music.musicFilePath).exists()) {
                if (music.sourcePath.isNotEmpty() && !File(music.sourcePath).exists()) {
                    PugLog.recordLevel3Format(
                        TAG,
                        "failed to recover music since source file not found: ${music.sourcePath}"
                    )
                    return false
                }
                val parentDir = File(music.musicFilePath).parentFile
                // The copy is tried only if the parent directory exists or can be created;
                // otherwise success stays false.
                val mkdirSuccess = parentDir.exists() || parentDir.mkdirs()
                var success = false
                if (mkdirSuccess){
                   success = FileUtils.copyFile(music.sourcePath, music.musicFilePath)
                }
                PugLog.recordLevel2Format(
                    TAG,
                    "try recover music from %s to %s, mkdirs=%s, copied=%s",
                    music.sourcePath, music.musicFilePath, mkdirSuccess, success
                )
                return success
            }
            return true
        }

        // Same pattern as above, applied to isDraftBased.
        fun equalsIgnoringDraftBased(videoData1: VideoData, videoData2: VideoData): Boolean {

            val savedDraftBased = videoData1.isDraftBased
            videoData1.isDraftBased = videoData2.isDraftBased
            return videoData1.equals(videoData2).also {
                videoData1.isDraftBased = savedDraftBased
            }
        }
    }
}
