/*
 * Bridges a page's request for an HTTP GET or POST into a native network call and posts the result
 * back to the page's JavaScript. execute() asks the base class for the page's parameters, parses
 * them by hand into a Model, and hands that to the private execute(Model). That overload picks GET
 * or POST from the URI host, builds the query string or body map and the headers, and starts a
 * background thread. The thread calls the listener's synchronous request method and may cache a
 * valid JSON response under cache_key. It then answers the page with the response or error code
 * 110, and hides loading or shows the error on the main thread as the page asked.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.renvozo.webview.utils.UnProguard;
import com.renvozo.webview.utils.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import utils.NetworkUtils;

/**
 * 代理服务器脚本 <br/>
 * scheme: mtcommand <br/>
 */
public class MTCommandRequestProxyScript extends MTScript {

    private static final String TAG = "CommonWebView" + "[" + MTCommandRequestProxyScript.class.getSimpleName() + "]";

    /**
     * Hosts this script answers to; they are matched case-insensitively both in
     * MTCommandScriptExecutor and in execute(Model). The two mt-prefixed variants also require
     * isWhiteListHost() to pass before any request is made.
     */
    public static final String MT_SCRIPT_GET = "getproxy";

    public static final String MT_SCRIPT_GET_MT = "mtgetproxy";

    public static final String MT_SCRIPT_POST = "postproxy";

    public static final String MT_SCRIPT_POST_MT = "mtpostproxy";

    /**
     * Keys read from the page's JSON parameter string in notify(); the Model fields carry the same
     * names.
     */
    private static final String DATA = "data";

    private static final String URL = "url";

    private static final String CACHE_KEY = "cache_key";

    private static final String SHOW_LOADING = "show_loading";

    private static final String SHOW_ERROR = "show_error";

    private static final String HEADER = "headers";

    private static final String TIMEOUT = "timeoutInterval";

    /**
     * Final request URL, set from model.url and extended with GET parameters before the worker
     * thread starts; the thread and showError read it later, so it must be complete by then.
     */
    private String mRequestURL;

    public MTCommandRequestProxyScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean execute() {

        // The JSON is parsed by hand in notify() instead of relying on the callback's Model.class
        // mapping; a null value ends the command without any reply to the page.
        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void notify(String value) {
                if (value == null) {
                    return;
                }
                Model model = new Model();
                // If the string is not valid JSON the constructor throws, the exception is
                // swallowed and a default Model (null strings, false, 0) still goes on, which then
                // stops at the empty-URL check. Missing keys give "" for strings, false and 0.
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    model.data = jsonObject.optString(DATA);
                    model.url = jsonObject.optString(URL);
                    model.cache_key = jsonObject.optString(CACHE_KEY);
                    model.show_loading = jsonObject.optBoolean(SHOW_LOADING);
                    model.show_error = jsonObject.optBoolean(SHOW_ERROR);
                    model.headers = jsonObject.optString(HEADER);
                    model.timeoutInterval = jsonObject.optInt(TIMEOUT);
                } catch (Exception e) {
                }

                onReceiveValue(model);
            }

