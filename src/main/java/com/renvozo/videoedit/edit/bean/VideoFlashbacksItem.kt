package com.renvozo.videoedit.edit.bean

import java.io.Serializable

/**
 * 视频闪回效果
 */
data class VideoFlashbacksItem(
    var videoPath: String,
    var startTime: Float,
    var endTime: Float
) : Serializable
