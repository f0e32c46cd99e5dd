/*
 * Connects web view page events to a CommonWebViewListener, routes non-standard URL schemes to
 * handlers, and injects init JavaScript once a page has finished loading. Invalid URLs, and load
 * errors with code -10, go through progressJS, which tries listener intent interception, action
 * schemes, listener scheme interception, MT command scripts, third-party scripts and finally an
 * unknown-scheme fallback, in that order. onPageFinished runs one injection check at a time:
 * currentProcessUrl marks the URL in flight, and later URLs wait in loadFinishUrlList until the
 * async callback drains them. handleReceivedError sets mReceiveError and onPageStarted clears it,
 * and while it is set onPageSuccess is not sent. setCommonWebView must be called before page
 * callbacks, because the injection path uses mCommonWebView directly.
 */
package com.renvozo.webview.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.renvozo.webview.listener.CommonWebViewListener;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.mtscript.AndroidSchemeExecutor;
import com.renvozo.webview.mtscript.MTCommandScriptExecutor;
import com.renvozo.webview.mtscript.MTJavaScriptFactory;
import com.renvozo.webview.mtscript.ThirdPartyScript;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.renvozo.webview.utils.Utils;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.LinkedList;
import java.util.List;

public class CommonWebViewClient extends WebViewClient {

    private static final String TAG = "CommonWebViewClient";

    /**
     * Set by handleReceivedError for errors that no scheme handler consumed. It is reset only in
     * onPageStarted for network, file or content URLs.
     */
    private boolean mReceiveError = false;
    private CommonWebView mCommonWebView;
    /**
     * FIFO of URLs that finished while another URL's injection check was pending. Each async
     * callback polls one of them.
     */
    private final LinkedList<String> loadFinishUrlList = new LinkedList<>();
    /**
     * Scheme, authority and path of the last finished page, or null after onPageStarted. A repeat
     * match skips injection.
     */
    private String lastFinishedUrl;
    /**
     * URL whose injection check is in flight. While it is non-null, other finished URLs are queued
     * instead of processed.
     */
    private String currentProcessUrl;

    protected boolean allowInitJsMoreThanOnce() {
        return false;
    }

    private String clearQuery(String origin) {
        Uri clearQueryUri = Uri.parse(origin);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(clearQueryUri.getScheme());
        builder.authority(clearQueryUri.getAuthority());
        builder.path(clearQueryUri.getPath());
        return builder.build().toString();
    }

    private void doInitJsWebPage() {
        Utils.i(TAG, "doInitJsWebPage");
        // Loads the init script, then loads the dispatch script only when the view's current URL
        // is on the white list.
        mCommonWebView.loadUrl(MTJavaScriptFactory.createInitJS());

        if (MTCommandWebH5Utils.isWhiteListHost(mCommonWebView.getUrl())) {
            mCommonWebView.loadUrl(MTJavaScriptFactory.createInitDispatchJS(mCommonWebView));
        }
    }

