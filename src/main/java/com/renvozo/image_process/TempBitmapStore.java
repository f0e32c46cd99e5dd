/*
 * Holds Bitmaps by integer key in a lazily created, process-wide singleton, with every instance
 * method synchronized. putBitmap first drops the entry under the previous key, so the store holds
 * at most one bitmap. For example, putting under key 1 and then key 2 leaves only key 2, and
 * takeBitmap(1) then returns null.
 */
package com.renvozo.image_process;

import android.graphics.Bitmap;
import android.util.SparseArray;

public class TempBitmapStore {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance.
     */
    private static volatile TempBitmapStore instance = null;

    private SparseArray<Bitmap> bitmaps = new SparseArray<>();
    private int lastKey = 0;

    public static TempBitmapStore getInstance() {
        if (instance == null) {
            synchronized (TempBitmapStore.class) {
                if (instance == null) {
                    instance = new TempBitmapStore();
                }
            }
        }
        return instance;
    }

    public synchronized Bitmap takeBitmap(int key) {
        Bitmap bitmap = bitmaps.get(key);
        bitmaps.remove(key);
        return bitmap;
    }

    public synchronized void clear() {
        lastKey = 0;
        if (bitmaps.size() != 0) {
            bitmaps.clear();
        }
    }

    public synchronized void removeBitmap(int key) {
        bitmaps.remove(key);
    }

    public synchronized void putBitmap(Bitmap bitmap, int key) {
        bitmaps.remove(lastKey);
        bitmaps.put(key, bitmap);
        lastKey = key;
    }
}
