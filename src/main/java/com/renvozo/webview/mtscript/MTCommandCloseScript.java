/*
 * Handles closeWebview by finishing the host Activity; it reads no parameters and posts no reply
 * to the page.
 */
package com.renvozo.webview.mtscript;


import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://closeWebview}: closes the screen of the page.
 */
public class MTCommandCloseScript extends MTScript {

    public MTCommandCloseScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // An Activity that is already finishing is not finished a second time, and a missing
        // Activity is skipped.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
        return true;
    }

    public static class Model implements UnProguard {

    }
}
