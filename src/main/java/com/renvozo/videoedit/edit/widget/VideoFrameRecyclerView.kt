package com.renvozo.videoedit.edit.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.renvozo.videoedit.edit.bean.VideoClip
import com.renvozo.videoedit.edit.video.VideoEditHelper

/** The frame strip of a single clip on the editor's timeline; it follows the play timer. */
class VideoFrameRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs), PlayTimer.TimeLineValueListener {

    override var timeLineValue: PlayTimer? = null

    private var videoClips: List<VideoClip> = emptyList()

    private var videoHelper: VideoEditHelper? = null

    fun setVideoData(clips: List<VideoClip>) {
        videoClips = clips
    }

    fun setVideoHelper(helper: VideoEditHelper?) {
        videoHelper = helper
    }

    /** Stops a fling or the scroll that follows the playing. */
    fun stopAutoScroll() {
        stopScroll()
    }
}
