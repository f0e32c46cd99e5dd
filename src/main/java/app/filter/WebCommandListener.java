/*
 * Answers web page script commands for the WebView layer. Dialogs, toasts, loading indicators,
 * permission requests, activity launches, titles, proxy errors, system info and debug toggling are
 * each handed to ScriptProtocolHelper together with this listener instance. The remaining commands
 * are answered here with null, false or an empty body, so those features do nothing.
 */
package app.filter;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.mtscript.NetworkConfig;
import com.renvozo.webview.mtscript.OpenWebViewConfig;
import com.renvozo.webview.protocol.DialogProtocol;
import com.renvozo.webview.protocol.LoadingProtocol;
import com.renvozo.webview.protocol.ToastProtocol;

import helper.ScriptProtocolHelper;

import java.util.HashMap;

public class WebCommandListener implements MTCommandScriptListener {

    @Override
    public boolean showModal(DialogProtocol.DialogData dialogData, OnModalCallback callback) {
        // The helper's boolean is returned unchanged as the result of the modal request; the
        // callback is passed along rather than invoked here.
        return ScriptProtocolHelper.showModal(this, dialogData, callback);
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
    public boolean showToast(ToastProtocol.ToastData toastData) {
        return ScriptProtocolHelper.showToast(this, toastData);
    }

    @Override
    public void hideToast() {
        ScriptProtocolHelper.hideToast(this);
    }

    @Override
    public void requestPermission(String[] permissions, RequestPermissionCallback callback) {
        ScriptProtocolHelper.requestPermission(this, permissions, callback);
    }

    /**
     * Synchronous GET and POST requests from script always return null here, so no response body
     * reaches the page.
     */
    @Override
    public String onDoHttpGetSyncRequest(Context context, String url, HashMap<String, String> params, NetworkConfig networkConfig) {
        return null;
    }

    @Override
    public String onDoHttpPostSyncRequest(Context context, String url, HashMap<String, String> params, HashMap<String, String> postData, NetworkConfig networkConfig) {
        return null;
    }

    /**
     * Downloads, sharing and shared photos are accepted but ignored, and the callback is never
     * invoked, so a caller waiting on it gets no result.
     */
    @Override
    public void onDownloadFile(Context context, String url, String filePath, DownloadCallback callback) {
        // 不支持WebView内下载
    }

    @Override
    public void onWebViewShare(Context context, String sdPlatform, String url, String title, String description, ShareCallback callback) {
        // 不支持WebView内分享
    }

    @Override
    public void onWebViewSharePhoto(Context context, String sdPlatform, String imagePath, int sourceViewType, ShareCallback callback) {
        // 不支持WebView内分享
    }

    /**
     * Camera and album requests are declined by returning false without opening anything.
     */
    @Override
    public boolean onOpenCamera(Context context, String type) {
        return false;
    }

    @Override
    public boolean onOpenAlbum(Context context, String callback) {
        return false;
    }

    /**
     * Activity launches go through the helper, which receives this listener, the context and the
     * intent; its boolean becomes the answer.
     */
    @Override
    public boolean onOpenActivity(Context context, Intent intent) {
        return ScriptProtocolHelper.onOpenActivity(this, context, intent);
    }

    @Override
    public boolean showUpdateAppDialog() {
        return ScriptProtocolHelper.showUpdateAppDialog(this);
    }

    @Override
    public boolean showLoading(LoadingProtocol.LoadingData loadingData) {
        return ScriptProtocolHelper.showLoading(this, loadingData);
    }

    @Override
    public void hideLoading() {
        ScriptProtocolHelper.hideLoading(this);
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        ScriptProtocolHelper.onReceivedTitle(this, webView, title);
    }

    /**
     * Requests to open a new WebView screen, and the loading-state, bounce and log-event
     * notifications, have empty bodies and are dropped.
     */
    @Override
    public void onOpenWebViewActivity(Context context, boolean fullScreen, String url, String extrasMessage, OpenWebViewConfig config) {
        // 不支持
    }

    @Override
    public void onWebViewLoadingStateChanged(Context context, boolean isLoading) {
        // 不支持
    }

    @Override
    public void onWebViewBouncesEnableChanged(Context context, boolean bouncesEnable) {
        // 不支持
    }

    @Override
    public void onWebViewLogEvent(Context context, String eventId, HashMap<String, String> eventParams) {
        // 不支持
    }

    /**
     * Only the platform WebView variant of the proxy error is forwarded; the overload taking the
     * Tencent X5 WebView does nothing.
     */
    @Override
    public void onRequestProxyShowError(Context context, WebView webView, String url) {
        ScriptProtocolHelper.onRequestProxyShowError(this, context, webView, url);
    }

    @Override
    public void onRequestProxyShowError(Context context, com.tencent.smtt.sdk.WebView webView, String url) {
        // 不支持X5 WebView
    }

    /**
     * System info comes from the helper as a plain Object, whose shape this class does not
     * inspect.
     */
    @Override
    public Object getSystemInfo() {
        return ScriptProtocolHelper.getSystemInfo(this);
    }

    @Override
    public void enableDebug(boolean enable) {
        ScriptProtocolHelper.enableDebug(this, enable);
    }
}
