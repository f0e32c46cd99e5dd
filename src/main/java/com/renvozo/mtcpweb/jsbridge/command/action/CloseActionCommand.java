/*
 * Registers the page's handler for the close action. It requests an event name from the page and
 * hands it to the listener's onRegistCloseEvent, together with the web view's current URL.
 */
package com.renvozo.mtcpweb.jsbridge.command.action;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.jsbridge.OnJsExecuteListener;
import com.renvozo.mtcpweb.jsbridge.command.JavascriptCommand;
import com.renvozo.webview.core.CommonWebView;
import com.renvozo.webview.mtscript.MTScript;
import com.renvozo.webview.utils.UnProguard;

/**
 * 注册关闭事件
 */

public class CloseActionCommand extends JavascriptCommand {
    private OnJsExecuteListener mExecuteListener;

    public CloseActionCommand(@NonNull Activity activity, @NonNull CommonWebView commonWebView, @NonNull Uri uri,
                              @NonNull OnJsExecuteListener executeListener) {
        super(activity, commonWebView, uri);
        mExecuteListener = executeListener;
    }

    @Override
    public void handleWork() {
        requestParams(new MTScript.MTScriptParamsCallback<Model>(Model.class) {
            @Override
            protected void onReceiveValue(Model model) {
                String eventName = model.eventName;
                // Nothing is registered when the name is null or empty, or when the web view is
                // gone. getUrl() ties the registration to the page loaded when the parameters
                // arrive.
                if (!TextUtils.isEmpty(eventName) && getWebView() != null) {
                    mExecuteListener.onRegistCloseEvent(getWebView().getUrl(), eventName);
                }
            }
        });
    }

    public static class Model implements UnProguard {
        public String eventName;
    }
}
