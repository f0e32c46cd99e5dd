/*
 * Opens the member center from a link. execute hands the hosting activity to
 * ModuleBridge.startMemberCenterActivity and reads nothing from the link itself.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import app.bridge.ModuleBridge;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * Member-center link (host containing "memberCenter"): opens the member center.
 */
public class MemberCenterScript extends ScriptBase {

    public MemberCenterScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMemberCenterScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MemberCenterScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // No activity means no screen to start from, so the link is refused.
        if (activity == null) {
            return false;
        }
        // The result of the bridge call is not checked, so true follows once it is made.
        ModuleBridge.startMemberCenterActivity(activity);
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
