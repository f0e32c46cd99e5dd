/*
 * Makes new media files visible to the system. scanFile sends the media scanner broadcast for a
 * path. insertMediaStore adds a MediaStore row, and for images first stamps the file's EXIF date
 * fields with the current time.
 */
package com.renvozo.community.album.base.util

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.text.SimpleDateFormat
import java.util.Locale

object MediaStoreUtil {

    fun scanFile(path: String, context: Context) {
        val scannerIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://$path"))
        context.sendBroadcast(scannerIntent)
    }


    fun insertMediaStore(path: String, context: Context,isVideo:Boolean): Uri? {
        try {
            // Takes the name after the last slash; a path without a slash is used whole, because
            // lastIndexOf gives -1.
            val fileName = path.substring(path.lastIndexOf("/") + 1)
            val values = ContentValues()
            return if(isVideo){
                values.put(MediaStore.Video.Media.TITLE, fileName)
                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                values.put(MediaStore.Video.Media.DATA, path)
                values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
                context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            }else{
                values.put(MediaStore.Images.Media.TITLE, fileName)
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg")
                values.put(MediaStore.Images.Media.DATA, path)
                val date = System.currentTimeMillis()
                values.put(MediaStore.Images.Media.DATE_TAKEN, date)
                val exifInterface = ExifInterface(path)
                val dateFormat = SimpleDateFormat("yyyy:MM:dd HH:mm:ss",Locale.getDefault())
                val currentTime = dateFormat.format(date)
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, currentTime)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, currentTime)
                } else {
                    exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, currentTime)
                }
                // EXIF is written to the file before the row is inserted, so if saving throws, the
                // catch returns null and no row is added.
                exifInterface.saveAttributes()
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            }
        } catch (ex: Exception) {
            // Any exception, such as an unreadable file for ExifInterface, yields null, just as a
            // rejected insert does.
            return null
        }
    }
}
