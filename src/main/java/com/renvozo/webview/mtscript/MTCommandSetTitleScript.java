/*
 * Handles setTitle by reading a content parameter from the page and passing it as the title to the
 * web view's WebChromeClient. It then always replies to the page with the default command message,
 * even when no title could be set.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

public class MTCommandSetTitleScript extends MTScript {

    public static final String MT_SCRIPT = "setTitle";

    public MTCommandSetTitleScript(Activity context, CommonWebView webView, Uri uri) {
        super(context, webView, uri);
    }

    @Override
    public boolean execute() {
        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            public void onReceiveValue(Model m) {
                WebView webView = getWebView();
                if (webView != null) {
                    WebChromeClient webChromeClient = null;
                    // getWebChromeClient exists only from API 26, so on older systems the title is
                    // not forwarded, but the page still gets its reply.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        webChromeClient = webView.getWebChromeClient();
                    }
                    if (webChromeClient != null) {
                        String content = m.content;
                        // A missing content value is sent as an empty title rather than null.
                        if (content == null) {
                            content = "";
                        }
                        webChromeClient.onReceivedTitle(webView, content);
                    }
                }
                MTCommandSetTitleScript.this.doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    public static class Model implements UnProguard {

        public String content;

    }
}
