/*
 * Keeps one process-wide map from a long id to an HttpRequest2, so a request can be looked up or
 * cancelled later by id; every method locks that same map.
 */
package com.renvozo.meitupic.meltenor.core.downloadservice;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import com.renvozo.grace.http.HttpRequest2;

import logging.Logger2;

/**
 * http请求的注册表与回收机制
 */
public class RequestRegistry {
    private static final LongSparseArray<HttpRequest2> requests = new LongSparseArray<>();

    /**
     * Replaces any request already under the id without cancelling it, and returns the argument.
     */
    public static HttpRequest2 register(long id, @NonNull HttpRequest2 request) {
        synchronized (requests) {
            requests.put(id, request);
            return request;
        }
    }

    /**
     * Cancels and forgets each registered id; unknown ids are skipped.
     */
    public static void cancel(long... ids) {
        synchronized (requests) {
            for (long id : ids) {
                HttpRequest2 request = requests.get(id);
                if (request != null) {
                    Logger2.log("MelteNor", "[" + id + "]网络请求存在,取消");
                    request.cancel();
                    requests.delete(id);
                }
            }
        }
    }

    /**
     * Forgets the id without cancelling its request.
     */
    public static void remove(long id) {
        synchronized (requests) {
            if (requests.indexOfKey(id) >= 0) {
                Logger2.log("MelteNor", "[" + id + "]请求存在,删除");
                requests.delete(id);
            } else {
                Logger2.log("MelteNor", "[" + id + "]请求已取消");
            }
        }
    }

    /**
     * Returns null when the id was never registered or was already cancelled or removed.
     */
    public static HttpRequest2 get(long id) {
        synchronized (requests) {
            HttpRequest2 request = requests.get(id);
            if (request == null) {
                Logger2.log("MelteNor", "[" + id + "]请求不存在");
            }
            return request;
        }
    }
}
