/*
 * Extends MTCommandScriptListener with a callback taking an X5 WebView and page URL.
 */
package app.webview2;

import com.renvozo.webview.listener.MTCommandScriptListener;
import com.tencent.smtt.sdk.WebView;

public interface PageScriptListener extends MTCommandScriptListener {
    void onPageScriptEvaluated(WebView view, String url);
}
