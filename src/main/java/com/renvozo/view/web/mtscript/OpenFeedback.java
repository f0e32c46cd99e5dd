package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.toolcollection.videoeditor.R;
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
        if (activity == null) {
            return false;
        }
        Toast.makeText(activity, R.string.choose_email, Toast.LENGTH_SHORT).show();
        try {
            Intent email = new Intent(Intent.ACTION_SEND_MULTIPLE);
            email.setType("plain/text");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            email.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_subject));
            email.putExtra(Intent.EXTRA_TEXT, "Hello, I have something to say about the BeautyPhoto app:\n");
            activity.startActivity(Intent.createChooser(email, activity.getString(R.string.choose_app_email)));
        } catch (Exception e) {
            Toast.makeText(activity, R.string.not_support_email, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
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
