/*
 * Opens the camera from a web link. execute hands the hosting activity to CameraLauncher with the
 * fixed source tag "fromH5" and passes the launcher's boolean straight back as its own result.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.async.CameraLauncher;
import app.script2.ScriptBase;

/**
 * {@code mtcommand://camera}: opens the camera for a photo to post to the community.
 */
public class MeituCommandCameraScript extends ScriptBase {

    public MeituCommandCameraScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMeituCommandCameraScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituCommandCameraScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // A missing activity ends here with false, before the launcher is called.
        if (activity == null) {
            return false;
        }
        // The link counts as handled only when openCameraForCommunity returns true, so a refused
        // launch reaches the caller as a failure.
        return CameraLauncher.openCameraForCommunity(activity, "fromH5", true);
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
