/*
 * Bundles an Activity, a web view and its URL privately; only the constructor assigns them.
 */
package app.model2;

import android.app.Activity;

import com.renvozo.webview.core.CommonWebView;

public class WebViewState {
    private CommonWebView webView; private Activity activity; private String url;
    public WebViewState(Activity activity, CommonWebView webView, String url) {
        this.activity = activity;
        this.webView = webView;
        this.url = url;
    }
}
