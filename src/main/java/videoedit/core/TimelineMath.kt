/*
 * Keeps ClipRange areas tied to the video clips they start and end in. adjustTimeLines rebuilds
 * each range's start and duration from its clip ids and offsets, removeOverlaps trims a range that
 * runs into the next, and both use updateEndPosition to re-anchor an end. Ranges are changed in
 * place. clipToTimelineMs and timelineToClipMs convert between clip time and source position.
 */
package videoedit.core

import app.video.timeline.ClipRange
import com.renvozo.media.mtmvcore.MTITrack
import com.renvozo.media.mtmvcore.MTMVTrack
import com.renvozo.videoedit.edit.bean.VideoClip

class TimelineMath {
    companion object {

        /**
         * Turns a stored source-side offset into clip-relative time. For clips other than
         * modified, including when modified is null, it clamps: at or before startAtMs gives 0, at
         * or after endAtMs gives durationMs. For the modified clip, an offset left of the clip
         * passes through unchanged.
         */
        private fun mapOffset(offsetMs: Long, id: String, target: VideoClip, modified: VideoClip?, deltaMap: HashMap<String, MTITrack?>): Long {
            val x = offsetMs
            val mvTrack = deltaMap.get(id)
            var xd : Long = offsetMs
            if (x <= target.startAtMs) {
                // 在目标片段左侧
                if (modified != target) xd = 0L
            } else if ( x >= target.endAtMs){
                // 在目标片段右侧
                if (modified == target) { // mod 如果时修改片段，否则用mod的最大值
                    // startAtMs 1000, endAtMs 3000, durationMs 2000 and x 3500 give 3500 - 3000 +
                    // 2000 + 1000 = 3500.
                    xd = x - target.endAtMs + target.durationMs + target.startAtMs
                } else {
                    xd = target.durationMs
                }
            } else {
                // 目标片段内
                xd = timelineToClipMs(x, target, mvTrack)
            }
            return xd
        }

        /**
         * Orders by start and then by shorter duration, so of two ranges with equal start the
         * shorter comes first.
         */
        private fun compareByStart(l:ClipRange, r:ClipRange) :Int{
            return if (l.start<r.start) -1 else if (l.start == r.start) {
                if (l.duration < r.duration ) -1 else if (l.duration == r.duration) 0 else 1
            } else {
                1
            }
        }

        // 返回需要移除的区间
        fun adjustTimeLines(list: List<ClipRange>, videos: HashMap<String, VideoClip?>, videoList: List<VideoClip>, clipStartTime: HashMap<String, Long>, clipTrack: HashMap<String, MTITrack?>, totalDuration: Long, ignoreEnd: Boolean, deleteEmpty: Boolean, modifyClip: VideoClip? ): MutableList<ClipRange> {
            // start becomes the start clip's entry in clipStartTime (0 if absent) plus its mapped
            // offset: with 5000 there, startAtMs 1000, endAtMs 4000, speed 1, no speed curve and
            // offset 2000, start is 5000 + 1000 = 6000.
            val result: MutableList<ClipRange> = ArrayList()
            list.iterator().forEach{ wv ->
                val startVideoClip = videos[wv.startVideoClipId]
                // A range whose start clip is gone is only reported when deleteEmpty is set;
                // otherwise its start becomes 0 and it is kept.
                if (startVideoClip == null && deleteEmpty) {
                    result.add(wv)
                } else {
                    val xd = if (startVideoClip == null) {
                        // 原始片段没找到
                        0L
                    } else {
                         mapOffset(wv.startVideoClipOffsetMs, wv.startVideoClipId, startVideoClip, modifyClip, clipTrack) + (
                                 clipStartTime[wv.startVideoClipId] ?:0L)
                    }
                    wv.start = xd
                    val endVideoClip = videos.get(wv.endVideoClipId)
                    if (ignoreEnd) {
                        updateEndPosition(wv, videoList, clipTrack)
                    } else if (endVideoClip == null) {
                        // 原始片段没找到
                        if (wv.duration > 0) {
                            // A missing end clip stretches a range with positive duration to
                            // totalDuration; a zero or negative duration is left unchanged.
                            wv.duration = totalDuration - wv.start
                        }
                    } else {
                        val startOffset = mapOffset(wv.endVideoClipOffsetMs, wv.endVideoClipId, endVideoClip, modifyClip, clipTrack)
                        wv.duration = (clipStartTime.get(wv.endVideoClipId)?:0L) + startOffset - wv.start
                    }
                    if (wv.duration <= 0 && deleteEmpty) {
                        result.add(wv)
                    }
                }
            }

            return result
        }

        fun removeOverlaps(list: List<ClipRange>, videoList: List<VideoClip>, clipTrack: HashMap<String, MTITrack?>): MutableList<ClipRange> {


            val result: MutableList<ClipRange> = ArrayList()
            // sortedWith gives a new list holding the same ClipRange objects, so trimming here
            // changes the caller's ranges; each range is compared only with the one right after
            // it.
            val edt = list.sortedWith { l, r -> compareByStart(l, r) }

            val max = edt.size - 1

            var i :Int = 0
            // A range at 0 lasting 1000 before one at 600 is cut to 600 and re-anchored; two
            // ranges at 0 lasting 500 and 800 cut the first to 0, so it is returned.
            edt.iterator().forEach { wv ->
                if (i < max &&  wv.start + wv.duration > edt[i+1].start) {
                    // 当前线超过下一条线
                    wv.duration = edt[i + 1].start - wv.start
                    if (wv.duration <= 0) {
                        if (!result.contains(wv)) {
                            result.add(wv)
                        }
                    } else {
                        updateEndPosition(wv, videoList, clipTrack)
                    }
                }
                i ++
            }

            return result
        }



        /**
         * Walks the clips in order, summing durationMs, and anchors the end in the first clip
         * whose cumulative end reaches start + duration; an empty videoList changes nothing.
         */
        public fun updateEndPosition(timeLineAreaData: ClipRange, videoList: List<VideoClip>, clipTrack: HashMap<String, MTITrack?>) {

            val endPos = timeLineAreaData.start + timeLineAreaData.duration
            var sumVideo :Long = 0
            var i :Int = 0
            // forEach is inline, so each return leaves updateEndPosition itself. With durations
            // 3000 and 2000, start 1000 and duration 3500, the end lands in the second clip at
            // clip time 1500; with duration 5000 it passes every clip, so duration becomes 4000.
            videoList.iterator().forEach { vv ->
                if (vv.durationMs + sumVideo  >= endPos) {
                    // 落在vv内
                    timeLineAreaData.endVideoClipId = vv.id
                    timeLineAreaData.endVideoClipOffsetMs =
                            clipToTimelineMs(  endPos - sumVideo, vv, clipTrack.get(vv.id) )
                    return
                } else {
                    sumVideo += vv.durationMs
                    if (i == videoList.size -1) {
                        // 结束与最后一个片段边界重合
                        timeLineAreaData.duration = sumVideo - timeLineAreaData.start
                        timeLineAreaData.endVideoClipId = vv.id
                        timeLineAreaData.endVideoClipOffsetMs = vv.endAtMs
                        return
                    }
                }
                i ++
            }

        }

        /**
         * 返回片段源文件中的位置（毫秒）
         */
        @JvmStatic
        fun clipToTimelineMs(
            position: Long,
            videoClip: VideoClip,
            track: MTITrack?
        ): Long {
            // Without a speed curve, position 1000 at speed 2 with startAtMs 500 gives 2500. The
            // curve fallback multiplies before its truncating division, so 1000 with
            // durationMsWithClip 4000 and durationMsWithSpeed 2000 gives 2000 + startAtMs.
            return if (videoClip.speedCurveMode) {
                if (track is MTMVTrack) {
                    track.getFilePosition(position)
                } else {
                    position * videoClip.durationMsWithClip / videoClip.durationMsWithSpeed + videoClip.startAtMs
                }
            } else {
                (position * videoClip.speed).toLong() + videoClip.startAtMs
            }
        }

        /**
         * Undoes clipToTimelineMs for the same clip: 2500 with startAtMs 500 and speed 2 gives
         * 1000; with an MTMVTrack the track converts the position.
         */
        fun timelineToClipMs(
            position: Long,
            videoClip: VideoClip,
            track: MTITrack?
        ): Long {
            return if (videoClip.speedCurveMode) {
                if (track is MTMVTrack) {
                    track.getEffectClock(position)
                } else {
                    (position - videoClip.startAtMs) * videoClip.durationMsWithSpeed / videoClip.durationMsWithClip
                }
            } else {
                ((position - videoClip.startAtMs) / videoClip.speed).toLong()
            }
        }

        /**
         * Elvis binds tighter than > and && tighter than ||, so this is true when the clip has an
         * end transition, or when it and the next both last more than 500; a null list or an index
         * outside it counts as duration 0.
         */
        fun needsCrossfade(position: Int, cvs: List<VideoClip?>?): Boolean {
            return cvs?.getOrNull(position)?.endTransition != null
                    || cvs?.getOrNull(position)?.durationMs ?: 0L > 500
                    && cvs?.getOrNull(position + 1)?.durationMs ?: 0L > 500
        }

    }
}
