package com.renvozo.library.account.protocol;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;

import scheme.SchemeProcessor;

/**
 * A JavaScript function of the account web pages, called as mtcommand://<name>?...: process()
 * enters it and runs handle(), handle(uri) leaves it. Web logins the page asks for go to the
 * login action callback, when one is set.
 */
public abstract class AccountSdkJsFunBase extends SchemeProcessor {

    private static LoginActionCallback loginCallback;

    public static void setLoginCallback(LoginActionCallback callback) {
        loginCallback = callback;
    }

    public static LoginActionCallback getLoginCallback() {
        return loginCallback;
    }

    public abstract void onEnter(Uri uri);

    public abstract void onExit(Uri uri);

    public abstract boolean handle(Uri uri, Activity activity, CommonWebView webView);

    @Override
    public void process(Uri uri, Activity activity, CommonWebView webView) {
        onEnter(uri);
        handle(uri, activity, webView);
    }

    @Override
    public void handle(Uri uri) {
        onExit(uri);
    }
}
