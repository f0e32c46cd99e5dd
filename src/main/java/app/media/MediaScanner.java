/*
 * Registers a saved file with the media library by inserting a MediaStore row for its path and
 * sending a scan broadcast. scanFileWithCallback then hands the inserted URI to an optional
 * callback. Exceptions are caught and logged, so callers get a null URI rather than a throw.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import logging.Logger2;

public class MediaScanner {

    public static void broadcastMediaScan(String path, Context appContext) {
        try {
            // 通知媒体库更新
            Uri uri = Uri.parse("file://" + path);
            appContext.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception e) {
            Logger2.logException(e);
        }
    }

    public static void scanFile(String path, Context appContext) {
        scanFileWithCallback(path, appContext, null);
    }

    public static void scanFileWithCallback(final String path, Context appContext, MediaScannerConnection.MediaScannerConnectionClient callback) {
        // The insert runs before the broadcast, and the callback fires synchronously with the
        // insert's URI, which may be null, rather than after a scan finishes.
        Uri uri = insertImage(path, appContext);// 通知图库更新
        broadcastMediaScan(path, appContext);
        if (null != callback)
            callback.onScanCompleted(path, uri);
    }


    // 通知图库更新
    public static Uri insertImage(final String filePath, Context context) {
        return insertMediaRecord(filePath, context, false);

    }

    @Nullable
    public static Uri insertMediaRecord(final String filePath, Context context, boolean isVideo) {
        Uri uri = null;
        try {
            // The file name is the text after the last "/", so "/a/b/c.jpg" gives "c.jpg" and a
            // path with no slash is used whole.
            String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
            ContentValues values = new ContentValues();
            if (isVideo) {
                values.put(MediaStore.Video.Media.TITLE, fileName);
                values.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, fileName);

                // The MIME type is left out when the manufacturer is Meizu, compared
                // case-insensitively.
                if (!"Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
                    values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
                }
                values.put(MediaStore.Video.VideoColumns.DATA, filePath);
                // One timestamp feeds both date columns, so they name the same moment.
                long timestamp = System.currentTimeMillis();
                values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, timestamp);
                // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, so 12345678 ms is
                // stored as 12345.
                values.put(MediaStore.Video.VideoColumns.DATE_ADDED, timestamp / 1000);

                uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                values.put(MediaStore.Images.Media.TITLE, fileName);
                values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);

                if (!"Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpg");
                }
                values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                // The image branch sets only DATE_TAKEN and no DATE_ADDED.
                values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (Exception e) {
            // Any failure, including a null filePath, leaves uri null.
            e.printStackTrace();
        }
        return uri;
    }
}
