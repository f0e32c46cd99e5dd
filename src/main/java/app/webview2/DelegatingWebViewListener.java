/*
 * Pairs each page callback for the Tencent X5 WebView with its android.webkit overload. The X5
 * versions go to an optional delegate. The android.webkit versions, and intent interception, go to
 * WebViewProtocolHelper with this listener passed in. Boolean hooks return false when no delegate
 * is set, and void hooks then do nothing.
 */
package app.webview2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.CommonWebViewListener;
import com.tencent.smtt.sdk.WebView;

import weblistener.WebViewProtocolHelper;

/**
 * CommonWebViewListener that forwards the X5 WebView callbacks to a delegate.
 */
public class DelegatingWebViewListener implements CommonWebViewListener {
    protected CommonWebViewListener delegate;

    public DelegatingWebViewListener() {
    }

    public void setDelegate(CommonWebViewListener delegate) {
        // Refusing self-delegation stops the X5 callbacks from calling themselves without end.
        if (delegate == this) return;
        this.delegate = delegate;
    }

    @Override
    public boolean onExecuteUnKnownScheme(CommonWebView webView, Uri uri) {
        // A missing delegate yields false; otherwise the delegate's result is returned unchanged.
        return delegate != null && delegate.onExecuteUnKnownScheme(webView, uri);
    }

    @Override
    public boolean onInterceptIntent(Context context, Intent intent, String s) {
        // Intent interception never reaches the delegate directly; WebViewProtocolHelper receives
        // this listener, the context, the intent and the string argument.
        return WebViewProtocolHelper.onInterceptIntent(this, context, intent, s);
    }

    @Override
    public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        return delegate != null && delegate.onInterruptDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
    }

    @Override
    public boolean onInterruptExecuteScript(CommonWebView view, Uri uri) {
        return delegate != null && delegate.onInterruptExecuteScript(view, uri);
    }

    @Override
    public boolean onInterruptInitJavaScript(CommonWebView view) {
        return delegate != null && delegate.onInterruptInitJavaScript(view);
    }

    @Override
    public void onPageError(WebView view, int errorCode, String errorType, String url) {
        // The X5 and android.webkit overloads differ only in WebView type, so the caller's WebView
        // class decides whether the delegate or the helper handles the error.
        if (delegate != null) delegate.onPageError(view, errorCode, errorType, url);
    }

    @Override
    public void onPageError(android.webkit.WebView view, int errorCode, String errorType, String url) {
        WebViewProtocolHelper.onPageError(this, view, errorCode, errorType, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (delegate != null) delegate.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageStarted(android.webkit.WebView webView, String s, Bitmap bitmap) {
        WebViewProtocolHelper.onPageStarted(this, webView, s, bitmap);
    }

    @Override
    public void onPageSuccess(WebView view, String url) {
        if (delegate != null) delegate.onPageSuccess(view, url);
    }

    @Override
    public void onPageSuccess(android.webkit.WebView webView, String s) {
        WebViewProtocolHelper.onPageSuccess(this, webView, s);
    }
}
