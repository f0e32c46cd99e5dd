package com.renvozo.ibon.net;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The print module's blocking HTTP calls (the app's ".example" hosts go to the local server).
 */
public class GraceHttpClient {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(appserver.ServerRedirect.interceptor()).build();

    /** The body of a GET, or null when the call fails. */
    public static String syncGet(String url) {
        return call(new Request.Builder().url(url).build());
    }

    /** Posts the file's bytes; the body of the answer, or null when the call fails. */
    public static String syncPostFile(String url, File file) {
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), file);
        return call(new Request.Builder().url(url).post(body).build());
    }

    private static String call(Request request) {
        try (Response response = CLIENT.newCall(request).execute()) {
            return response.isSuccessful() && response.body() != null ? response.body().string() : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
