/*
 * Reads the page title for the hosting screen. execute evaluates document.title in the web view
 * and forwards the result, together with the web view, to the activity's PageScriptListener
 * callback. It works only when the activity implements that listener.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;
import app.webview2.PageScriptListener;

/**
 * Header command ({@code mtcommand://setWebviewHeader}): reads the page's title and hands it to the
 * hosting screen, which shows it as the page's header.
 */
public class MeituCommandGetTitleScript extends ScriptBase {

    public MeituCommandGetTitleScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMeituCommandGetTitleScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituCommandGetTitleScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        CommonWebView webView = getWebView();
        // instanceof is false for a null activity, so this one test covers both a missing activity
        // and one that cannot receive the title.
        if (!(activity instanceof PageScriptListener) || webView == null) {
            return false;
        }
        // The evaluated value and the web view go to the listener unchanged inside the callback.
        webView.executeJavascript("document.title",
                title -> ((PageScriptListener) activity).onPageScriptEvaluated(webView, title));
        // true means only that the evaluation was requested, not that a title came back.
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
