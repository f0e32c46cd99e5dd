/*
 * Hands each HTTP request to BackgroundExecutor, which runs it on the shared HttpClient with a
 * BaseResponseCallback receiving the result. Before submitting, GET, the two-argument POST and
 * getWithoutCommonParam ask autoCancelRequest about the URL. If it answers true, the URL is stored
 * on the callback and the request is registered in RequestRegistry, and the callback unregisters
 * it when a response or exception arrives. GET applies CommonParams.onRequestStart, both POST
 * overloads apply CommonParams.prepareRequest, and getWithoutCommonParam applies neither.
 */
package com.renvozo.mtcommunity.common.network.api.impl;

import androidx.annotation.NonNull;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpListener;
import com.renvozo.grace.http.HttpRequest2;

import app.async.BackgroundExecutor;
import app.net.params.CommonParams;
import app.util4.RequestRegistry;

public abstract class BaseApi {

    /**
     * Subclass hook: returning true for a URL registers the request in RequestRegistry under that
     * URL; the base version registers nothing.
     */
    protected boolean autoCancelRequest(String url) {
        return false;
    }

    protected void GET(@NonNull final HttpRequest2 request, final BaseResponseCallback callback) {

        if (autoCancelRequest(request.getUrl())) {
            callback.setAutoCancelUrl(request.getUrl());
            RequestRegistry.register(request.getUrl(), request);
        }

        // Common parameters are applied on the executor thread just before execution, not on the
        // caller's thread.
        BackgroundExecutor.submit(() -> {
            CommonParams.onRequestStart(request);
            HttpClient.getInstance().execute(request, callback);
        });
    }

    /**
     * synchronized covers only registration and submission; the request itself runs later on the
     * executor, outside the lock.
     */
    protected synchronized void POST(@NonNull final HttpRequest2 request, final BaseResponseCallback callback) {
        if (autoCancelRequest(request.getUrl())) {
            callback.setAutoCancelUrl(request.getUrl());
            RequestRegistry.register(request.getUrl(), request);
        }

        BackgroundExecutor.submit(() -> {
            CommonParams.prepareRequest(request);
            HttpClient.getInstance().execute(request, callback);
        });
    }

    protected void getWithoutCommonParam(@NonNull final HttpRequest2 request, final BaseResponseCallback callback) {
        if (autoCancelRequest(request.getUrl())) {
            callback.setAutoCancelUrl(request.getUrl());
            RequestRegistry.register(request.getUrl(), request);
        }

        BackgroundExecutor.submit(() -> HttpClient.getInstance().execute(request, callback));
    }

    /**
     * Unlike the other entry points, this overload skips the autoCancelRequest check, so the
     * request is never registered and the callback gets no auto-cancel URL.
     */
    protected synchronized void POST(@NonNull final HttpRequest2 request, final BaseResponseCallback callback, final HttpListener listener) {

        BackgroundExecutor.submit(() -> {
            CommonParams.prepareRequest(request);
            HttpClient.getInstance().executeWithListener(request, callback, listener);
        });
    }
}
