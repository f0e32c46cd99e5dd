/*
 * Turns the progress callbacks of a watermarking download into a 0–100 percentage, which it posts
 * to the LiveData as STATE_DOWNLOADING. It also records whether onCapture arrived so the caller
 * can abort; the two preview callbacks do nothing.
 */
package com.renvozo.mtcommunity.detail.fullscreen

import androidx.lifecycle.MutableLiveData
import camera.effect.PreviewListener
import com.renvozo.community.album.base.util.DownloadInfo
import com.renvozo.community.album.base.util.DownloadStateEnum

/**
 * 图片/视频下载回调
 */
class DownloadProgressTracker(
    private val hasWatermark: Boolean,
    private val liveData: MutableLiveData<DownloadInfo>
) : PreviewListener {
    private var finished = false
    private var isSecondPhase: Boolean = false

    override fun onPreviewStart() {}
    override fun onPreviewStop() {}
    override fun onCapture() {
        finished = true
    }

    override fun onSizeChanged(current: Double, total: Double) {
        // total 不为 1.0 时进度折半，之后 total 为 1.0 的阶段映射到 50% 以上
        var progress = (100 * current / total).toInt()
        // Only a total of exactly 1.0 counts as the later phase. For example, current 0.4 of 1.0
        // after an earlier non-1.0 callback gives 40, then 50 + 20 = 70.
        val onceTransfer = total == 1.0
        if (!onceTransfer) {
            progress /= 2
            isSecondPhase = true
        } else if (isSecondPhase) {
            progress = 50 + progress / 2
        }
        // Without a watermark the value is squeezed into 50–100 once more, so that 70 becomes 50 +
        // 35 = 85.
        if (!hasWatermark) {
            progress = 50 + progress / 2
        }
        val downloadInfo = liveData.value ?: DownloadInfo()
        downloadInfo.progress = progress
        downloadInfo.state = DownloadStateEnum.STATE_DOWNLOADING
        liveData.postValue(downloadInfo)
    }

    val isFinished: Boolean
        get() = finished
}
