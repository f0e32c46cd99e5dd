/*
 * Holds one process-wide map from image url to decoded drawable. loadImages decodes each of the
 * ad's image urls from the file that ImageLoader reports cached for the lru type, and the splash
 * page then reads each drawable with get and drops it with remove or clear. The instance lock
 * guards the map, but decoding runs outside it, so in load only the put holds the lock. The
 * listener is called on the calling thread after every decode has been tried.
 */
package com.renvozo.business.ads.core.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.bean.AdDataBean;

import java.util.HashMap;
import java.util.Map;

/**
 * Decodes the splash ad's images (background and image elements) from the material cache before
 * the splash page opens, so its builders can show them at once; each is taken once.
 */
public final class SplashImageHelper {
    private static final SplashImageHelper INSTANCE = new SplashImageHelper();
    /**
     * Keyed by the url exactly as given, so loading a url again replaces its earlier drawable.
     */
    private final Map<String, Drawable> drawables = new HashMap<>();

    public interface SplashImageListener {
        void onSuccess();

        void onFailure();
    }

    private SplashImageHelper() {
    }

    public static SplashImageHelper getInstance() {
        return INSTANCE;
    }

    public synchronized Drawable get(String url) {
        return url == null ? null : drawables.get(url);
    }

    public synchronized void remove(String url) {
        drawables.remove(url);
    }

    public synchronized void clear() {
        drawables.clear();
    }

    /** Decodes every image of the ad; the listener hears onFailure if one of them is not cached. */
    public void loadImages(AdDataBean adDataBean, String lruType, SplashImageListener listener) {
        // A null ad or a null render info leaves this false, so the listener hears onFailure.
        boolean allLoaded = adDataBean != null && adDataBean.render_info != null;
        if (allLoaded) {
            allLoaded = load(adDataBean.render_info.background, lruType);
            if (adDataBean.render_info.elements != null) {
                for (AdDataBean.ElementsBean element : adDataBean.render_info.elements) {
                    if (element != null && element.element_type == AdDataBean.ELEMENT_RES_TYPE_IMAGE) {
                        // The &= still runs load for later elements after one fails, so the cached
                        // images still get decoded. For example, background ok, element 1 not
                        // cached and element 2 ok gives false with two drawables stored.
                        allLoaded &= load(element.resource, lruType);
                    }
                }
            }
        }
        if (listener != null) {
            if (allLoaded) {
                listener.onSuccess();
            } else {
                listener.onFailure();
            }
        }
    }

    private boolean load(String url, String lruType) {
        if (TextUtils.isEmpty(url)) {
            // An empty url means there is no image to show, which is not counted as a failure.
            return true;
        }
        String path = ImageLoader.getCachedFilePath(url, lruType);
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        synchronized (this) {
            drawables.put(url, new BitmapDrawable(GlobalAdConfig.getApplication().getResources(), bitmap));
        }
        return true;
    }
}
