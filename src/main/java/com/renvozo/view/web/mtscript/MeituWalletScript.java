/*
 * Opens the wallet from a link. execute passes the hosting activity and the whole link URI to
 * MTWalletSDK.openWalletActivity.
 */
package com.renvozo.view.web.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.mtwallet.MTWalletSDK;
import com.renvozo.meitupic.routingannotation.ExportedMethod;
import com.renvozo.webview.core.CommonWebView;

import app.script2.ScriptBase;

/**
 * Wallet link (host "wallet"): opens the wallet at the place the link names.
 */
public class MeituWalletScript extends ScriptBase {

    public MeituWalletScript(Activity activity, CommonWebView webView, Uri uri) {
        super(activity, webView, uri);
    }

    @ExportedMethod
    public static ScriptBase getMeituWalletScript(Activity activity, CommonWebView webView, Uri uri) {
        return new MeituWalletScript(activity, webView, uri);
    }

    @Override
    public boolean execute() {
        Activity activity = getActivity();
        // With no activity there is nothing to open the wallet from, so the link is refused.
        if (activity == null) {
            return false;
        }
        // The full protocol URI is passed on unparsed, so any query the wallet needs travels with
        // it, and this class reads no parameters itself.
        MTWalletSDK.openWalletActivity(activity, getProtocolUri());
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
