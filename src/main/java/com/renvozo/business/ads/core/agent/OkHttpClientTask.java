/*
 * Sends HTTP tasks over one shared OkHttpClient. performRequest builds a form body from the
 * subclass's parameters plus common ones, attaches an encoded device-info User-Agent header, and
 * enqueues the call asynchronously with the handler's OkHttp callback. Only POST and GET are
 * accepted.
 */
package com.renvozo.business.ads.core.agent;

import com.renvozo.business.ads.core.utils.AdParamsHelper;
import com.renvozo.grace.http.impl.HttpResponseHandler;

import logging.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class OkHttpClientTask<T> extends HttpBaseTask<T> {

    public static final boolean DEBUG2 = Logger2.DEBUG;
    /**
     * Created lazily by getHttpClient, and volatile so the double-checked lock below publishes a
     * fully built client to other threads.
     */
    private static volatile OkHttpClient httpClient = null;

    protected OkHttpClientTask(String method, String url) {
        super(method, url);
    }

    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (OkHttpClient.class) {
                if (httpClient == null) {
                    // Connect, read and write timeouts are each 10 seconds; redirects, including
                    // between HTTP and HTTPS, are followed and failed connections are retried.
                    httpClient = new OkHttpClient.Builder().connectTimeout(10000L, TimeUnit.MILLISECONDS)
                            .readTimeout(10000L, TimeUnit.MILLISECONDS)
                            .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .retryOnConnectionFailure(true)
                            .build();
                }
            }
        }
        return httpClient;
    }

    @Override
    protected void performRequest(String method, String url, HttpResponseHandler callback) {
        if (DEBUG2) {
            Logger2.debug("HttpClientTask", "requestAsyncInternal() called with: method = [" + method + "], url = [" + url + "], callback = [" + callback + "]");
        }
        final OkHttpClient globalClient = getHttpClient();
        // Parameters are built even for GET, where the form body is then not attached.
        Map<String, String> params = buildPostParams();
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry entry : params.entrySet()) {
            // Entries with a null key or a null value are left out of the form body.
            if ((entry.getKey() != null) && (entry.getValue() != null)) {
                builder.add((String) entry.getKey(), (String) entry.getValue());
            }
        }

        Request request;
        // Matching is case-sensitive: "post" or any other method throws IllegalArgumentException
        // before anything is sent.
        switch (method) {
            case "POST":
                request = new Request.Builder()
                        .url(url)
                        .post(builder.build())
                        .addHeader("User-Agent", AdParamsHelper.getEncodedDeviceInfo())
                        .build();
                break;
            case "GET":
                request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("User-Agent", AdParamsHelper.getEncodedDeviceInfo())
                        .build();
                break;
            default:
                throw new IllegalArgumentException("Unsupported method!");
        }

        // enqueue returns at once, and the response is delivered later on an OkHttp background
        // thread through callback.callback().
        globalClient.newCall(request).enqueue(callback.callback());
    }

    /**
     * build post params
     */
    protected Map<String, String> buildPostParams() {
        Logger2.info("组装请求参数 - 开始");
        HashMap<String, String> params = new HashMap<>(64);
        fillParams(params);

        //加入通用参数
        AdParamsHelper.fillCommonParams(params);
        Logger2.info("组装请求参数 - 结束");
        if (DEBUG2) {
            Logger2.debug("HttpClientTask", "requestAsyncInternal getPostData() called");
        }
        return params;
    }

}
