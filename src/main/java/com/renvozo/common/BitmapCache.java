/*
 * Process-wide static holders for the current image: a bitmap with a getter and setter, a preview
 * bitmap, a hasImage flag with a timestamp, and two maps from string keys to
 * ImageProcessProcedure, one of them holding weak references. setTimestamp marks an image as
 * present, and clear resets the flag and sets the time to -1.
 */
package com.renvozo.common;

import android.graphics.Bitmap;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.ImageProcessProcedure;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
    public static final HashMap<String, WeakReference<ImageProcessProcedure>> weakProcedureCache = new HashMap<>();
    public static Bitmap previewBitmap = null;
    public static long lastUpdateTime;
    public static boolean hasImage = false;
    public static final Map<String, ImageProcessProcedure> procedureCache = new HashMap<>();
    private static Bitmap image = null;

    public static Bitmap getImage() {
        return image;
    }

    /**
     * Leaves image, previewBitmap and both maps untouched.
     */
    public static void clear() {
        hasImage = false;
        lastUpdateTime = -1;
    }

    /**
     * !!!慎用
     */
    public static void setImage(Bitmap image) {
        BitmapCache.image = image;
    }

    /**
     * !!!慎用
     */
    public static void setImageFrom(NativeBitmap src) {
        // A null source clears the stored bitmap.
        setImage(src == null ? null : src.getImage());
    }

    public static void setTimestamp(long timestamp) {
        hasImage = true;
        BitmapCache.lastUpdateTime = timestamp;
    }
}
