package com.renvozo.mtcpdownload.util;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Requests of the app-download component to its server; answers come on OkHttp's thread. */
public final class HttpRequester {
    private static final String GUIDE_URL = "https://download.example/guide";

    private HttpRequester() {
    }

    public interface ResponseCallback {
        void onFailure(IOException e);

        void onResponse(Response response);
    }

    /** Asks for the download guide (the image that shows how to grant the installer). */
    public static void fetchGuide(Context context, final ResponseCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(appserver.ServerRedirect.interceptor()).build();
        Request request = new Request.Builder().url(GUIDE_URL).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                callback.onResponse(response);
            }
        });
    }
}
