/*
 * Builds file names and temp paths for photos and registers saved images with the system media
 * library. Each name is "SelfieCity_" plus the current time from TimeUtils plus a suffix. The temp
 * helpers create the temp folder before returning a path. flushPhoto adds or updates a MediaStore
 * row and then asks the media scanner to index the file.
 */
package com.renvozo.ibon.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.renvozo.library.util.Debug.Debug;

import ri.TimeUtils;

public class ImageUtil {
    public static void fileScan(String fileName, Context context) {
        try {
            Uri uri = Uri.parse("file://" + fileName);
            Intent i = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                    uri);
            context.sendBroadcast(i);
        } catch (Exception e) {
            Debug.error(e);
        }
    }

    /**
     * Always inserts a new row. For a file already in the library, use the three-argument overload
     * with isExist true.
     */
    public static void flushPhoto(String path, Context context) {
        insertMedia(path, context);
        fileScan(path, context);
    }

    /**
     * Each name getter calls getName again, so names from separate calls can carry different
     * timestamps.
     */
    public static String getFastPicName() {
        return getName() + "_fast.jpg";
    }

    public static String getName() {
        return "SelfieCity_" + TimeUtils.formatTimestamp(System.currentTimeMillis());
    }

    public static String getOriPicName() {
        return getName() + "_org.jpg";
    }

    public static String getSavePicName() {
        return getName() + "_save.jpg";
    }

    /**
     * getTempName starts with '/' because DIR_TEMP has no trailing slash. The folder is created as
     * a side effect.
     */
    public static String getTemp() {
        String path = SDCardUtil.DIR_TEMP;
        SDCardUtil.createDir(path);
        path += getTempName();
        return path;
    }

    public static String getTempName() {
        return "/temp.jpg";
    }

    public static String getTempDir() {
        String path = SDCardUtil.DIR_TEMP;
        SDCardUtil.createDir(path);
        return path;
    }

    public static Uri insertMedia(final String filePath, Context context) {
        try {
            // The file name is the text after the last '/'. With no slash, lastIndexOf returns -1,
            // so the whole path is used.
            String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
            String mimeType = "image/jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.DATA, filePath);
            values.put(MediaStore.Images.Media.DATE_TAKEN,
                    System.currentTimeMillis());
            // Returns the new row's Uri. Any exception returns null.
            return context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {

        }
        return null;
    }

    public static void updateMedia(final String filePath, Context context) {
        try {
            String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
            String mimeType = "image/jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, filename);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.DATA, filePath);
            values.put(MediaStore.Images.Media.DATE_TAKEN,
                    System.currentTimeMillis());
            // Finds the row whose DATA column equals the path. If no row matches, nothing changes.
            // Errors are swallowed.
            context.getContentResolver().update(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Images.Media.DATA + "=?", new String[]{filePath});
        } catch (Exception e) {

        }
    }

    /**
     * isExist chooses update or insert. Both paths then trigger a media scan.
     */
    public static void flushPhoto(String path, Context context, boolean isExist) {
        if (isExist) {
            updateMedia(path, context);
        } else {
            insertMedia(path, context);
        }
        fileScan(path, context);
    }

}
