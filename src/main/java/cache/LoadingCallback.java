package cache;

import android.graphics.drawable.Drawable;

import imageload.DrawableLoadCallback;

/** Told when an ad image has loaded from the cache (the caller shows it) or failed. */
public abstract class LoadingCallback implements DrawableLoadCallback {
    public abstract void onLoadingComplete(Drawable drawable);

    public abstract void onLoadingFailed(Throwable e, String failReason);

    @Override
    public void onDrawableLoaded(Drawable drawable) {
        onLoadingComplete(drawable);
    }

    @Override
    public void onError(Throwable throwable, String url) {
        onLoadingFailed(throwable, url);
    }

    @Override
    public void onLoadFailed(Throwable throwable, String url) {
        onLoadingFailed(throwable, url);
    }
}
