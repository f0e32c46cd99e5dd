package com.renvozo.puff.error;

import java.io.IOException;

/**
 * A request to the upload servers that was answered with an error: the url, the response code
 * (or a negative code of the client's) and the response text.
 */
public class HttpException extends IOException {
    private final String url;
    private final int responseCode;
    private final String responseMessage;

    public HttpException(String url, int responseCode, String responseMessage) {
        super("HTTP " + responseCode + " " + url + ": " + responseMessage);
        this.url = url;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
    }

    public String getUrl() {
        return url;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
