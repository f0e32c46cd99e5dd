/*
 * Handles count by passing the event id and parameter map from the page to the host's
 * onWebViewLogEvent. It then posts the default reply. Unlike countPage, the page itself names the
 * event here.
 */
package com.renvozo.webview.mtscript;

import java.util.HashMap;
import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

/**
 * {@code mtcommand://count}: reports a statistics event of the page to the host.
 */
public class MTCommandCountScript extends MTScript {

    public MTCommandCountScript(Activity activity, CommonWebView webView, Uri uri) {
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
                // An event without event_id is not reported, but the page is still answered.
                if (mCommandScriptListener != null && getActivity() != null && model.event_id != null) {
                    // A missing params map becomes an empty one, so this command never hands the
                    // listener null parameters.
                    mCommandScriptListener.onWebViewLogEvent(getActivity(), model.event_id,
                            model.params == null ? new HashMap<>() : model.params);
                }
                doJsPostMessage(getDefaultCmdJsPost());
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String event_id;
        public HashMap<String, String> params;
    }
}
