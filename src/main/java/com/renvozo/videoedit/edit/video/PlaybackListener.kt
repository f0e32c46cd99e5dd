package com.renvozo.videoedit.edit.video

/**
 * timeMs values are timeline positions; fromUser separates user seeks from normal playback
 * progress.
 */
interface PlaybackListener {
    /**
     * 播放进度发生变化
     * @param position 播放位置，毫秒
     * @param fromUser 是否用户触发的播放位置变化
     */
    fun onPlayPosition(position: Long, fromUser: Boolean)

    /**
     * seek 后的位置
     * @param timeMs 时间线的播放位置
     */
    fun onSeekTo(timeMs: Long)

    /**
     * 暂停播放
     */
    fun onPause()

    /**
     * 时间改变
     * @param timeMs 时间线的播放位置
     */
    fun onTimeChanged(timeMs: Long)
}
