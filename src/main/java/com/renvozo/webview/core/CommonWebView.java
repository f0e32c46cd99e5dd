/*
 * A WebView subclass that applies fixed settings, a user-agent suffix, a download listener and its
 * own client pair at construction, then loads pages through request(). request() stores the URL,
 * extra data, JS init params and headers first, then either loads at once or hands a module URL to
 * MTCommandWebH5Utils and waits for onWebViewModularUncompressStatusChange to report success
 * before loading. Each loadUrl passes its headers through setCookies, which lets
 * CommonSafeDomainRegister process them against the target URL. Static setters hold configuration
 * shared by every instance, and some of it (privacy, soft layer) is read only while an instance is
 * being constructed, so it must be set before a view is created. Pause and resume track a flag and
 * send a resume script to the page, and destroy releases the shared helpers before the core.
 */
package com.renvozo.webview.core;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import toast.ToastUtil;

import utils.NetworkUtils;

import com.renvozo.webview.R;
import com.renvozo.webview.download.DownloadApkListener;
import com.renvozo.webview.download.DownloadHelper;
import com.renvozo.webview.listener.CommonWebViewListener;
import com.renvozo.webview.listener.CookiesSetter;
import com.renvozo.webview.listener.MTCommandScriptHandler;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.listener.WebPageLogEventListener;
import com.renvozo.webview.listener.WebPageTimeEventListener;
import com.renvozo.webview.mtscript.MTCommandImageBase64SaveScript;
import com.renvozo.webview.mtscript.MTCommandScriptExecutor;
import com.renvozo.webview.mtscript.MTCommandSharePhotoScript;
import com.renvozo.webview.mtscript.MTJavaScriptFactory;
import com.renvozo.webview.mtscript.ThirdPartyScript;
import com.renvozo.webview.mtscript.WebH5Config;
import com.renvozo.webview.mtscript.global.CommandMiniProgramScript;
import com.renvozo.webview.utils.FileNameGenerator;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.renvozo.webview.utils.Utils;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the listener for modular package checks, so a request() with a module URL completes
 * through the status callback below rather than directly.
 */
public class CommonWebView extends WebView implements MTCommandWebH5Utils.IOnWebViewModularUncompressListener {
    public static final String TAG = "CommonWebView";

    private MTCommandScriptHandler mCommandScriptHandler;
    private MTCommandScriptListener mSchemeListener;
    private DownloadApkListener mDownloadApkListener;
    private WebPageTimeEventListener mWebPageTimeEventListener;
    private WebPageLogEventListener mWebPageLogEventListener;

    private CommonWebChromeClient mWebChromeClient;
    private CommonWebViewClient mWebViewClient;

    private String mRedirectUrl;
    private String mExtraData;
    /**
     * Stored by reference, so clearExtraJsInitParams empties the caller's own map rather than a
     * copy.
     */
    private Map<String, String> mExtraJsInitParams;

    /**
     * Sent with the page load in requestImpl; may be null when the caller gives no headers.
     */
    private Map<String, String> mHeaderParams;

    /**
     * Set in onPause and cleared in onResume after the core has resumed; exposed through
     * isPause().
     */
    private boolean mIsPause;

    /**
     * Lets the first onResume skip the resume script, since the page is only just loading then.
     */
    private boolean mIsFirstOnResume = true;

    /**
     * The static flags below are shared by all instances; sAllowPrivacy and sUseSoftLayer are read
     * in initWebView, so a change only affects views built afterwards.
     */
    private static boolean sAllowPrivacy;
    /**
     * Negative means unset, so getCurrentSoftId falls back to the shared sSoftId.
     */
    private int mCurrentSoftId = -1;
    private static int sSoftId;
    private static boolean basicMode;
    private static boolean sWriteLog;
    private static ArrayList<String> sExtraHostWhiteList;
    private static boolean sUseSoftLayer = false;
    private static WebH5Config sWebH5Config;
    private static boolean sIsForTest;
    private static boolean sIsForDeveloper;
    /**
     * Used only when executeJavascript gets a callback; cleared in destroy before the core is
     * destroyed.
     */
    JavascriptExecutor mJavascriptExecutor = new JavascriptExecutor();

