package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.app.text.TextDesignActivity;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * Text picture link (host "TextImageEdit"): opens the text design for a picture, as the same effect of the
 * feed and media that the link names (feed_id, media_id), or a new one when it names none.
 */
public class MeituTextualPictureScript extends ScriptBase {

    public MeituTextualPictureScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getTextualPictureScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituTextualPictureScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        Uri uri = getProtocolUri();
        if (activity == null || uri == null) {
            return false;
        }
        TextDesignActivity.startTextDesignActivityForPicSameEffect(activity, uri.getQueryParameter("feed_id"), uri.getQueryParameter("media_id"));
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
