/*
 * Saves a preview image or video to targetPath with a username watermark and reports state and
 * progress through a MutableLiveData of DownloadInfo. saveMedia picks one of two paths. The first
 * sends the source through MediaLauncher on a worker thread, with a DownloadProgressTracker
 * feeding progress. The second watermarks a local image with Glide and falls back to a plain copy.
 * Each path ends by posting STATE_SUCCESS with 100 or STATE_FAILED with 0, except when the tracker
 * saw onCapture.
 */
package com.renvozo.mtcommunity.detail.fullscreen

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import app.async.BackgroundExecutor
import app.bridge.MediaLauncher
import app.media.MediaScanner
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.renvozo.community.album.base.util.DownloadInfo
import com.renvozo.community.album.base.util.DownloadStateEnum
import com.renvozo.library.application.BaseApplication
import com.renvozo.mtcommunity.R
import com.renvozo.mtcommunity.detail.WaterMarkTransformation
import com.renvozo.pug.core.PugLog
import frame.GlideRequestsFactory
import java.io.File
import ui.BitmapUtils
import files.FileUtils

/**
 * 图片/视频存储工具类
 * 封装添加水印并存储和下载带水印媒体并存储两种逻辑
 */
object MediaSaveHelper {

    /**
     * A null userName becomes an empty string on both paths. The local-watermark branch runs on
     * the caller's thread and blocks there while Glide decodes.
     */
    fun saveMedia(
        context: Context,
        srcPath: String,
        targetPath: String,
        needWatermark: Boolean,
        userName: String?,
        shouldDownload: Boolean,
        liveData: MutableLiveData<DownloadInfo>
    ) {
        if (shouldDownload) {
            //需要重新下载
            if (Thread.currentThread() != Looper.getMainLooper().thread) {
                downloadWithWatermark(srcPath, targetPath, needWatermark, userName ?: "", liveData)
            } else {
                // 在主线程时放到异步线程执行
                BackgroundExecutor.execute {
                    downloadWithWatermark(srcPath, targetPath, needWatermark, userName ?: "", liveData)
                }
            }
        } else {
            //直接对本地原图添加水印
            if (addWatermarkAndSave(context, srcPath, targetPath, userName ?: "")) {
                postProgress(liveData, DownloadStateEnum.STATE_SUCCESS, 100)
            } else {
                postProgress(liveData, DownloadStateEnum.STATE_FAILED, 0)
            }
        }
    }

    /**
     * 对本地图片添加水印并存储，失败时直接复制原图
     */
    private fun addWatermarkAndSave(context: Context, sourcePath: String, destPath: String, username: String): Boolean {
        try {
            val watermark = WaterMarkTransformation(username, false)
            // Both caches are bypassed so the watermark transform is applied to a fresh decode,
            // and override(Integer.MIN_VALUE) asks Glide for the original size. get() blocks until
            // the bitmap is ready or throws.
            val bitmap = GlideRequestsFactory.with(context).asBitmap()
                    .load(sourcePath).transform(watermark).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                    .override(Integer.MIN_VALUE).submit().get()
            if (bitmap != null && !bitmap.isRecycled) {
                val success = BitmapUtils.saveBitmap(bitmap, destPath, Bitmap.CompressFormat.JPEG)
                if (success) {
                    return true
                }
            }
        } catch (t: Exception) {
            PugLog.recordLevel1("AddWaterMarkHelper", t)
        }
        // The original is copied when an exception is thrown or when the watermarked bitmap
        // cannot be saved.
        return copyFile(sourcePath, destPath)
    }

    /**
     * 添加用户名水印并通过 liveData 更新进度
     */
    private fun downloadWithWatermark(
        sourcePath: String,
        targetPath: String,
        needWatermark: Boolean,
        username: String,
        liveData: MutableLiveData<DownloadInfo>
    ) {
        // needWatermark only changes how the tracker scales progress; the username watermark is
        // requested in every case.
        val tracker = DownloadProgressTracker(needWatermark, liveData)
        val result = MediaLauncher.addUsernameWatermark(username, true,
                sourcePath, targetPath, R.drawable.meitu_camera__watermark_meitu, tracker)
        if (tracker.isFinished) {
            // 收到 onCapture 回调时删除目标文件并结束
            File(targetPath).delete()
            return
        }
        if (result) {
            MediaScanner.broadcastMediaScan(targetPath, BaseApplication.getApplication())
            val downloadInfo = liveData.value
            // Ramps the last few percent in steps of 10, 100 ms apart. Example: a tracker value of
            // 70 gives count 29, which posts 80, 90 and 100 before STATE_SUCCESS. A missing value
            // or one of 99 or more skips the loop.
            var count = 99 - (downloadInfo?.progress ?: 99)
            while (count > 0) {
                count -= 10
                SystemClock.sleep(100)
                postProgress(liveData, DownloadStateEnum.STATE_DOWNLOADING, 99 - count)
                PugLog.recordLevel1Format("CommunityMediaPreviewActivity", "progress < 99, update progress again : ${99 - count}")
            }
            postProgress(liveData, DownloadStateEnum.STATE_SUCCESS, 100)
        } else {
            // A failed run removes any partial output before posting STATE_FAILED with 0.
            val targetFile = File(targetPath)
            if (targetFile.exists()) {
                targetFile.delete()
            }
            postProgress(liveData, DownloadStateEnum.STATE_FAILED, 0)
        }
    }

    private fun copyFile(srcPath: String, destPath: String): Boolean {
        // Identical paths count as success without touching the file.
        if (srcPath == destPath) {
            return true
        }
        try {
            FileUtils.copyFile(srcPath, destPath)
            return true
        } catch (t: Throwable) {
            PugLog.recordLevel1("AddWaterMarkHelper", t)
        }
        return false
    }

    /**
     * Mutates the DownloadInfo already in the LiveData when there is one. postValue makes this
     * callable from any thread, but quick successive posts may be merged so that only the last is
     * seen.
     */
    private fun postProgress(liveData: MutableLiveData<DownloadInfo>, state: DownloadStateEnum, progress: Int) {
        val downloadInfo = liveData.value ?: DownloadInfo()
        downloadInfo.progress = progress
        downloadInfo.state = state
        liveData.postValue(downloadInfo)
    }

}
