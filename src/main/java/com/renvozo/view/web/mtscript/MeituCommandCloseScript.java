/*
 * Closes the hosting screen when its page asks. execute finishes the activity unless it is already
 * finishing.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * {@code mtcommand://close}: closes the screen of the page.
 */
public class MeituCommandCloseScript extends ScriptBase {

    public MeituCommandCloseScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMeituCommandCloseScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituCommandCloseScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // With no activity there is no screen to close, so the link is refused.
        if (activity == null) {
            return false;
        }
        // Skipping finish on a screen that is already closing avoids a second finish request for
        // the same activity.
        if (!activity.isFinishing()) {
            activity.finish();
        }
        // Returns true even when the screen was already finishing, since the outcome the page
        // asked for holds either way.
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
