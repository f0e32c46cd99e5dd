package helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.protocol.DialogProtocol;
import com.renvozo.webview.protocol.LoadingProtocol;
import com.renvozo.webview.protocol.ToastProtocol;

import java.util.Arrays;

import app.webhandler.CommandDispatcher;

/**
 * What a page's script listener does by default for the web container's UI commands: it leaves
 * them to the container. Each boolean answer is false ("not handled here"), so the container shows
 * its own toast, loading, dialog or activity, except for an activity of one of the app's own links,
 * which goes through the app's command dispatcher; a permission request is answered as not granted,
 * since no screen asked the user.
 */
public class ScriptProtocolHelper {

    public static void enableDebug(MTCommandScriptListener listener, boolean enable) {
        WebView.setWebContentsDebuggingEnabled(enable);
    }

    /** An intent for one of the app's own links (mtcommand://login of the page's appLogin) is run as that link. */
    public static boolean onOpenActivity(MTCommandScriptListener listener, Context context, Intent intent) {
        if (context instanceof Activity && intent != null && intent.getData() != null
                && context.getPackageName().equals(intent.getPackage())) {
            return CommandDispatcher.handleCommandUrl((Activity) context, intent.getDataString());
        }
        return false;
    }

    public static boolean showLoading(MTCommandScriptListener listener, LoadingProtocol.LoadingData data) {
        return false;
    }

    public static void hideLoading(MTCommandScriptListener listener) {
    }

    public static boolean showToast(MTCommandScriptListener listener, ToastProtocol.ToastData data) {
        return false;
    }

    public static void hideToast(MTCommandScriptListener listener) {
    }

    public static boolean showModal(MTCommandScriptListener listener, DialogProtocol.DialogData modal, MTCommandScriptListener.OnModalCallback callback) {
        return false;
    }

    public static void showNavigationBarLoading(MTCommandScriptListener listener) {
    }

    public static void hideNavigationBarLoading(MTCommandScriptListener listener) {
    }

    /** null: the container reports its own system information. */
    public static Object getSystemInfo(MTCommandScriptListener listener) {
        return null;
    }

    public static void requestPermission(MTCommandScriptListener listener, String[] permissions, MTCommandScriptListener.RequestPermissionCallback callback) {
        if (callback != null) {
            int[] results = new int[permissions == null ? 0 : permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            callback.onResult(results);
        }
    }

    public static boolean showUpdateAppDialog(MTCommandScriptListener listener) {
        return false;
    }

    /**
     * A page's title (its setNavigationBarTitle) goes to the web view's chrome client, as the setTitle
     * command hands it on; an X5 chrome client takes it in its X5 form, as its platform form tells
     * the listener again.
     */
    public static void onReceivedTitle(MTCommandScriptListener listener, WebView webView, String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && webView instanceof com.tencent.smtt.sdk.WebView
                && webView.getWebChromeClient() instanceof com.tencent.smtt.sdk.WebChromeClient) {
            ((com.tencent.smtt.sdk.WebChromeClient) webView.getWebChromeClient()).onReceivedTitle((com.tencent.smtt.sdk.WebView) webView, title);
        }
    }

    public static void onRequestProxyShowError(MTCommandScriptListener listener, Context context, WebView webView, String errorPagePath) {
    }
}
