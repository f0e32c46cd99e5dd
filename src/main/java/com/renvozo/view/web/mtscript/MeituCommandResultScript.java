/*
 * Ends a page that was opened for a result. execute copies the link's parameters into an Intent as
 * extras and sets that Intent as the activity's OK result. It then finishes the activity so that
 * the screen that opened it receives the result.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import java.util.Map;

import app.script2.ScriptBase;

/**
 * {@code mtcommand://result}: hands the link's parameters back to the screen that opened the page, and closes it.
 */
public class MeituCommandResultScript extends ScriptBase {

    public MeituCommandResultScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMeituCommandResultScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituCommandResultScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // A new Intent carries only the link's parameters, and nothing from the activity's own
        // intent is copied into it.
        Intent data = new Intent();
        Map<String, Object> params = getParamMap();
        // With no parameters the result is still sent, as an OK result holding an empty Intent.
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                // Each key becomes an extra of the same name, so a link with name=a&id=7 yields
                // extras name and id holding "a" and "7".
                data.putExtra(param.getKey(), (String) param.getValue());
            }
        }
        // setResult must come before finish so that the result is in place when the screen closes
        // and hands it back.
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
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
