/*
 * Gives every CommonWebViewListener method a do-nothing body, so a host subclass overrides only
 * the events it needs. Each boolean hook answers false, so this listener takes over no script,
 * scheme, intent, JavaScript setup or download. Every page event is ignored, under both web view
 * types.
 */
package com.renvozo.webview.listener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

/**
 * A CommonWebViewListener that takes nothing over and ignores the page events; override what is
 * needed.
 */
public class SimpleCommonWebViewListener implements CommonWebViewListener {

    @Override
    public boolean onInterruptExecuteScript(CommonWebView webView, Uri uri) {
        return false;
    }

    @Override
    public boolean onExecuteUnKnownScheme(CommonWebView webView, Uri uri) {
        return false;
    }

    @Override
    public boolean onInterceptIntent(Context context, Intent intent, String fallbackUrl) {
        return false;
    }

    @Override
    public boolean onInterruptInitJavaScript(CommonWebView webView) {
        return false;
    }

    @Override
    public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        return false;
    }

    /**
     * The platform variants are overridden here even though the interface gives them empty
     * defaults, so both web view types are handled alike by subclasses.
     */
    @Override
    public void onPageStarted(android.webkit.WebView webView, String url, Bitmap favicon) {
    }

    @Override
    public void onPageStarted(com.tencent.smtt.sdk.WebView webView, String url, Bitmap favicon) {
    }

    @Override
    public void onPageSuccess(android.webkit.WebView webView, String url) {
    }

    @Override
    public void onPageSuccess(com.tencent.smtt.sdk.WebView webView, String url) {
    }

    @Override
    public void onPageError(android.webkit.WebView webView, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onPageError(com.tencent.smtt.sdk.WebView webView, int errorCode, String description, String failingUrl) {
    }
}
