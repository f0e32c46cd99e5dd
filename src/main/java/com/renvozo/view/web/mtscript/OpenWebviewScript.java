/*
 * Opens a web page inside the app. execute takes the url parameter and starts WebviewH5Activity
 * with it. It also passes a flag read from the share parameter that decides whether the share icon
 * shows.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.content.Intent;
import android.text.TextUtils;

import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * Web-page link (host "webview"): opens the page named by the url parameter in the in-app H5 page.
 */
public class OpenWebviewScript extends ScriptBase {

    public OpenWebviewScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getOpenWebviewScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new OpenWebviewScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // With no activity there is no screen to start the page from, so the link is refused.
        if (activity == null) {
            return false;
        }
        String url = getParam("url");
        // An empty or missing url refuses the link before any screen starts, so the H5 activity is
        // never given an empty address.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(activity, WebviewH5Activity.class);
        // The extra keys "EXTRA_ONLINE_HTML_FILE" and "EXTRA_IS_NEED_SHOW_SHARE_ICON" must match
        // the keys WebviewH5Activity reads.
        intent.putExtra("EXTRA_ONLINE_HTML_FILE", url);
        // The share parameter is turned into a boolean by getParamBoolean, while the url is passed
        // on as given.
        intent.putExtra("EXTRA_IS_NEED_SHOW_SHARE_ICON", getParamBoolean("share"));
        activity.startActivity(intent);
        return true;
    }

    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }
}
