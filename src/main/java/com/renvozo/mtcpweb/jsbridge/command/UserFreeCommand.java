/*
 * Closes the web page on request: handleWork reads no parameters and just calls the listener's
 * onCallWebClose.
 */
package com.renvozo.mtcpweb.jsbridge.command;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.renvozo.mtcpweb.jsbridge.OnJsExecuteListener;
import com.renvozo.webview.core.CommonWebView;

public class UserFreeCommand extends JavascriptCommand {

    private OnJsExecuteListener mExecuteListener;

    public UserFreeCommand(@NonNull Activity activity, @NonNull CommonWebView commonWebView, @NonNull Uri uri,
                           @NonNull OnJsExecuteListener executeListener) {
        super(activity, commonWebView, uri);
        mExecuteListener = executeListener;
    }

    @Override
    public void handleWork() {
        //退出网页
        mExecuteListener.onCallWebClose();
    }

    /**
     * The body is empty, so any event delivered to this command is dropped.
     */
    @Override
    public void handleEvent(@NonNull Object event) {

    }
}
