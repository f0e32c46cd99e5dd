/*
 * NetworkClient that sends GET requests and octet-stream POST requests synchronously through a
 * supplied OkHttpClient. Both request methods build a Request and pass it to dispatch. dispatch
 * executes the call on the calling thread and records the outcome, or the exception type, in an
 * HttpResponse instead of throwing.
 */
package com.renvozo.library.analytics.sdk.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpNetworkClient extends NetworkClient {
    public static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    private OkHttpClient okHttpClient;

    public OkHttpNetworkClient(OkHttpClient client) {
        this.okHttpClient = client;
    }

    private HttpResponse dispatch(Request request) {
        HttpResponse outputResponse = new HttpResponse();
        // -1 stays in place when the call throws before a status code is read, which tells callers
        // that no HTTP status was received.
        outputResponse.httpCode = -1;
        try {
            Response response = this.okHttpClient.newCall(request).execute();
            outputResponse.isConnected = true;
            outputResponse.httpCode = response.code();
            // Any status counts as a completed exchange here, so errorCode is 0 even for a 404 or
            // 500. Callers have to inspect httpCode themselves.
            outputResponse.errorCode = 0;
            outputResponse.body = response.body().bytes();
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions map to errorCode values: ConnectException gives 3 and also sets
            // isConnected to false, SocketTimeoutException gives 4, and anything else gives 2. For
            // example, a read timeout before headers arrive leaves httpCode at -1 and sets
            // errorCode to 4.
            if (e instanceof ConnectException) {
                outputResponse.isConnected = false;
                outputResponse.errorCode = 3;
            } else if (e instanceof SocketTimeoutException) {
                outputResponse.errorCode = 4;
            } else {
                outputResponse.errorCode = 2;
            }
        }
        return outputResponse;
    }

    public HttpResponse post(@NonNull String url, @Nullable byte[] content) {
        // A null body is sent as an empty octet-stream POST, not skipped and not turned into a
        // GET.
        if (content == null) {
            content = new byte[0];
        }
        return dispatch(new Request.Builder().url(url).post(RequestBody.create(OCTET_STREAM, content)).build());
    }

    public HttpResponse get(@NonNull String url) {
        Request request = new Request.Builder().url(url).get().build();
        return dispatch(request);
    }
}
