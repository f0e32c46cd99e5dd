package com.renvozo.grace.http;

/**
 * HttpListener under its short name.
 */
public class b_2 extends HttpListener {

    /** The same timeout, in milliseconds, for connecting, reading and writing. */
    public b_2 f(long millis) {
        setTimeout(millis);
        return this;
    }
}
