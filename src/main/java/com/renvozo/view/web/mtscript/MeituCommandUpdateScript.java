/*
 * Starts an update check from a web link. execute opens CheckUpdateActivity from the hosting
 * activity, with the boolean extra "doCheck" set to true.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.renvozo.toolcollection.videoeditor.update.CheckUpdateActivity;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * {@code mtcommand://updateVersion}: checks for a newer release of the app, as the settings' update row does.
 */
public class MeituCommandUpdateScript extends ScriptBase {

    public MeituCommandUpdateScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMeituCommandUpdateScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituCommandUpdateScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // With no activity to start from, no screen opens and the link is refused.
        if (activity == null) {
            return false;
        }
        // This explicit intent names CheckUpdateActivity directly, so no intent filter takes part
        // in choosing the screen.
        Intent intent = new Intent(activity, CheckUpdateActivity.class);
        // The receiving screen must read this flag as a boolean under the key "doCheck", and
        // renaming either side breaks the link.
        intent.putExtra("doCheck", true);
        activity.startActivity(intent);
        // true is returned once the screen is started, and the result of the check never reaches
        // the page from here.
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
