/*
 * Loads an image URL straight into an ImageView through the shared ImageLoader, with no cropping
 * or reshaping of its own, and tells the listener when loading fails.
 */
package app.image.adjust;

import android.widget.ImageView;

import com.renvozo.business.ads.core.utils.ImageLoader;

import logging.Logger2;

import disk.cache.ImageLoadCallback;

import presenter.PresenterBinder;
import presenter.PresenterListener;
import presenter.PresenterViewHolder;

/**
 * 默认图片处理
 *
 */
public class DefaultImageAdjust implements PresenterBinder {
    private static final boolean DEBUG = Logger2.DEBUG;


    @Override
    public void bindView(final PresenterViewHolder viewHolder,
                            final PresenterListener<PresenterViewHolder> listener,
                            final ImageView imageView, final String url, String tags) {
        if (DEBUG) {
            Logger2.log("DefaultImageAdjust", "adjustImage() called with: displayView = [" + viewHolder + "], controlStrategy = [" + listener + "], imageView = [" + imageView + "], url = [" + url + "]");
        }
        // Only the failure callback is overridden here. On failure it still calls onImageLoaded,
        // passing the original url rather than the uri the loader reports, and it skips a null
        // listener.
        ImageLoader.loadImage(imageView, url, tags, false, true, new ImageLoadCallback() {
            @Override
            public void onLoadFailed(final Throwable t, final String uri) {
                if (DEBUG) {
                    Logger2.log("DefaultImageAdjust", "catchException() called with: e = [" + t + "], uri = [" + uri + "]");
                }
                if (listener != null) {
                    listener.onImageLoaded(viewHolder,imageView,url);
                }
            }
        });
    }
}
