/*
 * Gathers sticker bitmaps for a sticker rain effect and queues sticker materials that are missing
 * for download. prepareStickerRainAsync works on a background executor and picks up to
 * maxRainCount sticker ids from the numerically named entries of a material folder. It decodes
 * their downloaded thumbnails, scaled toward 60 dp, into a shared bitmap list. It then reads a
 * JSON list of albums and sticker ids from preferences and queues what is not yet on disk. A
 * sticker without a material record gets a delayed album load on a Timer, which finds the sticker
 * in the album and hands it to the download manager. All state lives in the companion and is
 * shared across callers under locks on the lists and the class.
 */
package com.renvozo.mtcommunity.widget.shadow

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import app.async.BackgroundExecutor
import app.material.MaterialDataControl
import app.material.MaterialLoader
import com.renvozo.library.application.BaseApplication
import com.renvozo.meitupic.meltenor.core.baseentities.Category
import com.renvozo.meitupic.meltenor.core.baseentities.bean.StickerEntity2
import com.renvozo.meitupic.meltenor.core.baseentities.tables.DownloadEntity
import com.renvozo.meitupic.meltenor.core.baseentities.tables.MaterialEntity
import com.renvozo.meitupic.meltenor.core.downloadservice.DownloadQueue
import com.renvozo.meitupic.meltenor.core.downloadservice.MaterialDownloadManager
import com.renvozo.meitupic.routingannotation.ExportedMethod
import com.renvozo.mtcommunity.common.bean.InitBean
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import json.JsonUtils
import logging.Logger2
import display.DensityUtils
import prefs.PrefsHelper
import utils.NetworkUtils

class StickerRainHelper {
    companion object {
        /**
         * loadStickersFrom stops when rainCount reaches maxRainCount. maxRainCount is reread from
         * preferences on each pass, replacing the initial 3.
         */
        private var rainCount = 0
        private var isActive = false
        private val bitmaps = ArrayList<Bitmap>()
        /**
         * Each child of this folder is expected to be named by a sticker id. The path ends in a
         * separator.
         */
        val materialDir = "${Environment.getExternalStorageDirectory()
            .path}/Android/data/${BaseApplication.getApplication().packageName}/files/material/1012${File.separatorChar}"
        private val confKey = "STICKER_CONF"
        private val spKeyTimes = "SP_KEY_STICKER_CONF_TIMES"
        private val spKeyRainItems = "SP_KEY_STICKER_CONF_RAIN_ITEMS"
        /**
         * The target width for decoded stickers: 60 dp converted to pixels.
         */
        private val rainSizePx = DensityUtils.dpToPx(60f)
        private val defaultMaxRainCount = 6
        private var maxRainCount = 3
        /**
         * loadedIds and bitmaps are appended together under the loadedIds lock and never removed
         * from, so they stay the same length.
         */
        private val loadedIds = ArrayList<Long>()
        /**
         * Holds album loaders while their load is pending. Each loader removes itself on success
         * or on failure.
         */
        private val downloadTasks = ArrayList<MaterialLoader<StickerEntity2>>()
        /**
         * Holds delayed loads that are scheduled but have not yet run. DownloadTimerTask.equals
         * lets scheduleDownload skip an album and sticker pair already waiting.
         */
        private val timerTasks = ArrayList<DownloadTimerTask>()

