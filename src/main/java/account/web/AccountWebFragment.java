/*
 * Hosts account web pages in a fragment and links a CommonWebView to native features. onCreate
 * reads the AccountSdkExtra and creates the ScriptListener, and bindWebView then attaches that
 * listener and webViewListener to the view, so onCreate must run before bindWebView and loadUrl.
 * URLs whose scheme equals the subclass's getScheme() go to handleProtocolUrl. Script commands are
 * served by the static ScriptListener: sync HTTP requests, verified downloads, camera and album
 * launches, and opening further web activities. Camera and album launches that need storage
 * permission are kept in pendingAction and run from onRequestPermissionsResult. onDestroy detaches
 * everything and destroys the view.
 */
package account.web;

import com.renvozo.grace.http.HttpRequest2;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import account.config.FileVerifier;

import com.renvozo.library.account.R;
import com.renvozo.library.account.activity.AccountSdkExtra;
import com.renvozo.library.account.activity.AccountSdkWebViewActivity;
import com.renvozo.library.account.camera.activity.AccountSdkCameraActivity;
import com.renvozo.library.account.util.AccountSdkLog;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.webview.core.CommonWebChromeClient;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.core.CommonWebViewClient;
import com.renvozo.webview.core.JavascriptCallback;
import com.renvozo.webview.listener.CommonWebViewListener;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.mtscript.NetworkConfig;
import com.renvozo.webview.mtscript.OpenWebViewConfig;
import com.renvozo.webview.protocol.DialogProtocol;
import com.renvozo.webview.protocol.LoadingProtocol;
import com.renvozo.webview.protocol.ToastProtocol;
import com.renvozo.webview.utils.FileNameGenerator;
import com.tencent.smtt.sdk.WebView;

import com.renvozo.grace.http.b_2;
import com.renvozo.grace.http.c_2;

import app.net.download.ResumableFileHandler;
import app.account.AccountAuthority;
import account.eventbus.AccountSdkFacade;
import api.AccountApi;
import storage.StorageUtil;
import helper.ScriptProtocolHelper;
import weblistener.WebViewProtocolHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply getScheme and handleProtocolUrl, bind their view through bindWebView and load
 * pages through loadUrl; onPageLoaded and onPageLoadError are optional hooks.
 */
public abstract class AccountWebFragment extends BaseAccountFragment {

    /**
     * Null until bindWebView runs, and set back to null in onDestroy only when destroy() succeeds,
     * so each use outside the page callbacks checks for null first.
     */
    protected CommonWebView webView;
    /**
     * Never null after onCreate, because a default built from the client id replaces a missing
     * argument; requestURL and dispatchBackEvent read its URL and local-module fields.
     */
    protected AccountSdkExtra extra;
    private ScriptListener scriptListener;

    /**
     * Set in startCameraCapture to the file that the system camera is told to write, and left
     * unchanged when a typed camera screen is launched instead.
     */
    protected String imagePath = null;

    /**
     * One-shot flag: the next successful page load clears the history and then resets it, so later
     * loads keep their history.
     */
    protected boolean clearHistoryPending = false;
    protected boolean reloadOnResume = false;

    /**
     * Static and built lazily on the first runtime request, so all instances share one array
     * holding the read and write storage permissions.
     */
    private static String[] storagePermissions;
    /**
     * Holds the camera or album launch that is waiting for storage permission; each new request
     * replaces the previous one.
     */
    private Runnable pendingAction;
    /**
     * Passed to webView.request only when extra.mIsInitMTAppClientInfo is true; it stays null
     * until setClientInfoParams is called.
     */
    private HashMap clientInfoParams;

    /**
     * Holds the fragment only through a WeakReference, so the web view that keeps this listener
     * does not keep the fragment reachable. Once the fragment has been collected, album and camera
     * commands do nothing.
     */
    private static class ScriptListener implements MTCommandScriptListener {

