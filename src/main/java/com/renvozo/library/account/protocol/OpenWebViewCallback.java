/*
 * Reads url, local, title_bar and backing_dispatch from the page's JSON data and calls
 * AccountSdkJsFunOpenWebView.openWebPage with them.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;

import protocol.ParamsScript;

import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;

import org.json.JSONObject;

class OpenWebViewCallback extends MTScript.MTScriptParamsCallback<AccountSdkJsFunLogin.Model> {
    final AccountSdkJsFunOpenWebView openWebView;
    final Activity activity;
    final CommonWebView webView;

    OpenWebViewCallback(AccountSdkJsFunOpenWebView openWebView, ParamsScript script, Class<AccountSdkJsFunLogin.Model> type, Activity activity, CommonWebView webView) {
        // script supplies the enclosing instance for the inner superclass constructor.
        script.super(type);
        this.openWebView = openWebView;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    protected void onReceiveValue(AccountSdkJsFunLogin.Model model) {
    }

    @Override
    protected void notify(String data) {
        try {
            JSONObject object = new JSONObject(data);
            // Missing keys give an empty url and 0 for each flag. A request without local
            // therefore opens an ordinary page, and one without title_bar leaves the title bar
            // setting untouched. Data that is not a JSON object is logged, and no page opens.
            final String url = object.optString("url");
            int local_boolean = object.optInt("local");
            int title_bar = object.optInt("title_bar");
            int backing_dispatch = object.optInt("backing_dispatch");
            openWebView.openWebPage(activity, webView, url, local_boolean, title_bar, backing_dispatch);
        } catch (Exception e) {
            AccountSdkLog.warn(e.getMessage());
        }
    }
}
