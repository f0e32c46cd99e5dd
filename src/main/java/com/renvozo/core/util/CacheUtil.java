package com.renvozo.core.util;

import com.renvozo.core.imageloader.ImageInfo;
import com.renvozo.core.imageloader.MteImageLoader;
import com.renvozo.core.types.NativeBitmap;

/** Keeps images in cache files (lossless) and reads them back. */
public class CacheUtil {

    /** Writes image to path; false when the image is empty or the file can't be written. */
    public static boolean image2cache(NativeBitmap image, String path) {
        return MteImageLoader.saveImageToDisk(image, path, 100, ImageInfo.ImageFormat.PNG);
    }

    /** The cached image at path, full size, or null when there is none. */
    public static NativeBitmap cache2image(String path) {
        return MteImageLoader.loadImageFromFileToNativeBitmap(path, -1, false, true);
    }

    /** Reads the cached image at path into dst; false when there is none. */
    public static boolean cache2image(String path, NativeBitmap dst) {
        NativeBitmap image = cache2image(path);
        if (image == null || dst == null) {
            return false;
        }
        dst.setImage(image.getImage());
        return true;
    }
}