        private WeakReference<AccountWebFragment> activityRef;

        public ScriptListener(AccountWebFragment activity) {
            activityRef = new WeakReference<AccountWebFragment>(activity);
        }

        /**
         * Most callbacks hand this listener to ScriptProtocolHelper and return its result
         * unchanged; only the HTTP, download, album, camera and open-web-view callbacks carry
         * their own logic here.
         */
        @Override
        public void enableDebug(boolean debug) {
            ScriptProtocolHelper.enableDebug(this,debug);
        }

        @Override
        public boolean onOpenActivity(Context context, Intent intent) {
            return ScriptProtocolHelper.onOpenActivity(this, context, intent);
        }

        @Override
        public String onDoHttpGetSyncRequest(Context context, String url, HashMap<String, String> headers, NetworkConfig config) {
            // GET passes a null form and isGet true, so sendHttpRequest builds query parameters
            // from config.requestParams instead of form fields; the result is the response body,
            // or null when it is empty or the request fails.
            return sendHttpRequest(url, null, headers, config, true);
        }

        @Override
        public String onDoHttpPostSyncRequest(Context context, String url, HashMap<String, String> form, HashMap<String, String> headers, NetworkConfig config) {
            // POST sends the given form, after sendHttpRequest has replaced null values in it with
            // empty strings.
            return sendHttpRequest(url, form, headers, config, false);
        }

        @Override
        public void hideLoading() {
            ScriptProtocolHelper.hideLoading(this);
        }

        @Override
        public boolean showLoading(LoadingProtocol.LoadingData data) {
            return ScriptProtocolHelper.showLoading(this,data);
        }

        @Override
        public void hideToast() {
            ScriptProtocolHelper.hideToast(this);
        }

        @Override
        public boolean showToast(ToastProtocol.ToastData data) {
            return ScriptProtocolHelper.showToast(this, data);
        }

        @Override
        public boolean showModal(DialogProtocol.DialogData modal, OnModalCallback callback) {
            return ScriptProtocolHelper.showModal(this, modal, callback);
        }

        @Override
        public void showNavigationBarLoading() {
            ScriptProtocolHelper.showNavigationBarLoading(this);
        }

        @Override
        public void hideNavigationBarLoading() {
            ScriptProtocolHelper.hideNavigationBarLoading(this);
        }

        /**
         * Loading-state, share, share-photo, log-event and bounce callbacks are deliberately empty
         * and report nothing back to the page.
         */
        @Override
        public void onWebViewLoadingStateChanged(Context context, boolean isLoading) {
        }

        @Override
        public Object getSystemInfo() {
            return ScriptProtocolHelper.getSystemInfo(this);
        }

        @Override
        public void onWebViewShare(Context context, String summary, String detail, String href, String image, ShareCallback callback) {
        }

        @Override
        public boolean onOpenAlbum(Context context, String params) {
            // Returns true even when the fragment is gone and nothing opens, so the page always
            // sees the command as handled.
            AccountWebFragment activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
                if (activity != null) {
                    activity.openAlbum(params);
                }
            }
            return true;
        }

        @Override
        public boolean onOpenCamera(Context context, String params) {
            AccountWebFragment activity = null;
            if (activityRef != null) {
                activity = activityRef.get();
                if (activity != null) {
                    activity.openCamera(params);
                }
            }
            return true;
        }

        @Override
        public void requestPermission(String[] permissions, RequestPermissionCallback callback) {
            ScriptProtocolHelper.requestPermission(this, permissions, callback);
        }

        @Override
        public void onWebViewSharePhoto(Context context, String imageUri, String result, int resId, ShareCallback callback) {
        }

        @Override
        public void onWebViewLogEvent(Context context, String eventId, HashMap<String, String> params) {
        }

        @Override
        public boolean showUpdateAppDialog() {
            return ScriptProtocolHelper.showUpdateAppDialog(this);
        }

