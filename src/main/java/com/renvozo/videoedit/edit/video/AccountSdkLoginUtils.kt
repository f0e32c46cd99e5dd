package com.renvozo.videoedit.edit.video

import com.renvozo.videoedit.edit.bean.VideoData

/** Keeps the user's list of edited videos up to date with the video being edited. */
class AccountSdkLoginUtils {
    companion object {
        /** The video goes (back) to the front of the edited videos' list. */
        fun updateVideoData(videoData: VideoData) {
            VideoDataStore.insertOrUpdate(videoData)
        }
    }
}
