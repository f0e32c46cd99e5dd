/*
 * Registers a JPEG file path with the shared media store and copies a re-encoded bitmap into a
 * content URI. insertImage only creates the media row. saveBitmapToUri loads the source file
 * through the private BitmapStreamSource, compresses it to JPEG in memory, then writes the bytes
 * to the destination stream.
 */
package app.camera.post;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.renvozo.library.application.BaseApplication;

import app.asset.StreamSource;
import logging.Logger2;
import ui.BitmapUtils;
import util.FileStreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageSaver {
    public static Uri insertImage(String title, String filePath) {
        Context context = BaseApplication.getApplication();
        long dateTaken = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // DATE_TAKEN is stored in milliseconds but the modified and added columns in seconds, so
        // 5,432 ms becomes 5.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.DATE_ADDED, dateTaken / 1000);
        values.put(MediaStore.Images.Media.DATA, filePath);
        return context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void saveBitmapToUri(String sourceFile, Uri destUri) {
        Context context = BaseApplication.getApplication();
        BitmapStreamSource source = new BitmapStreamSource(sourceFile);
        // 1024 by 1024 is passed to the loader as the decode bounds for the source image.
        Bitmap targetBitmap = BitmapUtils.loadBitmap(context, source, 1024, 1024);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The whole JPEG at quality 100 is held in memory before any byte reaches the destination.
        targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

        try {
            OutputStream output = context.getContentResolver().openOutputStream(destUri);
            try {
                output.write(outputStream.toByteArray());
            } finally {
                // Closing in finally releases the destination stream even when the write throws.
                output.close();
            }
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Logger2.logException("ThirdAppJumpUtil",e);
            e.printStackTrace();
        }
        // Recycling runs after both success and a caught exception, so targetBitmap must not be
        // used afterwards.
        BitmapUtils.recycleBitmap(targetBitmap);
    }

    private static class BitmapStreamSource implements StreamSource {
        private String path;

        public BitmapStreamSource(String path) {
            this.path = path;
        }

        @Override
        public InputStream openStream(Context context) {
            // An empty path or a missing file yields null instead of a stream.
            if (!TextUtils.isEmpty(this.path) && BitmapUtils.isFileExists(this.path)) {
                return FileStreamUtil.openInputStream(this.path);
            }

            return null;
        }
    }
}
