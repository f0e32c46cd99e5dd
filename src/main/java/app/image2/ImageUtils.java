package app.image2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.renvozo.library.application.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** File names for saved pictures, bounded decoding, JPEG re-encoding and the media index. */
public class ImageUtils {

    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
    }

    /** A new name (no directory) for a saved picture. */
    public static String makeJpgFileName() {
        return "IMG_" + timestamp() + ".jpg";
    }

    /** A new name (no directory) for the unedited original kept beside a saved picture. */
    public static String makeOriginalFileName() {
        return "IMG_" + timestamp() + "_original.jpg";
    }

    /** A new name (no directory) for a picture made to be shared. */
    public static String makeShareFileName() {
        return "SHARE_" + timestamp() + ".jpg";
    }

    /** A new file path in the app's cache folder. */
    public static String getTempFilePath() {
        return new File(BaseApplication.getApplication().getCacheDir(), "tmp_" + timestamp() + ".jpg").getPath();
    }

    /** The image's size (outWidth, outHeight; -1 when it can't be read) without decoding pixels. */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /** The image decoded at the largest power-of-two reduction that still covers maxWidth x maxHeight. */
    public static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options bounds = decodeBounds(path);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /** Re-encodes src as a JPEG at dst, scaled to fit within maxWidth x maxHeight. */
    public static boolean compressImageToFile(String src, String dst, int maxWidth, int maxHeight) {
        Bitmap bitmap = decodeSampledBitmap(src, maxWidth, maxHeight);
        if (bitmap == null) {
            return false;
        }
        float scale = Math.min(1f, Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight()));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true) : bitmap;
        return writeJpeg(scaled, dst);
    }

    /**
     * Re-encodes src as a JPEG at dst with its longer side at most maxSide, lowering the quality
     * in steps of 10 (from 90) until the file is at most maxBytes or the quality reaches 10.
     */
    public static boolean scaleAndCompressToFile(String src, String dst, int maxSide, long maxBytes) {
        Bitmap bitmap = decodeSampledBitmap(src, maxSide, maxSide);
        if (bitmap == null) {
            return false;
        }
        float scale = Math.min(1f, maxSide / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true) : bitmap;
        for (int quality = 90; quality >= 10; quality -= 10) {
            try (FileOutputStream out = new FileOutputStream(dst)) {
                if (!scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
            if (new File(dst).length() <= maxBytes) {
                return true;
            }
        }
        return true;
    }

    /** Re-encodes src as a JPEG of width x height at dst. */
    public static boolean resizeAndSaveJpeg(String src, String dst, int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        Bitmap bitmap = decodeSampledBitmap(src, width, height);
        if (bitmap == null) {
            return false;
        }
        return writeJpeg(Bitmap.createScaledBitmap(bitmap, width, height, true), dst);
    }

    private static boolean writeJpeg(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Drops the media index's stale entry for a file just (re)written at path, so the gallery indexes
     * it anew; the file itself stays.
     */
    public static void deleteImageCache(String path, Context context) {
        if (path == null || context == null) {
            return;
        }
        try {
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds the saved file to the media index. */
    public static void scanSavedImage(String path, Context context) {
        if (path != null && context != null) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }
}
