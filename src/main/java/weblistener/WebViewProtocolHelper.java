package weblistener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.renvozo.webview.listener.CommonWebViewListener;

/**
 * What a page's web view listener does by default for page events: it leaves them to the web
 * container. An intent the page opens is not intercepted (false), so the container handles it.
 */
public class WebViewProtocolHelper {

    public static boolean onInterceptIntent(CommonWebViewListener listener, Context context, Intent intent, String fallbackUrl) {
        return false;
    }

    public static void onPageStarted(CommonWebViewListener listener, WebView webView, String url, Bitmap favicon) {
    }

    public static void onPageSuccess(CommonWebViewListener listener, WebView webView, String url) {
    }

    public static void onPageError(CommonWebViewListener listener, WebView webView, int errorCode, String description, String failingUrl) {
    }
}
