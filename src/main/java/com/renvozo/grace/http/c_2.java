package com.renvozo.grace.http;

/**
 * HttpRequest2 under its short name.
 */
public class c_2 extends HttpRequest2 {

    public c_2() {
    }

    public c_2(String method) {
        super(method);
    }
}
