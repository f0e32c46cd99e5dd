/*
 * Holds one process-wide Bitmap in an unsynchronized static field.
 */
package app.state;

import android.graphics.Bitmap;

public class SharedBitmap {
    public static Bitmap bitmap;

}
