package download;

import android.os.Handler;
import android.os.Looper;

import com.renvozo.business.ads.core.material.downloader.DownloadListener2;

import app.ads.cache.CacheListener;
import logging.Logger2;

/**
 * Gathers the outcome of downloading an ad's materials, one report per URL, into one report to the
 * listener once every URL is done: success (cached when none came from the network) or the first
 * failure's code. Told on the main thread unless the caller runs asynchronously.
 */
public class DownloadCallbackWrapper implements DownloadListener2 {
    private final boolean isAsync;
    private final CacheListener listener;
    private final String tag;
    private int remaining;
    private boolean allCached = true;
    private int failureCode;
    private boolean failed;
    private boolean reported;

    public DownloadCallbackWrapper(CacheListener listener, int count, String tag) {
        this(false, listener, count, tag);
    }

    public DownloadCallbackWrapper(boolean isAsync, CacheListener listener, int count, String tag) {
        this.isAsync = isAsync;
        this.listener = listener;
        this.remaining = count;
        this.tag = tag;
    }

    @Override
    public void onStart(String url) {
        Logger2.debug("DownloadCallbackWrapper", "[" + tag + "] start " + url);
    }

    @Override
    public void onSuccess(String url, int fromMode) {
        synchronized (this) {
            allCached &= fromMode == 1;
        }
        finishOne();
    }

    @Override
    public void onFailure(int statusCode, CharSequence message) {
        synchronized (this) {
            if (!failed) {
                failed = true;
                failureCode = statusCode;
            }
        }
        finishOne();
    }

    private void finishOne() {
        final boolean done;
        synchronized (this) {
            remaining--;
            done = remaining <= 0 && !reported;
            reported |= done;
        }
        if (!done || listener == null) {
            return;
        }
        Runnable report = () -> {
            long endTime = System.currentTimeMillis();
            if (failed) {
                listener.onError(failureCode, endTime);
            } else {
                listener.onSuccess(allCached, endTime);
            }
        };
        if (isAsync) {
            report.run();
        } else {
            new Handler(Looper.getMainLooper()).post(report);
        }
    }
}
