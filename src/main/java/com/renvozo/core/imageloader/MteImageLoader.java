/*
 * Every load first reads the whole file or asset into a byte array. decode then reads the bounds,
 * picks a power-of-two sample size, decodes, and applies rotation plus any remaining downscale in
 * one matrix. The NativeBitmap variants wrap that Bitmap and recycle it. Saves pick JPEG or PNG
 * from the given format or the path's extension, creating missing parent directories first. Asset
 * loads need MteApplication.init to have run.
 */
package com.renvozo.core.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.renvozo.core.MteApplication;
import com.renvozo.core.types.NativeBitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images into Bitmaps or NativeBitmaps and saves them. A path that starts with "assets/" is
 * read from the app's assets. maxSize bounds the longer side (0 or less keeps the full size), and
 * the EXIF orientation is applied when autoRotate is set. Loads give null when the image can't be
 * read; saves give false when it can't be written.
 */
public class MteImageLoader {
    private static final String ASSETS = "assets/";

    /**
     * Loads with EXIF rotation on and keepAlpha off.
     */
    public static NativeBitmap loadImageFromFileToNativeBitmap(String path, int maxSize) {
        return loadImageFromFileToNativeBitmap(path, maxSize, true, false);
    }

    /** keepAlpha is the engine's choice of pixel format; images load as ARGB_8888 here. */
    public static NativeBitmap loadImageFromFileToNativeBitmap(String path, int maxSize, boolean autoRotate, boolean keepAlpha) {
        return toNativeBitmap(loadImageFromFileToBitmap(path, maxSize, autoRotate, keepAlpha));
    }

    public static Bitmap loadImageFromFileToBitmap(String path, int maxSize, boolean autoRotate, boolean keepAlpha) {
        if (path == null) {
            return null;
        }
        try {
            // readAll closes the stream. A file or asset that can't be read, or an asset path with
            // no context, ends in null.
            byte[] data = readAll(open(path));
            return decode(data, maxSize, autoRotate);
        } catch (IOException e) {
            return null;
        }
    }

    public static NativeBitmap loadImageFromMemoryToNativeBitmap(byte[] data, int maxSize, boolean autoRotate, boolean keepAlpha) {
        return data == null ? null : toNativeBitmap(decode(data, maxSize, autoRotate));
    }

    public static boolean saveImageToDisk(NativeBitmap image, String path, int quality) {
        return saveImageToDisk(image, path, quality, formatOf(path));
    }

    public static boolean saveImageToDisk(NativeBitmap image, String path, int quality, ImageInfo.ImageFormat format) {
        // A recycled image is refused before its Bitmap is used.
        if (image == null || image.isRecycled()) {
            return false;
        }
        return saveImageToDisk(image.getImage(), path, quality, format);
    }

    public static boolean saveImageToDisk(Bitmap image, String path, int quality) {
        return saveImageToDisk(image, path, quality, formatOf(path));
    }

    public static boolean saveImageToDisk(Bitmap image, String path, int quality, ImageInfo.ImageFormat format) {
        if (image == null || image.isRecycled() || path == null) {
            return false;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        // Missing parent directories are created; if that fails, nothing is written.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.CompressFormat compressFormat = format == ImageInfo.ImageFormat.PNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            // quality affects only JPEG, since PNG is lossless. compress's own result is returned,
            // so a failed encode also gives false.
            return image.compress(compressFormat, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    private static ImageInfo.ImageFormat formatOf(String path) {
        // Only a .png ending, in any letter case, gives PNG; every other path is saved as JPEG.
        return path != null && path.toLowerCase().endsWith(".png") ? ImageInfo.ImageFormat.PNG : ImageInfo.ImageFormat.JPEG;
    }

    private static InputStream open(String path) throws IOException {
        // The prefix is dropped, so assets/filters/a.jpg opens filters/a.jpg through the asset
        // manager.
        if (path.startsWith(ASSETS)) {
            Context context = MteApplication.getInstance().getContext();
            if (context == null) {
                throw new IOException("no context for " + path);
            }
            return context.getAssets().open(path.substring(ASSETS.length()));
        }
        return new FileInputStream(path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            // The loop ends when read returns -1 at the end of the stream.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static Bitmap decode(byte[] data, int maxSize, boolean autoRotate) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass reads only the header. Bytes that aren't an image leave the sizes at 0 or
        // below and yield null.
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        options.inSampleSize = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        // Doubles the sample size while the halved longer side stays at or above maxSize. For 4000
        // px and maxSize 1000, 4000/2 and 4000/4 pass but 4000/8 = 500 fails, so the image decodes
        // at 1/4, 1000 px.
        while (maxSize > 0 && longer / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        int degrees = autoRotate ? exifDegrees(data) : 0;
        if (degrees != 0) {
            matrix.postRotate(degrees);
        }
        // The scale finishes what sampling can't. A 3000 px image with maxSize 1000 samples at 2
        // to 1500 px, then scales by 1000/1500 down to 1000 px. Rotation does not change the
        // longer side, so the final size is the same either way.
        float scale = maxSize > 0 ? Math.min(1f, maxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight())) : 1f;
        if (scale < 1f) {
            matrix.postScale(scale, scale);
        }
        if (matrix.isIdentity()) {
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the source itself; only a new bitmap lets the source be
        // recycled.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /** The clockwise turn, in degrees, that the JPEG's EXIF orientation asks for; 0 when it has none. */
    public static int exifDegrees(byte[] data) {
        try {
            int orientation = new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                // Only pure rotations map to degrees. Mirrored orientations and unknown values
                // give 0, so those images load untransformed.
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static NativeBitmap toNativeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The decoded Bitmap is recycled once it is handed to NativeBitmap.createBitmap, so
        // callers hold only the NativeBitmap.
        NativeBitmap result = NativeBitmap.createBitmap(bitmap);
        bitmap.recycle();
        return result;
    }
}
