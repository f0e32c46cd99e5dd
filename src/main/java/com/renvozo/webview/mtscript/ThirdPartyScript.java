package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptHandler;

import java.util.ArrayList;

/**
 * A command outside the built-in set, registered once and tried on each URL that a page loads.
 */
public abstract class ThirdPartyScript {
    private static final ArrayList<ThirdPartyScript> sScripts = new ArrayList<>();
    private static MTCommandScriptHandler sScriptHandler;

    public static synchronized void register(ThirdPartyScript script) {
        if (script != null && !sScripts.contains(script)) {
            sScripts.add(script);
        }
    }

    public static synchronized void unregister(ThirdPartyScript script) {
        sScripts.remove(script);
    }

    public static ArrayList<ThirdPartyScript> getThirdScripts() {
        return sScripts;
    }

    /** The app's handler of commands that need an outside SDK. */
    public static void setScriptHandler(MTCommandScriptHandler handler) {
        sScriptHandler = handler;
    }

    public static MTCommandScriptHandler getScriptHandler() {
        return sScriptHandler;
    }

    /** True when the URL is this script's command. */
    public abstract boolean isMyScript(CommonWebView webView, Uri uri);

    /** Runs the command; true when it was handled. */
    public abstract boolean execute(Activity activity, CommonWebView webView, Uri uri);
}
