/*
 * Handles the page's link request by opening the URL in an in-app web view page through the script
 * listener or in the system browser, then replying to the page. The type field picks the target,
 * and any value other than 1 or 2 is treated as 1. After opening, a local module whose file is
 * missing gets code 110, and every other case gets the default reply.
 */
package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.utils.UnProguard;

import java.util.HashMap;

import storage.FileUtils;

/**
 * 通用JS交互-打开子WebView页
 */
public class MTCommandOpenWebViewScript extends MTScript {
    public static final String MT_SCRIPT = "link";

    public MTCommandOpenWebViewScript(Activity activity, CommonWebView webView,
                                      Uri url) {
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
            public void onReceiveValue(final Model model) {
                MTCommandOpenWebViewScript.this.execute(model);
            }
        });
        return true;
    }

    public static class Model implements UnProguard {
        public String url;
        public int type;
        /**
         * 本地模块地址：文件不存在时回调错误码
         */
        public boolean islocal;
        /**
         * Converted with toJson and passed to the in-app page.
         */
        public HashMap data;

        /**
         * 是否显示分享按钮
         */
        public boolean show_shareButton;
        /**
         * 是否隐藏ActionBar
         */
        public boolean hideHeader;
    }

    private static final int PARAM_TYPE_INTERNAL = 1;
    private static final int PARAM_TYPE_EXTERNAL = 2;

    protected void execute(Model model) {

        //URL
        String url = model.url;
        //type用来标识是在系统浏览器内打开URL，还是在WebViewActivity中打开URL
        int type = model.type;
        //如果type不等于1，类型2，那么赋值为类型1，WebViewActivity中打开
        if (type != PARAM_TYPE_INTERNAL && type != PARAM_TYPE_EXTERNAL) {
            // For example, type 0 or 5 becomes 1 and opens in-app.
            type = PARAM_TYPE_INTERNAL;
        }

        switch (type) {
            case PARAM_TYPE_INTERNAL:
                OpenWebViewConfig config = new OpenWebViewConfig();
                config.isNeedShareButton = model.show_shareButton;
                config.isHideActionBar = model.hideHeader;
                goToWebViewActivity(model.islocal, url, toJson(model.data), config);
                break;
            case PARAM_TYPE_EXTERNAL:
                Activity activity = getActivity();
                //交给系统浏览器打开URL
                if (activity != null && !TextUtils.isEmpty(url)) {
                    Uri uri = Uri.parse(url);
                    // An empty URL or a missing activity opens nothing, but a reply is still
                    // posted below.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                break;
        }

        //本地检验
        if (model.islocal && !FileUtils.isFileExist(model.url)) {
            // Runs after either branch, so the page hears about a missing local file even though
            // opening was already attempted.
            String mJSCallBack = MTJavaScriptFactory.createJsPostString(getHandlerCode(), 110);
            doJsPostMessage(mJSCallBack);
        } else {
            String mJSCallBack = getDefaultCmdJsPost();
            doJsPostMessage(mJSCallBack);
        }
    }

    public void goToWebViewActivity(boolean isLocal, String url, String data, OpenWebViewConfig config) {
        Activity activity = getActivity();
        // Without a listener or an activity nothing is opened; the caller still posts its reply.
        if (mCommandScriptListener != null && activity != null) {
            mCommandScriptListener.onOpenWebViewActivity(activity, isLocal, url, data, config);
        }
    }

}
