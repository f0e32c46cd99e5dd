/*
 * Runs a started background service that uploads album and community feeds. Intents built by the
 * companion's helpers reach onStartCommand, which refreshes credentials, sets up the puff client
 * and then acts on the requested action. Images are sized, compressed into the upload directory
 * and sent as puff tasks. Videos first get a cover, which is reused, copied or generated, then a
 * duration, then compression that fills the first half of progress and an upload that fills the
 * second. Companion maps keyed by upload path, together with UploadFeedProgressEvent's per-path
 * state, let several feeds share one file's upload; results go out as EventBus events, and the
 * service stops when nothing is left uploading.
 */
package com.renvozo.community.album.base.upload

import android.annotation.SuppressLint
import android.app.Application
import android.app.Service
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.IBinder
import androidx.collection.ArrayMap
import com.renvozo.community.album.base.R
import com.renvozo.community.album.base.extension.ContextExtension
import com.renvozo.community.album.base.upload.bean.AbsUploadFeed
import com.renvozo.community.album.base.upload.bean.UploadBean
import com.renvozo.community.album.base.upload.event.UploadFeedFailEvent
import com.renvozo.community.album.base.upload.event.UploadFeedProgressEvent
import com.renvozo.community.album.base.upload.event.UploadFeedResult
import com.renvozo.community.album.base.upload.event.UploadFeedSuccessEvent
import com.renvozo.community.album.base.util.AlbumLogger
import com.renvozo.community.album.base.util.ImageUtils
import org.greenrobot.eventbus.EventBus
import videoedit.core.MainThreadUtils
import util.FileUtils as Md5Util2
import com.renvozo.community.album.base.util.NetworkUtil
import com.renvozo.community.album.base.util.StoragePathUtil
import apm.ApmInfo
import com.renvozo.puff.PuffBean
import com.renvozo.puff.PuffConfig
import com.renvozo.puff.PuffFileType
import java.io.File
import java.util.concurrent.Executors

/**
 * Nothing binds to this service; all work arrives as startService intents and runs on the main
 * thread, the single executor thread or puff callback threads.
 */
class UploadFeedService : Service() {

    /**
     * Created once, in initUploaders, on the first command; startUpload relies on it, so
     * initUploaders must run before any upload is queued.
     */
    private lateinit var puff: com.renvozo.puff.meitu.TokenPuffClient

    private lateinit var apm: ApmInfo

    /**
     * Only ever set to true, so the community photo and video types are registered at most once
     * per service instance, using the token current at that moment.
     */
    private var communityTypesRegistered = false

    /**
     * Same one-time guard as above, for the album photo and video types.
     */
    private var typesRegistered = false

    /**
     * Switches log output, puff preview and APM test settings; it changes only on commands that
     * carry a token or arrive before any token is stored.
     */
    private var testMode = false

    /**
     * lateinit; onStartCommand fills it on the first command even when that command has no token
     * extra, in which case it becomes an empty string.
     */
    private lateinit var accessToken: String

    private var userId: String? = null

    private val photoType: PuffFileType = PuffFileType.PHOTO

    private val videoType: PuffFileType = PuffFileType.VIDEO

    /**
     * The album types use their own keys with jpg and mp4 suffixes; startUpload chooses among
     * these four types by the community flag and by whether the media is a video.
     */
    private val albumPhotoType: PuffFileType = PuffFileType("album-photo", "jpg")

    private val albumVideoType: PuffFileType = PuffFileType("album-video", "mp4")

