package weblistener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.renvozo.webview.listener.CommonWebViewListener;

/**
 * What a CommonWebViewListener does by default for an intent that a page opens and for the
 * android.webkit page events, for listeners that hand those on here.
 */
public class WebViewProtocolHelper {

    /**
     * Opens the intent when an app takes it; true when it was opened. Without one, the page goes on
     * to the fallback URL itself.
     */
    public static boolean onInterceptIntent(CommonWebViewListener listener, Context context, Intent intent, String fallbackUrl) {
        if (context == null || intent == null) {
            return false;
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    /** The android.webkit page events need nothing by default. */
    public static void onPageStarted(CommonWebViewListener listener, android.webkit.WebView webView, String url, Bitmap favicon) {
    }

    public static void onPageSuccess(CommonWebViewListener listener, android.webkit.WebView webView, String url) {
    }

    public static void onPageError(CommonWebViewListener listener, android.webkit.WebView webView, int errorCode, String description, String failingUrl) {
    }
}
