/*
 * Answers a page's A/B test request. execute takes the hosting activity and reads the current test
 * codes for it from ABTestingManager. It turns them into JSON and posts them back in a JavaScript
 * message under the link's handler code.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import abtest.ABTestingManager;
import com.renvozo.webview.mtscript.MTJavaScriptFactory;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * A/B test link (host "abtest"): answers the page with the A/B test codes this user is in.
 */
public class MTXXAbTestScript extends ScriptBase {

    public MTXXAbTestScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    /**
     * Exported entry that builds a new handler for each link, bound to that link's activity, web
     * view and URI.
     */
    @ExportedMethod
    public static ScriptBase getMTXXAbTestScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MTXXAbTestScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // With no activity there is nothing to read the codes for, so the page gets no reply and
        // the link counts as not handled.
        if (activity == null) {
            return false;
        }
        // The handler code taken from the link lets the page match this reply to its request, and
        // the codes string goes through toJson before it is posted.
        doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(),
                toJson(ABTestingManager.getCodesString(activity))));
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
