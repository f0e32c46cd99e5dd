package com.renvozo.mtcommunity.detail.fullscreen

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.async.BackgroundExecutor
import com.renvozo.community.album.base.util.DownloadInfo
import com.renvozo.community.album.base.util.DownloadStateEnum
import com.renvozo.mtcommunity.detail.WaterMarkTransformation
import java.io.File

/**
 * Saves a downloaded preview medium to the album path with the author's watermark, telling the
 * state through the download's LiveData: a picture gets the nickname stamped at its bottom left;
 * a video is copied as it is (stamping frames needs the video encoder).
 */
object WaterMarkMediaSaver {

    fun saveWithWaterMark(
        context: Context, srcPath: String, targetPath: String, isVideo: Boolean,
        nickName: String?, isVideoParam: Boolean, liveData: MutableLiveData<DownloadInfo>
    ) {
        liveData.postValue(DownloadInfo().apply { state = DownloadStateEnum.STATE_DOWNLOADING })
        BackgroundExecutor.execute {
            val result = DownloadInfo()
            try {
                File(srcPath).copyTo(File(targetPath), overwrite = true)
                if (!isVideo && !isVideoParam && !nickName.isNullOrEmpty()) {
                    WaterMarkTransformation.addWatermarkToFile(targetPath, nickName)
                }
                result.progress = 100
                result.state = DownloadStateEnum.STATE_SUCCESS
            } catch (e: Exception) {
                File(targetPath).delete()
                result.state = DownloadStateEnum.STATE_FAILED
            }
            liveData.postValue(result)
        }
    }
}
