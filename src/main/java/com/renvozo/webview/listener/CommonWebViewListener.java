package com.renvozo.webview.listener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * The host's say in what the web view loads: scripts and schemes it takes over, intents, downloads
 * and the page's start, success and error. Each page event comes under both web view types.
 */
public interface CommonWebViewListener {

    boolean onInterruptExecuteScript(CommonWebView webView, Uri uri);

    boolean onExecuteUnKnownScheme(CommonWebView webView, Uri uri);

    default boolean onInterceptIntent(Context context, Intent intent, String fallbackUrl) {
        return false;
    }

    boolean onInterruptInitJavaScript(CommonWebView webView);

    boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

    default void onPageStarted(android.webkit.WebView webView, String url, Bitmap favicon) {
    }

    void onPageStarted(com.tencent.smtt.sdk.WebView webView, String url, Bitmap favicon);

    default void onPageSuccess(android.webkit.WebView webView, String url) {
    }

    void onPageSuccess(com.tencent.smtt.sdk.WebView webView, String url);

    default void onPageError(android.webkit.WebView webView, int errorCode, String description, String failingUrl) {
    }

    void onPageError(com.tencent.smtt.sdk.WebView webView, int errorCode, String description, String failingUrl);
}
