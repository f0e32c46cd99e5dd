/*
 * Builds a media timeline from a VideoData, which must be supplied through withVideoData before
 * the framework calls buildTimeLine. For each clip, in list order, it makes a video track (for
 * files and GIFs) or a picture track, wraps it in a group and appends it. It then applies speed,
 * fit, position, flip, rotation, background, volume and filter. After the clips it adds music,
 * stickers, transitions, beauty, scenes and AR stickers, unless needCorrectEffect stops the build
 * early. Building has side effects on the model: it can rewrite each clip's durationMsWithSpeed
 * and reset a zero project volume to 0.5.
 */
package com.renvozo.videoedit.edit.video

import android.content.Context
import app.media.timeline.DefaultTimeline
import app.media.timeline2.AbsTimeLineFactory
import app.media.timeline2.BaseTimeLineEditor
import app.media.timeline2.MVEditor
import com.renvozo.media.mtmvcore.MTMVGroup
import com.renvozo.media.mtmvcore.MTMVTimeLine
import com.renvozo.media.mtmvcore.MTMVTrack
import com.renvozo.media.mtmvcore.MTSpriteTrack
import com.renvozo.mtmvcore.application.media.MTVFXTrack
import com.renvozo.pug.core.PugLog
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.bean.VideoData
import video.effects.GaltaRenHolder
import video.effects.BeautySync
import video.effects.CameraEffectHolder
import video.effects.FilterGroupHolder
import video.effects.StickerTimelineManager
import video.effects.TransitionApplier
import video.effects.VideoTrackHelper
import kotlin.math.abs
import kotlin.math.min

/**
 * 根据 [VideoData] 生成 [MTMVTimeLine] 的工厂
 */
class VideoTimeLineFactory : AbsTimeLineFactory() {

    /**
     * Set by withVideoData and read by buildTimeLine; while it is null, buildTimeLine attaches no
     * timeline.
     */
    private var videoData: VideoData? = null
    private var context: Context? = null

    companion object {}

