/*
 * Answers the web view script bridge's callbacks. UI requests such as toasts, loading, modals,
 * titles, proxy errors, opening activities, system info, debug and permissions are handed to
 * ScriptProtocolHelper with this listener as an argument, and their results are returned
 * unchanged. Camera and album requests return false, and synchronous HTTP requests return null.
 * onOpenWebViewActivity, the one callback built out here, turns a local or online URL into an
 * intent for WebviewH5Activity and starts it through the fragment field.
 */
package com.renvozo.toolcollection.videoeditor;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.mtscript.NetworkConfig;
import com.renvozo.webview.mtscript.OpenWebViewConfig;
import com.renvozo.webview.protocol.DialogProtocol;
import com.renvozo.webview.protocol.LoadingProtocol;
import com.renvozo.webview.protocol.ToastProtocol;

import helper.ScriptProtocolHelper;

import java.util.HashMap;

/**
 * script监听器实现
 *
 */
class WebScriptListener implements MTCommandScriptListener {
    /**
     * Used only to start the web page activity, so it has to be set before onOpenWebViewActivity
     * runs.
     */
    SystemSettingFragment fragment;

    @Override
    public boolean showUpdateAppDialog() {
        return ScriptProtocolHelper.showUpdateAppDialog(this);
    }

    @Override
    public boolean showToast(ToastProtocol.ToastData toastData) {

        return ScriptProtocolHelper.showToast(this, toastData);
    }

    @Override
    public void hideToast() {
        ScriptProtocolHelper.hideToast(this);
    }

    @Override
    public boolean showLoading(LoadingProtocol.LoadingData data) {
        return ScriptProtocolHelper.showLoading(this, data);
    }

    @Override
    public void hideLoading() {
        ScriptProtocolHelper.hideLoading(this);
    }

    @Override
    public boolean showModal(DialogProtocol.DialogData data, OnModalCallback callback) {
        return ScriptProtocolHelper.showModal(this, data, callback);
    }

    @Override
    public void showNavigationBarLoading() {
        ScriptProtocolHelper.showNavigationBarLoading(this);
    }

    @Override
    public void hideNavigationBarLoading() {
        ScriptProtocolHelper.hideNavigationBarLoading(this);
    }

    @Override
    public void onReceivedTitle(android.webkit.WebView view, String currentTitle) {
        ScriptProtocolHelper.onReceivedTitle(this, view, currentTitle);
    }

    @Override
    public void onWebViewLoadingStateChanged(Context context, boolean isLoading) {

    }

    @Override
    public void onRequestProxyShowError(Context context, WebView view, String url) {
        ScriptProtocolHelper.onRequestProxyShowError(this, context, view, url);
    }

    @Override
    public void onRequestProxyShowError(Context context, com.tencent.smtt.sdk.WebView view, String url) {

    }

    @Override
    public boolean onOpenActivity(Context context, Intent intent) {
        return ScriptProtocolHelper.onOpenActivity(this, context, intent);
    }

    @Override
    public boolean onOpenCamera(Context context, String savePath) {
        return false;
    }

    @Override
    public boolean onOpenAlbum(Context context, String savePath) {
        return false;
    }

    @Override
    public void onOpenWebViewActivity(Context context, boolean isLocal, String url, String data, OpenWebViewConfig openWebViewConfig) {
        // A null or empty URL opens nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // The intent is built from the application context but still started through the fragment.
        Intent intent = new Intent(BaseApplication.getApplication(), WebviewH5Activity.class);

        if (isLocal) {
            // One leading slash is dropped so the first segment is the module name;
            // "/mod/page/index.html?a=1" becomes "mod/page/index.html?a=1".
            if (url.startsWith("/")) {
                url = url.substring(1);
            }
            int index = url.indexOf("/");
            // A local URL with no slash after the module name, such as "mod", has no file part and
            // is ignored.
            if (index < 0) {
                return;
            }

            String localModularName = url.substring(0, index);

            String localFileRelativePath = null;
            int argIndex = url.indexOf("?");
            // Trace: "mod/page/index.html?a=1" gives index 3 and argIndex 19, so the module is
            // "mod" and the path is "page/index.html"; without a '?', the path runs to the end of
            // the URL.
            if (index < url.length()) {
                // A '?' placed before the slash, as in "m?x/y", fails index + 1 <= argIndex, so
                // the path is everything after the slash, here "y".
                if (argIndex >= 0 && (index + 1 <= argIndex)) {
                    localFileRelativePath = url.substring(index + 1, argIndex);
                } else {
                    localFileRelativePath = url.substring(index + 1);
                }
            }

            // "mod/" gives an empty path and "//x" gives an empty module; both are rejected.
            if (TextUtils.isEmpty(localModularName) || TextUtils.isEmpty(localFileRelativePath)) {
                return;
            }
            intent.putExtra("EXTRA_LOCAL_MODULAR", localModularName);
            intent.putExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH", localFileRelativePath);
        } else {
            intent.putExtra("EXTRA_ONLINE_HTML_FILE", url);
        }
        // data and the two display flags are added for local and online pages alike, so
        // openWebViewConfig must be non-null here.
        intent.putExtra("EXTRA_DATA", data);
        intent.putExtra("EXTRA_IS_NEED_SHOW_SHARE_ICON", openWebViewConfig.isNeedShareButton);
        // The top-menu flag is the inverse of isHideActionBar.
        intent.putExtra("tag_key_should_show_top_menu", !openWebViewConfig.isHideActionBar);
        fragment.startActivity(intent);
    }

    @Override
    public Object getSystemInfo() {
        return ScriptProtocolHelper.getSystemInfo(this);
    }

    @Override
    public String onDoHttpPostSyncRequest(Context context, String url,
                                          HashMap<String, String> headers, HashMap<String, String> params, NetworkConfig networkConfig) {
        return null;
    }

    @Override
    public String onDoHttpGetSyncRequest(Context context, String url, HashMap<String, String> headers, NetworkConfig networkConfig) {
        return null;
    }

    @Override
    public void enableDebug(boolean enable) {
        ScriptProtocolHelper.enableDebug(this, enable);
    }

    @Override
    public void onDownloadFile(Context context, String url, String savePath, DownloadCallback callback) {

    }

    @Override
    public void requestPermission(String[] permissions, RequestPermissionCallback callback) {
        ScriptProtocolHelper.requestPermission(this, permissions, callback);
    }

    @Override
    public void onWebViewLogEvent(Context context, String eventId, HashMap<String, String> eventMap) {

    }

    @Override
    public void onWebViewSharePhoto(Context context, String albumId, String imagePath, int target, ShareCallback callback) {

    }

    @Override
    public void onWebViewBouncesEnableChanged(Context context, boolean enable) {

    }

    @Override
    public void onWebViewShare(Context context, String imagePath, String icon, String shareUrl, String shareText, ShareCallback callback) {

    }
}
