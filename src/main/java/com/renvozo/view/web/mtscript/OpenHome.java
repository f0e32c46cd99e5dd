/*
 * Brings the home screen forward from a link. execute hands the hosting activity to
 * ModuleBridge.startMainActivity.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import app.bridge.ModuleBridge;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * Home link (host containing "home"): brings the app's home to the front.
 */
public class OpenHome extends ScriptBase {

    public OpenHome(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getOpenHomeInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new OpenHome(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // A missing activity refuses the link before the bridge is called.
        if (activity == null) {
            return false;
        }
        ModuleBridge.startMainActivity(activity);
        return true;
    }

    @Override
    public boolean canHandle() {
        // Among the handlers whose canHandle is written out in these files, this is the only one
        // that answers true.
        return true;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }
}