    private fun createTimeline(videoData: VideoData): MTMVTimeLine {
        val videoWidth = videoData.videoWidth
        val videoHeight = videoData.videoHeight


        val mtmvTimeLine = MTMVTimeLine()
        val videoClipList = videoData.videoClipList
        PugLog.recordLevel1Format(
            "[MTMV]VideoEditHelper[TimeLine]",
            "createTimeline originalHWRatio=${videoData.originalHWRatio},outputWidth=${videoData.outputWidth},outputHeight=${videoData.videoHeight}"
        )
        videoClipList.forEachIndexed { index, videoClip ->
            // fullPreviewModeView
            val isFullPreview = videoData.fullVideoClipPreview == videoClip

            // The clip shown in full preview ignores its trim and spans the whole source, from 0
            // to originalDurationMs.
            val clipStartAtMs = if (isFullPreview) 0L else videoClip.startAtMs
            val clipEndAtMs =
                if (isFullPreview) videoClip.originalDurationMs else videoClip.endAtMs

            // The video track reads clipEnd - clipStart from the source, starting at clipStart;
            // for example, a trim of 1000..5000 ms takes 4000 ms from source time 1000.
            val (track, group) = if (videoClip.isVideoFile || videoClip.isGif) {
                val originTrack = MTMVTrack.CreateVideoTrack(
                    videoClip.originalFilePath,
                    0,
                    (clipEndAtMs - clipStartAtMs),
                    clipStartAtMs.toLong()
                )
                val originGroup = MTMVGroup.b(originTrack.duration)
                // Passes !isFullPreview so that previewing the whole source never overwrites the
                // clip's trimmed duration.
                applySpeedCurve(
                    videoClip,
                    originTrack,
                    originGroup,
                    !isFullPreview
                )
                originTrack to originGroup
            } else {

                // In full preview a picture clip gets back its trimmed head and tail: for example,
                // 3000 + startAt 1000 + (original 6000 - end 5000) = 5000 ms.
                val duration = videoClip.durationMsWithSpeed.let { duration ->
                    if (isFullPreview) duration + videoClip.startAtMs + videoClip.originalDurationMs - videoClip.endAtMs else duration
                }

                val originTrack =
                    MTSpriteTrack.CreatePictureTrack(
                        VideoPhotoCompressor.getCachedCompressPhotoPath(videoClip.originalFilePath), 0, duration
                    )

                val originGroup = MTMVGroup.a(duration)
                originTrack to originGroup
            }

            group.c(track)
            mtmvTimeLine.pushBackGroup(group)

            // Constant speed applies only outside curve mode. For example, durationMsWithClip 4000
            // at speed 2 gives durationMsWithSpeed 2000; this is skipped in full preview for the
            // same reason as the curve case.
            if (!videoClip.speedCurveMode) {
                VideoTrackHelper.setSpeed(group, videoClip)
                if (!isFullPreview) {
                    videoClip.durationMsWithSpeed =
                        (videoClip.durationMsWithClip / videoClip.speed).toLong()
                }
            }
            track.setAudioTimescaleMode(1)

            // The boolean is true when the target ratio is within 0.1 of the clip's rotated
            // height-to-width ratio. The target is the preset's ratioHW, or originalHWRatio for
            // RATIO_ORIGINAL; for example, 16:9 gives 0.5625 and a clip at 0.6 differs by 0.0375,
            // so it is true.
            VideoTrackHelper.applyFitTransform(
                track,
                videoClip.videoClipWidth,
                videoClip.videoClipHeight,
                videoWidth,
                videoHeight,
                (videoData.ratioEnum != RatioEnum.RATIO_ORIGINAL && abs(
                    videoData.ratioEnum.ratioHW() - videoClip.ratioHWWithRotate
                ) <= 0.1f) ||
                        (videoData.ratioEnum == RatioEnum.RATIO_ORIGINAL && abs(videoData.originalHWRatio - videoClip.ratioHWWithRotate) <= 0.1f),
                videoClip.scaleRatio,
                true, false, false
            )

            // Centers the track on the canvas plus the clip's offsets: a 1080x1920 canvas with
            // zero offsets gives (540, 960).
            VideoTrackHelper
                .setTrackCenter(
                    track,
                    videoWidth / 2f + videoClip.centerXOffset,
                    videoHeight / 2f + videoClip.centerYOffset
                )
            VideoTrackHelper.setFlip(track, videoClip.mirror)
            VideoTrackHelper.setRotation(track, videoClip.rotate)
            VideoTrackHelper.setBackground(track, videoClip.bgColor)
            // When sound is on and the stored volume is exactly 0, the model itself is set to 0.5
            // before that value is used; when sound is off, the track gets 0 but the stored volume
            // stays as it is.
            VideoTrackHelper.setVolume(track, if (videoData.volumeOn) {
                if (videoData.volume == 0f) {
                    videoData.volume = 0.5f
                }
                videoData.volume
            } else {
                0f
            })

            PugLog.recordLevel1Format(
                "[MTMV]VideoEditHelper[TimeLine]",
                "createTimeline: $index  track. w=${track.width},h=${track.height},rotate=${videoClip.rotate}"
            )
            FilterGroupHolder.applyFilter(mtmvTimeLine, videoClip.filter, group, true)

            // The track is released only after every setting and the filter have been applied to
            // it.
            track.release()
            group.e()
        }


        // Returning here leaves out the music, stickers, transitions, beauty, scenes and AR
        // stickers, so the timeline holds only the clips.
        if (videoData.needCorrectEffect) {
            PugLog.recordLevel1Format(
                "Robin",
                "videoData.needCorrectEffect: ${videoData.needCorrectEffect}"
            )
            return mtmvTimeLine
        }
        videoData.music?.let { musicWrap ->
            val durationAtVideoMS = if (musicWrap.durationAtVideoMS > 0) {
                musicWrap.durationAtVideoMS
            } else {
                videoData.totalDurationMs()
            }
            // With no offset, a single music track covers the whole span and loops according to
            // isRepeat.
            if (musicWrap.startOffset == 0L) {
                val music = MTVFXTrack.creatMusic(
                    musicWrap.musicFilePath,
                    musicWrap.startAtVideoMs,
                    durationAtVideoMS,
                    musicWrap.startAtMs
                )


                music.setAudioTimescaleMode(1)
                music.setRepeat(musicWrap.isRepeat) //是否循环
                VideoTrackHelper.setVolume(music, musicWrap.volume)
                mtmvTimeLine.addVFXTrack(music)
                music.release()
            } else {

                //取余 开始时间如果大于音乐长了，取余
                val fStartTime =
                    (musicWrap.startAtMs + musicWrap.startOffset) % musicWrap.originalDurationMs
                val fDuration =
                    min(musicWrap.originalDurationMs - fStartTime, durationAtVideoMS)
                val music1 = MTVFXTrack.creatMusic(
                    musicWrap.musicFilePath,
                    musicWrap.startAtVideoMs,
                    fDuration,
                    fStartTime
                )
                music1.setAudioTimescaleMode(1)
                // The first piece never loops, because any remainder is covered by a second track
                // that restarts at startAtMs.
                music1.setRepeat(false) //是否循环

                VideoTrackHelper.setVolume(music1, musicWrap.volume)
                mtmvTimeLine.addVFXTrack(music1)
                // The second piece begins on the timeline where the first one ends.
                val startAtVideoMs = music1.startPos + music1.duration
                music1.release()

                // The second piece is added only when the first ends before the video does and did
                // not cover the whole span; in the example it runs 30000 - 9000 = 21000 ms from
                // source time 2000 and loops according to isRepeat.
                if (startAtVideoMs < videoData.totalDurationMs() && fDuration < durationAtVideoMS) {
                    val music2 = MTVFXTrack.creatMusic(
                        musicWrap.musicFilePath,
                        startAtVideoMs,
                        durationAtVideoMS - fDuration,
                        musicWrap.startAtMs
                    )
                    music2.setAudioTimescaleMode(1)
                    music2.setRepeat(musicWrap.isRepeat) //是否循环
                    VideoTrackHelper.setVolume(music2, musicWrap.volume)
                    mtmvTimeLine.addVFXTrack(music2)
                    music2.release()
                }
            }
        }

        StickerTimelineManager.initStickerTimeline(mtmvTimeLine, videoData.stickerList)
        // Transitions are applied after every clip group has been pushed, since they are keyed by
        // the clip list.
        TransitionApplier.applyTransitions(videoData.videoClipList, mtmvTimeLine)

        BeautySync.applyBeautyToTimeline(mtmvTimeLine, videoData.beauty)
        CameraEffectHolder.applySceneList(mtmvTimeLine, videoData.sceneList)
        if (videoData.galtaRenList.isNotEmpty()) {
            GaltaRenHolder.applyArStickers(mtmvTimeLine, videoData.galtaRenList) {
            }
        }
        return mtmvTimeLine
    }

