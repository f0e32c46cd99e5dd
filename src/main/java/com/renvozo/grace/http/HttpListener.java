package com.renvozo.grace.http;

/**
 * The timeouts of one call, in milliseconds; a value not set keeps the client's own.
 */
public class HttpListener {

    long connectTimeout = -1;
    long readTimeout = -1;
    long writeTimeout = -1;

    public HttpListener setConnectTimeout(long millis) {
        this.connectTimeout = millis;
        return this;
    }

    public HttpListener setReadTimeout(long millis) {
        this.readTimeout = millis;
        return this;
    }

    public HttpListener setWriteTimeout(long millis) {
        this.writeTimeout = millis;
        return this;
    }

    /** The same timeout for connecting, reading and writing. */
    public HttpListener setTimeout(long millis) {
        return setConnectTimeout(millis).setReadTimeout(millis).setWriteTimeout(millis);
    }
}
