/*
 * Interceptor that supplies one static Uploader.InitCallback. Once an uploader's OkHttpClient is
 * ready, the callback turns on the ignoreHubbleTimeout flag through UploadReportUtils reflection.
 */
package com.renvozo.puff.meitu;

import com.renvozo.puff.uploader.wrapper.Uploader;

import app.upload.interceptor.UploaderInterceptor;

import okhttp3.OkHttpClient;

public class TimeoutCallbackProvider extends UploaderInterceptor {
    private static final Uploader.InitCallback timeoutCallback = new Uploader.InitCallback() {
        @Override
        public void onUploaderReady(Uploader uploader, OkHttpClient okHttpClient) {
            UploadReportUtils.setIgnoreHubbleTimeout(okHttpClient, true);
        }
    };

    @Override
    protected Uploader.InitCallback getUploaderConfig() {
        return timeoutCallback;
    }
}