        /**
         * Does nothing when the array is null or empty, or when there is no network. Album and
         * sticker ids are strings parsed to Long. An unparsable album skips its whole item, while
         * an unparsable sticker id skips only that id. A sticker with no material record gets a
         * delayed album load. A record whose status is neither 1 nor 2 is handed to the download
         * manager again.
         */
        private fun scheduleDownloads(rainItems: Array<InitBean.StickerRainItem>?) {
            rainItems?.let {
                if (rainItems.isEmpty()) {
                    return
                }
                if (!NetworkUtils.isConnected(BaseApplication.getApplication())) {
                    return
                }
                for (rainItem in rainItems) {
                    var albumId = 0L
                    try {
                        albumId = rainItem.album.toLong()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                    for (s in rainItem.ids) {
                        var stickerId = 0L
                        try {
                            stickerId = s.toLong()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            continue
                        }
                        val material: DownloadEntity? = MaterialDataControl.queryMaterialEntity(Category.STICKER, stickerId)
                        if (material == null) {
                            scheduleDownload(albumId, stickerId)
                        } else if (material.downloadStatus != 2 && material.downloadStatus != 1) {
                            MaterialDownloadManager.getInstance().add(material as MaterialEntity)
                        }
                    }
                }
            }
        }

        /**
         * Decodes in two steps: a bounds-only pass reads the width, then a full decode uses
         * densities chosen to scale that width to targetSizePx. Example: width 360, target 180 and
         * dpi 480 give inDensity (360 / 180 * 480) = 960, a scale of 480 / 960 = 0.5, and a 180 px
         * wide bitmap. An unknown width (0 or less) decodes at natural size. Any exception is
         * logged and null is returned, and the stream is always closed.
         */
        private fun decodeScaledBitmap(path: String, inTargetDensity: Int, targetSizePx: Float): Bitmap? {
            var bitmap: Bitmap? = null
            var fis: FileInputStream? = null
            try {
                val opts = BitmapFactory.Options()
                opts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, opts)
                val bitmapScaleSize = opts.outWidth.toFloat()
                fis = FileInputStream(File(path))
                val decodeOpts = BitmapFactory.Options()
                decodeOpts.inJustDecodeBounds = false
                if (bitmapScaleSize > 0) {
                    decodeOpts.inDensity = (bitmapScaleSize / targetSizePx * inTargetDensity).toInt()
                    decodeOpts.inTargetDensity = inTargetDensity
                    decodeOpts.inScaled = true
                }
                bitmap = BitmapFactory.decodeStream(fis, null, decodeOpts)
            } catch (e: Exception) {
                Logger2.logException(e)
            } finally {
                fis?.let {
                    try {
                        it.close()
                    } catch (e: IOException) {
                    }
                }
            }
            return bitmap
        }

        // Loads the sticker's album after a delay so the sticker can be downloaded from it.
        @Synchronized
        private fun scheduleDownload(albumId: Long, stickerId: Long) {
            // loadStickersFrom calls loadStickers with album 0, so stickers found only in the
            // local folder are never scheduled here.
            if (albumId == 0L) {
                return
            }
            // The check and the add share the timerTasks lock, so a pair is queued only once while
            // it waits. The task removes itself when it runs, after which the pair can be queued
            // again.
            val task = DownloadTimerTask(albumId, stickerId)
            synchronized(timerTasks) {
                if (timerTasks.contains(task)) {
                    return
                }
                timerTasks.add(task)
            }
            // A new Timer is created for each task, and the album load starts 3000 ms later.
            val timer = Timer("StickerDownloadTimer")
            timer.schedule(task, 3000)
        }

        /**
         * isActive is only ever set to true, so once enabled the rain stays enabled.
         */
        private fun enableRain() {
            if (isActive) {
                return
            }
            isActive = true
        }

        private fun isRainEnabled(): Boolean {
            return isActive
        }

        /**
         * For each id not yet loaded, the method works in three cases. With no material record, it
         * schedules a delayed album load, which is skipped for album 0. If the material is not
         * downloaded (status other than 2), it is enqueued only when networkDownload is true, the
         * device is online and the status is not 1. If it is downloaded, its thumbnail is decoded,
         * and the id is recorded only when decoding succeeds, so a failed decode is retried on a
         * later pass.
         */
        private fun loadStickers(albumId: Long, stickerIds: ArrayList<Long>, networkDownload: Boolean) {
            val displayMetrics = BaseApplication.getApplication().resources.displayMetrics
            val dpi = displayMetrics.densityDpi
            for (id in stickerIds) {
                if (synchronized(loadedIds) { loadedIds.contains(id) }) {
                    continue
                }
                val material = MaterialDataControl.queryMaterialEntity(Category.STICKER, id)
                if (material == null) {
                    scheduleDownload(albumId, id)
                    continue
                }

                if (material.downloadStatus != 2) {
                    if (NetworkUtils.isConnected(BaseApplication.getApplication()) && (networkDownload) && material.downloadStatus != 1) {
                        MaterialDownloadManager.getInstance().add(material)
                    }
                    continue
                }

                val filePath = material.thumbnailPath
                val bitmap = decodeScaledBitmap(filePath, dpi, rainSizePx.toFloat())
                bitmap?.let {
                    synchronized(loadedIds) {
                        loadedIds.add(id)
                        bitmaps.add(it)
                    }
                }
            }
        }

        @ExportedMethod
        fun prepareStickerRainAsync() {
            BackgroundExecutor.execute(Runnable { prepareSync() })
        }

