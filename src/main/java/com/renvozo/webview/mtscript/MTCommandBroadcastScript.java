/*
 * Handles broadcast: the event name and data from the page go to MTWebViewManager.broadcast
 * together with the sending web view, with the data first turned into JSON text by toJson. The
 * sender then gets the default answer.
 */
package com.renvozo.webview.mtscript;

import android.text.TextUtils;

import com.renvozo.webview.core.MTWebViewManager;
import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://broadcast}: passes an event with its data on to every other open page of the app.
 */
public class MTCommandBroadcastScript extends MTScript {

    public MTCommandBroadcastScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void onReceiveValue(Model model) {
                // An empty or missing event name broadcasts nothing, but the page is still
                // answered.
                if (!TextUtils.isEmpty(model.event)) {
                    MTWebViewManager.getInstance().broadcast(getWebView(), model.event, toJson(model.data));
                }
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String event;
        /**
         * Typed as Object so the page can send any JSON value here; it is serialized again before
         * the broadcast.
         */
        public Object data;
    }
}
