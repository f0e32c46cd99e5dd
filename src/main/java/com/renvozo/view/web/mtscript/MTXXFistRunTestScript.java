/*
 * Answers the page's first-run question. execute asks AppTools whether this is the first run,
 * turns the boolean into JSON and posts it back under the link's handler code.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTJavaScriptFactory;

import app.script2.ScriptBase;
import app.util3.AppTools;

/**
 * First-start question of the sketch page (isFirstStartInThisLife): tells the page whether this is
 * the app's first run since it was installed.
 */
public class MTXXFistRunTestScript extends ScriptBase {

    public MTXXFistRunTestScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMTXXFistRunScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MTXXFistRunTestScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        // This step needs no activity, so execute always posts a reply and always reports the link
        // as handled.
        doJsPostMessage(MTJavaScriptFactory.createJsPostString(getHandlerCode(), toJson(AppTools.isFirstRun())));
        return true;
    }

    @Override
    public boolean canHandle() {
        return false;
    }

    @Override
    public boolean isNeedProcessInterval() {
        return false;
    }
}
