package com.renvozo.webview.listener;

import android.app.Activity;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTCommandMiniProgramScript;

/**
 * Handles the commands that need an outside SDK, such as opening a WeChat mini program.
 */
public abstract class MTCommandScriptHandler {

    public abstract void onOpenWeChatMiniProgram(Activity activity, CommonWebView webView, MTCommandMiniProgramScript.Model model);
}
