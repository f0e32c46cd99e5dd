/*
 * Opens the photo album from a web link. execute needs the hosting activity and hands it to
 * CameraLauncher.openAlbum, whose other arguments are the same for every link.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.async.CameraLauncher;
import app.script2.ScriptBase;

/**
 * {@code mtcommand://photolib}: opens the album for one photo to post to the community.
 */
public class MeituCommandAlbumScript extends ScriptBase {

    public MeituCommandAlbumScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMeituCommandAlbumScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituCommandAlbumScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // With no activity to launch from, nothing opens and the link is reported as not handled.
        if (activity == null) {
            return false;
        }
        // Any result of openAlbum is not checked, so the link counts as handled once the call is
        // made.
        CameraLauncher.openAlbum(activity, 0, 1, 0, null);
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