        /**
         * A null or empty string gives null. Otherwise Gson parses a JSON array, and malformed
         * JSON makes Gson throw, which is not caught here.
         */
        private fun parseRainItems(targetJsonString: String?): Array<InitBean.StickerRainItem>? {
            return targetJsonString?.let {
                if (it.isEmpty()) {
                    null
                } else {
                    JsonUtils.getGson().fromJson(targetJsonString, Array<InitBean.StickerRainItem>::class.java)
                }
            }
        }

        private fun prepareSync() {
            loadStickersFrom(materialDir)
        }

        private fun loadStickersFrom(dir: String?) {
            enableRain()
            synchronized(StickerRainHelper::class.java) {
                maxRainCount = PrefsHelper.getInt(confKey, spKeyTimes)
            }
            // Returns early when the rain count has reached the limit or the folder path is null
            // or empty.
            if (rainCount >= maxRainCount
                || !isRainEnabled()
                || dir == null || dir.isEmpty()) {
                return
            }
            val targetDir = File(dir)
            if (!targetDir.isDirectory) {
                return
            }
            // With fewer entries than the limit, every numeric name is taken. Otherwise entries
            // are drawn at random without replacement until the limit of distinct ids is reached
            // or none are left. Example: a limit of 3 with draws of "5", "abc", "5", "7" and "9"
            // yields 5, 7, 9; "abc" is skipped and the repeated 5 ignored.
            val children = targetDir.listFiles()
            val localStickers = ArrayList<Long>(maxRainCount)
            if (children.size < maxRainCount) {
                for (child in children) {
                    val targetId = try {
                        child.name.toLong()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                    localStickers.add(targetId)
                }
            } else {
                val r = Random()
                val childrenList = ArrayList<File>(children.asList())
                var childrenLeftSize = childrenList.size
                while (localStickers.size < maxRainCount && childrenLeftSize > 0) {
                    val stickerFile = childrenList.removeAt(r.nextInt(childrenLeftSize))
                    childrenLeftSize -= 1
                    val targetId = try {
                        stickerFile.name.toLong()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                    if (!localStickers.contains(targetId)) {
                        localStickers.add(targetId)
                    }
                }
            }

            // The local pass uses album 0 and no network download, so it only decodes what is
            // already on disk.
            loadStickers(0L, localStickers, false)
            var rainItems: Array<InitBean.StickerRainItem>? = null
            // After the possibly slow local pass, the limit is reread and checked again under the
            // class lock before the preference JSON is parsed. Downloads are scheduled outside the
            // lock.
            synchronized(StickerRainHelper::class.java) {
                maxRainCount = PrefsHelper.getInt(confKey, spKeyTimes)
                if (!isRainEnabled()
                    || rainCount >= maxRainCount
                ) {
                    return
                }
                rainItems = parseRainItems(PrefsHelper.getString(confKey, spKeyRainItems, ""))
            }
            scheduleDownloads(rainItems)
        }
    }

    /**
     * Removes itself from timerTasks first, so the same pair can be scheduled again while the
     * album loads. The loader stays in downloadTasks until either callback fires. On success, the
     * sticker's material is looked up in the album and added to the download manager, and a
     * missing entry is only logged.
     */
    private class DownloadTimerTask(val albumId: Long, val stickerId: Long) : TimerTask() {
        override fun run() {
            synchronized(timerTasks) {
                timerTasks.remove(this)
            }
            val loader = object : MaterialLoader<StickerEntity2>() {
                override fun onDataLoaded(data: StickerEntity2) {
                    synchronized(downloadTasks) { downloadTasks.remove(this) }
                    val materialEntity = data.getMaterialEntity(stickerId, true)
                    if (materialEntity != null) {
                        Logger2.debug("StickerRain", "====== download a $albumId, s $stickerId")
                        MaterialDownloadManager.getInstance().add(materialEntity)
                    } else {
                        Logger2.error("StickerRain", "====== unable to download a $albumId, s $stickerId")
                    }
                }

                override fun onDataFailed(code: Int) {
                    synchronized(downloadTasks) { downloadTasks.remove(this) }
                }
            }
            synchronized(downloadTasks) {
                downloadTasks.add(loader)
            }
            loader.loadWithId(albumId)
        }

        /**
         * Two tasks are equal when their album and sticker ids match, which is what
         * timerTasks.contains relies on.
         */
        override fun equals(other: Any?): Boolean {
            if (other is DownloadTimerTask) {
                if (other.albumId == albumId && other.stickerId == stickerId) {
                    return true
                }
            }
            return false
        }
    }
}
