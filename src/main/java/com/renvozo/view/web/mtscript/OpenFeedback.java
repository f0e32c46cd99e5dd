/*
 * Starts a feedback mail from a link. execute hands the hosting activity to
 * SystemSettingFragment.writeFeedbackMail, so the page and the settings screen use one shared way
 * of writing the mail.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.toolcollection.videoeditor.SystemSettingFragment;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * Feedback link (host containing "feedBack"): the mail to the app's feedback address that the
 * settings' feedback row writes (SystemSettingFragment, st_feedback).
 */
public class OpenFeedback extends ScriptBase {

    public OpenFeedback(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getOpenFeedbackInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new OpenFeedback(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // Without an activity the mail cannot be started, and the link is refused.
        if (activity == null) {
            return false;
        }
        // The mail is written by the settings code, so changes to its recipient or text belong
        // there and not here.
        SystemSettingFragment.writeFeedbackMail(activity);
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
