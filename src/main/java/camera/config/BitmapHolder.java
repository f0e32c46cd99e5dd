/*
 * Process-wide holder, created eagerly, through which one part of the app can hand a single Bitmap
 * to another.
 */
package camera.config;

import android.graphics.Bitmap;

public class BitmapHolder
{
    private static BitmapHolder instance=new BitmapHolder();
    public static BitmapHolder getInstance(){
        return instance;
    }

    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
