package com.danikula.videocache;

import java.io.IOException;

/** The server refused the source (HTTP 403); the refused URL is kept for the renewal. */
public class HttpForbiddenException extends IOException {
    private final String url;

    public HttpForbiddenException(String message, String url) {
        super(message);
        this.url = url;
    }
}