    /**
     * A single thread, so image and video preparation jobs run one at a time in the order they
     * were submitted; onDestroy shuts it down.
     */
    @SuppressLint("ThreadNameRequired ", "WildThread")
    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "UploadFeedService-Async-Task") }

    /**
     * Called for each feed whose media all have URLs, either from the success path or directly
     * when a feed needs no upload.
     */
    private fun postFeedEvent(feed: AbsUploadFeed) {
        EventBus.getDefault().post(UploadFeedSuccessEvent(feed))
    }

    /**
     * Synchronized because it is reached from puff callbacks, the executor thread and the main
     * thread. Each feed that uses the failed path gets a toast and a fail event. It gets a
     * UploadFeedResult only the first time it is marked failed, and is then removed from progress
     * tracking.
     */
    @Synchronized
    private fun onUploadMediaFail(media: UploadBean, msgId: Int) {
        // The message is resolved before the null check, so the log line carries it even when no
        // upload path has been derived yet.
        val errorMsg = baseContext.getString(msgId)
        AlbumLogger.logErrorWithCallers(testMode, "upload:finish") { "上传失败($errorMsg, ${media.uploadPath})" }
        val uploadPath = media.uploadPath ?: return
        // Once the entry is removed, safeCancel no longer finds a call for this path and would
        // park a later cancel in pendingCancels instead.
        runningCalls.remove(uploadPath)
        UploadFeedProgressEvent.getFailedFeedsByPath(uploadPath).forEach { feed ->
            notifyFeedFailed(feed, errorMsg)
            // The isFail flag limits UploadFeedResult to one event per feed, even when several of
            // its media fail.
            if (!feed.isFail) {
                feed.isFail = true
                // 没上传完成的Feed移除后，也需要通知业务方上传失败
                EventBus.getDefault().post(UploadFeedResult(feed, errorMsg))
            }
            UploadFeedProgressEvent.removeFeed(feed)
        }
        // Checked after the feeds are removed, so a failure that leaves nothing in progress stops
        // the service.
        stopServiceIfIdle()
    }

    /**
     * Posts whatever event setProgress returns for the path; unlike the success and failure paths,
     * this method is not synchronized.
     */
    private fun onUploadMediaProgressUpdate(uploadPath: String, progress: Float) {
        AlbumLogger.logVerbose(testMode, "upload:update") { "上传进度更新($uploadPath, $progress)" }
        EventBus.getDefault().post(UploadFeedProgressEvent.setProgress(uploadPath, progress))
    }

    /**
     * Records the URL for the path, posts UploadFeedProgressEvent itself so subscribers can read
     * overall progress, and then posts a success event for each feed that setUploadUrl reports as
     * complete.
     */
    @Synchronized
    private fun onUploadMediaSuccess(media: UploadBean, url: String) {
        runningCalls.remove(media.uploadPath)
        // Callers must set uploadPath before reporting success; the !! throws when it is null.
        val uploadPath = media.uploadPath!!
        val feedList = UploadFeedProgressEvent.setUploadUrl(uploadPath, url)
        EventBus.getDefault().post(UploadFeedProgressEvent)
        feedList.forEach { feed -> postFeedEvent(feed) }
        // 没有Feed再使用此文件时，删除上传目录中的临时文件
        val uploadPath2 = media.uploadPath!!
        // The temporary compressed copy is deleted only when no tracked feed still uses the path
        // and the media is not an original.
        if (UploadFeedProgressEvent.getFeedsByPath(uploadPath2).isEmpty() && !media.isOriginal) {
            val path = media.uploadPath!!
            // The trailing slash keeps a sibling directory with the same prefix from matching; for
            // example, an upload dir of /x/up matches /x/up/a.jpg but not /x/upload/a.jpg.
            if (path.startsWith("${StoragePathUtil.getUploadDir(baseContext)}/")) {
                val file = File(media.uploadPath!!)
                if (file.exists()) {
                    file.delete()
                }
            }
        }
        stopServiceIfIdle()
    }

    /**
     * Continues a video upload once its cover file exists. It fills the video and cover sizes from
     * the cover's bounds, which are cached per cover path, and derives the video upload path. It
     * then takes the duration from the cache or from the video processor before
     * onVideoDurationRead starts both uploads.
     */
    @Synchronized
    private fun onVideoCoverGenerate(
        video: UploadBean,
        cover: UploadBean,
        mediaCover: MutableList<UploadBean>?,
        isCommunity: Boolean
    ) {
        AlbumLogger.logDebug(testMode, "upload:start") { "视频封面生成成功(${cover.uploadPath})" }
        // When the feed's media list was passed in and holds only the video, the cover is appended
        // as its second entry.
        if (mediaCover != null && mediaCover.size == 1) {
            mediaCover.add(cover)
        }

        // Bounds are read once per cover path; a null result or a zero dimension fails the video,
        // not the cover.
        if (!imageSizes.containsKey(cover.uploadPath)) {
            val options = ImageUtils.readImageBounds(baseContext.contentResolver, cover.localPath!!)
            if (options == null) {
                onUploadMediaFail(video, R.string.private_album_read_file_error)
                return
            }
            if (options!!.outWidth == 0 || options!!.outHeight == 0) {
                onUploadMediaFail(video, R.string.private_album_read_file_error)
                return
            } else {
                video.width = options!!.outWidth
                video.height = options!!.outHeight
                cover.width = options!!.outWidth
                cover.height = options!!.outHeight
                imageSizes[cover.uploadPath!!] = intArrayOf(options!!.outWidth, options!!.outHeight)
                AlbumLogger.logDebug(testMode, "upload:start") {
                    "视频封面高宽读取成功(${cover.uploadPath}, width=[" +
                        options!!.outWidth + "] height=[" + options!!.outHeight + "])"
                }
            }
        } else {
            // Cache hit: the array is [width, height] as stored for this cover path.
            val size = imageSizes[cover.uploadPath]
            video.width = size!![0]
            video.height = size!![1]
            cover.width = size!![0]
            cover.height = size!![1]
            AlbumLogger.logDebug(testMode, "upload:start") {
                "视频高宽已命中缓存(${cover.uploadPath}, width=[" +
                    size!![0] + "] height=[" + size!![1] + "])"
            }
        }

        // Assigned here so that the duration lookup, the compression step and later progress
        // events all use the same upload path.
        video.uploadPath = getVideoUploadPath(baseContext, video.localPath!!)

        // Durations are cached by local path, so uploading the same file again skips the processor
        // call.
        if (videoDurations.containsKey(video.localPath)) {
            video.duration = videoDurations[video.localPath]!!
            onVideoDurationRead(video, cover, isCommunity)
        } else {
            // DurationCallback stores the duration and re-enters onVideoDurationRead; its onStart
            // reports a read failure for the video instead.
            getVideoProcessor(isCommunity)
                .startUpload(video.localPath!!, DurationCallback(video, this, cover, isCommunity))
        }
    }

    /**
     * Starts the cover upload and the video compression and upload, unless that path is already
     * tracked and not failed; isUploading reports success at once when a URL is already recorded.
     */
    private fun onVideoDurationRead(
        video: UploadBean,
        cover: UploadBean,
        isCommunity: Boolean
    ) {
        if (!isUploading(cover, false)) {
            // Setting progress to 0 makes the path count as tracked, which is what
            // isUploadPathReady checks when a duplicate request arrives.
            EventBus.getDefault().post(UploadFeedProgressEvent.setProgress(cover.uploadPath!!, 0F))
            startUpload(cover, isCommunity, false)
            AlbumLogger.logDebug(testMode, "upload:start") { "视频上传：开始上传封面(${cover.uploadPath})" }
        }

        if (!isUploading(video, true)) {
            EventBus.getDefault().post(UploadFeedProgressEvent.setProgress(video.uploadPath!!, 0F))
            // Runs on the calling thread; processing blocks until compression ends, and only then
            // is the upload task created.
            compressVideoAndUpload(video, isCommunity)
            AlbumLogger.logDebug(testMode, "upload:start") { "视频上传：开始上传视频(${video.uploadPath})" }
        }
    }

    /**
     * 只有没有Feed在使用此媒资时才取消上传
     */
    @Synchronized
    private fun safeCancel(uploadPath: String) {
        // A path still used by any tracked feed keeps uploading. With no running call yet, for
        // example while a video is still compressing, the path is parked in pendingCancels, and
        // startUpload drops it when it would otherwise create the task.
        if (UploadFeedProgressEvent.getFeedsByPath(uploadPath).isEmpty()) {
            val call = runningCalls.remove(uploadPath)
            if (call == null) {
                pendingCancels.add(uploadPath)
            } else {
                call.cancel()
            }
            AlbumLogger.logDebug(testMode, "upload") { "取消上传：call = [" + call + "], uploadPath = [" + uploadPath + "]" }
        } else {
            AlbumLogger.logDebug(testMode, "upload") { "取消上传：取消失败，还有包含此media且正在上传的Feed，uploadPath = [" + uploadPath + "]" }
        }
    }

    /**
     * Builds and executes one puff task for the media's upload path. A pending cancel for the path
     * is consumed here and the task never starts; with no network the media fails at once.
     * Progress is scaled so that a video's upload fills 0.5 to 1 after compression has filled 0 to
     * 0.5.
     */
    @Synchronized
    private fun startUpload(media: UploadBean, isCommunity: Boolean, video: Boolean) {
        if (media.uploadPath != null && pendingCancels.contains(media.uploadPath)) {
            pendingCancels.remove(media.uploadPath)
            AlbumLogger.logDebug(testMode, "upload") {
                "取消上传：准备call之后取消成功，uploadPath = [${media.uploadPath}]"
            }
            return
        }

        val context = baseContext.applicationContext

        if (!NetworkUtil.isNetworkConnected(context)) {
            onUploadMediaFail(media, R.string.private_album_net_error)
            return
        }
        // For example, isCommunity=false with video=true selects albumVideoType.
        val type = if (isCommunity && video) {
            videoType
        } else if (isCommunity && !video) {
            photoType
        } else if (!isCommunity && video) {
            albumVideoType
        } else {
            albumPhotoType
        }
        val call = puff.createTask(
            puff.createBean("xiuxiu", media.uploadPath, type, userId, accessToken)
        )
        AlbumLogger.logDebug(testMode, "upload") {
            "上传：准备call，" +
                " uid=[" + userId + "]"
        }
        call.execute(object : com.renvozo.puff.PuffModels.UploadCallback {
            // Starts at the value onStart reports, so an equal first percent is not sent again.
            private var progress = if (video) 0.5F else 0F

            override fun onComplete(response: com.renvozo.puff.PuffModels.UploadResult, statics: device.puff.PuffStatistics) {
                if (response.isSuccess) {
                    onUploadMediaSuccess(media, response.response.toString())
                    AlbumLogger.logInfo(testMode, "upload:finish") {
                        "上传成功(${media.uploadPath} -> ${response.response})"
                    }
                } else {
                    // Network errors and status -20005 each get their own message; every other
                    // failure uses the generic publish-failure text.
                    if (com.renvozo.puff.error.PuffErrors.isNetworkError(response.statusCode)) {
                        onUploadMediaFail(media, R.string.private_album_net_error)
                    } else if (response.statusCode == -20005) {
                        onUploadMediaFail(media, R.string.private_album_max_size_limit)
                    } else {
                        onUploadMediaFail(media, R.string.private_album_publish_failure)
                    }
                    AlbumLogger.logErrorWithCallers(testMode, "upload:finish") {
                        "上传失败($response, ${media.uploadPath})"
                    }
                }
            }

            override fun onProgress(key: String, bytes: Long, percent: Double) {
                // Worked value: percent 40 gives 40/200+0.5 = 0.7 for a video and 40/100 = 0.4 for
                // an image.
                val progress = if (video) {
                    (percent / 200).toFloat() + 0.5F
                } else {
                    (percent / 100).toFloat()
                }
                // Only changed values are forwarded, which keeps repeated callbacks from flooding
                // EventBus.
                if (this.progress != progress) {
                    this.progress = progress
                    onUploadMediaProgressUpdate(media.uploadPath!!, progress)
                }
            }

            override fun onStart(puffBean: PuffBean) {
                onUploadMediaProgressUpdate(puffBean.getFilePath(), if (video) 0.5F else 0F)
            }
        })
        // Keyed by upload path; safeCancel and the success and failure handlers remove the entry.
        runningCalls[media.uploadPath!!] = call
    }

    /**
     * Clears any earlier failure flag, so a retried feed can fail and report again.
     */
    private fun startUploadFeed(feed: AbsUploadFeed) {
        feed.isFail = false
        if (feed.isVideo) {
            uploadVideoFeed(feed)
        } else {
            uploadImageFeed(feed)
        }
    }

    /**
     * Keeps only the media that lack a URL or a size. Sizes come from the cache, and URLs come
     * from UploadFeedProgressEvent by upload path, which is derived from the local file when the
     * media has none. If no media is left, the feed is reported done at once; otherwise the feed
     * is registered and the remaining media are prepared on the executor.
     */
    private fun uploadImageFeed(feed: AbsUploadFeed) {
        val needUploadList = ArrayList<UploadBean>()
        feed.uploadMedias.forEach { media ->
            val uploadPath = media.uploadPath ?: getImageUploadPath(baseContext, media.localPath!!, media.isCommunity)
            val size = imageSizes[uploadPath]
            if (size != null) {
                media.width = size[0]
                media.height = size[1]
            }

            media.uploadUrlData = if (media.uploadUrlData.isNullOrEmpty()) {
                val path = media.uploadPath ?: getImageUploadPath(baseContext, media.localPath!!, media.isCommunity)
                UploadFeedProgressEvent.getUploadUrl(path)
            } else {
                media.uploadUrlData
            }

            // A zero width or height also counts as not uploaded, because the feed needs
            // dimensions together with each URL.
            if (media.uploadUrlData.isNullOrEmpty() || media.height == 0 || media.width == 0) {
                needUploadList.add(media)
            }
        }
        if (needUploadList.isEmpty()) {
            postFeedEvent(feed)
            stopServiceIfIdle()
        } else {
            // The feed is registered before the job is submitted, so the per-path lookups in the
            // success and failure handlers can find it.
            UploadFeedProgressEvent.updateFeed(feed)
            executor.submit { startUploadImagesImpl(needUploadList, feed.isCommunity) }
        }
    }

    /**
     * Paths starting with http are skipped; the rest become beans that all share the given
     * original flag.
     */
    private fun startImagesUpload(paths: List<String>, original: Boolean, isCommunity: Boolean) {
        executor.submit {
            val list = paths.asSequence()
                .filter { path -> !path.startsWith("http") }
                .toList()
            val mediaList = ArrayList<UploadBean>(list.size)

            list.forEach {
                mediaList.add(UploadBean(isCommunity, it, isOriginal = original))
            }

            startUploadImagesImpl(mediaList, isCommunity)
        }
    }

    /**
     * Runs on the executor. For each media it sets the upload path: the local file for originals,
     * otherwise a hashed file in the upload dir. It reuses an upload already tracked for that
     * path; otherwise it reads bounds, compresses non-originals, caches the size and starts the
     * task. A read or compression failure returns early and skips the remaining media.
     */
    private fun startUploadImagesImpl(
        mediaList: List<UploadBean>,
        isCommunity: Boolean
    ) {
        val size = mediaList.size
        for (index in 0 until size) {
            val media = mediaList[index]
            val path = media.localPath!!
            // Remote media are expected to carry their URL in uploadUrlData and are reported as
            // succeeded without an upload.
            if (path.startsWith("http")) {
                onUploadMediaSuccess(media, media.uploadUrlData!!)
            } else {
                media.uploadPath = if (media.isOriginal) {
                    media.localPath
                } else {
                    getImageUploadPath(baseContext, path, media.isCommunity)
                }

                // 如果该图片已在上传且没有失败，那么直接使用上次上传结果
                if (UploadFeedProgressEvent.hasProgress(media.uploadPath!!) &&
                    !UploadFeedProgressEvent.isFailed(media.uploadPath!!)
                ) {
                    val knownSize = imageSizes[media.uploadPath]
                    if (knownSize != null) {
                        media.width = knownSize[0]
                        media.height = knownSize[1]
                    }
                    val url = UploadFeedProgressEvent.getUploadUrl(media.uploadPath!!)
                    if (!url.isNullOrEmpty()) {
                        onUploadMediaSuccess(media, url)
                        AlbumLogger.logInfo(testMode, "upload:start") {
                            "图片上传[$index]：已经上传成功了(${media.uploadPath})"
                        }
                    } else {
                        AlbumLogger.logVerbose(testMode, "upload:start") {
                            "图片上传[$index]：已经在上传了(${media.uploadPath})"
                        }
                    }
                } else {
                    // Progress 0 marks the path as in progress before the slower bounds read and
                    // compression.
                    EventBus.getDefault().post(UploadFeedProgressEvent.setProgress(media.uploadPath!!, 0F))
                    val readImageBounds = ImageUtils.readImageBounds(baseContext.contentResolver, path)
                    if (readImageBounds == null || readImageBounds.outWidth == 0 || readImageBounds.outHeight == 0) {
                        onUploadMediaFail(media, R.string.private_album_read_file_error)
                        return
                    } else {
                        // Originals upload as they are, with their read size; other images are
                        // compressed into uploadPath by applyImageSize, bounded by the size just
                        // read.
                        val readSuccess = if (media.isOriginal) {
                            media.height = readImageBounds.outHeight
                            media.width = readImageBounds.outWidth
                            true
                        } else {
                            applyImageSize(baseContext.contentResolver, media, readImageBounds.outWidth, readImageBounds.outHeight)
                        }
                        if (readSuccess) {
                            // Cached under the upload path, so a later feed with the same image
                            // can skip reading it.
                            imageSizes[media.uploadPath!!] = intArrayOf(media.width, media.height)
                            startUpload(media, isCommunity, false)
                            AlbumLogger.logDebug(testMode, "upload:start") {
                                "图片上传[$index]：开始上传(${media.uploadPath})"
                            }
                        } else {
                            onUploadMediaFail(media, R.string.private_album_read_file_error)
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Index 0 of the feed's media is the video and index 1, when present, is the cover. The
     * completion check is the same as for images. For an album feed whose video has no upload path
     * yet, an upload already tracked under the derived path is adopted before the work is queued.
     */
    private fun uploadVideoFeed(feed: AbsUploadFeed) {
        val needUploadList = ArrayList<UploadBean>()
        feed.uploadMedias.forEach { media ->
            if (media.uploadUrlData.isNullOrEmpty() || media.height == 0 || media.width == 0) {
                needUploadList.add(media)
            }
        }

        if (needUploadList.isEmpty()) {
            postFeedEvent(feed)
            stopServiceIfIdle()
        } else {
            if (!feed.isCommunity) {
                //没有uploadPath的为刚发布feed，有uploadPath的为已经在上传的feed
                if (feed.uploadMedias[0].uploadPath.isNullOrEmpty()) {
                    //如果上传被取消了，有uploadPath的，被重新发布了，没有uploadPath的
                    val videoUploadPath = getVideoUploadPath(this, feed.uploadMedias[0].localPath!!)
                    //如果这个uploadPath没有被取消上传
                    if (UploadFeedProgressEvent.hasProgress(videoUploadPath)) {
                        //补充uploadPath
                        feed.uploadMedias[0].uploadPath = videoUploadPath
                        // Only when the feed has no cover entry; the cover path is derived with no
                        // user cover, so it matches a cover generated from the video.
                        if (feed.uploadMedias.size == 1) {
                            //只有视频没有封面时，若封面文件已生成则补上封面
                            val coverPath = getVideoCoverUploadPath(this, feed.uploadMedias[0].localPath!!, null)
                            if (File(coverPath).exists()) {
                                feed.uploadMedias.add(UploadBean(feed.isCommunity, coverPath, coverPath))
                            }
                        }
                    }
                }
            }
            UploadFeedProgressEvent.updateFeed(feed)
            // The feed's own list is passed, so onVideoCoverGenerate can append a generated cover
            // to it.
            executor.submit {
                uploadMediaWithCover(
                    feed.uploadMedias[0],
                    if (feed.uploadMedias.size > 1) {
                        feed.uploadMedias[1]
                    } else {
                        null
                    },
                    feed.uploadMedias,
                    feed.isCommunity
                )
            }
        }
    }

    /**
     * Video-only entry point. A remote video path is ignored, and since no media list is passed,
     * no cover is appended anywhere.
     */
    private fun startUploadVideo(videoPath: String, coverPath: String?, isCommunity: Boolean) {
        if (videoPath.startsWith("http")) {
            return
        }
        executor.submit {
            uploadMediaWithCover(
                UploadBean(isCommunity, videoPath),
                if (coverPath == null) {
                    null
                } else {
                    UploadBean(isCommunity, coverPath)
                },
                null,
                isCommunity
            )
        }
    }

    /**
     * Picks the cover source for a video and then hands off to onVideoCoverGenerate. When video
     * and cover are both remote, both succeed at once; a cover file that no longer exists is
     * dropped and the call retried without it. An already tracked derived cover path is reused, a
     * missing cover is generated from the video, and a user cover is copied to the derived path.
     */
    private fun uploadMediaWithCover(
        media: UploadBean,
        cover: UploadBean?,
        mediaCover: MutableList<UploadBean>?,
        isCommunity: Boolean
    ) {
        val path = media.localPath!!

        //如果是url
        if (path.startsWith("http")) {
            val coverPath = cover?.localPath
            //如果有封面，且封面也是url
            if (cover != null && coverPath != null && coverPath.startsWith("http")) {
                // 没经过上面的上传流程，这里需要手动补 uploadPath 而不能做空判断，因为有可能中途被取消，uploadPath 不能为 null
                media.uploadPath = media.localPath
                cover.uploadPath = cover.localPath
                onUploadMediaSuccess(media, media.localPath!!)
                onUploadMediaSuccess(cover, cover.localPath!!)
                return
            }
        }

        val coverFilePath = cover?.localPath
        if (!coverFilePath.isNullOrBlank()) {
            val coverFile = File(coverFilePath)
            //封面文件不存在则重置封面再次生成
            if (!coverFile.exists()) {
                // The retry with cover=null takes the generation branch below, and the cover path
                // is derived without a cover timestamp.
                uploadMediaWithCover(media, null, mediaCover, isCommunity)
                return
            }
        }

        val videoFile = File(path)
        if (!videoFile.exists()) {
            onUploadMediaFail(media, R.string.private_album_read_file_error)
        } else {
            // Worked case: for a video already in the upload dir at /up/v.mp4 the cover path is
            // /up/v.mp4.jpg; otherwise it is an md5 name built from the video path and the cover's
            // modification time.
            val cp = getVideoCoverUploadPath(baseContext, path, cover?.localPath)

            // A cover whose upload path already equals the derived one was prepared earlier and is
            // passed on unchanged.
            if (cover?.uploadPath != cp) {
                cover?.uploadPath = cp
                // An unfailed upload already tracked for this path means the existing cover file
                // is reused rather than generated again.
                if (isUploadPathReady(cp)) {
                    onVideoCoverGenerate(
                        media,
                        UploadBean(isCommunity, cp, cp),
                        mediaCover,
                        isCommunity
                    )
                } else if (cover == null) {
                    // 没有用户自带封面图：从视频生成封面
                    val processor = getVideoProcessor(isCommunity)
                    // On success the frame is saved to the derived path before the flow continues;
                    // on failure the video fails with a read error.
                    processor.uploadBitmap(path, object : BitmapUploadCallback {
                        override fun onFail() {
                            onUploadMediaFail(media, R.string.private_album_read_file_error)
                        }

                        override fun onSuccess(bitmap: Bitmap) {
                            ImageUtils.saveBitmap(bitmap, cp)
                            onVideoCoverGenerate(
                                media,
                                UploadBean(isCommunity, cp, cp),
                                mediaCover,
                                isCommunity
                            )
                        }
                    })
                } else {
                    // 带用户自带封面图
                    app.file.FileUtils.copyFile(cover.localPath, cover.uploadPath)
                    onVideoCoverGenerate(media, cover, mediaCover, isCommunity)
                }
            } else {
                // 带用户自带封面图（已有封面）
                onVideoCoverGenerate(media, cover, mediaCover, isCommunity)
            }
        }
    }

    /**
     * Returning null refuses binding, so clients reach the service only through startService
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * shutdown lets jobs already queued finish but rejects new submissions.
     */
    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }

    @Synchronized
    private fun stopServiceIfIdle() {
        // Stops only when UploadFeedProgressEvent reports no upload in progress.
        if (!UploadFeedProgressEvent.hasUploading()) {
            stopSelf()
        }
    }

    /**
     * Originals are cancelled under their local paths and other images under their derived upload
     * paths, matching how startUploadImagesImpl names them.
     */
    private fun cancelImageUploads(list: List<String>, original: Boolean, isCommunity: Boolean) {
        list.forEach {
            safeCancel(
                if (original) {
                    it
                } else {
                    getImageUploadPath(baseContext, it, isCommunity)
                }
            )
        }
    }

    private fun cancelVideoUpload(videoPath: String, coverPath: String?) {
        // The video's upload path depends only on its local path and modification time, the same
        // way the upload flow derives it.
        safeCancel(getVideoUploadPath(baseContext, videoPath))
        val cp = getVideoCoverUploadPath(baseContext, videoPath, coverPath)
        // The cover is cancelled under its derived upload path, which is where it uploads.
        safeCancel(cp)
    }

    /**
     * Blocking: the processor writes the compressed video to uploadPath and reports progress from
     * 0 to 1, which is halved so compression fills 0 to 0.5. On failure the error is posted to the
     * main thread; on success the upload task starts with video=true.
     */
    private fun compressVideoAndUpload(media: UploadBean, isCommunity: Boolean) {
        val processor = getVideoProcessor(isCommunity)

        val processSuccess = processor.uploadWithProgress(media.localPath!!, media.uploadPath!!, object : ProgressCallback {
            override fun onProgress(progress: Float) {
                // 压缩进度占50%
                onUploadMediaProgressUpdate(media.uploadPath!!, progress / 2)
            }
        })

        if (!processSuccess) {
            // The failure handler still takes the service lock when it runs on the main thread.
            MainThreadUtils.runOnMainThread {
                onUploadMediaFail(media, R.string.private_album_read_file_error)
            }
            return
        }

        startUpload(media, isCommunity, true)
    }

    /**
     * Chosen by the community flag; startFeedUpload must have stored a processor for that mode,
     * because the !! throws on null.
     */
    private fun getVideoProcessor(isCommunity: Boolean): UploadClient {
        return if (isCommunity) {
            communityVideoProcessor
        } else {
            defaultVideoProcessor
        }!!
    }

    /**
     * Lazily creates the puff client and the APM client and registers the two upload types for the
     * requested mode once. It refreshes the APM user and test flag on every command.
     */
    private fun initUploaders(isCommunity: Boolean) {
        // The client keeps the testMode that was in effect when it was first created.
        if (!::puff.isInitialized) {
            puff = com.renvozo.puff.meitu.TokenPuffClient.create(PuffConfig.Builder(baseContext)
                    .setPreview(testMode)
                    .build())
        }
        if (isCommunity) {
            if (!communityTypesRegistered) {
                communityTypesRegistered = true
                puff.uploadCommand("xiuxiu", photoType, accessToken, "jpg")
                puff.uploadCommand("xiuxiu", videoType, accessToken, "mp4")
            }
        } else {
            if (!typesRegistered) {
                typesRegistered = true
                puff.uploadCommand("xiuxiu", albumPhotoType, accessToken, "jpg")
                puff.uploadCommand("xiuxiu", albumVideoType, accessToken, "mp4")
            }
        }

        if (!::apm.isInitialized) {
            val context = baseContext
            apm = ApmInfo.StatisticsClientBuilder(context.applicationContext as Application).build()
        }
        apm.config.uid = userId
        apm.config.isTestEnvironment = testMode

        if (testMode) {
            com.renvozo.library.optimus.apm.File.ApmFileHelper.enableDebug()
        }
    }

    /**
     * Returns true when the path is already tracked and not failed. When a URL is also recorded,
     * it reports success again, which posts feed events once more and may stop the service.
     */
    private fun isUploading(cover: UploadBean, isVideo: Boolean): Boolean {
        if (!isUploadPathReady(cover.uploadPath!!)) {
            return false
        }

        val url = UploadFeedProgressEvent.getUploadUrl(cover.uploadPath!!)
        if (!url.isNullOrEmpty()) {
            onUploadMediaSuccess(cover, url)
            AlbumLogger.logInfo(testMode, "upload:start") { "视频上传：${if (isVideo) "视频" else "封面"}已经上传成功了(${cover.uploadPath})" }
        } else {
            AlbumLogger.logVerbose(testMode, "upload:start") { "视频上传：${if (isVideo) "视频" else "封面"}已经在上传了(${cover.uploadPath})" }
        }
        return true
    }

    /**
     * A failed path counts as not ready, so it can be uploaded again.
     */
    private fun isUploadPathReady(uploadPath: String): Boolean {
        return UploadFeedProgressEvent.hasProgress(uploadPath) && !UploadFeedProgressEvent.isFailed(uploadPath)
    }

    /**
     * Shows a toast and posts a fail event for one feed; onUploadMediaFail calls it for every
     * affected feed.
     */
    private fun notifyFeedFailed(feed: AbsUploadFeed, errorMsg: String) {
        ContextExtension.run { baseContext.showToast(errorMsg) }
        EventBus.getDefault().post(UploadFeedFailEvent(feed, errorMsg))
    }

    /**
     * Refreshes the user, test flag and token only when a token extra is present or no token is
     * stored yet, so cancel and prepare intents keep the previous credentials. START_NOT_STICKY
     * means the system does not restart the service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (intent.hasExtra(EXTRA_ACCOUNT_ACCESS_TOKEN) || !::accessToken.isInitialized) {
            userId = intent.getStringExtra(EXTRA_USER_ID)
            testMode = intent.getBooleanExtra(EXTRA_IS_TEST, false)
            accessToken = intent.getStringExtra(EXTRA_ACCOUNT_ACCESS_TOKEN) ?: ""
        }
        val isCommunity = intent.getBooleanExtra(EXTRA_IS_COMMUNITY, false)
        initUploaders(isCommunity)
        // A missing action reads as 0, which matches no branch, so only the uploader setup runs.
        when (intent.getIntExtra(EXTRA_ACTION, 0)) {
            ACTION_UPLOAD_FEED -> {
                val feed = intent.getParcelableExtra<AbsUploadFeed>(EXTRA_UPLOAD_FEED)
                startUploadFeed(feed!!)
            }
            ACTION_UPLOAD_IMAGES -> {
                startImagesUpload(
                    intent.getStringArrayListExtra(EXTRA_IMAGE_PATHS)!!,
                    intent.getBooleanExtra(EXTRA_IS_ORIGINAL, false),
                    intent.getBooleanExtra(EXTRA_IS_COMMUNITY, false)
                )
            }
            ACTION_UPLOAD_VIDEO -> {
                startUploadVideo(
                    intent.getStringExtra(EXTRA_VIDEO_PATH)!!,
                    intent.getStringExtra(EXTRA_VIDEO_COVER_PATH),
                    intent.getBooleanExtra(EXTRA_IS_COMMUNITY, false)
                )
            }
            ACTION_PREPARE_UPLOAD_FEED -> {
                val feed = intent.getParcelableExtra<AbsUploadFeed>(EXTRA_UPLOAD_FEED)
                prepareUploadFeed(feed!!)
            }
            ACTION_CANCEL_UPLOAD_IMAGES -> {
                cancelImageUploads(
                    intent.getStringArrayListExtra(EXTRA_IMAGE_PATHS)!!,
                    intent.getBooleanExtra(EXTRA_IS_ORIGINAL, false),
                    intent.getBooleanExtra(EXTRA_IS_COMMUNITY, false)
                )
            }
            ACTION_CANCEL_UPLOAD_VIDEO -> {
                cancelVideoUpload(
                    intent.getStringExtra(EXTRA_VIDEO_PATH)!!,
                    intent.getStringExtra(EXTRA_VIDEO_COVER_PATH)
                )
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Removes the feed from tracking first. It then derives each media's upload path the same way
     * the upload flow does and cancels it, so a path used only by this feed is cancelled or parked
     * in pendingCancels.
     */
    fun prepareUploadFeed(uploadFeed: AbsUploadFeed) {
        UploadFeedProgressEvent.removeFeed(uploadFeed)
        uploadFeed.uploadMedias.forEachIndexed { index, uploadBean ->
            if (uploadFeed.isVideo) {
                uploadBean.uploadPath = if (index == 0) {
                    getVideoUploadPath(baseContext, uploadBean.localPath!!)
                } else {
                    getVideoCoverUploadPath(baseContext, uploadFeed.uploadMedias[0].localPath.toString(), uploadBean.localPath)
                }
            } else {
                uploadBean.uploadPath = if (uploadBean.isOriginal) {
                    uploadBean.localPath
                } else {
                    getImageUploadPath(baseContext, uploadBean.localPath!!, uploadBean.isCommunity)
                }
            }
            safeCancel(uploadBean.uploadPath!!)
        }
    }

    /**
     * Receives the processor's duration reply for one video and its cover.
     */
    private class DurationCallback(
        private val video: UploadBean,
        private val service: UploadFeedService,
        private val cover: UploadBean,
        private val isCommunity: Boolean
    ) : UploadStateCallback {
        /**
         * Treated as a failed read of the video.
         */
        override fun onStart() {
            service.onUploadMediaFail(video, R.string.private_album_read_file_error)
        }

        /**
         * Caches the duration by local path and resumes the flow with both uploads.
         */
        override fun onUpdate(duration: Double) {
            video.duration = duration
            videoDurations[video.localPath] = duration
            service.onVideoDurationRead(video, cover, isCommunity)
        }
    }

    /**
     * Companion state is static and outlives each service instance: the maps keyed by path and the
     * processors stored by startFeedUpload.
     */
    companion object {

        private const val EXTRA_IMAGE_PATHS = "EXTRA_IMAGE_PATHS"
        private const val EXTRA_ACCOUNT_ACCESS_TOKEN = "EXTRA_ACCOUNT_ACCESS_TOKEN"
        private const val EXTRA_IS_ORIGINAL = "EXTRA_IS_ORIGINAL"
        private const val EXTRA_USER_ID = "EXTRA_USER_ID"
        private const val EXTRA_IS_COMMUNITY = "EXTRA_IS_COMMUNITY"
        private const val EXTRA_VIDEO_COVER_PATH = "EXTRA_VIDEO_COVER_PATH"
        private const val EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH"
        private const val EXTRA_ACTION = "EXTRA_ACTION"
        private const val EXTRA_UPLOAD_FEED = "EXTRA_UPLOAD_FEED"
        private const val EXTRA_IS_TEST = "EXTRA_IS_TEST"
        private const val ACTION_UPLOAD_FEED = 1
        private const val ACTION_UPLOAD_IMAGES = 2
        private const val ACTION_UPLOAD_VIDEO = 3
        private const val ACTION_PREPARE_UPLOAD_FEED = 4
        private const val ACTION_CANCEL_UPLOAD_IMAGES = 5
        private const val ACTION_CANCEL_UPLOAD_VIDEO = 6

        /**
         * Puff calls by upload path, kept so safeCancel can cancel them.
         */
        private val runningCalls = ArrayMap<String, com.renvozo.puff.PuffModels.UploadCall>()
        /**
         * Paths cancelled before their task existed; startUpload consumes them.
         */
        private val pendingCancels = mutableSetOf<String>()

        /**
         * [width, height] by upload path for images and by cover upload path for videos.
         */
        private val imageSizes = ArrayMap<String, IntArray>()
        /**
         * Video durations keyed by local path.
         */
        private val videoDurations = ArrayMap<String, Double>()

        /**
         * Set by startFeedUpload and null until a feed upload supplies a processor.
         */
        private var defaultVideoProcessor: UploadClient? = null
        private var communityVideoProcessor: UploadClient? = null

        /**
         * Files already in the upload dir are used in place. Others map to a file named by md5 of
         * path, modification time and community flag, so an unchanged image yields the same path.
         * For example, /a.jpg modified at 1000 in album mode hashes "/a.jpg1000false", and its
         * community upload gets a different file.
         */
        private fun getImageUploadPath(context: Context, localPath: String, isCommunity: Boolean): String {
            val uploadDir = StoragePathUtil.getUploadDir(context)
            //如果已经在上传目录里，那么直接上传这文件
            return if (localPath.startsWith(uploadDir)) {
                localPath
            } else {
                StoragePathUtil.getUploadFilePath(context, Md5Util2.md5("$localPath${File(localPath).lastModified()}$isCommunity"))
            }
        }

        /**
         * Built like the image path but without the community flag and with a .mp4 suffix.
         */
        private fun getVideoUploadPath(context: Context, localPath: String): String {
            val uploadDir = StoragePathUtil.getUploadDir(context)
            //如果已经在上传目录里，那么直接上传这文件
            return if (localPath.startsWith(uploadDir)) {
                localPath
            } else {
                StoragePathUtil.getUploadFilePath(context, Md5Util2.md5("$localPath${File(localPath).lastModified()}") + ".mp4")
            }
        }

        /**
         * Outside the upload dir, the name hashes the video path with the user cover's
         * modification time, which is 0 when there is no cover or its file is missing. A generated
         * cover and each version of a user cover therefore get separate files.
         */
        private fun getVideoCoverUploadPath(context: Context, localPath: String, cover: String?): String {
            val uploadDir = StoragePathUtil.getUploadDir(context)
            //如果视频已经在上传目录里，那么封面放在视频文件旁边
            return if (localPath.startsWith(uploadDir)) {
                "$localPath.jpg"
            } else {
                var coverLastModified: Long = 0
                if (!cover.isNullOrBlank()) {
                    val file = File(cover)
                    if (file.exists()) {
                        coverLastModified = file.lastModified()
                    }
                }
                StoragePathUtil.getUploadFilePath(context, Md5Util2.md5("$localPath$coverLastModified") + ".jpg")
            }
        }

        /** At logout the upload service is stopped (CommunityLauncher.stopUploadService). */
        @JvmStatic
        fun startServiceForStop(context: Context) {
            // Calls stopService, which ends the service directly rather than sending it a command.
            context.stopService(Intent(context, UploadFeedService::class.java))
        }

        /**
         * Sends ACTION_PREPARE_UPLOAD_FEED with the feed as a parcelable extra and no token, so
         * the stored credentials stay.
         */
        fun startPrepareFeed(context: Context, uploadFeed: AbsUploadFeed) {
            val intent = Intent(context, UploadFeedService::class.java)
            intent.putExtra(EXTRA_ACTION, ACTION_PREPARE_UPLOAD_FEED)
            intent.putExtra(EXTRA_UPLOAD_FEED, uploadFeed)
            context.startService(intent)
        }

        /**
         * Cancels every upload of the feed: the video and its cover for a video feed, else each
         * image by its local path.
         */
        fun cancelFeed(context: Context, uploadFeed: AbsUploadFeed) {
            val medias = uploadFeed.uploadMedias
            if (uploadFeed.isVideo) {
                // A video feed with no media sends nothing.
                val videoPath = medias.getOrNull(0)?.localPath ?: return
                val intent = Intent(context, UploadFeedService::class.java)
                intent.putExtra(EXTRA_ACTION, ACTION_CANCEL_UPLOAD_VIDEO)
                intent.putExtra(EXTRA_VIDEO_PATH, videoPath)
                intent.putExtra(EXTRA_VIDEO_COVER_PATH, medias.getOrNull(1)?.localPath)
                context.startService(intent)
            } else {
                // Media without a local path are left out, and if any media is original, the whole
                // list is cancelled as originals.
                val paths = ArrayList(medias.mapNotNull { it.localPath })
                startCancelImages(context, paths, medias.any { it.isOriginal }, uploadFeed.isCommunity)
            }
        }

        /**
         * The cancel intent has no token extra, so the service keeps its stored credentials.
         */
        fun startCancelImages(context: Context, imagePaths: ArrayList<String>, original: Boolean, isCommunity: Boolean) {
            val intent = Intent(context, UploadFeedService::class.java)
            intent.putExtra(EXTRA_ACTION, ACTION_CANCEL_UPLOAD_IMAGES)
            intent.putExtra(EXTRA_IMAGE_PATHS, imagePaths)
            intent.putExtra(EXTRA_IS_ORIGINAL, original)
            intent.putExtra(EXTRA_IS_COMMUNITY, isCommunity)
            context.startService(intent)
        }

        fun startVideoUpload(context: Context, videoPath: String, coverPath: String?, isCommunity: Boolean) {
        }

        /**
         * Stores the processor statically by the feed's community flag, where a null processor
         * keeps the earlier one. It registers the listener on the default EventBus once and then
         * sends ACTION_UPLOAD_FEED with credentials and mode.
         */
        fun startFeedUpload(
            context: Context,
            uploadFeed: AbsUploadFeed,
            videoProcessor: UploadClient?,
            accessToken: String,
            uid: String?,
            isTest: Boolean,
            isCommunity: Boolean,
            uploadListener: UploadFeedEventSubscriber
        ) {
            videoProcessor?.let {
                // The slot is chosen by the feed's own flag, not by the isCommunity argument.
                if (uploadFeed.isCommunity) {
                    communityVideoProcessor = videoProcessor
                } else {
                    defaultVideoProcessor = videoProcessor
                }
            }
            // EventBus throws when the same subscriber is registered twice, so registration is
            // checked first.
            if (!EventBus.getDefault()
                    .isRegistered(uploadListener)
            ) {
                EventBus.getDefault().register(uploadListener)
            }
            val intent = Intent(context, UploadFeedService::class.java)
            intent.putExtra(EXTRA_ACTION, ACTION_UPLOAD_FEED)
            intent.putExtra(EXTRA_UPLOAD_FEED, uploadFeed)
            intent.putExtra(EXTRA_ACCOUNT_ACCESS_TOKEN, accessToken)
            intent.putExtra(EXTRA_USER_ID, uid)
            intent.putExtra(EXTRA_IS_TEST, isTest)
            intent.putExtra(EXTRA_IS_COMMUNITY, isCommunity)
            context.startService(intent)
        }

        /**
         * Any Throwable raised while building or sending the intent is logged and not rethrown.
         */
        fun startImagesUpload(context: Context, imagePaths: ArrayList<String>, original: Boolean, accessToken: String, uid: String?, isTest: Boolean, isCommunity: Boolean) {
            try {
                val intent = Intent(context, UploadFeedService::class.java)
                intent.putExtra(EXTRA_ACTION, ACTION_UPLOAD_IMAGES)
                intent.putExtra(EXTRA_IMAGE_PATHS, imagePaths)
                intent.putExtra(EXTRA_ACCOUNT_ACCESS_TOKEN, accessToken)
                intent.putExtra(EXTRA_USER_ID, uid)
                intent.putExtra(EXTRA_IS_ORIGINAL, original)
                intent.putExtra(EXTRA_IS_TEST, isTest)
                intent.putExtra(EXTRA_IS_COMMUNITY, isCommunity)
                context.startService(intent)
            } catch (t: Throwable) {
                AlbumLogger.logThrowable(isTest, "upload", t)
            }
        }

        fun startVideoUploadWithCover(
            context: Context,
            videoPath: String,
            coverPath: String?,
            videoProcessor: UploadClient,
            accessToken: String,
            uid: String?,
            isCommunity: Boolean,
            isTestMode: Boolean
        ) {
        }

        /**
         * Compresses path into outputPath within the given bounds and then reads back the written
         * size. An exception, a failed compression or an unreadable output all yield (0, 0).
         */
        private fun readImageSize(resolver: ContentResolver, path: String, outputPath: String, width: Int, height: Int): Pair<Int, Int> {
            val compressImage = try {
                ImageUtils.compressImage(resolver, path, outputPath, width, height)
            } catch (exception: Exception) {
                exception.printStackTrace()
                false
            }
            return if (compressImage) {
                val w: Int
                val h: Int
                val options = ImageUtils.readImageBounds(resolver, outputPath)
                if (options == null || options!!.outWidth == 0 || options!!.outHeight == 0) {
                    w = 0
                    h = 0
                } else {
                    w = options!!.outWidth
                    h = options!!.outHeight
                }
                Pair(w, h)
            } else {
                Pair(0, 0)
            }
        }

        /**
         * 将图片压缩到uploadPath，并把压缩后的宽高写回media
         */
        private fun applyImageSize(resolver: ContentResolver, media: UploadBean, width: Int, height: Int): Boolean {
            // A zero in either dimension reports failure and leaves the media's size unchanged.
            val (w, h) = readImageSize(resolver, media.localPath!!, media.uploadPath!!, width, height)
            return if (w != 0 && h != 0) {
                media.width = w
                media.height = h
                true
            } else {
                false
            }
        }
    }
}
