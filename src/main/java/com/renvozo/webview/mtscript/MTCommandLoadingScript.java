/*
 * Handles the page's loading request: once the parameters are parsed, it passes the show flag to
 * the script listener together with the current activity, then posts the default reply so the
 * page's callback completes.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * Webview loading动画JS交互
 */
public class MTCommandLoadingScript extends MTScript {
    public static final String MT_SCRIPT = "loading";

    public MTCommandLoadingScript(Activity activity, CommonWebView webView, Uri url) {
        super(activity, webView, url);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }

    @Override
    public boolean execute() {
        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            public void onReceiveValue(Model model) {
                Activity activity = getActivity();
                // Without an activity the listener is not told and no reply is posted.
                if (activity == null) {
                    return;
                }

                if (mCommandScriptListener != null) {
                    mCommandScriptListener.onWebViewLoadingStateChanged(activity, model.show);
                }

                String script = getDefaultCmdJsPost();
                doJsPostMessage(script);

            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        /**
         * Passed unchanged to onWebViewLoadingStateChanged to show or hide the loading animation.
         */
        public boolean show;
    }
}
