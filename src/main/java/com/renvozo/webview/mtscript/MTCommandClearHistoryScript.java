/*
 * Handles clearWebViewHistory by clearing the web view's history and then answering the page with
 * the default reply; it reads no parameters.
 */
package com.renvozo.webview.mtscript;


import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://clearWebViewHistory}: forgets the pages before this one.
 */
public class MTCommandClearHistoryScript extends MTScript {

    public MTCommandClearHistoryScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        CommonWebView webView = getWebView();
        // With no web view the clearing is skipped, but the reply is still posted.
        if (webView != null) {
            webView.clearHistory();
        }
        doJsPostMessage(getDefaultCmdJsPost());
        return true;
    }

    public static class Model implements UnProguard {

    }
}
