/*
 * Writes images to storage, either to a cache path or into the shared MediaStore gallery. The
 * gallery writers follow one sequence. They build a timestamped display name, pick DCIM/<app
 * label> on Android Q and later or Pictures before it, and insert a row. Then they stream bytes
 * into it, close the stream, and call update so that on Q and later IS_PENDING drops to 0 and the
 * item becomes visible. A write that throws or reports failure deletes its inserted row.
 * getGalleryUri only inserts the row and returns its Uri without writing content.
 */
package com.renvozo.webview.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import util.FileStreamUtil
import util.UriPathResolver
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Compresses at quality 100 into a generated cache path and returns that path, or null if compress
 * reports failure. `use` closes the stream even when compress throws, and a FileNotFoundException
 * from opening the stream reaches the caller.
 */
@Throws(FileNotFoundException::class)
fun Bitmap.saveToSdCard(format: Bitmap.CompressFormat): String? {
    //生成文件路径
    val path = FileNameGenerator.generateImageCachePath()

    //保存到SD卡
    val stream = FileOutputStream(path)
    var result = stream.use { compress(format, 100, it) }

    return if (result) {
        path
    } else {
        null
    }
}

/**
 * Returns a two-element array holding the content Uri string and a readable path, or null on any
 * failure. Any format other than PNG gets a .jpg name and the image/jpeg MIME type.
 */
fun Bitmap.saveToGallery(
    context: Context,
    format: Bitmap.CompressFormat
): Array<String>? {
    //获取contentResolver
    val contentResolver = context.contentResolver

    //插入图片信息
    var values = ContentValues()

    val dateTaken = System.currentTimeMillis()
    // The name has one-second resolution, so two saves within the same second get the same
    // DISPLAY_NAME.
    val generateName = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        .format(Date())
    var nameWithType = if (format == Bitmap.CompressFormat.PNG) {
        "$generateName.png"
    } else {
        "$generateName.jpg"
    }
    val packageManager = context.packageManager

    // RELATIVE_PATH is set only on Q and later. Before Q this value serves only as a fallback when
    // building the returned path.
    val relativePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Environment.DIRECTORY_DCIM + File.separator + packageManager.getApplicationLabel(context.applicationInfo)
    } else {
        Environment.DIRECTORY_PICTURES
    }

    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, nameWithType)
    if (format == Bitmap.CompressFormat.PNG) {
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png")
    } else {
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath)
        // IS_PENDING 1 keeps the item hidden from other apps until the final update sets it back
        // to 0.
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken)
    }
    // These columns hold seconds, so milliseconds are divided by 1000, e.g. 1234567 ms becomes
    // 1234 s.
    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken / 1000)
    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000)
    values.put(MediaStore.Images.ImageColumns.WIDTH, width)
    values.put(MediaStore.Images.ImageColumns.HEIGHT, height)

    var outputStream: OutputStream? = null
    var registerUri: Uri? = null

    val result = try {
        // If insert returns null there is no row to clean up. The finally block still runs on
        // these early returns.
        registerUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        if (registerUri == null) {
            return null
        }

        //向图片中写入内容
        outputStream = contentResolver.openOutputStream(registerUri)
        if (outputStream == null) {
            return null
        }
        // compress's Boolean becomes result. A false here is handled after the stream is closed.
        compress(format, 100, outputStream)
    } catch (e: Exception) {
        // A throw leaves an empty row, so it is deleted and result becomes false.
        if (registerUri != null) {
            //写入失败，不生成空文件
            contentResolver.delete(registerUri, null, null)
        }
        false
    } finally {
        //这里需要使用finally进行
        FileStreamUtil.close(outputStream)
    }

    // This runs after the finally block closed the stream, so the content is complete before the
    // item is unhidden. A failed compress deletes the row and returns null. Update errors are
    // swallowed, so the save still counts as successful.
    if (registerUri != null) {
        try {
            if (!result) {
                contentResolver.delete(registerUri, null, null)
                return null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0)
            }
            contentResolver.update(registerUri, values, null, null)
        } catch (e: Exception) {
            //更新失败时忽略
        }
    }

    // This is reached with result false when insert itself threw, leaving registerUri null.
    if (!result) {
        return null
    }
    // On Q and later the path is rebuilt from its parts, e.g. "DCIM/<label>/name.png". Before Q
    // the resolver's absolute path is used, or "Pictures/name" if it returns null.
    val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        relativePath + File.separator + nameWithType
    } else {
        var resolvedPath = UriPathResolver.resolvePath(context, registerUri)
            ?: (relativePath + File.separator + nameWithType)
        //截取从Pictures目录开始的路径
        val index = resolvedPath.indexOf(Environment.DIRECTORY_PICTURES)
        // This trims a path such as "/storage/emulated/0/Pictures/a.jpg" to "Pictures/a.jpg". A
        // path starting with "Pictures", or lacking it, stays unchanged.
        if (index > 0) {
            resolvedPath = resolvedPath.substring(index)
        }
        resolvedPath
    }
    return arrayOf(
        registerUri.toString(),
        path
    )
}

