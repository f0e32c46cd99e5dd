/*
 * Tracks downloads by URL in four concurrent maps: the OkHttp call, the LiveData carrying progress
 * and state, an attached DownloadTask, and the destination path. startDownload enqueues a call,
 * and its DownloadCallback streams the body to the path on OkHttp's worker thread, posting
 * progress through updateState. When the stream ends, the callback either posts success or hands
 * the LiveData to the task through attachTask. cancelDownload clears all four entries for a URL
 * and deletes the partial file. saveToAlbum then copies a finished file to a public path and
 * registers it with the media store.
 */
package com.renvozo.community.album.base.util

import android.content.Context
import android.webkit.URLUtil
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.renvozo.community.album.base.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object DownloadManager2 {
    /**
     * callMap entries are removed only by cancelDownload or by an exception while streaming, not
     * on success.
     */
    private val callMap = ConcurrentHashMap<String, Call>()
    /**
     * startDownload looks up stateMap so that a second request for a URL that is downloading
     * reuses the same LiveData. Entries leave the map on a terminal state, on cancel, or in
     * attachTask when no LiveData is passed.
     */
    private val stateMap = ConcurrentHashMap<String, MutableLiveData<DownloadInfo>>()
    private val taskMap = ConcurrentHashMap<String, DownloadTask>()
    /**
     * pathMap remembers the destination so that cancelDownload can delete a partial file.
     */
    private val pathMap = ConcurrentHashMap<String, String>()

    /**
     * Mutates the current DownloadInfo when one exists instead of allocating a new one. postValue
     * is used because the callers run on OkHttp's thread. FAILED and SUCCESS drop the URL from
     * stateMap, so a later startDownload creates a fresh LiveData.
     */
    private fun updateState(liveData: MutableLiveData<DownloadInfo>, url: String, state: DownloadStateEnum, progress: Int) {
        val downloadInfo = liveData.value ?: DownloadInfo()
        downloadInfo.progress = progress
        downloadInfo.state = state
        liveData.postValue(downloadInfo)
        if (state == DownloadStateEnum.STATE_FAILED || state == DownloadStateEnum.STATE_SUCCESS) {
            // 下载任务清理
            stateMap.remove(url)
        }
    }

    fun cancelDownload(url: String, observer: LifecycleOwner) {
        // The call is cancelled first, so the callback's isCanceled checks stop further posts and
        // it deletes its own partial file.
        callMap[url]?.cancel()
        callMap.remove(url)
        // Only observers of the given owner are detached; others keep the LiveData but receive no
        // further updates.
        stateMap[url]?.removeObservers(observer)
        stateMap.remove(url)
        taskMap[url]?.cancel()
        taskMap.remove(url)

        val path = pathMap[url]
        if (path != null) {
            val pathFile = File(path)
            if (pathFile.exists()) {
                pathFile.delete();
            }

            pathMap.remove(url)
        }
    }

    /**
     * Copies with overwrite and treats equal file lengths as success. Any exception goes to the
     * optional handler before the error toast. The toasts post to the main thread, so this can run
     * on a worker thread.
     */
    fun saveToAlbum(context: Context,
                    cacheFilePath: String,
                    saveFilePath: String,
                    isVideo: Boolean,
                    workerExceptionHandler: ((Throwable) -> Unit)?
    ) {
        try {
            val cacheFile = File(cacheFilePath)
            val resultSavePath = cacheFile.copyTo(File(saveFilePath), true)
            if (resultSavePath.length() == cacheFile.length()) {
                // 先插入媒体库，再扫描一次文件
                MediaStoreUtil.insertMediaStore(saveFilePath, context, isVideo)
                MediaStoreUtil.scanFile(saveFilePath, context)
                toast(context, R.string.private_album_saved_to_album)
            } else {
                toast(context, R.string.private_album_read_file_error)
            }
        } catch (e: Exception) {
            workerExceptionHandler?.invoke(e)
            toast(context, R.string.private_album_read_file_error)
        }
    }

    /**
     * A URL already in DOWNLOADING returns its existing LiveData without a new request. Otherwise
     * a new call replaces any previous callMap entry. weight scales the reported progress, so with
     * 0.5 a complete download reports 50.
     */
    fun startDownload(url: String,
                      path: String,
                      weight: Float = 1.0f,
                      task: DownloadTask? = null): MutableLiveData<DownloadInfo> {
        var liveData = stateMap[url]
        if (liveData == null) {
            liveData = MutableLiveData<DownloadInfo>()
        } else {
            // 已经下载开始下载了
            if (liveData.value?.state == DownloadStateEnum.STATE_DOWNLOADING) {
                return liveData
            }
        }
        pathMap[url] = path
        val request = Request.Builder()
                .url(url)
                .build()
        // A new client, with the redirect interceptor added, is built for every download.
        val call = OkHttpClient.Builder().addInterceptor(appserver.ServerRedirect.interceptor()).build().newCall(request)
        callMap[url] = call
        stateMap[url] = liveData
        call.enqueue(DownloadCallback(liveData, url, path, weight, task))


        return liveData
    }

    /**
     * Records the task so that cancelDownload can cancel it. With a LiveData, the task is bound to
     * it and takes over reporting, and no SUCCESS is posted. With null, the task gets a fresh
     * LiveData and the URL's stateMap entry is dropped.
     */
    fun attachTask(url: String, task: DownloadTask, data: MutableLiveData<DownloadInfo>?): MutableLiveData<DownloadInfo> {
        taskMap[url] = task
        return if (data != null) {
            task.bindState(data)
            data
        } else {
            val liveData = MutableLiveData<DownloadInfo>()
            task.bindState(liveData)
            stateMap.remove(url)
            liveData
        }
    }

    /**
     * A guessed name ending in ".bin" is renamed, so "clip.bin" becomes "ALBUM_clip.mp4" for video
     * or "ALBUM_clip.jpg" otherwise. The directory string is joined directly and needs a trailing
     * separator.
     */
    fun buildSavePath(context: Context, url: String, isVideo: Boolean): String {
        var fileName = URLUtil.guessFileName(url, null, null)
        if (fileName.endsWith(".bin")) {
            fileName = fileName.substring(0, fileName.length - 4) + if (isVideo) ".mp4" else ".jpg"
        }
        val destPath = StoragePathUtil.getPictureDirectory(context)
        return destPath + "ALBUM_" + fileName
    }

    /**
     * Returns null when nothing is running for the URL or after it reached FAILED or SUCCESS.
     */
    fun getLiveState(url: String): MutableLiveData<DownloadInfo>? {
        return stateMap[url]
    }

    class DownloadCallback(private val liveData: MutableLiveData<DownloadInfo>,
                           private val url: String,
                           private val path: String,
                           private val weight: Float,
                           private val task: DownloadTask?) : Callback {

        /**
         * Also called with nulls from onResponse. It posts FAILED with progress 0, which removes
         * only the stateMap entry.
         */
        override fun onFailure(call: Call?, e: IOException?) {
            updateState(liveData, url, DownloadStateEnum.STATE_FAILED, 0)
        }

        override fun onResponse(call: Call, response: Response) {
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            try {
                val body = response.body()
                if (body == null || !response.isSuccessful) {
                    // A missing body or an error status is reported as a failure with progress 0.
                    onFailure(null, null)
                    return
                }
                inputStream = body.byteStream()
                val totalSize = body.contentLength()
                val file = File(path)

                outputStream = FileOutputStream(file)
                var totalReadSize: Long = 0
                val buffer = ByteArray(2048)
                var read: Int = -1
                // Stops at end of stream or once the call is cancelled; also assigns the byte
                // count before the -1 test.
                while (!call.isCanceled() && inputStream.read(buffer).also { read = it } != -1) {
                    outputStream.write(buffer, 0, read)
                    totalReadSize += read
                    // Example: with weight 1.0, 1024 of 4096 bytes gives 25; with weight 0.5 it
                    // gives 12.
                    val progress: Int = ((weight * totalReadSize * 1.0f / totalSize)*100).toInt()
                    if (!call.isCanceled()) {
                        updateState(liveData, url, DownloadStateEnum.STATE_DOWNLOADING, progress)
                    }
                }
                outputStream.flush()
                if (!call.isCanceled()) {
                    // The two-argument remove clears pathMap only if the URL still maps to this
                    // path.
                    if (task == null) {
                        updateState(liveData, url, DownloadStateEnum.STATE_SUCCESS, 100)
                        pathMap.remove(url, path)
                    } else {
                        attachTask(url, task, liveData)
                    }
                } else {
                    // After a cancel the partial file is deleted and no state is posted.
                    File(path).delete()
                }
            } catch (e: Exception) {
                // A cancel during read surfaces here as an exception, so failure is reported only
                // when the call was not cancelled.
                File(path).delete()
                if (!call.isCanceled()) {
                    updateState(liveData, url, DownloadStateEnum.STATE_FAILED, 0)
                    callMap.remove(url)
                }
            } finally {
                // Each stream is closed in its own try, so a failing close does not skip the
                // other.
                try {
                    inputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                try {
                    outputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
