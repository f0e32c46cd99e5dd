/*
 * Sits between a playback engine and a statistics report. Each PlaybackListener event goes to the
 * ReportListener taken from a StatisticsCenter, and open resolves the URL to play through
 * ChaosConfig or the DownloadChecker. The buffering and ready flags, shared by the playback and
 * cache callbacks, decide when a 3-second timeout is posted on the main-thread Handler; when the
 * timeout fires, it calls onCacheReady on the weakly held cache listener. Errors and completion
 * also read the per-URL ProxyRequestStats to report hosts, cache state and file size. Until open
 * sets playUrl, currentUrl and the controller, onError and onCompletion do little more than
 * forward.
 */
package media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import dispatch.quality.ReportListener;
import dispatch.quality.StatisticsCenter;
import dispatch.quality.StatisticsReport;

import org.json.JSONObject;

import download.cache.CacheCallback;
import download.cache.CacheListener;
import download.cache.DownloadChecker;

import app.trace.ProxyRequestStats;

import com.renvozo.chaos.ChaosConfig;
import com.renvozo.chaos.ChaosUtils;
import com.renvozo.chaos.dispatcher.DispatchCallback;

import util.ChaosLog;

public class VideoPlayer implements PlaybackListener, CacheListener {
    private DownloadChecker playerController;
    /**
     * Held weakly so the player does not keep the listener alive. A null or cleared reference
     * disables both the buffering timeout and the forwarding of cache callbacks.
     */
    private WeakReference<CacheListener> listenerRef;
    private boolean buffering = false;
    private boolean ready = false;
    private String playUrl, currentUrl;
    private StatisticsCenter factory;
    private ReportListener renderer;
    /**
     * Stays -1 until parseFileSize measures a local file; onCompletion copies it into the stats
     * only when it is above 0.
     */
    private int fileSize = -1;
    private WeakReference<DispatchCallback> dispatcherRef;
    /**
     * Stays -1 until onError sees a download error, then holds the HTTP response code from the
     * stats.
     */
    private int cacheProgress = -1;
    private JSONObject metadata;
    private VideoSource videoSource;

    public VideoPlayer() {
        initRenderer();
    }

    /**
     * Bound to the main looper, so the timeout runs on the main thread whatever thread posted it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-reads the weak reference when it fires, so a listener collected or cleared during the 3
     * seconds is skipped.
     */
    private Runnable bufferingTimeout = new Runnable() {
        @Override
        public void run() {
            if (listenerRef == null) {
                return;
            }
            CacheListener callback = listenerRef.get();
            if (callback != null) {
                callback.onCacheReady();
            }
        }
    };

    @Override
    public void onBufferingEnd() {
        if (ChaosLog.isEnabled()) {
            ChaosLog.log("Buffering End");
        }
        buffering = false;
        renderer.onBufferingEnd();

        // A timeout is posted only while ready is true, and nothing here sets ready back to false.
        // When not ready, there is nothing pending to remove.
        if (ready) {
            handler.removeCallbacks(bufferingTimeout);
        }
    }

    @Override
    public void onBufferingStart(long videoCurPosition) {
        if (ChaosLog.isEnabled()) {
            ChaosLog.log("Buffering Start");
        }
        buffering = true;
        renderer.onBufferingStart(videoCurPosition);

        scheduleBufferingTimeout();
    }

    /**
     * Posting again before the first run fires queues a second run, and removeCallbacks drops
     * every pending copy. For example, onPrepared sets buffering, then onCacheReady sets ready and
     * posts; if 3 seconds pass without onBufferingEnd or onCompletion, the listener's onCacheReady
     * is called.
     */
    private void scheduleBufferingTimeout() {
        if (ready && buffering && listenerRef != null && listenerRef.get() != null) {
            handler.postDelayed(bufferingTimeout, 3000L);
        }
    }

