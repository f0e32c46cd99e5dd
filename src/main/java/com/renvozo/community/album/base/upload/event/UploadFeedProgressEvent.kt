/*
 * Process-wide registry of feed uploads. It keeps the feeds, the progress of each upload path and
 * the URL data of each finished path, and it turns these into per-feed percentages. Upload code
 * calls setProgress and setUploadUrl as files advance, and readers call getProgressByAlbum or
 * getCommunityProgress. Every method is synchronized on the object, so the three collections
 * change only under one lock.
 */
package com.renvozo.community.album.base.upload.event

import androidx.collection.ArrayMap
import com.renvozo.community.album.base.upload.bean.AbsUploadFeed
import com.renvozo.community.album.base.util.AlbumLogger

object UploadFeedProgressEvent {

    /**
     * Keyed by upload path. -1 marks a failure, and values from 0 up to but not including 1 count
     * as uploading.
     */
    private val progressMap = ArrayMap<String, Float>()

    /**
     * Maps an upload path to its returned URL data; a path present here counts as fully uploaded,
     * whatever its progress says.
     */
    private val urlMap = ArrayMap<String, String>()

    private val feeds = arrayListOf<AbsUploadFeed>()

    @Synchronized
    fun addFailFeed(uploadFeed: AbsUploadFeed) {
        // Only a new feed marks its paths failed; a feed already present leaves progress untouched
        // and is only logged.
        if (!feeds.contains(uploadFeed)) {
            feeds.add(uploadFeed)
            uploadFeed.uploadMedias.forEach {
                val uploadPath = it.uploadPath
                if (uploadPath != null) {
                    progressMap[uploadPath] = -1F
                }
            }
            AlbumLogger.logDebug(false, "upload:progress") {
                "addFailFeed: 添加失败的Feed成功"
            }
        } else {
            AlbumLogger.logError(false, "upload:progress") {
                "addFailFeed: 添加失败的Feed失败，已存在"
            }
        }
    }



    @Synchronized
    fun updateFeed(uploadFeed: AbsUploadFeed) {
        // Replaces an equal feed in place so it keeps its position, or appends the feed when none
        // matches.
        val index = feeds.indexOf(uploadFeed)
        if (index == -1) {
            feeds.add(uploadFeed)
        } else {
            feeds[index] = uploadFeed
        }
    }

    @Synchronized
    fun getFailedFeedsByPath(uploadPath: String): List<AbsUploadFeed> {
        // Marks the path failed only when it already has progress, so querying an unknown path
        // adds no entry.
        if (progressMap[uploadPath] != null) {
            progressMap[uploadPath] = -1F
        }
        return feeds.filter { it.uploadMedias.any { any -> any.uploadPath == uploadPath } }
    }

    @Synchronized
    fun getProgressByAlbum(albumId: Long): List<Pair<AbsUploadFeed, Int>> {
        // The percentage is the mean per-media progress times 100, truncated. With two media at 1
        // and 0.5 it is (1.5 / 2 * 100).toInt() = 75. Media without an upload path add nothing but
        // still count in the divisor. An empty list gives NaN, which toInt turns into 0.
        return feeds.filter { !it.isCommunity && it.albumId == albumId }.map {
            var fileProgress = 0F
            var needBreak = false
            for (media in it.uploadMedias) {
                val uploadPath = media.uploadPath
                if (uploadPath != null) {
                    val progress = if (urlMap[uploadPath] != null) {
                        1F
                    } else {
                        progressMap[uploadPath] ?: 0F
                    }
                    if (progress < 0F) {
                        needBreak = true
                        break
                    } else {
                        fileProgress += progress
                    }
                }
            }
            if (needBreak) {
                Pair(it, -1)
            } else {
                val progress = (fileProgress / it.uploadMedias.size * 100).toInt()
                Pair(it, progress)
            }
        }
    }

    @Synchronized
    fun getCommunityProgress(): List<Pair<AbsUploadFeed, Int>> {
        // Same calculation as getProgressByAlbum, but only over community feeds.
        return feeds.filter { it.isCommunity }.map {
            var fileProgress = 0F
            var needBreak = false
            for (media in it.uploadMedias) {
                val uploadPath = media.uploadPath
                if (uploadPath != null) {
                    val progress = if (urlMap[uploadPath] != null) {
                        1F
                    } else {
                        progressMap[uploadPath] ?: 0F
                    }
                    if (progress < 0F) {
                        needBreak = true
                        break
                    } else {
                        fileProgress += progress
                    }
                }
            }
            if (needBreak) {
                Pair(it, -1)
            } else {
                val progress = (fileProgress / it.uploadMedias.size * 100).toInt()
                Pair(it, progress)
            }
        }
    }

    @Synchronized
    fun getFeedsByPath(uploadPath: String): List<AbsUploadFeed> {
        return feeds.filter { it.uploadMedias.any { any -> any.uploadPath == uploadPath } }
    }

    @Synchronized
    fun getUploadUrl(filePath: String): String? {
        return urlMap[filePath]
    }

    @Synchronized
    fun hasUploading() = progressMap.values.any { it >= 0F && it < 1F }

    @Synchronized
    fun hasProgress(filePath: String): Boolean = progressMap[filePath] != null

    @Synchronized
    fun isFailed(filePath: String): Boolean = progressMap[filePath] == -1F

    @Synchronized
    fun removeFeed(feed: AbsUploadFeed?) {
        feeds.remove(feed)
    }

    @Synchronized
    fun setProgress(filePath: String, uploadProgress: Float) = apply {
        progressMap[filePath] = uploadProgress
    }

    @Synchronized
    fun setUploadUrl(uploadPath: String, uploadUrlData: String): List<AbsUploadFeed> {
        urlMap[uploadPath] = uploadUrlData
        val result = arrayListOf<AbsUploadFeed>()
        feeds.forEach {
            var finish = true
            for (media in it.uploadMedias) {
                if (media.uploadPath == uploadPath) {
                    media.uploadUrlData = uploadUrlData
                }
                // finish only ever goes from true to false, but the loop keeps running so that
                // every matching media still receives the URL.
                if (finish && (media.uploadUrlData.isNullOrEmpty() || media.width == 0 || media.height == 0)) {
                    finish = false
                }
            }
            if (finish) {
                result.add(it)
            }
        }
        return result
    }

}
