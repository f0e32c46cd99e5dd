/*
 * Groups an Activity, a web view and a URL in private fields that only the constructor sets, with
 * no accessors.
 */
package app.model2;

import android.app.Activity;

import com.renvozo.webview.core.CommonWebView;

public class WebViewSession {
    private CommonWebView webView;
    private Activity activity;
    private String url;
    public WebViewSession(Activity activity, CommonWebView webView, String url) {
        this.activity = activity;
        this.webView = webView;
        this.url = url;
    }
}