    public static ArrayList<String> getExtraHostWhiteList() {
        return sExtraHostWhiteList;
    }

    public static boolean getIsForDeveloper() {
        return sIsForDeveloper;
    }

    public static boolean getIsForTest() {
        return sIsForTest;
    }

    public static int getSoftId() {
        return sSoftId;
    }

    /**
     * Creates a default config on first use, and again if one was set to null, so this never
     * returns null.
     */
    public static WebH5Config getWebH5Config() {
        if (sWebH5Config == null) {
            sWebH5Config = new WebH5Config();
        }
        return sWebH5Config;
    }

    private CommonWebViewListener mWebViewListener;

    /**
     * Off by default: the download listener drops APK downloads until setIsCanDownloadApk(true).
     */
    private boolean mIsCanDownloadApk = false;

    /**
     * Off by default: no save-image menu item is added on long press until enabled.
     */
    private boolean mIsCanSaveImageOnLongPress = false;

    /**
     * Each constructor runs initWebView after super so settings, clients and listeners exist
     * before any load.
     */
    public CommonWebView(Context context) {
        super(context);
        initWebView();
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public CommonWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }

    @Deprecated
    public void setUseCompatibleMode(boolean isUse) {

    }

    @Deprecated
    public static void setCookiesGenerator(CookiesSetter cookiesSetter) {

    }

    /**
     * Returns an empty authority here; subclasses can override it.
     */
    public String getFileProviderAuthority() {
        return "";
    }

    /**
     * Called from initEnvironmentWithSystemCore; registers the mini-program command script in the
     * shared ThirdPartyScript registry.
     */
    protected static void initCommandScript() {
        registerThirdScript(new CommandMiniProgramScript());
    }

    /**
     * Any exception from the toast setup or script registration is logged and swallowed, so app
     * start continues without them.
     */
    public static void initEnvironmentWithSystemCore(Context context) {
        Utils.d(TAG, "initEnvironmentWithSystemCore");

        try {
            ToastUtil.setContext(context);

            initCommandScript();
        } catch (Exception e) {
            Utils.e(TAG, "initEnvironmentWithSystemCore failure");
            e.printStackTrace();
        }
    }

    /**
     * Keeps the core's default user agent and appends a tag built from the context and
     * getWebLanguage(), separated by one space.
     */
    protected void initUserAgent(android.webkit.WebSettings webSettings) {
        String userAgent = webSettings.getUserAgentString() + " " + Utils.getMeituUATag(getContext(), getWebLanguage());
        webSettings.setUserAgentString(userAgent);
        Utils.i(TAG, "current userAgent is:" + userAgent);
    }

    /**
     * The JavaScript switch is wrapped so an exception there does not stop the remaining settings
     * from being applied.
     */
    protected void initWebSettings(android.webkit.WebSettings webSettings) {
        try {
            webSettings.setJavaScriptEnabled(true);
        } catch (Exception e) {
        }

        webSettings.setPluginState(android.webkit.WebSettings.PluginState.ON);

        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Read once per view, so setAllowPrivay after construction does not change geolocation on
        // existing views.
        webSettings.setGeolocationEnabled(sAllowPrivacy);

        webSettings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.NORMAL);

        webSettings.setDisplayZoomControls(false);//webView去除+ -号

        // A fixed 100 percent text zoom keeps page text size independent of the system font scale.
        webSettings.setTextZoom(100);
        webSettings.setAppCacheEnabled(true);

        // Offline at construction time, the view prefers cached content; online, the cache mode is
        // left at its default.
        if (!NetworkUtils.isNetworkAvailable(getContext()))
            webSettings.setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Guarded by isSystemCore, which is true here but can be overridden in subclasses.
        if (isSystemCore()) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setAllowFileAccessFromFileURLs(false);

