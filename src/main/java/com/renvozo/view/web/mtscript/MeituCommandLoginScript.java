/*
 * Starts login from a web link. execute passes the hosting activity to AccountSdkFacade.startLogin
 * and reports the link as handled.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import account.eventbus.AccountSdkFacade;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * {@code mtcommand://login}: opens the login screen.
 */
public class MeituCommandLoginScript extends ScriptBase {

    public MeituCommandLoginScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMeituCommandLoginScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituCommandLoginScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // Login needs an activity to start from, so without one the link is refused and nothing
        // opens.
        if (activity == null) {
            return false;
        }
        // The outcome of startLogin is not checked, so true follows as soon as the call is made.
        AccountSdkFacade.startLogin(activity);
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