        @Override
        public void onOpenWebViewActivity(Context context, boolean isLocal, String url, String title, OpenWebViewConfig config) {
            // Each call builds a fresh extra with the current client id instead of reusing the
            // fragment's own, so the new page does not inherit this page's settings.
            AccountSdkExtra extra = new AccountSdkExtra(AccountSdkFacade.getClientId());

            // Local pages take their module name, assets path and client-info flag from
            // AccountSdkFacade, and their URL is passed through K5 first; remote URLs are used as
            // given.
            if (isLocal) {
                extra.url = AccountSdkWebViewActivity.K5(url);
                extra.mIsLocalUrl = true;
                extra.mLocalModular = AccountSdkFacade.getLocalModular();
                extra.mIsInitMTAppClientInfo = true;
                extra.mLocalModularAssetsPath = AccountSdkFacade.getLocalModularAssetsPath();
            } else {
                extra.url = url;
                extra.mIsLocalUrl = false;
            }

            // Set to false on both branches, so the opened page never receives that notice.
            extra.mIsNoticeLogout = false;

            // The cast requires the callback's context to be an Activity; any other Context throws
            // ClassCastException here.
            AccountSdkWebViewActivity.N5((Activity) context, extra, -1);
        }

        @Override
        public void onReceivedTitle(android.webkit.WebView webView, String title) {
            ScriptProtocolHelper.onReceivedTitle(this, webView, title);
        }

        /**
         * Only the android.webkit overloads of this callback and of onRequestProxyShowError are
         * delegated; the overloads that take the other WebView type do nothing.
         */
        @Override
        public void onReceivedTitle(com.tencent.smtt.sdk.WebView webView, String title) {
        }

        @Override
        public void onRequestProxyShowError(Context context, android.webkit.WebView webView, String errorPagePath) {
            ScriptProtocolHelper.onRequestProxyShowError(this, context, webView, errorPagePath);
        }

        @Override
        public void onRequestProxyShowError(Context context, WebView webView, String errorPagePath) {
        }

        @Override
        public void onWebViewBouncesEnableChanged(Context applicationContext, boolean enable) {

        }