    @Override
    public void setCacheCallback(CacheCallback callback) {

        // With no listener set, the callback is dropped.
        if (listenerRef != null) {
            CacheListener listener = listenerRef.get();
            if (listener != null) {
                listener.setCacheCallback(callback);
            }
        }

    }

    /**
     * Sub-code 0 returns early when the controller reports currentUrl as cached. Otherwise
     * sub-codes 1 and 2 are checked independently, and both may be reported for the same stats.
     */
    private void reportCacheState(ProxyRequestStats info, final boolean sendToDispatcher) {

        if (playerController == null) {
            return;
        }

        if (playerController.isCached(currentUrl)) {
            ChaosLog.reportEvent(3, 0, null);
            return;
        }

        if (info != null) {
            if (info.getUseBufferInfo() > 0 && !info.isStreamable()) {
                ChaosLog.reportEvent(3, 1, null);
            }

            if (info.isBitrateFileError()) {
                ChaosLog.reportEvent(3, 2, null);
            }
        }
    }

    private void initRenderer() {
        factory = new StatisticsCenter();
        renderer = factory.getReport();
    }

    /**
     * Only URLs starting with "file" are measured. File.length gives 0 for a missing file, which
     * onCompletion ignores, and the int cast wraps lengths above 2147483647 bytes. A JSONException
     * from put is swallowed after fileSize is already set.
     */
    private void parseFileSize(String url) {
        if (url == null || !url.startsWith("file")) {
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                String uriFilePath = uri.getPath();
                if (!TextUtils.isEmpty(uriFilePath)) {
                    File file = new File(uriFilePath);
                    fileSize = (int) file.length();
                    if (metadata == null) {
                        metadata = new JSONObject();
                    }
                    metadata.put("url", url);
                    metadata.put("fileSize", fileSize);
                }
            }
        } catch (Exception e) {
            // file size stays unknown
        }
    }

    @Override
    public void onError(long videoCurPosition, String message) {
        // Stats are looked up by the cache key playUrl, while the host report and the cache check
        // use the resolved currentUrl.
        ProxyRequestStats requestStats = null;
        if (!TextUtils.isEmpty(playUrl)) {
            requestStats = (ProxyRequestStats) ChaosConfig.getInstance().getStats(playUrl);
        }

        if (requestStats != null && !requestStats.isStreamable()) {
            ChaosConfig.reportHost(currentUrl, requestStats.getLastHost());
        }

        // Zero bytes downloaded plus proxy errors is treated as a download error, which marks the
        // player ready. The response code is kept only for download errors, and getCacheProgress
        // reads it.
        boolean downloadError = requestStats != null && requestStats.getDownloadFileSize() == 0
                && requestStats.getProxyErrorCount() > 0;
        // For example, stats with 0 bytes downloaded, two proxy errors and response code 404 give
        // ready true and cacheProgress 404. With one byte downloaded, neither value changes.
        if (downloadError) {
            ready = true;
            cacheProgress = requestStats.getResponseCode();
        }

        if (ChaosLog.isEnabled()) {
            if (downloadError) {
                ChaosLog.log(String.format(Locale.getDefault(), "DownloadError!playUrl=%s,videoCurPosition:%d,error=%s", playUrl, videoCurPosition, message));
            } else {
                ChaosLog.log(String.format(Locale.getDefault(), "onError!playUrl=%s,videoCurPosition:%d,error=%s", playUrl, videoCurPosition, message));
            }
        }

        reportCacheState(requestStats, true);
        renderer.onError(videoCurPosition, message);
    }

    @Override
    public void onProgress(long currentPosition, long duration, boolean isCache) {
        renderer.onProgress(currentPosition, duration, isCache);
    }

    @Override
    public void onSeekComplete(long currentPosition) {
        renderer.onSeekComplete(currentPosition);
    }

    @Override
    public void onPlayStateChanged(int state) {
        // Any state change ends buffering, so no new timeout is scheduled until buffering starts
        // again. A timeout that was already posted is not cancelled here.
        buffering = false;
        renderer.onPlayStateChanged(state);
    }

    @Override
    public void onCompletion(long currentPosition, long duration) {
        renderer.onCompletion(currentPosition, duration);

        handler.removeCallbacks(bufferingTimeout);

        if (!TextUtils.isEmpty(playUrl)) {
            ProxyRequestStats info = (ProxyRequestStats) ChaosConfig.getInstance().getStats(playUrl);

            if (info != null) {
                if (fileSize > 0) {
                    info.setFileSize(fileSize);
                }
                factory.setCallback(info);
            }
            // videoSource is set only by open, so the release and the unregistering happen only
            // for a player that was opened.
            if (videoSource != null) {
                ChaosConfig.getInstance().release(playUrl);
                DownloadChecker controller = playerController;
                if (controller != null) {
                    controller.unregisterCacheListener(this, playUrl);
                }
            }
        }
        // Clearing the listener stops scheduleBufferingTimeout from posting again.
        listenerRef = null;
    }

    @Override
    public void onCacheReady() {
        // Schedules right away in case buffering is already under way.
        ready = true;
        scheduleBufferingTimeout();
    }

    @Override
    public void onPrepared() {
        // Counts the span after prepare as buffering, so a cache-ready signal arriving before
        // playback starts still schedules the timeout.
        buffering = true;
        renderer.onPrepared();
    }

    /**
     * source and controller are dereferenced without checks, so both must be non-null. A non-empty
     * proxyUrl is played through ChaosConfig; otherwise originalUrl is resolved by the controller.
     * For example, proxyUrl "" with originalUrl U gives url U and calls controller.getProxyUrl(U).
     */
    public String open(Context context, DownloadChecker controller, VideoSource source) {
        this.videoSource = source;
        renderer.onReport(source.getSourceTag(), source.getOriginalUrl());

        playerController = controller;
        playUrl = source.getCacheKey();
        String proxyUrl = source.getProxyUrl();
        String originalUrl = source.getOriginalUrl();
        boolean playable = false;
        String url = TextUtils.isEmpty(proxyUrl) ? originalUrl : proxyUrl;
        if (!TextUtils.isEmpty(proxyUrl)) {
            playable = true;
        }

        ChaosConfig.getInstance().prepare(context, playUrl);
        // The page's renewal callback answers the dispatcher when the CDN refuses this video.
        if (dispatcherRef != null && dispatcherRef.get() != null) {
            ChaosConfig.getDispatchCallbackFactory().register(originalUrl, dispatcherRef.get());
        }
        // The cache listener is registered under the chosen url, not under the cache key.
        if (listenerRef != null && listenerRef.get() != null) {
            controller.registerCacheListener(this, url);
        }

        currentUrl = url;

        String finalUrl = null;
        if (playable) {
            ChaosConfig config = ChaosConfig.getInstance();
            finalUrl = config.getProxyUrl(context, controller, url);
        } else {
            finalUrl = controller.getProxyUrl(url);
        }

        parseFileSize(finalUrl);
        return finalUrl;
    }

    public int getCacheProgress() {
        return cacheProgress;
    }

    /**
     * The params come from this player's StatisticsCenter, keyed by what. changeParams affects
     * only the report URL.
     */
    public StatisticsReport buildEventInfo(int what, boolean changeParams) {
        StatisticsReport info = new StatisticsReport();
        info.setUrl(ChaosUtils.getReportUrl(changeParams));
        info.setParams(factory.buildParams(what));
        return info;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * A null dispatcher clears the existing weak reference but keeps the wrapper object, so open's
     * get() check then finds nothing to register.
     */
    public void setDispatcher(DispatchCallback dispatcher) {
        if (dispatcher != null) {
            dispatcherRef = new WeakReference<>(dispatcher);
        } else if (dispatcherRef != null) {
            dispatcherRef.clear();
        }
    }

}
