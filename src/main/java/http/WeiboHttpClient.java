/*
 * Sends Weibo requests through one shared OkHttp client, so the ServerRedirect interceptor applies
 * to every call. Both sendAsync and sendSync build the request, run it and pass the response to
 * deliver. deliver reads the status code and body text, closes the response and hands both to the
 * callback. A network failure or a failure while reading goes to callback.onFailure instead.
 */
package http;

import androidx.annotation.NonNull;

import java.io.IOException;

import appserver.ServerRedirect;
import callback.RequestCallback;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import request.WeiboRequest;

/**
 * Sends Weibo API requests, on OkHttp's threads (sendAsync) or on the caller's (sendSync), and
 * hands each reply to its callback.
 */
public class WeiboHttpClient {

    /**
     * There is a single instance, so every request shares one client with its connection pool and
     * threads.
     */
    private static final WeiboHttpClient INSTANCE = new WeiboHttpClient();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(ServerRedirect.interceptor())
            .build();

    public static WeiboHttpClient getInstance() {
        return INSTANCE;
    }

    public void sendAsync(final RequestCallback callback, WeiboRequest request) {
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // This runs on an OkHttp worker thread, so callers must move to the main thread
                // themselves for UI work.
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                deliver(callback, response);
            }
        });
    }

    public void sendSync(RequestCallback callback, WeiboRequest request) {
        Response response;
        try {
            // execute blocks the calling thread until the reply arrives, so sendSync must not be
            // called on the main thread.
            response = client.newCall(request.build()).execute();
        } catch (IOException e) {
            callback.onFailure(e);
            return;
        }
        deliver(callback, response);
    }

    /** Reading or closing the body failing is reported to the callback as a failure. */
    private static void deliver(RequestCallback callback, Response response) {
        // try-with-resources closes the response and its body even if onResponse throws. A
        // response with no body is passed on as a null text.
        try (Response reply = response) {
            callback.onResponse(reply.code(), reply.body() == null ? null : reply.body().string());
        } catch (IOException e) {
            callback.onFailure(e);
        }
    }
}
