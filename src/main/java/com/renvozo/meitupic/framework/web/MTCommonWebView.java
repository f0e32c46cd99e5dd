/*
 * Extends CommonWebView with app-specific setup. Each instance installs its own page and chrome
 * clients, wraps any listener a caller sets inside an inner delegating listener, and adds area and
 * country values to page requests. The inner WebViewListener sends unknown schemes through
 * SchemeRouter and then the system. It sends downloads on the Google channel to the app market and
 * swaps in an error layout when a page fails. The inner ScriptListener answers synchronous GET and
 * POST calls from page scripts with the static HTTP helpers, which block until they return a body
 * or null. initWebH5Config is a separate static setup of the shared H5 config that runs once.
 */
package com.renvozo.meitupic.framework.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import app.util3.AppTools;
import app.net.params.CommonParams;
import app.xml.RegionHelper;
import app.webhandler.SchemeRouter;
import app.webview2.DelegatingScriptListener;
import app.webview2.DelegatingWebViewListener;
import app.webview2.PageScriptListener;
import app.webview2.WeChatMiniProgramHandler;

import com.renvozo.common.AppConfigDialog;
import com.renvozo.framework.R;
import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpListener;
import com.renvozo.grace.http.HttpRequest2;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.webview.core.CommonCookieManager;
import com.renvozo.webview.core.CommonWebChromeClient;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.core.CommonWebViewClient;
import com.renvozo.webview.listener.CommonWebViewListener;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.mtscript.NetworkConfig;
import com.renvozo.webview.mtscript.OpenWebViewConfig;
import com.renvozo.webview.mtscript.ThirdPartyScript;
import com.renvozo.webview.mtscript.WebH5Config;
import com.renvozo.webview.utils.Utils;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import logging.Logger2;
import display.DensityUtils;

public class MTCommonWebView extends CommonWebView {

    private static final String TAG = MTCommonWebView.class.getSimpleName();

    /**
     * Guards initWebH5Config so the static config is built only once per process; nothing here
     * resets it.
     */
    private static boolean webH5Initialized = false;

    /**
     * Read by onPageError on the failing view; when it is false the error layout is not inflated,
     * but zoom is still turned off.
     */
    protected boolean showErrorPage = true;

    private final WebViewListener webViewListener = new WebViewListener();
    private final ScriptListener scriptListener = new ScriptListener();
    private PageWebViewClient webViewClient;
    private TitleChromeClient chromeClient;
    /**
     * Holds the quoted JS values sent with every request. Custom params from each call are merged
     * in and stay for later requests, so a key passed once overrides the default for the life of
     * this view.
     */
    private final Map<String, String> commonParams = new HashMap<>();
    /**
     * Passed to SchemeRouter.handleUri for every unknown scheme; it defaults to true.
     */
    private boolean isNeedCheckAutoClose = true;
    /**
     * Zero means the built-in no-network layout is used.
     */
    private int errorLayoutId = 0;
    /**
     * Market package opened for Google-channel downloads when isUpdate is false; when it is empty
     * the download is consumed and nothing is opened.
     */
    private String downloadPackageName;

