/*
 * Routes a loaded URL to MTCommandMiniProgramScript: isMyScript matches the command scheme and
 * host, and execute builds a new script for each URL, hands it the web view's listener and the
 * handler set through setScriptHandler, and returns the script's own result.
 */
package com.renvozo.webview.mtscript.global;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTCommandMiniProgramScript;
import com.renvozo.webview.mtscript.MTCommandScriptExecutor;
import com.renvozo.webview.mtscript.ThirdPartyScript;

/**
 * {@code mtcommand://miniprogram}: opens a WeChat mini program through the app's script handler.
 */
public class CommandMiniProgramScript extends ThirdPartyScript {

    @Override
    public boolean isMyScript(CommonWebView webView, Uri uri) {
        // The scheme must match exactly, while the host is compared without regard to case.
        return uri != null && MTCommandScriptExecutor.MT_COMMAND_SCRIPT.equals(uri.getScheme())
                && MTCommandMiniProgramScript.MT_SCRIPT.equalsIgnoreCase(uri.getHost());
    }

    @Override
    public boolean execute(Activity activity, CommonWebView webView, Uri uri) {
        MTCommandMiniProgramScript script = new MTCommandMiniProgramScript(activity, webView, uri);
        script.setCommandScriptListener(webView.getMTCommandScriptListener());
        script.setScriptHandler(getScriptHandler());
        return script.execute();
    }
}
