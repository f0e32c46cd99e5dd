/*
 * Keeps one process-wide Bitmap in a static field with static get and set accessors.
 */
package app.cache2;

import android.graphics.Bitmap;

public class BitmapHolder {
    public static Bitmap cached;

    public static Bitmap getBitmap(){
        return cached;
    }
    public static void setBitmap(Bitmap bitmap){
        cached = bitmap;
    }

}
