/*
 * Opens one private album from a link. execute parses the album id and the optional feed id from
 * the link's parameters. It hands both, with the activity, to ModuleBridge.startMelveBexDetail,
 * and a missing or unparsable album id stops the link before anything opens.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import app.bridge.ModuleBridge;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * Private-album link {@code private_album/detail?id=<album>[&feed_id=<feed>]}: opens that album.
 */
public class MeituMelveBexDetailScript extends ScriptBase {

    public MeituMelveBexDetailScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMeituMelveBexDetailScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituMelveBexDetailScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        long albumId = parseLong(getParam("id"));
        // Zero stands for both a missing and a malformed id, and negative ids are refused too. So
        // id=abc or id=-3 returns false, while id=42 goes on.
        if (albumId <= 0) {
            return false;
        }
        // The feed id is optional, and when it is absent or not a number it reaches the bridge as
        // 0.
        ModuleBridge.startMelveBexDetail(activity, albumId, parseLong(getParam("feed_id")));
        return true;
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for bad text, so this one
     * catch turns every unusable value into 0.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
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
