package com.renvozo.grace.http;

import java.io.InputStream;

import okhttp3.Response;

/**
 * HttpResponse under its short name, with its short accessors.
 */
public class d_2 extends HttpResponse {

    public d_2(HttpRequest2 request, Response response) {
        super(request, response);
    }

    /** The body's bytes, null when there are none or they could not be read. */
    public byte[] a() {
        Response response = getResponse();
        try {
            return response == null || response.body() == null ? null : response.body().bytes();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The body's stream, null when there is none. */
    public InputStream b() {
        Response response = getResponse();
        return response == null || response.body() == null ? null : response.body().byteStream();
    }

    /** The body as text. */
    public String c() {
        return getBody();
    }

    /** The HTTP status, -1 without a response. */
    public int d() {
        return getCode();
    }

    /** The value of the header, or null. */
    public String f(String name) {
        Response response = getResponse();
        return response == null ? null : response.header(name);
    }
}