            @Override
            public void onReceiveValue(Model value) {
                Utils.d(TAG, "onReceiveValue:" + value);
                // Qualified so it reaches the outer private execute(Model) rather than a method of
                // this callback.
                MTCommandRequestProxyScript.this.execute(value);
            }
        });
        // True only means the parameter request was issued; the request and the reply to the page
        // happen asynchronously.
        return true;
    }

    private boolean execute(final Model model) {
        Uri uri = getProtocolUri();
        /** URI连接不符合规范排除掉,判断scheme、host都有可能出现问题 */
        if (uri == null) {
            Utils.w(TAG,"uri == null , return");
            return false;
        }
        String mtScript = uri.getHost();
        // Only postproxy and mtpostproxy count as POST; every other host, getproxy included, is
        // handled as GET. Example: host "MtPostProxy" sets both isPost and the whitelist flag to
        // true.
        final boolean isPost = mtScript != null && (MT_SCRIPT_POST.equalsIgnoreCase(mtScript) || MT_SCRIPT_POST_MT
                .equalsIgnoreCase(mtScript));
        final boolean isMeituProxy = mtScript != null && (MT_SCRIPT_GET_MT
                .equalsIgnoreCase(mtScript) || MT_SCRIPT_POST_MT.equalsIgnoreCase(mtScript));

        // A non-whitelisted page gets no reply and no request, yet true is returned so the command
        // counts as handled.
        if (isMeituProxy && !isWhiteListHost()) {
            Utils.w(TAG, "current url is not in WHITE LIST.");
            return true;
        }

        mRequestURL = model.url;
        // Both false returns happen before the loading state is raised, so no dismiss is needed on
        // these paths.
        if (TextUtils.isEmpty(mRequestURL)) {
            Utils.w(TAG,"mRequestURL isEmpty , return");
            return false;
        }

        final boolean needShowError = model.show_error;

        final boolean needShowLoading = model.show_loading;

        final String cacheKey = model.cache_key;

        final NetworkConfig networkConfig = new NetworkConfig();
        networkConfig.isMeituProxy = isMeituProxy;
        networkConfig.requestURL = model.url;

        // Loading is raised on the calling thread; every path in the worker thread lowers it again
        // when show_loading was set.
        if (needShowLoading && mCommandScriptListener != null) {
            mCommandScriptListener.onWebViewLoadingStateChanged(getActivity(), true);
        }

        // 处理URL中有Get参数
        final HashMap<String, String> subParams;
        // Both branches turn data into the same map; for POST it is passed as the body, for GET it
        // is also appended to the URL.
        if (isPost) {
            subParams = jsonToMap(model.data);
            networkConfig.requestParams = subParams;
        } else {
            subParams = jsonToMap(model.data);
            String parameters = getHttpGetParameters(subParams);
            networkConfig.requestParams = subParams;
            if (!TextUtils.isEmpty(parameters)) {
                // getHttpGetParameters returns a string starting with "?"; if the URL already has
                // a query, that "?" is dropped and "&" joins the two. Example: "/p?a=1" with
                // "?b=2" becomes "/p?a=1&b=2", while "/p" becomes "/p?b=2".
                mRequestURL += mRequestURL.contains("?") ? "&" + parameters.substring(1) : parameters;
            }
        }

        // 设置超时时间
        int timeoutInterval = model.timeoutInterval;
        // Zero or a negative value leaves the NetworkConfig default timeout in place.
        if (timeoutInterval > 0) {
            networkConfig.timeout = timeoutInterval;
        }
        // Headers are parsed here so the thread only reads final, captured values; null means no
        // extra headers.
        final HashMap<String, String> headMap = getHttpHeaderParameters(model.headers);
        // The listener's request calls are synchronous, so they run on this named worker thread
        // instead of the caller's thread.
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.d(TAG,"start request");
                String responseString = null;
                // With no network or no listener, responseString stays null and the failure branch
                // answers the page.
                if (NetworkUtils.canNetworking(BaseApplication.getApplication())) {
                    if (isPost) {
                        if (mCommandScriptListener != null) {
                            responseString = mCommandScriptListener
                                    .onDoHttpPostSyncRequest(getActivity(), mRequestURL, subParams, headMap, networkConfig);
                        }
                    } else {
                        if (mCommandScriptListener != null) {
                            responseString = mCommandScriptListener
                                    .onDoHttpGetSyncRequest(getActivity(), mRequestURL, headMap, networkConfig);
                        }
                    }
                } else {
                    Utils.e(TAG, "NetUtils.canNetworking == false");
                }
                // The response is inlined raw into JavaScript by getRequestSuccessJsStr, so only a
                // non-null string that passes isJSONValid takes the success path.
                if (responseString != null && MTCommandWebH5Utils.isJSONValid(responseString)) {
                    Utils.d(TAG,"request data is valid");
                    // The cache is written before the page is notified, and only when a cache key
                    // was given.
                    if (!TextUtils.isEmpty(cacheKey) && !TextUtils.isEmpty(responseString)) {
                        MTCommandWebH5Utils.saveKeyValue2File(cacheKey, responseString);
                    }
                    MTCommandRequestProxyScript.this.doJsPostMessage(getRequestSuccessJsStr(responseString));
                    if (needShowLoading) {
                        dismissLoading();
                    }
                } else {
                    Utils.w(TAG,"request data is not valid");
                    // Any failure, whether no network, no listener, a null body or invalid JSON,
                    // reaches the page as code 110.
                    MTCommandRequestProxyScript.this.doJsPostMessage(
                            MTJavaScriptFactory.createJsPostString(getHandlerCode(), 110));
                    if (needShowLoading) {
                        dismissLoading();
                    }
                    // The error hook runs only on failure and only when the page asked for it with
                    // show_error.
                    if (needShowError) {
                        showError();
                    }
                }
            }
        }, "CommonWebView-" + MTCommandRequestProxyScript.class.getSimpleName());

        requestThread.start();

        return true;
    }

    /**
     * Builds "javascript:MTJs.postMessage({handler: H, data: R});" with the response as a literal.
     * Example: handler 3 and response {"a":1} give "javascript:MTJs.postMessage({handler: 3, data:
     * {"a":1}});". An empty response becomes the literal ''.
     */
    private String getRequestSuccessJsStr(String response) {
        if (TextUtils.isEmpty(response)) {
            response = " '' ";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:MTJs.postMessage({");
        sb.append("handler: ");
        sb.append(getHandlerCode());
        sb.append(", data: ");
        sb.append(response);
        sb.append("});");
        return sb.toString();
    }

    /**
     * Called from the worker thread, so the listener call is posted to the main thread; the
     * listener is read when the runnable runs and is skipped if null by then.
     */
    private void dismissLoading() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MTCommandScriptListener listener = mCommandScriptListener;
                if (listener != null) {
                    listener.onWebViewLoadingStateChanged(getActivity(), false);
                }
            }
        });
    }

    /**
     * Posted to the main thread like dismissLoading; the error hook receives the final request
     * URL, including any appended GET parameters.
     */
    private void showError() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MTCommandScriptListener listener = mCommandScriptListener;
                if (listener != null) {
                    listener.onRequestProxyShowError((Context) getActivity(), (WebView) getWebView(), mRequestURL);
                    mCommandScriptListener.onRequestProxyShowError(
                            getActivity(),
                            getWebView(),
                            mRequestURL);
                }
            }
        });
    }

    /**
     * Flattens a JSON object into a string map, with nested values kept as their JSON text through
     * optString. Empty input, invalid JSON or an object with no keys gives null, because the map
     * is only created on the first usable key. Empty values are kept here, unlike in the header
     * map.
     */
    private HashMap<String, String> jsonToMap(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        HashMap<String, String> map = null;
        try {
            JSONObject jsonObject = new JSONObject(value);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String v = jsonObject.optString(key);
                if (!TextUtils.isEmpty(key)) {
                    if (map == null) {
                        map = new HashMap<String, String>();
                    }
                    map.put(key, v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Builds "?k1=v1&k2=v2" with each key and value passed through Uri.encode, skipping entries
     * whose key or value is empty; it returns null if nothing is left. Order follows HashMap
     * iteration, not the page's order. Example: {"q":"a b"} gives "?q=a%20b".
     */
    private String getHttpGetParameters(HashMap<String, String> parameters) {
        if (parameters == null) {
            return null;
        }
        String param = null;
        Set<Map.Entry<String, String>> entrys = parameters.entrySet();
        for (Map.Entry<String, String> entry : entrys) {
            if (TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            if (TextUtils.isEmpty(param)) {
                param = "?" + Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue());
            } else {
                param += "&" + Uri.encode(entry.getKey()) + "=" + Uri.encode(entry.getValue());
            }
        }
        return param;
    }

    /**
     * Returns null for empty input, "{}", invalid JSON or no usable pairs; entries with an empty
     * key or value are dropped.
     */
    private HashMap<String, String> getHttpHeaderParameters(String headerString) {
        HashMap<String, String> map = null;
        if (TextUtils.isEmpty(headerString) || "{}".equals(headerString)) {
            return map;
        }
        try {
            JSONObject jsonObject = new JSONObject(headerString);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String v = jsonObject.optString(key);
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(v)) {
                    if (map == null) {
                        map = new HashMap<String, String>();
                    }
                    map.put(key, v);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    /**
     * Holds the page's parameters as filled in by notify(); its field names match the JSON keys.
     */
    public static class Model implements UnProguard {
        public String data;

        public String url;

        public String cache_key;

        public boolean show_loading;

        public boolean show_error;

        public String headers;

        public int timeoutInterval;

        @Override
        public String toString() {
            return "Model{" +
                    "data='" + data + '\'' +
                    ", url='" + url + '\'' +
                    ", cache_key='" + cache_key + '\'' +
                    ", show_loading=" + show_loading +
                    ", show_error=" + show_error +
                    ", headers='" + headers + '\'' +
                    ", timeoutInterval=" + timeoutInterval +
                    '}';
        }
    }
}
