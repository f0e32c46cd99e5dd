/*
 * Implements PageScriptListener by splitting each script callback two ways. Network, download,
 * album, camera, web-view-opening, sharing, bounce, loading-state and log calls go to an optional
 * delegate. UI callbacks such as toasts, loading, modals, permissions, titles and activity
 * launches go to ScriptProtocolHelper, with this listener passed in. When no delegate is set,
 * forwarded calls do nothing, sync HTTP requests return null and boolean queries return false.
 * Subclasses can reach the delegate directly through the protected field.
 */
package app.webview2;

import android.content.Context;
import android.content.Intent;

import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.mtscript.NetworkConfig;
import com.renvozo.webview.mtscript.OpenWebViewConfig;
import com.renvozo.webview.protocol.DialogProtocol;
import com.renvozo.webview.protocol.LoadingProtocol;
import com.renvozo.webview.protocol.ToastProtocol;
import com.tencent.smtt.sdk.WebView;

import java.util.HashMap;

import helper.ScriptProtocolHelper;

public class DelegatingScriptListener implements PageScriptListener {
    /**
     * May be null, including after setDelegate(null); each forwarding method checks it before use.
     */
    protected MTCommandScriptListener delegate;

    public DelegatingScriptListener() {
    }

    public void setDelegate(MTCommandScriptListener delegate) {
        // Self-delegation is refused because every forwarding method would then call itself until
        // the stack overflows; the previous delegate stays in place.
        if (delegate == this) return;
        this.delegate = delegate;
    }

    @Override
    public void onPageScriptEvaluated(WebView webView, String url) {
        // MTCommandScriptListener does not declare this callback, so it reaches the delegate only
        // when the delegate also implements PageScriptListener; otherwise it is dropped.
        if (delegate != null && delegate instanceof PageScriptListener)
            ((PageScriptListener) delegate).onPageScriptEvaluated(webView, url);
    }

    @Override
    public void enableDebug(boolean enable) {
        // Helper-routed calls receive this listener itself, not the delegate.
        ScriptProtocolHelper.enableDebug(this, enable);
    }

    @Override
    public Object getSystemInfo() {
        return ScriptProtocolHelper.getSystemInfo(this);
    }

    @Override
    public String onDoHttpGetSyncRequest(Context context, String url, HashMap<String, String> queries, NetworkConfig networkConfig) {
        // Returns null when there is no delegate, so callers must handle a null result.
        return delegate != null ? delegate.onDoHttpGetSyncRequest(context, url, queries, networkConfig) : null;
    }

    @Override
    public String onDoHttpPostSyncRequest(Context context, String url, HashMap<String, String> queries, HashMap<String, String> form, NetworkConfig networkConfig) {
        return delegate != null ? delegate.onDoHttpPostSyncRequest(context, url, queries, form, networkConfig) : null;
    }

    @Override
    public void onDownloadFile(Context context, String url, String fileType, MTCommandScriptListener.DownloadCallback callback) {
        // Without a delegate the download callback is never called from here.
        if (delegate != null)
            delegate.onDownloadFile(context, url, fileType, callback);
    }

    @Override
    public void hideLoading() {
        ScriptProtocolHelper.hideLoading(this);
    }

    @Override
    public void hideNavigationBarLoading() {
        ScriptProtocolHelper.hideNavigationBarLoading(this);
    }

    @Override
    public void hideToast() {
        ScriptProtocolHelper.hideToast(this);
    }

    @Override
    public boolean onOpenActivity(Context context, Intent intent) {
        return ScriptProtocolHelper.onOpenActivity(this, context, intent);
    }

    @Override
    public boolean onOpenAlbum(Context context, String maxImageSelected) {
        // False without a delegate; otherwise the delegate's own result is returned.
        return delegate != null && delegate.onOpenAlbum(context, maxImageSelected);
    }

    @Override
    public boolean onOpenCamera(Context context, String maxImageSelected) {
        return delegate != null && delegate.onOpenCamera(context, maxImageSelected);
    }

    @Override
    public void onOpenWebViewActivity(Context context, boolean urlEncoded, String url, String title, OpenWebViewConfig openWebViewConfig) {
        if (delegate != null)
            delegate.onOpenWebViewActivity(context, urlEncoded, url, title, openWebViewConfig);
    }

    @Override
    public void onReceivedTitle(android.webkit.WebView view, String title) {
        // Takes an android.webkit WebView and is routed to ScriptProtocolHelper, never to the
        // delegate.
        ScriptProtocolHelper.onReceivedTitle(this, view, title);
    }

    /**
     * The Tencent X5 WebView overload is forwarded to the delegate, while the android.webkit
     * overload below goes to ScriptProtocolHelper instead.
     */
    @Override
    public void onRequestProxyShowError(Context context, WebView webView, String s) {
        if (delegate != null)
            delegate.onRequestProxyShowError(context, webView, s);
    }

    @Override
    public void onRequestProxyShowError(Context context, android.webkit.WebView webView, String s) {
        ScriptProtocolHelper.onRequestProxyShowError(this, context, webView, s);
    }

    @Override
    public void onWebViewBouncesEnableChanged(Context context, boolean enable) {
        if (delegate != null)
            delegate.onWebViewBouncesEnableChanged(context, enable);
    }

    @Override
    public void onWebViewLoadingStateChanged(Context context, boolean isLoadingSuccess) {
        if (delegate != null)
            delegate.onWebViewLoadingStateChanged(context, isLoadingSuccess);
    }

    @Override
    public void onWebViewLogEvent(Context context, String eventId, HashMap<String, String> params) {
        if (delegate != null)
            delegate.onWebViewLogEvent(context, eventId, params);
    }

    @Override
    public void onWebViewShare(Context context, String shareChannels, String title, String description, String url, MTCommandScriptListener.ShareCallback callback) {
        if (delegate != null)
            delegate.onWebViewShare(context, shareChannels, title, description, url, callback);
    }

    @Override
    public void onWebViewSharePhoto(Context context, String platform, String path, int finalReturn, MTCommandScriptListener.ShareCallback callback) {
        // finalReturn and the callback are passed through unchanged; without a delegate the
        // callback is never invoked.
        if (delegate != null)
            delegate.onWebViewSharePhoto(context, platform, path, finalReturn, callback);
    }

    @Override
    public void requestPermission(String[] permissions, MTCommandScriptListener.RequestPermissionCallback requestPermissionCallback) {
        // Permission requests go to ScriptProtocolHelper along with the callback, not to the
        // delegate.
        ScriptProtocolHelper.requestPermission(this, permissions, requestPermissionCallback);
    }

    @Override
    public boolean showLoading(LoadingProtocol.LoadingData data) {
        return ScriptProtocolHelper.showLoading(this, data);
    }

    @Override
    public boolean showModal(DialogProtocol.DialogData dialogData, MTCommandScriptListener.OnModalCallback onModalCallback) {
        return ScriptProtocolHelper.showModal(this, dialogData, onModalCallback);
    }

    @Override
    public void showNavigationBarLoading() {
        ScriptProtocolHelper.showNavigationBarLoading(this);
    }

    @Override
    public boolean showToast(ToastProtocol.ToastData data) {
        return ScriptProtocolHelper.showToast(this, data);
    }

    @Override
    public boolean showUpdateAppDialog() {
        return ScriptProtocolHelper.showUpdateAppDialog(this);
    }
}
