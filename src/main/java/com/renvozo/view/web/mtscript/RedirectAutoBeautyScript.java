/*
 * Opens the one-tap beauty page from a link. execute hands the hosting activity to
 * WebH5Constants.startAutoBeautyModular and returns that call's own result.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.toolcollection.videoeditor.utils.WebH5Constants;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * One-tap beauty link (host "AutoBeauty"): opens the one-tap beauty page.
 */
public class RedirectAutoBeautyScript extends ScriptBase {

    public RedirectAutoBeautyScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getRedirectAutoBeautyScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new RedirectAutoBeautyScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // Without an activity the start is never tried, and the link is refused.
        if (activity == null) {
            return false;
        }
        // The link counts as handled only when startAutoBeautyModular reports success, so a failed
        // start reaches the caller as false.
        return WebH5Constants.startAutoBeautyModular(activity);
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
