/*
 * Describes one frame in a video strip: its clip, its times, its width and its horizontal offset.
 * Only isLastItem can change after creation.
 */
package app.video.timeline

import com.renvozo.videoedit.edit.bean.VideoClip

data class VideoFrameData(
        /** 它关联的VideoClip数据 */
        val videoClip: VideoClip,
        /** 这帧当前的时间 */
        val time: Long,
        /** 在这个VideoClip中的时间 */
        val frameClipTime: Long,
        /** 帧宽度 */
        val frameWidth: Int,
        /** 是否是第一帧 */
        val isFirstItem: Boolean,
        /** 是否是最后一帧 */
        var isLastItem: Boolean,
        /** 偏移量 */
        val offsetX: Int
)
