/*
 * Hosts a web page in a fragment and handles the commands that page sends back. initContent picks
 * the page address from intent extras: an online URL first, otherwise a local modular index turned
 * into a file URI. It then loads the page with an isTestInterface header and registers this
 * fragment as the web view's listener. onInterruptExecuteScript handles the scheme hosts
 * awakenCamera, goBack and goHome, and returns false for every other host. Back navigation and
 * activity results are passed on to the inherited webView.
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
import android.webkit.WebView;

import com.renvozo.meitupic.framework.activity.AbsWebviewH5Activity;
import com.renvozo.meitupic.modularcloudfilter.model.CameraModel;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.CommonWebViewListener;
import com.renvozo.webview.utils.MTCommandWebH5Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.network.ApiUrls;

import app.async.CameraLauncher;

import app.webview.WebViewParamParser;

import app.filter.ZaldeMexLogger;

import cloud.evvelor.ZaldeMexConfig;

public class ZaldeMexWebFragment extends BaseZaldeMexFragment implements CommonWebViewListener {
    @Override
    protected void initContent(View rootView, Bundle savedInstanceState) {
        String onlineHtmlFile = null;
        String localModular = null;
        String localAssetsRelativePath = null;
        String localIndexRelativePath = null;
        String data = null;

        Map<String, String> headers = new HashMap<>();
        // The header is "0" in the online environment and "1" anywhere else.
        String isTest = ApiUrls.isOnlineEnv() ? "0" : "1";
        headers.put("isTestInterface", isTest);

        Intent intent = getHostActivity().getIntent();
        if (intent != null) {
            onlineHtmlFile = intent.getStringExtra("EXTRA_ONLINE_HTML_FILE");
            // The local extras are read only when no online URL was given, so an online URL always
            // wins.
            if (TextUtils.isEmpty(onlineHtmlFile)) {
                localModular = intent.getStringExtra("EXTRA_LOCAL_MODULAR");
                localAssetsRelativePath = intent.getStringExtra("EXTRA_LOCAL_ASSETS_RELATIVE_PATH");
                localIndexRelativePath = intent.getStringExtra("EXTRA_LOCAL_INDEX_RELATIVE_PATH");
                String absoluteIndexPath = MTCommandWebH5Utils.getAbsoluteIndexPath(localModular, localIndexRelativePath);
                // finish only schedules closing the host. The method still goes on to the request
                // below, with onlineHtmlFile still null.
                if (TextUtils.isEmpty(absoluteIndexPath)) {
                    getHostActivity().finish();
                } else {
                    onlineHtmlFile = Uri.fromFile(new File(absoluteIndexPath)).toString();
                }
            }

            // The data extra is read whichever way the page address was found.
            data = intent.getStringExtra("EXTRA_DATA");
        }

        // Listeners are attached before request, so they already receive callbacks for the first
        // load.
        registerForContextMenu(webView);
        webView.setCommonWebViewListener(this);
        webView.setMTCommonCommandScriptListener(scriptExpandListener);
        webView.setIsNeedShowErrorPage(false);
        webView.setIsCanSaveImageOnLongPress(false);
        // When the online URL came straight from the intent, localModular and the two paths here
        // are all null.
        webView.request(onlineHtmlFile, localModular, localAssetsRelativePath, data, headers);
    }

    /**
     * Returns true when the page history took the back step, and false so the caller can handle
     * back itself.
     */
    public boolean goBackIfPossible() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results reach the web view after the fragment's own handling, and only while webView
        // exists.
        if (webView != null) {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onInterruptInitJavaScript(CommonWebView commonWebView) {
        return false;
    }

    @Override
    public boolean onInterruptExecuteScript(CommonWebView webview, Uri switchedLocalUri) {
        // Returning true marks the command as handled here, and a URI with no host is left to
        // default handling.
        String schemeHost = switchedLocalUri.getHost();
        if (schemeHost == null) {
            return false;
        }
        switch (schemeHost) {
            case "awakenCamera":
                // The URI parameters are parsed into a CameraModel. cameraTips is stored in shared
                // config before the activity check, so it is kept even if no host activity is
                // left.
                webViewHelper.parseWithModel(switchedLocalUri, new WebViewParamParser
                        .ModelCallback<CameraModel>(CameraModel.class) {
                    @Override
                    public void onModelParsed(CameraModel model) {
                        ZaldeMexConfig.CategoryState.cameraTips = model.cameraTips;
                        Activity h5Activity = getH5Activity();
                        if (h5Activity == null) {
                            return;
                        }

                        Intent intent = CameraLauncher.buildZaldeMexIntent(null);
                        if (intent != null) {
                            // SINGLE_TOP with CLEAR_TOP reuses a camera activity already in the
                            // task and closes the activities above it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            // A transition of (0, 0) turns off the switch animation.
                            h5Activity.overridePendingTransition(0, 0);
                        }
                    }
                });
                // True is returned here no matter how the parse ends.
                return true;
            case "goBack":
                // goBack and goHome are reported as handled even when the host ignores them.
                backToResultPage();
                return true;
            case "goHome":
                goHome();
                return true;
            default:
                return false;
        }
    }

    /**
     * Only a ZaldeMexResultActivity host reacts to goBack. Any other host ignores it.
     */
    private void backToResultPage() {
        AbsWebviewH5Activity h5Activity = getH5Activity();
        if (h5Activity != null && h5Activity instanceof ZaldeMexResultActivity) {
            ((ZaldeMexResultActivity) h5Activity).handleBackPressed();
        }
    }

    @Override
    public boolean onExecuteUnKnownScheme(CommonWebView webview, Uri switchedLocalUri) {
        return false;
    }

    @Override
    public boolean onInterceptIntent(Context context, Intent intent, String schemeHost) {
        return CommonWebViewListener.super.onInterceptIntent(context, intent, schemeHost);
    }

    @Override
    public boolean onInterruptDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        return false;
    }

    /**
     * For the com.tencent.smtt.sdk WebView type, the start and success callbacks do nothing and
     * the error callback only logs. The android.webkit versions pass on to the interface defaults.
     */
    @Override
    public void onPageStarted(com.tencent.smtt.sdk.WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onPageStarted(WebView view, String s, Bitmap bitmap) {
        CommonWebViewListener.super.onPageStarted(view, s, bitmap);
    }

    @Override
    public void onPageSuccess(com.tencent.smtt.sdk.WebView webView, String url) {

    }

    @Override
    public void onPageSuccess(WebView webView, String s) {
        CommonWebViewListener.super.onPageSuccess(webView, s);
    }

    @Override
    public void onPageError(com.tencent.smtt.sdk.WebView view, int errorCode, String description, String failingUrl) {
        // Only the failing URL is logged, and errorCode and description are dropped.
        ZaldeMexLogger.logInfo("载入页面失败 " + failingUrl);
    }


    @Override
    public void onPageError(WebView view, int errorCode, String description, String failingUrl) {
        CommonWebViewListener.super.onPageError(view, errorCode, description, failingUrl);
    }
}
