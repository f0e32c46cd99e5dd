package app.auth.model;

import app.http.RequestFactory;

import io.fabric.sdk.android.services.network.HttpMethod;

/**
 * A network request: the factory that makes it, where it goes, the user agent it is sent with,
 * the callback that hears its response and its method.
 */
public abstract class BaseRequest {

    protected final RequestFactory requestFactory;
    protected final String url;
    protected final String userAgent;
    protected final io.fabric.sdk.android.services.network.c_2 callback;
    protected final HttpMethod method;

    protected BaseRequest(RequestFactory requestFactory, String url, String userAgent,
                          io.fabric.sdk.android.services.network.c_2 callback, HttpMethod method) {
        this.requestFactory = requestFactory;
        this.url = url;
        this.userAgent = userAgent;
        this.callback = callback;
        this.method = method;
    }
}
