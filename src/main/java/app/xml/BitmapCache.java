/*
 * Keeps decoded bitmaps in one process-wide map keyed by URL string, created lazily through
 * getInstance. Replacing or removing an entry recycles the old bitmap, so the cache owns what it
 * stores.
 */
package app.xml;

import android.graphics.Bitmap;

import com.renvozo.pug.core.PugLog;

import java.util.Hashtable;

import ui.BitmapUtils;

public class BitmapCache {
    private static BitmapCache instance;
    private Hashtable<String, Bitmap> bitmaps = null;

    private BitmapCache() {
        bitmaps = new Hashtable<>();
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public Bitmap getBitmap(final String url) {
        if (bitmaps.containsKey(url)) {
            return bitmaps.get(url);
        }

        return null;
    }

    /**
     * Storing the same instance again does nothing. Any other bitmap first recycles the one held
     * for the URL, then is stored only if BitmapUtils.isValid accepts it, so an invalid bitmap
     * leaves the URL empty.
     */
    public void putBitmap(Bitmap bitmap, String url) {
        if (bitmap != null && bitmaps.get(url) == bitmap) {
            return;
        }
        removeBitmap(url);

        if (url != null) {
            if (BitmapUtils.isValid(bitmap)) {
                bitmaps.put(url, bitmap);
            }
        }
    }

    public void removeBitmap(String url) {
        if (bitmaps.containsKey(url)) {
            Bitmap bm = bitmaps.get(url);
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
                PugLog.recordLevel3("BitmapCache", "removeBitmap =============recycle bitmap=======");
            }
            bitmaps.remove(url);
        }
    }
}