    private String getSimpleUrl(String url) {
        try {
            String[] tmp = url.split("#");
            return tmp[0];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Returns true only when progressJS consumed a -10 failing URL. In that case callers skip the
     * default error handling and no page error is reported. Otherwise it marks the error, notifies
     * the listener and returns false.
     */
    protected boolean handleReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        Utils.e(TAG, "onReceivedError[code:" + errorCode + "]:" + failingUrl);
        if (errorCode == -10) {
            // KK下app协议的统一处理
            if (progressJS(webView, failingUrl)) {
                Utils.d(TAG, "progressJS success");
                return true;
            }
        }

        mReceiveError = true;
        if (getWebViewListener() != null) {
            getWebViewListener().onPageError(webView, errorCode, description, failingUrl);
            // Sends the same event through the listener overload that takes the SDK WebView type,
            // so an implementation of either overload receives it.
            getWebViewListener().onPageError((com.tencent.smtt.sdk.WebView) webView, errorCode, description, failingUrl);
        }

        return false;
    }

    private MTCommandScriptListener getMtCommandScriptListener() {
        return mCommonWebView != null ? mCommonWebView.getMTCommandScriptListener() : null;
    }

    public CommonWebView getCommonWebView() {
        return mCommonWebView;
    }

    private CommonWebViewListener getWebViewListener() {
        if (mCommonWebView != null) {
            return mCommonWebView.getCommonWebViewListener();
        }
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        Utils.i(TAG, "shouldOverrideUrlLoading:" + url);

        //先自定义判断是否为mtscheme
        if (!URLUtil.isValidUrl(url)) {
            if (progressJS(webView, url)) {
                return true;
            }
        }

        return super.shouldOverrideUrlLoading(webView, url);
    }

    private boolean onWebViewInterceptScheme(CommonWebView webView, Uri uri) {
        // False when no listener is attached. The same holds for the unknown-scheme check below.
        return getWebViewListener() != null && getWebViewListener().onInterruptExecuteScript(webView, uri);
    }

    private boolean onWebViewUnKnownScheme(CommonWebView webView, Uri uri) {
        return getWebViewListener() != null && getWebViewListener().onExecuteUnKnownScheme(webView, uri);
    }

    /**
     * Returns true for every URL once the view is a CommonWebView whose context is an Activity,
     * even if no handler acted on it. It returns false only when those conditions fail, which lets
     * the default handling proceed.
     */
    private boolean progressJS(WebView webView, String url) {
        if (webView instanceof CommonWebView && webView.getContext() instanceof Activity) {
            CommonWebView mtWebView = (CommonWebView) webView;
            Intent intent;

            CommonWebViewListener listener = getWebViewListener();
            if (listener != null) {
                // The intent is parsed only when a listener exists, and the listener may claim the
                // URL before any other handler sees it.
                intent = AndroidSchemeExecutor.parseIntent(webView.getContext(), url);
                if (listener.onInterceptIntent(webView.getContext(), intent, url)) {
                    return true;
                }
            }

            if (AndroidSchemeExecutor.handleActionScheme(webView.getContext(), url)) {
                return true;
            }

            Uri uri = Uri.parse(url);
            if (onWebViewInterceptScheme(mtWebView, uri)) {
                return true;
            } else if (MTCommandScriptExecutor.isMTCommandScript(url) && MTCommandScriptExecutor.execute(((Activity) webView.getContext()), mtWebView, uri, getMtCommandScriptListener())) {
                return true;
            } else {
                // Walks a clone of the registered third-party scripts. The first script that
                // claims the URI and executes successfully ends the search.
                List<ThirdPartyScript> scripts = (List<ThirdPartyScript>) ThirdPartyScript.getThirdScripts().clone();
                for (ThirdPartyScript script : scripts) {
                    if (script.isMyScript(mtWebView, uri)) {
                        if (script.execute(((Activity) webView.getContext()), mtWebView, uri)) {
                            return true;
                        }
                    }
                }
            }

            // Fallback for an unclaimed URL that is not an MT command script: the intent from
            // parseActionViewIntent is offered to the listener, and the listener's return value is
            // ignored.
            if (!onWebViewUnKnownScheme(mtWebView, uri) && !MTCommandScriptExecutor.isMTCommandScript(url)) {
                intent = AndroidSchemeExecutor.parseActionViewIntent(url);
                if (listener != null) {
                    listener.onInterceptIntent(webView.getContext(), intent, url);
                }
            }

            return true;
        }

        return false;
    }

    public boolean isReceiveError() {
        return mReceiveError;
    }

    private String uniformEscapeCharacterForBlank(String value) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }

