// Stand-in for the Tencent X5 SDK class of this name (a browser engine, not rebuilt here): the
// platform WebChromeClient; the page title also reaches the X5-typed callback.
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
}
