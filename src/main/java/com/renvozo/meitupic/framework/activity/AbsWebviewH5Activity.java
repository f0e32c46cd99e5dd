/*
 * Base activity for H5 pages that answers bridge calls from page scripts. Most requests go to
 * ScriptProtocolHelper, while opening pages, downloading files, sharing and a single loading
 * dialog are handled here. toggleLoading, setDialog and getDialog share loadingDialog, so a dialog
 * that a helper sets is the one later shown or dismissed. A share request first registers its
 * callback and tags ShareIdGenerator.nextId with this activity's hash code, then creates and shows
 * sharePopup. Activity results, new intents and destroy are passed on to that popup.
 */
package com.renvozo.meitupic.framework.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.framework.R;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.meitupic.framework.share.SharePopupWindow;
import com.renvozo.meitupic.framework.web.WebviewH5Activity;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.mtscript.NetworkConfig;
import com.renvozo.webview.mtscript.OpenWebViewConfig;
import com.renvozo.webview.protocol.DialogProtocol;
import com.renvozo.webview.protocol.LoadingProtocol;
import com.renvozo.webview.protocol.ToastProtocol;
import com.tencent.smtt.sdk.WebView;

import app.net.download.ResumableFileHandler;
import app.share.ShareIdGenerator;
import app.share.ShareText;
import app.webview2.DialogHolder;
import app.webview2.PageScriptListener;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.Subscribe;

import helper.ScriptProtocolHelper;
import toast.ToastUtil;
import files.FileUtils;

/**
 *
 * MTScript 基类 Activity
 *
 */
public abstract class AbsWebviewH5Activity extends AbsRedirectModuleActivity implements PageScriptListener, DialogHolder {

    protected Dialog loadingDialog;
    protected MTCommandScriptListener.ShareCallback shareCallback;
    protected SharePopupWindow sharePopup;
    /**
     * This stays false until onCreate reads the launching intent, and it also stays false when
     * that extra is missing.
     */
    private boolean needStoragePermission = false;

    protected boolean needsStoragePermission() {
        return needStoragePermission;
    }

    // lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        needStoragePermission = intent.getBooleanExtra("tag_key_need_storage_permission", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // sharePopup stays null until a share call creates it, so results only reach a popup that
        // a page opened.
        if (sharePopup != null) {
            sharePopup.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (sharePopup != null) {
            sharePopup.handleNewIntent(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sharePopup != null) {
            sharePopup.onDestroy();
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    private BroadcastReceiver broadcastReceiver = null;

    @Override
    public void enableDebug(boolean enable) {
        ScriptProtocolHelper.enableDebug(this, enable);
    }
    // page callback

    @Override
    public void onReceivedTitle(android.webkit.WebView webView, String s) {
        // Only the platform WebView overload forwards the title. The Tencent SDK WebView overload
        // below ignores it.
        ScriptProtocolHelper.onReceivedTitle(this, webView, s);
    }

    @Override
    public void onReceivedTitle(WebView webView, String s) {
    }

    // MTScript Bridge callback

    @Override
    public void onWebViewBouncesEnableChanged(Context context, boolean bouncesEnable) {

    }

    @Override
    public Object getSystemInfo() {
        return ScriptProtocolHelper.getSystemInfo(this);
    }

    /* ---------------- Mtscript callback ---------------- */

    @Override
    public void requestPermission(String[] permissions, MTCommandScriptListener.RequestPermissionCallback callback) {
        ScriptProtocolHelper.requestPermission(this, permissions, callback);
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
    public void onWebViewLoadingStateChanged(Context context, boolean absoluteLoading) {
        // absoluteLoading maps straight to showing or hiding the shared loading dialog.
        toggleLoading(absoluteLoading);
    }

    @Override
    public void onOpenWebViewActivity(Context context, boolean isLocal, String path, String extraData, OpenWebViewConfig config) {
        // A null or empty path opens nothing.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        Intent intent = new Intent(BaseApplication.getApplication(), WebviewH5Activity.class);
        if (isLocal) {
            // Trace for "/shop/index.html?x=1": stripping gives "shop/index.html?x=1" and
            // moduleNameIndex is 4, so moduleName is "shop". paramsIndex is 15, so indexPath is
            // "index.html" and the query is dropped.
            if (path.startsWith("/")) {
                path = path.substring(1);
            }

            int moduleNameIndex = path.indexOf("/");
            // A local path with no slash has no module part, so nothing is opened.
            if (moduleNameIndex < 0) {
                return;
            }
            String moduleName = path.substring(0, moduleNameIndex);

            int paramsIndex = path.indexOf("?");
            String indexPath = null;
            if (moduleNameIndex < path.length()) {
                // If '?' comes before the first slash, as in "a?b/c", the whole rest after the
                // slash, "c", becomes the index path.
                if (paramsIndex >= 0 && moduleNameIndex + 1 <= paramsIndex) {
                    indexPath = path.substring(moduleNameIndex + 1, paramsIndex);
                } else {
                    indexPath = path.substring(moduleNameIndex + 1);
                }
            }

            // An empty part cancels the launch. "shop/" gives an empty index path, and "//a" gives
            // an empty module name.
            if (!TextUtils.isEmpty(moduleName) && !TextUtils.isEmpty(indexPath)) {
                intent.putExtra("EXTRA_LOCAL_MODULAR", moduleName);
                intent.putExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH", indexPath);
            } else {
                return;
            }
        } else {
            // Online pages pass the path unchanged as the HTML file, with no splitting.
            intent.putExtra("EXTRA_ONLINE_HTML_FILE", path);
        }

        intent.putExtra("EXTRA_DATA", extraData);
        // config is read here, so it must not be null. The top menu is shown exactly when
        // isHideActionBar is false.
        intent.putExtra("EXTRA_IS_NEED_SHOW_SHARE_ICON", config.isNeedShareButton);
        intent.putExtra("tag_key_should_show_top_menu", !config.isHideActionBar);
        startActivity(intent);
    }

    @Override
    public boolean onOpenCamera(Context context, String extraData) {
        // Returning false leaves the camera request unhandled unless a subclass overrides this;
        // the album method below does the same.
        return false;
    }

    @Override
    public boolean onOpenAlbum(Context context, String extraData) {
        return false;
    }

    @Override
    public void onWebViewLogEvent(Context context, String logId, HashMap<String, String> hashMap) {

    }

    @Override
    public void onPageScriptEvaluated(WebView webView, String message) {
    }

    @Override
    public void onRequestProxyShowError(Context context, android.webkit.WebView webView, String description) {
        ScriptProtocolHelper.onRequestProxyShowError(this, context, webView, description);
    }

    @Override
    public void onRequestProxyShowError(Context context, WebView webView, String description) {
        // The Tencent WebView overload shows a short network error toast, posted with
        // runOnUiThread so it runs on the main thread.
        runOnUiThread(this::showNetworkError);
    }

    @Override
    public void onDownloadFile(Context context, String url, String path, MTCommandScriptListener.DownloadCallback callback) {
        // The loading dialog is shown before the checks. Only the two request callbacks below hide
        // it.
        toggleLoading(true);
        if (TextUtils.isEmpty(url)) {
            callback.onError();
            return;
        }

        try {
            // The file at path must already exist, or the page callback gets onError and no
            // request is sent.
            File file = FileUtils.getFile(path);
            if (file == null || !file.exists()) {
                callback.onError();
                return;
            }
            HttpRequest2 request = new HttpRequest2();
            request.url(url);
            // The request runs asynchronously. onFailure and onFinish each report to the page
            // callback first and then hide the loading dialog, while progress and start events are
            // ignored.
            HttpClient.getInstance().requestAsync(request, new ResumableFileHandler(path) {
                @Override
                public void onFailure(HttpRequest2 failedRequest, int respCode, Exception exception) {
                    callback.onError();
                    toggleLoading(false);
                }

                @Override
                public void onFinish(long reqId, long fileId, long fileSize) {
                    callback.onSuccess();
                    toggleLoading(false);
                }

                @Override
                public void onProgress(long max, long current, long reqId) {
                }

                @Override
                public void onDownloadStart(long reqId, long totalSize) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError();
        }
    }

    @Override
    public boolean showToast(ToastProtocol.ToastData toastData) {
        return ScriptProtocolHelper.showToast(this, toastData);
    }

    @Override
    public boolean showLoading(LoadingProtocol.LoadingData loadingData) {
        return ScriptProtocolHelper.showLoading(this, loadingData);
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
    public String onDoHttpGetSyncRequest(Context context, String url, HashMap<String, String> stringStringHashMap, NetworkConfig networkConfig) {
        return null;
    }

    @Override
    public String onDoHttpPostSyncRequest(Context context, String url, HashMap<String, String> stringStringHashMap, HashMap<String, String> stringStringHashMap1, NetworkConfig networkConfig) {
        return null;
    }

    @Override
    public boolean showUpdateAppDialog() {
        return ScriptProtocolHelper.showUpdateAppDialog(this);
    }

    /* ---------------- Share 相关Callback ---------------- */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShareText shareText) {
        // EventBus delivers this on the main thread. The callback fires only if the last share
        // registration stored this activity's hashCode, so a ShareText event is ignored by other
        // pages.
        if (shareCallback != null && ShareIdGenerator.nextId == this.hashCode()) {
            shareCallback.onShareSuccess(shareText.getText());
        }
    }

    protected void registerShareCallback(MTCommandScriptListener.ShareCallback callback) {
        // nextId is static, so each registration replaces the previous owner, and only the
        // activity that registered most recently reacts to a ShareText event.
        ShareIdGenerator.nextId = this.hashCode();
        shareCallback = callback;
    }

    /* ---------------- Share 相关Callback ---------------- */

    @Override
    public void onWebViewSharePhoto(Context context, String eventInfo, String jointId, int showWhich, MTCommandScriptListener.ShareCallback callback) {
        registerShareCallback(callback);
        // Each call creates a new popup and stores it in sharePopup, and the lifecycle methods
        // above forward to it from then on.
        sharePopup = SharePopupWindow.create(this,
                AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true) == 1,
                jointId, showWhich,
                "", eventInfo, "", -1, null
        );
        sharePopup.show();
    }

    @Override
    public void onWebViewShare(Context context, String eventInfo, String jointId, String path, String previewPath, MTCommandScriptListener.ShareCallback callback) {
        registerShareCallback(callback);
        // Compared with onWebViewSharePhoto, eventInfo moves to the third argument and a fixed 1
        // takes the fourth, followed by jointId, path and previewPath.
        sharePopup = SharePopupWindow.create(this,
                AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true) == 1,
                eventInfo, 1,
                jointId, path, previewPath, -1, null
        );
        sharePopup.show();
    }

    public void toggleLoading(boolean show) {
        // Nothing happens once the activity is finishing or destroyed, so a late download callback
        // cannot show or dismiss a dialog on a dead window.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (show) {
            // The dialog is created once and reused. setCancelable(true) lets the back key close
            // it.
            if (loadingDialog == null) {
                loadingDialog = new WaitingDialog(this);
                loadingDialog.setCancelable(true);
            }
            loadingDialog.show();
        } else {
            // Hiding does nothing when there is no dialog or it is not showing.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
    }

    private void showNetworkError() {
        ToastUtil.showShortToast(getString(R.string.feedback_error_network));
    }

    @Override
    public void setDialog(@NonNull Dialog dialog) {
        // The dialog given here replaces any existing one, so later toggleLoading calls show and
        // hide this dialog instead.
        loadingDialog = dialog;
    }

    @Override
    public Dialog getDialog() {
        return loadingDialog;
    }
}
