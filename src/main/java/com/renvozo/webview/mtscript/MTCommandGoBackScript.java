/*
 * Handles goBack by stepping the web view back one page when its history allows it, and otherwise
 * finishing the host Activity; no reply is posted.
 */
package com.renvozo.webview.mtscript;


import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://goBack}: goes back one page, or closes the screen on the first page.
 */
public class MTCommandGoBackScript extends MTScript {

    public MTCommandGoBackScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        CommonWebView webView = getWebView();
        // With no web view the screen is closed, as on the first page; with no Activity either,
        // nothing happens.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
        return true;
    }

    public static class Model implements UnProguard {

    }
}
