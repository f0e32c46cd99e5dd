/*
 * Resolves a Uri to a local File. File Uris map straight to their path, and content Uris are first
 * queried for a path column. When the provider rejects that query with an
 * IllegalArgumentException, the content is copied into a new temp file in the app cache directory.
 * A null Uri, any other scheme, a missing or empty column, or a SecurityException yields null.
 * closeQuietly closes streams without letting any Throwable escape.
 */
package com.renvozo.mtcommunity.widget;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignore) {
        }
    }

    public static File getFileFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }

        if ("content".equals(uri.getScheme())) {
            //先尝试直接从DATA/DISPLAY_NAME列来获取路径
            String[] proj = {MediaStore.Images.Media.DATA, OpenableColumns.DISPLAY_NAME};
            Cursor cursor = null;
            try {
                // If this query throws IllegalArgumentException the cursor is still null, and the
                // finally block runs only after the fallback copy has finished.
                cursor = context.getContentResolver().query(uri, proj, null, null, null);
                // Only the first row is read; an empty cursor gives null.
                if (cursor != null && cursor.moveToFirst()) {
                    final String path;
                    // For the gallery3d authority the DISPLAY_NAME value is used as the path
                    // instead of the DATA column.
                    int columnIndex;
                    //Gallery3d 的路径取 DISPLAY_NAME 列
                    if (uri.toString().startsWith("content://com.google.android.gallery3d")) {
                        columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    } else {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    }
                    if (columnIndex != -1 && !TextUtils.isEmpty(path = cursor.getString(columnIndex))) {
                        return new File(path);
                    }

                }
                return null;
            } catch (IllegalArgumentException e) {
                //无法查询时将内容复制到缓存文件
                return copyContentToFile(context, uri);
            } catch (SecurityException e) {
                return null;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    private static File copyContentToFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // AutoCloseInputStream closes the descriptor when the stream is closed, so closing
            // inputStream in finally releases both.
            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(
                    context.getContentResolver().openFileDescriptor(uri, "r"));

            String filePath = createTempFilePath(context);

            //声明输出流
            outputStream = new FileOutputStream(filePath);
            // Copies in 4 KB chunks. read returns -1 only at end of stream, and only nRead bytes
            // are written, so a short last chunk is not padded.
            byte[] cache = new byte[1024 * 4];
            int nRead = 0;
            //开始复制
            while ((nRead = inputStream.read(cache)) != -1) {
                outputStream.write(cache, 0, nRead);
            }

            return new File(filePath);
        } catch (IOException e) {
            // Any IOException, whether from opening, creating the file or copying, yields null.
            return null;
        } finally {
            // Both streams get a close attempt even if the first close fails, since closeQuietly
            // swallows every Throwable.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    private static String createTempFilePath(Context context) throws IOException {
        // createTempFile creates a new empty file with prefix image and suffix tmp under
        // getCacheDir, each time with a fresh name, so copies never overwrite one another.
        File temFile = File.createTempFile("image", "tmp", context.getCacheDir());
        return temFile.getAbsolutePath();
    }
}
