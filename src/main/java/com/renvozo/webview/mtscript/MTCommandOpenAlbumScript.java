/*
 * Opens an image picker for the page and later sends the chosen image's info back. execute()
 * stores the requested max width, max height and handler code in static fields. It then lets the
 * script listener take over, or it launches a system chooser that returns with REQUEST_CODE. When
 * the activity gets that result, one of the postImageInfoToH5 overloads builds the scripts off the
 * main thread from those static values, loads both on the web view and resets the fields. Because
 * the state is static, only one pending request is tracked, and a newer request overwrites it.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.renvozo.webview.R;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;

/**
 * 通用JS交互-打开相册ScriptHandler
 */
public class MTCommandOpenAlbumScript extends MTScript {
    public static final String MT_SCRIPT = "openPhotoLibrary";
    public static final int REQUEST_CODE = 0x2A9;
    private static int sMaxWidth;
    private static int sMaxHeight;
    /**
     * "0" is the idle value between requests, returned by getCurrentHandlerCode when no request is
     * pending.
     */
    private static String sHandlerCode = "0";

    public static String getCurrentHandlerCode() {
        return sHandlerCode;
    }

    public static void postImageInfoToH5(final WebView webView, final Uri uri) {
        new AsyncTask<Void, Void, String[]>() {

            @Override
            protected String[] doInBackground(Void... params) {
                return MTJavaScriptFactory.createImageInfoJsString(webView.getContext(),
                        sHandlerCode, uri, sMaxWidth, sMaxHeight);
            }

            @Override
            protected void onPostExecute(String[] result) {
                // Reset before the scripts load, so a later result with no new request gets zero
                // limits and handler code "0".
                sMaxWidth = sMaxHeight = 0;
                sHandlerCode = "0";
                if (webView != null) {
                    // result must hold at least two scripts, and they are loaded in this order.
                    webView.loadUrl(result[0]);
                    webView.loadUrl(result[1]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public MTCommandOpenAlbumScript(Activity activity, CommonWebView webView,
                                    final Uri url) {
        super(activity, webView, url);
    }

    @Override
    public boolean isNeedProcessInterval() {
        return true;
    }

    @Override
    public boolean execute() {
        requestParams(new MTScriptParamsCallback<Model>(Model.class) {
            @Override
            public void onReceiveValue(Model model) {
                MTCommandOpenAlbumScript.this.execute(model);
            }
        });
        return true;
    }

    private void execute(Model model) {
        // Stored before the activity check, so the static state changes even when no picker can be
        // opened.
        sMaxWidth = model.width;
        sMaxHeight = model.height;
        sHandlerCode = getHandlerCode();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (mCommandScriptListener != null) {
            // A listener that returns true handles the album itself, and the default chooser is
            // skipped.
            if (mCommandScriptListener.onOpenAlbum(activity, toJson(model.data))) {
                return;
            }
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.meitu_webview_choose_file)),
                REQUEST_CODE);
    }

    public static void postImageInfoToH5(final WebView webView, final String path) {
        new AsyncTask<Void, Void, String[]>() {

            @Override
            protected String[] doInBackground(Void... params) {
                return MTJavaScriptFactory.createImageInfoJsString(sHandlerCode, path,
                        sMaxWidth, sMaxHeight);
            }

            @Override
            protected void onPostExecute(String[] result) {
                sMaxWidth = sMaxHeight = 0;
                sHandlerCode = "0";
                if (webView != null) {
                    webView.loadUrl(result[0]);
                    webView.loadUrl(result[1]);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static class Model implements UnProguard {
        public int width;
        public int height;
        public HashMap data;
    }
}
