/*
 * Maps a photo path to a downscaled JPEG copy kept in the compress-photo directory and creates
 * that copy on demand. getCompressPhotoPath returns null for a missing source, returns the
 * existing target when there is one, and otherwise, if asked, runs compressPhoto and falls back to
 * the source path when no target was written. Every source has one fixed target name from
 * getTargetPath, so later calls reuse earlier work. deleteUnusedPhotosAsync removes the targets of
 * a record's clips that no stored VideoData still references.
 */
package com.renvozo.videoedit.edit.video

import android.graphics.Bitmap
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import app.async.BackgroundExecutor
import app.bitmap.BitmapUtil
import app.file.FileUtils
import app.file2.FileNameUtils
import com.renvozo.core.imageloader.MteImageLoader
import com.renvozo.pug.core.PugLog
import com.renvozo.util.StoragePaths
import com.renvozo.videoedit.edit.bean.VideoData
import ui.BitmapUtils
import java.io.File
import kotlin.math.max
import videoedit.core.GifFileUtils

/**
 * 此类用于获取压缩图片路径
 */
class VideoPhotoCompressor {

    companion object {

        private const val TAG = "VideoPhotoCompress"

        /**
         * 此方法可能耗时，请确保在子线程调用
         */
        @WorkerThread
        fun getCompressPhotoPathAndCompress(filePath: String): String? {
            // May decode and write an image, hence the worker-thread mark.
            return getCompressPhotoPath(filePath, true)
        }

        /**
         * Never compresses: returns an existing target, else the source path itself, and null only
         * when the source is missing or not a file.
         */
        fun getCachedCompressPhotoPath(filePath: String): String? {
            return getCompressPhotoPath(filePath, false)
        }

        @MainThread
        fun deleteUnusedPhotosAsync(videoData: VideoData) {
            BackgroundExecutor.executeAsync {
                deleteUnusedPhotos(videoData)
            }
        }

        private fun deleteUnusedPhotos(videoData: VideoData) {
            val compressFilePathList = HashSet<String>()
            // Paths still used by any stored record, including videoData's own saved copy, are
            // struck out before deletion.
            videoData.videoClipList.forEach { compressFilePathList.add(it.originalFilePath) }

            VideoDataStore.load(false, object : VideoDataStore.VideoDataCallback {
                override fun onLoaded(videoDataList: MutableList<VideoData>) {
                    videoDataList.forEach {
                        it.videoClipList.forEach { videoClip ->
                            if (compressFilePathList.contains(videoClip.originalFilePath)) {
                                compressFilePathList.remove(videoClip.originalFilePath)
                            }
                        }
                    }
                    compressFilePathList.forEach {
                        // The target is derived from the source path alone, so no scan of the
                        // directory is needed to find it.
                        val targetFilePath = getTargetPath(it)
                        PugLog.recordLevel1Format(TAG, "delete : $targetFilePath")
                        FileUtils.deletePath(targetFilePath)
                    }
                }
            })
        }

        private fun getCompressPhotoPath(filePath: String, compress: Boolean): String? {
            if (!File(filePath).exists() || !File(filePath).isFile) {
                return null
            }

            val targetFile = File(getTargetPath(filePath))
            if (targetFile.exists() && targetFile.isFile) {
                PugLog.recordLevel1Format(TAG, "getCompressPhotoPathAndCompress targetFile exists no need compress")
                return targetFile.absolutePath
            }

            if (compress) {
                compressPhoto(filePath, targetFile.absolutePath)

                // compressPhoto writes nothing for GIFs, for images within 1080x1920, or when
                // decoding yields no valid bitmap; those cases return the source path.
                if (targetFile.exists() && targetFile.isFile) {
                    return targetFile.absolutePath
                }
            }
            return filePath
        }

        private fun getTargetPath(filePath: String): String {
            val srcFile = File(filePath)
            val compressDir = StoragePaths.getCompressPhotoDir()
            // Targets sit flat in one directory named from a digest of the full path and the file
            // name, e.g. "a.b.jpg" becomes "<digest>_a_b_jpg", so equal names from different
            // folders get separate targets.
            val targetFileName = FileNameUtils.toFileName(srcFile.absolutePath) + "_" + srcFile.name.replace(".", "_")
            return File(compressDir, targetFileName).absolutePath
        }

        /**
         * 此方法可能耗时，请确保在子线程调用
         */
        private fun compressPhoto(src: String, dst: String) {
            if (GifFileUtils.isGifFile(src)) {
                // no need compress
                return
            }

            val size = BitmapUtil.getImageSizeWithExif(src)
            val maxWidth = 1080
            val maxHeight = 1920
            // size[0] is the width and size[1] the height; e.g. 1080x1920 stops here, while
            // 1200x1600 continues because its width exceeds 1080.
            if (size[0] <= maxWidth && size[1] <= maxHeight) {
                PugLog.recordLevel1Format(TAG, "compress src w=${size[0]},h=${size[1]}, no need compress")
                return
            }
            // The longer side is passed as the size limit; the scaling down is left to fitWithin.
            val bitmap = MteImageLoader.loadImageFromFileToBitmap(src, max(size[0], size[1]), true, true)
            if (BitmapUtil.isValid(bitmap)) {
                val correctBitmap = BitmapUtil.fitWithin(bitmap, maxWidth.toFloat(), maxHeight.toFloat())
                // fitWithin may return the same bitmap; recycling it then would destroy the image
                // about to be saved.
                if (bitmap !== correctBitmap) {
                    bitmap.recycle()
                }
                BitmapUtils.saveBitmap(correctBitmap, dst, Bitmap.CompressFormat.JPEG)
                PugLog.recordLevel1Format(TAG, "compress src w=${size[0]},h=${size[1]}, " +
                        "dst w=${correctBitmap.width},h=${correctBitmap.height}")
                // Recycled after saving because the bitmap is not returned to anyone.
                correctBitmap.recycle()
            }
        }
    }
}
