/*
 * Shows an H5 page taken from the host activity's intent and handles a few page commands itself.
 * initContent shows a waiting barrier, picks an online URL or a local index file from the extras,
 * and requests it with a test-interface header; the page success and error callbacks then dismiss
 * the barrier. The openCamera and openPhotoLibrary commands record the page's handler id. When a
 * picked image returns to onActivityResult under request code 101 or 102, it is posted with that
 * id. The two URLs that come back are loaded on the UI thread, and then the loading indicator is
 * hidden.
 */
package com.renvozo.meitupic.modularcloudfilter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.renvozo.library.uxkit.widget.WaitingBarrier;
import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.CommonWebViewListener;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import app.async.CameraLauncher;
import app.bitmap.BitmapUtil;
import app.filter.ZaldeMexLogger;
import app.network.ApiUrls;
import screen.ScreenConfig;
import com.renvozo.pug.core.PugLog;
import weblistener.WebViewProtocolHelper;

public class ZaldeMexCommonFragment extends BaseZaldeMexFragment
        implements CommonWebViewListener
{
    /**
     * Passed to postImageDataAsync as the crop flag.
     */
    private boolean isCropEnabled = false;

    /**
     * Created and shown in initContent. It is dismissed on page success or error, or right away
     * when no local index path resolves.
     */
    private WaitingBarrier loadingView;

    /**
     * Stays "0" until an openCamera or openPhotoLibrary URI carries a non-empty handler parameter.
     * The most recent one wins and goes back with the picked image.
     */
    private String handlerId = "0";

    /**
     * 返回精选结果页
     */
    private void backToResultPage()
    {
        // A ZaldeMexResultActivity host handles the back itself, any other live H5 activity is
        // finished, and with no live host nothing happens.
        AbsWebviewH5Activity h5Activity = getH5Activity();
        if (h5Activity instanceof ZaldeMexResultActivity)
        {
            ZaldeMexResultActivity resultActivity = (ZaldeMexResultActivity) h5Activity;
            resultActivity.handleBackPressed();
        } else if (null != h5Activity)
        {
            h5Activity.finish();
        }
    }

    /**
     * 隐藏进度loading条
     */
    private void hideProgress()
    {
        AbsWebviewH5Activity h5Activity = getH5Activity();
        if (null != h5Activity)
        {
            h5Activity.toggleLoading(false);
        }
    }

    /**
     * 依次加载两个URL后隐藏loading
     */
    private void loadUrlsAndHide(String firstUrl, String secondUrl)
    {
        // Loads the two URLs in order, then hides the progress that onActivityResult showed before
        // posting the image.
        webView.loadUrl(firstUrl);
        webView.loadUrl(secondUrl);
        hideProgress();
    }

    private void loadUrlsOnUiThread(String firstUrl, String secondUrl)
    {
        // Goes through runOnUiThread, so both loads and hideProgress run on the host's UI thread,
        // or are dropped when no live host activity exists.
        runOnUiThread(() -> loadUrlsAndHide(firstUrl, secondUrl));
    }

    //显示Loading进度条
    private void showProgress()
    {
        AbsWebviewH5Activity h5Activity = getH5Activity();
        if (null != h5Activity)
        {
            h5Activity.toggleLoading(true);
        }
    }

    //返回上一个Web页面
    boolean webViewGoBack()
    {
        // Returning false tells the caller the page had no history, so it can fall back to its own
        // handling.
        if (null != webView && webView.canGoBack())
        {
            webView.goBack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        PugLog.recordLevel1("ZaldeMexCommonFragment", "onActivityResult: requestCode: " + requestCode + "resultCode: " + resultCode);
        // Request codes 101 and 102 share one path, and only RESULT_OK with a non-null intent does
        // any work.
        switch (requestCode) {
            case 102:
            case 101:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (intent != null) {
                            // Shown here and hidden in loadUrlsAndHide once the posted image's
                            // URLs come back.
                            showProgress();
                            String filePath = intent.getStringExtra("key_take_photo_in_album_result_path");

                            // targetSize[0] is used as the width and targetSize[1] as the height,
                            // both derived from the screen size and the file at filePath.
                            int[] targetSize = BitmapUtil.getTargetSize(ScreenConfig.screenWidth, ScreenConfig.screenHeight, filePath);

                            //回传选中的图片
                            PugLog.recordLevel1("ZaldeMexCommonFragment", "pick image : filePath: " + filePath + "，width: " + targetSize[0] + ", height: " + targetSize[1]);
                            // handlerId comes from the latest openCamera or openPhotoLibrary
                            // command, so the result goes back to the handler the page named.
                            WebviewPostImageHelper.postImageDataAsync(filePath, targetSize[0], targetSize[1], isCropEnabled, handlerId, this::loadUrlsOnUiThread);
                        }
                        break;
                }
                break;
        }

        // Forwarded for every request code, after the fragment's own handling above.
        if (null != webView) {
            webView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    //拦截H5协议
    @Override
    public boolean onInterruptExecuteScript(CommonWebView inWebView, Uri inUri)
    {
        // Returns true for the hosts this fragment consumes and false otherwise; a URI with no
        // host is never consumed.
        if (inUri.getHost() == null)
        {
            return false;
        }
        switch (inUri.getHost()) {
            case "goHome":
                goHome();
                return true;

            case "goBack":
                backToResultPage();
                return true;

            case "openCamera":
                String handlerIdParam = inUri.getQueryParameter("handler");
                if (!TextUtils.isEmpty(handlerIdParam)) {
                    handlerId = handlerIdParam;
                }
                // Returns false after saving the handler, so the command is not treated as
                // consumed here.
                return false;

            case "openPhotoLibrary":
                String handlerIdParam1 = inUri.getQueryParameter("handler");
                if (!TextUtils.isEmpty(handlerIdParam1)) {
                    handlerId = handlerIdParam1;
                }
                return false;

            case "awakenCamera":
                Activity activity = getH5Activity();
                if (activity == null) {
                    // With no live host activity the command is still reported as consumed, and
                    // nothing is launched.
                    return true;
                }
                // buildZaldeMexIntent may return null, in which case nothing starts but the method
                // still returns true.
                Intent intent = CameraLauncher.buildZaldeMexIntent(null);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // Zero for both animations turns off the transition for the camera launch.
                    activity.overridePendingTransition(0, 0);
                }

                return true;

            default:
                return false;
        }
    }

    //页面加载失败
    @Override
    public void onPageError(WebView inWebView, int inErrorCode, String inDescription, String inFailingUrl)
    {
        ZaldeMexLogger.logInfo("载入页面失败 " + inFailingUrl);
        // The barrier is dismissed on failure as well, so it does not stay on screen after an
        // error.
        loadingView.dismissWhenIdle();
    }


    //页面加载成功
    @Override
    public void onPageSuccess(WebView inWebView, String inUrl)
    {
        loadingView.dismissWhenIdle();
    }

    @Override
    public boolean onInterceptIntent(Context context, Intent intent, String uri) {
        // Both callback families delegate to WebViewProtocolHelper for intents and android.webkit
        // page events.
        return WebViewProtocolHelper.onInterceptIntent(this, context, intent, uri);
    }

    @Override
    public boolean onExecuteUnKnownScheme(CommonWebView webView, Uri uri) {
        return false;
    }

    @Override
    public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        return false;
    }

    @Override
    public boolean onInterruptInitJavaScript(CommonWebView webView) {
        return false;
    }

    /**
     * The overloads that take the imported WebView type do their own work, and those that take
     * android.webkit.WebView forward to WebViewProtocolHelper.
     */
    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        //nothing to do
    }

    @Override
    public void onPageStarted(android.webkit.WebView webView, String url, Bitmap favicon) {
        WebViewProtocolHelper.onPageStarted(this, webView, url, favicon);
    }

    @Override
    public void onPageError(android.webkit.WebView webView, int errorCode, String description, String failingUrl) {
        WebViewProtocolHelper.onPageError(this, webView, errorCode, description, failingUrl);
    }

    @Override
    public void onPageSuccess(android.webkit.WebView webView, String url) {
        WebViewProtocolHelper.onPageSuccess(this, webView, url);
    }

    @Override
    protected void initContent(View rootView, Bundle savedInstanceState)
    {
        // Shown before anything is requested; the page callbacks dismiss it.
        loadingView = new WaitingBarrier(getActivity());
        loadingView.show();
        Map<String, String> reqHeaders = new HashMap<>();
        // The header is "0" in the online environment and "1" otherwise.
        reqHeaders.put("isTestInterface", ApiUrls.isOnlineEnv() ? "0" : "1");

        String onlineHtmlFile = null;
        String localModular = null;
        String localAssetsRelativePath = null;
        String htmlData = null;

        // With no activity attached, the web view is neither configured nor asked to load
        // anything.
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            if (null != intent) {
                onlineHtmlFile = intent.getStringExtra("EXTRA_ONLINE_HTML_FILE");
                // A non-empty online URL wins. The local extras are read only when it is empty.
                if (TextUtils.isEmpty(onlineHtmlFile)) {
                    localModular = intent.getStringExtra("EXTRA_LOCAL_MODULAR");
                    localAssetsRelativePath = intent.getStringExtra("EXTRA_LOCAL_ASSETS_RELATIVE_PATH");
                    String localIndexRelativePath = intent.getStringExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH");
                    String absoluteIndexPath = MTCommandWebH5Utils.getAbsoluteIndexPath(localModular, localIndexRelativePath);
                    // An empty resolved index path means there is no page to load, so the barrier
                    // is dismissed and the host finished before any request is made.
                    if (TextUtils.isEmpty(absoluteIndexPath)) {
                        // The activity is finished and no request is made.
                        loadingView.dismissWhenIdle();
                        getActivity().finish();
                        return;
                    } else {
                        Uri uri = Uri.fromFile(new File(absoluteIndexPath));
                        // Decoding undoes the percent-encoding that the file URI applies. For
                        // example, a space in the path becomes %20 in uri.toString() and turns
                        // back into a space here.
                        onlineHtmlFile = URLDecoder.decode(uri.toString());
                    }
                }
                // Read in both branches, whether the page is online or local.
                htmlData = intent.getStringExtra("EXTRA_DATA");
            }

            registerForContextMenu(webView);
            webView.setCommonWebViewListener(this);
            webView.setMTCommonCommandScriptListener(scriptExpandListener);
            webView.setIsNeedShowErrorPage(false);
            webView.setIsCanSaveImageOnLongPress(false);
            // Sends whichever of the online file or the local module, assets and data values were
            // set, along with the header map.
            webView.request(onlineHtmlFile, localModular, localAssetsRelativePath, htmlData, reqHeaders);
        }
    }
}