    private fun applySpeedCurve(
        videoClip: VideoClip,
        track: MTMVTrack,
        group: MTMVGroup,
        isDurationUpdate: Boolean
    ) {
        // Outside curve mode nothing is changed here, not even the group duration.
        if (videoClip.speedCurveMode) {
            videoClip.curveSpeed?.let { curveSpeeds ->
                if (curveSpeeds.size > 1) {
                    // Curve points carry fractional positions (scaleTime) within the trimmed clip;
                    // with fewer than two points no segment is added, but the durations below are
                    // still synced.
                    val totalClipDuration = videoClip.durationMsWithClip

                    for (i in 1 until curveSpeeds.size) {
                        // Each pair of neighbouring points becomes one segment that ramps from the
                        // first speed to the second. For example, for a 4000 ms clip trimmed from
                        // 1000 with points (0, 1x), (0.5, 2x), (1, 1x), the segments are start
                        // 1000 / 2000 ms at 1x→2x and start 3000 / 2000 ms at 2x→1x.
                        val startAtMs =
                            (totalClipDuration * curveSpeeds[i - 1].scaleTime).toLong() + videoClip.startAtMs
                        val durationMs =
                            ((curveSpeeds[i].scaleTime - curveSpeeds[i - 1].scaleTime) * totalClipDuration).toLong()
                        track.addSinSpeedParam(
                            startAtMs,
                            durationMs,
                            curveSpeeds[i - 1].speed,
                            curveSpeeds[i].speed
                        )
                    }
                }
            }
            // The group takes the track's new duration, so that the timeline length reflects the
            // curve.
            group.duration = track.duration
            if (isDurationUpdate) {
                videoClip.durationMsWithSpeed = track.duration
            }
        }
    }

    /**
     * Stores the context and wraps the editor in a DefaultTimeline, attaching a built timeline
     * only when withVideoData was called first.
     */
    override fun buildTimeLine(
        context: Context,
        mvEditor: MVEditor
    ): BaseTimeLineEditor {
        this.context = context
        val baseTimeLine: BaseTimeLineEditor = DefaultTimeline(mvEditor)
        videoData?.let {
            baseTimeLine.setTimeLine(createTimeline(it))
        }
        return baseTimeLine
    }

    /**
     * Returns this, so it can be chained before buildTimeLine; a later call replaces the earlier
     * data.
     */
    fun withVideoData(videoData: VideoData): VideoTimeLineFactory {
        this.videoData = videoData
        return this
    }
}
