/*
 * Keeps one HttpRequest2 per non-empty tag in a static concurrent map; empty tags and null
 * requests are ignored.
 */
package app.util4;

import android.text.TextUtils;

import com.renvozo.grace.http.HttpRequest2;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 请求注册器
 * <p>
 */
public class RequestRegistry {

    private static ConcurrentHashMap<String, HttpRequest2> requests = new ConcurrentHashMap<>();

    public static void register(String tag, HttpRequest2 request) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        if (request == null) {
            return;
        }
        // Registering a tag again cancels the earlier request before replacing it; unregister only
        // removes the entry and never cancels.
        HttpRequest2 oldRequest = requests.get(tag);
        if (oldRequest != null) oldRequest.cancel();
        requests.put(tag, request);
    }

    public static void unregister(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        requests.remove(tag);
    }

}
