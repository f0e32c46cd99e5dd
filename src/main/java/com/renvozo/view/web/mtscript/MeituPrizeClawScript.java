package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * Count link of the claw game's scheme (host "count"): reports the event the link names ("event"), with the link's other
 * parameters, as the short scheme's count link does.
 */
public class MeituPrizeClawScript extends MTXXCountAppsFlyerScript {

    public MeituPrizeClawScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMeituPrizeClawScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituPrizeClawScript(activity, webView, uri);
    }
}
