/*
 * Prepares local images for upload and builds thumbnail URLs. compressImage decodes a file or
 * content URI through decodeSampled, shrinks it with scaleBitmap so its shorter side is at most
 * 1440 px, applies the EXIF orientation and writes a JPEG through saveBitmap. readImageBounds
 * reads dimensions without decoding pixels. The append*ThumbSuffix methods add a size-bucket
 * suffix to URLs on the photocdn.example host and leave other URLs and GIFs unchanged.
 */
package com.renvozo.community.album.base.util

import android.content.ContentResolver
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object ImageUtils {

    /**
     * Target length in pixels for an image's shorter side. Images at or below it keep full size,
     * and twice this value marks where subsampling during decode begins.
     */
    private const val SAMPLE_THRESHOLD_SIZE = 1440

    // 图片压缩质量
    private const val IMAGE_QUALITY = 95

    /**
     * Read once from the system display metrics when the object is first used; appendDpThumbSuffix
     * multiplies by it to turn dp into pixels.
     */
    private val density = Resources.getSystem().displayMetrics.density

    /**
     * 缩放图片并保存到目标路径
     *
     * @param filePath 需要处理的图片路径
     * @param dstPath  保存处理后图片的路径
     * @param width    图片原始宽度
     * @param height   图片原始高度
     * @return 保存是否成功
     */
    fun compressImage(resolver: ContentResolver, filePath: String, dstPath: String, width: Int, height: Int): Boolean {
        // width and height must be the image's original size, since they are not read from the
        // file here. The shorter side picks the path: up to 1440 keeps full size, up to 2880
        // decodes fully and then scales down, and anything larger also subsamples during decode.
        // For example, 4000×3000 is decoded with inSampleSize 2 and then scaled to 1920×1440.
        var bitmap: Bitmap? = null
        val sourceWidth = width
        val sourceHeight = height
        if (sourceWidth >= sourceHeight) {
            if (sourceHeight <= SAMPLE_THRESHOLD_SIZE) {
                bitmap = decodeSampled(resolver, filePath, 1)
            } else if (sourceHeight <= SAMPLE_THRESHOLD_SIZE * 2) {
                val source = decodeSampled(resolver, filePath, 1)
                // Integer division truncates; for a 3000×2000 image this gives 3000×1440/2000 =
                // 2160, so the result is 2160×1440.
                val w = sourceWidth * SAMPLE_THRESHOLD_SIZE / sourceHeight
                bitmap = scaleBitmap(source ?: return false, w, SAMPLE_THRESHOLD_SIZE)
            } else {
                val source = decodeSampled(resolver, filePath, calcInSampleSize(sourceHeight))
                val w = sourceWidth * SAMPLE_THRESHOLD_SIZE / sourceHeight
                bitmap = scaleBitmap(source ?: return false, w, SAMPLE_THRESHOLD_SIZE)

            }
        } else {
            if (sourceWidth <= SAMPLE_THRESHOLD_SIZE) {
                bitmap = decodeSampled(resolver, filePath, 1)
            } else if (sourceWidth <= SAMPLE_THRESHOLD_SIZE * 2) {
                val source = decodeSampled(resolver, filePath, 1)
                bitmap = scaleBitmap(
                    source
                        ?: return false,
                    SAMPLE_THRESHOLD_SIZE,
                    sourceHeight * SAMPLE_THRESHOLD_SIZE / sourceWidth
                )

            } else {
                val source =
                    decodeSampled(resolver, filePath, calcInSampleSize(sourceWidth))
                        ?: return false
                bitmap = scaleBitmap(source, SAMPLE_THRESHOLD_SIZE, sourceHeight * SAMPLE_THRESHOLD_SIZE / sourceWidth)
            }
        }
        // 如果裁剪后的图片和原图是同一名字，先删除原图
        if (filePath == dstPath) {
            // Deletion happens only after decoding, so the pixels are already in memory when the
            // source path is freed for the output.
            deleteFileByPath(filePath)
        }
        // A null bitmap from a failed decode passes through as null, and saveBitmap then returns
        // false.
        bitmap = applyExifOrientation(filePath, bitmap)
        return saveBitmap(bitmap, dstPath)
    }

    /**
     * Writes the bitmap as JPEG at quality 95 after creating any missing parent directories.
     * Returns false for a null bitmap, or when creating, opening or closing the file throws.
     */
    fun saveBitmap(bitmap: Bitmap?, filePath: String): Boolean {
        if (bitmap == null) {
            return false
        }
        val file = File(filePath)
        // 创建文件
        try {
            if (!file.parentFile.exists()) {
                file.parentFile.mkdirs()
            }
            file.createNewFile()
        } catch (e: IOException) {
            return false
        }
        var outputStream: FileOutputStream? = null
        // 生成图片文件
        try {
            outputStream = FileOutputStream(file)
        } catch (e: FileNotFoundException) {
            return false
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, outputStream)
        try {
            outputStream.flush()
            outputStream.close()
        } catch (e: IOException) {
            return false
        }

        return true
    }

    /**
     * 删除文件
     *
     * @param file 需要删除的文件
     * @return 删除是否成功
     */
    fun deleteFile(file: File?): Boolean {
        if (file == null || !file.exists()) {
            return false
        }
        // The file is renamed to its path plus the current milliseconds, and that new name is
        // deleted. If the rename fails, the new name does not exist and false comes back.
        val to = File(file.absolutePath + System.currentTimeMillis())
        file.renameTo(to)
        return to.delete()
    }

    /**
     * 根据路径删除文件
     *
     * @param path 文件路径
     * @return 删除是否成功
     */
    fun deleteFileByPath(path: String): Boolean {
        return if (path.isEmpty()) {
            false
        } else deleteFile(File(path))
    }

    /**
     * 将exif中存储的图片方向和尺寸应用
     *
     * @param imagePath 图片路径
     * @param bitmap    输入的bitmap
     * @return 处理后的bitmap
     */
    private fun applyExifOrientation(imagePath: String, bitmap: Bitmap?): Bitmap? {
        // Only non-normal orientations reach rotateBitmap, which returns null for the normal tag.
        val orientation = readExifOrientation(imagePath)
        return if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            rotateBitmap(bitmap, orientation)
        } else {
            bitmap
        }
    }

    /**
     * Returns the smallest power of two, starting at 2, that is at least half of value/1440.
     * Examples: for 3000, 3000/1440 = 2 ≤ 4, giving 2; for 12000, 8 exceeds 4 and then 8 ≤ 8,
     * giving 4. compressImage calls this only above 2880, so the subsampled side stays above 1440
     * (for example 3000/2 = 1500), and scaleBitmap then shrinks it.
     */
    private fun calcInSampleSize(value: Int): Int {
        var tmpSize = 2
        while (true) {
            if (value / SAMPLE_THRESHOLD_SIZE <= tmpSize * 2) {
                return tmpSize
            }
            tmpSize *= 2
        }
    }

    /**
     * 读取文件exif中的方向
     *
     * @param filePath 图片文件路径
     * @return exif的方向值
     */
    fun readExifOrientation(filePath: String): Int {
        // A missing tag reads as 0 and any exception keeps the default, so both yield
        // ORIENTATION_NORMAL; other values are returned unchanged.
        var degree = ExifInterface.ORIENTATION_NORMAL
        try {
            val exif = ExifInterface(filePath)
            degree = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
            if (degree == 0) {
                degree = ExifInterface.ORIENTATION_NORMAL
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return degree
    }

    /**
     * 根据exif方向旋转图片
     *
     * @param bitmap           输入的bitmap
     * @param exifOrientationTag 旋转属性
     * @return 旋转后的图片
     */
    private fun rotateBitmap(bitmap: Bitmap?, exifOrientationTag: Int): Bitmap? {
        if (bitmap == null) {
            return null
        }

        val exifOrientation = exifOrientationTag
        if (exifOrientation == ExifInterface.ORIENTATION_NORMAL) {
            return null
        }
        // Each handled tag becomes a rotation, a mirror through a -1 scale, or both combined on
        // one matrix.
        val matrix = Matrix()
        when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.preRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.preRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.preScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.preScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.preRotate(-90f)
                matrix.preScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> {
            }
        }

        // Tags outside the list leave the matrix as identity and produce an unfiltered same-size
        // copy; transformed copies are filtered.
        if (matrix.isIdentity) {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, null, false)
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * 获取缩略图的后缀
     *
     * @param size 长宽比相同的尺寸
     */
    private fun buildThumbSuffix(size: Int): String {
        // Maps a pixel size to one of three thumbnail buckets, for example 300 gives "!thumb370".
        val target: Int = when {
            size < 200 -> 100
            size < 400 -> 370
            else -> 750
        }
        return "!thumb$target"
    }


    private fun buildFineThumbSuffix(size: Int): String {
        // Finer buckets: each size takes the target of the first bound it is below, so 120 gives
        // "!thumb140" and 1100 or more gives "!thumb1440".
        val target = when {
            size < 100 -> 60
            size < 150 -> 140
            size < 170 -> 160
            size < 220 -> 210
            size < 330 -> 320
            size < 500 -> 480
            size < 800 -> 720
            size < 1100 -> 1080
            else -> 1440
        }
        return "!thumb$target"
    }

    /**
     * Scales each axis by the ratio of the requested size to the actual size, so a 3000×2000
     * source asked for 2160×1440 is scaled by 0.72 both ways, without filtering.
     */
    private fun scaleBitmap(source: Bitmap, w: Int, h: Int): Bitmap {
        val width = source.width
        val height = source.height
        val scaleWidth = w.toFloat() / width
        val scaleHeight = h.toFloat() / height
        val matrix = Matrix()
        matrix.postScale(scaleWidth, scaleHeight)
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, false)
    }

    /**
     * Paths starting with content:/ are opened through the ContentResolver, and all others as
     * plain files. An Exception or OutOfMemoryError while opening or decoding gives null, and the
     * stream is closed in every case.
     */
    private fun decodeSampled(resolver: ContentResolver, file: String, sampled: Int): Bitmap? {
        var bitmap: Bitmap? = null
        val options = BitmapFactory.Options()
        options.inSampleSize = sampled
        options.inJustDecodeBounds = false
        var inputStream: InputStream? = null
        try {
            inputStream = if (file.startsWith("content:/")) {
                resolver.openInputStream(Uri.parse(file))
            } else {
                FileInputStream(file)
            }
            bitmap = BitmapFactory.decodeStream(inputStream, null, options)
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return bitmap
    }


    /**
     * 获取正方形的缩略图尺寸
     */
    private fun buildSquareThumbSuffix(size: Int): String {
        val target = when {
            size < 70 -> 60
            size < 100 -> 80
            size < 130 -> 120
            size < 170 -> 160
            size < 200 -> 180
            size < 250 -> 240
            size < 330 -> 320
            size < 370 -> 360
            else -> 480
        }
        // The target is written twice, for example 150 gives "!thumb160160".
        return "!thumb$target$target"
    }


    /**
     * @param size 长宽比相同的尺寸
     */
    fun appendThumbSuffix(url: String?, size: Int): String? {
        // Null or empty URLs give null. URLs ending in gif in any letter case, or not on
        // photocdn.example, come back unchanged.
        if (url.isNullOrEmpty()) return null
        // gif不加后缀
        if (url.lowercase(Locale.getDefault()).endsWith("gif")) {
            return url
        }
        return if (!url.contains("photocdn.example")) url else url + buildThumbSuffix(size)
    }


    /**
     * 加载细化的缩略图
     * @param size 长宽比相同的尺寸
     */
    fun appendFineThumbSuffix(url: String, size: Int): String? {
        if (url.isEmpty()) return null
        // gif不加后缀
        if (url.lowercase(Locale.getDefault()).endsWith("gif")) {
            return url
        }
        return if (!url.contains("photocdn.example")) url else url + buildFineThumbSuffix(size)
    }


    /**
     * 加载dp的缩略图
     * @param size 长宽比相同的dp
     */
    fun appendDpThumbSuffix(url: String, size: Int): String? {
        // The dp value times the display density is truncated and then put into the square
        // buckets; 40 dp at density 3 is 120 px, which gives "!thumb120120".
        return appendSquareThumbSuffix(url, (size * density).toInt())
    }

    /**
     * 加载正方形的缩略图
     *
     * @param size 原尺寸
     */
    fun appendSquareThumbSuffix(url: String, size: Int): String? {
        if (url.isEmpty()) return null
        // gif不加后缀
        if (url.lowercase(Locale.getDefault()).endsWith("gif")) {
            return url
        }
        return if (!url.contains("photocdn.example")) url else url + buildSquareThumbSuffix(size)
    }

    /**
     * 读取图片的宽高
     */
    fun readImageBounds(resolver: ContentResolver, filePath: String): BitmapFactory.Options? {
        if (filePath.isEmpty()) return null
        val options = BitmapFactory.Options()
        // decodeStream then fills outWidth, outHeight and outMimeType without allocating pixels.
        // The options come back even if the image could not be read, in which case outWidth is -1.
        // Returns null for an empty path or when opening the stream throws.
        options.inJustDecodeBounds = true

        var inputStream: InputStream? = null
        try {
            inputStream = if (filePath.startsWith("content:/")) {
                resolver.openInputStream(Uri.parse(filePath))
            } else {
                FileInputStream(filePath)
            }
            BitmapFactory.decodeStream(inputStream, null, options)
            return options
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return null
    }


}
