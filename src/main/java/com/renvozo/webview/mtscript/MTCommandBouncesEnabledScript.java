/*
 * Handles setWebViewBouncesEnabled: it reads an enable flag from the parameters of the page and
 * passes it to the host's onWebViewBouncesEnableChanged. It then replies with the default command
 * answer.
 */
package com.renvozo.webview.mtscript;


import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://setWebViewBouncesEnabled}: tells the host whether the page may bounce when scrolled past its ends.
 */
public class MTCommandBouncesEnabledScript extends MTScript {

    public MTCommandBouncesEnabledScript(Activity activity, CommonWebView webView, Uri uri) {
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
                // Without a listener or an Activity the flag is not passed on.
                if (mCommandScriptListener != null && getActivity() != null) {
                    mCommandScriptListener.onWebViewBouncesEnableChanged(getActivity(), model.enable);
                }
                // The reply is posted on both paths, so the page gets its answer even when the
                // flag was dropped.
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public boolean enable;
    }
}