/**
 * Inserts an empty image or video row and returns its Uri. It returns null if insert throws or
 * itself returns null. No content is written here, and on Q and later the row stays IS_PENDING 1.
 */
fun getGalleryUri(context: Context, video: Boolean): Uri? {
    //获取contentResolver
    val contentResolver = context.contentResolver

    //插入图片信息
    var values = ContentValues()

    val dateTaken = System.currentTimeMillis()
    val generateName = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        .format(Date())
    var nameWithType = if (video) {
        "$generateName.mp4"
    } else {
        "$generateName.jpg"
    }
    val packageManager = context.packageManager

    val relativePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Environment.DIRECTORY_DCIM + File.separator + packageManager.getApplicationLabel(context.applicationInfo)
    } else {
        Environment.DIRECTORY_PICTURES
    }

    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, nameWithType)
    // Only two types exist: video/mp4 when the flag is set, otherwise image/jpeg.
    if (video) {
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "video/mp4")
    } else {
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath)
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken)
    }
    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken / 1000)
    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000)

    var registerUri: Uri? = null
    try {
        val collection = if (video) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        registerUri = contentResolver.insert(collection, values)
    } catch (e: Exception) {
        return null
    }

    return registerUri
}

/**
 * Copies the file's bytes unchanged. The format only picks the extension and MIME type, with no
 * re-encoding. It returns "DCIM/<label>/name" on Q and later or "Pictures/name" before Q, and null
 * on failure.
 */
fun File.saveToGallery(context: Context, format: Bitmap.CompressFormat): String? {
    //获取contentResolver
    val contentResolver = context.contentResolver

    //插入图片信息
    var values = ContentValues()

    val dateTaken = System.currentTimeMillis()
    val generateName = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
        .format(Date())
    var nameWithType = if (format == Bitmap.CompressFormat.PNG) {
        "$generateName.png"
    } else {
        "$generateName.jpg"
    }
    val packageManager = context.packageManager

    val relativePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Environment.DIRECTORY_DCIM + File.separator + packageManager.getApplicationLabel(context.applicationInfo)
    } else {
        Environment.DIRECTORY_PICTURES
    }

    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, nameWithType)
    if (format == Bitmap.CompressFormat.PNG) {
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png")
    } else {
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg")
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath)
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1)
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken)
    }
    values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken / 1000)
    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000)

    var inputStream: InputStream? = null
    var outputStream: OutputStream? = null
    var registerUri: Uri? = null
    val result = try {
        // Opening the source first means a missing file throws before any row exists, so there is
        // nothing to delete.
        inputStream = FileInputStream(this)

        registerUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

        if (registerUri == null) {
            return null
        }

        //向图片中写入内容
        outputStream = contentResolver.openOutputStream(registerUri)
        if (outputStream == null) {
            return null
        }

        val buffer = ByteArray(8192)
        var bytesRead: Int
        // Copies in 8 KB chunks until read returns -1, then flushes before the finally block
        // closes the streams.
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            outputStream.write(buffer, 0, bytesRead)
        }
        outputStream.flush()
        // Only a thrown exception makes result false on this path.
        true
    } catch (e: Exception) {
        if (registerUri != null) {
            //写入失败，不生成空文件
            contentResolver.delete(registerUri, null, null)
        }
        false
    } finally {
        //这里需要使用finally进行
        FileStreamUtil.close(outputStream)
        FileStreamUtil.close(inputStream)
    }

    // This is the same delete-or-unhide step as in Bitmap.saveToGallery. Update errors are
    // ignored.
    if (registerUri != null) {
        try {
            if (!result) {
                contentResolver.delete(registerUri, null, null)
                return null
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0)
            }
            contentResolver.update(registerUri, values, null, null)
        } catch (e: Exception) {
            //更新失败时忽略
        }
    }

    // The returned path is always rebuilt from relativePath and the name, never resolved from the
    // Uri.
    return if (result) {
        relativePath + File.separator + nameWithType
    } else {
        null
    }
}
