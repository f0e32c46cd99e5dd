/*
 * Opens the private albums from a link. execute needs the hosting activity, hands it to
 * ModuleBridge.startMelveBexActivity and reads no parameters from the link.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import app.bridge.ModuleBridge;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * Private-album link {@code private_album/create_feed}: opens the private albums, where a new one is made.
 */
public class MeituMelveBexPostScript extends ScriptBase {

    public MeituMelveBexPostScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    /**
     * The exported factory's name does not follow the class name, so search for it by that name
     * when tracing the link.
     */
    @ExportedMethod
    public static ScriptBase getMeituMelveBexCreateScriptInstance(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituMelveBexPostScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // Without an activity the link is refused and no screen opens.
        if (activity == null) {
            return false;
        }
        ModuleBridge.startMelveBexActivity(activity);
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
