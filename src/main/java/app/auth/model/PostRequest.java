/*
 * Request type that passes its factory, URL, user agent and callback straight to BaseRequest and
 * fixes the HTTP method to POST. It adds no behaviour of its own.
 */
package app.auth.model;

import app.http.RequestFactory;

import io.fabric.sdk.android.services.network.HttpMethod;

public class PostRequest extends BaseRequest {

    public PostRequest(RequestFactory httpRequestFactory,
                       String requestUrl, String userAgent,
                       io.fabric.sdk.android.services.network.c_2 respCallback) {
        super(httpRequestFactory, requestUrl, userAgent, respCallback, HttpMethod.POST);
    }

}