        return value.replace("+", "%20");
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        onPageFinished(webView, url, false);
    }

    /**
     * The listener can stop injection altogether. Otherwise duplicate callbacks are dropped,
     * overlapping URLs are queued and repeated finishes of the same path skip injection. Every
     * path that is not dropped or queued reports success unless an error was recorded.
     */
    private void onPageFinished(WebView webView, String url, boolean fromCallback) {
        Utils.d(TAG, "onPageFinished:fromCache " + fromCallback + ", " + url);
        if (getWebViewListener() != null && getWebViewListener().onInterruptInitJavaScript(mCommonWebView)) {
            if (!mReceiveError && getWebViewListener() != null) {
                getWebViewListener().onPageSuccess(webView, url);
                getWebViewListener().onPageSuccess((com.tencent.smtt.sdk.WebView) webView, url);
            }

            // Forwards to the overload that takes the SDK WebView type, where subclasses can react
            // to the finished page.
            onPageFinished((com.tencent.smtt.sdk.WebView) webView, url);
            return;
        }

        // A second callback for the URL already being checked is ignored.
        if (TextUtils.equals(currentProcessUrl, url)) {
            return;
        }

        //有url正在等待注入，将此页面存入等待队列
        if (currentProcessUrl != null) {
            loadFinishUrlList.add(url);
            return;
        }

        //测试发现onPageFinished可能会被多次回调,此处进行一次过滤
        String clearQueryUrl = clearQuery(url);
        boolean isOnLoadFinished = false;
        if (!TextUtils.isEmpty(lastFinishedUrl) && TextUtils.equals(lastFinishedUrl, clearQueryUrl)) {
            isOnLoadFinished = true;
        }
        lastFinishedUrl = clearQueryUrl;
        if (isOnLoadFinished) {
            Utils.d(TAG, "onPageFinished: clearQueryUrl " + clearQueryUrl);
            if (!mReceiveError && getWebViewListener() != null) {
                getWebViewListener().onPageSuccess(webView, url);
                getWebViewListener().onPageSuccess((com.tencent.smtt.sdk.WebView) webView, url);
            }

            onPageFinished((com.tencent.smtt.sdk.WebView) webView, url);
            return;
        }

        // The URL is marked in flight before the async script runs, so callbacks that arrive
        // meanwhile are queued.
        currentProcessUrl = url;
        mCommonWebView.executeJavascript(MTJavaScriptFactory.createJudgeMTJs(), result -> {
            Utils.d(TAG, "onPageFinished: This page already inject MTJs: " + result);
            // Only the exact result string "true" triggers the init scripts. Success is reported
            // either way.
            if ("true".equals(result)) {
                doInitJsWebPage();
            }

            if (!mReceiveError && getWebViewListener() != null) {
                getWebViewListener().onPageSuccess(webView, url);
                getWebViewListener().onPageSuccess((com.tencent.smtt.sdk.WebView) webView, url);
            }

            onPageFinished((com.tencent.smtt.sdk.WebView) webView, url);

            // This must be cleared before the queued URL is processed. Otherwise the recursive
            // call would see a URL in flight and queue the waiting URL again instead of checking
            // it.
            currentProcessUrl = null;
            String waitUrl = loadFinishUrlList.poll();
            if (waitUrl != null) {
                onPageFinished(webView, waitUrl, true);
            }
        });
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        Utils.d(TAG, "onPageStarted:" + url);
        // Cookies are set for every URL, while listener notification below is limited to network,
        // file and content URLs.
        CommonWebView.setCookies(url);
        // Cleared so that the next finish of the same path is injected again.
        lastFinishedUrl = null;
        // Other schemes neither clear an earlier error nor notify the listener, but they still
        // reach the SDK-typed hook.
        if (URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url) || URLUtil.isContentUrl(url)) {
            mReceiveError = false;
            if (getWebViewListener() != null) {
                getWebViewListener().onPageStarted(webView, url, favicon);
                getWebViewListener().onPageStarted((com.tencent.smtt.sdk.WebView) webView, url, favicon);
            }
        }

        onPageStarted((com.tencent.smtt.sdk.WebView) webView, url, favicon);
    }

    public void setCommonWebView(CommonWebView commonWebView) {
        mCommonWebView = commonWebView;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        Utils.d(TAG, "onReceivedError 6.0-");

        // Below API 23 this callback handles the error. From API 23 on, the request-based overload
        // does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (handleReceivedError(webView, errorCode, description, failingUrl)) {
                return;
            }
        }

        super.onReceivedError(webView, errorCode, description, failingUrl);
        onReceivedError((com.tencent.smtt.sdk.WebView) webView, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        Utils.d(TAG, "onReceivedError 6.0+");

        if (request != null) {
            final int sdkVersion = Build.VERSION.SDK_INT;
            // Only main-frame failures are reported. Subresource errors go straight to super.
            if (request.isForMainFrame()) {
                int errorCode = -1;
                String description = "";
                if (error != null) {
                    // Code and description are read only on API 23 and later. Otherwise they stay
                    // -1 and "".
                    if (sdkVersion >= 23) {
                        errorCode = error.getErrorCode();
                    }

                    if (sdkVersion >= 23) {
                        description = String.valueOf(error.getDescription());
                    }
                }

                Uri uri = request.getUrl();
                // Without a request URI, the view's current URL is reported as the failing URL.
                String url = uri != null ? uri.toString() : mCommonWebView.getUrl();

                if (handleReceivedError(webView, errorCode, description, url)) {
                    return;
                }
            }
        }

        super.onReceivedError(webView, request, error);
    }

    @Deprecated
    public void onReceivedError(com.tencent.smtt.sdk.WebView webView, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(webView, request, errorResponse);
        // The platform request and response are wrapped in the SDK types before they reach the
        // hook.
        onReceivedHttpError((com.tencent.smtt.sdk.WebView) webView,
                new com.tencent.smtt.export.external.interfaces.WebResourceRequest(request),
                new com.tencent.smtt.export.external.interfaces.WebResourceResponse(errorResponse));
    }

    @Deprecated
    public void onReceivedHttpError(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.WebResourceRequest request,
                                    com.tencent.smtt.export.external.interfaces.WebResourceResponse errorResponse) {

    }

    /**
     * 不忽略证书错误，交由父类处理，不调用 handler.proceed()
     */
    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(webView, handler, error);
        Log.e(TAG, "call WebViewClient#onReceivedSslError; Current WebPage SSL has error. Don't ignore the problem by handler.proceed()");
        // The handler and error are wrapped in the SDK types before they reach the SDK-typed hook.
        onReceivedSslError((com.tencent.smtt.sdk.WebView) webView,
                new com.tencent.smtt.export.external.interfaces.SslErrorHandler(handler),
                new com.tencent.smtt.export.external.interfaces.SslError(error));
    }

    @Deprecated
    public void onReceivedSslError(com.tencent.smtt.sdk.WebView webView, com.tencent.smtt.export.external.interfaces.SslErrorHandler handler, com.tencent.smtt.export.external.interfaces.SslError error) {

    }
}