    public MTCommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public MTCommonWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView();
    }

    /**
     * Returns the webH5 directory under the app's internal files dir, creating it first. Returns
     * null when the directory is missing and mkdirs fails, so callers must check for null.
     */
    public static File getWebH5Path() {
        File rootDir = BaseApplication.getApplication().getFilesDir();
        File webH5Path = new File(rootDir, "webH5");
        if (!webH5Path.exists()) {
            if (!webH5Path.mkdirs()) {
                return null;
            }
        }
        return webH5Path;
    }

    /**
     * Builds and runs a blocking GET for page scripts. If networkConfig has a non-empty requestURL
     * and at least one request param, that URL and those query params replace url; otherwise url
     * is used as is. Entries of params become headers, not query params. With the proxy flag set,
     * the CommonParams hooks run and the signature is added after the URL and headers.
     * networkConfig must be non-null, and any exception is logged and gives null.
     */
    public static String doHttpGetRequest(Context context,
                                          String url,
                                          HashMap<String, String> params,
                                          NetworkConfig networkConfig) {
        String result = null;
        HttpRequest2 httpRequest = new HttpRequest2();
        if (networkConfig.isMeituProxy) {
            CommonParams.onRequestFinish(httpRequest);
        }
        if (!TextUtils.isEmpty(networkConfig.requestURL) && networkConfig.requestParams != null && networkConfig.requestParams.size() > 0) {
            httpRequest.url(networkConfig.requestURL);
            for (Map.Entry<String, String> entry : networkConfig.requestParams.entrySet()) {
                httpRequest.addUrlParam(entry.getKey(), entry.getValue());
            }
        } else {
            httpRequest.url(url);
        }
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                httpRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (networkConfig.isMeituProxy) {
            CommonParams.addSignatureSafely(httpRequest);
        }
        HttpListener httpListener = new HttpListener();
        httpListener.setTimeout(networkConfig.timeout);
        try {
            result = HttpClient.getInstance().execute(httpRequest, httpListener).getBody();
        } catch (Exception e) {
            Logger2.printStackTrace(e);
        }
        return result;
    }

    /**
     * Blocking POST for page scripts. Headers go on first, then the proxy prepare hook runs, then
     * form fields are added with null values sent as empty strings. The signature comes last, so
     * the signature step sees every header and field. Returns the response body, or null after
     * logging any exception; networkConfig must be non-null.
     */
    public static String doHttpPostRequest(Context context,
                                           String url,
                                           HashMap<String, String> formParams,
                                           HashMap<String, String> headerParams,
                                           NetworkConfig networkConfig) {
        String result = null;
        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.url(url);
        if (headerParams != null && headerParams.size() > 0) {
            for (Map.Entry<String, String> entry : headerParams.entrySet()) {
                httpRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (networkConfig.isMeituProxy) {
            CommonParams.onRequestPrepare(httpRequest);
        }
        if (formParams != null && formParams.size() > 0) {
            for (Map.Entry<String, String> entry : formParams.entrySet()) {
                httpRequest.addForm(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        if (networkConfig.isMeituProxy) {
            CommonParams.addSignatureSafely(httpRequest);
        }
        HttpListener httpListener = new HttpListener();
        httpListener.setTimeout(networkConfig.timeout);
        try {
            result = HttpClient.getInstance().execute(httpRequest, httpListener).getBody();
        } catch (Exception e) {
            Logger2.printStackTrace(e);
        }
        return result;
    }

    private static void logWebPageEvent(Context context, String url, HashMap params, String eventId) {
        if (!TextUtils.isEmpty(eventId) && !eventId.equals("0")) {
            // 仅比对事件类型，结果未使用
            EventType[] eventTypeArray = EventType.values();
            for (EventType type : eventTypeArray) {
                type.toString().equals(eventId);
            }
        }
    }

    /**
     * 初始化WebH5需要的config信息
     */
    public static void initWebH5Config() {
        // Later calls return at once, so the soft id, uuid and files dir are read only on the
        // first call.
        if (webH5Initialized) return;
        setSoftId(AppConfig.getSoftId());
        final WebH5Config config = new WebH5Config();
        final String uuid = DensityUtils.getUuid();

        //添加注入到js的初始化参数
        HashMap<String, String> params = new HashMap<>();
        // Values are injected as JS literals, so the uuid is wrapped in single quotes, and a blank
        // uuid becomes a pair of quotes rather than bare text.
        params.put("uuid", TextUtils.isEmpty(uuid) ? "''" : String.format("'%s'", uuid));
        config.setJsInitExtraParams(params);

        File webH5Path = getWebH5Path();
        // When the directory can't be created, no dir path is set on the config.
        if (webH5Path != null) {
            config.setWebH5DirPath(webH5Path.getPath());
        }

        MTCommonWebView.setWebH5Config(config);

        setAppProviderAuthority(BaseApplication.getApplication().getPackageName() + ".fileProvider");
        ThirdPartyScript.setScriptHandler(new WeChatMiniProgramHandler());

        webH5Initialized = true;
    }


    /**
     * 初始化需要注入到js的common参数.
     */
    private void initCommonParams() {
        // Rebuilds the map from scratch, which drops any custom params merged by earlier requests.
        // area is always set, either as a quoted code or as a pair of quotes; country_code is
        // added only when non-empty. Example: region CN gives area = 'CN' with the quotes
        // included.
        if (commonParams.size() > 0) {
            commonParams.clear();
        }
        String areaCode = RegionHelper.getInstance().getCurrentRegion();
        commonParams.put("area", TextUtils.isEmpty(areaCode) ? "''" : String.format("'%s'", areaCode));
        String countryCode = AppTools.getAppCountryCode();
        if (!TextUtils.isEmpty(countryCode)) {
            commonParams.put("country_code", String.format("'%s'", countryCode));
        }
    }

    private void initWebView() {
        // Clients are created before they are set, so the setWebViewClient and setWebChromeClient
        // overrides record them and wire the script listener into the chrome client.
        webViewClient = new PageWebViewClient();
        chromeClient = new TitleChromeClient();
        setWebViewClient(webViewClient);
        setWebChromeClient(chromeClient);
        // Remote WebView debugging is turned on process-wide whenever the config override flag is
        // on.
        if (AppConfigDialog.configOverrideEnabled) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Both setters are overridden to install the inner wrappers, which keep the scheme,
        // download, error and HTTP handling in place.
        setCommonWebViewListener(webViewListener);
        setMTCommandScriptListener(scriptListener);
        setWebPageLogEventListener((context, url, params, eventId) -> {
            logWebPageEvent(context, url, params, eventId);
        });
        CommonCookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        // APK downloads are allowed except on the Google channel. There, a download listener
        // routes every download to onInterruptDownloadStart, which opens the market instead.
        setIsCanDownloadApk(!AppConfig.isGoogleChannel());
        if (!isCanDownloadApk()) {
            setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                onDownloadStart2(url, userAgent, contentDisposition, mimetype, contentLength);
            });
        }
        initCommonParams();
    }

    private void onDownloadStart2(String url,
                                  String userAgent,
                                  String contentDisposition,
                                  String mimetype,
                                  long contentLength) {
        if (webViewListener != null) {
            webViewListener.onInterruptDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
        }
    }

    @Override
    public String getWebLanguage() {
        // Language values 1 and 2 map to zh and tw; any other value falls back to the device's ISO
        // 639 language string.
        final int language = AppConfig.getInstance().getAppLanguage(BaseApplication.getApplication(), true);
        if (language == 1) {
            return "zh";
        } else if (language == 2) {
            return "tw";
        }
        return Utils.getCurrentIso639LanguageStr();
    }

    @Override
    public void request(String url, String method, String body, String contentType) {
        // Passing commonParams as the custom map makes the putAll in the overload a no-op.
        request(url, method, body, contentType, commonParams);
    }

    @Override
    public void request(String url, String method, String body, String contentType, Map<String, String> customParams) {
        // customParams are merged into the shared map, overriding defaults that have the same key,
        // and they stay there for later calls; a null or empty map leaves it unchanged.
        if (customParams != null && customParams.size() > 0) {
            commonParams.putAll(customParams);
        }
        super.request(url, method, body, contentType, commonParams);
    }

    @Override
    public void setCommonWebViewListener(CommonWebViewListener commonWebViewListener) {
        // The caller's listener becomes the delegate and the base class only sees the inner
        // WebViewListener, so the overridden callbacks run first on every event.
        this.webViewListener.setDelegate(commonWebViewListener);
        super.setCommonWebViewListener(webViewListener);
    }

    @Override
    public void setMTCommandScriptListener(MTCommandScriptListener mtCommandScriptListener) {
        // Same wrapping as setCommonWebViewListener, so HTTP requests from scripts are always
        // answered by the static helpers here.
        this.scriptListener.setDelegate(mtCommandScriptListener);
        super.setMTCommandScriptListener(this.scriptListener);
    }

    public void setMTCommonCommandScriptListener(PageScriptListener scriptListener) {
        setMTCommandScriptListener(scriptListener);
    }

    public void setDownloadPackageName(String downloadPackageName) {
        this.downloadPackageName = downloadPackageName;
    }

    /**
     * Setting a layout also re-enables the error page, even after setIsNeedShowErrorPage(false).
     */
    public void setErrorLayoutId(int layoutId) {
        showErrorPage = true;
        this.errorLayoutId = layoutId;
    }

    public void setIsNeedCheckAutoClose(boolean needCheckAutoClose) {
        this.isNeedCheckAutoClose = needCheckAutoClose;
    }

    public void setIsNeedShowErrorPage(boolean showErrorPage) {
        this.showErrorPage = showErrorPage;
    }

    /**
     * When true, Google-channel downloads open this app's own market page rather than the one for
     * downloadPackageName.
     */
    public void setIsUpdate(boolean isUpdate) {
        webViewListener.isUpdate = isUpdate;
    }

    @Override
    public void setWebChromeClient(WebChromeClient webChromeClient) {
        super.setWebChromeClient(webChromeClient);
        // Any chrome client is installed, but only a TitleChromeClient is stored and given the
        // script listener; other clients leave chromeClient pointing at the previous one.
        if (webChromeClient instanceof TitleChromeClient) {
            chromeClient = (TitleChromeClient) webChromeClient;
            chromeClient.setScriptListener(scriptListener);
        }
    }

    @Override
    public void setWebViewClient(final WebViewClient webViewClient) {
        super.setWebViewClient(webViewClient);
        // Same rule as setWebChromeClient: only a PageWebViewClient replaces the stored field.
        if (webViewClient instanceof PageWebViewClient) {
            this.webViewClient = (PageWebViewClient) webViewClient;
        }
    }

    private static class PageWebViewClient extends CommonWebViewClient {

    }

    /**
     * Chrome client that passes each received title to its script listener after the base
     * handling; with no listener set it behaves like CommonWebChromeClient.
     */
    public static class TitleChromeClient extends CommonWebChromeClient {

        private PageScriptListener scriptListener;

        private void setScriptListener(PageScriptListener scriptListener) {
            this.scriptListener = scriptListener;
        }

        @Override
        public void onReceivedTitle(com.tencent.smtt.sdk.WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            if (scriptListener != null) {
                // 用于动态web页面传递title信息
                scriptListener.onPageScriptEvaluated(webView, title);
            }
        }

    }

    /**
     * Listener that handles unknown schemes, downloads and page errors itself and falls back to
     * super for whatever it does not consume.
     */
    private class WebViewListener extends DelegatingWebViewListener {

        /**
         * Set through setIsUpdate; decides which package onInterruptDownloadStart opens in the
         * market.
         */
        private boolean isUpdate;

        @Override
        public boolean onExecuteUnKnownScheme(CommonWebView webView, Uri uri) {
            // The view's context must be an Activity, or the cast throws. SchemeRouter gets the
            // first chance; if it declines, the URI is offered to other apps through a browsable
            // VIEW intent.
            boolean isHandle = SchemeRouter.handleUri((Activity) webView.getContext(),
                                                      webView,
                                                      uri,
                                                      isNeedCheckAutoClose);
            if (isHandle) {
                return true;
            }
            // 添加对非协议数据的支持
            if (webView.getContext().getPackageManager() != null && uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    Logger2.debug(TAG, "onExecuteUnKnownScheme try to open scheme,etc deeplink,open taobao app.");
                    webView.getContext().startActivity(intent);
                } catch (Exception e) {
                    Logger2.error(TAG, e.toString());
                }
                // Returns true even when startActivity fails, so the WebView never tries to load
                // the URI itself; super is reached only when the package manager or the URI is
                // null.
                return true;
            }
            return super.onExecuteUnKnownScheme(webView, uri);
        }

        @Override
        public boolean onInterruptDownloadStart(String url,
                                                String userAgent,
                                                String contentDisposition,
                                                String mimetype,
                                                long contentLength) {
            // On the Google channel every download is consumed. isUpdate opens this app's market
            // page, otherwise downloadPackageName's page opens if it is set, and with neither
            // nothing happens.
            if (AppConfig.isGoogleChannel()) {
                if (isUpdate) {
                    Context context = MTCommonWebView.this.getContext();
                    final String packageName = context.getPackageName();
                    if (!TextUtils.isEmpty(packageName)) {
                        AppTools.openInMarket(context, packageName);
                    }
                } else if (!TextUtils.isEmpty(downloadPackageName)) {
                    AppTools.openInMarket(MTCommonWebView.this.getContext(), downloadPackageName);
                }
                return true;
            }
            return super.onInterruptDownloadStart(url,
                                                  userAgent,
                                                  contentDisposition,
                                                  mimetype,
                                                  contentLength);
        }

        @Override
        public boolean onInterruptExecuteScript(CommonWebView view, Uri uri) {
            return super.onInterruptExecuteScript(view, uri);
        }

        @Override
        public void onPageError(com.tencent.smtt.sdk.WebView view, int errorCode, String desc, String failingUrl) {
            // showErrorPage is read from the failing view, while errorLayoutId and the settings
            // below come from the enclosing MTCommonWebView.
            MTCommonWebView webView = view instanceof MTCommonWebView ? ((MTCommonWebView) view) : null;
            if (webView != null && webView.showErrorPage) {
                view.loadUrl("");//清除混乱的不该显示的html
                int layoutId = errorLayoutId != 0 ? errorLayoutId :
                    R.layout.mtcommonwebview_no_network;
                // The error layout replaces every child of the view and fills it in both
                // directions.
                View child = inflate(view.getContext(), layoutId, null);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
                view.removeAllViews();
                view.addView(child, params);
            }
            getSettings().setSupportZoom(false); //在onPageError时禁掉缩放
            super.onPageError(view, errorCode, desc, failingUrl);
        }
    }

    /**
     * Answers script-issued synchronous GET and POST calls with the blocking static helpers, on
     * the calling thread; other script callbacks go to super.
     */
    private class ScriptListener extends DelegatingScriptListener {

        @Override
        public String onDoHttpGetSyncRequest(Context context,
                                             String url,
                                             HashMap<String, String> headerParams,
                                             NetworkConfig networkConfig) {
            // headerParams are passed as the helper's params, which it sends as headers.
            return doHttpGetRequest(context, url, headerParams, networkConfig);
        }

        @Override
        public String onDoHttpPostSyncRequest(Context context,
                                              String url,
                                              HashMap<String, String> formParams,
                                              HashMap<String, String> headerParams,
                                              NetworkConfig networkConfig) {
            return doHttpPostRequest(context, url, formParams, headerParams, networkConfig);
        }

        @Override
        public void onOpenWebViewActivity(Context context,
                                          boolean isLocal,
                                          String url,
                                          String data,
                                          OpenWebViewConfig config) {
            super.onOpenWebViewActivity(context, isLocal, url, data, config);
        }

    }
}