        webSettings.setAllowUniversalAccessFromFileURLs(false);
    }

    /**
     * Does nothing unless long-press saving is enabled; a failing or null hit test also ends
     * quietly with no menu item.
     */
    private void showSaveImageMenu(ContextMenu menu) {
        if (!mIsCanSaveImageOnLongPress) {
            return;
        }

        final android.webkit.WebView.HitTestResult hitTestResult;
        try {
            hitTestResult = getHitTestResult();
            if (hitTestResult == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        int type = hitTestResult.getType();
        // Only plain images and images inside links get the save option; links and text do not.
        if (type == android.webkit.WebView.HitTestResult.IMAGE_TYPE
                || type == android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            MenuItem.OnMenuItemClickListener listener = item -> {
                // With storage permission granted the image is saved at once; otherwise the
                // permission is requested through the script listener and the save runs when that
                // request calls back.
                if (Utils.checkPermissionLowerThanP(getContext(), permission.WRITE_EXTERNAL_STORAGE)) {
                    saveToAlbum(hitTestResult);
                } else {
                    getMTCommandScriptListener().requestPermission(new String[]{
                            permission.WRITE_EXTERNAL_STORAGE
                    }, grantResults -> saveToAlbum(hitTestResult));
                }
                return true;
            };
            String text = getContext().getString(R.string.meitu_webview_pic_save_pop);
            // The item uses this view's id as its item id, next to whatever
            // super.onCreateContextMenu added.
            MenuItem item = menu.add(Menu.NONE, getId(), Menu.NONE, text);
            item.setOnMenuItemClickListener(listener);
        }
    }

    /**
     * Inline data URLs are split on "base64," and the payload is saved directly:
     * "data:image/png;base64,xyz" gives two parts and saves "xyz", while a URL with the marker
     * twice gives three parts and saves nothing. Other URLs are parsed as java.net.URL before
     * download, so a malformed one throws and is only printed.
     */
    private void saveToAlbum(android.webkit.WebView.HitTestResult hitTestResult) {
        try {
            String url = hitTestResult.getExtra();
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("data:image")) {
                    String[] split = url.split("base64,");
                    if (split.length == 2) {
                        MTCommandImageBase64SaveScript.saveToClientWithToast(split[1]);
                    }
                } else {
                    DownloadHelper.downloadImage(new URL(url).toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: an APK is dropped unless allowed, then the CommonWebViewListener may
     * consume the download by returning true, and only then does DownloadHelper handle it.
     */
    private void initDownloadListener() {
        setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (!mIsCanDownloadApk && Utils.isApkFile(url, contentDisposition, mimetype)) {
                Utils.w(TAG, "current can not download apk file!");
                return;
            }
            if (mWebViewListener != null && mWebViewListener.onInterruptDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength)) {
                return;
            }

            DownloadHelper.download(url, contentDisposition, mimetype, mDownloadApkListener);
        });
    }

    /**
     * Creating, linking and installing the client in one place; the setWebViewClient override
     * links it again, which is harmless.
     */
    private void initWebViewClient() {
        mWebViewClient = new CommonWebViewClient();
        mWebViewClient.setCommonWebView(this);
        setWebViewClient(mWebViewClient);
    }

    private void initWebChromeClient() {
        mWebChromeClient = new CommonWebChromeClient();
        mWebChromeClient.setCommonWebView(this);
        setWebChromeClient(mWebChromeClient);
    }

    /**
     * The view registers itself with MTWebViewManager here and is removed only in
     * onDetachedFromWindow while its Activity is finishing.
     */
    private void initWebView() {
        MTWebViewManager.getInstance().addObserver(this);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Settings errors are caught so the download listener and clients are still installed.
        try {
            WebSettings webSettings = getSettings();

            initUserAgent(webSettings);

            initWebSettings(webSettings);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initDownloadListener();

        initWebViewClient();

        initWebChromeClient();

        // The overridden setLayerType applies this only when isSystemCore is true; otherwise it
        // only logs.
        if (isUseSoftLayer()) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            Utils.e(TAG, "current web Layer: " + getLayerType());
        }

        Utils.e(TAG, "current web core: " + getWebCoreDes());
    }

    /**
     * The shorter overloads pass null for each missing argument down to the six-argument form.
     */
    public void request(String urlContainSessionId) {
        request(urlContainSessionId, null, null, null);
    }

    public void request(String urlContainSessionId, Map<String, String> extraJsInitParams) {
        request(urlContainSessionId, null, null, null, extraJsInitParams);
    }

    public void request(String urlContainSessionId, String moduleUrl, String moduleName, String extraData) {
        request(urlContainSessionId, moduleUrl, moduleName, extraData, null);
    }

    public void request(String urlContainSessionId, String moduleUrl, String moduleName, String extraData, Map<String, String> extraJsInitParams) {
        request(urlContainSessionId, moduleUrl, moduleName, extraData, extraJsInitParams, null);
    }

    /**
     * All four fields are overwritten before the URL is checked, so an empty URL still replaces
     * earlier state but loads nothing. With a module URL, loading is deferred: the page loads only
     * after the status callback reports success.
     */
    public void request(String urlContainSessionId, String moduleUrl, String moduleName, String extraData,
                        Map<String, String> extraJsInitParams, Map<String, String> headers) {
        mRedirectUrl = urlContainSessionId;
        mExtraData = extraData;
        mExtraJsInitParams = extraJsInitParams;
        mHeaderParams = headers;
        if (!TextUtils.isEmpty(mRedirectUrl)) {
            if (!TextUtils.isEmpty(moduleUrl)) {
                MTCommandWebH5Utils.checkModularUpdateIfNeed(moduleUrl, moduleName, this);
            } else {
                requestImpl(false);
            }
        }
    }

    /**
     * True only for an Activity that is neither finishing nor destroyed; both requestImpl and the
     * status callback depend on it so nothing loads into a dying screen.
     */
    protected boolean isActivityContext() {
        if (!(getContext() instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) getContext();
        if (activity.isFinishing()) {
            return false;
        }
        return !activity.isDestroyed();
    }

    /**
     * Loads the stored URL with the stored headers; a non-Activity context silently skips the
     * load.
     */
    private void requestImpl(boolean isClearCache) {
        if (!TextUtils.isEmpty(mRedirectUrl) && isActivityContext()) {
            if (isClearCache) {
                clearCache(false);
            }

            loadUrl(mRedirectUrl, mHeaderParams);
        }
    }

    public String getWebLanguage() {
        return Utils.getHttpLangParam();
    }

    /**
     * Starts from an empty header map so the header processing always has a map to work on.
     */
    public static void setCookies(String urlWithParams) {
        Utils.d(TAG, "setCookies() without header.");
        Map<String, String> headers = new HashMap<>();
        setCookies(urlWithParams, headers);
    }

    /**
     * A null map is replaced by a local empty one; only when the caller's map is non-null does
     * that same object reach super.loadUrl afterwards.
     */
    public static void setCookies(String urlWithParams, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        boolean isSafeForMeituDomain = CommonSafeDomainRegister.getInstance().isSafeUrl(urlWithParams);

        CommonSafeDomainRegister.getInstance().processHeader(headers, isSafeForMeituDomain);
    }

    @Override
    public void setDrawingCacheEnabled(boolean enabled) {
        // Only enabling is blocked on a non-system core; disabling always reaches super.
        if (!isSystemCore() && enabled) {
            Utils.w(TAG, "X5 CORE can not call webview.setDrawingCacheEnabled(true). Ignore this invoke.");
            return;
        }
        super.setDrawingCacheEnabled(enabled);
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        if (isSystemCore()) {
            super.setLayerType(layerType, paint);
        } else {
            Utils.w(TAG, "X5 CORE can not call webview.setLayerType(). Ignore this invoke.");
        }
    }

    /**
     * Releases shared photo-script state and the accessibility listeners and detaches from the
     * parent before the core is destroyed.
     */
    @Override
    public void destroy() {
        Utils.d(TAG, "destroy");
        MTCommandSharePhotoScript.release();
        releaseSystemCoreLeak();
        mJavascriptExecutor.clear();
        super.destroy();
    }

    @Override
    public void onPause() {
        Utils.d(TAG, "onPause");
        mIsPause = true;
        super.onPause();
    }

    /**
     * super.onResume runs before the flag clears, and the resume script is skipped on the first
     * resume and whenever the executor already has that same script in progress, so the page does
     * not get it twice.
     */
    @Override
    public void onResume() {
        Utils.d(TAG, "onResume");
        super.onResume();
        mIsPause = false;

        if (mIsFirstOnResume) {
            mIsFirstOnResume = false;
            return;
        }

        String onResumeJsString = MTJavaScriptFactory.createResumeJs();
        if (!MTCommandScriptExecutor.isProcessing(onResumeJsString)) {
            executeJavascript(onResumeJsString);
        }
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getExtraData() {
        return mExtraData;
    }

    public Map<String, String> getExtraJsInitParams() {
        return mExtraJsInitParams;
    }

    /**
     * Sets an empty string rather than null, so getExtraData() stays non-null after clearing.
     */
    public void clearExtraData() {
        mExtraData = "";
    }

    public void clearExtraJsInitParams() {
        if (mExtraJsInitParams != null) {
            mExtraJsInitParams.clear();
        }
    }

    public void clearWebpage() {
        loadUrl(MTJavaScriptFactory.createClearH5JsString());
    }

    public void executeJavascript(String jsContent) {
        executeJavascript(jsContent, null);
    }

    /**
     * With a callback, the executor runs the script and reports the result; without one, it runs
     * as a javascript: URL through loadUrl, which also passes through setCookies.
     */
    public void executeJavascript(String jsContent, JavascriptCallback callback) {
        Utils.d(TAG, "executeJavascript: " + jsContent);
        if (callback != null) {
            mJavascriptExecutor.execute(this, jsContent, callback);
        } else {
            loadUrl("javascript:" + jsContent);
        }
    }

    /**
     * Only CommonWebViewClient is accepted because the view and client keep references to each
     * other; any other type throws IllegalArgumentException.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        if (client instanceof CommonWebViewClient) {
            mWebViewClient = (CommonWebViewClient) client;
            mWebViewClient.setCommonWebView(this);
            super.setWebViewClient(client);
        } else {
            throw new IllegalArgumentException("client must instanceof CommonWebViewClient");
        }
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        if (client instanceof CommonWebChromeClient) {
            mWebChromeClient = (CommonWebChromeClient) client;
            mWebChromeClient.setCommonWebView(this);
            super.setWebChromeClient(client);
        } else {
            throw new IllegalArgumentException("client must instanceof CommonWebChromeClient");
        }
    }

    public String getWebCoreDes() {
        return "SYSTEM";
    }

    /**
     * Always true in this class; setDrawingCacheEnabled, setLayerType, mixed content, leak release
     * and reload all branch on it for subclasses that return false.
     */
    public boolean isSystemCore() {
        return true;
    }

    public CommonWebViewListener getCommonWebViewListener() {
        return mWebViewListener;
    }

    public void setCommonWebViewListener(CommonWebViewListener webViewListener) {
        mWebViewListener = webViewListener;
    }

    public MTCommandScriptHandler getCommandScriptHandler() {
        return mCommandScriptHandler;
    }

    public MTCommandScriptListener getMTCommandScriptListener() {
        return mSchemeListener;
    }

    public WebPageTimeEventListener getWebPageTimeEventListener() {
        return mWebPageTimeEventListener;
    }

    public void setWebPageTimeEventListener(WebPageTimeEventListener webPageTimeEventListener) {
        mWebPageTimeEventListener = webPageTimeEventListener;
    }

    public void setWebPageLogEventListener(WebPageLogEventListener webPageLogEventListener) {
        mWebPageLogEventListener = webPageLogEventListener;
    }

    public WebPageLogEventListener getWebPageLogEventListener() {
        return mWebPageLogEventListener;
    }

    public DownloadApkListener getDownloadApkListener() {
        return mDownloadApkListener;
    }

    public void setDownloadApkListener(DownloadApkListener mDownloadApkListener) {
        this.mDownloadApkListener = mDownloadApkListener;
    }

    public void setMTCommandScriptHandler(MTCommandScriptHandler handler) {
        this.mCommandScriptHandler = handler;
    }

    public void setMTCommandScriptListener(MTCommandScriptListener listener) {
        this.mSchemeListener = listener;
    }

    public void setIsCanDownloadApk(boolean isCanDownloadApk) {
        mIsCanDownloadApk = isCanDownloadApk;
    }

    public void setIsCanSaveImageOnLongPress(boolean canSaveImageOnLongPress) {
        mIsCanSaveImageOnLongPress = canSaveImageOnLongPress;
    }

    public static void setExtraHostWhiteList(ArrayList<String> extraHostWhiteList) {
        sExtraHostWhiteList = extraHostWhiteList;
    }

    public static void setIsForDeveloper(boolean isForDeveloper) {
        sIsForDeveloper = isForDeveloper;
    }

    public static void setIsForTest(boolean isForTest) {
        sIsForTest = isForTest;
    }

    public static boolean isUseSoftLayer() {
        return sUseSoftLayer;
    }

    public static void setUseSoftLayer(boolean useSoftLayer) {
        sUseSoftLayer = useSoftLayer;
    }

    public static void setSoftId(int soft_id) {
        sSoftId = soft_id;
    }

    public static void setWebH5Config(WebH5Config webH5Config) {
        sWebH5Config = webH5Config;
    }

    /**
     * A per-view id wins when set: with mCurrentSoftId at -1 and sSoftId at 7 this returns 7; with
     * mCurrentSoftId at 0 it returns 0.
     */
    public int getCurrentSoftId() {
        return mCurrentSoftId < 0 ? sSoftId : mCurrentSoftId;
    }

    public void setCurrentSoftId(int mCurrentSoftId) {
        this.mCurrentSoftId = mCurrentSoftId;
    }

    /**
     * Passes a fresh empty map so header processing always has a non-null map; exceptions are
     * printed, not thrown.
     */
    @Override
    public void loadUrl(String url) {
        try {
            Utils.d(TAG, "loadUrl : " + url);
            loadUrl(url, new HashMap<String, String>());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Header processing always runs before the core load; any exception from either is printed and
     * swallowed.
     */
    @Override
    public void loadUrl(String url, Map<String, String> map) {
        try {
            Utils.d(TAG, "loadUrl : " + url + "\nheaders : " + map);
            setCookies(url, map);
            super.loadUrl(url, map);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaching alone, as in a view being moved, keeps the manager registration; only a finishing
     * Activity removes it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Context context = getContext();
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            MTWebViewManager.getInstance().removeObserver(this);
        }
    }

    /**
     * Skipped once the Activity is gone. The work is posted to the UI thread, so loading and
     * listener calls run there whatever thread reports the status.
     */
    @Override
    public void onWebViewModularUncompressStatusChange(int status, boolean isClearCache) {
        if (!isActivityContext()) {
            return;
        }
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    // Status logged as zipping: the script listener is told loading has started.
                    case 1003:
                        Utils.d(TAG, "MODULAR_UNCOMPRESS_ZIPPING");
                        if (mSchemeListener != null) {
                            mSchemeListener.onWebViewLoadingStateChanged(getContext(), true);
                        }
                        break;
                    // Status logged as failed: loading ends and the page is not loaded.
                    case 1005:
                        Utils.e(TAG, "MODULAR_UNCOMPRESS_FAILED");
                        if (mSchemeListener != null) {
                            mSchemeListener.onWebViewLoadingStateChanged(getContext(), false);
                        }
                        break;
                    // Status logged as success: the stored URL loads, clearing the cache first
                    // when asked, and then loading is reported as finished; any other status is
                    // ignored.
                    case 1004:
                        Utils.i(TAG, "MODULAR_UNCOMPRESS_SUCCESS");
                        requestImpl(isClearCache);
                        if (mSchemeListener != null) {
                            mSchemeListener.onWebViewLoadingStateChanged(getContext(), false);
                        }
                        break;
                }
            }
        });
    }

    public static boolean isWriteLog() {
        return sWriteLog;
    }

    public static void setWriteLog(boolean writeLog) {
        sWriteLog = writeLog;
    }

    public static void setAppProviderAuthority(String authority) {
        FileNameGenerator.setProviderAuthority(authority);
    }

    public boolean isPause() {
        return mIsPause;
    }

    public static boolean isBasicMode() {
        return basicMode;
    }

    public static void setBasicMode(boolean useBasicMode) {
        CommonWebView.basicMode = useBasicMode;
    }

    /**
     * Read only in initWebSettings, so it must be set before views are created to affect
     * geolocation.
     */
    public static void setAllowPrivay(boolean isAllow) {
        CommonWebView.sAllowPrivacy = isAllow;
    }

    public boolean isCanDownloadApk() {
        return mIsCanDownloadApk;
    }

    public static void registerThirdScript(ThirdPartyScript thirdPartyScript) {
        ThirdPartyScript.register(thirdPartyScript);
    }

    /**
     * Removes from the same shared registry used by registerThirdScript, so it affects all views.
     */
    public static void unregisterScript(ThirdPartyScript thirdPartyScript) {
        ThirdPartyScript.unregister(thirdPartyScript);
    }

    /**
     * super runs first so the save item is added after the core's own entries.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);
        showSaveImageMenu(menu);
    }

    /**
     * Children are removed and the view is detached from its parent for every core. For the system
     * core it then reads the AccessibilityManager's mAccessibilityStateChangeListeners field by
     * reflection and clears the whole List or Map, every registered listener and not only this
     * view's. A missing field or a failed access is caught and logged.
     */
    protected void releaseSystemCoreLeak() {
        try {
            removeAllViews();

            ViewGroup parent = (ViewGroup) getParent();
            if (parent != null) {
                parent.removeView(this);
            }
            if (!isSystemCore()) {
                return;
            }
            AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            Field mAccessibilityStateChangeListeners = accessibilityManager.getClass().getDeclaredField("mAccessibilityStateChangeListeners");
            if (mAccessibilityStateChangeListeners == null) {
                return;
            }
            mAccessibilityStateChangeListeners.setAccessible(true);
            Object listeners = mAccessibilityStateChangeListeners.get(accessibilityManager);
            if (listeners == null) {
                return;
            }
            if (listeners instanceof List) {
                ((List) listeners).clear();
            } else if (listeners instanceof Map) {
                ((Map) listeners).clear();
            }
        } catch (Exception e) {
            Utils.w(TAG, "releaseSystemCoreLeak interrupt\n" + e.toString());
            return;
        }
    }

    /**
     * Forwarded only when a chrome client is installed, which initWebView ensures unless setup
     * failed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mWebChromeClient != null) {
            Utils.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
            mWebChromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Does nothing while offline. Online, the system core reloads by calling loadUrl on the
     * current URL, so headers are processed again. An empty URL, the literal "null", or another
     * core falls back to super.reload().
     */
    @Override
    public void reload() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            String url = getUrl();
            if (isSystemCore() && !TextUtils.isEmpty(url) && !"null".equals(url)) {
                loadUrl(url);
            } else {
                super.reload();
            }
        }
    }
}
