/*
 * Receives the typed login request and forwards its type and action to
 * AccountSdkJsFunLoginAuth.dispatchLoginAction, using the activity and web view captured at
 * construction.
 */
package com.renvozo.library.account.protocol;

import android.app.Activity;

import protocol.ParamsScript;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;

class LoginAuthCallback extends MTScript.MTScriptParamsCallback<AccountSdkJsFunLoginAuth.Model> {
    final AccountSdkJsFunLoginAuth loginAuth;
    final Activity activity;
    final CommonWebView webView;

    LoginAuthCallback(AccountSdkJsFunLoginAuth loginAuth, ParamsScript script, Class<AccountSdkJsFunLoginAuth.Model> type, Activity activity, CommonWebView webView) {
        // script supplies the enclosing instance for the inner superclass constructor.
        script.super(type);
        this.loginAuth = loginAuth;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void onReceiveValue(AccountSdkJsFunLoginAuth.Model model) {
        // A null model gives nothing to dispatch, so the call is skipped.
        if (model == null) {
            return;
        }
        loginAuth.dispatchLoginAction(model.type, model.action, activity, webView);
    }
}
