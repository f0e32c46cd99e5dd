package bitmapcheck;

import android.graphics.Bitmap;

/**
 * Checks on bitmaps before they are used or written.
 */
public final class BitmapChecks {

    private BitmapChecks() {
    }

    /** True for a bitmap that is there, not recycled and not empty. */
    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }
}
