/*
 * Bridges two chrome events of CommonWebView to the host: page titles go to the web view's
 * MTCommandScriptListener, and the page's file picking opens the system chooser through the web
 * view's Activity. File picking spans two calls. onShowFileChooser keeps the page's callback in
 * mFilePathCallback and starts the chooser. The host then passes its Activity result to
 * onActivityResult, which answers that callback and drops it. setCommonWebView must be called
 * before any title can reach a listener.
 */
package com.renvozo.webview.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.renvozo.webview.listener.MTCommandScriptListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

/**
 * Chrome client of CommonWebView: hands the page title to the host's script listener and lets the
 * page pick files through the system chooser.
 */
public class CommonWebChromeClient extends WebChromeClient {
    /**
     * Request code of the chooser; onActivityResult ignores results that carry any other code.
     */
    public static final int REQUEST_CODE_FILE_CHOOSER = 0x2AA;

    private CommonWebView mCommonWebView;
    /**
     * The page's pending file callback; at most one is held, and it is null whenever no chooser is
     * waiting for a result.
     */
    private ValueCallback<Uri[]> mFilePathCallback;

    public void setCommonWebView(CommonWebView commonWebView) {
        mCommonWebView = commonWebView;
    }

    public CommonWebView getCommonWebView() {
        return mCommonWebView;
    }

    @Override
    public void onReceivedTitle(android.webkit.WebView view, String title) {
        super.onReceivedTitle(view, title);
        // Without a web view or a listener, the title only goes to the superclass.
        MTCommandScriptListener listener = mCommonWebView == null ? null : mCommonWebView.getMTCommandScriptListener();
        if (listener != null) {
            listener.onReceivedTitle(view, title);
            // For an X5 web view, the X5 variant of the listener is called as well.
            if (view instanceof WebView) {
                listener.onReceivedTitle((WebView) view, title);
            }
        }
    }

    @Override
    public boolean onShowFileChooser(android.webkit.WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // startActivityForResult needs an Activity, so a web view built on another kind of Context
        // declines the request and keeps no callback.
        if (!(webView.getContext() instanceof Activity)) {
            return false;
        }
        // A chooser that is still pending is answered with null first, so the earlier request of
        // the page is not left waiting.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        try {
            ((Activity) webView.getContext()).startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_CHOOSER);
            return true;
        } catch (ActivityNotFoundException e) {
            // The chooser could not start, so the callback is dropped and false hands the request
            // back to the web view.
            mFilePathCallback = null;
            return false;
        }
    }

    /** Hands the chosen files to the page; the host calls it from its onActivityResult. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || mFilePathCallback == null) {
            return;
        }
        // parseResult turns the result code and intent into the URIs the page receives; clearing
        // the field afterwards keeps a second result from reaching the same callback.
        mFilePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        mFilePathCallback = null;
    }
}
