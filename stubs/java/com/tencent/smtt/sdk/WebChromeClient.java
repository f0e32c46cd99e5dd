// Stand-in for the Tencent X5 SDK class of this name (a browser engine, not rebuilt here): the
// platform WebChromeClient; the page title and the load progress also reach the X5-typed callbacks.
package com.tencent.smtt.sdk;

public class WebChromeClient extends android.webkit.WebChromeClient {

    @Override
    public void onReceivedTitle(android.webkit.WebView view, String title) {
        if (view instanceof WebView) {
            onReceivedTitle((WebView) view, title);
        }
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    @Override
    public void onProgressChanged(android.webkit.WebView view, int newProgress) {
        if (view instanceof WebView) {
            onProgressChanged((WebView) view, newProgress);
        }
    }

    public void onProgressChanged(WebView view, int newProgress) {
    }
}
