package processing;

import android.graphics.Bitmap;

/**
 * Prepares a result picture for saving as JPEG, which keeps no transparency: the picture is marked
 * opaque, so it is encoded as it shows on a plain background.
 */
public class BitmapProcessor {

    public static void process(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap.isMutable()) {
            bitmap.setHasAlpha(false);
        }
    }
}
