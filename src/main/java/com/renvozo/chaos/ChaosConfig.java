package com.renvozo.chaos;

import android.content.Context;
import android.text.TextUtils;

import com.renvozo.chaos.dispatcher.DispatchCallbackFactory;
import com.renvozo.chaos.dispatcher.strategy.StrategyFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.callback3.SourceFactory;
import app.trace.ProxyEventListener;
import app.trace.ProxyRequestStats;
import download.cache.DownloadChecker;
import download.cache.ProxyRequest;
import download.cache.VideoProxyCacheManager;
import util.ChaosLog;
import utils.NetworkUtils;

/**
 * The video delivery settings of the process: the request statistics of each played URL (from
 * prepare to release), the hosts that failed for a URL, the players' renewal callbacks and the
 * start of the download strategy.
 */
public final class ChaosConfig {

    private static final ChaosConfig INSTANCE = new ChaosConfig();
    private static final Map<String, String> failedHosts = new ConcurrentHashMap<>();
    private static final DispatchCallbackFactory dispatchCallbackFactory = new DispatchCallbackFactory();

    /** Whether 1080p files may be picked; when false the dispatch and strategy leave them out. */
    public static boolean support1080P = true;

    private final Map<String, ProxyEventListener> stats = new ConcurrentHashMap<>();
    private volatile Context context;

    private ChaosConfig() {
    }

    public static ChaosConfig getInstance() {
        return INSTANCE;
    }

    /** Before a dispatch: keeps the context and loads the download strategy (once per process). */
    public static void initialize(Context context, SourceFactory factory) {
        INSTANCE.context = context.getApplicationContext();
        StrategyFactory.initStrategy(INSTANCE.context, factory, !NetworkUtils.isWifi(INSTANCE.context));
    }

    /** The renewal callbacks the players hand in, by video. */
    public static DispatchCallbackFactory getDispatchCallbackFactory() {
        return dispatchCallbackFactory;
    }

    public static void setDebug(boolean debug) {
        ChaosLog.setEnabled(debug);
    }

    /** The host that last failed to stream the URL. */
    public static void reportHost(String url, String host) {
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(host)) {
            failedHosts.put(url, host);
        }
    }

    public Context getContext() {
        return context;
    }

    /** Starts the statistics of one play of the URL. */
    public void prepare(Context context, String url) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        if (!TextUtils.isEmpty(url)) {
            stats.put(url, new ProxyRequestStats());
        }
    }

    public ProxyEventListener getStats(String url) {
        return TextUtils.isEmpty(url) ? null : stats.get(url);
    }

    public void release(String url) {
        if (!TextUtils.isEmpty(url)) {
            stats.remove(url);
        }
    }

    /**
     * Fetches a video into the cache ahead of its play. The source is the video's address, or with
     * byKey the cache key the player will open it by (its proxy address). The headers name the
     * fetcher to the server; the cache's own download sends none of its own.
     */
    public void preload(Context context, VideoProxyCacheManager cache, boolean byKey, String source,
            Map<String, String> headers) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        if (cache != null && !TextUtils.isEmpty(source)) {
            cache.preload(new ProxyRequest(source));
        }
    }

    /** The address the player opens for the URL: the cached file, else the URL. */
    public String getProxyUrl(Context context, DownloadChecker checker, String url) {
        return checker == null ? url : checker.getProxyUrl(url);
    }
}
