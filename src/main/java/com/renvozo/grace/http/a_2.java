package com.renvozo.grace.http;

import com.renvozo.grace.http.impl.HttpResponseHandler;

import java.io.IOException;

/**
 * HttpClient under its short name, with its short calls.
 */
public class a_2 extends HttpClient {

    private static final a_2 INSTANCE = new a_2();
    private volatile HttpListener defaultConfig;

    public static a_2 e() {
        return INSTANCE;
    }

    /** Sets the timeouts of the calls that come without their own. */
    public void g(HttpListener config) {
        defaultConfig = config;
    }

    /** Runs the request on this thread. */
    public d_2 l(HttpRequest2 request) {
        return m(request, defaultConfig);
    }

    /** Runs the request on this thread with the call's timeouts. */
    public d_2 m(HttpRequest2 request, HttpListener config) {
        try {
            return new d_2(request, newCall(request, config).execute());
        } catch (IOException e) {
            return new d_2(request, null);
        }
    }

    public void j(HttpRequest2 request, HttpResponseHandler handler) {
        enqueue(request, handler);
    }
}