        @Override
        public void onDownloadFile(Context context, String url, String filePath, DownloadCallback callback) {
            // The work is static and needs no fragment, so downloads continue even after the
            // fragment is collected.
            downloadFile(url, filePath, callback);
        }
    }

    /**
     * An instance member, unlike ScriptListener, because it reads fragment state such as
     * clearHistoryPending and calls getScheme, handleProtocolUrl and the page hooks.
     */
    CommonWebViewListener webViewListener = new CommonWebViewListener() {
        @Override
        public boolean onInterruptExecuteScript(CommonWebView webView, Uri uri) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.a("WebView shouldOverrideUrlLoading url is " + uri);
            }

            boolean isInterrupt = false;

            String scheme = uri.getScheme();
            String s = getScheme();
            if (!TextUtils.isEmpty(s) && s.equals(scheme)) {
                isInterrupt = handleProtocolUrl(uri.toString());
            }
            return isInterrupt;
        }

        @Override
        public boolean onInterruptInitJavaScript(CommonWebView webView) {
            return false;
        }

        // Unlike onInterruptExecuteScript, a URL with a matching scheme is always consumed here:
        // if handleProtocolUrl declines it, the URL is dropped and true is still returned so the
        // view does not try to open it. Other unknown schemes return false.
        @Override
        public boolean onExecuteUnKnownScheme(CommonWebView webView, Uri uri) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.a("WebView shouldOverrideUrlLoading url is " + uri);
            }

            boolean isInterrupt = false;

            String scheme = uri.getScheme();
            String s = getScheme();
            if (!TextUtils.isEmpty(s) && s.equals(scheme)) {
                isInterrupt = handleProtocolUrl(uri.toString());
                if (!isInterrupt) {
                    if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                        AccountSdkLog.a("Protocol abandoned");
                    }
                    isInterrupt = true;
                }
            }
            return isInterrupt;
        }

        @Override
        public boolean onInterceptIntent(Context context, Intent intent, String fallbackUrl) {
            return WebViewProtocolHelper.onInterceptIntent(this,context,intent,fallbackUrl);
        }

        @Override
        public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are never intercepted here; returning false leaves them to the web view's
            // default handling.
            return false;
        }

        @Override
        public void onPageStarted(android.webkit.WebView webView, String s, Bitmap bitmap) {
            // Overloads that take android.webkit.WebView go to WebViewProtocolHelper, while
            // overloads that take the other WebView type carry this fragment's own handling below.
            WebViewProtocolHelper.onPageStarted(this,webView,s,bitmap);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.a("onPageStarted->" + "url=" + url);
            }
        }

        @Override
        public void onPageSuccess(android.webkit.WebView webView, String s) {
            WebViewProtocolHelper.onPageSuccess(this,webView,s);
        }

        @Override
        public void onPageSuccess(WebView view, String url) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.a("onPageFinished url=" + url);
            }

            // The clear runs before onPageLoaded, so subclasses see a history that starts at this
            // page.
            if (clearHistoryPending) {
                view.clearHistory();
                clearHistoryPending = false;
            }

            onPageLoaded(view, url);
        }

        @Override
        public void onPageError(android.webkit.WebView webView, int errorCode, String description, String failingUrl) {
            WebViewProtocolHelper.onPageError(this, webView, errorCode, description, failingUrl);
        }

        @Override
        public void onPageError(WebView view, int errorCode, String description, String failingUrl) {
            // Makes the view visible before the subclass hook runs, so an error page the view
            // shows is not hidden.
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            onPageLoadError();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is stored under the simple class name of AccountSdkExtra; callers that put it
        // in the arguments must use the same key.
        extra = getArguments().getParcelable(AccountSdkExtra.class.getSimpleName());
        if (extra == null) {
            extra = new AccountSdkExtra(AccountSdkFacade.getClientId());
        }

        // Created here rather than in bindWebView, so bindWebView attaches a null listener if it
        // is called before onCreate.
        scriptListener = new ScriptListener(this);
    }

    /**
     * 返回Web Scheme
     */
    public abstract String getScheme();

    /**
     * 处理链接地址
     *
     * @param url Web的地址
     * @return Web地址是否能处理
     */
    public abstract boolean handleProtocolUrl(String url);

    /**
     * 网页加载异常时回调，默认不处理
     */
    protected void onPageLoadError() {
    }

    /**
     * 页面加载完毕，子类可以重写此方法，实现对页面加载的自定义处理
     *
     * @param view Web容器
     * @param url  页面url
     */
    protected void onPageLoaded(WebView view, final String url) {
    }

    /**
     * Needs both extra (from onCreate) and webView (from bindWebView), since requestURL reads both
     * without null checks.
     */
    protected void loadUrl(String url) {
        requestURL(url);
    }

    /**
     * 设置客户端信息参数
     *
     * @param clientInfoParams 默认参数
     */
    protected void setClientInfoParams(HashMap<String, String> clientInfoParams) {
        this.clientInfoParams = clientInfoParams;
    }

    /**
     * Rebinding the same instance returns early, so its clients and listeners are not installed
     * twice. A different view replaces the field but leaves the old view's listeners in place.
     */
    protected void bindWebView(CommonWebView webView) {
        if (webView == this.webView) {
            return;
        }
        this.webView = webView;
        // Returning false from allowInitJsMoreThanOnce limits the bridge script to a single
        // initialisation per page, as the method name and its value indicate.
        this.webView.setWebViewClient(new CommonWebViewClient() {
            @Override
            protected boolean allowInitJsMoreThanOnce() {
                return false;
            }
        });
        // Overrides onReceivedTitle with an empty body, so titles for this WebView type are not
        // passed to the chrome client's default handling.
        this.webView.setWebChromeClient(new CommonWebChromeClient() {
            @Override
            public void onReceivedTitle(WebView webView, String title) {
            }
        });
        this.webView.setCommonWebViewListener(webViewListener);
        this.webView.setMTCommandScriptListener(scriptListener);

        this.webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // setWebContentsDebuggingEnabled is a static switch, so in debug builds it turns on remote
        // debugging for every android.webkit WebView in the process, not just this one.
        if (AccountSdkFacade.isDebug()) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Back handling goes through the page first. Local pages, or any case where J5() is non-empty,
     * get the _account_backing_dispatch_ event straight away. Otherwise the page is asked whether
     * window.APP exists. The answer arrives asynchronously, and only then is it decided whether to
     * send the event or do native back navigation.
     */
    private void dispatchBackEvent() {
        if (((extra != null && extra.mIsLocalUrl) || !TextUtils.isEmpty(AccountSdkWebViewActivity.J5()))) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.a("back javascript:WebviewJsBridge.dispatchEvent('_account_backing_dispatch_');");
            }
            webView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_account_backing_dispatch_');");
        } else {
            webView.executeJavascript("(typeof window.APP != \"undefined\")", new JavascriptCallback() {

                @Override
                public void onReceiveValue(String value) {
                    boolean flag;
                    try {
                        // Boolean.parseBoolean returns true only for "true" in any case and false
                        // for null, "false" or "undefined", so a page without window.APP goes to
                        // native navigation.
                        flag = Boolean.parseBoolean(value);
                    } catch (Exception e) {
                        e.printStackTrace();
                        flag = true;
                    }

                    if (!flag) {
                        if (webView.canGoBack()) {
                            String url = webView.getUrl();
                            if (extra != null) {
                                String urlJump = extra.url;
                                if (url != null) {
                                    if (url.equals(urlJump)) {
                                        if (getHostActivity() != null) {
                                            getHostActivity().finish();
                                        }
                                        return;
                                    }
                                }
                            }

                            webView.goBack();
                        } else if (getHostActivity() != null) {
                            getHostActivity().finish();
                        }
                    } else {
                        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                            AccountSdkLog.a("back " + value);
                        }
                        webView.loadUrl("javascript:WebviewJsBridge.dispatchEvent('_account_backing_dispatch_');");

                    }

                }
            });
        }

    }

    /**
     * Returns true whenever a view is bound, because the real outcome is decided later in the
     * JavaScript callback; callers should treat true as "back handled here".
     */
    public boolean tryDispatchBack() {
        if (webView != null) {
            dispatchBackEvent();
            return true;
        }
        return false;
    }

    /**
     * Synchronous alternative to tryDispatchBack: it only walks the view's history and returns
     * false when there is no view or no history, leaving the caller to close the screen.
     */
    public boolean onBack() {
        if (webView != null && AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.d("----- onBack canGoBack?" + webView.canGoBack());
        }

		/* can go back */
        if (webView != null && webView.canGoBack()) {
            if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
                AccountSdkLog.d("---- WebView.goBack()");
            }
            webView.goBack();
            return true;
        }

        /* can not go back */
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // The view is paused and resumed together with the fragment, and a null check covers
            // fragments that never bound a view.
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AccountSdkLog.a("onPause start");
        if (webView != null) {
            webView.onPause();
        }
        AccountSdkLog.a("onPause end");
    }

    @Override
    public void onStop() {
        AccountSdkLog.a("onStop");
        super.onStop();
    }

    /**
     * Teardown order matters: listeners are removed first so late callbacks cannot reach this
     * fragment, and the view is detached from its parent before destroy. If destroy throws, the
     * error is swallowed and webView keeps its reference.
     */
    @Override
    public void onDestroy() {
        AccountSdkLog.a("onDestroy start");
        if (webView != null) {
            webView.setCommonWebViewListener(null);
            webView.setMTCommandScriptListener(null);

            if (scriptListener != null) {
                scriptListener = null;
            }

            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }

            webView.clearHistory();
            webView.removeAllViews();

            try {
                webView.destroy();
                webView = null;
            } catch (Throwable t) {
                // ignore
            }
        }

        super.onDestroy();
        AccountSdkLog.a("onDestroy end");
    }

    /**
     * Static download used by the script bridge. The parent directories are created when the
     * target file does not exist yet. On finish, FileVerifier checks the file against its URL. A
     * file that fails the check is deleted and reported through onError, as are transport
     * failures. A null callback is allowed on every path.
     */
    private static void downloadFile(final String url, final String filePath, final MTCommandScriptListener.DownloadCallback callback) {
        c_2 request = new c_2();
        final File file = new File(filePath);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }

        AccountSdkLog.a(url);
        AccountSdkLog.a(filePath);
        request.url(url);
        // ResumableFileHandler is given the target path and writes the response there; progress
        // and start events are ignored, so only the finish and failure results reach the callback.
        AccountApi.getHttpClient().enqueue(request, new ResumableFileHandler(filePath) {
            @Override
            public void onFinish(long current, long total, long content) {
                AccountSdkLog.a("onWriteFinish success");
                boolean val = FileVerifier.verify(BaseApplication.getApplication(), file, url);
                if (val) {
                    AccountSdkLog.a("validate success");
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    AccountSdkLog.a("validate false");
                    if (file.exists()) {
                        AccountSdkLog.a("validate false " + file.delete());
                    }
                    if (callback != null) {
                        callback.onError();
                    }
                }
            }

            @Override
            public void onProgress(long bytesTotal, long writtenBytes, long total) {
            }

            @Override
            public void onDownloadStart(long bytesTotal, long writtenBytes) {
            }

            @Override
            public void onFailure(HttpRequest2 httpRequest, int responseCode, Exception e) {
                AccountSdkLog.a("error" + e.toString());
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /**
     * Sync HTTP helper for the script bridge. Request options are built only when config is
     * present, so a null config passes null to execute. Caller headers are copied, and an
     * Access-Token header value is passed to AccountApi.getAccessToken. GET rebuilds the URL with
     * the token and config.requestParams, while POST passes the form to addCommonParams and keeps
     * the URL. Failures are logged, and an empty body returns null.
     */
    private static String sendHttpRequest(String url, HashMap<String, String> form, HashMap<String, String> headers, NetworkConfig config, boolean isGet) {
        b_2 httpParam = null;
        if (config != null) {
            httpParam = new b_2();
            httpParam.f(config.timeout);
        }
        c_2 httpRequest = new c_2();

        String resultString = "";
        if (form != null && !form.isEmpty()) {
            // Rewrites the caller's map in place, so a form value of null is sent as an empty
            // string and the caller sees the change too.
            for (Map.Entry<String, String> e : form.entrySet()) {
                if (e.getValue() == null) {
                    e.setValue("");
                }
            }
        }
        String serverAccess = null;
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                String key = e.getKey();
                String value = e.getValue();
                if ("Access-Token".equals(key)) {
                    serverAccess = value;
                }
                httpRequest.addHeader(key, value);
            }
        }

        // serverAccess stays null when the caller sent no Access-Token header. A non-empty result
        // is added as a second Access-Token header after any copied from the caller.
        String token = AccountApi.getAccessToken(serverAccess);
        if (!TextUtils.isEmpty(token)) {
            httpRequest.addHeader("Access-Token", token);
        }

        if (isGet) {
            url = AccountApi.buildUrlWithParams(url, token, config != null ? config.requestParams : null, true);
        } else {
            // The return value is ignored; the URL stays as passed in, and form fields are added
            // to the request only after this call, so the request sends the form map as it stands
            // after addCommonParams.
            AccountApi.addCommonParams(url, token, form, true);
        }

        httpRequest.url(url);
        if (form != null && !form.isEmpty()) {
            for (Map.Entry<String, String> e : form.entrySet()) {
                httpRequest.addForm(e.getKey(), e.getValue());
            }
        }

        // resultString keeps its empty initial value when execute throws, and the final check
        // turns that into null.
        try {
            resultString = AccountApi.getHttpClient().execute(httpRequest, httpParam).getBody();
        } catch (Exception e) {
            AccountSdkLog.b(e.getMessage());
        }
        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE) {
            AccountSdkLog.a(resultString);
        }
        return TextUtils.isEmpty(resultString) ? null : resultString;
    }

    /**
     * Does nothing without a host activity and only logs when storage is not both readable and
     * writable. Without storage permission the launch is wrapped in pendingAction and run once
     * permission is granted.
     */
    private void openCamera(String param) {
        final Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        if (StorageUtil.isStorageReadable() && StorageUtil.isStorageWritable()) {
            if (hasStoragePermission()){
                startCameraCapture(activity, param);
            } else {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        startCameraCapture(activity, param);
                    }
                };
                requestStoragePermission();
            }
        } else {
            AccountSdkLog.f("无法读写存储卡, 不能启动相机");
        }
    }

    /**
     * Same gating as openCamera, ending in the album chooser instead of the camera.
     */
    private void openAlbum(String params) {
        final Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        if (StorageUtil.isStorageReadable() && StorageUtil.isStorageWritable()) {
            if (hasStoragePermission()) {
                startAlbumChooser(activity, params);
            } else {
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        startAlbumChooser(activity, params);
                    }
                };
                requestStoragePermission();
            }
        } else {
            AccountSdkLog.f("无法读写存储卡, 不能启打开相册");
        }
    }

    private void startCameraCapture(Activity activity, String params) {
        // 任何非空的 type 都视为已处理，否则使用系统相机拍照
        boolean handled = false;
        // Malformed JSON or a missing type leaves handled false and falls back to the system
        // camera. For example, {"type":"face"} calls L5(activity, 5, 368), {"type":"other"}
        // launches nothing, and "not json" opens the system camera.
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject json = new JSONObject(params);
                String type = json.optString("type");
                if (!TextUtils.isEmpty(type)) {
                    handled = true;
                    switch (type) {
                        case "idcard-front":
                            AccountSdkCameraActivity.L5(activity, 1, 368);
                            break;
                        case "idcard-back":
                            AccountSdkCameraActivity.L5(activity, 2, 368);
                            break;
                        case "idcard-handheld":
                            AccountSdkCameraActivity.L5(activity, 4, 368);
                            break;
                        case "passport":
                            AccountSdkCameraActivity.L5(activity, 3, 368);
                            break;
                        case "passport-handheld":
                            AccountSdkCameraActivity.L5(activity, 4, 368);
                            break;
                        case "face":
                            AccountSdkCameraActivity.L5(activity, 5, 368);
                            break;
                        default:
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!handled) {
            try {
                // The path is generated before the intent is built, so imagePath changes even when
                // the launch then fails.
                imagePath = FileNameGenerator.generateImageSavePath();
                Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                Uri outPutFileUri;
                // From API 24 a content URI from FileProvider, under the authority
                // AccountAuthority returns, is used for the output file; older versions use a
                // plain file URI.
                if (Build.VERSION.SDK_INT >= 24) {
                    outPutFileUri = FileProvider.getUriForFile(activity, AccountAuthority.getAccountAuthority(this.getHostActivity()), new File(this.imagePath));
                    cameraIntent.addFlags(1);
                } else {
                    outPutFileUri = Uri.fromFile(new File(this.imagePath));
                }

                // The "output" extra tells the camera app where to write the photo, so the result
                // is read from imagePath rather than from returned data.
                cameraIntent.putExtra("output", outPutFileUri);
                // If no activity starts, or any step throws, a tip is shown only when CAMERA
                // permission is missing; otherwise the failure is silent.
                if (!activity.startActivityIfNeeded(cameraIntent, 680)) {
                    boolean flag;
                    flag = ContextCompat.checkSelfPermission(BaseApplication.getApplication(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

                    if (!flag) {
                        showTip(R.string.accountsdk_tip_permission_camera);
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                boolean cameraPermissionGranted = ContextCompat.checkSelfPermission(BaseApplication.getApplication(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (!cameraPermissionGranted) {
                    showTip(R.string.accountsdk_tip_permission_camera);
                }
            }
        }
    }

    /**
     * Opens a GET_CONTENT chooser for images with a request code picked by type: "idcard-handheld"
     * and "passport-handheld" use 370, "idcard-front" and "idcard-back" use 369, and anything else
     * uses 681. Malformed JSON leaves type null, so for example "bad" gives 681. Launch errors are
     * only printed.
     */
    private void startAlbumChooser(Activity activity, String params) {
        boolean isIdCard = false;
        String type = null;
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject json = new JSONObject(params);
                type = json.optString("type");
                if (!TextUtils.isEmpty(type) && (type.equals("idcard-front") || type.equals("idcard-back"))) {
                    isIdCard = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            Intent picture = new Intent("android.intent.action.GET_CONTENT");
            picture.addCategory("android.intent.category.OPENABLE");
            picture.setType("image/*");
            String title = activity.getString(R.string.accountsdk_choose_file);
            if (!TextUtils.isEmpty(type) && "idcard-handheld".equals(type)) {
                activity.startActivityForResult(Intent.createChooser(picture, title), 370);
            } else if (!TextUtils.isEmpty(type) && "passport-handheld".equals(type)) {
                activity.startActivityForResult(Intent.createChooser(picture, title), 370);
            } else {
                activity.startActivityForResult(Intent.createChooser(picture, title), isIdCard ? 369 : 681);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestURL(String url) {
        if (AccountSdkLog.c() != AccountSdkLog.DebugLevel.NONE){
            AccountSdkLog.a("requestURL url=" + url);
        }

        if (extra.mIsLocalUrl) {
            if (!URLUtil.isFileUrl(url) && !TextUtils.isEmpty(url) && !URLUtil.isContentUrl(url)) {
                url = "file://" + url;
            }
            webView.request(url, extra.mLocalModular, extra.mLocalModularAssetsPath, null, extra.mIsInitMTAppClientInfo ? clientInfoParams : null);
        } else {
            webView.request(url, extra.mIsInitMTAppClientInfo ? clientInfoParams : null);
        }
    }

    /**
     * Both read and write storage must be granted; either one missing returns false and sends the
     * caller into the permission request.
     */
    private boolean hasStoragePermission() {
        if (ContextCompat.checkSelfPermission(BaseApplication.getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return ContextCompat.checkSelfPermission(BaseApplication.getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 请求存储卡读写权限
     */
    private void requestStoragePermission() {
        final Activity activity = getHostActivity();
        if (activity == null) {
            return;
        }

        // From API 23 the fragment's own requestPermissions is used with request code 9, so the
        // answer comes back in this fragment's onRequestPermissionsResult. Below 23, storage
        // permissions are granted at install time, so the pending action runs at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (storagePermissions == null) {
                storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
            requestPermissions(storagePermissions, 9);
        } else if (pendingAction != null) {
            pendingAction.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 9 is handled. Any denied entry shows the storage tip and leaves
        // pendingAction unrun; when all are granted, the stored camera or album launch runs.
        if (requestCode == 9) {
            boolean granted = true;

            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (!granted) {
                showTip(com.renvozo.library.account.R.string.accountsdk_tip_permission_sd);
                return;
            }

            if (pendingAction != null) {
                pendingAction.run();
            }
        }
    }
}
