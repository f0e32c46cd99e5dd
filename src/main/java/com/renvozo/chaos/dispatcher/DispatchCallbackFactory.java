package com.renvozo.chaos.dispatcher;

import com.danikula.videocache.lib3.UrlUtils;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The renewal callbacks of the playing videos, by video (its address less scheme and query, so
 * http/https and signed variants of one video meet); held weakly, as the player holds its own.
 */
public class DispatchCallbackFactory {

    private final Map<String, WeakReference<DispatchCallback>> callbacks = new ConcurrentHashMap<>();

    public void register(String url, DispatchCallback callback) {
        if (url != null && callback != null) {
            callbacks.put(UrlUtils.stripFirstSegment(url), new WeakReference<>(callback));
        }
    }

    public DispatchCallback getCallback(String url) {
        WeakReference<DispatchCallback> ref = callbacks.get(UrlUtils.stripFirstSegment(url));
        return ref == null ? null : ref.get();
    }
}
