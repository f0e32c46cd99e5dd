/*
 * Writes a bitmap as an image file at full quality (100) and reports whether it succeeded. Above
 * Android 10 the file is inserted through MediaStore under a DCIM relative path, which needs the
 * context set by setAppContext. On older versions the file is written straight to the given path.
 */
package com.renvozo.mtxx.global.config;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapSaver {

    private static Context appContext;
    
    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat type) {
        // Build.VERSION_CODES.Q is Android 10 (API 29), so the MediaStore path covers API 30 and
        // later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            ContentValues contentValues = new ContentValues();
            // The relative path is DCIM followed by the text after the last DCIM in the parent
            // directory of path. For example, .../DCIM/Camera/a.jpg gives DCIM/Camera. A parent
            // without DCIM is appended whole.
            File target = new File(path);
            String parent = target.getParent() == null ? "" : target.getParent();
            String[] splitKey = parent.split(Environment.DIRECTORY_DCIM, -1);
            String filePath = Environment.DIRECTORY_DCIM + splitKey[splitKey.length - 1];
            Log.d("BitmapUtils2", "saveBitmap2SD: filePath = " + filePath);

            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, filePath);
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, target.getName());
            // Any format other than PNG or JPEG is labelled image/webp.
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE,
                    type == Bitmap.CompressFormat.PNG ? "image/png"
                            : type == Bitmap.CompressFormat.JPEG ? "image/jpeg" : "image/webp");

            // appContext must have been set by setAppContext before this branch runs, or this call
            // throws NullPointerException.
            ContentResolver contentResolver = appContext.getContentResolver();

            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            OutputStream os = null;
            // An IOException from opening or compressing returns false, and the finally block
            // closes any opened stream either way.
            try {
                if (uri != null) {
                    os = contentResolver.openOutputStream(uri);
                }
                if (os != null) {
                    bitmap.compress(type, 100, os);
                }
                return true;
            } catch (IOException e) {
                Log.d("BitmapUtils2", "创建失败：" + e.getMessage());
                return false;
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        } else {

            try {
                File file = new File(path);
                // The parent folder must already exist; otherwise FileOutputStream throws
                // FileNotFoundException, an IOException, and the method returns false.
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(type, 100, out);
                out.close();
                return true;
            } catch (IOException e) {
                Log.d("BitmapUtils2", "创建失败：" + e.getMessage());
                return false;
            }
        }
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

}
