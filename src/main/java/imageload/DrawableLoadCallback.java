package imageload;

import android.graphics.drawable.Drawable;

import disk.cache.ImageLoadCallback;

/** An image load callback that takes the loaded image itself, to show it in its own way. */
public interface DrawableLoadCallback extends ImageLoadCallback {
    void onDrawableLoaded(Drawable drawable);
}
