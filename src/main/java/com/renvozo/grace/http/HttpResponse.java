package com.renvozo.grace.http;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The answer to an HttpRequest2: the OkHttp response (null when the call failed), its status,
 * headers and body text, read once on first ask.
 */
public class HttpResponse {

    private final HttpRequest2 request;
    private final Response response;
    private String body;
    private boolean bodyRead;

    public HttpResponse(HttpRequest2 request, Response response) {
        this.request = request;
        this.response = response;
    }

    public HttpRequest2 getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    public String getUrl() {
        return request == null ? null : request.getUrl();
    }

    /** The HTTP status, -1 when there was no response. */
    public int getCode() {
        return response == null ? -1 : response.code();
    }

    public int code() {
        return getCode();
    }

    public Map<String, List<String>> getHeaders() {
        return response == null ? Collections.emptyMap() : response.headers().toMultimap();
    }

    /** The body as text, null when there is none or it could not be read. */
    public synchronized String getBody() {
        if (!bodyRead) {
            bodyRead = true;
            ResponseBody responseBody = response == null ? null : response.body();
            if (responseBody != null) {
                try {
                    body = responseBody.string();
                } catch (IOException e) {
                    body = null;
                }
            }
        }
        return body;
    }

    public String getString() {
        return getBody();
    }

    public String bodyString() {
        return getBody();
    }
}
