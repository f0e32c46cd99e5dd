/*
 * Wraps a bitmap in a drawable that counts its users and recycles the bitmap once that count falls
 * to zero or below, but only after it has been marked in use at least once.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 可自动回收bitmap的Drawable的实现类
 */
public class RecyclableBitmapDrawable extends BitmapDrawable {

    private int pendingCount;
    private boolean recyclable;
    private int targetCount;

    /**
     * 判断Bitmap是否可用, 如果可用, 返回true, 否则返回false
     */
    private synchronized boolean isBitmapValid() {
        final Bitmap mBitMap = getBitmap();
        return mBitMap != null && !mBitMap.isRecycled();
    }

    /**
     * 回收Bitmap的方法。true表示正在使用，false表示要回收
     */
    public void setInUse(boolean inUse) {
        synchronized (this) {
            if (inUse) {
                targetCount++;
                recyclable = true;
            } else {
                targetCount--;
            }
        }
        // Runs after every change, so the call that takes the count from 1 to 0 recycles the
        // bitmap at once; for example true, true, false, false recycles on the fourth call.
        recycleIfUnused();
    }

    /**
     * 判断要不要回收当前bitmap, 如果要回收, 就直接回收
     */
    private synchronized void recycleIfUnused() {
        if (pendingCount <= 0 && targetCount <= 0 && recyclable && isBitmapValid()) {
            getBitmap().recycle();
        }
    }
}
