/*
 * Declares everything the mtcommand scripts of a web page ask of the host screen: opening
 * activities, sharing, synchronous HTTP requests, downloads, permissions, dialogs, toasts and
 * loading indicators. Scripts call these methods with their Activity as the Context. Answers that
 * come later, such as share, download, permission and modal results, return through the nested
 * callback interfaces. Both onReceivedTitle variants have defaults, and the X5 default forwards to
 * the platform variant, so implementing only the platform one covers both web view types.
 */
package com.renvozo.webview.listener;

import android.content.Context;
import android.content.Intent;

import com.renvozo.webview.mtscript.NetworkConfig;
import com.renvozo.webview.mtscript.OpenWebViewConfig;
import com.renvozo.webview.protocol.DialogProtocol;
import com.renvozo.webview.protocol.LoadingProtocol;
import com.renvozo.webview.protocol.ToastProtocol;

import java.util.HashMap;

/**
 * What the host screen does for the commands of its web page: open screens, share, fetch, ask for
 * permissions and show the page's dialogs, toasts and loading states.
 */
public interface MTCommandScriptListener {

    /**
     * onShareSuccess comes in two forms, a plain one and one that also takes a type string.
     */
    interface ShareCallback {
        void onShareSuccess();

        void onShareSuccess(String type);

        void onShareFailure();
    }

    interface RequestPermissionCallback {
        void onResult(int[] grantResults);
    }

    /**
     * MTCommandDownloadModularScript answers the page with 0 when onSuccess is called and with 110
     * when onError is called.
     */
    interface DownloadCallback {
        void onSuccess();

        void onError();
    }

    interface OnModalCallback {
        void onResult(DialogProtocol.DialogData modal, boolean confirmed);
    }

    /**
     * MTCommandOpenLoginScript hands its same-package login intent here and does not use the
     * returned boolean.
     */
    boolean onOpenActivity(Context context, Intent intent);

    boolean onOpenAlbum(Context context, String params);

    boolean onOpenCamera(Context context, String params);

    void onOpenWebViewActivity(Context context, boolean isLocal, String url, String data, OpenWebViewConfig config);

    void onWebViewShare(Context context, String platform, String title, String description, String url, ShareCallback callback);

    void onWebViewSharePhoto(Context context, String platform, String imagePath, int type, ShareCallback callback);

    void onWebViewLoadingStateChanged(Context context, boolean isLoading);

    void onWebViewBouncesEnableChanged(Context context, boolean enable);

    /**
     * Both counting commands end here. countPage sends the event webview_page with the page URL
     * under the key url. count sends the event id chosen by the page and its params, or an empty
     * map when none came.
     */
    void onWebViewLogEvent(Context context, String eventId, HashMap<String, String> params);

    String onDoHttpGetSyncRequest(Context context, String url, HashMap<String, String> headers, NetworkConfig config);

    String onDoHttpPostSyncRequest(Context context, String url, HashMap<String, String> form, HashMap<String, String> headers, NetworkConfig config);

    /**
     * filePath is the full target path; the downloadmodule command builds it under the H5 module
     * folder and answers the page only once the callback is called.
     */
    void onDownloadFile(Context context, String url, String filePath, DownloadCallback callback);

    void onRequestProxyShowError(Context context, com.tencent.smtt.sdk.WebView webView, String url);

    void onRequestProxyShowError(Context context, android.webkit.WebView webView, String url);

    // The X5 web view is a platform one: by default its title goes to the platform variant.
    default void onReceivedTitle(com.tencent.smtt.sdk.WebView webView, String title) {
        onReceivedTitle((android.webkit.WebView) webView, title);
    }

    /**
     * Empty by default, so a title is dropped unless the host overrides one of the two variants.
     */
    default void onReceivedTitle(android.webkit.WebView webView, String title) {
    }

    void requestPermission(String[] permissions, RequestPermissionCallback callback);

    boolean showLoading(LoadingProtocol.LoadingData data);

    void hideLoading();

    void showNavigationBarLoading();

    void hideNavigationBarLoading();

    boolean showToast(ToastProtocol.ToastData data);

    void hideToast();

    boolean showModal(DialogProtocol.DialogData data, OnModalCallback callback);

    boolean showUpdateAppDialog();

    void enableDebug(boolean enable);

    Object getSystemInfo();
}
