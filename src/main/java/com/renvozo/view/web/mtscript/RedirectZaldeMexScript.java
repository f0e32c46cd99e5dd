/*
 * Opens the cloud effects from a link. execute hands the hosting activity to
 * ZaldeMexBridge.startCloudByClearTask and reports the link as handled.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.bridge.ZaldeMexBridge;
import app.script2.ScriptBase;

/**
 * Cloud-effect link (host "sketchselfie"): opens the cloud effects on a fresh task.
 */
public class RedirectZaldeMexScript extends ScriptBase {

    public RedirectZaldeMexScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getRedirectZaldeMexScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new RedirectZaldeMexScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // No activity means no screen to start from, so the link is refused.
        if (activity == null) {
            return false;
        }
        // Any result of the bridge call is not checked, so true follows once the call is made.
        ZaldeMexBridge.startCloudByClearTask(activity);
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
