package com.renvozo.grace.http.impl;

import com.renvozo.grace.http.HttpListener;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.grace.http.HttpResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Adapts an OkHttp Callback to three hooks: handleCancel, handleException and handleResponse. Each
 * hook gets the request stored through setRequest, so set it before the call is enqueued. As an
 * HttpListener it is the listener of the call it is handed to.
 */
public abstract class HttpResponseHandler extends HttpListener {

    private Callback callback = new Callback() {
        @Override
        public void onFailure(final Call call, final IOException e) {
            // A canceled call goes to handleCancel instead of handleException. A null call counts
            // as not canceled.
            if (call != null && call.isCanceled()) {
                handleCancel(HttpResponseHandler.this.request);
            } else {
                handleException(HttpResponseHandler.this.request, e);
            }
        }

        @Override
        public void onResponse(final Call call, final Response response) {
            // A response that arrives after cancel is passed to handleCancel, so handleResponse
            // never sees it.
            if (call != null && call.isCanceled()) {
                response.close();
                handleCancel(HttpResponseHandler.this.request);
            } else {
                HttpResponse httpResponse =
                        new HttpResponse(HttpResponseHandler.this.getRequest(), response);
                handleResponse(httpResponse);
            }
        }
    };

    private HttpRequest2 request;

    public Callback callback() {
        return callback;
    }

    public HttpResponseHandler() {
    }

    /**
     * Called when the request fails without having been canceled.
     */
    public abstract void handleException(HttpRequest2 r, Exception e);

    public abstract void handleResponse(HttpResponse response);

    /**
     * No-op by default; override it to react to cancellation.
     */
    public void handleCancel(final HttpRequest2 request) {
    }

    public HttpRequest2 getRequest() {
        return this.request;
    }

    public void setRequest(final HttpRequest2 request) {
        this.request = request;
    }
}
