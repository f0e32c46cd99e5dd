/*
 * Handles countPage by reporting the event webview_page to the host's onWebViewLogEvent. The event
 * carries one parameter, url, which holds the web view's current URL. The command then answers the
 * page with the default reply.
 */
package com.renvozo.webview.mtscript;

import java.util.HashMap;
import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://countPage}: reports that the page was shown, as statistics event "webview_page" with its URL.
 */
public class MTCommandCountPageScript extends MTScript {

    public MTCommandCountPageScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        CommonWebView webView = getWebView();
        // The event is skipped when there is no listener, Activity or web view; the reply is
        // posted either way.
        if (mCommandScriptListener != null && getActivity() != null && webView != null) {
            HashMap<String, String> params = new HashMap<>();
            params.put("url", webView.getUrl());
            mCommandScriptListener.onWebViewLogEvent(getActivity(), "webview_page", params);
        }
        doJsPostMessage(getDefaultCmdJsPost());
        return true;
    }

    public static class Model implements UnProguard {

    }
}
