/*
 * A process-wide singleton that tracks open CommonWebViews and pushes events into their pages as
 * MTJs.dispatchEvent calls. Pushes reach only views whose current URL is on the white list. Views
 * join through addObserver and leave through removeObserver, or drop out once they are garbage
 * collected, because the map holds its keys weakly. Every access to the map is synchronized on the
 * map. It also keeps one optional WebProtocolBuilder.
 */
package com.renvozo.webview.core;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.renvozo.webview.utils.Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 这个类主要用于管理一些整体WebView的功能，如通知登录事件等
 */

@SuppressWarnings("unused")
public class MTWebViewManager {

    /**
     * Event names passed as the first argument of dispatchEvent.
     */
    private static final String EVENT_LOGIN_SUCCESS = "meitu-app-login-success";
    private static final String EVENT_LOGIN_CANCEL = "meitu-app-login-cancel";

    private volatile static MTWebViewManager instance;

    /**
     * Used as a weak set, so the values are always null.
     */
    private final WeakHashMap<CommonWebView, Object> observers = new WeakHashMap<>();

    /**
     * Null until registerProtocols is called. Each registration replaces the previous builder.
     */
    private @Nullable
    WebProtocolBuilder protocolBuilder;

    private MTWebViewManager() {

    }

    private boolean isWhiteHost(CommonWebView webView) {
        // A view with no URL yet is never treated as white-listed.
        return !TextUtils.isEmpty(webView.getUrl()) && MTCommandWebH5Utils.isWhiteListHost(webView.getUrl());
    }

    public @Nullable
    WebProtocolBuilder getProtocolBuilder() {
        return protocolBuilder;
    }

    public void registerProtocols(WebProtocolBuilder protocolBuilder) {
        this.protocolBuilder = protocolBuilder;
    }

    /**
     * Double-checked locking. The volatile field makes sure other threads see a fully constructed
     * instance.
     */
    public static MTWebViewManager getInstance() {
        if (instance == null) {
            synchronized (MTWebViewManager.class) {
                if (instance == null) {
                    instance = new MTWebViewManager();
                }
            }
        }

        return instance;
    }

    public void addObserver(CommonWebView webView) {
        if (webView != null) {
            synchronized (observers) {
                // A null view is ignored.
                observers.put(webView, null);
            }
        }
    }

    public void removeObserver(CommonWebView webView) {
        synchronized (observers) {
            observers.remove(webView);
        }
    }

    /**
     * loginData is inserted unquoted as the second JS argument, so it must be a JS expression such
     * as JSON text. A null value becomes the literal null, giving
     * MTJs.dispatchEvent('meitu-app-login-success',null);.
     */
    public void notifyLoginEvent(@Nullable String loginData) {
        synchronized (observers) {
            if (observers.isEmpty()) {
                Utils.w("CommonWebView", "notifyLoginEvent fail.observers is empty");
                return;
            }

            Iterator<Map.Entry<CommonWebView, Object>> iterator = observers.entrySet().iterator();
            CommonWebView webView;
            while (iterator.hasNext()) {
                webView = iterator.next().getKey();
                if (webView != null && isWhiteHost(webView)) {
                    webView.executeJavascript("MTJs.dispatchEvent(\'" + EVENT_LOGIN_SUCCESS + "\'," + loginData + ");");
                }
            }
        }
    }

    /**
     * Sends the cancel event with no data argument. It logs a warning when no views are
     * registered.
     */
    public void notifyLoginCanceledEvent() {
        synchronized (observers) {
            if (observers.isEmpty()) {
                Utils.w("CommonWebView", "notifyLoginCanceledEvent fail.observers is empty");
                return;
            }

            Iterator<Map.Entry<CommonWebView, Object>> iterator = observers.entrySet().iterator();
            CommonWebView webView;
            while (iterator.hasNext()) {
                webView = iterator.next().getKey();
                if (webView != null && isWhiteHost(webView)) {
                    webView.executeJavascript("MTJs.dispatchEvent(\'" + EVENT_LOGIN_CANCEL + "\');");
                }
            }
        }
    }

    /** Passes a page's event with its data (a JSON text) to every other open white-listed page. */
    public void broadcast(@Nullable CommonWebView from, String event, @Nullable String data) {
        synchronized (observers) {
            for (CommonWebView webView : observers.keySet()) {
                if (webView != null && webView != from && isWhiteHost(webView)) {
                    // The event name is quoted and escaped by JSONObject.quote, while data goes in
                    // raw as in the login event. Unlike the login methods, an empty set just sends
                    // nothing, with no warning.
                    webView.executeJavascript("MTJs.dispatchEvent(" + org.json.JSONObject.quote(event) + "," + data + ");");
                }
            }
        }
    }
}
