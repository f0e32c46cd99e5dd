/*
 * Both get and post differ only in the method name passed to HttpRequest.build. The shared send
 * enqueues the call, so both return at once and the callback runs later on an OkHttp worker
 * thread.
 */
package network;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.http.request.HttpRequest;

import java.io.IOException;

import appserver.ServerRedirect;
import callback.WeixinCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the share SDK's API requests (GET or POST of a form) on OkHttp's threads and hands each
 * reply to its callback.
 */
public class RequestManager {

    private static final RequestManager INSTANCE = new RequestManager();

    /**
     * One client serves every request, so all of them pass through the ServerRedirect interceptor
     * and share its connection pool.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(ServerRedirect.interceptor())
            .build();

    public static RequestManager instance() {
        return INSTANCE;
    }

    public void get(WeixinCallback callback, HttpRequest request) {
        send(callback, request.build("get"));
    }

    public void post(WeixinCallback callback, HttpRequest request) {
        send(callback, request.build("post"));
    }

    private void send(final WeixinCallback callback, Request request) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Only transport failures arrive here; an HTTP error status still comes through
                // onResponse with its code.
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // try-with-resources closes the response after the body has been read fully into a
                // string, even when the callback throws; a missing body is passed as null.
                try (Response reply = response) {
                    callback.onResponse(reply.code(), reply.body() == null ? null : reply.body().string());
                }
            }
        });
    }
}
