/*
 * Builds an OkHttp Request from a method, url, optional headers and parameters. The four-argument
 * constructor settles everything at once, and build() assembles the result. The (url, map)
 * constructor only stores the base url and the parameters as text. Its caller must then use
 * build(method), which works out the url and form body for that method before calling build(). GET
 * puts the parameters into the query string; any other method sends them as a form POST.
 */
package com.renvozo.mtcpweb.http.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Request;

/**
 * 合成一个 OkHttpClient 网络请求
 */
public class HttpRequest {

    private String url;
    private String requestMethod = null;

    private Request.Builder requestBuilder;
    private Headers headers;
    private FormBody.Builder formBodyBuilder;
    /** The address and parameters of a request whose method is chosen when it is sent. */
    private String baseUrl;
    private Map<String, String> parameters;

    public HttpRequest(String method, String url) {
        this(method, url, null);
    }

    /**
     * 请求方式是 get 则转化成字符拼接的形式
     */
    private String initFinalUrl(String url, Map<String, String> parameters) {
        if (parameters == null) {
            return url;
        }
        String finalUrl = url;
        if ("get".equalsIgnoreCase(requestMethod)) {
            try {
                StringBuilder paramsBuilder = new StringBuilder();
                for (Map.Entry<String, String> stringStringEntry : parameters.entrySet()) {
                    if (paramsBuilder.length() > 0) {
                        paramsBuilder.append("&");
                    }
                    paramsBuilder.append(stringStringEntry.getKey());
                    paramsBuilder.append("=");
                    // Only values are URL-encoded; keys are added as they stand.
                    paramsBuilder.append(URLEncoder.encode(stringStringEntry.getValue(), "utf-8"));
                }
                //是否存在参数拼接方式
                if (finalUrl.contains("?")) {
                    paramsBuilder.insert(0, "&");
                } else {
                    paramsBuilder.insert(0, "?");
                }
                finalUrl += paramsBuilder.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return finalUrl;
    }

    /**
     * 初始化 请求头
     */
    private void initHeaders(Map<String, String> headersMap) {
        if (headersMap == null) {
            return;
        }
        this.headers = Headers.of(headersMap);
    }

    /**
     * 初始化 请求体
     */
    private void initRequestBody(Map<String, String> parameters) {
        if (parameters == null) {
            return;
        }
        for (Map.Entry<String, String> stringStringEntry : parameters.entrySet()) {
            // The form is filled even for GET, but build() then calls get() and the form is not
            // sent.
            formBodyBuilder.add(stringStringEntry.getKey(), stringStringEntry.getValue());
        }
    }

    /**
     * A request whose method is chosen when it is sent (build(method)); each value is sent as its
     * text.
     */
    public HttpRequest(String url, Map<String, ?> parameters) {
        // This leaves url and method unset, so only build(method) can produce a request. The
        // parameter map must not be null, since its entries are read below.
        this(null, url, null, null);
        this.baseUrl = url;
        this.parameters = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : parameters.entrySet()) {
            // String.valueOf stores text, so 5 becomes "5" and a null value becomes "null".
            this.parameters.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * The request as a GET (parameters in the address) or, for any other method, a POST of a form.
     */
    public Request build(String method) {
        this.requestMethod = method;
        // Fresh builders on every call keep form fields and the url from an earlier build(method)
        // out of the next one.
        this.requestBuilder = new Request.Builder();
        this.formBodyBuilder = new FormBody.Builder();
        this.url = initFinalUrl(baseUrl, parameters);
        initRequestBody(parameters);
        return build();
    }

    /**
     * 构造 OkHttpClient Request
     */
    public Request build() {
        //设置 url
        requestBuilder.url(this.url);
        //设置 requestHeader
        if (this.headers != null) {
            requestBuilder.headers(this.headers);
        }
        //设置 请求体 和请求方式
        if ("get".equalsIgnoreCase(requestMethod)) {
            requestBuilder.get();
        } else {
            // With no parameters this still sends a POST, with an empty form body.
            requestBuilder.post(formBodyBuilder.build());
        }
        return requestBuilder.build();
    }

    public HttpRequest(String method, String url, Map<String, String> headers) {
        this(method, url, headers, null);
    }

    public HttpRequest(String method, String url, Map<String, String> headers, Map<String, String> parameters) {
        this.requestBuilder = new Request.Builder();
        // The method is stored before initFinalUrl runs, because that call reads it.
        this.requestMethod = method;
        this.formBodyBuilder = new FormBody.Builder();
        this.url = initFinalUrl(url, parameters);
        initHeaders(headers);
        initRequestBody(parameters);
    }
}
