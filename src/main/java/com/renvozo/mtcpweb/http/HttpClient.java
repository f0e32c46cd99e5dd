/*
 * Keeps one process-wide OkHttpClient wrapper and runs HttpRequest objects through it. The nested
 * Holder creates the instance on the first getInstance call. doRequest queues the call and reports
 * through an HttpCallBack, while doRequestSync blocks and returns the body text.
 * rebuildOkHttpClient replaces the shared client, so every caller sees the new timeouts and cookie
 * handling afterwards.
 */
package com.renvozo.mtcpweb.http;

import com.renvozo.mtcpweb.constants.HttpParams;
import com.renvozo.mtcpweb.http.callback.HttpCallBack;
import com.renvozo.mtcpweb.http.request.HttpRequest;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttpClient 帮助类，用来执行 HTTP 请求，获得响应数据
 */
public class HttpClient {

    private OkHttpClient okHttpClient;

    public static HttpClient getInstance() {
        return Holder.instance;
    }

    /**
     * 异步执行 HTTP 请求
     * 通过回调返回响应数据
     */
    public void doRequest(HttpRequest httpRequest, HttpCallBack callBack) {
        try {
            Request request = httpRequest.build();
            Call call = okHttpClient.newCall(request);
            call.enqueue(callBack);
        } catch (Exception e) {
            e.printStackTrace();
            if (callBack != null) {
                // A failure while building or queuing the request is reported with a null call and
                // exception; HttpCallBack turns this into result(null).
                callBack.onFailure(null, null);
            }
        }
    }

    /**
     * 同步执行 HTTP 请求
     */
    public String doRequestSync(HttpRequest httpRequest) {
        // The caller gets an empty string when the body is missing or an IOException occurs, so it
        // cannot tell a failed call from an empty reply.
        String resultStr = "";
        try {
            Request request = httpRequest.build();
            Call call = okHttpClient.newCall(request);
            Response response = call.execute();
            if (response.body() != null) {
                resultStr = response.body().string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * 根据传入的超时时间 重新构造 OkHttpClient
     * connectTimeout 和 readTimeout 保持一致
     */
    public HttpClient rebuildOkHttpClient(int okRequestTimeout) {
        if (okHttpClient == null) {
            throw new NullPointerException("okhttpclient instance is null.");
        }
        // newBuilder keeps the existing redirects, retry and interceptor settings. Only the
        // connect and read timeouts change here; the write timeout keeps its earlier value.
        OkHttpClient.Builder builder = okHttpClient.newBuilder();
        //设置超时时间
        builder.connectTimeout(okRequestTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(okRequestTimeout, TimeUnit.MILLISECONDS);
        // The rebuilt client sends and stores no cookies for any later request on this shared
        // instance.
        builder.cookieJar(CookieJar.NO_COOKIES);

        okHttpClient = builder.build();
        return this;
    }

    private HttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //设置超时时间
        builder.connectTimeout(HttpParams.SOCKET_CONNECT_TIME_OUT, TimeUnit.MILLISECONDS);
        builder.readTimeout(HttpParams.SOCKET_READ_TIME_OUT, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HttpParams.SOCKET_WRITE_TIME_OUT, TimeUnit.MILLISECONDS);

        //设置自动跳转
        builder.followRedirects(true);
        builder.followSslRedirects(true);

        builder.retryOnConnectionFailure(true);
        // Every request made by this client passes through this interceptor.
        builder.addInterceptor(appserver.ServerRedirect.interceptor());
        okHttpClient = builder.build();
    }

    private static class Holder {
        /**
         * The JVM initialises this field when Holder is first loaded, which makes creation lazy
         * and runs the constructor once.
         */
        final static HttpClient instance = new HttpClient();
    }
}
