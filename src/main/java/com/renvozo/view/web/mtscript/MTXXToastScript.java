package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;
import app.webhandler.ToastCommand;

/**
 * Toast link of the short scheme (host "toast"): shows the page's message as {@code mtcommand://toast} does.
 */
public class MTXXToastScript extends ToastCommand {

    public MTXXToastScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMTXXToastScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MTXXToastScript(activity, webView, uri);
    }
}
