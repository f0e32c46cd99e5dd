/*
 * Base for HTTP tasks that holds the method and a URL path. requestAsyncWithCallback checks
 * GlobalAdConfig.isAllowUseNetwork, turns the path into a full URL with the configured API base,
 * then hands off to the subclass's performRequest. When network use is not allowed the call does
 * nothing and no callback is invoked.
 */
package com.renvozo.business.ads.core.agent;

import android.content.Context;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.grace.http.impl.HttpResponseHandler;

import logging.Logger2;
import com.renvozo.library.uxkit.util.codingUtil.StringUtils;

import java.util.Map;

public abstract class HttpBaseTask<T> {

    private static final boolean DEBUG = Logger2.DEBUG;

    /**
     * Read once per task, at construction, from GlobalAdConfig.
     */
    protected final Context context = GlobalAdConfig.getApplication();

    protected final String url;
    protected final String method;

    protected HttpBaseTask(String method, String url) {
        this.method = method;
        this.url = url;
    }

    protected abstract void fillParams(Map<String, String> params);

    protected abstract void performRequest(String method, String url, HttpResponseHandler callback);

    /**
     * Prefixes the API base URL unless the given URL already starts with it; for example, with
     * base B, the path /x becomes B/x, while B/x is kept as it is.
     */
    protected String processUrl2(String url) {
        if (DEBUG) {
            Logger2.debug("MtbHttpBaseTask", "processUrl() called with: url = [" + url + "]");
        }
        String apiUrl = GlobalAdConfig.getApiBaseUrl();
        if (!StringUtils.startsWith(url, apiUrl)) {
            url = apiUrl + url;
        }
        return url;
    }

    public void requestAsync2() {
        if (DEBUG) {
            Logger2.debug("MtbHttpBaseTask", "requestAsync() called");
        }
        requestAsyncWithCallback(null);
    }

    /**
     * Declared final so subclasses cannot skip the network check or the URL processing.
     */
    public final void requestAsyncWithCallback(HttpResponseHandler callback) {
        if (DEBUG) {
            Logger2.debug("MtbHttpBaseTask", "requestAsync() called with: callback = [" + callback + "]");
        }
        if (GlobalAdConfig.isAllowUseNetwork()) {
            String urlProcessed = processUrl2(url);
            if (DEBUG) {
                Logger2.debug("MtbHttpBaseTask", "api url: " + urlProcessed);
            }
            performRequest(method, urlProcessed, callback);
        } else {
            if (DEBUG) {
                Logger2.debug("MtbHttpBaseTask", "MtbGlobalAdConfig.isAllowUseNetwork() is false");
            }
        }
    }
}
