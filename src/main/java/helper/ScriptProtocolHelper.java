package helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.protocol.DialogProtocol;
import com.renvozo.webview.protocol.LoadingProtocol;
import com.renvozo.webview.protocol.ToastProtocol;

import java.util.Arrays;

/**
 * What a page's script listener does by default for the web container's UI commands: it leaves
 * them to the container. Each boolean answer is false ("not handled here"), so the container shows
 * its own toast, loading, dialog or activity; a permission request is answered as not granted,
 * since no screen asked the user.
 */
public class ScriptProtocolHelper {

    public static void enableDebug(MTCommandScriptListener listener, boolean enable) {
        WebView.setWebContentsDebuggingEnabled(enable);
    }

    public static boolean onOpenActivity(MTCommandScriptListener listener, Context context, Intent intent) {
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

    public static void onReceivedTitle(MTCommandScriptListener listener, WebView webView, String title) {
    }

    public static void onRequestProxyShowError(MTCommandScriptListener listener, Context context, WebView webView, String errorPagePath) {
    }
}
