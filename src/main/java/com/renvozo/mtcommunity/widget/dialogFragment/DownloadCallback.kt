/*
 * Acts as the download task that saveMedia hands to DownloadManager2. bindState passes the
 * LiveData watched by the dialog observers to MediaSaveHelper, together with both paths, a flag
 * that is true when they differ, the author's screen name and the video flag. cancel posts a
 * cancel event and removes any file at the save path.
 */
package com.renvozo.mtcommunity.widget.dialogFragment

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.renvozo.community.album.base.util.DownloadInfo
import com.renvozo.community.album.base.util.DownloadTask
import com.renvozo.event.DownloadCancelEvent
import com.renvozo.mtcommunity.common.bean.FeedBean
import com.renvozo.mtcommunity.detail.fullscreen.MediaSaveHelper
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.lang.ref.WeakReference

class DownloadCallback(private val reference: WeakReference<AppCompatActivity>, private val absolutePath: String, private val savePath: String, private val feedBean: FeedBean, private val isVideo: Boolean) : DownloadTask {
    /**
     * Does nothing once the activity has been collected, so the LiveData then gets no updates from
     * here.
     */
    override fun bindState(liveData: MutableLiveData<DownloadInfo>) {
        reference.get()?.let {
            MediaSaveHelper.saveMedia(it, absolutePath, savePath,
                absolutePath != savePath, feedBean.user!!.screen_name, isVideo, liveData)
        }
    }

    /**
     * Posts DownloadCancelEvent first, then deletes the file at savePath if one exists.
     */
    override fun cancel() {
        EventBus.getDefault().post(DownloadCancelEvent())
        val file = File(savePath)
        if (file.exists()) file.delete()
    }
}
