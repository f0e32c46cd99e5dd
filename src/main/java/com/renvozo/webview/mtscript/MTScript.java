package com.renvozo.webview.mtscript;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.listener.MTCommandScriptHandler;
import com.renvozo.webview.listener.MTCommandScriptListener;
import com.renvozo.webview.utils.GsonHelper;
import com.renvozo.webview.utils.MTCommandWebH5Utils;
import com.renvozo.webview.utils.UnProguard;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.webview.WebViewParamParser;

/**
 * One command that a web page sends by loading a URL such as {@code mtcommand://loading?handler=3}.
 * The command reads its parameters from the page (or the URL), does its work and answers the page
 * through {@code MTJs.postMessage} under the handler code of the request.
 */
public abstract class MTScript {
    private final WeakReference<Activity> mActivity;
    private final WeakReference<CommonWebView> mWebView;
    private final Uri mProtocolUri;
    protected MTCommandScriptListener mCommandScriptListener;

    public MTScript(Activity activity, CommonWebView webView, Uri protocolUri) {
        mActivity = new WeakReference<>(activity);
        mWebView = new WeakReference<>(webView);
        mProtocolUri = protocolUri;
    }

    /** Runs the command; true when it was handled. */
    public abstract boolean execute();

    /** True when a second run within a short time is dropped. */
    public abstract boolean isNeedProcessInterval();

    public void setCommandScriptListener(MTCommandScriptListener listener) {
        mCommandScriptListener = listener;
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    public CommonWebView getWebView() {
        return mWebView.get();
    }

    public Uri getProtocolUri() {
        return mProtocolUri;
    }

    public String getUriString() {
        return mProtocolUri == null ? null : mProtocolUri.toString();
    }

    /** The page's code for this request, "0" when it gave none. */
    public String getHandlerCode() {
        String code = mProtocolUri == null || mProtocolUri.isOpaque() ? null : mProtocolUri.getQueryParameter("handler");
        return code == null || code.isEmpty() ? "0" : code;
    }

    /** The query parameters of the command's URL, by name; null when it has none. */
    /** True when the page named a handler to call back with the result. */
    public boolean hasHandlerCode() {
        return !"0".equals(getHandlerCode());
    }

    public HashMap<String, Object> getParamMap() {
        if (mProtocolUri == null || mProtocolUri.isOpaque() || mProtocolUri.getQueryParameterNames().isEmpty()) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (String name : mProtocolUri.getQueryParameterNames()) {
            map.put(name, mProtocolUri.getQueryParameter(name));
        }
        return map;
    }

    /** A query parameter of the command's URL; null when it is missing. */
    public String getParam(String name) {
        if (mProtocolUri == null || mProtocolUri.isOpaque()) {
            return null;
        }
        return mProtocolUri.getQueryParameter(name);
    }

    /** A query parameter as an int; 0 when it is missing or not a number. */
    public int getParamInt(String name) {
        try {
            return Integer.parseInt(getParam(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A query parameter as a boolean: "true" or "1" are true. */
    public boolean getParamBoolean(String name) {
        String value = getParam(name);
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /** The script that reads this command's parameters from the page. */
    public String getRequestParamJS() {
        return "MTJs.getParams(" + getHandlerCode() + ")";
    }

    public MTCommandScriptHandler getScriptHandler() {
        CommonWebView webView = getWebView();
        return webView == null ? null : webView.getCommandScriptHandler();
    }

    /** True when the page shown is on the white list. */
    public boolean isWhiteListHost() {
        CommonWebView webView = getWebView();
        return webView != null && MTCommandWebH5Utils.isWhiteListHost(webView.getUrl());
    }

    /** The answer that only tells the page the command is done. */
    public String getDefaultCmdJsPost() {
        return MTJavaScriptFactory.createJsPostString(getHandlerCode(), (String) null);
    }

    /** Loads the script (a javascript: URL) into the page on the main thread. */
    public void doJsPostMessage(final String script) {
        runOnMainThread(() -> {
            CommonWebView webView = getWebView();
            if (webView != null && script != null) {
                webView.loadUrl(script);
            }
        });
    }

    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public String toJson(Object object) {
        return object == null ? null : GsonHelper.getInstance().toJson(object);
    }

    /** Gets the command's parameters, from the page when the URL names a handler, else from the URL. */
    protected <T extends UnProguard> void requestParams(final MTScriptParamsCallback<T> callback) {
        new WebViewParamParser(getWebView()).parseWithCallback(mProtocolUri, new WebViewParamParser.JsonCallback() {
            @Override
            public void onJsonParsed(String json) {
                callback.notify(json);
            }
        });
    }

    /**
     * Receives the parameters of the command, parsed into the model class.
     */
    public abstract class MTScriptParamsCallback<T extends UnProguard> {
        private final Class<T> mModelClass;

        public MTScriptParamsCallback(Class<T> modelClass) {
            mModelClass = modelClass;
        }

        /** Parses the JSON into the model; an unreadable text gives an empty model. */
        protected void notify(String params) {
            T model = GsonHelper.fromJsonNoException(params, mModelClass);
            if (model == null) {
                try {
                    model = mModelClass.newInstance();
                } catch (Exception e) {
                    return;
                }
            }
            onReceiveValue(model);
        }

        protected abstract void onReceiveValue(T model);
    }
}
